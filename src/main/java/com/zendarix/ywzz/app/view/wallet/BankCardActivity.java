/*
 * Lists the user's bound bank cards. Tapping a card picks it for WalletDrawActivity, a long press
 * deletes it, and a button adds a new one. initData hides the content, shows the loader, fetches
 * through BankCardList, and rebuilds one row per entry in BankCardModel.cards, wiring the click
 * handlers. A successful add (Code_AddBankCard) or delete re-runs initData. The finish override
 * hands the card ids, or an empty flag, back to whichever screen opened this one.
 */
package com.zendarix.ywzz.app.view.wallet;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.data.KeyValueMap;
import breeze.view.ActionSheet;
import breeze.view.ScrollView;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.model.wallet.BankCardList;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.wallet.view.BankCardItem;

import java.util.ArrayList;
import java.util.List;

public class BankCardActivity extends BaseActivity {

	/**
	 * Request code used to start AddBankCardActivity and matched in onActivityResult.
	 */
	private static int

	Code_AddBankCard = 1000;

	@FieldIndices
	LinearLayout ll_card, ll_null;
	@FieldIndices
	ScrollView sv;
	@FieldIndices
	TextView textv_submit, textv_submit_null;
	ActionSheet dialogv;
	LoadView loadv;

	private BankCardList BankCardModel = new BankCardList();

	/**
	 * Holds the rows from the latest load. It is cleared together with ll_card on each successful
	 * load, so handlers are attached only to the current rows.
	 */
	private List<BankCardItem> BankCardItemList = new ArrayList<BankCardItem>();

