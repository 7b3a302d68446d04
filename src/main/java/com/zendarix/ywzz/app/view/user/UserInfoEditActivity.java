/*
 * Lets the user edit their avatar, nickname, sex, mail, WeChat and QQ, starting from the values
 * held in UserConfig. onCreate calls initView before initData, so the selected-sex fill drawn by
 * initData lands on top of the plain strokes that initView draws. A new avatar goes through the
 * photo picker, the system crop screen writing to CropPath, compression in a TaskRunner, and then
 * upAvatar, which previews and uploads it and keeps the returned object key in AvatarPath. save
 * checks the fields and hands them all to ProfileUpdater, closing on success, while back presses
 * ask to save whenever isChangeData sees an edit.
 */
package com.zendarix.ywzz.app.view.user;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.LinearLayout;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.codec.Sha256Util;
import breeze.data.KeyValueMap;
import breeze.task.TaskRunner;
import breeze.util.BitmapUtils;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.ActionSheet;
import breeze.view.EditText;

import com.zendarix.ywzz.R;
import com.zendarix.ywzz.app.Application;
import com.zendarix.ywzz.app.config.UserConfig;
import com.zendarix.ywzz.app.model.member.ProfileUpdater;
import com.zendarix.ywzz.app.view.base.BaseActivity;
import com.zendarix.ywzz.app.view.base.view.AvatarView;
import com.zendarix.ywzz.app.view.base.view.TitleView;
import com.zendarix.ywzz.app.view.base.view.UpView;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import photo.view.photo.PhotoActivity;

import cloud.oss.OssTools;

public class UserInfoEditActivity extends BaseActivity {

    /**
     * Request codes that let onActivityResult tell the picker result apart from the crop result.
     */
    private static final int Code_GetPhoto = 1000;
    private static final int Code_Crop = 1001;


    /**
     * Created in the constructor, so it exists before onCreate and is reused for every save
     * attempt.
     */
    private ProfileUpdater UserInfoEditModel;

    /**
     * These annotated views are used only after onCreate has called ViewInjector.bindActivity,
     * which runs before initView touches any of them.
     */
    @FieldIndices
    AvatarView avatarv;
    @FieldIndices
    EditText et_nickname;
    @FieldIndices
    LinearLayout ll_sex_boy;
    @FieldIndices
    LinearLayout ll_sex_girl;
    @FieldIndices
    View v_sex_boy;
    @FieldIndices
    View v_sex_girl;
    @FieldIndices
    EditText et_mail;
    @FieldIndices
    EditText et_we_chat;
    @FieldIndices
    EditText et_qq;
    @FieldIndices
    UpView upv;

    /**
     * dialogv holds the unsaved-changes prompt and dialogv_up the upload-failure prompt; initView
     * creates both, and onBackPressed dismisses whichever one is showing.
     */
    ActionSheet dialogv;
    ActionSheet dialogv_up;


    /**
     * Empty means no new avatar; after a successful upload it holds the object key, which is sent
     * to updateProfile and counts as a change in isChangeData.
     */
    private String AvatarPath;
    /**
     * Holds one of the two values set by the sex boxes or loaded from UserConfig; empty means
     * nothing is chosen, and save refuses it.
     */
    private String Sex;

    public UserInfoEditActivity() {
        this.UserInfoEditModel = new ProfileUpdater();
        this.AvatarPath = "";
        this.Sex = "";
    }

    /**
     * A stored sex that matches neither value leaves both boxes unfilled, so the user must pick
     * one before save accepts.
     */
    private void initData() {
        avatarv.setUrl(UserConfig.getAvatar()).setType(UserConfig.getAccountType());
        et_nickname.setText(UserConfig.getNickName());
        Sex = UserConfig.getReserved2();
        switch (Sex) {
            case "男":
                ViewEffects.setRoundedBackground(v_sex_boy, dipToPixel(5), 0xFFffc21d);
                break;
            case "女":
                ViewEffects.setRoundedBackground(v_sex_girl, dipToPixel(5), 0xFFffc21d);
                break;
        }
        et_mail.setText(UserConfig.getMail());
        et_we_chat.setText(UserConfig.getWeChat());
        et_qq.setText(UserConfig.getQq());
    }

