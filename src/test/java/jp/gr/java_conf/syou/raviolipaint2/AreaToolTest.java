/*
 * Robolectric tests that drive the area tools (fill pen, bucket, tone, copy, selection, text) and
 * the Bezier and spline path editors through the running activity's panel, menus and canvas
 * touches. They then check pixels of the layer bitmap or the alpha of the selection mask. Most
 * tests also undo and check that the pixels return to transparent. Regions that need a closed-area
 * search are awaited through their "progress" dialog.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import util.ToneBuilder;

/** The area tools and the curves, used from the tool panel, the side menu and the canvas. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class AreaToolTest {
	// default order of the tool panel
	private static final int FILL = 10, BUCKET = 11, TONE = 12, COPY = 13, SELECT = 14, TEXT = 15;
	// first button of the plugin bars (OK / finish), in view pixels
	private static final float OK_X = 72 + 24, OK_Y = 4 + 24;

	private final Host h = new Host();
	/**
	 * Every pixel check reads this bitmap after the action under test.
	 */
	private final Bitmap layer = h.project().getLayer(-1).getBitmap();

	private void undo() {
		h.menu(R.id.action_undo);
	}

	private static void select(View panel, int id, int position) {
		((Spinner) panel.findViewById(id)).setSelection(position);
		Host.idle();
	}

	/** Taps the view point (x, y) of the Screen, without letting the main looper run. */
	private void touch(float x, float y) {
		Host.touch(h.screen, 1, x, y, x, y);
	}

	private void tap(float x, float y) {
		// A plain tap runs the looper at once. tapRegion skips that so the progress dialog can
		// still be seen.
		touch(x, y);
		Host.idle();
	}

	/** Taps the layer point (x, y) and waits for the closed-area search behind its progress dialog. */
	private void tapRegion(float x, float y) throws Exception {
		touch(x, y);
		// Showing a DialogFragment is a pending transaction, so it is committed here before the
		// fragment is looked up by tag.
		h.activity.getFragmentManager().executePendingTransactions();
		assertNotNull(h.activity.getFragmentManager().findFragmentByTag("progress"));
		h.awaitClosed("progress");
	}

	/** A filled square (x0, y0)-(x1, y1) in the main colour, drawn with the fill pen. */
	private void square(int x0, int y0, int x1, int y1) {
		h.pick(FILL);
		h.drag(1, x0, y0, x1, y1, x1, y1);
	}

	private int count(int x0, int y0, int x1, int y1) {
		// Counts the non-transparent pixels in the half-open rectangle [x0, x1) × [y0, y1).
		int n = 0;
		for (int x = x0; x < x1; x++)
			for (int y = y0; y < y1; y++)
				if (layer.getPixel(x, y) != 0)
					n++;
		return n;
	}

	/** Types text into the text tool's Input dialog and confirms it. */
	private void type(View panel, String text) {
		panel.findViewById(R.id.tool_arg_text_edit).performClick();
		Host.find(h.dialog("edit_text_tool_string").getWindow().getDecorView(), EditText.class).setText(text);
		h.pressButton("edit_text_tool_string", AlertDialog.BUTTON_POSITIVE);
	}

	/** Right-most painted column in the rows y0..y1, or -1. */
	private int right(int y0, int y1) {
		// The scan runs from the right, so the first painted pixel found in the rows y0..y1-1 is
		// the right-most one.
		for (int x = layer.getWidth() - 1; x >= 0; x--)
			for (int y = y0; y < y1; y++)
				if (layer.getPixel(x, y) != 0)
					return x;
		return -1;
	}

	private void curve(int editor) {
		h.menu(R.id.action_path);
		h.chooseItem(MainActivity.TAG_S_SELECT_CURVE_TOOL, editor);
	}

	@Test
	public void fillPenFillsTheOutlineAndUndoes() {
		// The outline spans 20..80 by 20..60, so (50, 40) lies inside and turns opaque black, the
		// default main colour, while (90, 40) lies outside.
		square(20, 20, 80, 60);
		assertEquals(0xff000000, layer.getPixel(50, 40));
		assertEquals(0, layer.getPixel(90, 40));
		undo();
		assertEquals(0, layer.getPixel(50, 40));
	}

	@Test
	public void fillPenFillsAFreehandOutline() {
		View panel = h.settings(FILL);
		select(panel, R.id.tool_arg_style, 2);
		// The outline is the triangle (20,20), (120,20), (20,120), whose long side is x + y = 140.
		// (40, 40) sums to 80 and is filled; (100, 100) sums to 200 and stays empty.
		h.drag(1, 20, 20, 120, 20, 20, 120, 20, 120);
		assertEquals(0xff000000, layer.getPixel(40, 40));
		assertEquals(0, layer.getPixel(100, 100));
	}

	@Test
	public void fillPenGradientRunsFromMainToSubColour() {
		View panel = h.settings(FILL);
		((CheckBox) panel.findViewById(R.id.tool_arg_gradient)).performClick();
		h.drag(1, 20, 20, 80, 120, 80, 120);
		// Samples just inside the top and bottom of the 20..120 drag: the top is nearly opaque
		// black, the bottom light and at about half alpha.
		int top = layer.getPixel(50, 22), bottom = layer.getPixel(50, 118);
		assertTrue(Color.alpha(top) > 0xf0 && Color.red(top) < 0x10);
		// sub colour white at 50 %
		assertTrue(Color.alpha(bottom) < 0x90 && Color.red(bottom) > 0xe0);
	}

	@Test
	public void fillPenTileFromGalleryPlainOrTinted() throws Exception {
		View panel = h.settings(FILL);
		panel.findViewById(R.id.tool_arg_bitmap_tile).performClick();
		// The tile is an 8x8 red image. The first radio button keeps its red; the second paints it
		// in the black main colour.
		h.galleryGives(Host.image(8, 8, 0xffff0000));
		panel.findViewById(R.id.radio1).performClick();
		h.drag(1, 10, 10, 40, 40, 40, 40);
		assertEquals(0xffff0000, layer.getPixel(25, 25));
		panel.findViewById(R.id.radio2).performClick();
		h.drag(1, 50, 10, 80, 40, 80, 40);
		assertEquals(0xff000000, layer.getPixel(65, 25));
	}

	@Test
	public void bucketFillsTheClosedAreaAndUndoes() throws Exception {
		square(20, 20, 80, 80);
		square(100, 20, 160, 80);
		// in eraser mode the fill clears the tapped square only
		View panel = h.settings(BUCKET);
		select(panel, R.id.tool_blendmode, Tool.BRENDMODE_ERASER);
		tapRegion(50, 50);
		assertEquals(0, count(20, 20, 80, 80));
		assertEquals(0xff000000, layer.getPixel(130, 50));
		undo();
		assertEquals(0xff000000, layer.getPixel(50, 50));
	}

	@Test
	public void bucketSearchCancelledInItsProgressDialog() {
		square(20, 20, 80, 80);
		h.pick(BUCKET);
		// the search waits until the dialog's cancel button is pressed
		List<Runnable> search = new ArrayList<Runnable>();
		// Background tasks are queued instead of run, so the cancel button is pressed before the
		// search starts. Running the queued search afterwards must show the cancel toast and paint
		// nothing at (100, 100).
		ShadowPausedAsyncTask.overrideExecutor(search::add);
		touch(100, 100);
		h.activity.getFragmentManager().executePendingTransactions();
		h.pressButton("progress", AlertDialog.BUTTON_NEGATIVE);
		search.get(0).run();
		Host.idle();
		assertEquals(h.activity.getString(android.R.string.cancel), ShadowToast.getTextOfLatestToast());
		assertEquals(0, layer.getPixel(100, 100));
	}

	@Test
	public void toneScreensTheDraggedAreaAndUndoes() {
		h.pick(TONE);
		h.drag(1, 20, 20, 60, 60, 120, 120);
		int inside = count(20, 20, 120, 120);
		// A count above 1000 but below the 10000 pixels of the 100x100 box shows a dot screen
		// rather than a solid fill. The box to its right must stay empty.
		assertTrue(inside > 1000 && inside < 100 * 100);
		assertEquals(0, count(130, 20, 230, 120));
		undo();
		assertEquals(0, count(20, 20, 120, 120));
	}

	@Test
	public void toneFillsAFreehandOutline() {
		View panel = h.settings(TONE);
		select(panel, R.id.tool_arg_style, 1);
		// The outline is the square 20..120, and the inner 80x80 check must hold more than 1000
		// screened pixels.
		h.drag(1, 20, 20, 120, 20, 120, 120, 20, 120, 20, 120);
		assertTrue(count(30, 30, 110, 110) > 1000);
		assertEquals(0, count(130, 20, 230, 120));
	}

	@Test
	public void toneLeavesTheNotchOfAConcaveOutlineOpen() {
		// an M whose notch side passes through the vertex (45, 45), on a sub-scanline
		LinkedList<PointF> m = new LinkedList<PointF>(Arrays.asList(new PointF(20, 120), new PointF(20, 20),
				new PointF(45, 45), new PointF(70, 70), new PointF(120, 20), new PointF(120, 120)));
		ToneBuilder.drawFillPolygon(layer, m, 4, 0, 1, 1, ToneBuilder.TONE_SQUARE, Color.BLACK, 255, new int[4], 1, 0);
		// At y = 45 the notch runs from the line y = x (x = 45) to the side from (70,70) to
		// (120,20) (x = 95). (70, 45) lies in the notch; (30, 45) and (110, 46) lie in the left
		// and right arms.
		assertEquals(0, layer.getPixel(70, 45));
		assertEquals(Color.BLACK, layer.getPixel(30, 45));
		assertEquals(Color.BLACK, layer.getPixel(110, 46));
		// an outline starting just left of the canvas covers its first column once
		m.addAll(Arrays.asList(new PointF(-0.5f, 130), new PointF(40, 130), new PointF(40, 150), new PointF(-0.5f, 150)));
		ToneBuilder.drawFillPolygon(layer, m, 4, 0, 1, 1, ToneBuilder.TONE_SQUARE, Color.BLACK, 255, new int[4], 1, 0);
		assertEquals(Color.BLACK, layer.getPixel(0, 140));
	}

	@Test
	public void copyMovesACopyOfTheRegion() {
		square(20, 20, 80, 80);
		h.pick(COPY);
		// The first drag selects 10..90, which covers the square. The second drag starts inside
		// the copy and moves it by 200, so after OK the original stays at (50, 50), the copy sits
		// at (250, 250), and (150, 150) between them stays empty.
		h.drag(1, 10, 10, 90, 90, 90, 90);
		// the copy is placed over the original: drag it away and confirm
		h.drag(1, 50, 50, 150, 150, 250, 250, 250, 250);
		tap(OK_X, OK_Y);
		assertEquals(0xff000000, layer.getPixel(50, 50));
		assertEquals(0xff000000, layer.getPixel(250, 250));
		assertEquals(0, layer.getPixel(150, 150));
		undo();
		assertEquals(0, layer.getPixel(250, 250));
	}

	@Test
	public void selectionByOutline() {
		View panel = h.settings(SELECT);
		// In the mask, alpha 0 marks selected pixels and 0xff unselected ones. (40, 40) lies
		// inside the 20..100 outline; (150, 50) lies outside it.
		select(panel, R.id.spinner1, 2);
		h.drag(1, 20, 20, 100, 20, 100, 100, 20, 100, 20, 100);
		Bitmap mask = h.project().getRegion();
		assertEquals(0, Color.alpha(mask.getPixel(40, 40)));
		assertEquals(0xff, Color.alpha(mask.getPixel(150, 50)));
	}

	@Test
	public void selectionByClosedArea() throws Exception {
		square(20, 20, 80, 80);
		View panel = h.settings(SELECT);
		select(panel, R.id.spinner1, 3);
		tapRegion(50, 50);
		Bitmap mask = h.project().getRegion();
		assertEquals(0, Color.alpha(mask.getPixel(50, 50)));
		assertEquals(0xff, Color.alpha(mask.getPixel(100, 100)));
	}

	@Test
	public void closedAreaIntersectsTheSelection() throws Exception {
		square(20, 20, 80, 80);
		View panel = h.settings(SELECT);
		// The rectangle 10..60 and the closed square 20..80 overlap only in 20..60. With
		// intersect, only that overlap keeps alpha 0.
		h.drag(1, 10, 10, 60, 60, 60, 60); // a rectangle
		select(panel, R.id.spinner2, 3); // intersect
		select(panel, R.id.spinner1, 3);
		tapRegion(50, 50);
		Bitmap mask = h.project().getRegion();
		assertEquals(0, Color.alpha(mask.getPixel(50, 50))); // in both
		assertEquals(0xff, Color.alpha(mask.getPixel(15, 15))); // in the rectangle alone
		assertEquals(0xff, Color.alpha(mask.getPixel(70, 70))); // in the area alone
	}

	@Test
	public void textTypedInTheDialogIsRendered() {
		View panel = h.settings(TEXT);
		type(panel, "Text");
		((CheckBox) panel.findViewById(R.id.tool_arg_text_licence_comply)).performClick();
		h.drag(1, 20, 20, 100, 60, 200, 100);
		panel.findViewById(R.id.tool_arg_text_done).performClick();
		Host.idle();
		// More than 20 painted pixels inside the drag box and none below y = 110 show the text was
		// drawn only within the box.
		assertTrue(count(20, 20, 200, 100) > 20);
		assertEquals(0, count(0, 110, 200, 200));
		undo();
		assertEquals(0, count(20, 20, 200, 100));
	}

	@Test
	public void textDrawsACharacterBeyondTheBasicPlaneWhole() {
		View panel = h.settings(TEXT);
		type(panel, "\uD83D\uDE00"); // an emoji: one glyph of its own colours, not two boxes of the main colour
		((CheckBox) panel.findViewById(R.id.tool_arg_text_licence_comply)).performClick();
		h.drag(1, 20, 20, 100, 60, 200, 100);
		panel.findViewById(R.id.tool_arg_text_done).performClick();
		Host.idle();
		boolean coloured = false;
		for (int x = 20; x < 200; x++)
			for (int y = 20; y < 100; y++)
				coloured |= Color.red(layer.getPixel(x, y)) > 0x80;
		assertTrue(coloured);
	}

	@Test
	public void textWithAFontFileFromTheFontFolder() throws Exception {
		// Mounting external storage lets getExternalFilesDir return the font folder that the font
		// file is copied into.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File mono = new File(System.getProperty("robolectric.nativeruntime.fontdir"), "DroidSansMono.ttf");
		File dir = h.activity.getExternalFilesDir("font");
		Files.copy(mono.toPath(), new File(dir, "mono.ttf").toPath());
		View panel = h.settings(TEXT);
		type(panel, "iiiiii");
		((CheckBox) panel.findViewById(R.id.tool_arg_text_licence_comply)).performClick();
		h.drag(1, 20, 20, 100, 60, 300, 100);
		panel.findViewById(R.id.tool_arg_text_done).performClick();
		Host.idle();
		// First the right edge of "iiiiii" in the default font is measured. The same text is then
		// redrawn with the first external font, the copied monospaced file, without dragging
		// again.
		int sans = right(20, 100);
		undo();
		panel = h.settings(TEXT);
		select(panel, R.id.tool_arg_text_external, 1);
		panel.findViewById(R.id.tool_arg_text_done).performClick();
		Host.idle();
		// monospaced i's are wider
		assertTrue(right(20, 100) > sans + 10);
	}

	@Test
	public void bezierPathStrokedWithThePen() {
		curve(0);
		h.drag(1, 200, 200, 200, 200);
		h.drag(1, 300, 250, 300, 250);
		tap(OK_X, OK_Y);
		// The two points (200,200) and (300,250) give a straight stroke through (250, 225). (250,
		// 260) lies off the stroke.
		assertEquals(0xff000000, layer.getPixel(250, 225));
		assertEquals(0, layer.getPixel(250, 260));
		undo();
		assertEquals(0, layer.getPixel(250, 225));
	}

	@Test
	public void splinePathStrokedWithThePen() {
		curve(1);
		h.drag(1, 200, 200, 200, 200);
		h.drag(1, 250, 150, 250, 150);
		h.drag(1, 300, 200, 300, 200);
		tap(OK_X, OK_Y);
		// The spline runs through its middle point (250, 150), so it arcs upward; (250, 200),
		// below the arc, stays empty.
		assertEquals(0xff000000, layer.getPixel(250, 150));
		assertEquals(0, layer.getPixel(250, 200));
	}

	@Test
	public void emptyPathIsReported() {
		curve(1);
		// A single point gives no segment, so OK reports the empty-path message.
		h.drag(1, 200, 200, 200, 200);
		tap(OK_X, OK_Y);
		assertEquals(h.activity.getString(R.string.mes_missing_path_empty), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pathWithoutSupportIsReported() {
		// Choosing the text tool before the path makes OK report that the tool does not support
		// paths.
		h.pick(TEXT);
		curve(0);
		h.drag(1, 200, 200, 200, 200);
		h.drag(1, 300, 250, 300, 250);
		tap(OK_X, OK_Y);
		assertEquals(h.activity.getString(R.string.mes_missing_not_support_path), ShadowToast.getTextOfLatestToast());
	}
}
