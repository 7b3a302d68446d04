/*
 * Builds and fills the user-centre screen: a login prompt or profile header, three order
 * shortcuts, a grid of six feature cells, and feedback and service-phone entries. initWindow
 * stores the host activity, sets InitWindow, builds the views through initView and init_all_model,
 * then runs initData, which switches the header between the login prompt and the profile from
 * UserConfig. A refresh subscriber made in onCreate calls initData again, and onStart updates only
 * the unread-message dot. The order shortcuts and four of the grid cells open their screens only
 * when baseActivity.login() returns false, while the header, settings, feedback and phone entries
 * go straight through activity().
 */
package com.zendarix.ywzz.app.view.home;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.Fragment;
import breeze.app.ThrottledClickListener;
import breeze.events.EventSubscriber;
import breeze.util.ViewEffects;
import breeze.view.AutoLineLayout;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.FeedbackActivity;
import com.zendarix.ywzz.app.view.base.SystemMessageListActivity;
import com.zendarix.ywzz.app.view.base.view.AvatarView;
import com.zendarix.ywzz.app.view.base.view.ShareView;
import com.zendarix.ywzz.app.view.business.BusinessCollectionListActivity;
import com.zendarix.ywzz.app.view.business.BusinessOrdersListActivity;
import com.zendarix.ywzz.app.view.login.LoginActivity;
import com.zendarix.ywzz.app.view.setting.SettingActivity;
import com.zendarix.ywzz.app.view.supplier.SupplierApplyForActivity;
import com.zendarix.ywzz.app.view.user.CouponsListActivity;
import com.zendarix.ywzz.app.view.user.UserInfoEditActivity;
import com.zendarix.ywzz.app.view.wallet.WalletActivity;

public class MyCenterFragment extends Fragment {
    /**
     * Removed in onDestroy; each event it receives reruns initData.
     */
    private EventSubscriber MyCenterRefreshEvent;
    /**
     * Set only in initWindow. Until then initData returns at once, so a refresh event that arrives
     * before the views are built changes nothing.
     */
    private boolean InitWindow = false;
    @FieldIndices
    RelativeLayout rl_login;
    @FieldIndices
    TextView textv_login;
    @FieldIndices
    RelativeLayout rl_info;
    @FieldIndices
    AvatarView avatarv;
    @FieldIndices
    View v_sex;
    @FieldIndices
    TextView textv_name;
    /**
     * Unread-message dot. Unlike the fields around it, it has no injection annotation:
     * init_all_model creates it on first use and attaches it to the message cell, so it stays null
     * until then.
     */
    public View v_message_red;
    @FieldIndices
    View v_setting;
    @FieldIndices
    TextView textv_business_wait_pay;
    @MethodLabel(label = "textv_business_wait_pay,textv_business_wait_confirm,textv_business_complete")
    private void onBusinessClick(View v){
        // baseActivity is the field set in initWindow. The order list opens
        // only when login() returns false; each view id maps to a mode of 1, 2 or 3.
        if (!baseActivity.login()) {
            Bundle b = new Bundle();
            // An id outside the three cases builds the bundle but opens nothing.
            switch(v.getId()){
                case R.id.textv_business_wait_pay:{
                    b.putInt("mode", 1);
                    baseActivity.startActivity(BusinessOrdersListActivity.class, b);
                    break;
                }
                case R.id.textv_business_wait_confirm:{
                    b.putInt("mode", 2);
                    baseActivity.startActivity(BusinessOrdersListActivity.class, b);
                    break;
                }
                case R.id.textv_business_complete:{
                    b.putInt("mode", 3);
                    baseActivity.startActivity(BusinessOrdersListActivity.class, b);
                    break;
                }
            }
        }
    }
    @FieldIndices
    TextView textv_business_wait_confirm;
    @FieldIndices
    TextView textv_business_complete;

    @FieldIndices
    AutoLineLayout all_model;

    @FieldIndices
    TextView textv_feedback;
    @FieldIndices
    TextView textv_service_telephone;
    @FieldIndices
    TextView textv_service_telephone_text;

    /**
     * Created in initView and shown by the share cell of the grid.
     */
    public ShareView sharev;


