/*
 * Checks ViewInjector.bindView on a photo item layout. Annotated fields get the views whose ids
 * match their names, a field with no matching id stays null, and a method labelled with field
 * names becomes the click handler of each view it names.
 */
package breeze.util;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.view.View;
import android.widget.TextView;

import breeze.annotation.FieldIndices;
import breeze.annotation.MethodLabel;
import breeze.view.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.obtebex.library.photo.R;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

// The framework alone: a plain Application, not the app's.
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ViewInjectorTest {

	/**
	 * Its fields and onClick are not public, so binding has to reach them by reflection.
	 */
	static class Item {
		@FieldIndices
		ImageView imgv;
		@FieldIndices
		TextView textv_photograph, textv_absent;
		View clicked;

		/**
		 * The label names two fields, separated by a comma and a space, and each of the two views
		 * must dispatch to this private method.
		 */
		@MethodLabel(label = "imgv, textv_photograph")
		private void onClick(View v) {
			clicked = v;
		}
	}

	@Test
	public void bindsFieldsByNameAndClickLabels() {
		View root = View.inflate(RuntimeEnvironment.getApplication(), R.layout.photo_item_img, null);
		Item item = new Item();
		ViewInjector.bindView(root, item);

		assertSame(root.findViewById(R.id.imgv), item.imgv);
		assertSame(root.findViewById(R.id.textv_photograph), item.textv_photograph);
		// textv_absent finds no view and is left null instead of failing the bind.
		assertNull(item.textv_absent);
		item.textv_photograph.performClick();
		assertSame(item.textv_photograph, item.clicked);
		item.imgv.performClick();
		assertSame(item.imgv, item.clicked);
	}
}
