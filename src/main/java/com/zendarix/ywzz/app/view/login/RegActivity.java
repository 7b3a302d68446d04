/*
 * Drives a two-stage phone registration screen. In the first stage the user enters a phone number
 * and an SMS code, and submitting calls verifyCode. On success the Verify flag flips, the phone
 * section is hidden and the profile section slides in. In the second stage submit sends phone,
 * nickname, password, code and invite code to RegisterApi.register and closes the screen on
 * success. One shared text listener recomputes whether submit is enabled for the current stage,
 * and a repeating timer calls refreshCodeTime so the get-code button counts down after a send.
 */
package com.zendarix.ywzz.app.view.login;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;
import breeze.task.RepeatTimer;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ActionSheet;
import breeze.view.EditText;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.api2.PhoneCodeApi;
import com.zendarix.ywzz.app.login.RegisterApi;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.WebActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class RegActivity extends BaseActivity {
    @FieldIndices
    RelativeLayout rl_phone;
    @FieldIndices
    LinearLayout ll_phone;
    @FieldIndices
    EditText et_phone;
    @FieldIndices
    EditText et_code;
    @FieldIndices
    TextView textv_get_code;
    @FieldIndices
    LinearLayout ll_data;
    @FieldIndices
    EditText et_nickname;
    @FieldIndices
    EditText et_password;
    @FieldIndices
    EditText et_password_verify;
    @FieldIndices
    EditText et_invite_code;
    @FieldIndices
    TextView textv_submit;
    @FieldIndices
    ImageView imgv_passwdord_visible;
    @FieldIndices
    ImageView imgv_passwdord_verify_visible;
    @FieldIndices
    TextView textv_service_agreement;
    @FieldIndices
    TextView textv_privacy_agreement;

    /**
     * Created in onCreate and stopped in onDestroy; its only work is calling refreshCodeTime on
     * each tick.
     */
    private RepeatTimer GetCodeTimerTask;
    /**
     * Its lastRequestTime field holds the moment of the last successful code send and drives the
     * countdown; its pending requests are cancelled in onDestroy.
     */
    private PhoneCodeApi PhoneVerifyModel = new PhoneCodeApi();
    private RegisterApi RegModel = new RegisterApi();

    /**
     * Confirmation sheet used only by onBackPressed, which resets its title, message and actions
     * each time before showing it.
     */
    ActionSheet dialogv;

    /**
     * False during the phone and code stage, true once verifyCode succeeds; it selects the enable
     * rule, the submit branch and whether back asks for confirmation.
     */
    private boolean Verify = false;
    /**
     * Set as soon as a code send is requested, whatever the result, so any back press after that
     * asks for confirmation.
     */
    private boolean GetCode = false;


    private void initData() {
    }

    private void initView() {
        dialogv = new ActionSheet(this);
        ViewEffects.setRoundedBackground(ll_phone, dipToPixel(3), Color.WHITE);

        //设置验证码获取按钮属性
        ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xFFD4A230);
        ViewEffects.attachFocusEffects(textv_get_code);
        // Sets the initial button state: with no recent send it shows the default label and is
        // enabled only if the phone field already holds a mobile number.
        refreshCodeTime();

        //设置密码可见状态
        imgv_passwdord_visible.setOnClickListener(new ThrottledClickListener() {
            // Tracks whether the password is currently shown and starts false to match
            // setPasswordVisible(false) below; each click flips it, so icon _1 shows while the
            // text is visible and _0 while hidden.
            boolean visible = false;

            @Override
            public void onClick(View view, long currTime) {
                imgv_passwdord_visible.setImageResource(visible ? R.drawable.ic_passwdord_visible_0 : R.drawable.ic_passwdord_visible_1);
                et_password.setPasswordVisible(!visible);
                visible = !visible;
            }
        });

        //设置验证密码可见状态
        imgv_passwdord_verify_visible.setOnClickListener(new ThrottledClickListener() {
            // Same toggle as above, kept separately so the two password fields can be revealed
            // independently.
            boolean visible = false;

            @Override
            public void onClick(View view, long currTime) {
                imgv_passwdord_verify_visible.setImageResource(visible ? R.drawable.ic_passwdord_visible_0 : R.drawable.ic_passwdord_visible_1);
                et_password_verify.setPasswordVisible(!visible);
                visible = !visible;
            }
        });

        //设置提交按钮属性
        textv_submit.setEnabled(false);
        // Submit starts disabled at half opacity until the text listener sees valid input; half
        // alpha is the disabled look used throughout this screen.
        textv_submit.setText("下一步");
        textv_submit.setAlpha(0.5f);
        ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
        ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));

        //设置输入框属性
        EditText.TextChangeListener onTextChangedListener = new EditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // Stage one needs a valid mobile number and a non-empty code. Once Verify is true
                // that result is overwritten: the nickname must be 2 to 10 characters and both
                // password fields at least 6. For example, nickname "ab" with two 6-character
                // passwords enables submit, while a 1-character nickname disables it whatever the
                // other fields hold. Equality of the two passwords is checked only on submit.
                boolean enable = false;

                if (TextUtil.isMobileNumber(getText(et_phone)) && getText(et_code).length() > 0) {
                    enable = true;
                }

                if (Verify) {
                    int nickNameLength = getText(et_nickname).length();
                    enable = nickNameLength >= 2 && nickNameLength <= 10 && getText(et_password).length() >= 6 && getText(et_password_verify).length() >= 6;
                }

                if (enable) {
                    textv_submit.setEnabled(true);
                    textv_submit.setAlpha(1.0f);
                } else {
                    textv_submit.setEnabled(false);
                    textv_submit.setAlpha(0.5f);
                }
            }
        };

        // Every field below reports to the same listener, so editing any of them re-evaluates the
        // submit state.
        et_phone.setMaxLines(1);
        et_phone.setMaxLength(11);
        et_phone.setNumberInput();
        et_phone.setOnTextChangedListener(onTextChangedListener);

        et_code.setMaxLines(1);
        et_code.setMaxLength(20);
        et_code.setTextInput();
        et_code.setOnTextChangedListener(onTextChangedListener);

        et_nickname.setTextInput();
        et_nickname.setEmojiEnabled(false);
        et_nickname.setMaxLines(1);
        et_nickname.setOnTextChangedListener(new EditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // Turns the nickname red outside 2 to 10 characters, the same range the enable
                // rule uses, then forwards to the shared listener so the submit state still
                // updates.
                if (text.length() < 2 || text.length() > 10) {
                    et_nickname.setTextColor(ViewEffects.getColor(RegActivity.this, R.color.textRed));
                } else {
                    et_nickname.setTextColor(ViewEffects.getColor(RegActivity.this, R.color.textMain));
                }
                onTextChangedListener.onTextChanged(text);
            }
        });

        et_password.setPasswordVisible(false);
        et_password.setMaxLength(20);
        et_password.setMaxLines(1);
        et_password.setOnTextChangedListener(onTextChangedListener);

        et_password_verify.setPasswordVisible(false);
        et_password_verify.setMaxLength(20);
        et_password_verify.setMaxLines(1);
        et_password_verify.setOnTextChangedListener(onTextChangedListener);

        et_invite_code.setTextInput();
        et_invite_code.setMaxLength(20);
        et_invite_code.setMaxLines(1);
        et_invite_code.setOnTextChangedListener(onTextChangedListener);
    }

    @MethodLabel(label = "textv_get_code,textv_privacy_agreement,textv_service_agreement,textv_submit")
    private void onClick(View view) {
        // Dispatches on the clicked view's id, and the switch covers the four ids named in the
        // label. The bundle carries the page url to WebActivity for the two agreement links.
        Bundle bundle = new Bundle();
        switch (view.getId()) {
            case R.id.textv_privacy_agreement:
                bundle.putString("url", AppConfig.getPrivacyAgreementUrl());
                startActivity(WebActivity.class, bundle);
                break;
            case R.id.textv_service_agreement:
                bundle.putString("url", AppConfig.getRegAgreementUrl());
                startActivity(WebActivity.class, bundle);
                break;
            case R.id.textv_get_code:
                // Only a valid mobile number triggers a send; otherwise a prompt is shown and
                // nothing is requested.
                if (TextUtil.isMobileNumber(getText(et_phone))) {
                    //发送验证码
                    GetCode = true;
                    PhoneVerifyModel.sendCode(getText(et_phone), "1", new PhoneCodeApi.PhoneCodeCallback() {
                        @Override
                        public boolean onError(int code) {
                            return true;
                        }

                        @Override
                        public void onResult(boolean success, String message) {
                            if (success) {
                                // The time is stamped only on success, which starts the 60-second
                                // countdown at once through refreshCodeTime. A failed send leaves
                                // the button usable and shows the returned message.
                                PhoneVerifyModel.lastRequestTime = System.currentTimeMillis();
                                refreshCodeTime();
                            } else {
                                showMessage(message);
                            }
                        }
                    });
                } else {
                    showMessage(ViewEffects.getString(this, R.string.verify_phone));
                }
                break;
            case R.id.textv_submit:
                hideKeyBoard();
                // The password match is tested before either network call, in both stages. On a
                // mismatch the button stays enabled and only a message is shown.
                if (getText(et_password).equals(getText(et_password_verify))) {
                    // Disables submit and locks the screen while a request is in flight, so a
                    // second tap cannot send a duplicate request; every callback path below
                    // unlocks the screen.
                    textv_submit.setEnabled(false);
                    textv_submit.setAlpha(0.5f);
                    showLockScreenLoad();
                    if (Verify) {
                        RegModel.register(getText(et_phone), getText(et_nickname), getText(et_password),
                                getText(et_code), getText(et_invite_code), new RegisterApi.RegisterCallback() {
                                    @Override
                                    public boolean onError(int code) {
                                        hideLockScreenLoad();
                                        textv_submit.setEnabled(true);
                                        textv_submit.setAlpha(1f);
                                        return true;
                                    }

                                    @Override
                                    public void onResult(boolean success, String message) {
                                        hideLockScreenLoad();
                                        // Success closes the screen, and failure re-enables submit
                                        // for a retry; the returned message is shown in both
                                        // cases.
                                        if (success) {
                                            finish();
                                        } else {
                                            textv_submit.setEnabled(true);
                                            textv_submit.setAlpha(1f);
                                        }
                                        showMessage(message);
                                    }
                                });
                    } else {
                        PhoneVerifyModel.verifyCode(getText(et_phone), getText(et_code), "1", new PhoneCodeApi.PhoneCodeCallback() {
                            @Override
                            public boolean onError(int code) {
                                hideLockScreenLoad();
                                textv_submit.setEnabled(true);
                                textv_submit.setAlpha(1f);
                                return true;
                            }

                            @Override
                            public void onResult(boolean success, String message) {
                                hideLockScreenLoad();
                                if (success) {
                                    //验证成功
                                    Verify = true;
                                    // With Verify now true, the profile section starts one display
                                    // width to the right and slides to 0 over 500 ms. Submit stays
                                    // disabled from the tap above until the user edits a field,
                                    // which reruns the enable rule under the stage-two checks.
                                    rl_phone.setVisibility(View.GONE);
                                    ll_data.setTranslationX(getDisplayWidth());
                                    ll_data.setVisibility(View.VISIBLE);
                                    ll_data.animate().setInterpolator(new DecelerateInterpolator()).translationX(0f).setDuration(500).start();
                                    textv_submit.setText("立即注册");
                                } else {
                                    textv_submit.setEnabled(true);
                                    textv_submit.setAlpha(1f);
                                    showMessage(message);
                                }
                            }
                        });
                    }
                } else {
                    showMessage("密码不一致!");
                }

                break;
        }
    }

    // 60 秒倒计时，结束后根据手机号是否有效决定按钮可用状态
    private void refreshCodeTime() {
        // Remaining seconds are truncated by integer division: a send 15,500 ms ago gives (60000 -
        // 15500) / 1000 = 44. Once 60 s have passed, lastRequestTime is reset to 0 so later calls
        // go straight to the else branch. There the button is enabled only while the phone field
        // holds a valid mobile number, and this is how typing a number enables it, since the text
        // listener never touches this button.
        if (textv_get_code != null) {
            long time = System.currentTimeMillis();
            if (time - PhoneVerifyModel.lastRequestTime < 60 * 1000) {
                textv_get_code.setEnabled(false);
                textv_get_code.setText(String.valueOf((60 * 1000 - (time - PhoneVerifyModel.lastRequestTime)) / 1000));
                ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xff999999);
            } else {
                PhoneVerifyModel.lastRequestTime = 0;
                textv_get_code.setText("获取验证码");
                if (TextUtil.isMobileNumber(getText(et_phone))) {
                    textv_get_code.setEnabled(true);
                    ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xFFD4A230);
                } else {
                    textv_get_code.setEnabled(false);
                    ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xff999999);
                }
            }
        }
    }

    @Override
    protected Object getRootView() {
        return R.layout.activity_reg;
    }

    @Override
    protected View getTitleView() {
        TitleView view = new TitleView(this);
        view.setTitle("注册");
        return view;
    }

    @Override
    public void onBackPressed() {
        // The first back press closes an open sheet. If a code was requested or verified, the
        // sheet asks before leaving, with cancel dismissing it and exit finishing the activity;
        // otherwise the default back handling runs.
        if (dialogv != null) {
            if (dialogv.isShown()) {
                dialogv.dismiss();
                return;
            } else if (Verify || GetCode) {
                dialogv.setTitle(null);
                dialogv.setMessage("注册还未完成，是否退出注册？");
                dialogv.clearCancelActions()
                        .addCancelAction("取消", ViewEffects.getColor(this, R.color.textHint), new ThrottledClickListener() {
                            @Override
                            public void onClick(View view, long currTime) {
                                dialogv.dismiss();
                            }
                        })
                        .addAction("退出", new ThrottledClickListener() {
                            @Override
                            public void onClick(View view, long currTime) {
                                finish();
                            }
                        });
                dialogv.show();
                return;
            }
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be injected before refreshCodeTime and initView read the annotated fields.
        ViewInjector.bindActivity(this);

        GetCodeTimerTask = new RepeatTimer();
        GetCodeTimerTask.setListener(new RepeatTimer.TickListener() {
            @Override
            public void onTime(Object token) {
                refreshCodeTime();
            }
        }).start(100, -1);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the countdown refresh and cancels pending PhoneCodeApi requests.
        if (GetCodeTimerTask != null) {
            GetCodeTimerTask.stop();
        }
        PhoneVerifyModel.cancelAll();
    }
}
