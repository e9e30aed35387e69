/*
 * Robolectric tests that start MainActivity through Host, choose a brush in the tool panel or open
 * its settings popup, drag a stroke in layer coordinates, then read pixels straight from the
 * bitmap of the layer returned by getLayer(-1). Some tests first commit a known fill with paint,
 * so the brush has canvas colour to erase, mix, blur, smudge or protect. JUnit builds a new
 * instance for each test, so h, project and layer start fresh each time. Tool indices count the
 * panel's buttons as Host.tools finds them, with 0 the pen.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The brushes, picked in the tool panel and dragged on the Screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BrushTest {
	// default order of the tool panel
	private static final int PENCIL = 1, AIRBRUSH = 2, ERASER = 3, MARKER = 4, MIXER = 5, BLUR = 6, SMUDGE = 7,
			BITMAP_PEN = 8, MATRIX_PEN = 9;
	/**
	 * A level stroke at y 50 from x 20 to 120 in 20 px steps; the repeated last point lets the
	 * final move reach x 120 before the up event comes at the same spot.
	 */
	private static final float[] LINE = {20, 50, 40, 50, 60, 50, 80, 50, 100, 50, 120, 50, 120, 50};

	private final Host h = new Host();
	private final Project project = h.project();
	/**
	 * Reading this bitmap right after a drag shows the stroke because drag idles the main looper
	 * before it returns.
	 */
	private final Bitmap layer = project.getLayer(-1).getBitmap();

	/** Moves a settings slider as a finger does. */
	private static void slide(View root, int id, int value) {
		CustomSeekbar bar = (CustomSeekbar) root.findViewById(id);
		bar.setProgress(value);
		SeekBar seek = (SeekBar) bar.getChildAt(1);
		// setProgress alone does not stand for a user's move, so the listener is called by hand
		// with fromUser true; child 1 of the CustomSeekbar is taken as its SeekBar.
		bar.onProgressChanged(seek, seek.getProgress(), true);
	}

	/** Commits the layer filled with color, its left part (x < split) with left, as one step. */
	private void paint(int color, int split, int left) {
		// begin and end2 over the whole layer make the fill a single step, so a later undo only
		// reverts the brush stroke.
		project.begin();
		layer.eraseColor(color);
		// The image is split px wide and as tall as the layer, so it covers x < split; with split
		// 1 and left equal to color, the whole layer is one colour.
		new Canvas(layer).drawBitmap(Host.image(split, layer.getHeight(), left), 0, 0, null);
		project.end2(0, 0, layer.getWidth(), layer.getHeight());
	}

	/** Clicks the grid item of the shown tip dialog whose path ends with name. */
	private void chooseTip(String name) {
		AdapterView<?> grid = Host.find(h.fragment("tag").getDialog().getWindow().getDecorView(), AdapterView.class);
		// Every item whose path ends with name is clicked, because the loop has no break.
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((String) grid.getAdapter().getItem(i)).endsWith(name))
				grid.performItemClick(null, i, 0);
		Host.idle();
	}

	@Test
	public void penStrokeLandsOnLayerAndUndoes() {
		h.drag(1, LINE);
		assertEquals(0xff000000, layer.getPixel(60, 50));
		// Six px below the stroke's centre the pen leaves nothing.
		assertEquals(0, layer.getPixel(60, 56));
		// the round tip leaves the corner before the first dab nearly empty
		assertTrue(Color.alpha(layer.getPixel(18, 47)) < 0x80);
		h.menu(R.id.action_undo);
		assertEquals(0, layer.getPixel(60, 50));
	}

	@Test
	public void pencilBuildsUpOnlyWhenIncremental() {
		View panel = h.settings(PENCIL);
		h.drag(1, LINE);
		assertTrue(Color.alpha(layer.getPixel(60, 50)) > 0xc0);
		((CheckBox) panel.findViewById(R.id.tool_arg_incremental)).performClick();
		// The same stroke at y 80, on fresh layer pixels, after the incremental box has been
		// toggled.
		h.drag(1, 20, 80, 40, 80, 60, 80, 80, 80, 100, 80, 120, 80, 120, 80);
		int a = Color.alpha(layer.getPixel(60, 80));
		// Now the stroke ends near half alpha, well under the first stroke's 0xc0 and above.
		assertTrue(a > 0x70 && a <= 0x80);
	}

	@Test
	public void airbrushScattersAroundThePath() {
		h.pick(AIRBRUSH);
		h.drag(1, 20, 100, 80, 100, 140, 100, 200, 100, 260, 100, 260, 100);
		int near = 0, far = 0;
		for (int y = 60; y < 140; y++)
			for (int x = 0; x < 300; x++)
				if (layer.getPixel(x, y) != 0) {
					// near counts dots more than 4 px off the path, far counts those more than 24
					// px off. The scatter must leave the line but stay within 24 px.
					if (Math.abs(y - 100) > 4) near++;
					if (Math.abs(y - 100) > 24) far++;
				}
		assertTrue(near > 0);
		assertEquals(0, far);
	}

	@Test
	public void eraserClearsAlpha() {
		paint(0xff00ff00, 1, 0xff00ff00);
		h.pick(ERASER);
		h.drag(1, LINE);
		assertEquals(0, layer.getPixel(60, 50));
		assertEquals(0xff00ff00, layer.getPixel(60, 60));
	}

	@Test
	public void markerStrokes() {
		h.pick(MARKER);
		h.drag(1, LINE);
		int a = 0;
		// The alpha of the five rows from y 48 to 52 is summed, so any trace of the marker near
		// the line counts.
		for (int y = 48; y < 53; y++)
			a += Color.alpha(layer.getPixel(60, y));
		assertTrue(a > 0);
		assertEquals(0, layer.getPixel(60, 60));
	}

	@Test
	public void mixerMixesPaintWithTheCanvas() {
		paint(0xffff0000, 1, 0xffff0000);
		h.pick(MIXER);
		h.drag(1, LINE);
		int c = layer.getPixel(60, 50);
		assertEquals(0xff, Color.alpha(c));
		// A red channel strictly between 0x40 and 0xf8 shows that the brush colour and the canvas
		// red were both mixed in, and the alpha stays opaque.
		assertTrue(Color.red(c) < 0xf8 && Color.red(c) > 0x40);
		assertEquals(0xffff0000, layer.getPixel(60, 70));
	}

	@Test
	public void mixerStartColourFadesOverTheWholeStroke() {
		// Only x < 40 is red and the rest is transparent, so the stroke that starts at x 30 picks
		// up red.
		paint(0, 40, 0xffff0000);
		View panel = h.settings(MIXER);
		slide(panel, R.id.tool_arg_blending, 0);
		slide(panel, R.id.tool_arg_dilution, 0);
		// persistence 1: the colour picked up at touch-down lasts 10 dabs (5 px apart), across moves
		slide(panel, R.id.tool_arg_persistence, 1);
		h.drag(1, 30, 100, 50, 100, 70, 100, 90, 100, 110, 100, 130, 100, 150, 100, 170, 100, 170, 100);
		// Just past the red edge, the red that was picked up still shows.
		assertTrue(Color.red(layer.getPixel(45, 100)) > 0x80);
		// Ten dabs 5 px apart from x 30 end near x 80, so by x 150 the pure brush colour is left.
		assertEquals(0xff000000, layer.getPixel(150, 100));
	}

	@Test
	public void blurSoftensAnEdge() {
		paint(0xffffffff, 60, 0xff000000);
		h.pick(BLUR);
		h.drag(1, 60, 20, 60, 40, 60, 60, 60, 80, 60, 100, 60, 100);
		// x 59 was black; a red channel strictly between 0 and 0xff shows that the white on the
		// right was blended in.
		int r = Color.red(layer.getPixel(59, 60));
		assertTrue(r > 0 && r < 0xff);
		assertEquals(0xff000000, layer.getPixel(40, 60));
	}

	@Test
	public void smudgeDragsColourAlong() {
		paint(0, 60, 0xffff0000);
		h.pick(SMUDGE);
		h.drag(1, 40, 50, 50, 50, 60, 50, 70, 50, 80, 50, 90, 50, 90, 50);
		// The stroke leaves the red area at x 60, so the colour carried to x 66 has alpha and no
		// green.
		int c = layer.getPixel(66, 50);
		assertTrue(Color.alpha(c) > 0);
		assertEquals(0, Color.green(c));
		assertEquals(0, layer.getPixel(66, 70));
	}

	@Test
	public void bitmapPenStampsTheGalleryImage() throws Exception {
		View panel = h.settings(BITMAP_PEN);
		panel.findViewById(R.id.tool_arg_bitmap_tip).performClick();
		h.galleryGives(Host.image(8, 8, 0xff0000ff));
		h.drag(1, LINE);
		// radius 20: the 8 px image is stamped 40 px wide
		assertEquals(0xff0000ff, layer.getPixel(25, 65));
		assertEquals(0, layer.getPixel(60, 90));
	}

	@Test
	public void colourMatrixPenBrightens() {
		paint(0xff808080, 1, 0xff808080);
		h.pick(MATRIX_PEN);
		h.drag(1, LINE);
		assertTrue(Color.red(layer.getPixel(60, 50)) > 0x80);
		assertEquals(0xff808080, layer.getPixel(60, 70));
	}

	@Test
	public void assetTipShapesThePen() {
		View panel = h.settings(0);
		((CheckBox) panel.findViewById(R.id.tool_arg_use_byte_tip)).performClick();
		panel.findViewById(R.id.customByteMapButton1).performClick();
		chooseTip("square.png");
		h.drag(1, LINE);
		// The corner that the round tip left nearly empty in penStrokeLandsOnLayerAndUndoes is now
		// fully black under the square tip.
		assertEquals(0xff000000, layer.getPixel(18, 47));
	}

	@Test
	public void externalTipFromTheTipFolder() throws Exception {
		// The PNG must exist before the external tip list is opened, so that the list can offer
		// it.
		Host.writePng(new File(h.activity.getExternalFilesDir(Globals.EXTERNAL_FILES_DIRECTORY_TIP), "block.png"), Host.image(8, 8, 0xff000000));
		View panel = h.settings(0);
		((CheckBox) panel.findViewById(R.id.tool_arg_use_byte_tip)).performClick();
		panel.findViewById(R.id.tool_open_external_tip).performClick();
		chooseTip("block.png");
		h.drag(1, LINE);
		assertEquals(0xff000000, layer.getPixel(18, 47));
	}

	@Test
	public void lockAlphaKeepsTransparentPixels() {
		paint(0, 60, 0xff00ff00);
		View panel = h.settings(0);
		((Spinner) panel.findViewById(R.id.tool_blendmode)).setSelection(Tool.BRENDMODE_LOCK_ALPHA);
		// Idling lets the spinner's selection callback reach the tool before the drag.
		Host.idle();
		h.drag(1, LINE);
		// Under lock alpha only the opaque green half, x < 60, takes the black, and x 80 stays
		// transparent.
		assertEquals(0xff000000, layer.getPixel(40, 50));
		assertEquals(0, layer.getPixel(80, 50));
	}

	@Test
	public void selectionProtectsPixels() {
		Path left = new Path();
		left.addRect(0, 0, 60, layer.getHeight(), Path.Direction.CW);
		project.addRegion(left, 0, 255);
		h.drag(1, LINE);
		// The selected rectangle ends at x 60, so the stroke paints x 40 and leaves x 80 empty.
		assertEquals(0xff000000, layer.getPixel(40, 50));
		assertEquals(0, layer.getPixel(80, 50));
	}

	@Test
	public void spacingCarriesOverBetweenMoves() {
		View panel = h.settings(0);
		slide(panel, R.id.tool_arg_interval, 400);
		float[] xy = new float[2 * 101];
		for (int i = 0; i < 101; i++) {
			// x runs from 20 to 119 in 1 px moves; min(i, 99) repeats 119 so the up event lands on
			// the last move.
			xy[2 * i] = 20 + Math.min(i, 99);
			xy[2 * i + 1] = 50;
		}
		h.drag(1, xy);
		// dabs of radius 3 every 12 px, though each move adds only 1 px
		int painted = 0;
		for (int x = 24; x < 108; x++)
			if (layer.getPixel(x, 50) != 0)
				painted++;
		// Over the 84 px scanned, about seven dabs of about 6 px paint near 42 px; the bounds 20
		// and 60 keep that within range.
		assertTrue(painted > 20 && painted < 60);
	}
}
