/*
 * Runs the identity-verification screen, where the user types a name and an ID card number and
 * picks photos of the front and back of the card. A picked photo comes back through
 * onActivityResult and is compressed off the main thread into Application.uploadPath. It is then
 * shown and uploaded through the matching upIdCard_0 or upIdCard_1 method, and a successful upload
 * stores the object key in IdCardPath_0 or IdCardPath_1. Submitting checks the card number, any
 * upload still in progress and both keys before passing everything to IdentityVerifier. Each side
 * keeps its own parallel set of UpView, ImageView, ActionSheet, request code and key field.
 */
package com.zendarix.ywzz.app.view.user;

import android.Manifest;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.codec.Sha256Util;
import breeze.util.FileUtils;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.BitmapUtils;
import breeze.util.ViewInjector;
import breeze.task.TaskRunner;
import breeze.data.KeyValueMap;
import breeze.view.ActionSheet;
import breeze.view.EditText;
import breeze.view.ImageView;
import breeze.view.ScrollView;

import cloud.oss.OssTools;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.model.member.IdentityVerifier;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.LoadView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.base.view.UpView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import photo.view.photo.PhotoActivity;

public class UserAuthActivity extends BaseActivity {

    /**
     * Request codes passed to the photo picker; onActivityResult and the message listener compare
     * against them to route a result to the front or back handler.
     */
    private static final int Code_GetPhoto_0 = 1000;
    private static final int Code_GetPhoto_1 = 1001;

    /**
     * One verifier instance serves every submit from this screen.
     */
    private IdentityVerifier UserAuthModel = new IdentityVerifier();

    LoadView loadv;
    @FieldIndices
    EditText et_name;

    @FieldIndices
    EditText et_card;

    @FieldIndices
    UpView upv_id_card_0;
    ActionSheet dialogv_up_id_card_0;

    @FieldIndices
    ImageView imgv_id_card_0;

    @FieldIndices
    UpView upv_id_card_1;

    @FieldIndices
    ImageView imgv_id_card_1;

    ActionSheet dialogv_up_id_card_1;

    @FieldIndices
    ScrollView sv;

    @FieldIndices
    TextView textv_hint;

    @FieldIndices
    TextView textv_submit;

    /**
     * Object keys of the uploaded front and back images. The empty string means no successful
     * upload yet, error handlers reset to it, and submit refuses while either is empty.
     */
    private String IdCardPath_0 = "";
    private String IdCardPath_1 = "";

    TitleView titlev;

    @Override
    protected Object getRootView() {
        return R.layout.activity_user_auth;
    }

    @Override
    protected View getTitleView() {
        return titlev = new TitleView(this);
    }

