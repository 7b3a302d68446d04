/*
 * Shows a supplier's WeChat and QQ contacts in an overlay that blocks touches to the views beneath
 * it. The constructor inflates the layout, hands it to LayoutTools and binds the annotated fields,
 * so every view field is set before show is called. show records the activity and both contacts,
 * then styles each row as available or as a disabled placeholder. Tapping an action copies the
 * stored contact to the clipboard and opens the matching app when it is installed, so show must
 * run before any tap because onClick reads the activity and contacts it stores.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.Activity;
import breeze.app.ClipboardHelper;
import breeze.util.DisplayUtils;
import breeze.util.ViewAttacher;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;

public class SupplierConversationView {

    private Activity Activity;
    private String WeChat;
    private String QQ;
    private ViewAttacher LayoutTools = new ViewAttacher();
    View v_root;
    @FieldIndices
    TextView textv_we_chat,textv_qq,textv_to_we_chat,textv_to_qq;

    @FieldIndices
    View v_close;

    public SupplierConversationView(Context context) {
        v_root = View.inflate(context, R.layout.view_supplier_conversation, null);

        v_root.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Consuming every touch keeps taps on the overlay from reaching the views
                // underneath it.
                return true;
            }
        });

        // From here on, LayoutTools decides whether the overlay is present; hide, isShow and show
        // all go through it.
        LayoutTools.attachToActivity(context, v_root);
        // The annotated TextView and View fields stay null until this binding finds them in the
        // inflated root.
        ViewInjector.bindView(v_root, this, SupplierConversationView.class);
        // Only the two action buttons get focus feedback; the contact text and close view do not.
        ViewEffects.attachFocusEffects(new View[]{textv_to_we_chat,textv_to_qq});
    }

    /**
     * The label lists the three views whose ids the switch below handles.
     */
    @MethodLabel(label = "v_close,textv_to_we_chat,textv_to_qq")
    private void onClick(View view) {

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        switch (view.getId()) {
            case R.id.v_close:
                hide();
                break;
            case R.id.textv_to_we_chat: {
                // The contact is copied before the launch attempt, so the user can still paste it
                // when the app is missing and launchIntent is null.
                ClipboardHelper.copyToClipboard(WeChat,Activity);
                // null when the app is not installed
                Intent launchIntent = Activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mm");
                if (launchIntent != null) {
                    Activity.startActivity(launchIntent);
                }
                break;
            }
            case R.id.textv_to_qq: {
                // Same order as the WeChat case: copy first, then launch only if a launch intent
                // exists.
                ClipboardHelper.copyToClipboard(QQ,Activity);
                Intent launchIntent = Activity.getPackageManager().getLaunchIntentForPackage("com.tencent.mobileqq");
                if (launchIntent != null) {
                    Activity.startActivity(launchIntent);
                }
                break;
            }
        }
    }

    public void hide() {
        if (LayoutTools.isAttached()) {
            LayoutTools.hide();
        }
    }

    /**
     * Reports whether LayoutTools holds the overlay as attached, not whether it is drawn on
     * screen.
     */
    public boolean isShow() {
        return LayoutTools.isAttached();
    }

    /**
     * Both strings must be non-null, because equals is called on them and a null would throw.
     */
    public void show(Activity activity,String we_chat,String qq) {
        if (!LayoutTools.isAttached()) {
            LayoutTools.show();
        }

        Activity = activity;
        WeChat = we_chat;
        QQ = qq;

        // A non-empty contact is shown at 18sp in the main text colour with the button enabled. An
        // empty one shows placeholder text at 15sp in the hint colour, with the button disabled
        // and grey. Both cases use a 3dp corner radius.
        if(!we_chat.equals("")){
            textv_we_chat.setText(we_chat);
            textv_we_chat.setTextSize(18);
            textv_we_chat.setTextColor(ViewEffects.getColor(activity, R.color.textMain));

            textv_to_we_chat.setEnabled(true);
            ViewEffects.setRoundedBackground(textv_to_we_chat, DisplayUtils.dpToPx(3, activity), 0xfffd6768);
        }else {
            textv_we_chat.setText("暂无商家微信");
            textv_we_chat.setTextSize(15);
            textv_we_chat.setTextColor(ViewEffects.getColor(activity, R.color.textHint));

            textv_to_we_chat.setEnabled(false);
            ViewEffects.setRoundedBackground(textv_to_we_chat, DisplayUtils.dpToPx(3, activity), Color.LTGRAY);
        }

        // Same rule as the WeChat row, applied to the QQ contact.
        if(!qq.equals("")){
            textv_qq.setText(qq);
            textv_qq.setTextSize(18);
            textv_qq.setTextColor(ViewEffects.getColor(activity, R.color.textMain));

            textv_to_qq.setEnabled(true);
            ViewEffects.setRoundedBackground(textv_to_qq, DisplayUtils.dpToPx(3, activity), 0xfffd6768);
        }else {
            textv_qq.setText("暂无商家QQ");
            textv_qq.setTextSize(15);
            textv_qq.setTextColor(ViewEffects.getColor(activity, R.color.textHint));

            textv_to_qq.setEnabled(false);
            ViewEffects.setRoundedBackground(textv_to_qq, DisplayUtils.dpToPx(3, activity), Color.LTGRAY);
        }

    }
}
