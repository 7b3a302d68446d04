/*
 * Displays one package product with a square-cropped logo, name, labelled package price and
 * struck-through amount, plus a check box that callers can show, set and read. getView reuses the
 * item cached in the container's tag and refills the texts on each call.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.graphics.Paint;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.data.KeyValueMap;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.view.base.view.CheckView;

import common.image.ImageUrls;

public class BusinessPackageItem
{
	private View v_root;
	@FieldIndices public RelativeLayout rl_check;
	@FieldIndices CheckView checkv;
	@FieldIndices public View v_line;
	@FieldIndices ImageView imgv_logo;
	@FieldIndices TextView textv_name;
	@FieldIndices TextView textv_cost;
	@FieldIndices TextView textv_money;

	public static BusinessPackageItem getView(Context context, RelativeLayout rl_root, KeyValueMap item, String i)
	{
		BusinessPackageItem cart_business = (BusinessPackageItem) rl_root.getTag();
		if (rl_root.getTag() == null)
		{
			cart_business = new BusinessPackageItem(context);
			rl_root.addView(cart_business.getRootView());
			rl_root.setTag(cart_business);
		}

		cart_business.setLogo(  item.getString("coverImg", ""));
		cart_business.setName(  item.getString("name", ""));
		// offerAmount is shown as the labelled package price and amount as the struck-through
		// value.
		cart_business.setCost(  item.getString("offerAmount", ""));
		cart_business.setMoney( item.getString("amount", ""));

		ViewEffects.attachFocusEffects(new View[] {cart_business.getRootView()});
		return cart_business;
	}

	public BusinessPackageItem(Context context)
	{
		v_root = View.inflate(context, R.layout.item_business_package, null);
		ViewInjector.bindView(v_root, this, BusinessPackageItem.class);
		// setFlags replaces all paint flags, so anti-aliasing is added back next to the
		// strike-through.
		textv_money.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
	}

	public void check(boolean flag, boolean animation)
	{
		checkv.check(flag, animation);
	}

	public View getRootView()
	{
		return v_root;
	}

	public boolean isCheck()
	{
		return checkv.isCheck();
	}

	public void setCost(String cost)
	{
		textv_cost.setText("套餐价: " + cost);
	}

	public void setLogo(String url)
	{
		imgv_logo.setCropToSquare(true);
		// The placeholder is set before loading, so a reused row shows it rather than the previous
		// logo while the new one loads; the url is resized to 85dp with 95 as the second argument.
		imgv_logo.setImageResource(R.drawable.imgv_background);
		imgv_logo.setUrl(ImageUrls.resize(url, DisplayUtils.dpToPx(85, getRootView().getContext()), 95)).load();

	}

	public void setMoney(String money)
	{
		textv_money.setText(money);
	}

	public void setName(String name)
	{
		textv_name.setText(name);
	}

	/**
	 * GONE rather than INVISIBLE, so the check area takes no space when hidden.
	 */
	public void showCheck(boolean flag)
	{
		if (flag)
			rl_check.setVisibility(View.VISIBLE);
		else
			rl_check.setVisibility(View.GONE);
	}
}
