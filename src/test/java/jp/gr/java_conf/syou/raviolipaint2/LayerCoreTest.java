/*
 * Checks the pixels produced by layer work in the painting program, using a Host that opens the
 * main screen at 800x480 dp in landscape. The three cases are a fill limited by a selection,
 * merge-down of a half-opaque layer, and a multiply layer as it appears in the exported bitmap and
 * on screen. JUnit builds a new instance for each test, so every test gets its own Host, activity
 * and project.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Path;
import android.view.KeyEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Layer compositing, merge and selection commit of the native core, reached through the program. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LayerCoreTest {
	private final Host h = new Host();
	/**
	 * Field initialisers run in order, so h must be declared before the fields that read from it.
	 */
	private final MainActivity activity = h.activity;
	private final Project project = h.project();

	@Test
	public void fillUnderSelectionKeepsProtectedPixels() {
		// Index -1 reaches the current layer here, as it does in the panel tests' paint helper.
		Bitmap layer = project.getLayer(-1).getBitmap();
		// The sample point sits in the right half, which the selection made below leaves
		// unselected.
		int w = project.width, h = project.height, before = layer.getPixel(w * 3 / 4, h / 2);
		Path left = new Path();
		left.addRect(0, 0, w / 2, h, Path.Direction.CW);
		project.addRegion(left, 0, 255);
		// Insert fills the selected part of the current layer with the main colour.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_INSERT));
		assertEquals(activity.getColor(), layer.getPixel(w / 4, h / 2));
		assertEquals(before, layer.getPixel(w * 3 / 4, h / 2));
	}

	@Test
	public void mergeDownCompositesWithOpacity() {
		// Item 0 of the add menu appends a transparent layer on top, giving layer 0 (blue) and
		// layer 1 (red).
		activity.onDialogClicked(MainActivity.TAG_S_ADD_LAYER, null, 0, false);
		project.getLayer(0).getBitmap().eraseColor(0xff0000ff);
		project.getLayer(1).getBitmap().eraseColor(0xffff0000);
		project.getLayer(1).setAlpha(50);
		project.setCurrentLayerIndex(1);
		// Item 2 merges the current layer down. The result is a third layer at index 2, and both
		// sources stay. Worked value: red 0xff at 50% over blue 0xff gives red 0x80 and blue
		// 0xff×0.5 ≈ 0x80, so 0xff800080.
		activity.onDialogClicked(MainActivity.TAG_S_ADD_LAYER, null, 2, false);
		assertEquals(3, project.getLayerCount());
		assertEquals(0xff800080, project.getLayer(2).getBitmap().getPixel(1, 1));
	}

	@Test
	public void blendModeShowsInExportAndOnScreen() {
		activity.onDialogClicked(MainActivity.TAG_S_ADD_LAYER, null, 0, false);
		project.getLayer(0).getBitmap().eraseColor(0xff808080);
		project.getLayer(1).getBitmap().eraseColor(0xffff0000);
		// Blend mode 1 is multiply, as the layer panel's spinner shows.
		project.getLayer(1).setBlendMode(1);
		project.getLayer(1).setAlpha(50);
		// multiply at half opacity: red 0x80, green and blue 0x80 / 2
		assertEquals(0xff804040, project.getBitmap().getPixel(2, 2));
		// Redraws the view before a screen pixel is read; the layers are uniform, so the centre of
		// the view is a valid sample.
		h.screen.forceUpdate();
		assertEquals(0xff804040, h.shownOnScreen(h.screen.getWidth() / 2, h.screen.getHeight() / 2));
	}
}
