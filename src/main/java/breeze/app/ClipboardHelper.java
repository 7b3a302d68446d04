/*
 * Puts a string on the system clipboard as a plain-text clip labelled "copy", replacing the clip
 * that was there before.
 */
package breeze.app;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class ClipboardHelper {
    /**
     * 当需要将字符串复制到剪切板时调用
     */
    public static void copyToClipboard(String content, Context context){
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("copy", content);
        clipboard.setPrimaryClip(clip);
    }

}