	private void initData() {
		sv.setVisibility(View.GONE);
		ll_null.setVisibility(View.GONE);
		// Both content areas are hidden so only the loader shows until a callback arrives.
		// Retrying from the error view calls initData again, which restarts this sequence.
		loadv.showLoad(-1);
		BankCardModel.loadCards(new BankCardList.CardLoadListener() {

			@Override
			public boolean onError(int statusCode) {
				loadv.showError(-1, new LoadView.OnLoadErrorListener() {

					@Override
					public void onRefresh() {
						initData();
					}
				});
				return true;
			}

			@Override
			public void onResult(boolean isSuccess, String msg) {
				if (isSuccess) {
					ll_card.removeAllViews();
					BankCardItemList.clear();
					for (final KeyValueMap Data : BankCardModel.cards) {
						final BankCardItem Item = new BankCardItem(BankCardActivity.this);
						Item.setData(Data);
						BankCardItemList.add(Item);
						ll_card.addView(Item.getRootView());
						// Each card row is 70dp tall and has a 10dp gap below it.
						ViewEffects.setSize(Item.getRootView(), ViewGroup.LayoutParams.MATCH_PARENT, dipToPixel(70));
						ViewEffects.setMargins(Item.getRootView(), 0, 0, 0, dipToPixel(10));
						ViewEffects.attachFocusEffects(new View[] { Item.rl_root });
					}
					// An empty list shows ll_null, which has its own add button, instead of the
					// scroll view.
					if (BankCardModel.cards.size() == 0) {
						ll_null.setVisibility(View.VISIBLE);
					} else {
						sv.setVisibility(View.VISIBLE);
						for (final BankCardItem bankCardItem : BankCardItemList) {
							bankCardItem.rl_root.setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Bundle bundle = new Bundle();
									// The next screen receives the id, a label built as
									// "name(card)", and the icon. For example, name "X" and card
									// "1234" give "X(1234)". Calling finish afterwards also runs
									// the result-setting override below.
									bundle.putString("id", bankCardItem.data.getString("id", ""));
									bundle.putString("name", bankCardItem.data.getString("name", "") + "(" + bankCardItem.data.getString("card", "") + ")");
									bundle.putString("icon", bankCardItem.data.getString("icon", ""));
									startActivity(WalletDrawActivity.class, bundle);
									finish();
								}
							});
							bankCardItem.rl_root.setOnLongClickListener(new View.OnLongClickListener() {

								@Override
								public boolean onLongClick(View v) {
									dialogv.setTitle(null);
									dialogv.setMessage("删除该张银行卡？");
									dialogv.clearCancelActions().addCancelAction("取消", ViewEffects.getColor(BankCardActivity.this, R.color.textHint), new ThrottledClickListener() {

										@Override
										public void onClick(View v, long currTime) {
											dialogv.dismiss();
										}
									}).addCancelAction("删除", new ThrottledClickListener() {

										@Override
										public void onClick(View v, long currTime) {
											dialogv.dismiss();
											showLockScreenLoad();
											// Deletes by the row's id. Success reloads the whole
											// list; failure only shows the message.
											BankCardModel.deleteCards(bankCardItem.data.getString("id", ""), new BankCardList.CardDeleteListener() {

												@Override
												public boolean onError(int statusCode) {
													hideLockScreenLoad();
													return true;
												}

												@Override
												public void onResult(boolean isSuccess, String msg) {
													hideLockScreenLoad();
													if (isSuccess) {
														initData();
													} else {
														showMessage(msg);
													}
												}
											});
										}
									}).show();
									return true;
								}
							});
						}
						// The add button is hidden once there are three or more cards: with 2
						// cards it shows, with 3 it is gone.
						textv_submit.setVisibility(BankCardItemList.size() >= 3 ? View.GONE : View.VISIBLE);
						textv_submit.setAlpha(1);
						textv_submit.setEnabled(true);
					}
					// The loader is hidden after every successful load, whether the list is empty
					// or not.
					loadv.hide();
				} else {
					loadv.showError(-1, new LoadView.OnLoadErrorListener() {

						@Override
						public void onRefresh() {
							initData();
						}
					});
					showMessage(msg);
				}
			}
		});
	}

	private void initView() {
		loadv = new LoadView(this);
		dialogv = new ActionSheet(this);
		ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
		ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));
		ViewEffects.attachFocusEffect(textv_submit_null, dipToPixel(4));
		ViewEffects.setRoundedBackground(textv_submit_null, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A successful add reloads the list so the new card appears.
		if (requestCode == Code_AddBankCard && resultCode == RESULT_OK) {
			initData();
		}
	}

	@Override
	public void onBackPressed() {
		if (dialogv != null && dialogv.isShown()) {
			dialogv.dismiss();
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * Runs on every exit, including after a card is tapped. If BankCardModel.empty is set, the
	 * result carries isNull=true. Otherwise, if cards are loaded, it carries an array of all card
	 * ids. When neither holds, for example after a failed load, no result is set here.
	 */
	@Override
	public void finish() {
		if (BankCardModel.empty) {
			Intent intent = new Intent();
			intent.putExtra("isNull", true);
			setResult(RESULT_OK, intent);
		} else if (BankCardModel.cards.size() != 0) {
			List<String> ids = new ArrayList<String>();
			for (KeyValueMap Data : BankCardModel.cards) {
				ids.add(Data.getString("id", ""));
			}
			Intent intent = new Intent();
			intent.putExtra("id", TextUtil.listToArray(ids));
			setResult(RESULT_OK, intent);
		}
		super.finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ViewInjector.bindActivity(this);
		initView();
		initData();
	}

	@MethodLabel(label = "textv_submit,textv_submit_null")
	private void onClick(View v) {
		switch (v.getId()) {
		case R.id.textv_submit:
		case R.id.textv_submit_null:
			startActivity(AddBankCardActivity.class, Code_AddBankCard);
			break;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		BankCardModel.cancelAll();
	}

	@Override
	protected Object getRootView() {
		return R.layout.activity_bank_card;
	}

	@Override
	protected View getTitleView() {
		TitleView tv = new TitleView(this);
		tv.setTitle("银行卡");
		return tv;
	}
}
