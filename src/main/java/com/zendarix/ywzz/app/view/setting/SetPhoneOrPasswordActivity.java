/*
 * Runs a two-step flow for changing either the phone number or the login password, chosen by the
 * "mode" extra. The first step checks the current password through PasswordApi. On success the
 * password panel is hidden and the new-phone or new-password panel is shown. The same submit
 * button then sends either the phone and captcha to VerifyCaptchaApi or the new password to
 * ResetPasswordApi, and finishes the screen on success. A repeating timer redraws the get-code
 * button's countdown from PhoneVerifyModel.lastRequestTime until onDestroy stops it.
 */
package com.zendarix.ywzz.app.view.setting;

import android.os.Bundle;
import android.view.View;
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
import breeze.view.EditText;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.password.ResetPasswordApi;
import com.zendarix.ywzz.app.password.VerifyCaptchaApi;
import com.zendarix.ywzz.app.api2.PasswordApi;
import com.zendarix.ywzz.app.api2.PhoneCodeApi;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class SetPhoneOrPasswordActivity extends BaseActivity {

	/**
	 * Values passed under "mode"; onCreate uses Mode_Phone when the extra is absent.
	 */
	public static final int Mode_Phone = 1;
	public static final int Mode_Password = 2;

	/**
	 * Created and started in onCreate and stopped in onDestroy; each tick calls refreshCodeTime.
	 */
	private RepeatTimer GetCodeTimerTask;

	/**
	 * Its lastRequestTime marks the start of the code cooldown: sendCode's success callback sets
	 * it, and refreshCodeTime reads it and resets it to 0.
	 */
	private PhoneCodeApi PhoneVerifyModel = new PhoneCodeApi();
	private PasswordApi PasswordVerifyModel = new PasswordApi();

	private VerifyCaptchaApi SetPhoneModel = new VerifyCaptchaApi();
	private ResetPasswordApi SetPasswordModel = new ResetPasswordApi();

	/**
	 * Overwritten from the intent in onCreate, before initView reads it for the title and before a
	 * successful password check uses it to pick the panel to show.
	 */
	private int Mode = Mode_Phone;

	@FieldIndices
	LinearLayout ll_new_phone;
	@FieldIndices
	EditText et_phone;
	@FieldIndices
	EditText et_code;
	@FieldIndices
	TextView textv_get_code;

	@FieldIndices
	EditText et_password;
	@FieldIndices
	RelativeLayout rl_password;
	@FieldIndices
	ImageView imgv_passwdord_visible;

	@FieldIndices
	LinearLayout ll_new_password;
	@FieldIndices
	EditText et_new_password;
	@FieldIndices
	ImageView imgv_new_passwdord_visible;
	@FieldIndices
	EditText et_new_password_verify;
	@FieldIndices
	ImageView imgv_new_passwdord_verify_visible;

	@FieldIndices
	TextView textv_submit;

	TitleView titlev;

	private void initView() {
		switch (Mode) {
			case Mode_Phone:
				titlev.setTitle("修改手机号");
				break;
			case Mode_Password:
				titlev.setTitle("修改登录密码");
				break;
		}

		et_password.setPasswordVisible(false);
		et_password.setOnTextChangedListener(new EditText.TextChangeListener() {
			@Override
			public void onTextChanged(CharSequence s) {
				// Current-password step: submit is enabled once the field holds any non-blank
				// text, so a single space still leaves it disabled.
				if (s.toString().trim().length() == 0) {
					textv_submit.setEnabled(false);
					textv_submit.setAlpha(0.5f);
				} else {
					textv_submit.setEnabled(true);
					textv_submit.setAlpha(1);
				}
			}
		});

		ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xffd4a230);
		ViewEffects.attachFocusEffects(new View[]{textv_get_code});
		// Draws the get-code button's initial state right away instead of waiting for the first
		// timer tick.
		refreshCodeTime();
		EditText.TextChangeListener phoneCodeWatcher = new EditText.TextChangeListener() {

			@Override
			public void onTextChanged(CharSequence s) {
				// All three must hold: a number accepted by TextUtil.isMobileNumber, a non-empty
				// code, and a current password of at least 6 characters. Any change to the phone
				// or code field re-runs this check.
				boolean isOk = TextUtil.isMobileNumber(getText(et_phone)) && getText(et_code).length() > 0 && getText(et_password).length() >= 6;
				if (isOk) {
					textv_submit.setEnabled(true);
					textv_submit.setAlpha(1);
				} else {
					textv_submit.setEnabled(false);
					textv_submit.setAlpha(0.5f);
				}
			}
		};
		et_phone.setMaxLines(1);
		et_phone.setMaxLength(11);
		et_phone.setPhoneInputType();
		et_phone.setOnTextChangedListener(phoneCodeWatcher);
		et_code.setMaxLines(1);
		et_code.setMaxLength(20);
		et_code.setNumberInput();
		et_code.setOnTextChangedListener(phoneCodeWatcher);


		EditText.TextChangeListener newPasswordWatcher = new EditText.TextChangeListener() {

			@Override
			public void onTextChanged(CharSequence s) {
				// s is whichever of the two fields changed, so its trimmed length must be at least
				// 6 and both fields must match exactly. For example, "abc123" against "abc12"
				// keeps submit disabled until the second field also reads "abc123".
				boolean isOk = s.toString().trim().length() >= 6 && getText(et_new_password).equals(getText(et_new_password_verify));
				if (isOk) {
					textv_submit.setEnabled(true);
					textv_submit.setAlpha(1);
				} else {
					textv_submit.setEnabled(false);
					textv_submit.setAlpha(0.5f);
				}
			}
		};

		et_new_password.setOnTextChangedListener(newPasswordWatcher);
		et_new_password_verify.setOnTextChangedListener(newPasswordWatcher);

		imgv_passwdord_visible.setOnClickListener(new ThrottledClickListener() {
			// Each toggle keeps its own flag and starts hidden. A click shows
			// ic_passwdord_visible_1 and reveals the text; the next click restores _0 and hides it
			// again.
			boolean visible = false;

			@Override
			public void onClick(View v, long currTime) {
				SetPhoneOrPasswordActivity.this.imgv_passwdord_visible.setImageResource(visible ? R.drawable.ic_passwdord_visible_0 : R.drawable.ic_passwdord_visible_1);
				SetPhoneOrPasswordActivity.this.et_password.setPasswordVisible(!visible);
				visible = !visible;
			}
		});
		imgv_new_passwdord_visible.setOnClickListener(new ThrottledClickListener() {
			boolean visible = false;

			@Override
			public void onClick(View v, long currTime) {
				SetPhoneOrPasswordActivity.this.imgv_new_passwdord_visible.setImageResource(visible ? R.drawable.ic_passwdord_visible_0 : R.drawable.ic_passwdord_visible_1);
				SetPhoneOrPasswordActivity.this.et_new_password.setPasswordVisible(!visible);
				visible = !visible;
			}
		});
		imgv_new_passwdord_verify_visible.setOnClickListener(new ThrottledClickListener() {
			boolean visible = false;

			@Override
			public void onClick(View v, long currTime) {
				SetPhoneOrPasswordActivity.this.imgv_new_passwdord_verify_visible.setImageResource(visible ? R.drawable.ic_passwdord_visible_0 : R.drawable.ic_passwdord_visible_1);
				SetPhoneOrPasswordActivity.this.et_new_password_verify.setPasswordVisible(!visible);
				visible = !visible;
			}
		});

		// Submit starts disabled and half transparent until one of the watchers above finds its
		// condition met.
		textv_submit.setEnabled(false);
		textv_submit.setAlpha(0.5f);
		textv_submit.setText("下一步");
		ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
		ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));
	}

	@MethodLabel(label = "textv_get_code,textv_submit")
	private void onClick(View view) {
		switch (view.getId()) {
			case R.id.textv_get_code:
				if (!TextUtil.isMobileNumber(getText(et_phone))) {
					showMessage(ViewEffects.getString(this, R.string.verify_phone));
				} else {
					// The phone is sent with a fixed second argument "1". On success the cooldown
					// starts from now and the button is redrawn at once; otherwise the returned
					// message is shown.
					PhoneVerifyModel.sendCode(getText(et_phone), "1", new PhoneCodeApi.PhoneCodeCallback() {
						@Override
						public void onResult(boolean success, String message) {
							if (success) {
								PhoneVerifyModel.lastRequestTime = System.currentTimeMillis();
								refreshCodeTime();
							} else {
								showMessage(message);
							}
						}

						@Override
						public boolean onError(int errno) {
							return true;
						}
					});
				}
				break;

			case R.id.textv_submit:
				// The checks run in this order, so while the current-password panel is visible it
				// takes the click before either new-value panel.
				if (rl_password.getVisibility() == View.VISIBLE) {
					// Every request that calls showLockScreenLoad hides it again in both onResult
					// and onError, so a failed request does not leave the screen blocked.
					showLockScreenLoad();
					PasswordVerifyModel.verifyPassword(getText(et_password), new PasswordApi.PasswordCallback() {
						@Override
						public void onResult(boolean success, String message) {
							hideLockScreenLoad();
							if (success) {
								// Moving to the second step relabels the button and disables it
								// again, so the new-value watchers must re-enable it.
								rl_password.setVisibility(View.GONE);
								textv_submit.setText("确认修改");
								textv_submit.setEnabled(false);
								textv_submit.setAlpha(0.5f);
								switch (Mode) {
									case Mode_Phone:
										ll_new_phone.setVisibility(View.VISIBLE);
										break;
									case Mode_Password:
										ll_new_password.setVisibility(View.VISIBLE);
										break;
								}
							} else {
								showMessage(message);
							}
						}

						@Override
						public boolean onError(int errno) {
							hideLockScreenLoad();
							return true;
						}
					});
				} else if (ll_new_phone.getVisibility() == View.VISIBLE) {
					showLockScreenLoad();
					SetPhoneModel.verifyCaptcha(getText(et_phone), getText(et_code), new VerifyCaptchaApi.VerifyCaptchaCallback() {

						@Override
						public void onResult(boolean success, String message) {
							hideLockScreenLoad();
							// The message is shown on success and failure alike; only success
							// closes the screen.
							showMessage(message);
							if (success) {
								finish();
							}
						}

						@Override
						public boolean onError(int errno) {
							hideLockScreenLoad();
							return true;
						}
					});
				} else if (ll_new_password.getVisibility() == View.VISIBLE) {
					showLockScreenLoad();
					SetPasswordModel.resetPassword(getText(et_new_password), new ResetPasswordApi.ResetPasswordCallback() {

						@Override
						public void onResult(boolean success, String message) {
							hideLockScreenLoad();
							showMessage(message);
							if (success) {
								finish();
							}
						}

						@Override
						public boolean onError(int errno) {
							hideLockScreenLoad();
							return true;
						}
					});
				}
				break;
		}
	}

	private void refreshCodeTime() {
		// The null check lets a tick pass harmlessly while the button is not bound.
		if (textv_get_code != null) {
			long now = System.currentTimeMillis();
			// Inside the 60 s window the button is disabled and shows the remaining whole seconds.
			// A request made 15,000 ms ago gives (60000 - 15000) / 1000 = 45; at 59,500 ms it
			// shows 0 for the last half second.
			if (now - PhoneVerifyModel.lastRequestTime < 60 * 1000) {
				textv_get_code.setEnabled(false);
				textv_get_code.setText(String.valueOf((60 * 1000 - (now - PhoneVerifyModel.lastRequestTime)) / 1000));
				ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xff999999);
			} else {
				// After the window the timestamp is reset to 0. The button is enabled with colour
				// 0xffd4a230 only while the phone field holds a valid mobile number; otherwise it
				// stays disabled with 0xff999999.
				PhoneVerifyModel.lastRequestTime = 0;
				textv_get_code.setText("获取验证码");
				if (TextUtil.isMobileNumber(getText(et_phone))) {
					textv_get_code.setEnabled(true);
					ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xffd4a230);
				} else {
					textv_get_code.setEnabled(false);
					ViewEffects.setRoundedBackground(textv_get_code, dipToPixel(2), 0xff999999);
				}
			}
		}
	}

	@Override
	protected Object getRootView() {
		return R.layout.activity_set_phone_or_password;
	}

	@Override
	protected View getTitleView() {
		titlev = new TitleView(this);
		return titlev;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjector.bindActivity(this);
		// Read before initView, which depends on Mode for the title.
		Mode = getIntent().getIntExtra("mode", Mode_Phone);
		GetCodeTimerTask = new RepeatTimer();
		// Each tick calls refreshCodeTime, which is how the countdown advances once a code has
		// been sent.
		GetCodeTimerTask.setListener(new RepeatTimer.TickListener() {

			@Override
			public void onTime(Object arg) {
				refreshCodeTime();
			}
		}).start(100, -1);

		initView();
	}

	@Override
	protected void onDestroy() {
		// Stopping the timer ends the refresh ticks, and cancelAll is called on PhoneVerifyModel
		// as the screen goes away.
		super.onDestroy();
		if (GetCodeTimerTask != null) {
			GetCodeTimerTask.stop();
		}
		PhoneVerifyModel.cancelAll();
	}
}
