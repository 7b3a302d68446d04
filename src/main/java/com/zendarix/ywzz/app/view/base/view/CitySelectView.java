/*
 * Lets the user pick a province and then a city from a bottom sheet holding one reused list. Mode
 * selects what the list shows. In city mode a header row is added above the cities, and tapping it
 * returns to the provinces. Tapping a province loads its cities; tapping a city, or one of four
 * listed names at province level, reports the choice and closes the sheet.
 */
package com.zendarix.ywzz.app.view.base.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.util.DisplayUtils;
import breeze.util.ViewEffects;
import breeze.view.ActionSheet;
import breeze.view.RecyclerView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.DistrictDb;

import java.util.ArrayList;
import java.util.List;

public class CitySelectView {
	public interface OnCitySelectListener {
		void OnSelect(String province, String city);
	}

	private List<KeyValueMap> ProvinceList = new ArrayList<>();
	private List<KeyValueMap> CityList = new ArrayList<>();
	/**
	 * 0 shows ProvinceList and 1 shows CityList after the header row; the count, item binding and
	 * click handling all read it.
	 */
	private int Mode = 0; // 0省，1市
	private String ProvinceName;
	/**
	 * Index in ProvinceList of the chosen province, used to scroll back to it from the header row.
	 */
	private int ProvincePosition;
	private ActionSheet dialogv;
	private RecyclerView rv;

	public CitySelectView(Context context, final OnCitySelectListener listener) {
		dialogv = new ActionSheet(context);
		dialogv.setTitle("选择城市");

		ProvinceList = DistrictDb.queryProvinces();

		rv = (RecyclerView) View.inflate(context, R.layout.recycler_view, null);
		rv.setBackgroundColor(0xFFF5F5F5);
		rv.setLayoutManagerLinear();
		rv.setGetItemCount(new RecyclerView.ItemCountProvider() {
			@Override
			public int getItemCount() {
				// City mode counts one extra row for the header; 30 cities give 31 rows.
				return Mode == 0 ? ProvinceList.size() : CityList.size() + 1;
			}
		});
		rv.setGetView(new RecyclerView.ItemViewRenderer() {
			@Override
			public void getView(Context context, RelativeLayout parent, final int position) {
				ItemDialogSelect itemv;
				if (parent.getTag() == null) {
					itemv = new ItemDialogSelect(context);
					parent.addView(itemv);
					parent.setTag(itemv);
					ViewEffects.setSize(itemv, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(48, context));
				} else
					itemv = (ItemDialogSelect) parent.getTag();

				// In city mode the header row is skipped, so list position 3 maps to CityList
				// index 2.
				int i = position;
				if (Mode != 0) {
					if (i == 0) {
						itemv.setName("选择地区");
						itemv.setSelect(false);
						itemv.showLine(!rv.isLastPosition(i));
						itemv.textv_name.setTextColor(ViewEffects.getColor(context, R.color.textMinor));
						// Returns to province mode and scrolls to the province chosen before;
						// CityList is kept but no longer shown.
						itemv.textv_name.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								Mode = 0;
								dialogv.setTitle("选择城市");
								rv.notifyDataSetChanged();
								rv.scrollToPosition(ProvincePosition);
							}
						});
						ViewEffects.attachFocusEffects(itemv.textv_name);
						return;
					} else
						i--;
				}

				final KeyValueMap province_city = Mode == 0 ? ProvinceList.get(i) : CityList.get(i);
				final String name = province_city.getString("name", "");
				itemv.setName(name);
				itemv.setSelect(false);
				// The divider check uses the list position, so city index i maps back to position
				// i + 1.
				itemv.showLine(!rv.isLastPosition(Mode == 0 ? i : i + 1));
				itemv.textv_name.setTextColor(ViewEffects.getColor(context, R.color.textMain));
				final int finalI = i;
				itemv.textv_name.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// These four names count as municipalities. Picking one in province mode
						// reports it as both province and city, with no city step.
						boolean municipality = (name.equals("北京") || name.equals("天津") || name.equals("上海") || name.equals("重庆"));

						if (Mode == 1 || municipality) {
							listener.OnSelect(municipality ? name : ProvinceName, name);
							dialogv.dismiss();
						} else {
							// Cities are queried by the province's "id"; the province name and
							// index are stored for the title, the report and the header row.
							CityList = DistrictDb.queryCities(province_city.getString("id", ""));
							ProvinceName = name;
							ProvincePosition = finalI;
							Mode = 1;
							dialogv.setTitle(ProvinceName);
							rv.notifyDataSetChanged();
							rv.scrollToTop();
						}
					}
				});
				ViewEffects.attachFocusEffects(itemv.textv_name);
			}
		});
		rv.setAdapter();

		dialogv.setCustomView(rv);
		dialogv.addCancelAction("取消", new ThrottledClickListener() {
			@Override
			public void onClick(View view, long currTime) {
				dialogv.dismiss();
			}
		});
		ViewEffects.setSize(rv, ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(288, context));
	}

	public void hide() {
		dialogv.dismiss();
	}

	public boolean isShow() {
		return dialogv.isShown();
	}

	/**
	 * Each time the sheet opens it starts again in province mode at the top of the list.
	 */
	public void show() {
		Mode = 0;
		rv.notifyDataSetChanged();
		rv.scrollToTop();
		dialogv.show();
	}
}
