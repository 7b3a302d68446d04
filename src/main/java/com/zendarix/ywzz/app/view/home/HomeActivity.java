/*
 * Hosts the main screen: four tab pages held as fragments in one container, switched from a bottom
 * menu, behind a splash phase. onCreate lays a start background over the window, binds the views,
 * creates all four fragments hidden, then calls initData. In cart mode initData goes straight to
 * the cart page. Otherwise it waits on a timed animation, fetches a splash ad, and 500 ms later
 * removes the start background and reveals the layout. initPage is the one place that hides every
 * page, shows one, refreshes it and records it in Page, which clicks, back presses and intents
 * compare against. While the activity is started, a repeating timer refreshes account data if My
 * Center is shown.
 */
package com.zendarix.ywzz.app.view.home;

import android.animation.Animator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.ThrottledClickListener;
import breeze.task.RepeatTimer;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ActionSheet;
import breeze.view.ImageView;

import common.image.ImageUrls;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.api2.AppConfigApi;
import com.zendarix.ywzz.app.api2.SplashAdApi;
import com.zendarix.ywzz.app.model.member.AccountRefresher;
import com.zendarix.ywzz.app.tools.LocalDataManager;
import com.zendarix.ywzz.app.tools.StartTools;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.GuideActivity;
import com.zendarix.ywzz.app.view.base.view.StartBackgroundView;
import com.zendarix.ywzz.app.view.business.BusinessCaseFragment;
import com.zendarix.ywzz.app.view.business.BusinessHomeFragment;
import com.zendarix.ywzz.app.view.login.LoginActivity;
import com.zendarix.ywzz.app.view.user.ShoppingCartFragment;

import xgpush.register.PushRegistrar;

public class HomeActivity extends BaseActivity {
    /**
     * These are the values of the "code" intent extra that onNewIntent acts on.
     */
    public static final int Code_Home = 1001;
    public static final int Code_MyCenter = 1002;
    public static final int Code_TokenError = 1000;
    /**
     * This is true from onCreate until onDestroy of an instance.
     */
    public static boolean Create = false;
    private BusinessCaseFragment BusinessCaseFragment;
    private BusinessHomeFragment BusinessHomeFragment;
    private MyCenterFragment MyCenterFragment;
    private ShoppingCartFragment ShoppingCartFragment;
    /**
     * This timer is created anew in each onStart and stopped in onPause.
     */
    private RepeatTimer UserDataTimerTask;
    ActionSheet dialogv;
    @FieldIndices
    FrameLayout fl;
    @FieldIndices
    LinearLayout ll_case;
    @FieldIndices
    LinearLayout ll_my_center;
    @FieldIndices
    LinearLayout ll_package;
    @FieldIndices
    LinearLayout ll_shopping_cart;
    @FieldIndices
    RelativeLayout rl_root;
    /**
     * The start background is created in code rather than bound from the layout, and it is removed
     * from the decor view when the home layout is revealed.
     */
    StartBackgroundView sbv;
    @FieldIndices
    TextView textv_case;
    @FieldIndices
    TextView textv_my_center;
    @FieldIndices
    TextView textv_package;
    @FieldIndices
    TextView textv_salesman;
    @FieldIndices
    View v_case;
    @FieldIndices
    View v_my_center;
    @FieldIndices
    public View v_new_message;
    @FieldIndices
    View v_package;
    @FieldIndices
    View v_shopping_cart;
    private AppConfigApi AppDataModel = new AppConfigApi();
    private AccountRefresher UserDataModel = new AccountRefresher();
    private SplashAdApi StartAdModel = new SplashAdApi();
    /**
     * Holds the page index shown, 0 to 3 as in initPage. It is -1 until the first initPage call,
     * so the first tap on any tab always switches.
     */
    private int Page = -1;
    /**
     * When true, the activity opens on the cart page with its back arrow visible, and back presses
     * return to the cart before the activity closes.
     */
    public boolean ShoppingCartMode = false;

