/*
 * Login screen: it injects its views, fills the account field from the last login, and keeps the
 * login button disabled until both fields hold text. Pressing login disables the button, shows a
 * blocking loader and passes the account and password to LoginApi. The callback hides the loader
 * and then either finishes the activity or re-enables the button and shows the returned message. A
 * Code_Login subscriber also finishes the activity, and onDestroy removes it along with the
 * looping logo animation. The title bar's right button opens registration, and the skip entry acts
 * like Back.
 */
package com.zendarix.ywzz.app.view.login;

import android.animation.Animator;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;
import breeze.events.EventSubscriber;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.EditText;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.login.LoginApi;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class LoginActivity extends BaseActivity {
    @FieldIndices
    View v_logo;
    @Override
    protected Object getRootView() {
        return R.layout.activity_login;
    }

    @FieldIndices
    EditText et_account;
    @FieldIndices
    EditText et_password;
    @FieldIndices
    ImageView imgv_passwdord_visible;
    @FieldIndices
    TextView textv_login;
    @FieldIndices
    TextView textv_reset_password;
    @FieldIndices
    TextView textv_skip;
    private EventSubscriber LoginEvent;

    private LoginApi LoginModel = new LoginApi();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Transparent, so the background image shows under the status bar.
        setStatusBarColor(Color.TRANSPARENT);
        setBackgroundResource(R.drawable.ic_login_background);
        // Binds the views before initView and initData use them.
        ViewInjector.bindActivity(this);
        initEvent();
        initView();
        initData();
    }
    private void initData(){
        // Fills in the account from AppConfig and leaves the password empty.
        et_account.setText(AppConfig.getLastLoginAccount());

    }
    private void initEvent(){
        LoginEvent = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_Login";
            }

            @Override
            public void onEvent(Object data) {
                // Any Code_Login event closes this screen, whatever its data.
                finish();
            }
        };
    }
    private void initView(){
        v_logo.animate().setListener(new Animator.AnimatorListener() {
            // Target of the next animation run. It is only ever 0.95f or 1, so the exact float
            // comparison below works.
            float value = 0.95f;
            @Override
            public void onAnimationStart(Animator animator) {

            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // Each finished 2-second run flips the target and starts another run, which makes
                // an endless pulse between 95% and full scale and opacity. The first run is
                // started at the end of this call chain.
                value = value == 0.95f ? 1 : 0.95f;
                v_logo.animate().scaleX(value).scaleY(value).alpha(value).setDuration(2000).start();
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        }).scaleX(0.95f).scaleY(0.95f).alpha(0.95f).setDuration(2000).start();
        imgv_passwdord_visible.setOnClickListener(new ThrottledClickListener(){
            // Tracks whether the password is shown. It starts false to match
            // setPasswordVisible(false) below.
            boolean visible = false;
            @Override
            public void onClick(View v, long currTime) {
                // Icon _1 is set when switching to visible and _0 when switching back, and then
                // the flag flips.
                imgv_passwdord_visible.setImageResource(visible ? R.drawable.ic_passwdord_visible_0 :  R.drawable.ic_passwdord_visible_1);
                et_password.setPasswordVisible(!visible);
                visible = !visible;
            }
        });
        ViewEffects.setStrokeBackground(textv_login, dipToPixel(1), dipToPixel(20), 0x80D6A41D);
        ViewEffects.attachFocusEffectWithColor(textv_login, dipToPixel(20), 0x15D6A41D);
        // Starts disabled; only the text listener below enables it.
        textv_login.setEnabled(false);

        EditText.TextChangeListener textChangeListener = new EditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s) {
                // Enabled only while both fields are non-empty. Both fields share this listener,
                // so an edit to either one rechecks both.
                textv_login.setEnabled(getText(et_account).length() > 0 && getText(et_password).length() > 0);
            }
        };

        et_account.useAccountInput();
        // Both fields cap input at 20 characters on a single line.
        et_account.setMaxLength(20);
       et_account.setMaxLines(1);
        et_account.setOnTextChangedListener(textChangeListener);
        et_password.setPasswordVisible(false);
        et_password.setMaxLength(20);
        et_password.setMaxLines(1);
        et_password.setOnTextChangedListener(textChangeListener);
    }

    @MethodLabel(label = "textv_reset_password,textv_login,textv_skip")
    private void onClick(View v){
        switch (v.getId()){
            case R.id.textv_reset_password:{
                startActivity(ResetPasswordActivity.class);
                break;
            }
            case R.id.textv_login:{
                hideKeyBoard();
                // Disabled before the request so a second tap cannot send a duplicate login. Each
                // callback path re-enables it, except the success path, which finishes the
                // activity.
                textv_login.setEnabled(false);
                showLockScreenLoad();
                LoginModel.login(getText(et_account), getText(et_password), new LoginApi.LoginCallback() {
                    @Override
                    public boolean onError(int code) {
                        // Restores the button so the user can try again.
                        hideLockScreenLoad();
                        textv_login.setEnabled(true);
                        return true;
                    }
                    @Override
                    public void onResult(boolean success, String message) {
                        hideLockScreenLoad();
                        if(success){
                            finish();
                        }else{
                            textv_login.setEnabled(true);
                            showMessage(message);
                        }
                    }
                });

                break;
            }
            case  R.id.textv_skip:{
                // Skip leaves the screen the same way the Back key does.
                onBackPressed();
                break;
            }
        }
    }


    @Override
    protected View getTitleView(){
        TitleView title = new TitleView(this);
        title.setBackgroundColor(Color.TRANSPARENT);
        title.setTitle(ViewEffects.getString(this, R.string.app_name));
        // The right button of the transparent title bar opens registration.
        title.showRightButton("注册账号", new ThrottledClickListener(){
            @Override
            public void onClick(View v, long currTime) {
                startActivity(RegActivity.class);
            }
        });
        return title;
    }
    @Override
    protected void onDestroy(){
        super.onDestroy();
        // The pulse restarts itself from its end listener, so the listener goes before the cancel.
        v_logo.animate().setListener(null).cancel();
        if(LoginEvent != null){
            LoginEvent.remove();
        }
    }
}
