/*
 * Tops up the wallet through Alipay or WeChat Pay. onClick stores the chosen channel in PushMode
 * and keeps the two check views in step. On submit it first checks that WeChat is installed if
 * that channel is chosen, then asks Wallet.recharge for an order. The model answers through one
 * listener: onResult reports failures, onWechat passes a PayReq to WXPayEntryActivity, and
 * onAlipay runs the Alipay auth call in a TaskRunner and reads its resultStatus. Both success
 * paths show a lock-screen message, then a RepeatTimer posts "Code_Wallet_Refresh" and finishes
 * the activity.
 */
package com.zendarix.ywzz.app.view.wallet;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import breeze.app.PackageHelper;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.EditText;
import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.events.EventBus;
import breeze.task.TaskRunner;
import breeze.task.RepeatTimer;

import com.alipay.sdk.app.AuthTask;
import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.model.wallet.Wallet;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.CheckView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.wxapi.WXPayEntryActivity;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.Map;

//钱包充值
public class WalletPushActivity extends BaseActivity {

    /**
     * Channel codes, sent to recharge as the strings "1" or "2".
     */
    private static final int Push_Mode_Alipay = 1;
    private static final int Push_Mode_Wechat = 2;

    @FieldIndices
    CheckView checkv_alipay;
    @FieldIndices
    CheckView checkv_wechat;
    @FieldIndices
    TextView textv_alipay;
    @FieldIndices
    TextView textv_wechat;
    @FieldIndices
    TextView textv_submit;
    @FieldIndices
    EditText et_money;

    private Wallet WalletModel = new Wallet();

    /**
     * Starts on Alipay, which matches the check set at the end of initView.
     */
    private int PushMode = Push_Mode_Alipay;

    @Override
    protected Object getRootView() {
        return R.layout.activity_wallet_push;
    }

    @Override
    protected View getTitleView() {
        TitleView titleView = new TitleView(this);
        titleView.setTitle("钱包充值");
        return titleView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewInjector.bindActivity(this);

        initView();
    }

    @MethodLabel(label = "textv_alipay,textv_wechat,textv_submit")
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.textv_alipay:
                PushMode = Push_Mode_Alipay;
                checkv_alipay.check(true, true);
                checkv_wechat.check(false, true);
                break;
            case R.id.textv_wechat:
                PushMode = Push_Mode_Wechat;
                checkv_alipay.check(false, true);
                checkv_wechat.check(true, true);
                break;
            case R.id.textv_submit:
                // If create returns null, the click does nothing and no request is sent.
                final PackageHelper helper = PackageHelper.create(this);
                if (helper != null) {
                    if (PushMode == Push_Mode_Wechat) {
                        // WeChat counts as installed only when a version name can be read for its
                        // package; a null result stops the submit here.
                        if (helper.getVersionNameOf("com.tencent.mm") == null) {
                            showMessage("未安装微信，无法使用微信支付");
                            break;
                        }
                    }
                    showLockScreenLoad();
                    // The amount is sent in hundredths and rounded, so 25.5 becomes "2550".
                    WalletModel.recharge(String.valueOf(PushMode), String.valueOf(Math.round(et_money.getMoney() * 100)), new Wallet.RechargeListener() {
                        @Override
                        public void onResult(boolean success, String msg) {
                            hideLockScreenLoad();
                            // Only failures are reported here; a successful result shows no
                            // message from this callback.
                            if (!success) {
                                showMessage(msg);
                            }
                        }

                        @Override
                        public boolean onError(int code) {
                            hideLockScreenLoad();
                            return true;
                        }

                        @Override
                        public void onWechat(PayReq req) {
                            // The result listener is registered before pay is called, so it is
                            // already waiting when the payment result arrives.
                            WXPayEntryActivity.setOnWXPayListener(new WXPayEntryActivity.PayResultListener() {
                                @Override
                                public void onSucceed() {
                                    showLockScreenLoad("支付成功...");
                                    // Finishing waits for the timer to fire, which keeps the
                                    // success message on screen until then.
                                    new RepeatTimer().setListener(new RepeatTimer.TickListener() {
                                        @Override
                                        public void onTime(Object target) {
                                            hideLockScreenLoad();
                                            EventBus.post("Code_Wallet_Refresh");
                                            WalletPushActivity.this.finish();
                                        }
                                    }).start(2 * 10 * 100, 1);
                                }

                                @Override
                                public void onError() {
                                    showMessage("支付失败。");
                                }
                            });
                            WXPayEntryActivity.pay(WalletPushActivity.this, req);
                        }

                        @Override
                        public void onAlipay(final String orderInfo) {
                            // The authV2 call runs inside the task rather than directly in the
                            // click handler, and its result map reaches the message listener
                            // through sendMessage.
                            new TaskRunner().setTask(new TaskRunner.Task() {
                                @Override
                                public void onTask(TaskRunner taskRunner, Object param) {
                                    AuthTask alipay = new AuthTask(WalletPushActivity.this);
                                    Map<String, String> result = alipay.authV2(orderInfo, true);
                                    taskRunner.sendMessage(result);
                                }
                            }).setMessageListener(new TaskRunner.MessageListener() {
                                @Override
                                public void onMessage(TaskRunner target, Object msg) {
                                    @SuppressWarnings("unchecked")
                                    Map<String, String> map = (Map<String, String>) msg;
                                    // "9000" is handled as success, "8000" as a result still being
                                    // confirmed, and any other status as a failure.
                                    switch (map.get("resultStatus")) {
                                        case "9000":
                                            showLockScreenLoad("支付成功...");
                                            // Uses the same delayed refresh-and-finish as the
                                            // WeChat success path.
                                            new RepeatTimer().setListener(new RepeatTimer.TickListener() {
                                                @Override
                                                public void onTime(Object target) {
                                                    hideLockScreenLoad();
                                                    EventBus.post("Code_Wallet_Refresh");
                                                    WalletPushActivity.this.finish();
                                                }
                                            }).start(2 * 10 * 100, 1);
                                            break;
                                        case "8000":
                                            showMessage("支付结果确认中。");
                                            break;
                                        default:
                                            showMessage("支付失败。");
                                            break;
                                    }
                                }
                            }).start();
                        }
                    });
                }
                break;
        }
    }

    private void initView() {
        ViewEffects.attachFocusEffects(textv_alipay, textv_wechat);

        et_money.setMoneyType();

        // Submit is enabled for any positive amount; unlike withdrawal, no upper limit is checked.
        et_money.setOnTextChangedListener(new EditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s) {
                if (et_money.getMoney() > 0) {
                    textv_submit.setEnabled(true);
                    textv_submit.setAlpha(1f);
                } else {
                    textv_submit.setEnabled(false);
                    textv_submit.setAlpha(0.5f);
                }
            }
        });

        // Submit starts disabled and dimmed until the amount listener sees a positive value.
        textv_submit.setEnabled(false);
        textv_submit.setAlpha(0.5f);
        ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
        ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));

        // Marks Alipay as chosen so the view agrees with the initial PushMode.
        checkv_alipay.check(true, false);
    }
}
