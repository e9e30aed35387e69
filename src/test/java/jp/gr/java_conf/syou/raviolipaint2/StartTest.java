/*
 * Starts MainActivity through Host and checks that it opens with a one-layer project, a blank
 * canvas and a tool view that has a width. To sample the canvas, the test draws the whole window
 * into a bitmap. When run through main, the screenshot path is passed in the screen.png system
 * property, and the test writes the bitmap there as PNG.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The start: MainActivity as the host starts it. Run as a program, it writes the screen as PNG. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class StartTest {

	public static void main(String[] args) {
		// Without an argument, the PNG goes to screen.png in the working directory.
		System.setProperty("screen.png", args.length > 0 ? args[0] : "screen.png");
		JUnitCore.main(StartTest.class.getName());
	}

	@Test
	public void startShowsDefaultCanvas() throws Exception {
		Host h = new Host();
		MainActivity activity = h.activity;
		Project project = h.project();
		assertNotNull(project);
		assertEquals(1, project.getLayerCount());
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		Screen screen = h.screen;
		int[] at = new int[2];
		screen.getLocationInWindow(at);
		// the blank canvas shows the grey checkerboard of the background tile
		assertEquals(0xff9c9a9c, shot.getPixel(at[0] + screen.getWidth() / 2, at[1] + screen.getHeight() / 2));
		assertTrue(activity.findViewById(R.id.customToolView1).getWidth() > 0);
		String png = System.getProperty("screen.png");
		// Under a normal test run the property is unset, so no file is written.
		if (png != null) {
			try (FileOutputStream out = new FileOutputStream(png)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}
}
