/*
 * Renders one row for a completed purchase: the project name plus the supplier's avatar and name,
 * with click targets for each. The name opens BusinessInfoActivity with the project id, and the
 * supplier block opens SupplierInfoActivity with the supplier id. The conversation button hands
 * wechat and qq to a SupplierConversationView supplied by the caller, and the call button passes
 * the phone to the activity. getView caches the item in a RelativeLayout's tag, so each container
 * inflates once and is rebound on later calls. Click handling casts the root's context to breeze
 * Activity, so the row must be inflated with such an activity as its context.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.Activity;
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

public class BusinessBuySucceedItem {

    private View v_root;

    @FieldIndices public LinearLayout ll_root;
    @FieldIndices public View v_line_top;
    @FieldIndices TextView textv_name;
    @FieldIndices RelativeLayout rl_supplier;
    @FieldIndices AvatarView avatarv_supplier;
    @FieldIndices TextView textv_supplier_name;
    @FieldIndices LinearLayout ll_supplier_conversation;
    @FieldIndices LinearLayout ll_supplier_call;

    public BusinessBuySucceedItem(Context context) {
        v_root = View.inflate(context, R.layout.item_business_buy_succeed, null);
        ViewInjector.bindView(v_root, this, BusinessBuySucceedItem.class);
        // Focus effects are attached only at construction; a row reused through the tag keeps
        // these same two views.
        ViewEffects.attachFocusEffects(new View[]{textv_name, rl_supplier});
        // Avatar is sized to 45dp converted to pixels.
        avatarv_supplier.init(DisplayUtils.dpToPx(45, context));
    }

    public static BusinessBuySucceedItem getView(int position, Context context, RelativeLayout rl_root, final KeyValueMap map, SupplierConversationView supplierConversationView) {
        BusinessBuySucceedItem v_item;
        if (rl_root.getTag() == null) {
            v_item = new BusinessBuySucceedItem(context);
            // The 7dp bottom gap between rows is set only when the item is first created.
            v_item.getRootView().setPadding(0, 0, 0, DisplayUtils.dpToPx(7, context));
            rl_root.addView(v_item.getRootView());
            rl_root.setTag(v_item);
        } else {
            v_item = (BusinessBuySucceedItem) rl_root.getTag();
        }
        v_item.v_line_top.setVisibility(position == 0 ? View.GONE : View.VISIBLE);
        // The project fields come from projectId and projectName, while the supplier fields below
        // use id, name and avatar from the same map, so one map carries both sets of keys.
        v_item.setName(map.getString("projectId", ""), map.getString("projectName", ""));
        v_item.setSupplier(supplierConversationView,
                map.getString("id", ""),
                map.getString("wechat", ""),
                map.getString("qq", ""),
                map.getString("phone", "")
        );
        // The avatar type code is fixed at "3" for every row.
        v_item.setSupplierAvatar(map.getString("avatar", ""), "3");
        v_item.setSupplierName(map.getString("name", ""));
        return v_item;
    }

    public View getRootView() {
        return v_root;
    }

    public void setName(final String id, String name) {
        textv_name.setText(name);
        // A new listener replaces the old one on every bind, so the click always uses the id
        // passed in the latest call.
        textv_name.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                Bundle bundle = new Bundle();
                bundle.putString("id", id);
                ((Activity) getRootView().getContext()).startActivity(BusinessInfoActivity.class, bundle);
            }
        });
    }

    public void setSupplier(final SupplierConversationView supplierConversationView, final String supplierId, final String wechat, final String qq, final String phone) {
        // Resolved once per bind and captured by all three listeners; a context that is not a
        // breeze Activity throws ClassCastException here rather than at click time.
        final Activity activity = (Activity) getRootView().getContext();
        rl_supplier.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                Bundle bundle = new Bundle();
                bundle.putString("id", supplierId);
                activity.startActivity(SupplierInfoActivity.class, bundle);
            }
        });
        ll_supplier_conversation.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                // wechat and qq are the values captured when setSupplier ran, so the shared dialog
                // always shows the contacts of the row that was tapped.
                supplierConversationView.show(activity, wechat, qq);
            }
        });
        ll_supplier_call.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                // A map without phone passes an empty string here.
                activity.startActivityCall(phone);
            }
        });
    }

    public void setSupplierAvatar(String avatar, String code) {
        // setUrl returns the view, so setType is chained onto the same avatar.
        avatarv_supplier.setUrl(avatar).setType(code);
    }

    public void setSupplierName(String name) {
        textv_supplier_name.setText(name);
    }

}
