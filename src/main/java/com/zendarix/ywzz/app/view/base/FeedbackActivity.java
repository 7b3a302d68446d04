/*
 * Feedback form. After BaseActivity inflates the layout, the annotated EditText and submit
 * TextView are bound, and initView wires them up. Submitting shows the loading overlay and sends
 * the text through FeedbackApi. Either callback hides the overlay; a result also shows the
 * returned message and closes the screen on success.
 */
package com.zendarix.ywzz.app.view.base;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.ThrottledClickListener;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.EditText;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.api2.FeedbackApi;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class FeedbackActivity extends BaseActivity
{
	@FieldIndices EditText et;
	@FieldIndices TextView textv_submit;
	
	private FeedbackApi FeedbackModel = new FeedbackApi();
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Placed after super.onCreate so that the inflated layout exists when the annotated fields
		// are bound.
		ViewInjector.bindActivity(FeedbackActivity.this);
		
		initView();
	}
	
	@Override
	protected Object getRootView()
	{
		return R.layout.activity_feedback;
	}

	@Override
	protected View getTitleView()
	{
		TitleView titlev = new TitleView(this);
		titlev.setTitle("意见反馈");
		return titlev;
	}

	private void initView()
	{
		ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
		ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));
		textv_submit.setOnClickListener(new ThrottledClickListener()
		{
			@Override
			public void onClick(View v, long currTime)
			{
				showLockScreenLoad();
				FeedbackModel.sendFeedback(getText(et), new FeedbackApi.FeedbackCallback()
				{
					@Override
					public boolean onError(int errorCode)
					{
						// Only hides the overlay; no message is shown for the error code.
						hideLockScreenLoad();
						return true;
					}
					@Override
					public void onResult(boolean success, String msg)
					{
						hideLockScreenLoad();
						showMessage(msg);
						if(success){
							finish();
						}
					}
				});
			}
		});
		et.setOnTextChangedListener(new EditText.TextChangeListener()
		{
			@Override
			public void onTextChanged(CharSequence charSequence)
			{
				// Whitespace-only input counts as empty: "  " trims to length 0, so submit is
				// dimmed to half alpha and disabled.
				if (charSequence.toString().trim().length() == 0)
				{
					textv_submit.setAlpha(0.5f);
					textv_submit.setEnabled(false);
				}
				else
				{
					textv_submit.setAlpha(1.0f);
					textv_submit.setEnabled(true);
				}
			}
		});
		// Runs after the listener is attached, so if setText notifies it, the empty text leaves
		// submit disabled from the start.
		et.setText("");
	}
}
