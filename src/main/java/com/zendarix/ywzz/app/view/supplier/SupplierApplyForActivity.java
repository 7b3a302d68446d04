/*
 * Collects a company name, contact name and phone number for a business entry application, and
 * enables the submit button only while all three fields hold non-blank text. Tapping either option
 * row toggles the two check views and sets the business type string that is sent with the
 * application. Submit checks that the phone is a mobile number, shows a blocking loader, calls the
 * apply API, and closes the screen on success. onCreate binds the views before initView runs,
 * because initView uses every bound field.
 */
package com.zendarix.ywzz.app.view.supplier;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.EditText;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.config.AppConfig;
import com.zendarix.ywzz.app.company.CompanyApplyApi;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.CheckView;
import com.zendarix.ywzz.app.view.base.view.TitleView;

public class SupplierApplyForActivity extends BaseActivity {

    /**
     * These fields are filled by ViewInjector.bindActivity in onCreate and stay null until then.
     */
    @FieldIndices
    CheckView checkv_online, checkv_ofline;
    @FieldIndices
    EditText et_company_name, et_name, et_phone;
    @FieldIndices
    LinearLayout ll_online, ll_ofline;
    @FieldIndices
    TextView textv_phone, textv_submit;

    /**
     * One API object is reused for every submit tap on this screen.
     */
    private CompanyApplyApi SupplierApplyForModel = new CompanyApplyApi();

    private void initView() {
        EditText.TextChangeListener textWatcher = new EditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s) {
                // Each field is trimmed before the check, so a field holding only spaces still
                // keeps the button disabled.
                if (getText(et_company_name).trim().length() > 0 && getText(et_name).trim().length() > 0 && getText(et_phone).trim().length() > 0) {
                    textv_submit.setEnabled(true);
                    textv_submit.setAlpha(1F);
                } else {
                    textv_submit.setEnabled(false);
                    textv_submit.setAlpha(0.5F);
                }
            }
        };
        // Running the listener once with empty input sets the starting state: with all fields
        // empty the button is disabled at half opacity.
        textWatcher.onTextChanged("");

        et_company_name.setOnTextChangedListener(textWatcher);
        et_company_name.setTextInput();
        et_company_name.setMaxLines(1);
        et_company_name.setMaxLength(128);

        et_name.setOnTextChangedListener(textWatcher);
        et_name.setTextInput();
        et_name.setMaxLines(1);
        et_name.setMaxLength(128);

        et_phone.setOnTextChangedListener(textWatcher);
        et_phone.setPhoneInputType();
        et_phone.setMaxLines(1);
        // The field holds at most 11 characters, but submit still validates the number with
        // isMobileNumber.
        et_phone.setMaxLength(11);

        textv_phone.setText(TextUtil.fromHtml("如有疑问，可立即与我们联系:&nbsp;<br/>邮箱:&nbsp;service@mail.example<br/>电话:&nbsp;<font color='red'>" + AppConfig.getServiceTelephone() + "</font>"));

        ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
        ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));

        // Offline starts selected, which matches the initial BusinessType value.
        checkv_online.check(false, false);
        checkv_ofline.check(true, false);
    }

    /**
     * This is the business type label sent with the application. onClick keeps it in step with
     * whichever check view is ticked, and it starts on the offline label.
     */
    private String BusinessType = "线下推广";

    /**
     * The label names the views whose clicks are routed to this method.
     */
    @MethodLabel(label = "ll_online,ll_ofline,textv_phone,textv_submit")
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.ll_online: {
                checkv_online.check(true, true);
                checkv_ofline.check(false, true);
                BusinessType = "线上推广";
            }
            break;
            case R.id.ll_ofline: {
                checkv_online.check(false, true);
                checkv_ofline.check(true, true);
                BusinessType = "线下推广";
            }
            break;
            case R.id.textv_phone: {
                startActivityCall(AppConfig.getServiceTelephone());
            }
            break;
            case R.id.textv_submit: {
                // An invalid number never reaches the API and only shows a hint message.
                if (TextUtil.isMobileNumber(getText(et_phone))) {
                    showLockScreenLoad();
                    SupplierApplyForModel.applyCompany(getText(et_company_name), getText(et_name), getText(et_phone), BusinessType, new CompanyApplyApi.CompanyApplyCallback() {
                        @Override
                        public boolean onError(int error) {
                            hideLockScreenLoad();
                            return true;
                        }

                        @Override
                        public void onResult(boolean result, String message) {
                            hideLockScreenLoad();
                            // On success the activity finishes, and the server message is shown
                            // whether or not the request succeeded.
                            if (result) {
                                finish();
                            }
                            showMessage(message);
                        }
                    });
                } else {
                    showMessage("请输入正确的手机号");
                }
            }
            break;
            default:
                break;
        }
    }

    @Override
    protected View getTitleView() {
        TitleView titleView = new TitleView(this);
        titleView.setTitle("商家入驻");
        return titleView;
    }

    @Override
    protected Object getRootView() {
        // This returns the layout resource id as the content for the base activity.
        return R.layout.activity_supplier_apply_for;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding comes after super.onCreate and before initView, since initView dereferences the
        // injected views.
        ViewInjector.bindActivity(this);
        initView();
    }
}
