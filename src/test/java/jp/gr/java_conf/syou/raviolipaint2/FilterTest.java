/*
 * Robolectric tests that open the side menu's filter popup, expand a group of its list, click a
 * filter, set the panel's controls by child index, press Update or Done and read pixels of the
 * layer returned by getLayer(-1). Each test first commits known colours with paint, and select can
 * limit the filter to rectangles. press polls the status line while the filter's worker runs,
 * idling the main looper so its results are delivered. The comments next to the assertions work
 * out the expected colours. The last tests cover the dialog's rules: identity settings are
 * rejected, the posterize slider has an offset, a convolution reads around the selection, and a
 * list group can be opened again.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The filters of the side menu's filter popup, applied to the current layer as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class FilterTest {
	// groups of the popup's list
	private static final int BLUR_SHARP = 0, PIXELATE = 1, CHANNEL = 2, COLOR = 3, PHOTO = 4;

	private final Host h = new Host();
	private final Project project = h.project();
	private final Bitmap layer = project.getLayer(-1).getBitmap();
	/**
	 * Set by open; panel, slide, choose, check and press all read it, so open must come first in a
	 * test.
	 */
	private SubFilter sub;

	/** Commits the layer filled with color, then pixels {x, y, color, ...}, as one drawing step. */
	private void paint(int color, int... pixels) {
		project.begin();
		layer.eraseColor(color);
		for (int i = 0; i < pixels.length; i += 3)
			layer.setPixel(pixels[i], pixels[i + 1], pixels[i + 2]);
		project.end2(0, 0, layer.getWidth(), layer.getHeight());
	}

	/** Selects the rectangles {l, t, r, b, ...}. */
	private void select(int... r) {
		Path path = new Path();
		for (int i = 0; i < r.length; i += 4)
			path.addRect(r[i], r[i + 1], r[i + 2], r[i + 3], Path.Direction.CW);
		// All the rectangles go into one path and so make a single region; select(10, 10, 20, 20,
		// 30, 30, 40, 40) gives two separate squares.
		project.addRegion(path, 0, 255);
	}

	/** Side menu, filter, then the child-th filter of the group in the popup's list. */
	private void open(int group, int child) {
		h.menu(R.id.action_filter);
		sub = (SubFilter) h.popup().getContentView();
		ExpandableListView list = sub.findViewById(R.id.filter_dialog_list);
		list.expandGroup(group);
		// Idling after the expansion lets the list lay out the child rows before the flat position
		// is looked up.
		Host.idle();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// getChildAt takes the index among the rows on screen, so the first visible position is
		// subtracted from the flat list position.
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
		// Idling lets the clicked filter build its panel before the test looks for its controls.
		Host.idle();
	}

	private LinearLayout panel() {
		return sub.findViewById(R.id.filter_dialog_parentview);
	}

	/** Moves the i-th slider of the panel to the bar position pos with the keyboard. */
	private void slide(int i, int pos) {
		SeekBar bar = (SeekBar) ((CustomSeekbar) panel().getChildAt(i)).getChildAt(1);
		// The first key press, one full max step down, pins the bar at 0; the second then moves it
		// up by exactly pos. For example slide(0, 14) ends at bar position 14.
		bar.setKeyProgressIncrement(bar.getMax());
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
		bar.setKeyProgressIncrement(pos);
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
	}

	private void choose(int i, int item) {
		((Spinner) panel().getChildAt(i)).setSelection(item);
		// Idling lets onItemSelected run before the next step.
		Host.idle();
	}

	private void check(int i, boolean on) {
		CheckBox box = (CheckBox) panel().getChildAt(i);
		// Clicking only on a change toggles the box once and fires its listener once.
		if (box.isChecked() != on)
			box.performClick();
	}

	/** Presses Update (preview) or Done and waits for the worker; returns the status line. */
	private String press(int id) throws InterruptedException {
		sub.findViewById(id).performClick();
		TextView status = sub.findViewById(R.id.filter_dialog_status);
		String busy = h.activity.getString(R.string.mes_progress);
		// At most 1000 polls of 5 ms, about 5 s, while the status still reads the progress
		// message.
		for (int i = 0; i < 1000 && busy.equals(status.getText().toString()); i++) {
			Thread.sleep(5);
			Host.idle();
		}
		return status.getText().toString();
	}

	private void apply() throws InterruptedException {
		assertEquals(h.activity.getString(R.string.mes_done), press(R.id.filter_dialog_done));
	}

	private void assertPixel(int expected, int x, int y) {
		assertEquals(Integer.toHexString(expected), Integer.toHexString(layer.getPixel(x, y)));
	}

	// ---- one per native filter function ----

	@Test
	public void negativeColorMatrixInsideSelectionUndoable() throws Exception {
		paint(0xff204060);
		select(10, 10, 20, 20, 30, 30, 40, 40);
		// Turns on the first three check boxes of the negative filter, then applies it over the
		// two selected squares.
		open(PHOTO, 2);
		for (int i = 0; i < 3; i++)
			check(i, true);
		apply();
		// Each channel becomes 255 minus itself: 0x20 to 0xdf, 0x40 to 0xbf and 0x60 to 0x9f.
		assertPixel(0xffdfbf9f, 15, 15);
		assertPixel(0xffdfbf9f, 35, 35);
		assertPixel(0xff204060, 25, 25); // inside the bounds, outside the selection
		assertPixel(0xff204060, 5, 5);
		h.menu(R.id.action_undo);
		// Undo brings back the colour from before the filter.
		assertPixel(0xff204060, 15, 15);
	}

	@Test
	public void levelStretchesInputRange() throws Exception {
		paint(0xff204060);
		open(COLOR, 6);
		slide(0, 0x20);
		slide(1, 0x60);
		slide(2, 0);
		slide(3, 255);
		apply();
		// Green 0x40 maps to 127.5 and shows as 0x80; red 0x20 falls to 0 and blue 0x60 reaches
		// 255.
		assertPixel(0xff0080ff, 0, 0); // (c - 32) / 64 * 255
	}

	@Test
	public void gammaPreviewThenCancel() throws Exception {
		paint(0xff104090);
		open(COLOR, 5);
		slide(0, 199); // 200 %
		assertEquals(h.activity.getString(R.string.mes_done), press(R.id.filter_dialog_update));
		// Red 16 gives 63.9, green 64 gives 127.7 and blue 144 gives 191.6, so 0x40, 0x80 and
		// 0xc0.
		assertPixel(0xff4080c0, 0, 0); // 255 * (c / 255) ^ (1 / 2)
		sub.findViewById(R.id.filter_dialog_cancel).performClick();
		Host.idle();
		// Cancel drops the preview, so the committed colour returns.
		assertPixel(0xff104090, 0, 0);
	}

	@Test
	public void grayscaleIntermediate() throws Exception {
		paint(0xff204060);
		open(PHOTO, 3);
		choose(0, 0);
		apply();
		// For 0xff204060, (0x60 + 0x20) / 2 is 0x40.
		assertPixel(0xff404040, 0, 0); // (max + min) / 2
	}

	@Test
	public void binarizeByLuminance() throws Exception {
		paint(0xff204060, 1, 0, 0xff20c060);
		open(PHOTO, 4);
		slide(0, 127);
		// With the panel's second check box off, the result depends only on the threshold of 127.
		check(1, false);
		apply();
		assertPixel(0xff000000, 0, 0); // Y = 58
		assertPixel(0xffffffff, 1, 0); // Y = 133
	}

	@Test
	public void posterizeSixteenSteps() throws Exception {
		paint(0xff204060);
		open(PHOTO, 5);
		slide(0, 14); // 16 steps
		apply();
		// Red 32, green 64 and blue 96 round to steps 2, 4 and 6 of 15, so 34, 68 and 102.
		assertPixel(0xff224466, 0, 0); // round(c * 15 / 255) * 17
	}

	@Test
	public void bayerDither() throws Exception {
		paint(0xff808080);
		open(PIXELATE, 3);
		choose(0, 0);
		check(1, false);
		apply();
		assertPixel(0xffffffff, 0, 0); // thresholds (m + 0.5) * 255 / 16: m 0 and 4 below 128
		// m 8 at (1, 0) and m 12 at (0, 1) give thresholds 135.5 and 199.2, both above 128, so
		// these pixels go black.
		assertPixel(0xff000000, 1, 0);
		assertPixel(0xff000000, 0, 1);
		assertPixel(0xffffffff, 1, 1);
	}

	@Test
	public void errorDiffusionDither() throws Exception {
		paint(0xff808080);
		open(PIXELATE, 3);
		choose(0, 3);
		check(1, false);
		apply();
		assertPixel(0xffffffff, 0, 0);
		// The first pixel goes white, and its error of -127 lowers the next one below the
		// midpoint.
		assertPixel(0xff000000, 1, 0); // 128 - 127 * 7 / 16
	}

	@Test
	public void randomDitherKeepsPrimaries() throws Exception {
		paint(0xffff0000, 1, 0, 0xff00ffff);
		open(PIXELATE, 3);
		choose(0, 4);
		check(1, true);
		apply();
		assertPixel(0xffff0000, 0, 0);
		// Colours already at 0 or 255 in every channel come out unchanged.
		assertPixel(0xff00ffff, 1, 0);
	}

	@Test
	public void colorHalftoneDots() throws Exception {
		paint(0xff808080);
		open(PIXELATE, 2);
		slide(0, 3); // radius 4: cells of 8, half gray makes dots of radius about 4
		slide(1, 0); // cyan screen at 0 degrees
		apply();
		assertEquals(255, Color.red(layer.getPixel(0, 0))); // 4.9 from the cell centre
		assertEquals(0, Color.red(layer.getPixel(3, 3))); // 0.7 from it
	}

	@Test
	public void diffuseMovesPixelsWithinRadius() throws Exception {
		paint(Color.WHITE, 10, 10, Color.BLACK);
		open(PIXELATE, 1);
		slide(0, 0); // radius 1
		apply();
		for (int y = 0; y < 21; y++)
			for (int x = 0; x < 21; x++) {
				int c = layer.getPixel(x, y);
				// The single black pixel may move at most one px on each axis; && binds tighter
				// than ||, so that limit applies only to black pixels.
				assertTrue(c == Color.WHITE || c == Color.BLACK && Math.abs(x - 10) <= 1 && Math.abs(y - 10) <= 1);
			}
	}

	@Test
	public void mozaicAveragesBlocks() throws Exception {
		paint(Color.WHITE, 0, 0, Color.BLACK);
		open(PIXELATE, 0);
		slide(0, 3); // 5 px
		apply();
		// The 5 by 5 block holds one black and 24 white pixels, so 244.8 shows as 0xf5; the next
		// block at x 5 stays white.
		assertPixel(0xfff5f5f5, 0, 0); // 24 * 255 / 25
		assertPixel(0xfff5f5f5, 4, 4);
		assertPixel(0xffffffff, 5, 0);
	}

	@Test
	public void blurConvolution() throws Exception {
		paint(Color.BLACK, 10, 10, 0xff900000);
		open(BLUR_SHARP, 0);
		slide(0, 0); // radius 1
		apply();
		assertPixel(0xff100000, 9, 9); // 0x90 / 9
		assertPixel(0xff100000, 11, 10);
		// (12, 10) is two px from the red dot, outside the 3 by 3 kernel.
		assertPixel(0xff000000, 12, 10);
	}

	@Test
	public void deleteAlphaFlattensOnMainColor() throws Exception {
		paint(0x80ff0000);
		open(CHANNEL, 2);
		apply();
		assertPixel(0xff800000, 0, 0); // red at alpha 128 over black
	}

	// ---- the filters' own rules ----

	@Test
	public void identitySettingsAreInvalid() throws Exception {
		paint(0xff204060);
		open(COLOR, 5);
		slide(0, 99); // 100 %
		assertEquals(h.activity.getString(R.string.mes_invalid_filter), press(R.id.filter_dialog_done));
		// 100 % gamma changes nothing, so Done reports an invalid filter and the layer is left as
		// it was.
		assertPixel(0xff204060, 0, 0);
	}

	@Test
	public void posterizeSliderStartsAtTwoSteps() throws Exception {
		paint(0xff20c060);
		open(PHOTO, 5);
		slide(0, 0);
		apply();
		// Bar 0 means two steps: red 32 and blue 96 round to 0 and green 192 to 255.
		assertPixel(0xff00ff00, 0, 0);
	}

	@Test
	public void convolutionReadsRadiusAroundSelection() throws Exception {
		paint(Color.BLACK, 12, 10, 0xffc80000);
		select(10, 10, 11, 11);
		open(BLUR_SHARP, 0);
		slide(0, 1); // radius 2: 5 x 5 of 1/25
		apply();
		// The only selected pixel, (10, 10), reads the red dot two px away: 200 / 25 = 8.
		assertPixel(0xff080000, 10, 10);
		assertPixel(0xffc80000, 12, 10); // outside the selection
	}

	@Test
	public void groupClosedByHandOpensAgain() {
		h.menu(R.id.action_filter);
		ExpandableListView list = h.popup().getContentView().findViewById(R.id.filter_dialog_list);
		for (int i = 0; i < 3; i++) { // open, close, open the group by tapping its row
			// With every group closed, the group index is also its row's position; opening group 3
			// only moves the rows after it, so the same row is tapped each time.
			list.performItemClick(list.getChildAt(COLOR), COLOR, list.getItemIdAtPosition(COLOR));
			Host.idle();
		}
		assertTrue(list.isGroupExpanded(COLOR));
	}

	@Test
	public void grayscaleModes() throws Exception {
		paint(0xff2040c0);
		open(PHOTO, 3);
		int[] expected = { 0xff454545, 0xff606060, 0xff404040 }; // NTSC 69, average 96, median 64
		for (int mode = 1; mode <= 3; mode++) {
			// Each preview must start from the committed 0xff2040c0, since all three expected
			// values are worked out from it.
			choose(0, mode);
			assertEquals(h.activity.getString(R.string.mes_done), press(R.id.filter_dialog_update));
			assertPixel(expected[mode - 1], 0, 0);
		}
	}
}
