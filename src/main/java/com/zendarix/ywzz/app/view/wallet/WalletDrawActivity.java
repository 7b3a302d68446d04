/*
 * Shows the wallet balance and a bank card, and lets the user withdraw any amount up to that
 * balance. initData hides the form and loads the balance and default card through Wallet. It then
 * sets up the amount field, submit button and card row, or falls back to a choose-card state, or
 * closes the screen. Intent extras "id", "icon" and "name" override the server's card, and the
 * field Id holds the card that withdraw uses. The card picker is opened with Code_BankCard, and
 * onActivityResult either reloads when the current card is no longer among the returned ids or
 * drops to the choose-card state when none are left.
 */
package com.zendarix.ywzz.app.view.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import breeze.app.ThrottledClickListener;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.EditText;
import breeze.view.ImageView;
import breeze.view.ScrollView;
import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.events.EventBus;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.model.wallet.Wallet;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.TitleView;

import common.image.ImageUrls;

import java.util.List;

//钱包提现
public class WalletDrawActivity extends BaseActivity {

    /**
     * Request code for the card picker; onActivityResult matches on it, so every startActivity
     * call for the picker must use this same value.
     */
    private static int Code_BankCard = 0x3E9;

    /**
     * Built in initView, so initData must run after initView or the load view is still null.
     */
    LoadView loadv;

    @FieldIndices
    ScrollView sv;
    @FieldIndices
    ImageView imgv_bank_icon;
    @FieldIndices
    TextView textv_money;
    @FieldIndices
    TextView textv_bank;
    @FieldIndices
    TextView textv_bank_name;
    @FieldIndices
    TextView textv_submit;
    @FieldIndices
    EditText et_draw_money;

    /**
     * One model instance serves both the balance load and the withdraw request.
     */
    private Wallet WalletModel = new Wallet();

    /**
     * Card id sent with withdraw; each successful load sets it from the "id" extra or the server's
     * bank_id, and onActivityResult compares it against the ids the picker returns.
     */
    private String Id = "";

    @Override
    protected Object getRootView() {
        return R.layout.activity_waller_draw;
    }

    @Override
    protected View getTitleView() {
        TitleView titleView = new TitleView(this);
        titleView.setTitle("提现");
        return titleView;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fields marked @FieldIndices are bound here, so initView, which uses them, must come
        // after this call.
        ViewInjector.bindActivity(this);

        initView();

        initData();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that initData reads the new "id", "icon" and "name" extras
        // rather than the ones from the first launch.
        setIntent(intent);
        initData();
    }

