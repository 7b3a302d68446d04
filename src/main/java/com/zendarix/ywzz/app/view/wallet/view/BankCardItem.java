/*
 * Inflates item_bank_card and binds its annotated fields through ViewInjector. setData() then
 * fills the bank name and card number from a KeyValueMap, keeps the map in data, and loads the
 * icon as a resized web image.
 */
package com.zendarix.ywzz.app.view.wallet.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.data.KeyValueMap;
import breeze.util.DisplayUtils;
import breeze.util.ViewInjector;
import breeze.view.ImageView;

import common.image.ImageUrls;

import com.zendarix.ywzz.R;

/**
 * One of the user's bank cards: bank icon, bank name and card number.
 */
public class BankCardItem {

	@FieldIndices
	public RelativeLayout rl_root;
	@FieldIndices
	ImageView imgv_icon;
	@FieldIndices
	TextView textv_name, textv_card;
	public KeyValueMap data;
	private View v_root;

	public BankCardItem(Context context) {
		v_root = View.inflate(context, R.layout.item_bank_card, null);
		// Must run before setData(), which writes into the fields bound here.
		ViewInjector.bindView(v_root, this, BankCardItem.class);
	}

	public View getRootView() {
		return v_root;
	}

	public void setData(KeyValueMap data) {
		this.data = data;
		textv_name.setText(data.getString("name", ""));
		textv_card.setText(data.getString("card", ""));
		// Missing keys show as empty text; the icon is asked for at 40 dp converted to this
		// device's pixels, at quality 100.
		imgv_icon.setUrl(ImageUrls.resize(data.getString("icon", ""), DisplayUtils.dpToPx(40, v_root.getContext()), 100)).load();
	}
}
