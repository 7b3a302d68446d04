/*
 * Implements a photo-picking screen with three layers: a three-column grid of images from a
 * PhotoPicker model, a directory list that slides up to filter the grid, and a full-screen gallery
 * overlay for previewing and checking images. onCreate reads the intent extras, then initView
 * wires both lists and the initial button states, and initData starts the asynchronous load. The
 * load callback sizes the directory list and shows all images. The ShowDir, ShowGallery,
 * FullScreen and DirectoryPosition fields carry shared state between listeners, and onBackPressed
 * uses them to close the innermost open layer first. Submitting returns every checked image as a
 * JSON array in the "path" result extra.
 */
package photo.view.photo;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.app.Activity;
import breeze.app.ThrottledClickListener;
import breeze.data.KeyValueMap;
import breeze.task.TaskRunner;
import breeze.util.TextUtil;
import breeze.util.ViewEffects;
import breeze.util.ViewInjector;
import breeze.view.GalleryView;
import breeze.view.ImageView;
import breeze.view.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.obtebex.library.photo.R;

import photo.picker.PhotoPicker;
import photo.view.photo.item.DirItem;
import photo.view.photo.item.ImgItem;

public class PhotoActivity extends Activity
{
    /**
     * Holds the loaded images, folders, current filter list and check state; every adapter,
     * listener and the submit handler read from this one model.
     */
    private PhotoPicker PhotoModel    = new PhotoPicker();
    /**
     * True while the directory list is slid up; showDir sets it and hideDir clears it. The
     * background touch listener and the back key both check it.
     */
    private boolean     ShowDir       = false;
    /**
     * Set by showGallery and cleared by hideGallery, so the back key can close the gallery
     * overlay.
     */
    private boolean     ShowGallery   = false;
    /**
     * True when a tap on a gallery image has slid the gallery top and bottom bars off screen; the
     * first back press only brings them back.
     */
    private boolean     FullScreen    = false;
    /**
     * Index of the chosen row in the directory list. Row 0 is the all-images entry, which also
     * puts the camera cell at grid slot 0, so grid positions are shifted by one only when this is
     * 0.
     */
    private int DirectoryPosition;

    /**
     * Taken from the "original" extra; the gallery shows the per-image original toggle only when
     * this is true and the shown image is checked.
     */
    private boolean Original  = false;

    @FieldIndices
    RelativeLayout rl_root, rl_top, rl_middle, rl_gallery_root, rl_bottom, rl_gallery_top, rl_gallery_bottom;
    @FieldIndices
    LinearLayout ll_original; // 原始图片

    @FieldIndices
    ImageView imgv_original, imgv_gallery_check; // 原始图片，画廊选择

    @FieldIndices
    RecyclerView rv, rv_directory;

    @FieldIndices
    TextView textv_title, textv_directory_tab, textv_gallery_title, textv_submit, textv_gallery_submit; // 标题;选中相册链接；标题，提交，画廊提交

    @FieldIndices
    TextView textv_preview; // 预览

    @FieldIndices
    TextView textv_original; // 原文件

    @FieldIndices
    LinearLayout ll_directory_tab; // 选中相册链接；

    @FieldIndices
    View v_directory_background, v_back, v_gallery_back;

    @FieldIndices
    GalleryView gv;

    /**
     * Set from a string resource in onCreate. It is the label for directory row 0 and the title
     * when all images are shown.
     */
    private String AllImg;
    /**
     * Built once in onCreate from maxCount, so it reflects the limit as it stood then. Shown
     * whenever checkItem refuses a check.
     */
    private String CheckError; // 错误信息
    /**
     * Replaced by the "submit" extra when present. onCheck prefixes it with a counter in
     * multi-select mode.
     */
    private String Submit = "确定";


    /**
     * Request code passed to imageCapture and matched in onActivityResult to reload after a new
     * photo.
     */
    private static final int Code_TakePicture = 77;


    /**
     * Fades the dimming background to transparent and animates the list back down to a
     * translationY of rl_middle's height minus its top padding. The background stays VISIBLE at
     * alpha 0, so clearing ShowDir is what stops it from consuming touches.
     */
    private void hideDir()
    {
        ShowDir = false;
        v_directory_background.animate().alpha(0).setDuration(300).start();
        rv_directory.animate().translationY(rl_middle.getHeight() - rl_middle.getPaddingTop()).setDuration(300).start();
    }

