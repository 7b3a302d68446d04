/*
 * Builds and rebinds a row that pairs one product with its supplier's details, taken from a
 * KeyValueMap record. getView reuses the item cached in the container's tag, fills the embedded
 * BusinessOrdersBusinessItem through the forwarding setters, and wires three clicks. The product
 * area opens its detail screen, the supplier area opens the supplier screen, and the conversation
 * area hands the supplier's wechat and qq values to a shared SupplierConversationView. Each click
 * casts the tapped view's context to breeze.app.Activity to start the screen.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.view.base.view.AvatarView;
import com.zendarix.ywzz.app.view.base.view.SupplierConversationView;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;
import com.zendarix.ywzz.app.view.supplier.SupplierInfoActivity;

public class BusinessOrdersWaitPayItem
{
	private View v_root;
	@FieldIndices public View v_line_top;
	@FieldIndices public View v_line_bottom;
	@FieldIndices public LinearLayout ll_root;

	@FieldIndices public RelativeLayout rl_business;
	/**
	 * Product row nested in rl_business; the cost, logo, name, num and subName setters forward to
	 * it.
	 */
	private BusinessOrdersBusinessItem BusinessOrdersBusinessItem;

	@FieldIndices public RelativeLayout rl_supplier;
	@FieldIndices public LinearLayout ll_supplier_conversation;
	@FieldIndices public AvatarView avatarv_supplier;
	@FieldIndices public TextView textv_supplier_name;

	public BusinessOrdersWaitPayItem(Context context)
	{
		v_root = View.inflate(context, R.layout.item_business_wait_pay, null);
		ViewInjector.bindView(v_root, this, BusinessOrdersWaitPayItem.class);
		// The avatar is sized to 45dp once, at construction, and not again on rebinding.
		avatarv_supplier.init(DisplayUtils.dpToPx(45, context));
		BusinessOrdersBusinessItem = new BusinessOrdersBusinessItem(context);
		rl_business.addView(BusinessOrdersBusinessItem.getRootView());
		BusinessOrdersBusinessItem.v_line_top.setVisibility(View.GONE);
		BusinessOrdersBusinessItem.v_line_bottom.setVisibility(View.GONE);
	}

	public static BusinessOrdersWaitPayItem getView(final SupplierConversationView supplierConversationView, final int index, final Context context, RelativeLayout rl_root, final KeyValueMap map)
	{
		BusinessOrdersWaitPayItem item = (BusinessOrdersWaitPayItem) rl_root.getTag();
		// Focus effects are attached only when the item is first created, so rebinding does not
		// add them a second time.
		if (rl_root.getTag() == null)
		{
			item = new BusinessOrdersWaitPayItem(context);
			rl_root.addView(item.getRootView());
			rl_root.setTag(item);
			ViewEffects.attachFocusEffects(new View[] {item.rl_business, item.rl_supplier});
		}
		ViewEffects.setMargins(item.getRootView(), 0, DisplayUtils.dpToPx(10, context), 0, 0);
		// Product fields are read from the record's top level, not from a nested JSON string.
		item.setLogo(  map.getString("coverImg", ""));
		item.setName(  map.getString("name", ""));
		item.setSubName(map.getString("subName", ""));
		item.setCost(  map.getString("amount", ""));
		item.setNum(   map.getInt("num", 1));
		// Listeners are replaced on each bind so they capture the current record.
		item.rl_business.setOnClickListener(new ThrottledClickListener()
				{
					@Override
					public void onClick(View v, long currTime)
					{
						Bundle extras = new Bundle();
						extras.putString("id", map.getString("id", ""));
						((breeze.app.Activity) v.getContext()).startActivity(BusinessInfoActivity.class, extras);
					}
				});
		// supplier must be a nested KeyValueMap object, not a JSON string; it is final so the
		// click listener below can read its id.
		final KeyValueMap supplier = (KeyValueMap) map.get("supplier");
		item.setSupplierAvatar(  supplier.getString("avatar", ""));
		item.setSupplierName(    supplier.getString("name", ""));
		item.setSupplierConversation(supplierConversationView, supplier.getString("wechat", ""), supplier.getString("qq", ""));
		item.rl_supplier.setOnClickListener(new ThrottledClickListener()
				{
					@Override
					public void onClick(View v, long currTime)
					{
						Bundle extras = new Bundle();
						extras.putString("id", supplier.getString("id", ""));
						((breeze.app.Activity) v.getContext()).startActivity(SupplierInfoActivity.class, extras);
					}
				});
		return item;
	}

	public void setCost(String cost)
	{
		BusinessOrdersBusinessItem.setCost(cost);
	}

	public void setLogo(String url)
	{
		BusinessOrdersBusinessItem.setLogo(url);
	}

	public void setName(String name)
	{
		BusinessOrdersBusinessItem.setName(name);
	}

	public void setNum(int num)
	{
		BusinessOrdersBusinessItem.setNum(num);
	}

	public void setSubName(String subName)
	{
		BusinessOrdersBusinessItem.setSubName(subName);
	}

	public View getRootView()
	{
		return v_root;
	}

	public void setSupplierName(String name)
	{
		textv_supplier_name.setText(name);
	}

	public void setSupplierAvatar(String avatar)
	{
		// The type string "3" is passed to the avatar view along with the url.
		avatarv_supplier.setUrl(avatar).setType("3");
	}

	/**
	 * Only stores the contact values inside a click listener; the conversation view is shown on
	 * tap, using the activity taken from the tapped view's context.
	 */
	public void setSupplierConversation(final SupplierConversationView supplierConversationView, final String wechat, final String qq)
	{
		ll_supplier_conversation.setOnClickListener(new ThrottledClickListener()
				{
					@Override
					public void onClick(View v, long currTime)
					{
						supplierConversationView.show((breeze.app.Activity) v.getContext(), wechat, qq);
					}
				});
	}
}