    private void initView() {
        dialogv = new ActionSheet(this);
        dialogv_up = new ActionSheet(this);
        avatarv.init(dipToPixel(75));
        upv.init(dipToPixel(30), dipToPixel(75) / 2, Integer.MIN_VALUE);
        et_nickname.setTextInput();
        et_nickname.setMultiline(false);
        et_nickname.setMaxLines(1);
        // This only colours the text as the user types; save enforces the same 2 to 10 limit on
        // its own.
        et_nickname.setOnTextChangedListener(new EditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s) {
                // Nickname must be 2-10 characters long
                if (s.length() >= 2 && s.length() <= 10) {
                    et_nickname.setTextColor(ViewEffects.getColor(UserInfoEditActivity.this, R.color.textMain));
                } else {
                    et_nickname.setTextColor(ViewEffects.getColor(UserInfoEditActivity.this, R.color.textRed));
                }
            }
        });
        et_mail.setTextInput();
        et_mail.setMultiline(false);
        et_mail.setMaxLength(128);
        et_mail.setMaxLines(1);
        et_we_chat.setTextInput();
        et_we_chat.setMultiline(false);
        et_we_chat.setMaxLength(128);
        et_we_chat.setMaxLines(1);
        et_qq.setMaxLength(128);
        et_qq.setMaxLines(1);
        et_qq.setOnTextChangedListener(new EditText.TextChangeListener() {
            @Override
            public void onTextChanged(CharSequence s) {
                // Below 5 characters the text is red, empty included, for example "1234" is red
                // and "12345" is normal, even though save lets an empty QQ through.
                if(s.length()>=5)
                    et_qq.setTextColor(ViewEffects.getColor(UserInfoEditActivity.this, R.color.textMain));
                else
                    et_qq.setTextColor(ViewEffects.getColor(UserInfoEditActivity.this, R.color.textRed));
            }
        });

        // Both boxes start with a line-coloured stroke; initData and onClick then fill only the
        // chosen one.
        ViewEffects.setStrokeBackground(v_sex_boy, dipToPixel(1), dipToPixel(5), ViewEffects.getColor(this, R.color.line));
        ViewEffects.setStrokeBackground(v_sex_girl, dipToPixel(1), dipToPixel(5), ViewEffects.getColor(this, R.color.line));
    }

    /**
     * Returns true on the first difference it finds: a pending avatar key, upv.isUp() returning
     * true, or any field that differs from the saved UserConfig value, sex included.
     */
    private boolean isChangeData() {
        if (
                !AvatarPath.equals("") ||
                        upv.isUp() ||
                        !UserConfig.getNickName().equals(getText(et_nickname)) ||
                        !UserConfig.getReserved2().equals(Sex) ||
                        !UserConfig.getMail().equals(getText(et_mail)) ||
                        !UserConfig.getWeChat().equals(getText(et_we_chat)) ||
                        !UserConfig.getQq().equals(getText(et_qq))
                ) {
            return true;
        }
        return false;
    }

    /**
     * The label names the same three views that the switch below handles.
     */
    @MethodLabel(label = "avatarv,ll_sex_boy,ll_sex_girl")
    private void onClick(View view) {
        switch (view.getId()) {
            case R.id.avatarv:
                // The picker opens only once storage read permission is granted, and it is limited
                // to one photo. Its result comes back under Code_GetPhoto; a denial just shows a
                // message.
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
                        startActivity(PhotoActivity.class, bundle, Code_GetPhoto);
                    }
                });
                break;
            // Each sex case resets the other box to its stroke and fills this one, so at most one
            // box looks selected.
            case R.id.ll_sex_boy:
                ViewEffects.setStrokeBackground(v_sex_girl, dipToPixel(1), dipToPixel(5), ViewEffects.getColor(this, R.color.line));
                ViewEffects.setRoundedBackground(v_sex_boy, dipToPixel(5), 0xFFffc21d);
                Sex = "男";
                break;
            case R.id.ll_sex_girl:
                ViewEffects.setStrokeBackground(v_sex_boy, dipToPixel(1), dipToPixel(5), ViewEffects.getColor(this, R.color.line));
                ViewEffects.setRoundedBackground(v_sex_girl, dipToPixel(5), 0xFFffc21d);
                Sex = "女";
                break;
        }
    }

    /**
     * Checks run in order and the first failure shows its message and returns. The nickname length
     * uses the text as typed, so "a" and any 11-character name are rejected. Mail is checked only
     * when it is not empty, QQ rejects 1 to 4 characters but allows empty, and WeChat is not
     * checked.
     */
    private void save() {
        int len = getText(et_nickname).length();
        if (len < 2 || len > 10) {
            showMessage("请输入2-10位字符的昵称");
            return;
        }
        if (Sex.equals("")) {
            showMessage("请输选择性别");
            return;
        }
        String mail = getText(et_mail).trim();
        if (mail.length() != 0 && !TextUtil.isEmail(mail)) {
            showMessage("请输入正确的邮箱地址");
            return;
        }
        String wechat = getText(et_we_chat).trim();
        String qq = getText(et_qq).trim();
        if(qq.length()!=0&&qq.length()<5){
            showMessage("请输入正确的QQ号");
            return;
        }
        // The lock-screen loader stays up until either callback hides it. On success the screen
        // closes; otherwise the message from the result is shown and the user can edit and retry.
        showLockScreenLoad();
        UserInfoEditModel.updateProfile(AvatarPath, getText(et_nickname), Sex, mail, wechat, qq, new ProfileUpdater.ProfileListener() {
            @Override
            public boolean onError(int code) {
                hideLockScreenLoad();
                return true;
            }

            @Override
            public void onResult(boolean state, String msg) {
                hideLockScreenLoad();
                if (state) {
                    finish();
                } else {
                    showMessage(msg);
                }
            }
        });
    }

    @Override
    protected Object getRootView() {
        return R.layout.activity_user_info_edit;
    }

    @Override
    protected View getTitleView() {
        // The title's right button runs save through a ThrottledClickListener.
        TitleView title = new TitleView(this);
        title.setTitle("编辑个人信息");
        title.showRightButton("保存", new ThrottledClickListener() {
            @Override
            public void onClick(View v, long currTime) {
                save();
            }
        });
        return title;
    }

    /**
     * Static, so every instance of this activity shares it. It is set just before the crop starts
     * and read when the crop result arrives; the null check skips a crop result that has no path
     * set.
     */
    private static String CropPath;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Code_GetPhoto && resultCode == RESULT_OK) {
            try {
                // The picker returns a JSON array string under "path", and only the first entry is
                // used. If parsing fails the stack trace is printed and no crop starts.
                List photos = TextUtil.jsonArrayToMapList(new JSONArray(data.getExtras().getString("path")));
                FileUtils.makeDirs(Application.uploadPath);
                // The crop file name comes from the SHA-256 of the picked photo's path, so picking
                // the same photo again reuses and overwrites the same file under uploadPath.
                CropPath = Application.uploadPath + "/" + Sha256Util.sha256(((KeyValueMap) photos.get(0)).getString("path", "").getBytes()) + ".jpg";
                // Let the system crop screen produce a square 480x480 JPEG at CropPath
                Intent intent = new Intent("com.android.camera.action.CROP");
                intent.setDataAndType(MediaPathUtil.getImageUriByPath(this, ((KeyValueMap) photos.get(0)).getString("path", "")), "image/*");
                intent.putExtra("crop", "true");
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("outputX", 480);
                intent.putExtra("outputY", 480);
                intent.putExtra("scale", true);
                intent.putExtra("scaleUpIfNeeded", true);
                Uri uri = Uri.fromFile(new File(CropPath));
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                intent.putExtra("return-data", false);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.name());
                intent.putExtra("noFaceDetection", true);
                startActivityForResult(intent, Code_Crop);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (requestCode == Code_Crop && resultCode == RESULT_OK && CropPath != null) {
            // Compression runs as a TaskRunner task on its serial executor with CropPath as its
            // parameter; the result comes back to the listener through sendMessage.
            TaskRunner runner = new TaskRunner();
            runner.setExecutor(TaskRunner.serialExecutor);
            runner.setTask(new TaskRunner.Task() {
                @Override
                public void onTask(TaskRunner runner, Object param) {
                    String p = (String) param;
                    // Source and destination are the same path, so the cropped file is replaced by
                    // its compressed form. A null message marks failure, and the listener then
                    // shows an error instead of uploading.
                    if (BitmapUtils.compressImage(480, p, p)) {
                        runner.sendMessage(p);
                    } else {
                        runner.sendMessage(null);
                    }
                }
            }).setMessageListener(new TaskRunner.MessageListener() {
                @Override
                public void onMessage(TaskRunner runner, Object msg) {
                    if (msg == null) {
                        showMessage("上传图片失败。");
                    } else {
                        upAvatar((String) msg);
                    }
                }
            }).start(CropPath);
        }
    }

    /**
     * The local file is shown at once, before the upload ends. On success only the object key is
     * kept. On failure the key is cleared, the old avatar is restored, and a non-cancelable sheet
     * offers to give up or to retry, which calls upAvatar again with the same path.
     */
    private void upAvatar(final String path) {
        avatarv.imgv_avatar.setUrl(path).load();
        upv.up(path, new OssTools.OnUpListener() {
            @Override
            public void onSuccess(String path) {
                AvatarPath = OssTools.getObjectKey(new File(path).getName());
            }

            @Override
            public void onError(final String path) {
                AvatarPath = "";
                avatarv.setUrl(UserConfig.getAvatar());
                dialogv_up.setCancelable(false);
                dialogv_up.setTitle(null);
                dialogv_up.setMessage("头像上传失败。");
                dialogv_up.clearCancelActions().addCancelAction("取消", ViewEffects.getColor(UserInfoEditActivity.this, R.color.textHint), new ThrottledClickListener() {
                    @Override
                    public void onClick(View v, long currTime) {
                        dialogv_up.dismiss();
                    }
                }).addCancelAction("重新上传", new ThrottledClickListener() {
                    @Override
                    public void onClick(View v, long currTime) {
                        dialogv_up.dismiss();
                        upAvatar(path);
                    }
                }).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Open sheets are dismissed first, then unsaved edits raise the save prompt, and only a
        // screen with no changes takes the normal back action.
        if (dialogv != null && dialogv.isShown()) {
            dialogv.dismiss();
        } else if (dialogv_up != null && dialogv_up.isShown()) {
            dialogv_up.dismiss();
        } else if (isChangeData()) {
            dialogv.setTitle(null);
            dialogv.setMessage("已经修改了信息，是否保存信息？");
            dialogv.clearCancelActions().addCancelAction("退出", ViewEffects.getColor(this, R.color.textHint), new ThrottledClickListener() {
                @Override
                public void onClick(View v, long currTime) {
                    dialogv.dismiss();
                    finish();
                }
            }).addCancelAction("保存", new ThrottledClickListener() {
                @Override
                public void onClick(View v, long currTime) {
                    dialogv.dismiss();
                    // If validation fails here, the prompt is already gone and the screen stays
                    // open with the validation message.
                    UserInfoEditActivity.this.save();
                }
            });
            dialogv.show();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binding must come first because initView and initData both use the bound views.
        ViewInjector.bindActivity(this);
        initView();
        initData();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The null check covers upv never having been bound; otherwise upv is asked to cancel when
        // the activity is destroyed.
        if (upv != null) {
            upv.cancel();
        }
    }
}
