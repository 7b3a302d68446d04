/*
 * Builds the row for one system message and fills it from a KeyValueMap. getView keeps one item
 * per parent in the parent's tag, so later calls for the same parent reuse and refill it instead
 * of inflating again. Each fill sets the icon, title, time and content, and replaces the click
 * handler. A tap passes the message's jumpType and jumpValue to StartTools.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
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
import breeze.view.ImageView;

import cloud.oss.OssTools;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.tools.StartTools;

public class SystemMessageItem {

    private View v_root;
    @FieldIndices
    TextView textv_time,textv_title,textv_content;

    @FieldIndices
    ImageView imgv_type;

    @FieldIndices
    public LinearLayout ll_root;

    public SystemMessageItem(Context context) {
        v_root= View.inflate(context, R.layout.item_system_message,null);

        ViewInjector.bindView(v_root,this,SystemMessageItem.class);
    }

    /**
     * The first call for a parent creates the item, adds it and stores it in the tag; later calls
     * return that same item. Keys that are missing from the map become empty strings.
     */
    public static SystemMessageItem getView(Context context, RelativeLayout parent,KeyValueMap get){
        SystemMessageItem item;

        //创建或填充view
        if(parent.getTag() == null){
            item = new SystemMessageItem(context);
            // The 7dp bottom padding is only set when the item is created, so reuse does not
            // change it.
            item.getRootView().setPadding(0,0,0, DisplayUtils.dpToPx(7,context));
            parent.addView(item.getRootView());
            parent.setTag(item);
        } else {
            item = (SystemMessageItem)parent.getTag();
        }

        // Any focus effect left from an earlier fill is removed before a new one is attached.
        ViewEffects.removeFocusEffect(item.ll_root);
        ViewEffects.attachFocusEffects(new View[]{item.ll_root});
        item.setType(get.getString("icon",""),get.getString("jumpType",""),get.getString("jumpValue",""));
        item.setTitle(get.getString("title",""));
        item.setTime(get.getString("created",""));
        item.setContent(get.getString("content",""));

        return item;
    }

    public View getRootView(){
        return v_root;
    }

    public void setContent(String content) {
        textv_content.setText(content);
    }

    public void setTime(String time) {
        textv_time.setText(time);
    }

    public void setTitle(String title) {
        textv_title.setText(title);
    }

    /**
     * The type string is passed to OssTools as the image key, with a target size of 45dp converted
     * to pixels.
     */
    public void setType(String type, final String startType,final String startValue) {
        // Clearing the image first stops a reused row from showing the previous message's icon
        // while the new one loads.
        imgv_type.setImageResource(0);
        imgv_type.setUrl(OssTools.getImageUrl(type, DisplayUtils.dpToPx(45,getRootView().getContext()),95)).load();

        // A new listener is set on every fill, so a tap uses the jump values of the message
        // currently shown.
        ll_root.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                // This cast requires the row to be inflated with an Activity context.
                StartTools.start((Activity) getRootView().getContext(), startType, startValue);
            }
        });

        v_root.setVisibility(View.VISIBLE);
    }
}