    /**
     * Every call rewrites the header views from UserConfig in both branches, so the refresh event
     * can call it any number of times.
     */
    public void initData(){
        if (!InitWindow) {
            return;
        }
        if (UserConfig.isLoggedIn()) {
            rl_login.setVisibility(View.GONE);
            rl_info.setVisibility(View.VISIBLE);
            avatarv.setUrl(UserConfig.getAvatar()).setType(UserConfig.getAccountType());
            textv_name.setText(UserConfig.getNickName());
            // Only the two values listed get an icon. Any other value, including an empty one,
            // clears the background and hides the view, so an icon left from an earlier profile
            // does not stay on screen.
            switch (UserConfig.getReserved2()) {
                case "男":
                    v_sex.setBackgroundResource(R.drawable.ic_boy);
                    v_sex.setVisibility(View.VISIBLE);
                    break;
                case "女":
                    v_sex.setBackgroundResource(R.drawable.ic_girl);
                    v_sex.setVisibility(View.VISIBLE);
                    break;
                default:
                    v_sex.setBackgroundResource(0);
                    v_sex.setVisibility(View.GONE);
                    break;
            }
        }else{
            rl_login.setVisibility(View.VISIBLE);
            rl_info.setVisibility(View.GONE);

        }
        // Runs in both branches. v_message_red is non-null here because initWindow builds the grid
        // before it calls this method.
        v_message_red.setVisibility(UserConfig.isMessageRed() ? View.VISIBLE : View.GONE);

    }
    private void initView(){
        // Gives pressed-state feedback to the three order shortcuts and the two contact entries.
        ViewEffects.attachFocusEffects(new View[]{textv_business_wait_pay, textv_business_wait_confirm, textv_business_complete, textv_feedback, textv_service_telephone});
        sharev = new ShareView(activity());
        avatarv.init(dipToPixel(100));
        // The outline and the pressed tint use the same corner radius, dipToPixel(4), so the
        // pressed highlight matches the button shape.
        ViewEffects.setStrokeBackground(textv_login, dipToPixel(1), dipToPixel(4), 0x80D6A41D);
        ViewEffects.attachFocusEffectWithColor(textv_login, dipToPixel(4), 0x15D6A41D);
        ViewEffects.attachFocusEffectWithColor(v_setting, 0.0f, 0x10FFFFFF);
        init_all_model();

        textv_service_telephone_text.setText(AppConfig.getServiceTelephone());

    }
    private void init_all_model() {
        // titles and icons are parallel arrays read by the same index. A new cell needs an entry
        // in both, plus a listener case whose label equals the title text exactly.
        final String titles[] = new String[]{"我的钱包", "优惠券", "我的消息", "我的收藏",  "分享有奖", "商家入驻"};
        int icons[] = new int[]{R.drawable.ic_my_center_wallet, R.drawable.ic_my_center_coupons, R.drawable.ic_my_center_message,
                R.drawable.ic_business_collection_2,  R.drawable.ic_my_center_share_app, R.drawable.ic_my_center_supplier_apply_for};
        int size =getDisplayWidth() - dipToPixel(1);

        // Each cell is a third of the display width less 1 dp. For example, 1080 px at density 3
        // gives (1080 - 3) / 3 = 359 px, so three cells and two 1 px gaps take 1079 px, which is
        // under the 1083 px max width set below.
        int cellWidth = size /  3;
        // One listener is built per title before any cell exists, so the second loop can attach
        // listeners[i] to the matching cell.
        final ThrottledClickListener[] listeners = new ThrottledClickListener[titles.length];
        for(int i=0;i < titles.length;i++){
            // Copied into a final local so that each listener captures its own title.
            final String title = titles[i];
            listeners[i] = new ThrottledClickListener(){
                @Override
                public void onClick(View v, long currTime) {
                    // Dispatches on the captured title text. The first four cases go through the
                    // login() gate, while the share and supplier-application cells open without
                    // it.
                    switch(title){
                        case "我的钱包":{
                            if (!baseActivity.login()) {
                                baseActivity.startActivity(WalletActivity.class);
                            }
                            return;
                        }
                        case "优惠券":{
                            if (!baseActivity.login()) {
                                baseActivity.startActivity(CouponsListActivity.class);
                            }
                            return;
                        }
                        case "我的消息":{
                            if (!baseActivity.login()) {
                                baseActivity.startActivity(SystemMessageListActivity.class);
                            }
                            return;
                        }
                        case "我的收藏":{
                            if (!baseActivity.login()) {
                                baseActivity.startActivity(BusinessCollectionListActivity.class);
                            }
                            return;
                        }
                        case "分享有奖":{
                            sharev.show(activity(), "2", "");
                            return;
                        }
                        case "商家入驻":{
                            baseActivity.startActivity(SupplierApplyForActivity.class);
                            return;
                        }
                    }
                }
            };
        }


        // Clearing first means a rerun replaces the grid instead of adding a second set of cells.
        all_model.removeAllViews();
        all_model.setMaxWidth(getDisplayWidth() + dipToPixel(1));
        // The layout is painted in the line colour and each cell is white, so the half-dp gaps set
        // next show through as divider lines.
        all_model.setBackgroundColor(ViewEffects.getColor(activity(), R.color.line));
        all_model.setHorizontalSpacing(dipToPixel(1) / 2).setVerticalSpacing(dipToPixel(1) / 2);
        for (int i = 0; i < titles.length; i++) {
            RelativeLayout rel = new RelativeLayout(activity());
            rel.setBackgroundColor(Color.WHITE);
            all_model.addView(rel);

            TextView t = new TextView(activity());
            t.setText(titles[i]);
            t.setTextSize(13);
            // The text sits at the bottom of the 80 dp cell, raised 18 dp, which leaves room above
            // for the icon added next.
            t.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
            t.setPadding(0, 0 , 0, dipToPixel(18));
            t.setTextColor(ViewEffects.getColor(activity(), R.color.textMain));
            // This TextView spans the whole cell and carries the cell's click listener.
            t.setOnClickListener(listeners[i]);
            rel.addView(t);
            ViewEffects.attachFocusEffects(new View[]{t});

            ViewEffects.setSize(t, cellWidth, dipToPixel(80));

            View v = new View(activity());
            v.setBackgroundResource(icons[i]);
            rel.addView(v);
            // The icon is a 25 dp square, centred horizontally and 12 dp from the top of the cell.
            ViewEffects.getRelativeParams(v).addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            ViewEffects.setMargins(v, 0, dipToPixel(12), 0, 0);
            ViewEffects.setSize(v, dipToPixel(25), dipToPixel(25));
            if(titles[i].equals("我的消息")){
                // Created only once. Later runs reuse the same view, so onStart and initData keep
                // pointing at the dot that is on screen.
                if(v_message_red == null){
                    v_message_red = new View(activity());

                }
                // Detached from its previous cell first, because Android's addView throws if the
                // child already has a parent.
                if(v_message_red.getParent() != null){
                    ((ViewGroup)v_message_red.getParent()).removeView(v_message_red);
                }
                rel.addView(v_message_red);
                ViewEffects.setSize(v_message_red, dipToPixel(10), dipToPixel(10));
                ViewEffects.setRoundedBackground(v_message_red, dipToPixel(5), ViewEffects.getColor(activity(), R.color.textRed));
                // The left margin is half a cell plus 17 dp, which places the dot just past the
                // right edge of the centred 25 dp icon (half-width 12.5 dp). At 1080 px and
                // density 3 this is 180 + 51 = 231 px. The top margin matches the icon's 12 dp.
                ViewEffects.setMargins(v_message_red, getDisplayWidth() /  3 /2 + dipToPixel(17), dipToPixel(12), 0, 0);


            }

        }
    }


