/*
 * Inflates item_wallet_trade, binds its three text views through ViewInjector and offers setters
 * that write straight into them.
 */
package com.zendarix.ywzz.app.view.wallet.view;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;

/**
 * One row of the wallet's trade list.
 */
public class WalletTradeItem {

	@FieldIndices
	TextView textv_name, textv_time, textv_money;
	private View v_root;

	public WalletTradeItem(Context context) {
		v_root = View.inflate(context, R.layout.item_wallet_trade, null);
		ViewInjector.bindView(v_root, this, WalletTradeItem.class);
	}

	public View getRootView() {
		return v_root;
	}

	public void setName(String s) {
		textv_name.setText(s);
	}

	public void setTime(String s) {
		textv_time.setText(s);
	}

	/**
	 * Income is shown with "+", an expense with "-".
	 */
	public void setMoney(String money, boolean income) {
		// money is shown as given, only prefixed: setMoney("12.00", false) shows "-12.00", so a
		// value that already carries a sign would show two.
		textv_money.setText((income ? "+" : "-") + money);
	}
}
