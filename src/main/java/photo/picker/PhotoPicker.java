/*
 * Loads the device's images on a background TaskRunner, groups them into per-directory folder
 * entries with image counts, and keeps a filtered view plus check state for a selection screen.
 * The images list stays null until load's task has run, so reset, filterByDirectory and
 * getSelectedPaths must wait for its message. checkItem keeps checkedCount in step with each
 * entry's "check" flag, and getSelectedPaths reads those flags only from the current filtered
 * view.
 */
package photo.picker;

import android.content.Context;

import breeze.data.KeyValueMap;
import breeze.task.TaskRunner;
import breeze.util.MediaPathUtil;

import java.util.ArrayList;
import java.util.List;

public class PhotoPicker {
    private TaskRunner task;
    /**
     * Counts the entries whose "check" flag is true; only checkItem and reset change it.
     */
    private int checkedCount = 0;
    /**
     * A value of zero or below turns off the limit in checkItem.
     */
    public int maxCount = 9;

    public List<KeyValueMap> folders;
    public List<KeyValueMap> images;
    public List<KeyValueMap> currentImages;
    public List<KeyValueMap> selectedImages;

    /**
     * Clears both flags on every image and zeroes the count without calling the check listener.
     */
    public void reset() {
        checkedCount = 0;
        for (KeyValueMap km : images) {
            km.put("check", false);
            km.put("original", false);
        }
    }

    public void load(final Context context, TaskRunner.MessageListener listener) {
        task = new TaskRunner();
        task.setTask(new TaskRunner.Task() {
            @Override
            public void onTask(TaskRunner taskRunner, Object param) {
                folders = new ArrayList<>();
                images = MediaPathUtil.listImages(context, true);
                // Group images by directory, counting the images in each folder
                for (KeyValueMap km : images) {
                    String path = km.getString("Image_DirectoryPath", "");
                    KeyValueMap folder = null;
                    // Linear search of the folders found so far, so grouping costs images times
                    // distinct directories.
                    for (KeyValueMap f : folders) {
                        if (f.getString("Image_DirectoryPath", "").equals(path)) {
                            folder = f;
                            break;
                        }
                    }

                    if (folder == null) {
                        folder = new KeyValueMap<>();
                        // The folder entry takes its Image_Path from the first image listed in
                        // that directory.
                        folder.put("Image_Path", km.getString("Image_Path", ""));
                        folder.put("Image_DirectoryName", km.getString("Image_DirectoryName", ""));
                        folder.put("Image_DirectoryPath", km.getString("Image_DirectoryPath", ""));

                        folder.put("Image_DirectorySize", 1L);
                        folders.add(folder);
                    } else {
                        long count = folder.getLong("Image_DirectorySize", 0L);
                        count += 1;
                        folder.put("Image_DirectorySize", count);
                    }

                }

                // Runs on the worker before the message is sent, so currentImages already holds
                // every image when the listener hears of it.
                filterByDirectory(null);

                // The null message only signals completion; listeners read the results from the
                // public fields.
                taskRunner.sendMessage(null);
            }
        });
        task.setMessageListener(listener);
        task.start();
    }

    /**
     * A null path keeps all images, and any other path keeps exact matches of Image_DirectoryPath;
     * a new list replaces currentImages.
     */
    public void filterByDirectory(String path) {
        List<KeyValueMap> filterImages = new ArrayList<>();
        for (KeyValueMap km : images) {
            if (path != null) {
                if (path.equals(km.getString("Image_DirectoryPath", ""))) {
                    filterImages.add(km);
                }
            } else {
                filterImages.add(km);
            }
        }
        currentImages = filterImages;
    }

    public interface OnCheckListener {
        void onCheck(int count);
    }

    private OnCheckListener checkListener;

    public void setCheckListener(OnCheckListener checkListener) {
        this.checkListener = checkListener;
    }

    /**
     * Returns false only when checking is refused. With maxCount 9 and checkedCount 9, checking an
     * unchecked image is refused and the listener is not called, while re-checking an already
     * checked one succeeds without changing the count. Unchecking always succeeds and also clears
     * "original".
     */
    public boolean checkItem(KeyValueMap km, boolean check) {
        boolean result = false;
        if (check) {
            if (maxCount > 0 && checkedCount >= maxCount && !km.getBoolean("check", false)) {

            } else {
                // Only a change of the flag changes the count.
                if (!km.getBoolean("check", false)) checkedCount += 1;
                km.put("check", true);
                if (checkListener != null) checkListener.onCheck(checkedCount);
                result = true;
            }
        } else {
            if (km.getBoolean("check", false)) checkedCount -= 1;
            km.put("check", false);
            km.put("original", false);
            if (checkListener != null) checkListener.onCheck(checkedCount);
            result = true;
        }
        return result;
    }

    /**
     * Rebuilds selectedImages in the same order as the returned paths. Checked images hidden by
     * the current filter are left out, and with checkedOnly false every visible image is returned
     * whatever its flag.
     */
    public String[] getSelectedPaths(boolean checkedOnly) {
        String[] paths;
        int index = 0;

        selectedImages = new ArrayList<>();

        if (checkedOnly) {
            List<String> pathList = new ArrayList<>();
            for (KeyValueMap km : currentImages) {
                if (km.getBoolean("check", false)) {
                    pathList.add(km.getString("Image_Path", ""));
                    selectedImages.add(km);
                }
            }
            paths = new String[pathList.size()];
            for (String path : pathList) {
                paths[index] = path;
                index += 1;
            }
        } else {
            paths = new String[currentImages.size()];
            for (KeyValueMap km : currentImages) {
                paths[index] = km.getString("Image_Path", "");
                selectedImages.add(km);
                index += 1;
            }
        }
        return paths;
    }


    /**
     * Does nothing before load has been called.
     */
    public void cancelLoad() {
        if (task != null) {
            task.cancel();
        }
    }

}
