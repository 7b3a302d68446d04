/*
 * Abstract dialog-fragment base that inflates a subclass layout once, binds its views through
 * ViewInjector and calls initWindow only on the first onCreateView. Each onCreateView adds a
 * global-layout listener on the activity window. That listener reports the soft keyboard opening
 * and closing through onLayout by comparing the visible frame height with the first one measured.
 * onDestroyView removes that listener and detaches the kept root view. Permission checks and
 * requests report through a stored listener, with runtime results arriving in
 * onRequestPermissionsResult. In the camera flow, imageCapture stores a target path in a static
 * field that getImageCapturePath() reads once and then clears.
 */
package breeze.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import breeze.util.DateFormatter;
import breeze.util.DisplayUtils;
import breeze.util.FileIoUtil;
import breeze.util.FileUtils;
import breeze.util.MediaPathUtil;
import breeze.util.ViewInjector;
import breeze.task.TaskRunner;
import breeze.view.ToastHelper;

/**
 * Fragment封装类
 */
public abstract class Fragment extends android.support.v7.app.AppCompatDialogFragment {
    /**
     * Inflated once and kept across view re-creation, so every onCreateView returns the same view
     * tree.
     */
    private View                               v_root; // 根布局
    /**
     * Reference to the listener added in onCreateView, kept so onDestroyView can remove exactly
     * that listener.
     */
    private ViewTreeObserver.OnGlobalLayoutListener    OnGlobalLayoutListener;
    /**
     * Set by permissions(String[], PermissionListener) and called when a result with the shared
     * request code comes back.
     */
    private PermissionListener                           OnPermissionListener;
    /**
     * Becomes true after the first onCreateView, so view binding and initWindow are not repeated
     * when the view is re-created.
     */
    private boolean                              CreateView;
    /**
     * Static, so it is shared by every Fragment instance: a path stored by one instance can be
     * read and cleared by another.
     */
    private static String                    ImageCapturePath; // 拍照保存路径

    /**
     * 获取activity
     */
    public Activity activity() {
        return (Activity) getActivity();
    }

    /**
     * 将dp转化到pixel
     */
    public int dipToPixel(int dpValue) {
        return DisplayUtils.dpToPx(dpValue,getActivity());
    }

    /**
     * 获取手机屏幕高度
     */
    public int getDisplayHeight() {
        return DisplayUtils.getScreenHeight(getActivity());
    }

    /**
     * 获取手机屏幕宽度
     */
    public int getDisplayWidth() {
        return DisplayUtils.getScreenWidth(getActivity());
    }

    /**
     * 获取拍照后的图片保存地址
     */
    public String getImageCapturePath() {
        String path = null;
        // Returns the pending path only if a file now exists there, and clears it either way, so a
        // second call returns null.
        if (ImageCapturePath != null) {
            path = FileUtils.exists(ImageCapturePath)? ImageCapturePath : null;
            ImageCapturePath = null;
        }
        return path;
    }

    /**
     * 获取一个可以拍照图片保存地址,保存于指定的路径,返回的地址格式为YYYY_MM_dd_HH_mm_随机数(0-100,000).jpg
     */
    public String getImageCapturePath(String directoryPath) {
        // Builds directoryPath/Y_M_d_H_m_N.jpg with N in 0..99999 from
        // (int)(Math.random()*100000). A name that already exists triggers another random draw
        // through recursion.
        long currTime = System.currentTimeMillis();
        StringBuilder name = new StringBuilder();
        name.append(directoryPath).append("/");
        // All five time parts come from the same currTime, so they describe one instant even if
        // the clock ticks over between calls.
        name.append(DateFormatter.formatYear(currTime)).append("_");
        name.append(DateFormatter.formatMonth(currTime)).append("_");
        name.append(DateFormatter.formatDay(currTime)).append("_");
        name.append(DateFormatter.formatHour(currTime)).append("_");
        name.append(DateFormatter.formatMinute(currTime)).append("_");
        name.append((int)(Math.random()*100*1000));
        name.append(".jpg");
        if (FileUtils.exists(name.toString())) {
            return getImageCapturePath(directoryPath);
        }
        return name.toString();
    }

    protected abstract int getLayoutId();

    /**
     * 获取当前设备及OpenGL支持的最大纹理尺寸
     */
    public int[] getMaxTextureSize() {
        return DisplayUtils.getMaxTextureSize();
    }