    /**
     * Hides the overlay and detaches the gallery adapter. It also restores rl_root to full
     * opacity, because showGallery sets it to 0.
     */
    private void hideGallery()
    {
        ShowGallery = false;
        rl_gallery_root.setVisibility(View.GONE);
        gv.setAdapter(null);
        rl_root.setAlpha(1);
    }

    /**
     * Called from onCreate and again after a successful camera capture, so a new photo appears in
     * the lists. Each call registers a new load listener and check listener on the model.
     */
    private void initData()
    {
        PhotoModel.load(this, new TaskRunner.MessageListener()
        {
            @Override
            public void onMessage(TaskRunner task, Object o)
            {
                // Directory list height is one 100dp row per folder plus the all-images row,
                // capped at three rows. Examples: 1 folder gives 2 rows (200dp), 2 folders give 3
                // rows, and 5 folders are capped at 3 rows (300dp).
                int dsize = PhotoModel.folders.size();
                if (dsize < 3)
                {
                    dsize++;
                }
                else
                {
                    dsize = 3;
                }
                ViewEffects.setSize(rv_directory, rv_directory.getWidth(), dsize * dipToPixel(100));
                rv_directory.notifyDataSetChanged();

                // After each load the grid returns to the all-images view with a null directory
                // path.
                showImg(AllImg, null);
            }
        });

        // Receives the number of checked images after each change and updates both submit buttons
        // and the preview button to match.
        PhotoModel.setCheckListener(new PhotoPicker.OnCheckListener()
        {
            @Override
            public void onCheck(int size)
            {
                if (size > 0)
                {
                    // A negative maxCount is shown as "n". The counter appears only when more than
                    // one image may be checked; for example, maxCount 9 with 2 checked gives
                    // "(2/9) " followed by Submit.
                    String max = PhotoModel.maxCount < 0 ? "n" : String.valueOf(PhotoModel.maxCount);
                    String submit = (PhotoModel.maxCount > 1 ? "(" + size + "/" + max + ") " : "") + Submit;

                    textv_submit.setAlpha(1);
                    textv_submit.setEnabled(true);
                    textv_submit.setText(submit);

                    textv_gallery_submit.setAlpha(1);
                    textv_gallery_submit.setEnabled(true);
                    textv_gallery_submit.setText(submit);

                    textv_preview.setAlpha(1);
                    textv_preview.setEnabled(true);
                }
                else
                {
                    // With nothing checked, both submit buttons and the preview button are dimmed
                    // to 0.4, disabled, and given the bare label.
                    textv_submit.setAlpha(0.4f);
                    textv_submit.setEnabled(false);
                    textv_submit.setText(Submit);

                    textv_gallery_submit.setAlpha(0.4f);
                    textv_gallery_submit.setEnabled(false);
                    textv_gallery_submit.setText(Submit);

                    textv_preview.setAlpha(0.4f);
                    textv_preview.setEnabled(false);
                }
            }
        });
    }

