/*
 * Handles password reset by SMS code. A valid phone number lets the user request a code, after
 * which a repeating timer calls refreshCodeTime to count down the 60-second wait on the code
 * button. A shared text listener enables submit only when phone, code and password all pass their
 * checks. Submit then locks the screen until CaptchaLoginApi.resetPassword answers; success closes
 * the screen, and failure or error re-enables submit.
 */
package com.zendarix.ywzz.app.view.login;

import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;
import breeze.task.RepeatTimer;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.EditText;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.api2.PhoneCodeApi;
import com.zendarix.ywzz.app.login.CaptchaLoginApi;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

/**
 * Single-step password reset. Phone, SMS code and new password go out together in one
 * resetPassword call, with no second password field to compare.
 */
public class ResetPasswordActivity extends BaseActivity {
    @FieldIndices
    EditText et_phone;
    @FieldIndices
    EditText et_code;
    @FieldIndices
    TextView textv_get_code;
    @FieldIndices
    EditText et_password;
    @FieldIndices
    TextView textv_submit;
    @FieldIndices
    ImageView imgv_passwdord_visible;

    /**
     * Created in onCreate and stopped in onDestroy; each tick calls refreshCodeTime.
     */
    private RepeatTimer GetCodeTimerTask;
    private PhoneCodeApi PhoneVerifyModel = new PhoneCodeApi();
    /**
     * Its resetPassword takes phone, password, then code, which differs from the on-screen field
     * order.
     */
    private CaptchaLoginApi ResetPasswordModel = new CaptchaLoginApi();

    private void initData() {

    }

    private void initView() {
        //设置验证码获取按钮属性
        ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xFFD4A230);
        ViewEffects.attachFocusEffects(textv_get_code);
        // Sets the initial button state: with no recent send it shows the default label and is
        // enabled only if the phone field already holds a mobile number.
        refreshCodeTime();

        //设置密码可见状态
        imgv_passwdord_visible.setOnClickListener(new ThrottledClickListener() {
            // Tracks whether the password is shown and starts false to match
            // setPasswordVisible(false) below; each click flips both the icon and the field.
            boolean visible = false;

            @Override
            public void onClick(View view, long currTime) {
                imgv_passwdord_visible.setImageResource(visible ? R.drawable.ic_passwdord_visible_0 : R.drawable.ic_passwdord_visible_1);
                et_password.setPasswordVisible(!visible);
                visible = !visible;
            }
        });

        //设置提交按钮属性
        textv_submit.setEnabled(false);
        // Submit starts disabled at half opacity, and the text listener restores full opacity once
        // the input is valid.
        textv_submit.setAlpha(0.5f);
        textv_submit.setText("重置密码");
        ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
        ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));

        //设置输入框属性
        EditText.TextChangeListener onTextChangedListener = new EditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence text) {
                // Submit needs a valid mobile number, a non-empty code and a password of at least
                // 6 characters. For example, a valid number with code "1" and a 5-character
                // password stays disabled.
                boolean enable = false;
                if (TextUtil.isMobileNumber(getText(et_phone)) && getText(et_code).length() > 0 && getText(et_password).length() >= 6) {
                    enable = true;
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

        // All three fields share one listener, so editing any of them re-evaluates the submit
        // state.
        et_phone.setMaxLines(1);
        et_phone.setMaxLength(11);
        et_phone.setNumberInput();
        et_phone.setOnTextChangedListener(onTextChangedListener);

        et_code.setMaxLines(1);
        et_code.setMaxLength(20);
        et_code.setTextInput();
        et_code.setOnTextChangedListener(onTextChangedListener);

        et_password.setPasswordVisible(false);
        et_password.setMaxLength(20);
        et_password.setMaxLines(1);
        et_password.setOnTextChangedListener(onTextChangedListener);
    }

    @MethodLabel(label = "textv_get_code,textv_submit")
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.textv_get_code:
                // Only a valid mobile number triggers a send; otherwise a prompt is shown and
                // nothing is requested.
                if (TextUtil.isMobileNumber(getText(et_phone))) {
                    //发送验证码
                    PhoneVerifyModel.sendCode(getText(et_phone), "2", new PhoneCodeApi.PhoneCodeCallback() {
                        @Override
                        public boolean onError(int code) {
                            return true;
                        }

                        @Override
                        public void onResult(boolean success, String message) {
                            if (success) {
                                // The time is stamped only on success, which starts the countdown
                                // at once; a failed send leaves the button usable and shows the
                                // message.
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
                // Locks the screen and disables submit so a second tap cannot send a duplicate
                // request; each callback below unlocks it.
                showLockScreenLoad();
                textv_submit.setEnabled(false);
                textv_submit.setAlpha(0.5f);
                ResetPasswordModel.resetPassword(getText(et_phone), getText(et_password), getText(et_code), new CaptchaLoginApi.CaptchaLoginCallback() {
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
                        // Success closes the screen, and failure re-enables submit for a retry;
                        // the message is shown in both cases.
                        if (success) {
                            finish();
                        } else {
                            textv_submit.setEnabled(true);
                            textv_submit.setAlpha(1f);
                        }
                        showMessage(message);
                    }
                });
                break;
        }
    }

    // 60 秒倒计时，结束后根据手机号是否有效决定按钮可用状态
    private void refreshCodeTime() {
        if (textv_get_code != null) {
            long time = System.currentTimeMillis();
            // Integer division truncates the remaining time: 15,500 ms after a send the label
            // reads 44. After 60 s, lastRequestTime goes back to 0, and the button follows the
            // phone field's validity.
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
        return R.layout.activity_reset_password;
    }

    @Override
    protected View getTitleView() {
        TitleView view = new TitleView(this);
        view.setTitle("重置密码");
        return view;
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
