/*
 * Inflates each layout listed in a table from the app's resources under Robolectric, with the
 * app's theme set, and checks that every id named for that layout resolves to a view somewhere in
 * the inflated tree; it then checks the root class of three layouts. The table drives the loop in
 * the single test, and the helper at the end inflates each layout without a parent, so each check
 * sees a fresh tree whose top is the layout's own root. The config runs the framework's base
 * Application class, so the app's own application class is not created for these checks.
 */
package com.zendarix.ywzz;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Every layout the code names inflates, and holds each view the code binds in it by field name,
 * names in a click label, or looks up by R.id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LayoutsTest {
    /**
     * Each row pairs a layout resource with one string of id entry names, split on single spaces.
     * A doubled or leading space yields an empty name, which has no identifier and so fails the
     * test; trailing spaces are dropped by split. When a string is built with +, each piece must
     * end with a space, as in "textv_bank " + "textv_bank_name", or two names fuse into one id
     * that does not exist. Names are plain strings rather than R.id fields, so a misspelling shows
     * only when the test runs.
     */
    private static final Object[][] LAYOUTS = {
        {R.layout.activity_about_us, "textv_about_us textv_update textv_version_name"},
        {R.layout.activity_add_bank_card, "et_bank_card et_name imgv_bank_icon textv_bank textv_bank_city "
                + "textv_bank_name textv_submit"},
        {R.layout.activity_bank_card, "ll_card ll_null sv textv_submit textv_submit_null"},
        {R.layout.activity_bank_list, "rv"},
        {R.layout.activity_business_buy, "ll_coupons_title ll_footer rl_info rl_root rl_zero rv textv_buy "
                + "textv_cost textv_coupons_title"},
        {R.layout.activity_business_buy_succeed, "ll_group_share ll_top rl_group_share rv textv_group_share_0 "
                + "textv_group_share_1 textv_info v_group_share_close v_icon"},
        {R.layout.activity_business_collection_list, "rl_check rv srv textv_delete textv_delete_all"},
        {R.layout.activity_business_info, "avatarv_supplier fl_business_buy fl_no_inventory fl_shopping_cart "
                + "gv_banner icv imgv_case_logo ll_business_collection ll_case ll_explain ll_group_info "
                + "ll_like_business ll_like_business_list ll_menu ll_supplier_conversation rl_info "
                + "rl_supplier sv textv_business_buy textv_business_collection textv_case_customer "
                + "textv_case_duration textv_case_effect textv_case_exposure textv_case_name "
                + "textv_case_platform textv_case_region textv_cost textv_group_countAmount "
                + "textv_group_deadline textv_group_inventoryCount textv_name textv_on_shelf "
                + "textv_shopping_cart textv_sub_name textv_supplier_industry textv_supplier_name "
                + "v_business_collection v_case_duration v_case_exposure v_case_platform"},
        {R.layout.activity_business_list, "fl fl_type rv_top_type rv_type textv_all_type v_more"},
        {R.layout.activity_business_orders_info, "avatarv_supplier ll_menu ll_supplier_call "
                + "ll_supplier_conversation rl_business rl_supplier sv textv_info textv_status textv_submit "
                + "textv_supplier_name"},
        {R.layout.activity_business_orders_list, "fl textv_complete textv_wait_confirm textv_wait_pay "
                + "v_tab_line"},
        {R.layout.activity_business_wait_pay, "ll_footer ll_header rl_root rv textv_buy textv_cost "
                + "textv_have_expired_time textv_info"},
        {R.layout.activity_coupons_list, "rv srv textv_cancel"},
        {R.layout.activity_feedback, "et textv_submit"},
        {R.layout.activity_home, "fl ll_case ll_my_center ll_package ll_shopping_cart rl_root textv_case "
                + "textv_my_center textv_package textv_salesman v_case v_my_center v_new_message v_package "
                + "v_shopping_cart"},
        {R.layout.activity_login, "et_account et_password imgv_passwdord_visible textv_login "
                + "textv_reset_password textv_skip v_logo"},
        {R.layout.activity_privacy_safety, "textv_set_password textv_set_phone"},
        {R.layout.activity_reg, "et_code et_invite_code et_nickname et_password et_password_verify et_phone "
                + "imgv_passwdord_verify_visible imgv_passwdord_visible ll_data ll_phone rl_phone "
                + "textv_get_code textv_privacy_agreement textv_service_agreement textv_submit"},
        {R.layout.activity_reset_password, "et_code et_password et_phone imgv_passwdord_visible textv_get_code "
                + "textv_submit"},
        {R.layout.activity_set_phone_or_password, "et_code et_new_password et_new_password_verify et_password "
                + "et_phone imgv_new_passwdord_verify_visible imgv_new_passwdord_visible "
                + "imgv_passwdord_visible ll_new_password ll_new_phone rl_password textv_get_code "
                + "textv_submit"},
        {R.layout.activity_setting, "textv_about_us textv_cache_size textv_clear_cache textv_logout "
                + "textv_privacy_safety"},
        {R.layout.activity_supplier_apply_for, "checkv_ofline checkv_online et_company_name et_name et_phone "
                + "ll_ofline ll_online textv_phone textv_submit"},
        {R.layout.activity_supplier_info, "avatarv imgv_top_background ll_business ll_business_license "
                + "ll_company_address ll_list ll_top rl_title rl_top rv srv textv_business "
                + "textv_business_license textv_ceo_name textv_company_address textv_company_name textv_date "
                + "textv_industry textv_title textv_type v_back v_title_background"},
        {R.layout.activity_system_message_list, "rv srv"},
        {R.layout.activity_user_auth, "et_card et_name imgv_id_card_0 imgv_id_card_1 sv textv_hint textv_submit "
                + "upv_id_card_0 upv_id_card_1"},
        {R.layout.activity_user_info_edit, "avatarv et_mail et_nickname et_qq et_we_chat ll_sex_boy ll_sex_girl "
                + "upv v_sex_boy v_sex_girl"},
        {R.layout.activity_waller_draw, "et_draw_money imgv_bank_icon sv textv_bank textv_bank_name textv_money "
                + "textv_submit"},
        {R.layout.activity_wallet, "fl_load ll_draw ll_push rv srv textv_auth textv_min_draw_money textv_money "
                + "v_back"},
        {R.layout.activity_wallet_buy, "checkv_alipay checkv_wallet checkv_wechat et_money textv_alipay "
                + "textv_submit textv_wallet textv_wallet_money textv_wechat"},
        {R.layout.activity_wallet_push, "checkv_alipay checkv_wechat et_money textv_alipay textv_submit "
                + "textv_wechat"},
        {R.layout.fragment_business_case, "fl_load fl_load_web pv_top rl_root rl_top rl_view sv "
                + "textv_description textv_item_0 textv_item_1 textv_item_2 textv_region v_item_0 v_item_1 "
                + "v_item_2 webv"},
        {R.layout.fragment_business_home, "pv rl_title textv_tab_0 textv_tab_1 v_conversation_list v_tab_line"},
        {R.layout.fragment_business_home_ofline, "fl_load ll_top rv srv"},
        {R.layout.fragment_business_home_online, "fl_load ll_top rv srv"},
        {R.layout.fragment_list, "fl_load rv srv"},
        {R.layout.fragment_my_center, "all_model avatarv rl_info rl_login textv_business_complete "
                + "textv_business_wait_confirm textv_business_wait_pay textv_feedback textv_login textv_name "
                + "textv_service_telephone textv_service_telephone_text v_setting v_sex"},
        {R.layout.fragment_shopping_cart, "fl_load rl_buy rl_have_expired rl_title rv textv_buy textv_cost "
                + "textv_delete_have_expired v_back"},
        {R.layout.item_business, "checkv imgv_logo ll_root textv_collection_volume textv_cost textv_name "
                + "textv_sub_name textv_trading_volume v_line_top"},
        {R.layout.item_business_buy, "imgv_logo ll_num textv_cost textv_name textv_num textv_sub_name "
                + "v_line_bottom v_line_top v_num_edit"},
        {R.layout.item_business_buy_succeed, "avatarv_supplier ll_root ll_supplier_call "
                + "ll_supplier_conversation rl_supplier textv_name textv_supplier_name v_line_top"},
        {R.layout.item_business_group, "icv imgv_logo ll_root textv_buy textv_cost textv_deadline "
                + "textv_inventory_count textv_name v_line_top"},
        {R.layout.item_business_orders, "ll_button ll_package ll_package_list ll_root ll_top_info rl_business "
                + "textv_button_0 textv_button_1 textv_button_2 textv_package_name textv_package_total "
                + "textv_top_info v_line_bottom v_line_top"},
        {R.layout.item_business_orders_business, "imgv_logo ll_num textv_cost textv_name textv_num "
                + "textv_sub_name v_have_expired v_line_bottom v_line_top"},
        {R.layout.item_business_package, "checkv imgv_logo rl_check textv_cost textv_money textv_name v_line"},
        {R.layout.item_business_shopping_cart, "checkv imgv_delete imgv_logo ll_num ll_root rl_check "
                + "rl_have_expired textv_cost textv_have_expired textv_name textv_num textv_sub_name "
                + "v_line_bottom v_line_top"},
        {R.layout.item_business_wait_pay, "avatarv_supplier ll_root ll_supplier_conversation rl_business "
                + "rl_supplier textv_supplier_name v_line_bottom v_line_top"},
        {R.layout.item_coupons, "rl_root textv_money textv_time textv_title"},
        {R.layout.item_system_message, "imgv_type ll_root textv_content textv_time textv_title"},
        {R.layout.view_business_case_top, "imgv_logo rl_root textv_customer textv_name v_top_line"},
        {R.layout.view_business_home_group_business, "ll_list"},
        {R.layout.view_business_home_hot_business, "fl_type_3_left imgv_type_2_left imgv_type_2_right "
                + "imgv_type_3_left imgv_type_3_right_bottom imgv_type_3_right_top ll_more ll_type_2 "
                + "ll_type_2_left ll_type_2_right ll_type_3 ll_type_3_right_bottom ll_type_3_right_top "
                + "textv_type_2_left_name textv_type_2_left_sub_name textv_type_2_right_name "
                + "textv_type_2_right_sub_name textv_type_3_right_bottom_name "
                + "textv_type_3_right_bottom_sub_name textv_type_3_right_top_name "
                + "textv_type_3_right_top_sub_name"},
        {R.layout.view_share, "ll_link ll_qq ll_qzone ll_root ll_wechat ll_wechat_moments textv_hide"},
        {R.layout.view_supplier_conversation, "textv_qq textv_to_qq textv_to_we_chat textv_we_chat v_close"},
    };

    /**
     * Stops at the first missing view, so a failure reports one layout and one id at a time; fix
     * it and rerun to find the next.
     */
    @Test
    public void everyLayoutInflatesWithTheViewsTheCodeBinds() throws Exception {
        // Robolectric's application context supplies both the resources for the id lookups and the
        // inflater.
        Context context = RuntimeEnvironment.getApplication();
        // Set before any inflation so that attributes the layouts take from the app's theme
        // resolve while they inflate.
        context.setTheme(R.style.AppTheme);
        for (Object[] row : LAYOUTS) {
            // The table is Object[][], so the layout id is held as a boxed Integer and unboxed by
            // this cast.
            int layout = (Integer) row[0];
            // Used only in the failure message, e.g. "activity_login has et_account".
            String name = context.getResources().getResourceEntryName(layout);
            // A fresh tree for each row, so views found for one layout never come from another.
            View root = inflate(context, layout);
            // Every name in the row is checked against this one tree; the same id, such as rv or
            // textv_submit, may appear in many layouts, because each lookup is scoped to the
            // current root.
            for (String id : ((String) row[1]).split(" ")) {
                // getIdentifier returns 0 when no id of that name is defined in the package, for
                // example a misspelled or removed id.
                int res = context.getResources().getIdentifier(id, "id", context.getPackageName());
                // A 0 identifier is mapped to null, so it fails with the same message as a defined
                // id the layout does not hold; findViewById searches the root and all views below
                // it.
                assertNotNull(name + " has " + id, res == 0 ? null : root.findViewById(res));
            }
        }
        // Roots that the code casts.
        assertTrue(inflate(context, R.layout.recycler_view) instanceof breeze.view.RecyclerView);
        // This layout and the next also appear in the table, so each is inflated once more here
        // just to test its root; instanceof also accepts any subclass of RelativeLayout.
        assertTrue(inflate(context, R.layout.view_business_home_hot_business) instanceof RelativeLayout);
        assertTrue(inflate(context, R.layout.view_business_home_group_business) instanceof RelativeLayout);
    }

    /**
     * With a null parent the inflater attaches the view nowhere and returns the layout's own root
     * view rather than a container, which is what the instanceof checks above depend on; the
     * root's layout parameters from the XML are not applied, which the id lookups do not need.
     */
    private static View inflate(Context context, int layout) {
        return LayoutInflater.from(context).inflate(layout, null);
    }

}
