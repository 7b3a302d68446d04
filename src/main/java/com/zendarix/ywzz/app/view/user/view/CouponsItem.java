/*
 * Renders one coupon row from a key-value record. The static getView either creates an item and
 * stores it as the parent layout's tag, or reuses the item already tagged there. It then sets the
 * row padding and fills in title, date and worth. Reusing the tagged item keeps a recycled parent
 * from gaining a second child view.
 */
package com.zendarix.ywzz.app.view.user.view;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.util.DisplayUtils;
import breeze.util.ViewInjector;
import breeze.data.KeyValueMap;

import com.zendarix.ywzz.R;

public class CouponsItem {

	@FieldIndices
	public RelativeLayout rl_root;
	@FieldIndices
	TextView textv_title, textv_time, textv_money;
	private View v_root;

	public CouponsItem(Context context) {
		v_root = View.inflate(context, R.layout.item_coupons, null);
		ViewInjector.bindView(v_root, this, CouponsItem.class);
	}

	/**
	 * i is the row position: only position 0 gets 15dp top padding, while every row gets 15dp
	 * bottom padding, so the rows are spaced 15dp apart with one extra gap above the first.
	 */
	public static CouponsItem getView(Context context, RelativeLayout rl_parent, KeyValueMap Data, int i) {
		CouponsItem Item;
		if (rl_parent.getTag() == null) {
			Item = new CouponsItem(context);
			rl_parent.addView(Item.getRootView());
			rl_parent.setTag(Item);
		} else {
			Item = (CouponsItem) rl_parent.getTag();
		}
		Item.getRootView().setPadding(0, i == 0 ? DisplayUtils.dpToPx(15, context) : 0, 0, DisplayUtils.dpToPx(15, context));
		Item.setTitle(Data.getString("title", ""));
		Item.setTime(Data.getString("date", ""));
		// The int cast truncates toward zero, so a worth of 12.9 shows as "12"; a missing key
		// falls back to 0d and shows "0".
		Item.setMoney(String.valueOf((int) Data.getDouble("worth", 0d)));
		return Item;
	}

	public View getRootView() {
		return v_root;
	}

	public void setMoney(String s) {
		textv_money.setText(s);
	}

	public void setTime(String s) {
		textv_time.setText(s);
	}

	public void setTitle(String s) {
		textv_title.setText(s);
	}

}
