package com.zendarix.ywzz;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.zendarix.ywzz.app.view.base.StartActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start (README): boots the app from its manifest, opens the launcher StartActivity and runs
 * the main looper until Home shows, then saves a PNG of the screen. The normal test run leaves it
 * out: its name matches no test pattern.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner extends AppTest {

	@Test
	public void start() throws Exception {
		launch(StartActivity.class);
		Activity home = launchNext();
		View rl_root = home.findViewById(R.id.rl_root);
		for (int i = 0; i < 100 && rl_root.getVisibility() != View.VISIBLE; i++) settle(100);
		settle(4000); // the splash ad, if any, shows for 3.3 s
		View decor = home.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File png = new File("target/start.png").getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Backend replacement: " + server().base());
		System.out.println("Screen of " + home.getClass().getSimpleName() + ": " + png);
	}
}
