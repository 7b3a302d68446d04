/*
 * Builds a 48dp-high title bar entirely in code. It holds a back button on the left that calls the
 * activity's onBackPressed, a centred single-line title, and a right text button that starts
 * hidden. The setters return this so calls can be chained.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.app.ThrottledClickListener;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;

import com.zendarix.ywzz.R;

public class TitleView extends RelativeLayout {

    private int dp48;
    public TextView textv_title,textv_right_button;
    public View v_back;

    /**
     * init must run before initView, because initView sizes its children with dp48, which is still
     * 0 until init sets it.
     */
    public TitleView(Context context) {
        super(context);
        init(context);
        initView(context);
    }

    private void init(Context context) {
        dp48 = DisplayUtils.dpToPx(48,context);
        this.setBackgroundColor(ViewEffects.getColor(context, R.color.titleViewBackground));

        // The bar takes the full width and is 48dp tall.
        ViewEffects.setLinearSize(this, ViewGroup.LayoutParams.MATCH_PARENT, dp48);
    }

    private void initView(final Context context) {
        v_back = new View(context);
        v_back.setId(ViewEffects.nextId());
        addView(v_back);

        ViewEffects.setSize(v_back, dp48, dp48);
        ViewEffects.attachFocusEffectWithColor(v_back, 0, 0x10FFFFFF);
        v_back.setBackgroundResource(R.drawable.ic_back);

        // The cast assumes the context is an Activity; any other context throws when back is
        // tapped.
        v_back.setOnClickListener(new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                ((Activity) context).onBackPressed();
            }
        });

        textv_right_button = new TextView(context);
        textv_right_button.setId(ViewEffects.nextId());
        addView(textv_right_button);

        ViewEffects.setSize(textv_right_button, ViewGroup.LayoutParams.WRAP_CONTENT, dp48);
        ViewEffects.attachFocusEffectWithColor(textv_right_button, 0, 0x10FFFFFF);
        // Pinned to the right edge, the button grows leftward with its text and ellipsizes at one
        // line.
        ViewEffects.getRelativeParams(textv_right_button).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

        textv_right_button.setTextColor(Color.WHITE);
        textv_right_button.setMaxLines(1);
        textv_right_button.setEllipsize(TextUtils.TruncateAt.END);
        textv_right_button.setTextSize(16.5f);
        textv_right_button.setGravity(Gravity.CENTER);
        textv_right_button.setVisibility(View.GONE);

        // The 10dp side padding keeps the text off the button's edges.
        textv_right_button.setPadding(DisplayUtils.dpToPx(10,context),0, DisplayUtils.dpToPx(10,context),0);

        textv_title = new TextView(context);
        textv_title.setId(ViewEffects.nextId());
        addView(textv_title);

        // The title is 68% of the screen width and centred; on a 1080px-wide screen that is (int)
        // 734.4 = 734px. Longer text is cut with an ellipsis.
        ViewEffects.setSize(textv_title, (int) (DisplayUtils.getScreenWidth(context) * 0.68f), dp48);
        ViewEffects.getRelativeParams(textv_title).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);

        textv_title.setTextColor(Color.WHITE);
        textv_title.setMaxLines(1);
        textv_title.setEllipsize(TextUtils.TruncateAt.END);
        textv_title.setTextSize(18);
        textv_title.setGravity(Gravity.CENTER);

    }

    /**
     * Clears the text and the listener as well as hiding, so a hidden button keeps no earlier
     * action.
     */
    public TitleView hideRightButton() {
        textv_right_button.setVisibility(View.GONE);
        textv_right_button.setText("");
        textv_right_button.setOnClickListener(null);
        return this;
    }

    /**
     * A null title is shown as an empty string.
     */
    public TitleView setTitle(String str) {
        textv_title.setText(str==null?"":str);
        return this;
    }

    public TitleView showRightButton(String text, final ThrottledClickListener onClick) {
        textv_right_button.setVisibility(View.VISIBLE);
        textv_right_button.setText(text);
        textv_right_button.setOnClickListener(onClick);
        return this;
    }
}
