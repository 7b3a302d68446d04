/*
 * Binds one order record, held as a KeyValueMap, onto a reusable list row whose item object is
 * cached in the container's tag. getView resets the row's shared state and then branches on the
 * status string. It chooses between a single embedded product row and a list of product rows,
 * decides which action buttons show, and sets what each click does. The single-product display
 * goes through one BusinessOrdersBusinessItem made in the constructor and reached through the
 * forwarding setters, while package lists draw rows from a pool the caller owns. Each button
 * action calls the fragment's order model and shows the activity's lock-screen loader first,
 * hiding it again in both the error and the result callback.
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
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.business.OrderModel;
import com.zendarix.ywzz.app.view.business.BusinessOrdersInfoActivity;
import com.zendarix.ywzz.app.view.business.BusinessOrdersListActivity;
import com.zendarix.ywzz.app.view.business.BusinessOrdersListFragment;
import com.zendarix.ywzz.app.view.business.BusinessWaitPayActivity;
import com.zendarix.ywzz.app.view.wallet.WalletBuyActivity;

import java.util.List;

public class BusinessOrdersItem
{
	/**
	 * Root of the inflated item layout; getView adds it to the caller's container, and the
	 * constructor's ViewInjector call looks up the annotated views below from it.
	 */
	private View v_root;
	/**
	 * Single product row nested in rl_business with its separator lines hidden; every setX method
	 * forwards to it, so those setters affect only the non-package display.
	 */
	private BusinessOrdersBusinessItem BusinessOrdersBusinessItem;

	@FieldIndices public LinearLayout ll_root;
	@FieldIndices public RelativeLayout rl_business;
	@FieldIndices public LinearLayout ll_top_info;
	@FieldIndices public TextView textv_top_info;
	@FieldIndices public LinearLayout ll_package;
	@FieldIndices public TextView textv_package_name;
	@FieldIndices public LinearLayout ll_package_list;
	@FieldIndices public TextView textv_package_total;
	@FieldIndices public View v_line_top;
	@FieldIndices public View v_line_bottom;
	@FieldIndices public LinearLayout ll_button;
	@FieldIndices public TextView textv_button_0;
	@FieldIndices public TextView textv_button_1;
	@FieldIndices public TextView textv_button_2;

	/**
	 * Rebinds the row to one order. Status "1"/"4" shows the order's project list, "3"/"9" shows
	 * one project, and any other status hides the row. packageItemPool is a pool of package rows
	 * shared across calls, so rows move between items instead of being re-inflated.
	 */
	public static BusinessOrdersItem getView(final int index, final BusinessOrdersListActivity businessOrdersListActivity , final BusinessOrdersListFragment businessOrdersListFragment, List<BusinessOrdersBusinessItem> packageItemPool, RelativeLayout rl_root, final KeyValueMap map)
	{
		// The container's tag caches the item, so only the first call for a given container
		// inflates and attaches a row; later calls rebind the same views.
		BusinessOrdersItem item = (BusinessOrdersItem) rl_root.getTag();
		if (rl_root.getTag() == null)
		{
			item = new BusinessOrdersItem(businessOrdersListActivity);
			rl_root.addView(item.getRootView());
			rl_root.setTag(item);
		}
		// Removing before attaching keeps focus effects from stacking on ll_root when a row is
		// rebound; the status 4 and group status 3 paths remove it again to make the row inert.
		ViewEffects.removeFocusEffect(item.ll_root);
		ViewEffects.attachFocusEffects(new View[] {item.ll_root});
		// These three resets undo what an earlier binding may have changed: the expired mark, a
		// row hidden by the default case, and a button bar hidden for status 9 or an open group
		// purchase.
		item.showHaveExpired(false);
		item.getRootView().setVisibility(View.VISIBLE);
		item.ll_button.setVisibility(View.VISIBLE);
		// Only the first row gets 7dp top padding and every row gets 7dp bottom padding, so
		// neighbouring rows end up 7dp apart rather than 14dp.
		item.getRootView().setPadding(0, index == 0 ? DisplayUtils.dpToPx(7, businessOrdersListActivity) : 0, 0, DisplayUtils.dpToPx(7, businessOrdersListActivity));
		switch (map.getString("status", ""))
		{
			case "1" :
			case "4" :
				// recycle the package rows into the shared pool (at most 10)
				for (int i = 0; i < item.ll_package_list.getChildCount() && packageItemPool.size() < 10; i = i + 1)
					packageItemPool.add((BusinessOrdersBusinessItem) item.ll_package_list.getChildAt(i).getTag());
				// The list is cleared even when the pool filled up partway, so rows beyond the
				// pool's room are dropped here and inflated fresh later.
				item.ll_package_list.removeAllViews();

				// A status 4 row loses its click, touch and press effect, so only its delete
				// button reacts.
				if (map.getString("status", "").equals("4"))
				{
					item.ll_root.setOnClickListener(null);
					item.ll_root.setOnTouchListener(null);
					ViewEffects.removeFocusEffect(item.ll_root);
				}
				else
					item.ll_root.setOnClickListener(new ThrottledClickListener()
							{
								public void onClick(View v, long currTime)
								{
									Bundle bundle = new Bundle();
									bundle.putString("id", map.getString("out_trade_no", ""));
									businessOrdersListActivity.startActivity(BusinessWaitPayActivity.class, bundle);
								}
							});

				// projectList arrives as a JSON string and defaults to an empty array when absent.
				List<KeyValueMap> projectList = TextUtil.jsonStringToMapList(map.getString("projectList", "[]"));
				// A _package value of "0" (also the default) means one product shown in
				// rl_business; any other value shows the package block with one row per project.
				if (map.getString("_package", "0").equals("0"))
				{
					item.rl_business.setVisibility(View.VISIBLE);
					item.ll_top_info.setVisibility(View.GONE);
					item.ll_package.setVisibility(View.GONE);
					// Each project entry nests its product data as a further JSON string under
					// "project", while the quantity sits on the entry itself.
					KeyValueMap _project = TextUtil.jsonStringToMap(projectList.get(0).getString("project", ""));
					item.setLogo(  _project.getString("coverImg", ""));
					item.setName(  _project.getString("name", ""));
					item.setSubName(_project.getString("subName", ""));
					item.setCost(  _project.getString("amount", ""));
					item.setNum(   projectList.get(0).getInt("num", 1));
					// Status 4 marks the product as expired; for status 1 the flag stays false
					// from the reset above.
					item.showHaveExpired(map.getString("status", "").equals("4"));
				}
				else
				{
					// The package heading is written only when source is "car", and its count
					// comes from the order-level num.
					if (map.getString("source", "").equals("car"))
						item.textv_package_name.setText("共购买: " + map.getString("num", "1") + "种订单");

					item.rl_business.setVisibility(View.GONE);
					item.ll_top_info.setVisibility(View.GONE);
					item.ll_package.setVisibility(View.VISIBLE);
					// Only the amount sits inside the font tag, so fromHtml draws it alone in dark
					// text, with offerAmount following in brackets.
					String temp = "合计: <font color='#212121'>" + map.getString("amount", "") + "</font>(优惠金额: " + map.getString("offerAmount", "") + ")";
					item.textv_package_total.setText(TextUtil.fromHtml(temp));

					for (int i = 0; i < projectList.size(); i = i + 1)
					{
						BusinessOrdersBusinessItem package_item;
						// Rows come from the front of the pool first; a new row is inflated only
						// when the pool is empty, and tagging its root with itself is what lets
						// the recycling loop recover it from the child view.
						if (packageItemPool.size() != 0)
						{
							package_item = packageItemPool.get(0);
							packageItemPool.remove(0);
						}
						else
						{
							package_item = new BusinessOrdersBusinessItem(businessOrdersListActivity);
							package_item.getRootView().setTag(package_item);
						}
						item.ll_package_list.addView(package_item.getRootView());
						KeyValueMap _map = projectList.get(i);
						KeyValueMap _project = TextUtil.jsonStringToMap(_map.getString("project", ""));
						package_item.setLogo(  _project.getString("coverImg", ""));
						package_item.setName(  _project.getString("name", ""));
						package_item.setSubName(_project.getString("subName", ""));
						package_item.setCost(  _project.getString("amount", ""));
						package_item.setNum(   _map.getInt("num", 1));
						// Only the first package row shows its top separator; with three projects,
						// rows 0, 1 and 2 get visible, gone, gone.
						package_item.v_line_top.setVisibility(i == 0 ? View.VISIBLE : View.GONE);
						// The expired mark likewise goes on the first row alone, and the other
						// rows are set to false because pooled rows may still carry a mark from an
						// earlier order.
						if (i == 0)
							package_item.showHaveExpired(map.getString("status", "").equals("4"));
						else
							package_item.showHaveExpired(false);
						ViewEffects.setMargins(package_item.v_line_top, DisplayUtils.dpToPx(10, businessOrdersListActivity), 0, 0, 0);
						ViewEffects.setMargins(package_item.v_line_bottom, DisplayUtils.dpToPx(10, businessOrdersListActivity), 0, 0, 0);
					}
				}

				// This inner switch only sets up the buttons; control reaches it only with status
				// 1 or 4.
				switch (map.getString("status", ""))
				{
					case "1" :
						item.textv_button_0.setVisibility(View.VISIBLE);
						item.textv_button_1.setVisibility(View.VISIBLE);
						item.textv_button_2.setVisibility(View.GONE);
						item.textv_button_0.setText("付款");
						item.textv_button_0.setOnClickListener(new ThrottledClickListener()
								{
									public void onClick(View v, long currTime)
									{
										// The blocking loader covers the payment query, and both
										// callbacks hide it.
										businessOrdersListActivity.showLockScreenLoad();
										businessOrdersListFragment.BusinessOrdersModel.queryPayResult(map.getString("out_trade_no", ""), new OrderModel.PayQueryCallback()
												{
													@Override
													public boolean onError(int code)
													{
														businessOrdersListActivity.hideLockScreenLoad();
														return true;
													}

													@Override
													public void onResult(boolean flag, String data, String msg)
													{
														businessOrdersListActivity.hideLockScreenLoad();
														// On success the returned data string goes to the
														// wallet screen in mode 2; otherwise the returned
														// message is shown.
														if (flag)
														{
															Bundle bundle = new Bundle();
															bundle.putInt("mode", 2);
															bundle.putString("info", data);
															businessOrdersListActivity.startActivity(WalletBuyActivity.class, bundle);
														}
														else
															businessOrdersListActivity.showMessage(msg);
													}
												});
									}
								});
						item.textv_button_1.setText("取消订单");
						item.textv_button_1.setOnClickListener(new ThrottledClickListener()
								{
									public void onClick(View v, long currTime)
									{
										businessOrdersListActivity.showLockScreenLoad();
										// Cancel passes type "1" with out_trade_no; delete for
										// status 4 passes "2", and delete for an expired group
										// passes "3" with the order id instead.
										businessOrdersListFragment.BusinessOrdersModel.cancelOrder(map.getString("out_trade_no", ""), "1", new OrderModel.CancelCallback()
												{
													@Override
													public boolean onError(int code)
													{
														businessOrdersListActivity.hideLockScreenLoad();
														return true;
													}

													@Override
													public void onResult(boolean flag, String msg)
													{
														businessOrdersListActivity.hideLockScreenLoad();
														// The message is shown whatever flag is.
														businessOrdersListActivity.showMessage(msg);
													}
												});
									}
								});
						break;

					case "4" :
						item.textv_button_0.setVisibility(View.GONE);
						item.textv_button_1.setVisibility(View.VISIBLE);
						item.textv_button_2.setVisibility(View.GONE);
						item.textv_button_1.setText("删除订单");
						item.textv_button_1.setOnClickListener(new ThrottledClickListener()
								{
									public void onClick(View v, long currTime)
									{
										businessOrdersListActivity.showLockScreenLoad();
										businessOrdersListFragment.BusinessOrdersModel.cancelOrder(map.getString("out_trade_no", ""), "2", new OrderModel.CancelCallback()
												{
													@Override
													public boolean onError(int code)
													{
														businessOrdersListActivity.hideLockScreenLoad();
														return true;
													}

													@Override
													public void onResult(boolean flag, String msg)
													{
														businessOrdersListActivity.hideLockScreenLoad();
														businessOrdersListActivity.showMessage(msg);
													}
												});
									}
								});
						break;
				}
				break;

			case "3" :
			case "9" :
				// Status 3 and 9 orders show one project, so the package list is emptied and
				// rl_business shown.
				item.rl_business.setVisibility(View.VISIBLE);
				item.ll_top_info.setVisibility(View.GONE);
				item.ll_package.setVisibility(View.GONE);
				item.ll_package_list.removeAllViews();
				// Tapping the row opens the order detail screen keyed by the order id.
				item.ll_root.setOnClickListener(new ThrottledClickListener()
						{
							public void onClick(View v, long currTime)
							{
								Bundle bundle = new Bundle();
								bundle.putString("id", map.getString("id", ""));
								businessOrdersListActivity.startActivity(BusinessOrdersInfoActivity.class, bundle);
							}
						});
				// Here project is a JSON object string on the order itself, defaulting to "{}",
				// and num is read from the order rather than from a project entry.
				KeyValueMap project = TextUtil.jsonStringToMap(map.getString("project", "{}"));
				item.setLogo(  project.getString("coverImg", ""));
				item.setName(  project.getString("name", ""));
				item.setSubName(project.getString("subName", ""));
				item.setCost(  project.getString("amount", ""));
				item.setNum(   map.getInt("num", 1));

				switch (map.getString("status", ""))
				{
					case "3" :
						item.textv_button_0.setVisibility(View.VISIBLE);
						item.textv_button_1.setVisibility(View.VISIBLE);
						item.textv_button_2.setVisibility(View.GONE);
						item.textv_button_0.setText("确认完成");
						item.textv_button_0.setOnClickListener(new ThrottledClickListener()
								{
									@Override
									public void onClick(View v, long currTime)
									{
										// The dialog belongs to the activity and is reused, so its
										// title and cancel actions are cleared before the two
										// buttons are added.
										businessOrdersListActivity.dialogv.setTitle(null);
										businessOrdersListActivity.dialogv.setMessage(ViewEffects.getString(businessOrdersListActivity, R.string.business_complete));
										businessOrdersListActivity.dialogv.clearCancelActions().addCancelAction("取消", ViewEffects.getColor(businessOrdersListActivity, R.color.textHint), new ThrottledClickListener()
												{
													public void onClick(View v, long currTime)
													{
														businessOrdersListActivity.dialogv.dismiss();
													}
												}).addCancelAction("确认完成", new ThrottledClickListener()
												{
													public void onClick(View v, long currTime)
													{
														businessOrdersListActivity.showLockScreenLoad();
														businessOrdersListFragment.BusinessOrdersModel.completeOrder(map.getString("id", ""), new OrderModel.CompleteCallback()
																{
																	@Override
																	public boolean onError(int code)
																	{
																		businessOrdersListActivity.hideLockScreenLoad();
																		return true;
																	}

																	@Override
																	public void onResult(boolean flag, String data)
																	{
																		businessOrdersListActivity.hideLockScreenLoad();
																		// The dialog stays open when flag is false.
																		if (flag)
																			businessOrdersListActivity.dialogv.dismiss();
																	}
																});
													}
												}).show();
									}
								});

						// button_1 was just made visible and is hidden again here; only group
						// status 3 below shows it once more.
						item.textv_button_1.setVisibility(View.GONE);

						// Group data applies only when hasGroup is "1"; group statuses other than
						// 1 and 3 leave the row as set above.
						if (map.getString("hasGroup", "0").equals("1"))
						{
							KeyValueMap group = TextUtil.jsonStringToMap(map.getString("group", "{}"));
							switch (group.getString("status", "0"))
							{
								case "1" :
									item.ll_top_info.setVisibility(View.VISIBLE);
									item.ll_button.setVisibility(View.GONE);
									// Remaining shares are count minus payCount, so count 5 with
									// payCount 3 shows 2; the button bar is hidden while this
									// group status holds.
									item.textv_top_info.setText("团购结束时间: " + group.getString("deadline", "") + "   还差" + (group.getInt("count", 0) - group.getInt("payCount", 0)) + "份拼团成功。");
									break;

								case "3" :
									// Group status 3 makes the row inert and expired and replaces
									// the complete button with a single delete button.
									item.ll_root.setOnClickListener(null);
									item.ll_root.setOnTouchListener(null);
									ViewEffects.removeFocusEffect(item.ll_root);
									item.showHaveExpired(true);
									item.textv_button_0.setVisibility(View.GONE);
									item.textv_button_1.setVisibility(View.VISIBLE);
									item.textv_button_2.setVisibility(View.GONE);
									item.textv_button_1.setText("删除订单");
									item.textv_button_1.setOnClickListener(new ThrottledClickListener()
											{
												public void onClick(View v, long currTime)
												{
													businessOrdersListActivity.showLockScreenLoad();
													businessOrdersListFragment.BusinessOrdersModel.cancelOrder(map.getString("id", ""), "3", new OrderModel.CancelCallback()
															{
																@Override
																public boolean onError(int code)
																{
																	businessOrdersListActivity.hideLockScreenLoad();
																	return true;
																}

																@Override
																public void onResult(boolean flag, String msg)
																{
																	businessOrdersListActivity.hideLockScreenLoad();
																	businessOrdersListActivity.showMessage(msg);
																}
															});
												}
											});
									break;
							}
						}
						break;

					case "9" :
						item.ll_button.setVisibility(View.GONE);
						break;
				}
				break;

			default :
				// Unknown statuses hide the row but keep its container and tag for reuse.
				item.getRootView().setVisibility(View.GONE);
				break;
		}
		return item;
	}

	/**
	 * Nests one product row inside rl_business with its separators hidden, then gives every button
	 * 4dp rounded corners, with button_0 filled in the submit color and the other two white with a
	 * 1dp dark stroke.
	 */
	public BusinessOrdersItem(Context context)
	{
		v_root = View.inflate(context, R.layout.item_business_orders, null);
		ViewInjector.bindView(v_root, this, BusinessOrdersItem.class);
		BusinessOrdersBusinessItem = new BusinessOrdersBusinessItem(context);
		BusinessOrdersBusinessItem.v_line_top.setVisibility(View.GONE);
		BusinessOrdersBusinessItem.v_line_bottom.setVisibility(View.GONE);
		rl_business.addView(BusinessOrdersBusinessItem.getRootView());

		ViewEffects.attachFocusEffect(textv_button_0, DisplayUtils.dpToPx(4, context));
		ViewEffects.setRoundedBackground(textv_button_0, DisplayUtils.dpToPx(4, context), ViewEffects.getColor(context, R.color.submitBackground));
		ViewEffects.attachFocusEffect(textv_button_1, DisplayUtils.dpToPx(4, context));
		ViewEffects.setFilledStrokeBackground(textv_button_1, DisplayUtils.dpToPx(1, context), DisplayUtils.dpToPx(4, context), 0xFFFFFFFF, 0xFF212121);
		ViewEffects.attachFocusEffect(textv_button_2, DisplayUtils.dpToPx(4, context));
		ViewEffects.setFilledStrokeBackground(textv_button_2, DisplayUtils.dpToPx(1, context), DisplayUtils.dpToPx(4, context), 0xFFFFFFFF, 0xFF212121);
	}

	/**
	 * Package rows are filled directly in getView, so this setter and the ones after it reach only
	 * the embedded row.
	 */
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

	public void showHaveExpired(boolean flag)
	{
		BusinessOrdersBusinessItem.showHaveExpired(flag);
	}
}