    /**
     * These entries call activity() directly, with no login() gate. The service-phone entry passes
     * the configured number to startActivityCall.
     */
    @MethodLabel(label = "rl_info,v_setting,textv_login,textv_feedback,textv_service_telephone")
    private void onClick(View v){
        switch (v.getId()){
            //用户信息
            case R.id.rl_info:{
                activity().startActivity(UserInfoEditActivity.class);
                break;
            }
            //登录
            case R.id.textv_login:{
                activity().startActivity(LoginActivity.class);
                break;
            }
            //设置
            case R.id.v_setting:{
                activity().startActivity(SettingActivity.class);
                break;
            }
            //意见反馈
            case R.id.textv_feedback:{
                activity().startActivity(FeedbackActivity.class);
                break;
            }
            //客服电话
            case R.id.textv_service_telephone:{
                activity().startActivityCall(AppConfig.getServiceTelephone());
                break;
            }
        }
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_my_center;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only builds the subscriber here. The subscriber calls initData, which does nothing until
        // initWindow has run.
        initEvent();
    }
    private void initEvent(){
        MyCenterRefreshEvent = new EventSubscriber() {
            @Override
            public String getCode() {
                return "Code_MyCenter_Refresh";
            }

            @Override
            public void onEvent(Object data) {
                initData();
            }
        };
    }
    @Override
    public void onStart() {
        super.onStart();
        // Refreshes only the unread dot on each start. The null check covers a start that happens
        // before init_all_model has created the dot.
        if(v_message_red != null) {
            v_message_red.setVisibility(UserConfig.isMessageRed() ? View.VISIBLE : View.GONE);
        }
    }
    @Override
    protected void initWindow() {
        // This sets baseActivity, which the login() and startActivity() calls in this fragment go
        // through. Views are built before initData fills them.
        baseActivity = (BaseActivity) activity();
        InitWindow = true;
        initView();
        initData();
    }
    @Override
    public void onDestroy(){
        super.onDestroy();
        if(MyCenterRefreshEvent != null){
            MyCenterRefreshEvent.remove();
        }
    }

    /**
     * Host activity cast to BaseActivity. It is null until initWindow runs, and onBusinessClick
     * and the grid listeners depend on it.
     */
    private BaseActivity baseActivity;
}
