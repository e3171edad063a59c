/*
 * Starts the app through launch, prints the class name of the page on top and each of its texts,
 * then draws the window's decor view into a bitmap and writes it as a PNG under target, creating
 * that folder when it is missing.
 */
package com.obvador.xiaomi;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The app's start here: the stand-in server up, PageAgent launched as its launcher would, the splash passed;
 * prints the page now showing with its texts and saves a picture of the screen to target/screen.png.
 * Run: mvn -q test -Dtest=AppRun
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppRun extends AppHarness {

	@Test
	public void run() throws Exception {
		launch();
		System.out.println("Showing: " + top().getClass().getSimpleName());
		for (String text : texts()) {
			System.out.println("  " + text);
		}
		View screen = agent.getWindow().getDecorView();
		// The qualifiers give a 360x640 dp screen at xhdpi (two pixels per dp), so this is a
		// 720x1280 bitmap, and the native graphics mode is what lets draw() put real pixels into
		// it.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/screen.png");
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen saved to " + file.getAbsolutePath());
	}
}