    /**
     * 获取特定id的颜色
     */
    public int getResourcesColor(int colorResId) {
        // Before API 23 the two-argument getColor(int, Theme) does not exist, so the
        // single-argument call is used there.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M) {
            return getResources().getColor(colorResId);
        }
        return getResources().getColor(colorResId,null);
    }

    /**
     * 获取特定id的资源大小
     */
    public float getResourcesDimension(int resourceId) {
        return getResources().getDimension(resourceId);
    }

    /**
     * 获取特定id的字符串
     */
    public String getResourcesString(int resourceId) {
        return getResources().getString(resourceId);
    }

    /**
     * 获取fragment根布局
     */
    public View getRootView() {
        return v_root;
    }

    /**
     * 获取状态栏高度
     */
    public int getStatusBarHeight() {
        return DisplayUtils.getStatusBarHeight(getActivity());
    }

    protected String getText(EditText editText){
        return editText.getText().toString();
    }

    protected String getText(TextView textView){
        return textView.getText().toString();
    }

    /**
     * 隐藏键盘
     */
    public void hideKeyBoard() {
        // The focused view's window token is needed to close the input method, so nothing happens
        // when no view has focus.
        if (getActivity().getCurrentFocus()!= null) {
            ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * 照相
     */
    public void imageCapture(int resultCode){
        // Creates the pictures directory, reserves an unused file name there, registers it with
        // MediaStore as a JPEG and asks the camera to write into the returned content URI; the
        // value passed in is used as the request code.
        String directory = MediaPathUtil.getPicturesDirectory();
        FileUtils.makeDirs(directory);
        // Kept in the static field so getImageCapturePath() can pick it up once the camera
        // returns.
        ImageCapturePath = getImageCapturePath(directory);
        ContentValues value = new ContentValues(2);
        value.put(MediaStore.Images.Media.DATA, ImageCapturePath);
        value.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT,getActivity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value));
        startActivityForResult(intent,resultCode);
    }

    protected abstract void initWindow();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent only on the first call; later calls reuse the kept view.
        if (v_root == null) {
            v_root = inflater.inflate(getLayoutId(), null);
        }
        //注册键盘光标监听器
        getActivity().getWindow().getDecorView().getRootView().getViewTreeObserver().addOnGlobalLayoutListener(OnGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            View             decorView;
            Rect             visible             = new Rect(); // 当前的可见区域
            // Set from the first frame with a positive size and used afterwards as the
            // keyboard-closed reference.
            int initialWidth     = -1; // 初始宽度
            int initialHeight    = -1; // 初始高度
            // Starting at -1 makes the first layout pass always count as a change.
            int lastWidth        = -1;
            int lastHeight       = -1;
            boolean          keyboardVisible = false;

            @Override
            public void onGlobalLayout() {
                if (decorView == null) {
                    decorView = getActivity().getWindow().getDecorView();
                }
                // Fills visible with the part of the window left uncovered by system bars or the
                // keyboard.
                decorView.getWindowVisibleDisplayFrame(visible);
                if (initialWidth <= 0 || initialHeight <= 0) {
                    initialWidth = visible.width();
                    initialHeight = visible.height();
                }
                int width = visible.width();
                int height = visible.height();
                boolean needCallback = false;
                if (width != lastWidth) {
                    lastWidth = width;
                    needCallback = true;
                }
                if (height != lastHeight) {
                    lastHeight = height;
                    needCallback = true;
                }
                // Layout passes that leave the size unchanged are ignored, so onLayout fires only
                // on open and close transitions.
                if (!needCallback) {
                    return;
                }
                // The keyboard counts as open while the visible height differs from the first.
                if (initialHeight != lastHeight && !keyboardVisible) {
                    // Example: initial height 1800 and the keyboard shrinks it to 1000, so
                    // onLayout(true, w, 1800, w, 1000) runs once; when the height returns to 1800,
                    // onLayout(false, ...) runs.
                    keyboardVisible = true;
                    Fragment.this.onLayout(keyboardVisible,initialWidth,initialHeight,lastWidth,lastHeight);
                } else if (initialHeight == lastHeight && keyboardVisible) {
                    keyboardVisible = false;
                    Fragment.this.onLayout(keyboardVisible,initialWidth,initialHeight,lastWidth,lastHeight);
                }
            }
        });
        // Reusing v_root keeps the fields bound on the first pass valid, so binding and initWindow
        // are not repeated.
        if (CreateView == false) {
            ViewInjector.bindView(getRootView(),this);
            initWindow();
        }
        CreateView = true;
        return v_root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A view can have only one parent, so the kept root is detached here so that it can be
        // attached to a new container when onCreateView returns it again.
        if (v_root != null && v_root.getParent() != null) {
            ((ViewGroup) v_root.getParent()).removeView(v_root);
        }
        // Before API 16 the removal method is named removeGlobalOnLayoutListener; from API 16 on
        // it is removeOnGlobalLayoutListener.
        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
            getActivity().getWindow().getDecorView().getRootView().getViewTreeObserver().removeGlobalOnLayoutListener(OnGlobalLayoutListener);
        } else {
            getActivity().getWindow().getDecorView().getRootView().getViewTreeObserver().removeOnGlobalLayoutListener(OnGlobalLayoutListener);
        }
    }

    /**
     * 当键盘激活打开或隐藏时该方法会被调用
     */
    protected void onLayout(boolean open,int initialWidth, int initialHeight, int currentWidth, int currentHeight) {

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == Activity.PermissionsRequestCode && OnPermissionListener != null) {
            boolean granted = grantResults.length > 0;
            // All results must be granted. An empty grantResults (the request was cancelled)
            // reports denied.
            for (int result : grantResults) {
                // Each result overwrites granted and the loop stops at the first denial; {GRANTED,
                // DENIED, GRANTED} ends with granted false.
                granted = result == PackageManager.PERMISSION_GRANTED;
                if (!granted) {
                    break;
                }
            }
            if (!granted) {
                OnPermissionListener.onPermissionDenied();
            } else {
                OnPermissionListener.onPermissionGranted();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * 请求权限
     * @param permissions 权限列表
     * @param listener 结果监听器
     */
    public void permissions(String[] permissions,PermissionListener listener) {
        // Stored before the check so that onRequestPermissionsResult can reach it if a runtime
        // request is made.
        OnPermissionListener = listener;
        PackageHelper helper = PackageHelper.create(getActivity());
        // When package info can't be read, the method returns without calling the listener.
        if (helper == null) {
            return;
        }
        boolean has = true;
        // An empty array leaves has true, so the listener is told that the permissions are
        // granted.
        for (String permission : permissions) {
            has = helper.hasPermission(permission);
            if (!has) {
                break;
            }
        }
        if (listener != null) {
            if (!has) {
                // Permissions cannot be requested at runtime before API 23, so a missing one is
                // reported as denied straight away.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                    requestPermissions(permissions,Activity.PermissionsRequestCode);
                } else {
                    listener.onPermissionDenied();
                }
            } else {
                listener.onPermissionGranted();
            }
        }
    }

    /**
     * 检查权限
     * @param permissions 权限数组
     * @return 是否全部拥有
     */
    public boolean permissions(String[] permissions) {
        // Returns false when package info can't be read; an empty array gives true.
        PackageHelper helper = PackageHelper.create(getActivity());
        if (helper == null) {
            return false;
        }
        boolean has = true;
        for (String permission : permissions) {
            has = helper.hasPermission(permission);
            if (!has) {
                break;
            }
        }
        return has;
    }

    /**
     * 保存图片到图片目录
     */
    public void saveImage(final String src, final Activity.SaveImageCallback listener) {
        // The target name is chosen on the calling thread; the copy runs on
        // TaskRunner.serialExecutor and its outcome comes back through sendMessage to the message
        // listener.
        final String target = getImageCapturePath(MediaPathUtil.getPicturesDirectory());
        new TaskRunner().setExecutor(TaskRunner.serialExecutor).setTask(new TaskRunner.Task() {
            @Override
            public void onTask(TaskRunner runner, Object data) {
                // The copy outcome travels as a Boolean and is unboxed again in onMessage.
                boolean result = FileIoUtil.writeStream(target,FileIoUtil.openInputStream(src));
                runner.sendMessage(result);
            }
        }).setMessageListener(new TaskRunner.MessageListener() {
            @Override
            public void onMessage(TaskRunner runner, Object data) {
                boolean result = (Boolean)data;
                if (result) {
                    // Only a successful copy is registered with MediaStore as a JPEG before the
                    // callback receives its path.
                    ContentValues value = new ContentValues(2);
                    value.put(MediaStore.Images.Media.DATA, target);
                    value.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                    activity().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, value);
                    if (listener != null) {
                        listener.onSucceed(target);
                    }
                } else {
                    if (listener != null) {
                        listener.onError();
                    }
                }
            }
        }).start();
    }

    /**
     * 切换键盘,当前输入法打开时调用即关闭,关闭时反之
     */
    public void shiftKeyBoard() {
        ((InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * 显示消息
     */
    public void showMessage(CharSequence msg) {
        ToastHelper.show(getActivity(),msg);
    }

    /**
     * 将一个对象转化为view
     * @param target 目标对象
     * @return view对象
     */
    @SuppressWarnings("unchecked")
    public <V extends View> V toView(Object target) {
        // Unchecked cast: because of erasure, a target that is not a V fails with
        // ClassCastException where the result is assigned, not here.
        return (V)target;
    }

    /**
     * Receives the outcome of permissions(String[], PermissionListener), either at once or after
     * the runtime request returns.
     */
    public interface PermissionListener {
        void onPermissionGranted();

        void onPermissionDenied();
    }
}