    private void initView() {
        loadv = new LoadView(this);

        ViewEffects.attachFocusEffects(textv_bank);

        imgv_bank_icon.setCacheEnabled(false);
        imgv_bank_icon.setCircleCrop(true);

        et_draw_money.setMoneyType();

        // Submit starts disabled and dimmed; only the amount listener installed after a successful
        // load can enable it.
        textv_submit.setEnabled(false);
        textv_submit.setAlpha(0.5f);
        ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
        ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));
    }

    /**
     * Reached through the card row's click listener, which is installed only in the success branch
     * of initData.
     */
    @MethodLabel(label = "textv_bank")
    private void onClick(View v) {
        switch (v.getId()) {
            case R.id.textv_bank:
                startActivity(BankCardActivity.class, Code_BankCard);
                break;
        }
    }

    private void initData() {
        hideKeyBoard();
        // The form stays hidden until the load settles, so stale values are not visible during a
        // reload.
        sv.setVisibility(View.GONE);
        loadv.showLoad(-1);
        WalletModel.loadBalance(new Wallet.BalanceListener() {
            @Override
            public void onResult(boolean success, boolean hasCard, String message, String money, String bank_id, String bank_name, String icon) {
                loadv.hide();
                if (success) {
                    Intent intent = getIntent();
                    // A card passed in the intent takes priority over the server's default card.
                    Id = intent.hasExtra("id") ? intent.getStringExtra("id") : bank_id;
                    et_draw_money.setOnTextChangedListener(new EditText.TextChangeListener() {
                        // The balance is parsed on the first text change, and -1 marks it as not
                        // yet parsed; each load installs a new listener that starts again at -1,
                        // so a reload uses the new balance.
                        double Money = -1;

                        @Override
                        public void onTextChanged(CharSequence string) {
                            if (Money < 0) {
                                try {
                                    Money = Double.valueOf(money);
                                } catch (Exception e1) {
                                    Money = 0;
                                }
                            }

                            double inputMoney = et_draw_money.getMoney();
                            // Example with a balance of "50.00": typing 30 enables submit, 60
                            // disables it and shows the over-balance warning, and 0 disables it
                            // but keeps the balance text.
                            if (inputMoney > 0 && inputMoney <= Money) {
                                textv_submit.setEnabled(true);
                                textv_submit.setAlpha(1f);
                            } else {
                                textv_submit.setEnabled(false);
                                textv_submit.setAlpha(0.5f);
                            }
                            if (inputMoney > Money) {
                                textv_money.setText(TextUtil.fromHtml("<font color='red'>输入金额超过钱包余额</font>"));
                            } else
                                textv_money.setText(TextUtil.fromHtml("当前余额:&nbsp;<font color='red'>" + money + "元</font>"));
                        }
                    });
                    et_draw_money.requestFocus();
                    shiftKeyBoard();
                    textv_submit.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onClick(View v, long currTime) {
                            showLockScreenLoad();
                            // The amount is sent in hundredths and rounded by Math.round, so 12.34
                            // becomes "1234".
                            WalletModel.withdraw(Id, String.valueOf(Math.round(et_draw_money.getMoney() * 100)), new Wallet.WithdrawListener() {
                                @Override
                                public void onResult(boolean success, String msg) {
                                    hideLockScreenLoad();
                                    if (success) {
                                        // Tells listening wallet screens to reload before this one
                                        // closes; the server message is shown whether or not the
                                        // withdrawal succeeded.
                                        EventBus.post("Code_Wallet_Refresh");
                                        finish();
                                    }
                                    showMessage(msg);
                                }

                                @Override
                                public boolean onError(int code) {
                                    hideLockScreenLoad();
                                    return true;
                                }
                            });
                        }
                    });
                    // The wider left margin leaves room for the card icon shown on the next line;
                    // the choose-card state uses a narrower margin and hides the icon.
                    ViewEffects.setMargins(textv_bank_name, dipToPixel(120 + 10), 0, dipToPixel(25), 0);
                    imgv_bank_icon.setVisibility(View.VISIBLE);
                    // As with the id and name, an "icon" extra overrides the server's icon.
                    imgv_bank_icon.setUrl(ImageUrls.resize(intent.hasExtra("icon") ? intent.getStringExtra("icon") : icon, dipToPixel(20), 10 * 10)).load();
                    textv_bank_name.setText(intent.hasExtra("name") ? intent.getStringExtra("name") : bank_name);
                    textv_money.setText(TextUtil.fromHtml("当前余额:&nbsp;<font color='red'>" + money + "元</font>"));
                    textv_bank.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onClick(View v, long currTime) {
                            WalletDrawActivity.this.onClick(v);
                        }
                    });
                    sv.setVisibility(View.VISIBLE);
                } else {
                    // The load failed but a card exists, so show the choose-card prompt and let
                    // the user pick one.
                    if (hasCard) {
                        textv_bank_name.setText("选择银行卡");
                        ViewEffects.setMargins(textv_bank_name, dipToPixel(100), 0, dipToPixel(25), 0);
                        imgv_bank_icon.setVisibility(View.GONE);
                        textv_bank.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                startActivity(BankCardActivity.class, Code_BankCard);
                            }
                        });
                        sv.setVisibility(View.VISIBLE);
                    } else {
                        // No card at all: post the refresh event and close instead of showing the
                        // form.
                        EventBus.post("Code_Wallet_Refresh");
                        finish();
                    }
                }
            }

            @Override
            public boolean onError(int code) {
                // Only the loader is hidden, so the form stays hidden after an error.
                loadv.hide();
                return true;
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Code_BankCard) {
            if (resultCode == RESULT_OK) {
                // The picker reports that no card is left, so fall back to the choose-card state,
                // where no amount enables submit.
                if (data.hasExtra("isNull")) {
                    // Removing the listener leaves submit disabled whatever the user types
                    // afterwards.
                    et_draw_money.setOnTextChangedListener(null);
                    textv_submit.setEnabled(false);
                    textv_submit.setAlpha(0.5f);
                    textv_bank_name.setText("选择银行卡");
                    ViewEffects.setMargins(textv_bank_name, dipToPixel(100), 0, dipToPixel(25), 0);
                    imgv_bank_icon.setVisibility(View.GONE);
                    textv_bank.setOnClickListener(new ThrottledClickListener() {
                        @Override
                        public void onClick(View v, long currTime) {
                            startActivity(BankCardActivity.class, Code_BankCard);
                        }
                    });
                } else if (data.hasExtra("id")) {
                    List<String> ids = TextUtil.arrayToList(data.getStringArrayExtra("id"));
                    if (ids.size() != 0) {
                        //reload when the current card id is not among the returned ids
                        for (String id : ids) {
                            if (Id.equals(id)) {
                                return;
                            }
                        }
                        // An empty intent drops the old extras, so the reload falls back to the
                        // server's default card.
                        setIntent(new Intent());
                        initData();
                    }
                }
            }
        }
    }
}