    /**
     * Needs the injected views from onCreate and runs before initData, so both adapters exist
     * before the load callback notifies them.
     */
    private void initView()
    {
        init_rv();
        init_rv_directory();

        ViewEffects.attachFocusEffectWithColor(v_back, 0, 0x10ffffff);
        ViewEffects.attachFocusEffectWithColor(v_gallery_back, 0, 0x10ffffff);

        // The starting state matches onCheck's empty branch, because nothing is checked before
        // loading.
        textv_submit.setAlpha(0.4f);
        textv_submit.setEnabled(false);
        textv_submit.setText(Submit);
        ViewEffects.attachFocusEffectWithColor(textv_submit, 0, 0x10ffffff);

        textv_gallery_submit.setAlpha(0.4f);
        textv_gallery_submit.setEnabled(false);
        textv_gallery_submit.setText(Submit);
        ViewEffects.attachFocusEffectWithColor(textv_gallery_submit, 0, 0x10ffffff);

        ViewEffects.attachFocusEffectWithColor(imgv_gallery_check, 0, 0x10ffffff);
        ViewEffects.attachFocusEffectWithColor(ll_original, 0, 0x10ffffff);
        ViewEffects.attachFocusEffectWithColor(ll_directory_tab, 0, 0x10ffffff);

        textv_preview.setAlpha(0.4f);
        textv_preview.setEnabled(false);
        ViewEffects.attachFocusEffectWithColor(textv_preview, 0, 0x10ffffff);

        // The background is made visible at alpha 0 instead of being hidden, so its touch
        // listener, gated by ShowDir, decides whether touches are consumed.
        v_directory_background.setAlpha(0);
        v_directory_background.setVisibility(View.VISIBLE);
        v_directory_background.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                boolean consume = false;
                // Only a down press while the list is shown closes it and consumes the touch.
                // Otherwise the listener returns false and touches reach the views underneath.
                if (ShowDir && event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    consume = true;
                    hideDir();
                }
                return consume;
            }
        });

        // Returning true swallows every touch on the gallery overlay, so taps do not fall through
        // to the grid beneath it.
        rl_gallery_root.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                return true;
            }
        });

        // A maxCount of 0 is view-only mode: preview, both submit buttons and the gallery check
        // are hidden, and the directory tab loses its margin.
        if (PhotoModel.maxCount == 0)
        {
            textv_preview.setVisibility(View.GONE);
            textv_submit.setVisibility(View.GONE);
            textv_gallery_submit.setVisibility(View.GONE);
            imgv_gallery_check.setVisibility(View.GONE);
            ViewEffects.setMargins(ll_directory_tab, 0, 0, 0, 0);
        }
        else
        {
            textv_preview.setVisibility(View.VISIBLE);
            textv_submit.setVisibility(View.VISIBLE);
            textv_gallery_submit.setVisibility(View.VISIBLE);
            imgv_gallery_check.setVisibility(View.VISIBLE);
            // Gives the directory tab a 90dp margin while the selection controls are visible.
            ViewEffects.setMargins(ll_directory_tab, 0, 0, dipToPixel(90), 0);
            // Any maxCount of 1 or below other than 0, including negative values, takes this
            // branch. It hides the grid check marks, submit and preview, and keeps the gallery
            // bottom bar only when the "original" extra is true.
            if (PhotoModel.maxCount <= 1)
            {
                textv_submit.setVisibility(View.GONE);
                textv_preview.setVisibility(View.GONE);
                imgv_gallery_check.setVisibility(View.GONE);
                if (!(getIntent().getBooleanExtra("original", false)))
                {
                    rl_gallery_bottom.setVisibility(View.GONE);
                }
            }
            else
            {
                rl_gallery_bottom.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Lays the grid out in three columns; item count and binding both depend on DirectoryPosition
     * and the model's currentImages.
     */
    private void init_rv()
    {
        rv.setLayoutManagerGrid(3);

        rv.setGetItemCount(new RecyclerView.ItemCountProvider()
        {
            @Override
            public int getItemCount()
            {
                // Returns 0 before the first load; otherwise the filtered image count plus one
                // camera cell when the all-images row is selected.
                return PhotoModel.currentImages == null ? 0 : PhotoModel.currentImages.size() + (DirectoryPosition == 0 ? 1 : 0);
            }
        });

        rv.setGetView(new RecyclerView.ItemViewRenderer()
        {
            @Override
            public void getView(Context context, RelativeLayout v, final int position)
            {
                final ImgItem imgItem;
                // Reuses the ImgItem cached in the container's tag. Otherwise it clears the
                // container, builds a new item and sizes it once.
                if (v.getTag() == null || !(v.getTag() instanceof ImgItem))
                {
                    v.removeAllViews();
                    v.setTag(null);

                    imgItem = new ImgItem(context);
                    v.setTag(imgItem);
                    v.addView(imgItem.rl_root);

                    // Each cell is a third of the display width, and the image is 2dp smaller,
                    // leaving a gap. Example: 1080px at density 3 gives a 360px cell and a 354px
                    // image.
                    int cellSize = getDisplayWidth() / 3;
                    ViewEffects.setSize(imgItem.rl_root, cellSize, cellSize);

                    int imageSize = cellSize - dipToPixel(2);
                    // recycle() is called and alpha and background are reset on both paths before
                    // the cell is bound to a new position.
                    imgItem.imgv.recycle().setAlpha(1);
                    imgItem.imgv.setBackgroundColor(0xff222222);
                    ViewEffects.setSize(imgItem.imgv, imageSize, imageSize);
                }
                else
                {
                    imgItem = (ImgItem) v.getTag();
                    imgItem.imgv.recycle().setAlpha(1);
                    imgItem.imgv.setBackgroundColor(0xff222222);
                }
                // Cancels any running fade on the check background, so an animation started for a
                // previous position cannot overwrite the alpha set below.
                imgItem.v_check_bg.animate().cancel();

                // The camera cell exists only in the all-images view, at slot 0.
                if (DirectoryPosition == 0 && position == 0)
                {
                    int padd = dipToPixel(20);
                    imgItem.imgv.setPadding(padd, padd, padd, padd * 2);
                    imgItem.imgv.setImageResource(R.drawable.photo_ic_camera);
                    imgItem.imgv.setOnClickListener(new ThrottledClickListener()
                    {
                        @Override
                        public void onClick(View view, long currTime)
                        {
                            // Asks for camera and storage permission. On grant it starts a capture
                            // with Code_TakePicture; on refusal it shows a message.
                            permissions(new String[]{android.Manifest.permission.CAMERA, android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, new PermissionCallback()
                            {
                                @Override
                                public void onError()
                                {
                                    showMessage(getString(R.string.no_permission_camera));
                                }

                                @Override
                                public void onPermission()
                                {
                                    imageCapture(Code_TakePicture);
                                }
                            });
                        }
                    });

                    // Clears check visuals left over if this container last showed an image.
                    imgItem.v_check_bg.setAlpha(0);
                    imgItem.imgv_check.setImageBitmap(null);
                    imgItem.textv_photograph.setVisibility(View.VISIBLE);
                }
                else
                {
                    imgItem.imgv.setPadding(0, 0, 0, 0);
                    imgItem.textv_photograph.setVisibility(View.GONE);
                    imgItem.imgv_check.setVisibility(PhotoModel.maxCount <= 1 ? View.GONE : View.VISIBLE);

                    // Maps the grid position to a list index by skipping the camera cell; for
                    // example, position 1 in the all-images view reads image 0.
                    final KeyValueMap map = PhotoModel.currentImages.get(DirectoryPosition == 0 ? position - 1 : position);
                    // The checked overlay is drawn only when maxCount is not 1, matching
                    // single-select mode where the check icons are hidden.
                    if (map.getBoolean("check", false) && PhotoModel.maxCount != 1)
                    {
                        imgItem.v_check_bg.setAlpha(0.7f);
                        imgItem.imgv_check.setImageResource(R.drawable.photo_ic_check_1_1);
                    }
                    else
                    {
                        imgItem.v_check_bg.setAlpha(0);
                        imgItem.imgv_check.setImageResource(R.drawable.photo_ic_check_1_0);
                    }
                    imgItem.imgv_check.setAlpha(1);
                    imgItem.imgv_check.setOnClickListener(new ThrottledClickListener()
                    {
                        @Override
                        public void onClick(View view, long currTime)
                        {
                            // Toggles the check through the model. checkItem returning false means
                            // the check was refused, so the icon stays unchecked and CheckError is
                            // shown.
                            if (map.getBoolean("check", false))
                            {
                                PhotoModel.checkItem(map, false);
                                imgItem.v_check_bg.animate().alpha(0).setDuration(300).start();
                                imgItem.imgv_check.setImageResource(R.drawable.photo_ic_check_1_0);
                            }
                            else
                            {
                                if (PhotoModel.checkItem(map, true))
                                {
                                    imgItem.v_check_bg.animate().alpha(0.7f).setDuration(300).start();
                                    imgItem.imgv_check.setImageResource(R.drawable.photo_ic_check_1_1);
                                }
                                else
                                {
                                    PhotoActivity.this.showMessage(CheckError);
                                }
                            }
                        }
                    });
                    // Loads the image from its "Image_Path", cropped to a square.
                    imgItem.imgv.setCropToSquare(true).setUrl(map.getString("Image_Path", "")).load();
                    imgItem.imgv.setOnClickListener(new ThrottledClickListener()
                    {
                        @Override
                        public void onClick(View view, long currTime)
                        {
                            // Opens the gallery at this image's index in the current list, again
                            // subtracting one for the camera cell.
                            String[] items = PhotoModel.getSelectedPaths(false);
                            int index = DirectoryPosition == 0 ? position - 1 : position;
                            showGallery(items, index);
                        }
                    });
                }
            }
        });
        rv.setAdapter();
    }

    /**
     * Starts the list at the display height, below the visible area, until showDir moves it.
     */
    private void init_rv_directory()
    {
        rv_directory.setY(getDisplayHeight());
        rv_directory.setLayoutManagerLinear();

        rv_directory.setGetItemCount(new RecyclerView.ItemCountProvider()
        {
            @Override
            public int getItemCount()
            {
                // Shows no rows until both lists are loaded and at least one folder exists.
                // Otherwise it shows one row per folder plus the leading all-images row.
                return PhotoModel.folders == null || PhotoModel.images == null || PhotoModel.folders.size() == 0 ? 0 : PhotoModel.folders.size() + 1;
            }
        });

        rv_directory.setGetView(new RecyclerView.ItemViewRenderer()
        {
            @Override
            public void getView(Context context, RelativeLayout v, final int position)
            {
                DirItem dirItem;
                String path, name, size;
                // Reuses a cached DirItem. A reused row has its focus effect removed first,
                // because every bind attaches one again at the end.
                if (v.getTag() == null || !(v.getTag() instanceof DirItem))
                {
                    v.removeAllViews();
                    v.setTag(null);

                    dirItem = new DirItem(context);
                    v.setTag(dirItem);
                    v.addView(dirItem.rl_root);
                }
                else
                {
                    dirItem = (DirItem) v.getTag();
                    ViewEffects.removeFocusEffect(dirItem.rl_root);
                }

                // Row 0 uses the first image of the full list as its thumbnail and the full image
                // count as its size.
                if (position == 0)
                {
                    KeyValueMap map = PhotoModel.images.get(0);
                    path = map.getString("Image_Path", "");
                    name = AllImg;
                    size = String.valueOf(PhotoModel.images.size());

                    dirItem.rl_root.setOnClickListener(new ThrottledClickListener()
                    {
                        @Override
                        public void onClick(View view, long currTime)
                        {
                            // DirectoryPosition is set before showImg so that the grid's count,
                            // camera offset and the directory check mark all reflect the new
                            // choice when the lists are notified.
                            DirectoryPosition = 0;
                            showImg(AllImg, null);
                        }
                    });
                }
                else
                {
                    final KeyValueMap map = PhotoModel.folders.get(position - 1);

                    path = map.getString("Image_Path", "");
                    name = map.getString("Image_DirectoryName", "");
                    size = map.getString("Image_DirectorySize", "");

                    dirItem.rl_root.setOnClickListener(new ThrottledClickListener()
                    {
                        @Override
                        public void onClick(View view, long currTime)
                        {
                            // Folder rows store their own row index, so the grid has no camera
                            // cell and uses unshifted positions.
                            DirectoryPosition = position;
                            showImg(map.getString("Image_DirectoryName", ""), map.getString("Image_DirectoryPath", ""));
                        }
                    });
                }

                dirItem.imgv.setCropToSquare(true).setUrl(path).load();
                dirItem.textv_name.setText(name);
                dirItem.textv_size.setText(size);
                // Only the row matching DirectoryPosition shows the check mark; showImg notifies
                // this list, so the mark moves.
                dirItem.v_check.setVisibility(DirectoryPosition == position ? View.VISIBLE : View.GONE);

                ViewEffects.attachFocusEffectWithColor(dirItem.rl_root, 0, 0x10ffffff);
            }
        });
        rv_directory.setAdapter();
    }

    /**
     * The label lists the views routed to this handler, which tells them apart by comparing the
     * view itself.
     */
    @MethodLabel(label = "v_back,v_gallery_back,textv_submit,textv_gallery_submit,ll_directory_tab,textv_preview")
    private void onClick(View v)
    {
        if (v == v_back)
        {
            finish();
        }
        else if (v == v_gallery_back)
        {
            hideGallery();
        }
        else if (v == textv_submit || v == textv_gallery_submit)
        {
            // Scans the full image list, not just the current folder, so checks made in any folder
            // are submitted. Each entry copies the path and the "original" flag.
            List<KeyValueMap> list = new ArrayList<>();
            KeyValueMap selMap;
            for (KeyValueMap map : PhotoModel.images)
            {
                if (map.getBoolean("check", false))
                {
                    selMap = new KeyValueMap();
                    selMap.put("path", map.getString("Image_Path", ""));
                    selMap.put("original", map.getBoolean("original", false));
                    list.add(selMap);
                }
            }

            Intent intent = new Intent();
            // The selection is returned with RESULT_OK as a JSON array string under "path".
            intent.putExtra("path", TextUtil.mapListToJsonArray(list).toString());
            finish(RESULT_OK, intent);
        }
        else if (v == ll_directory_tab)
        {
            if (ShowDir)
            {
                hideDir();
            }
            else
            {
                showDir();
            }
        }
        else if (v == textv_preview)
        {
            // Preview opens the gallery at its first page over getSelectedPaths(true).
            showGallery(PhotoModel.getSelectedPaths(true), 0);
        }
    }

    /**
     * Moves the list to the bottom of rl_middle's content area if it is anywhere else; on first
     * use it is still at the display height. It then slides the list up by its own height while
     * the background fades to 0.7.
     */
    private void showDir()
    {
        ShowDir = true;
        int y = rl_middle.getHeight() - rl_middle.getPaddingTop();
        if (rv_directory.getY() != y)
        {
            rv_directory.setY(y);
        }
        v_directory_background.animate().alpha(0.7f).setDuration(300).start();
        rv_directory.animate().translationYBy(-rv_directory.getHeight()).setDuration(300).start();
    }

    /**
     * The overlay is disabled until the zoom-in animation ends, and its listener then enables it.
     */
    private void showGallery(String[] paths, int current)
    {
        ShowGallery = true;
        rl_gallery_root.setEnabled(false);
        rl_gallery_root.setVisibility(View.VISIBLE);

        gv.setZoomable(true);
        gv.setPageMargin(dipToPixel(10));
        gv.setPeekWidth(dipToPixel(40));

        // The gallery fades in from 0 and grows from 75% to full size over 250ms with
        // deceleration.
        gv.setAlpha(0);
        gv.setScaleX(0.75f);
        gv.setScaleY(0.75f);
        gv.animate().setListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation)
            {
            }

            @Override
            public void onAnimationEnd(Animator animation)
            {
                rl_gallery_root.setEnabled(true);
            }

            @Override
            public void onAnimationCancel(Animator animation)
            {
            }

            @Override
            public void onAnimationRepeat(Animator animation)
            {
            }
        }).setInterpolator(new DecelerateInterpolator()).alpha(1).scaleX(1).scaleY(1).setDuration(250).start();
        gv.setInitListener(new GalleryView.OnImageInitListener()
        {
            @Override
            public void onInit(ImageView v, int position)
            {
                // Each tap on an image toggles full-screen mode, sliding the top bar up and the
                // bottom bar down by their own heights, or back to 0.
                v.setClickListener(new ImageView.OnImageClickListener()
                {
                    @Override
                    public void onClick(ImageView imageView)
                    {
                        if (!FullScreen)
                        {
                            FullScreen = true;
                            rl_gallery_top.animate().translationY(-rl_gallery_top.getHeight()).setDuration(200).start();
                            rl_gallery_bottom.animate().translationY(rl_gallery_bottom.getHeight()).setDuration(200).start();
                        }
                        else
                        {
                            FullScreen = false;
                            rl_gallery_top.animate().translationY(0).setDuration(200).start();
                            rl_gallery_bottom.animate().translationY(0).setDuration(200).start();
                        }
                    }

                    @Override
                    public void onDown(ImageView imageView)
                    {
                    }
                });
            }
        });

        gv.setPageListener(new GalleryView.OnPageSelectedListener()
        {
            @Override
            public void onPageSelected(final int position)
            {
                // Page state comes from the model's selectedImages at the page index. In
                // single-select mode the model is reset and only the shown image is checked, so
                // swiping itself chooses the image.
                final KeyValueMap map = PhotoModel.selectedImages.get(position);
                if (PhotoModel.maxCount == 1)
                {
                    PhotoModel.reset();
                    PhotoModel.checkItem(map, true);
                }

                textv_gallery_title.setText(map.getString("Image_Name", ""));
                imgv_gallery_check.setImageResource(map.getBoolean("check", false) ? R.drawable.photo_ic_check_1_1 : R.drawable.photo_ic_check_1_0);
                imgv_gallery_check.setOnClickListener(new ThrottledClickListener()
                {
                    @Override
                    public void onClick(View view, long currTime)
                    {
                        if (map.getBoolean("check", false))
                        {
                            PhotoModel.checkItem(map, false);
                            imgv_gallery_check.setImageResource(R.drawable.photo_ic_check_1_0);
                        }
                        else
                        {
                            if (PhotoModel.checkItem(map, true))
                            {
                                imgv_gallery_check.setImageResource(R.drawable.photo_ic_check_1_1);
                            }
                            else
                            {
                                PhotoActivity.this.showMessage(CheckError);
                            }
                        }

                        // Re-runs the page handler for the same page to refresh the check icon and
                        // the original toggle, then refreshes the grid so its check marks match.
                        onPageSelected(position);
                        rv.notifyDataSetChanged();
                    }
                });

                // The original toggle is shown only when enabled by the extra and the current
                // image is checked. It writes the "original" flag into the image's map, and submit
                // copies that flag.
                if (Original && map.getBoolean("check", false))
                {
                    ll_original.setVisibility(View.VISIBLE);
                    if (map.getBoolean("original", false))
                    {
                        imgv_original.setImageResource(R.drawable.photo_ic_check_0_1);
                        textv_original.setTextColor(0xff4f9eff);
                    }
                    else
                    {
                        imgv_original.setImageResource(R.drawable.photo_ic_check_0_0);
                        textv_original.setTextColor(0xff666666);
                    }
                    ll_original.setOnClickListener(new ThrottledClickListener()
                    {
                        @Override
                        public void onClick(View view, long currTime)
                        {
                            if (map.getBoolean("original", false))
                            {
                                map.put("original", false);
                                imgv_original.setImageResource(R.drawable.photo_ic_check_0_0);
                                textv_original.setTextColor(0xff666666);
                            }
                            else
                            {
                                map.put("original", true);
                                imgv_original.setImageResource(R.drawable.photo_ic_check_0_1);
                                textv_original.setTextColor(0xff4f9eff);
                            }
                        }
                    });
                }
                else
                {
                    ll_original.setVisibility(View.GONE);
                }
            }
        });
        // Items are set before selecting the start page; setPosition is told not to animate.
        gv.setItems(paths);
        gv.setPosition(current, false);
        // Hides the main content while the gallery is shown; hideGallery sets it back to 1.
        rl_root.setAlpha(0);
    }

    /**
     * Applies the directory filter, sets the tab and title text, refreshes both lists, scrolls the
     * grid to the top and closes the directory list. Used by the load callback and by the
     * directory rows.
     */
    private void showImg(String name, String path)
    {
        PhotoModel.filterByDirectory(path);
        textv_directory_tab.setText(name);
        textv_title.setText(name);
        rv_directory.notifyDataSetChanged();
        rv.notifyDataSetChanged();
        rv.scrollToTop();
        hideDir();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful capture with this request code reloads the lists; other results are
        // ignored.
        if (requestCode == Code_TakePicture && resultCode == RESULT_OK)
        {
            initData();
        }
    }

    @Override
    public void onBackPressed()
    {
        // Back closes the innermost layer first: full-screen bars, then the directory list, then
        // the gallery. Only when none is open does the screen close.
        if (FullScreen)
        {
            FullScreen = false;
            rl_gallery_top.animate().translationY(0).setDuration(200).start();
            rl_gallery_bottom.animate().translationY(0).setDuration(200).start();
        }
        else
        {
            if (ShowDir)
            {
                hideDir();
            }
            else if (ShowGallery)
            {
                hideGallery();
            }
            else
            {
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Fixes portrait orientation, then inflates the layout and binds the annotated fields,
        // which every later step uses.
        orientationPortrait();
        setStatusBarColor(0xff222222);
        setContentView(R.layout.photo_activity_mian);
        ViewInjector.bindActivity(this);

        if (getIntent().hasExtra("submit"))
        {
            Submit = getIntent().getStringExtra("submit");
        }
        if (getIntent().hasExtra("maxCheckSize"))
        {
            // Read only when the extra is present, so the default 9 applies only to a value that
            // is not an int. Without the extra, the model's own default applies.
            PhotoModel.maxCount = getIntent().getIntExtra("maxCheckSize", 9);
        }

        if (getIntent().hasExtra("original"))
        {
            Original = getIntent().getBooleanExtra("original", false);
        }

        // AllImg and CheckError must be set before initView and initData, because showImg and the
        // check listeners use them.
        AllImg = getString(R.string.all_img);
        CheckError = "最多选择" + PhotoModel.maxCount + "张图片";
        initView();
        initData();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels the load started by initData when the screen is destroyed.
        PhotoModel.cancelLoad();
    }
}
