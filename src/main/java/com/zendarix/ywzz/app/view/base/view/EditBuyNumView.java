/*
 * Edits a purchase quantity in a bottom sheet with a minus button, a numeric field and a plus
 * button. MaxNum sets the rules: 0 pins the value at 0, a positive value caps it, and a negative
 * value leaves it uncapped. The field's change listener keeps the text within these bounds, and
 * the buttons step within them. show sets the limit and value and adds the cancel and confirm
 * actions; the confirm listener can read the result with getNum.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import breeze.app.ThrottledClickListener;
import breeze.util.DisplayUtils;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.view.ActionSheet;
import breeze.view.EditText;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;

public class EditBuyNumView {
	/**
	 * -1 means no limit, 0 forces the value to 0, and a positive value is the highest quantity
	 * allowed.
	 */
	private int MaxNum = -1;
	private ActionSheet dialogv;
	private EditText et;

	public EditBuyNumView(Context context) {
		init(context);
	}

	public int getNum() {
		// Parses the field as an int. This relies on the change listener keeping the field
		// non-empty and numeric.
		return Integer.valueOf(et.getText().toString());
	}

	public void init(Context context) {
		dialogv = new ActionSheet(context);

		RelativeLayout layoutp = new RelativeLayout(context);
		layoutp.setGravity(Gravity.CENTER);
		ViewEffects.setFrameSize(layoutp, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48, context));

		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layoutp.addView(layout);
		ViewEffects.setSize(layout, ViewGroup.LayoutParams.WRAP_CONTENT, DisplayUtils.dpToPx(36, context));
		ViewEffects.setRoundedBackground(layout, DisplayUtils.dpToPx(3, context), 0xFFCCCCCC);
		int padding = DisplayUtils.dpToPx(7, context);
		ImageView imgv_sub = new ImageView(context);
		imgv_sub.setImageResource(R.drawable.ic_num_subtract);
		imgv_sub.setPadding(padding, padding, padding, padding);
		imgv_sub.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onClick(View view, long currTime) {
				if (MaxNum == 0) {
					et.setText("0");
					et.setSelection(1);
				} else {
					// The value never drops below 1; at 1 the minus button leaves it at 1.
					int i = Math.max(1, Integer.valueOf(et.getText().toString()) - 1);
					et.setText(String.valueOf(i));
					et.setSelection(String.valueOf(i).length());
				}
			}
		});
		layout.addView(imgv_sub);
		ViewEffects.setSize(imgv_sub, DisplayUtils.dpToPx(30, context), DisplayUtils.dpToPx(30, context));

		et = new EditText(context);
		et.setBackgroundColor(Color.WHITE);
		et.setGravity(Gravity.CENTER);
		et.setPadding(0, 0, 0, 0);
		et.setNumberInput();
		// Five digits cap typed input at 99999, the same ceiling the plus button uses when there
		// is no limit.
		et.setMaxLength(5);
		et.setOnTextChangedListener(new EditText.TextChangeListener() {
			@Override
			public void onTextChanged(CharSequence s) {
				if (MaxNum == 0) {
					if (!et.getText().toString().equals("0")) {
						et.setText("0");
						et.setSelection(1);
					}
				} else {
					// Empty text or a value of 0 or less is reset to 1. With MaxNum 10, typing 25
					// is replaced with "10".
					if (s.length() == 0 || Integer.valueOf(s.toString()) <= 0) {
						et.setText(String.valueOf(1));
						et.setSelection(1);
					} else if (MaxNum > 0 && s.length() > 0 && Integer.valueOf(s.toString()) > MaxNum) {
						String num = String.valueOf(MaxNum == 0 ? 1 : MaxNum);
						et.setText(num);
						et.setSelection(num.length());
					}
				}
			}
		});
		layout.addView(et);
		ViewEffects.setSize(et, DisplayUtils.dpToPx(100, context), DisplayUtils.dpToPx(30, context));

		ImageView imgv_add = new ImageView(context);
		imgv_add.setImageResource(R.drawable.ic_num_add);
		imgv_add.setPadding(padding, padding, padding, padding);
		imgv_add.setOnClickListener(new ThrottledClickListener() {
			@Override
			public void onClick(View view, long currTime) {
				if (MaxNum == 0) {
					et.setText("0");
					et.setSelection(1);
				} else {
					int i = Integer.valueOf(et.getText().toString());
					// Steps up by one without passing MaxNum, or 99999 when there is no limit. At
					// MaxNum 5 a value of 5 stays 5.
					i = Math.min(MaxNum > 0 ? MaxNum : 99999, i + 1);
					et.setText(String.valueOf(i));
					et.setSelection(String.valueOf(i).length());
				}
			}
		});
		layout.addView(imgv_add);
		ViewEffects.setSize(imgv_add, DisplayUtils.dpToPx(30, context), DisplayUtils.dpToPx(30, context));

		dialogv.setCustomView(layoutp);
	}

	public boolean isShow() {
		return dialogv.isShown();
	}

	public void show(int num, int maxnum, ThrottledClickListener listener) {
		// MaxNum is set before the text so the change listener checks the new value against the
		// new limit. For example show(0, -1, l) leaves 1 in the field.
		MaxNum = maxnum;

		et.setText(String.valueOf(num));

		if (maxnum >= 0)
			dialogv.setTitle(TextUtil.fromHtml("购买数量:<font color='red'>(限购" + maxnum + "份)<font>"));
		else
			dialogv.setTitle("购买数量");

		// The old actions are cleared first so repeated calls do not stack extra buttons.
		dialogv.clearCancelActions()
				.addCancelAction("取消", ViewEffects.getColor(dialogv.getContext(), R.color.textHint), new ThrottledClickListener() {
					@Override
					public void onClick(View view, long currTime) {
						dialogv.dismiss();
					}
				})
				.addCancelAction("确定", listener);
		dialogv.show();
	}

	public void show(int num, ThrottledClickListener listener) {
		// Opens the sheet with no purchase limit.
		show(num, -1, listener);
	}

	public void hide() {
		dialogv.dismiss();
	}
}
