/*
 * Holds the views of one photo cell: the constructor inflates photo_item_img, binds the annotated
 * fields through ViewInjector, then hooks imgv's first draw to add a fade-in.
 */
package photo.view.photo.item;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.util.ViewInjector;
import breeze.view.ImageView;

import org.obtebex.library.photo.R;

public class ImgItem {
	@FieldIndices
	public ImageView imgv;
	@FieldIndices
	public ImageView imgv_check;
	@FieldIndices
	public TextView textv_photograph;
	@FieldIndices
	public View v_check_bg;
	public RelativeLayout rl_root;

	public ImgItem(Context context) {
		rl_root = (RelativeLayout) View.inflate(context, R.layout.photo_item_img, null);
		ViewInjector.bindView(rl_root, this);
		// imgv is used here, so this must stay after bindView.
		imgv.setInitDrawListener(new ImageView.OnInitDrawListener() {
			@Override
			public void initDraw(ImageView imgv, boolean fromCache) {
				// Only images not served from cache fade from alpha 0 to 1 over 250 ms; cached
				// ones show at once, so quick scrolling does not flash.
				if (!fromCache) {
					imgv.setAlpha(0);
					imgv.animate().alpha(1).setDuration(250).start();
				}
			}
		});
	}
}