    @Override
    protected void onActivityResult(final int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == Code_GetPhoto_0 || requestCode == Code_GetPhoto_1) {
            if (resultCode == RESULT_OK) {
                try {
                    // The picker returns a JSON array of entries in the "path" extra, and only the
                    // first entry is used, matching the maxCheckSize of 1 the picker was opened
                    // with.
                    List<KeyValueMap> list = TextUtil.jsonArrayToMapList(new JSONArray(intent.getExtras().getString("path")));
                    // The upload directory must exist before compressImage writes its output file
                    // into it.
                    FileUtils.makeDirs(Application.uploadPath);

                    final String path = list.get(0).getString("path", "");
                    // The target name is the SHA-256 of the source path bytes plus ".jpg", so
                    // picking the same file again yields the same target path.
                    final String upPath = Application.uploadPath + "/" + Sha256Util.sha256(list.get(0).getString("path", "").getBytes()) + ".jpg";

                    TaskRunner taskRunner = new TaskRunner();
                    // The serial executor runs compressions one after another, so picking front
                    // and back quickly never runs both at once.
                    taskRunner.setExecutor(TaskRunner.serialExecutor);
                    // compress the picked image in the background, then upload it
                    taskRunner.setTask(new TaskRunner.Task() {

                        @Override
                        public void onTask(TaskRunner runner, Object p) {
                            // The success flag decides the message: the compressed file path on
                            // success, null on failure, which the listener reports as an upload
                            // failure.
                            if (BitmapUtils.compressImage(1280, path, upPath)) {
                                runner.sendMessage(upPath);
                            } else {
                                runner.sendMessage(null);
                            }
                        }

                    }).setMessageListener(new TaskRunner.MessageListener() {

                        @Override
                        public void onMessage(TaskRunner taskRunner, Object p) {
                            if (p == null) {
                                showMessage("上传图片失败。");
                            } else {
                                if (requestCode == Code_GetPhoto_0) {
                                    upIdCard_0((String) p);
                                } else {
                                    upIdCard_1((String) p);
                                }
                            }
                        }

                    }).start();
                } catch (JSONException e) {
                    // A malformed result is only logged, and no upload starts.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (dialogv_up_id_card_0 != null && dialogv_up_id_card_0.isShown()) {
            dialogv_up_id_card_0.dismiss();
        } else if (dialogv_up_id_card_1 != null && dialogv_up_id_card_1.isShown()) {
            dialogv_up_id_card_1.dismiss();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views are injected before initView, because initView configures the injected fields
        // right away.
        ViewInjector.bindActivity(this);
        initView();
    }

    @Override
    protected void onDestroy() {
        // Cancels any upload still running on either UpView when the screen goes away. The null
        // checks cover a destroy where the views were never bound.
        super.onDestroy();
        if (upv_id_card_0 != null) {
            upv_id_card_0.cancel();
        }
        if (upv_id_card_1 != null) {
            upv_id_card_1.cancel();
        }
    }

    private void initView() {
        loadv = new LoadView(this);
        // The error sheets are created up front so that an upload failure can always reconfigure
        // and show them.
        dialogv_up_id_card_0 = new ActionSheet(this);
        dialogv_up_id_card_1 = new ActionSheet(this);

        upv_id_card_0.init(dipToPixel(110), 0, Integer.MIN_VALUE);
        upv_id_card_1.init(dipToPixel(110), 0, Integer.MIN_VALUE);

        // the submit button is enabled only when both name and card number are filled in
        EditText.TextChangeListener inputListener = new EditText.TextChangeListener() {

            @Override
            public void onTextChanged(CharSequence text) {
                if (getText(et_name).trim().length() > 0 && getText(et_card).trim().length() > 0) {
                    textv_submit.setEnabled(true);
                    textv_submit.setAlpha(1.0f);
                } else {
                    textv_submit.setEnabled(false);
                    textv_submit.setAlpha(0.5f);
                }
            }

        };
        // Runs the listener once so the button starts disabled and half transparent. The argument
        // is ignored, since the listener reads both fields itself.
        inputListener.onTextChanged("");
        et_name.setOnTextChangedListener(inputListener);
        et_name.setTextInput();
        et_name.setMaxLines(1);
        et_name.setMaxLength(128);

        et_card.setOnTextChangedListener(inputListener);
        et_card.setTextInput();
        et_card.setMaxLines(1);
        // Caps typing at 18 characters. The real format check is TextUtil.isIdCard at submit time.
        et_card.setMaxLength(18);

        ViewEffects.attachFocusEffect(textv_submit, dipToPixel(4));
        ViewEffects.setRoundedBackground(textv_submit, dipToPixel(4), ViewEffects.getColor(this, R.color.submitBackground));

        titlev.setTitle("实名认证");
        textv_hint.setText("为了保证资金安全，只有实名认证后才能提现。");
    }

    /**
     * Handles clicks for the three views listed in the label. Submit checks run in order and stop
     * at the first failure, each showing its own message.
     */
    @MethodLabel(label = "textv_submit,imgv_id_card_0,imgv_id_card_1")
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.textv_submit:
                if (!TextUtil.isIdCard(getText(et_card))) {
                    showMessage(ViewEffects.getString(this, R.string.verify_id_card));
                    break;
                }

                // An upload still in progress must block submit, because the key field is only
                // filled in onSuccess and would otherwise still be empty or stale.
                if (upv_id_card_0.isUp() || upv_id_card_1.isUp()) {
                    showMessage(ViewEffects.getString(this, R.string.up_img));
                    break;
                }

                if (IdCardPath_0.equals("")) {
                    showMessage("请上传身份证正面");
                    break;
                }

                if (IdCardPath_1.equals("")) {
                    showMessage("请上传身份证反面");
                    break;
                }

                // The lock-screen loader stays up until the verifier answers. Both onError and
                // onResult hide it.
                showLockScreenLoad();
                UserAuthModel.submitVerification(IdCardPath_0, IdCardPath_1, getText(et_name), getText(et_card), new IdentityVerifier.IdentityListener() {

                    @Override
                    public boolean onError(int statusCode) {
                        hideLockScreenLoad();
                        return true;
                    }

                    @Override
                    public void onResult(boolean success, String hint) {
                        hideLockScreenLoad();
                        if (success) {
                            // On success the screen finishes with RESULT_OK, and the server hint
                            // is shown whether or not verification succeeded.
                            finish(RESULT_OK);
                        }
                        showMessage(hint);
                    }

                });
                break;
            case R.id.imgv_id_card_0:
                // Storage read permission is requested before the picker opens. If it is refused,
                // the picker never starts and a message explains why.
                permissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new Activity.PermissionCallback() {

                    @Override
                    public void onError() {
                        showMessage(ViewEffects.getString(Application.getInstance(), R.string.no_permission_read_external_storage));
                    }

                    @Override
                    public void onPermission() {
                        Bundle bundle = new Bundle();
                        bundle.putString("submit", "确定");
                        // A single selection keeps the picker result to one entry, which
                        // onActivityResult relies on.
                        bundle.putInt("maxCheckSize", 1);
                        startActivity(PhotoActivity.class, bundle, Code_GetPhoto_0);
                    }

                });
                break;
            case R.id.imgv_id_card_1:
                permissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new Activity.PermissionCallback() {

                    @Override
                    public void onError() {
                        showMessage(ViewEffects.getString(Application.getInstance(), R.string.no_permission_read_external_storage));
                    }

                    @Override
                    public void onPermission() {
                        Bundle bundle = new Bundle();
                        bundle.putString("submit", "确定");
                        bundle.putInt("maxCheckSize", 1);
                        startActivity(PhotoActivity.class, bundle, Code_GetPhoto_1);
                    }

                });
                break;
        }
    }

    /**
     * Shows the compressed local file as a square preview at once, then uploads it. The preview
     * stays up while the upload runs, and the key is recorded only when the upload succeeds.
     */
    private void upIdCard_0(final String path) {
        imgv_id_card_0.setCropToSquare(true).setUrl(path).load();
        upv_id_card_0.up(path, new OssTools.OnUpListener() {

            @Override
            public void onError(final String p) {
                // A failed upload clears the key, so submit cannot use an earlier front image, and
                // restores the placeholder artwork.
                IdCardPath_0 = "";
                imgv_id_card_0.setImageResource(R.drawable.ic_id_card_0);

                // The sheet is not cancelable, so the user must choose cancel or retry. Back still
                // dismisses it through onBackPressed.
                dialogv_up_id_card_0.setCancelable(false);
                dialogv_up_id_card_0.setTitle(null);
                dialogv_up_id_card_0.setMessage("身份证正面上传失败。");
                // The actions are cleared before being added, because the same sheet is reused for
                // every failure and would otherwise pile up buttons.
                dialogv_up_id_card_0.clearCancelActions().addCancelAction("取消", ViewEffects.getColor(UserAuthActivity.this, R.color.textHint), new ThrottledClickListener() {

                    @Override
                    public void onClick(View view, long currTime) {
                        dialogv_up_id_card_0.dismiss();
                    }

                }).addCancelAction("重新上传", new ThrottledClickListener() {

                    @Override
                    public void onClick(View view, long currTime) {
                        dialogv_up_id_card_0.dismiss();
                        // Retry re-enters upIdCard_0 with the path the upload listener reported,
                        // repeating both the preview and the upload.
                        upIdCard_0(p);
                    }

                }).show();
            }

            @Override
            public void onSuccess(String p) {
                // The key is derived from the file name alone, meaning the hash-based name built
                // in onActivityResult, and not from the full local path.
                IdCardPath_0 = OssTools.getObjectKey(new File(p).getName());
            }

        });
    }

    /**
     * Same flow as upIdCard_0 for the back of the card, using its own view, upload view, sheet and
     * key field.
     */
    private void upIdCard_1(final String path) {
        imgv_id_card_1.setCropToSquare(true).setUrl(path).load();
        upv_id_card_1.up(path, new OssTools.OnUpListener() {

            @Override
            public void onError(final String p) {
                // Clearing the back key forces a successful re-upload before submit is allowed
                // again.
                IdCardPath_1 = "";
                imgv_id_card_1.setImageResource(R.drawable.ic_id_card_1);
                dialogv_up_id_card_1.setCancelable(false);
                dialogv_up_id_card_1.setTitle(null);
                dialogv_up_id_card_1.setMessage("身份证反面上传失败。");
                // The reused back sheet drops its old actions before the cancel and retry buttons
                // are added.
                dialogv_up_id_card_1.clearCancelActions().addCancelAction("取消", ViewEffects.getColor(UserAuthActivity.this, R.color.textHint), new ThrottledClickListener() {

                    @Override
                    public void onClick(View view, long currTime) {
                        dialogv_up_id_card_1.dismiss();
                    }

                }).addCancelAction("重新上传", new ThrottledClickListener() {

                    @Override
                    public void onClick(View view, long currTime) {
                        dialogv_up_id_card_1.dismiss();
                        // Retry uploads the same compressed back image again through this same
                        // method.
                        upIdCard_1(p);
                    }

                }).show();
            }

            @Override
            public void onSuccess(String p) {
                // The stored back key comes from the uploaded file's name, in the same way as for
                // the front.
                IdCardPath_1 = OssTools.getObjectKey(new File(p).getName());
            }

        });
    }

}
