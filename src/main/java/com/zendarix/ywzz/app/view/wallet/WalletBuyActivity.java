/*
 * Lets the user pay an order with Alipay, WeChat or the wallet balance; the order is described by
 * the JSON in the "info" extra, whose out_trade_no, totalAmount, balance, totalFenAmount and
 * balanceF fields drive the screen. Submitting either calls getBuyInfo directly or, for the
 * wallet, first collects a password in an ActionSheet. getBuyInfo hands Wallet.pay a
 * PaymentListener whose callbacks branch by channel: WeChat goes through WXPayEntryActivity,
 * Alipay through a TaskRunner around the Alipay SDK, and wallet payments finish in onResult. On
 * success in either business mode it posts "Code_BusinessOrders_Buy", opens
 * BusinessBuySucceedActivity with the trade number and mode, and finishes. Wherever the "mode"
 * extra is read, it defaults to Mode_Business.
 */
package com.zendarix.ywzz.app.view.wallet;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.PackageHelper;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.events.EventBus;
import breeze.task.RepeatTimer;
import breeze.task.TaskRunner;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ActionSheet;
import breeze.view.EditText;

import com.alipay.sdk.app.AuthTask;
import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.model.wallet.Wallet;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.CheckView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.business.BusinessBuySucceedActivity;
import com.zendarix.ywzz.app.view.business.BusinessWaitPayActivity;
import com.zendarix.ywzz.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class WalletBuyActivity extends BaseActivity {
    /**
     * These values go to the server as strings via String.valueOf, e.g. the wallet mode becomes
     * "3"; onResult compares against that string to recognise a wallet payment.
     */
    private static final int Buy_Mode_Alipay = 1;
    private static final int Buy_Mode_Wallet = 3;
    private static final int Buy_Mode_Wechat = 2;
    /**
     * Values of the "mode" extra. Both lead to the success screen after payment, but on back
     * Mode_Business opens BusinessWaitPayActivity while Mode_Business_Orders just finishes.
     */
    public static final int Mode_Business = 1;
    public static final int Mode_Business_Orders = 2;
    @FieldIndices
    CheckView checkv_alipay;
    @FieldIndices
    CheckView checkv_wallet;
    @FieldIndices
    CheckView checkv_wechat;
    /**
     * One sheet is reused for every wallet password prompt; onResult dismisses it on success, and
     * onBackPressed dismisses it before anything else.
     */
    ActionSheet dialogv_password;
    @FieldIndices
    EditText et_money;
    @FieldIndices
    TextView textv_alipay;
    @FieldIndices
    TextView textv_submit;
    @FieldIndices
    TextView textv_wallet;
    @FieldIndices
    TextView textv_wallet_money;
    @FieldIndices
    TextView textv_wechat;
    private Wallet WalletModel = new Wallet();
    /**
     * Starts as Alipay, matching the alipay box checked in initView; only the three option clicks
     * change it.
     */
    private int BuyMode = Buy_Mode_Alipay;

    /**
     * Shows the lock-screen loader, reads out_trade_no from the "info" extra (empty if absent) and
     * starts payment. The password is the typed login password for wallet payments and ""
     * otherwise. onError and onResult hide the loader. The WeChat and Alipay success paths instead
     * show a success loader and hide it in their timer tick.
     */
    private void getBuyInfo(String password) {
        // Captured as a final string so the listener can tell afterwards which channel this
        // request used, even if BuyMode changes in the meantime.
        final String mode = String.valueOf(this.BuyMode);
        showLockScreenLoad();
        try {
            // A malformed info extra throws JSONException, caught below, before pay is ever
            // called.
            final String trade_no = TextUtil.jsonObjectToMap(new JSONObject(getIntent().getStringExtra("info"))).getString("out_trade_no", "");
            this.WalletModel.pay(mode, trade_no, password, new Wallet.PaymentListener() {
                @Override
                public void onWechat(PayReq req, final String tradeNo) {
                    WXPayEntryActivity.setOnWXPayListener(new WXPayEntryActivity.PayResultListener() {
                        @Override
                        public void onError() {
                            WalletBuyActivity.this.showMessage("支付失败。");
                        }

                        @Override
                        public void onSucceed() {
                            switch (WalletBuyActivity.this.getIntent().getIntExtra("mode", Mode_Business)) {
                                case Mode_Business:
                                case Mode_Business_Orders:
                                    WalletBuyActivity.this.showLockScreenLoad("支付成功...");
                                    // The success screen opens from the timer tick, after the
                                    // success loader has been shown, rather than directly in the
                                    // payment callback.
                                    new RepeatTimer().setListener(new RepeatTimer.TickListener() {
                                        @Override
                                        public void onTime(Object data) {
                                            WalletBuyActivity.this.hideLockScreenLoad();
                                            EventBus.post("Code_BusinessOrders_Buy");
                                            Bundle bundle = new Bundle();
                                            bundle.putString("tradeNo", tradeNo);
                                            bundle.putInt("mode", WalletBuyActivity.this.getIntent().getIntExtra("mode", Mode_Business));
                                            WalletBuyActivity.this.startActivity(BusinessBuySucceedActivity.class, bundle);
                                            WalletBuyActivity.this.finish();
                                        }
                                    }).start(2000, 1);
                                    return;
                                default:
                                    return;
                            }
                        }
                    });
                    WXPayEntryActivity.pay(WalletBuyActivity.this, req);
                }

                @Override
                public void onAlipay(final String orderInfo, final String tradeNo) {
                    // authV2 is a blocking SDK call, so it runs inside the task, and its result
                    // map reaches the message listener through sendMessage.
                    new TaskRunner().setTask(new TaskRunner.Task() {
                        @Override
                        public void onTask(TaskRunner tr, Object data) {
                            tr.sendMessage(new AuthTask(WalletBuyActivity.this).authV2(orderInfo, true));
                        }
                    }).setMessageListener(new TaskRunner.MessageListener() {
                        @Override
                        public void onMessage(TaskRunner tr, Object msg) {
                            Map<String, String> result = (Map) msg;
                            // resultStatus "9000" follows the success flow, "8000" shows a
                            // still-confirming message, and any other status shows a failure
                            // message.
                            switch (result.get("resultStatus")) {
                                case "9000":
                                    switch (WalletBuyActivity.this.getIntent().getIntExtra("mode", Mode_Business)) {
                                        case Mode_Business:
                                        case Mode_Business_Orders:
                                            WalletBuyActivity.this.showLockScreenLoad("支付成功...");
                                            new RepeatTimer().setListener(new RepeatTimer.TickListener() {
                                                @Override
                                                public void onTime(Object data) {
                                                    WalletBuyActivity.this.hideLockScreenLoad();
                                                    EventBus.post("Code_BusinessOrders_Buy");
                                                    Bundle bundle = new Bundle();
                                                    bundle.putString("tradeNo", tradeNo);
                                                    bundle.putInt("mode", WalletBuyActivity.this.getIntent().getIntExtra("mode", Mode_Business));
                                                    WalletBuyActivity.this.startActivity(BusinessBuySucceedActivity.class, bundle);
                                                    WalletBuyActivity.this.finish();
                                                }
                                            }).start(2000, 1);
                                            return;
                                        default:
                                            return;
                                    }
                                case "8000":
                                    WalletBuyActivity.this.showMessage("支付结果确认中。");
                                    return;
                                default:
                                    WalletBuyActivity.this.showMessage("支付失败。");
                                    return;
                            }
                        }
                    }).start();
                }

                @Override
                public boolean onError(int error) {
                    WalletBuyActivity.this.hideLockScreenLoad();
                    return true;
                }

                @Override
                public void onResult(boolean succeed, final String tradeNo, String message) {
                    WalletBuyActivity.this.hideLockScreenLoad();
                    if (succeed && mode.equals(String.valueOf(Buy_Mode_Wallet))) {
                        WalletBuyActivity.this.dialogv_password.dismiss();
                        switch (WalletBuyActivity.this.getIntent().getIntExtra("mode", Mode_Business)) {
                            case Mode_Business:
                            case Mode_Business_Orders:
                                EventBus.post("Code_BusinessOrders_Buy");
                                Bundle bundle = new Bundle();
                                bundle.putString("tradeNo", tradeNo);
                                bundle.putInt("mode", WalletBuyActivity.this.getIntent().getIntExtra("mode", Mode_Business));
                                WalletBuyActivity.this.startActivity(BusinessBuySucceedActivity.class, bundle);
                                break;
                        }
                        WalletBuyActivity.this.finish();
                    }
                    if (!succeed) {
                        WalletBuyActivity.this.showMessage(message);
                    }
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The amount field is display-only and filled from totalAmount. The wallet option is disabled
     * and its row dimmed to half opacity when the order costs more than the balance, e.g.
     * totalFenAmount 1500 against balanceF 1000; equal amounts keep it enabled.
     */
    private void initView() {
        ViewEffects.attachFocusEffects(new View[]{this.textv_alipay, this.textv_wechat, this.textv_wallet});
        this.dialogv_password = new ActionSheet(this);
        this.et_money.disableEdit();
        this.et_money.setEnabled(false);
        ViewEffects.attachFocusEffect(this.textv_submit, dipToPixel(4));
        ViewEffects.setRoundedBackground(this.textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));
        // Pre-checks Alipay to match the initial BuyMode.
        this.checkv_alipay.check(true, false);
        switch (getIntent().getIntExtra("mode", Mode_Business)) {
            case Mode_Business:
            case Mode_Business_Orders:
                try {
                    KeyValueMap info = TextUtil.jsonObjectToMap(new JSONObject(getIntent().getStringExtra("info")));
                    this.et_money.setText(info.getString("totalAmount", ""));
                    this.textv_wallet_money.setText(info.getString("balance", ""));
                    if (info.getLong("totalFenAmount", 0L) > info.getLong("balanceF", 0L)) {
                        this.textv_wallet.setEnabled(false);
                        ((View) this.textv_wallet.getParent()).setAlpha(0.5f);
                        return;
                    }
                    this.textv_wallet.setEnabled(true);
                    ((View) this.textv_wallet.getParent()).setAlpha(1.0f);
                    return;
                } catch (JSONException e) {
                    e.printStackTrace();
                    return;
                }
            default:
                return;
        }
    }

    @MethodLabel(label = "textv_alipay,textv_wechat,textv_wallet,textv_submit")
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.textv_alipay:
                // Each option click sets BuyMode, checks its own box and unchecks the other two.
                this.BuyMode = Buy_Mode_Alipay;
                this.checkv_alipay.check(true, true);
                this.checkv_wechat.check(false, true);
                this.checkv_wallet.check(false, true);
                return;
            case R.id.textv_submit:
                // With a null helper, submit does nothing.
                PackageHelper helper = PackageHelper.create(this);
                if (helper != null) {
                    // WeChat is refused when the package com.tencent.mm reports no version name.
                    if (this.BuyMode == Buy_Mode_Wechat && helper.getVersionNameOf("com.tencent.mm") == null) {
                        showMessage("未安装微信，无法使用微信支付");
                        return;
                    } else if (this.BuyMode == Buy_Mode_Wallet) {
                        LinearLayout llContent = new LinearLayout(this);
                        llContent.setOrientation(LinearLayout.VERTICAL);
                        final EditText et = new EditText(this);
                        et.setClearable(false);
                        et.setHint("登录密码");
                        et.setMaxLines(1);
                        et.setTextSize(15.0f);
                        et.setHintTextColor(ViewEffects.getColor(this, R.color.textHint));
                        et.setBackgroundColor(Color.TRANSPARENT);
                        et.setGravity(Gravity.CENTER_VERTICAL);
                        et.setPadding(dipToPixel(5), 0, dipToPixel(5), 0);
                        // Rebuilds the dialog buttons so "confirm" is only active with a non-empty password
                        et.setOnTextChangedListener(new EditText.TextChangeListener() {
                            @Override
                            public void onTextChanged(CharSequence text) {
                                // Each rebuild captures submit for the current text, so confirm is
                                // highlighted and acts only while the field is non-empty; after
                                // deleting the last character it turns grey and ignores clicks.
                                final boolean submit = text.length() > 0;
                                WalletBuyActivity.this.dialogv_password.clearCancelActions().addCancelAction("取消", ViewEffects.getColor(WalletBuyActivity.this, R.color.textHint), new ThrottledClickListener() {
                                    @Override
                                    public void onClick(View v, long currTime) {
                                        WalletBuyActivity.this.dialogv_password.dismiss();
                                    }
                                }).addCancelAction("确认支付", submit ? 0xff4f9eff : ViewEffects.getColor(WalletBuyActivity.this, R.color.textMinor), new ThrottledClickListener() {
                                    @Override
                                    public void onClick(View v, long currTime) {
                                        if (submit) {
                                            WalletBuyActivity.this.hideKeyBoard();
                                            // Hides the keyboard, then starts payment with the
                                            // typed password.
                                            WalletBuyActivity.this.getBuyInfo(WalletBuyActivity.this.getText(et));
                                        }
                                    }
                                });
                            }
                        });
                        llContent.addView(et);
                        ViewEffects.setSize(et, ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(40));
                        View line = new View(this);
                        line.setBackgroundColor(ViewEffects.getColor(this, R.color.line));
                        llContent.addView(line);
                        ViewEffects.setSize(line, ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(1) / 2);
                        // Closing goes through the sheet's cancel button or through onBackPressed.
                        this.dialogv_password.setCancelable(false);
                        this.dialogv_password.setCustomView(llContent).show();
                        ViewEffects.setMargins(llContent, dipToPixel(15), 0, dipToPixel(15), 0);
                        et.requestFocus();
                        shiftKeyBoard();
                        et.setText("");
                        return;
                    } else {
                        // Alipay, and WeChat when installed, pay without a password.
                        getBuyInfo("");
                        return;
                    }
                }
                return;
            case R.id.textv_wallet:
                this.BuyMode = Buy_Mode_Wallet;
                this.checkv_alipay.check(false, true);
                this.checkv_wechat.check(false, true);
                this.checkv_wallet.check(true, true);
                return;
            case R.id.textv_wechat:
                this.BuyMode = Buy_Mode_Wechat;
                this.checkv_alipay.check(false, true);
                this.checkv_wechat.check(true, true);
                this.checkv_wallet.check(false, true);
                return;
            default:
                return;
        }
    }

    @Override
    protected Object getRootView() {
        return R.layout.activity_wallet_buy;
    }

    @Override
    protected View getTitleView() {
        TitleView titleView = new TitleView(this);
        titleView.setTitle("选择支付方式");
        return titleView;
    }

    @Override
    public void onBackPressed() {
        // An open password sheet is dismissed first; back leaves the screen only when no sheet is
        // showing.
        if (this.dialogv_password == null || !this.dialogv_password.isShown()) {
            switch (getIntent().getIntExtra("mode", Mode_Business)) {
                case Mode_Business:
                    // Opens BusinessWaitPayActivity with out_trade_no as "id", then finishes; a
                    // JSON error leaves this screen open.
                    try {
                        String out_trade_no = TextUtil.jsonObjectToMap(new JSONObject(getIntent().getStringExtra("info"))).getString("out_trade_no", "");
                        Bundle bundle = new Bundle();
                        bundle.putString("id", out_trade_no);
                        startActivity(BusinessWaitPayActivity.class, bundle);
                        finish();
                        return;
                    } catch (JSONException e) {
                        e.printStackTrace();
                        return;
                    }
                case Mode_Business_Orders:
                    finish();
                    return;
                // Any other mode leaves the screen open.
                default:
                    return;
            }
        }
        this.dialogv_password.dismiss();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding comes before initView, which reads the annotated views.
        ViewInjector.bindActivity(this);
        initView();
    }
}
