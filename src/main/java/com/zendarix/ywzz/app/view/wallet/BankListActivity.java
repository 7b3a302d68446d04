/*
 * Shows the banks listed in a JSON array string from AppConfig as a tappable list. Tapping a row
 * returns its id, name and icon with RESULT_OK and closes the screen; AddBankCardActivity reads
 * these under its request code. init_rv sets up the count and row renderer first, then initData
 * parses BankList and attaches the adapter. Rows are ItemBank views created once per recycled
 * container and kept in its tag.
 */
package com.zendarix.ywzz.app.view.wallet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.app.ThrottledClickListener;
import breeze.util.DisplayUtils;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.data.KeyValueMap;
import breeze.view.ImageView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.RecyclerView;
import com.zendarix.ywzz.app.view.base.view.TitleView;

import common.image.ImageUrls;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class BankListActivity extends BaseActivity {

	@FieldIndices
	RecyclerView rv;

	List<KeyValueMap> BankList;

	private void initData() {
		try {
			// A parse failure throws before setAdapter, so BankList stays null and no adapter is
			// attached; the list then stays empty.
			BankList = TextUtil.jsonArrayToMapList(new JSONArray(AppConfig.getBankList()));
			rv.setAdapter();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void initView() {
		init_rv();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjector.bindActivity(this);
		// init_rv must run before initData, because setAdapter relies on the count and renderer
		// callbacks already being set.
		initView();
		initData();
	}

	@Override
	protected Object getRootView() {
		return R.layout.activity_bank_list;
	}

	@Override
	protected View getTitleView() {
		TitleView tv = new TitleView(this);
		tv.setTitle("添加银行卡");
		return tv;
	}

	private void init_rv() {
		rv.setLayoutManagerLinear();
		rv.setGetItemCount(new breeze.view.RecyclerView.ItemCountProvider() {

			@Override
			public int getItemCount() {
				// Reads BankList, which initData assigns just before setAdapter.
				return BankList.size();
			}
		});
		rv.setGetView(new breeze.view.RecyclerView.ItemViewRenderer() {

			@Override
			public void getView(Context context, RelativeLayout item, int index) {
				ItemBank Item;
				// The first bind of a container creates an ItemBank and tags it onto the
				// container. Later binds reuse that view and replace only its data and click
				// listener.
				if (item.getTag() == null) {
					Item = new ItemBank(context);
					item.addView(Item);
					item.setTag(Item);
					ViewEffects.setSize(Item, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48, context));
				} else {
					Item = (ItemBank) item.getTag();
				}
				final KeyValueMap Data = BankList.get(index);
				Item.setName(Data.getString("name", "")).setIcon(Data.getString("icon", ""));
				// The listener is replaced on each bind, so a recycled row returns the bank now at
				// its index rather than an earlier one. Only textv_name takes clicks, and it spans
				// the full row width at 48dp height.
				Item.textv_name.setOnClickListener(new ThrottledClickListener() {

					@Override
					public void onClick(View v, long currTime) {
						Intent intent = new Intent();
						intent.putExtra("id", Data.getString("id", ""));
						intent.putExtra("name", Data.getString("name", ""));
						intent.putExtra("icon", Data.getString("icon", ""));
						setResult(RESULT_OK, intent);
						finish();
					}
				});
				ViewEffects.attachFocusEffects(new View[] { Item.textv_name });
			}

			// Builds a 48dp row. A round 20dp icon sits 15dp from the left, centred vertically.
			// The name is padded 45dp on the left so it clears the icon (15 + 20 = 35dp, leaving a
			// 10dp gap). A hairline of half of 1dp in pixels runs along the bottom, inset 15dp.
			class ItemBank extends RelativeLayout {

				public ImageView imgv;
				public View v_line;
				public TextView textv_name;

				public ItemBank(Context context) {
					super(context);
					addView(imgv = new ImageView(context));
					imgv.setCacheEnabled(false);
					imgv.setCircleCrop(true);
					ViewEffects.setSize(imgv, dipToPixel(20), dipToPixel(20));
					ViewEffects.getRelativeParams(imgv).addRule(CENTER_VERTICAL, TRUE);
					ViewEffects.setMargins(imgv, dipToPixel(15), 0, 0, 0);
					addView(textv_name = new TextView(context));
					textv_name.setTextSize(15);
					textv_name.setMaxLines(1);
					textv_name.setEllipsize(TextUtils.TruncateAt.END);
					textv_name.setTextColor(ViewEffects.getColor(context, R.color.textMain));
					textv_name.setGravity(Gravity.CENTER_VERTICAL);
					textv_name.setPadding(dipToPixel(45), 0, 0, 0);
					ViewEffects.setSize(textv_name, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48, context));
					addView(v_line = new View(context));
					v_line.setBackgroundColor(ViewEffects.getColor(context, R.color.line));
					ViewEffects.setSize(v_line, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(1, context) / 2);
					ViewEffects.getRelativeParams(v_line).addRule(ALIGN_PARENT_BOTTOM, TRUE);
					ViewEffects.setMargins(v_line, dipToPixel(15), 0, 0, 0);
				}

				/**
				 * Both setters return this so getView can chain setName and setIcon.
				 */
				public ItemBank setIcon(String icon) {
					imgv.setUrl(ImageUrls.resize(icon, dipToPixel(20), 100)).load();
					return this;
				}

				public ItemBank setName(String name) {
					textv_name.setText(name);
					return this;
				}
			}
		});
	}
}
