/*
 * Home-screen section that stacks group-buy cards vertically. init inflates the section layout
 * into this RelativeLayout and binds ll_list. setList hides the section for a null or empty list;
 * otherwise it rebuilds ll_list from scratch with one BusinessGroupItem per map. No rows are
 * reused, so every setList call inflates all cards again.
 */
package com.zendarix.ywzz.app.view.business.view;

import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import breeze.annotation.FieldIndices;
import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.view.business.BusinessInfoActivity;

import java.util.List;

public class BusinessHomeGroupBusinessView extends RelativeLayout {

    @FieldIndices public LinearLayout ll_list;

    public BusinessHomeGroupBusinessView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BusinessHomeGroupBusinessView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        // Inflated without a parent and added below. bindView resolves the fields inside rl_view
        // even though they belong to this view.
        RelativeLayout rl_view = (RelativeLayout) View.inflate(context, R.layout.view_business_home_group_business, null);
        ViewInjector.bindView(rl_view, this, BusinessHomeGroupBusinessView.class);
        addView(rl_view);
    }

    public void setList(List<KeyValueMap> list) {
        // On null or empty input only the visibility changes; rows from an earlier call stay in
        // ll_list, hidden.
        if (list == null || list.size() == 0) {
            setVisibility(GONE);
        } else {
            setVisibility(VISIBLE);
            // Clearing first keeps a second setList from appending to the previous rows.
            ll_list.removeAllViews();
            for (final KeyValueMap map : list) {
                BusinessGroupItem v_item = new BusinessGroupItem(getContext());
                ll_list.addView(v_item.getRootView());
                v_item.setLogo(map.getString("coverImg", ""));
                v_item.setName(map.getString("name", ""));
                v_item.setCost(map.getString("amount", ""));
                v_item.setDeadline(map.getString("deadline", ""));
                v_item.setInventoryCount(map.getInt("inventoryCount", 0), map.getInt("count", 0));
                // Every card here hides its top line, whereas getView shows it on all rows after
                // the first.
                v_item.v_line_top.setVisibility(View.GONE);
                // map is a fresh final variable on each iteration, so each card opens its own id.
                v_item.ll_root.setOnClickListener(new ThrottledClickListener() {
                    @Override
                    public void onClick(View v, long currTime) {
                        Bundle bundle = new Bundle();
                        bundle.putString("id", map.getString("id", ""));
                        ((Activity) BusinessHomeGroupBusinessView.this.getContext()).startActivity(BusinessInfoActivity.class, bundle);
                    }
                });
                // A single attach is enough because each card is newly created.
                ViewEffects.attachFocusEffects(new View[]{
                        v_item.ll_root
                });
            }
        }
    }

}
