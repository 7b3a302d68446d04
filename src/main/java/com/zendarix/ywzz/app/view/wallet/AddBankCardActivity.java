/*
 * Collects bank-card details and submits a binding request. The bank comes back from
 * BankListActivity through onActivityResult, the region comes from CitySelectView, and the card
 * number is typed. Each of those three inputs calls dataChanged, which enables or disables the
 * submit button. A successful bind finishes this screen with RESULT_OK, which BankCardActivity
 * answers by reloading its list.
 */
package com.zendarix.ywzz.app.view.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.EditText;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.model.wallet.BankCardBinder;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.CitySelectView;
import com.zendarix.ywzz.app.view.base.view.TitleView;

import common.image.ImageUrls;

public class AddBankCardActivity extends BaseActivity {

	/**
	 * Request code passed to startActivity for BankListActivity and matched in onActivityResult.
	 */
	private static final int

	Code_GetBankName = 1000;

	@FieldIndices
	EditText et_bank_card, et_name;
	@FieldIndices
	ImageView imgv_bank_icon;
	@FieldIndices
	TextView textv_bank, textv_bank_city, textv_bank_name, textv_submit;

	/**
	 * BankId is set from the bank-list result, and Province and City are set from the city
	 * selector. They stay null until chosen, which keeps submit disabled.
	 */
	private String BankId, City, Province;

	private BankCardBinder AddBankCardModel = new BankCardBinder();

	CitySelectView csv;

	/**
	 * Submit is enabled only when a bank and a region are chosen and the card text has at least 16
	 * characters. With 15 digits the button stays disabled at half opacity. City is not checked
	 * because OnSelect always sets it together with Province.
	 */
	private void dataChanged() {
		if (BankId != null && Province != null && et_bank_card.getBankCard().length() >= 16) {
			textv_submit.setEnabled(true);
			textv_submit.setAlpha(1);
		} else {
			textv_submit.setEnabled(false);
			textv_submit.setAlpha(0.5f);
		}
	}

	private void initView() {
		csv = new CitySelectView(this, new CitySelectView.OnCitySelectListener() {

			@Override
			public void OnSelect(String code, String name) {
				Province = code;
				City = name;
				textv_bank_city.setHint("");
				// Equal code and name are shown once; otherwise they are joined with a space, as
				// "code name".
				textv_bank_city.setText(code.equals(name) ? name : code + " " + name);
				dataChanged();
			}
		});
		ViewEffects.attachFocusEffects(new View[] { textv_bank, textv_bank_city });
		imgv_bank_icon.setCacheEnabled(false);
		imgv_bank_icon.setCircleCrop(true);
		et_name.setTextColor(ViewEffects.getColor(this, R.color.textMinor));
		// The holder name is shown greyed and cannot be edited; it is filled from
		// UserConfig.getName().
		et_name.setEnabled(false);
		et_name.setMaxLines(1);
		et_name.setText(UserConfig.getName());
		et_bank_card.setupBankCardFormat();
		et_bank_card.setTextInput();
		et_bank_card.setOnTextChangedListener(new EditText.TextChangeListener() {

			@Override
			public void onTextChanged(CharSequence s) {
				dataChanged();
			}
		});
		ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
		ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled or unrelated results are ignored, so backing out of the bank list keeps any
		// earlier selection.
		if (requestCode == Code_GetBankName && resultCode == RESULT_OK) {
			BankId = data.getStringExtra("id");
			textv_bank_name.setHint("");
			textv_bank_name.setText(data.getStringExtra("name"));
			// The returned icon is loaded at the 20dp icon size, with the cache turned off in
			// initView.
			imgv_bank_icon.setUrl(ImageUrls.resize(data.getStringExtra("icon"), dipToPixel(20), 100)).load();
			dataChanged();
		}
	}

	@MethodLabel(label = "textv_submit,textv_bank,textv_bank_city")
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.textv_bank:
			startActivity(BankListActivity.class, Code_GetBankName);
			break;
		case R.id.textv_bank_city:
			// The keyboard is hidden before the selector opens so that it does not cover the
			// selector.
			hideKeyBoard();
			csv.show();
			break;
		case R.id.textv_submit:
			// The lock-screen loader stays up while the request runs, and both callbacks hide it.
			// On failure the screen stays open and shows msg, so the user can submit again.
			showLockScreenLoad();
			AddBankCardModel.bindCard(et_bank_card.getBankCard(), BankId, Province, City, new BankCardBinder.BindCardListener() {

				@Override
				public boolean onError(int statusCode) {
					hideLockScreenLoad();
					return true;
				}

				@Override
				public void onResult(boolean isSuccess, String msg) {
					hideLockScreenLoad();
					if (isSuccess) {
						finish(RESULT_OK);
					}
					showMessage(msg);
				}
			});
			break;
		}
	}

	@Override
	public void onBackPressed() {
		// Back closes an open city selector first; only a second back leaves the screen.
		if (csv != null && csv.isShow()) {
			csv.hide();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjector.bindActivity(this);
		initView();
	}

	@Override
	protected Object getRootView() {
		return R.layout.activity_add_bank_card;
	}

	@Override
	protected View getTitleView() {
		TitleView tv = new TitleView(this);
		tv.setTitle("添加银行卡");
		return tv;
	}
}
