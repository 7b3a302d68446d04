/*
 * Holds the views of one folder row in the photo picker: the constructor inflates photo_item_dir
 * as a RelativeLayout root, then hands that root and this object to ViewInjector.bindView.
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

public class DirItem {
	@FieldIndices
	public ImageView imgv;
	@FieldIndices
	public TextView textv_name;
	@FieldIndices
	public TextView textv_size;
	@FieldIndices
	public View v_check;
	public RelativeLayout rl_root;
	public DirItem(Context context){
		// No parent is passed, so the caller must attach rl_root to a container itself.
		rl_root = (RelativeLayout) View.inflate(context, R.layout.photo_item_dir, null);
		ViewInjector.bindView(rl_root, this);
	}
}