    private void initData() {
        // The launch intent's code extra is handled like later intents. This runs after initView,
        // so the fragments and dialog already exist.
        onNewIntent(getIntent());

        Application.userInfo.refresh(false);

        // Cart mode skips the splash: the start background is removed at once and page 2 is shown.
        if (ShoppingCartMode) {
            setBackgroundColor(ViewEffects.getColor(this, R.color.activityBackground));
            ((FrameLayout) getWindow().getDecorView()).removeView(sbv);
            rl_root.setVisibility(View.VISIBLE);
            initPage(2);
        } else {
            // The animation changes no property and serves only as a timer, starting after 1 s and
            // ending 200 ms later.
            rl_root.animate().setListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    startAd();

                    // 延时一下
                    new RepeatTimer()
                            .setListener(new RepeatTimer.TickListener() {
                                @Override
                                public void onTime(Object data) {
                                    setBackgroundColor(ViewEffects.getColor(HomeActivity.this, R.color.activityBackground));
                                    ((FrameLayout) getWindow().getDecorView()).removeView(sbv);
                                    rl_root.setVisibility(View.VISIBLE);
                                }
                            })
                            .start(500);
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationStart(Animator animation) {
                    // The guide screen opens when the stored guide code differs from
                    // GuideActivity.Code.
                    if (AppConfig.getGuideCode() != GuideActivity.Code) {
                        startActivity(GuideActivity.class);
                    }
                }
            }).setDuration(200).setStartDelay(1000).start();
        }
    }

    /**
     * Hides all four fragments and shows the one for page in a single transaction. Pages 1 to 3
     * also reload their data each time. A page outside 0 to 3 leaves all pages hidden but is still
     * stored in Page.
     */
    private void initPage(int page) {
        refreshMenuStyles(page);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.hide(BusinessHomeFragment);
        transaction.hide(BusinessCaseFragment);
        transaction.hide(ShoppingCartFragment);
        transaction.hide(MyCenterFragment);
        switch (page) {
            case 0:
                transaction.show(BusinessHomeFragment);
                break;

            case 1:
                transaction.show(BusinessCaseFragment);
                BusinessCaseFragment.refreshData();
                break;

            case 2:
                transaction.show(ShoppingCartFragment);

                // v_back may still be null; in that case the arrow setting is skipped.
                if (ShoppingCartFragment.v_back != null) {
                    // 购物车模式
                    if (ShoppingCartMode) {
                        ShoppingCartFragment.v_back.setVisibility(View.VISIBLE);
                    } else {
                        ShoppingCartFragment.v_back.setVisibility(View.GONE);
                    }
                }
                ShoppingCartFragment.initData();
                break;

            case 3:
                transaction.show(MyCenterFragment);
                UserDataModel.refresh(false);
                // The red dot follows the stored message flag, but only once the fragment's view
                // field is set.
                if (MyCenterFragment.v_message_red != null) {
                    MyCenterFragment.v_message_red.setVisibility(UserConfig.isMessageRed() ? View.VISIBLE : View.GONE);
                }
                break;
        }
        transaction.commit();
        Page = page;
    }

    private void initView() {
        // 对话框
        dialogv = new ActionSheet(this);

        //页面
        BusinessHomeFragment = new BusinessHomeFragment();
        BusinessCaseFragment = new BusinessCaseFragment();
        ShoppingCartFragment = new ShoppingCartFragment();
        MyCenterFragment = new MyCenterFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // replace clears anything already in the container; the rest are added on top. All start
        // hidden until initPage shows one, and in cart mode initData shows page 2 instead of page
        // 0.
        transaction.replace(fl.getId(), BusinessHomeFragment);
        transaction.hide(BusinessHomeFragment);
        transaction.add(fl.getId(), BusinessCaseFragment);
        transaction.hide(BusinessCaseFragment);
        transaction.add(fl.getId(), ShoppingCartFragment);
        transaction.hide(ShoppingCartFragment);
        transaction.add(fl.getId(), MyCenterFragment);
        transaction.hide(MyCenterFragment);
        transaction.commit();
        // Adds press effects to the four menu items.
        ViewEffects.attachFocusEffects(new View[]{ll_package, ll_case, ll_shopping_cart, ll_my_center});

        // In cart mode, initData shows page 2 later, so page 0 is not shown here.
        if (!ShoppingCartMode) {
            initPage(0);
        }
    }

    @MethodLabel(label = "ll_package,ll_case,ll_shopping_cart,ll_my_center")
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_package:
                // Tapping the tab that is already shown does nothing, so its data is not reloaded.
                if (Page != 0) {
                    initPage(0);
                }
                break;

            case R.id.ll_case:
                if (Page != 1) {
                    initPage(1);
                }
                break;

            case R.id.ll_shopping_cart:
                // The cart page opens only when login() returns false.
                if (!login()) {
                    if (Page != 2) {
                        initPage(2);
                    }
                }
                break;

            case R.id.ll_my_center:
                if (Page != 3) {
                    initPage(3);
                }
                break;
        }
    }

    /**
     * @param page 页面
     */
    private void refreshMenuStyles(int page) {
        // Every icon and label is first reset to the unselected style, then only the chosen page
        // is highlighted. For page 2 that is the cart icon together with textv_salesman.
        v_package.setBackgroundResource(R.drawable.ic_home_menu_package_0);
        v_case.setBackgroundResource(R.drawable.ic_home_menu_case_0);
        v_shopping_cart.setBackgroundResource(R.drawable.ic_home_menu_shopping_cart_0);
        v_my_center.setBackgroundResource(R.drawable.ic_home_menu_my_center_0);
        textv_package.setTextColor(ViewEffects.getColor(this, R.color.textMinor));
        textv_case.setTextColor(ViewEffects.getColor(this, R.color.textMinor));
        textv_salesman.setTextColor(ViewEffects.getColor(this, R.color.textMinor));
        textv_my_center.setTextColor(ViewEffects.getColor(this, R.color.textMinor));
        switch (page) {
            case 0:
                v_package.setBackgroundResource(R.drawable.ic_home_menu_package_1);
                textv_package.setTextColor(0XFFD6A41D);
                break;

            case 1:
                v_case.setBackgroundResource(R.drawable.ic_home_menu_case_1);
                textv_case.setTextColor(0XFFD6A41D);
                break;

            case 2:
                v_shopping_cart.setBackgroundResource(R.drawable.ic_home_menu_shopping_cart_1);
                textv_salesman.setTextColor(0XFFD6A41D);
                break;

            case 3:
                v_my_center.setBackgroundResource(R.drawable.ic_home_menu_my_center_1);
                textv_my_center.setTextColor(0XFFD6A41D);
                break;
        }
    }

    private void startAd() {
        // The callback's fields rl_ad, imgv_ad and Start persist across its onResult calls, so the
        // overlay is built only once.
        StartAdModel.fetchSplashAd(new SplashAdApi.SplashAdCallback() {
            ImageView imgv_ad;
            RelativeLayout rl_ad;
            boolean Start = false;

            @Override
            public boolean onError(int code) {
                return false;
            }

            @Override
            public void onResult(boolean success, String image, boolean show, String type, String id, String message) {
                // Results are used only while the home layout is still hidden. The first result
                // with show set builds the overlay, and later ones only reload the image if the
                // overlay is still attached.
                if (rl_root.getVisibility() != View.VISIBLE) {
                    if (Start && show) {
                        if (rl_ad.getParent() != null) {
                            imgv_ad.setUrl(ImageUrls.resize(image, HomeActivity.this.getDisplayWidth(), 100)).load();
                        }
                    } else if (show) {
                        Start = true;
                        // The overlay is added to the window's root view, above the start
                        // background.
                        final FrameLayout fl_root = (FrameLayout) HomeActivity.this.getWindow().getDecorView().getRootView();
                        rl_ad = new RelativeLayout(HomeActivity.this);
                        // The overlay stays invisible until its animation starts after 300 ms.
                        rl_ad.setVisibility(View.INVISIBLE);
                        rl_ad.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                // Tapping the ad opens its target from the type and id in the
                                // result.
                                StartTools.start(HomeActivity.this, type, id);
                            }
                        });
                        fl_root.addView(rl_ad);
                        ViewEffects.setSize(rl_ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

                        imgv_ad = new ImageView(HomeActivity.this);
                        imgv_ad.setBackgroundColor(ViewEffects.getColor(HomeActivity.this, R.color.imgvBackground));
                        imgv_ad.setScaleType(android.widget.ImageView.ScaleType.FIT_XY);
                        rl_ad.addView(imgv_ad);
                        ViewEffects.setSize(imgv_ad, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                        imgv_ad.setUrl(ImageUrls.resize(image, HomeActivity.this.getDisplayWidth(), 100)).load();

                        TextView textv_jump = new TextView(HomeActivity.this);
                        textv_jump.setText("跳过");
                        textv_jump.setTextSize(15);
                        textv_jump.setTextColor(0xFF212121);
                        textv_jump.setGravity(Gravity.CENTER);
                        textv_jump.setOnClickListener(new ThrottledClickListener() {
                            @Override
                            public void onClick(View v, long currTime) {
                                // Cancelling stops the display timer. Removal is guarded by the
                                // parent check, since either this button or the animation end may
                                // remove the overlay first.
                                rl_ad.animate().cancel();
                                if (rl_ad.getParent() != null) {
                                    fl_root.removeView(rl_ad);
                                }
                                imgv_ad.recycle();
                            }
                        });
                        rl_ad.addView(textv_jump);
                        ViewEffects.setSize(textv_jump, HomeActivity.this.dipToPixel(70), HomeActivity.this.dipToPixel(30));
                        ViewEffects.setRoundedBackground(textv_jump, HomeActivity.this.dipToPixel(15), 0x80FFFFFF);
                        ViewEffects.getRelativeParams(textv_jump).addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                        ViewEffects.setMargins(textv_jump, 0, HomeActivity.this.dipToPixel(50), HomeActivity.this.dipToPixel(10), 0);

                        // Another animation that changes nothing: it keeps the ad visible for 3 s
                        // after a 300 ms delay, and its end removes the overlay.
                        rl_ad.animate().setListener(new Animator.AnimatorListener() {
                            @Override
                            public void onAnimationCancel(Animator animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (rl_ad.getParent() != null) {
                                    fl_root.removeView(rl_ad);
                                }

                                imgv_ad.recycle();
                            }

                            @Override
                            public void onAnimationRepeat(Animator animation) {

                            }

                            @Override
                            public void onAnimationStart(Animator animation) {
                                rl_ad.setVisibility(View.VISIBLE);
                            }
                        }).setDuration(3000).setStartDelay(300).start();
                    }
                }
            }
        });
    }

    /**
     * Returns a layout resource id rather than a view.
     */
    @Override
    protected Object getRootView() {
        return R.layout.activity_home;
    }

    @Override
    protected View getTitleView() {
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back closes the topmost overlay first, in this order: dialog, share panel, the case web
        // view (only on page 1), then the cart count editor. After that, cart mode goes back to
        // the cart page or closes, and normal mode sends the task to the background instead of
        // finishing.
        if (dialogv != null && dialogv.isShown()) {
            dialogv.dismiss();
        } else if (MyCenterFragment != null && MyCenterFragment.sharev != null && MyCenterFragment.sharev.isShow()) {
            MyCenterFragment.sharev.hide();
        } else if (BusinessCaseFragment != null && Page == 1 && BusinessCaseFragment.isShowWeb()) {
            BusinessCaseFragment.showWebView(false);
        } else if (ShoppingCartFragment != null && ShoppingCartFragment.editBuyNumView != null && ShoppingCartFragment.editBuyNumView.isShow()) {
            ShoppingCartFragment.editBuyNumView.hide();
        } else if (ShoppingCartMode) {
            if (Page != 2) {
                initPage(2);
            } else {
                super.onBackPressed();
            }
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        HomeActivity.Create = true;
        // The start background sits directly on the decor view, outside the content, so removing
        // it later leaves the home layout intact.
        FrameLayout fl_root = (FrameLayout) getWindow().getDecorView();
        sbv = new StartBackgroundView(this);
        fl_root.addView(sbv, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        super.onCreate(savedInstanceState);
        // Views must be bound before initView and initData use them.
        ViewInjector.bindView(getWindow().getDecorView(), this, HomeActivity.class);

        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HomeActivity.Create = false;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent without a code extra changes nothing.
        if (intent.hasExtra("code")) {
            switch (intent.getIntExtra("code", -1)) {
                case Code_TokenError:
                    // On a token error, stored user data and local data are cleared, push is
                    // re-registered without an account, and My Center is refreshed and shown. A
                    // login dialog that is not cancelable then appears.
                    UserConfig.config.clear();
                    LocalDataManager.clearAll();
                    PushRegistrar.registerWildcard(Application.getInstance(), Application.pushReceiver);
                    MyCenterFragment.initData();
                    initPage(3);
                    dialogv.setCancelable(false);
                    dialogv.setTitle(null)
                            .setMessage("登录已失效，请重新登录。");
                    dialogv.clearCancelActions()
                            .addCancelAction("取消", ViewEffects.getColor(this, R.color.textHint), new ThrottledClickListener() {
                                @Override
                                public void onClick(View view, long currTime) {
                                    dialogv.dismiss();
                                }
                            })
                            .addCancelAction("登录", new ThrottledClickListener() {
                                @Override
                                public void onClick(View view, long currTime) {
                                    dialogv.dismiss();
                                    startActivity(LoginActivity.class);
                                }
                            })
                            .show();
                    break;

                case Code_Home:
                    initPage(0);
                    // This also moves the home fragment's pager to its first item without
                    // animation.
                    BusinessHomeFragment.pv.setCurrentItem(0, false);
                    break;

                case Code_MyCenter:
                    initPage(3);
                    break;

            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // 停止用户信息定时检查
        if (UserDataTimerTask != null) {
            UserDataTimerTask.stop();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();

        // My Center reloads on every start, whichever page is shown.
        if (MyCenterFragment != null) {
            MyCenterFragment.initData();
        }

        // 计时器轮询用户数据
        if (UserDataTimerTask != null) {
            // The previous timer is stopped first so that repeated onStart calls leave only one
            // running.
            UserDataTimerTask.stop();
        }

        UserDataTimerTask = new RepeatTimer();
        UserDataTimerTask.setListener(new RepeatTimer.TickListener() {
                    @Override
                    public void onTime(Object data) {
                        // Ticks refresh account data only while My Center is the page shown; other
                        // ticks do nothing.
                        if (Page == 3) {
                            UserDataModel.refresh(true);
                        }
                    }
                })
                .start(60 * 1000, -1);

        AppDataModel.loadConfig();
        AppDataModel.reportError();
        UserDataModel.refresh(false);

        // Push is registered under the account when logged in, and without one otherwise.
        if (UserConfig.isLoggedIn()) {
            PushRegistrar.registerAccount(Application.getInstance(), UserConfig.getReserved1(), Application.pushReceiver);
        } else {
            PushRegistrar.registerWildcard(Application.getInstance(), Application.pushReceiver);
        }

        // Returning to the activity while the cart page is shown reloads the cart.
        if (Page == 2 && ShoppingCartFragment != null) {
            ShoppingCartFragment.initData();
        }
    }
}
