package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/** The brushes, picked in the tool panel and dragged on the Screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BrushTest {
	// default order of the tool panel
	private static final int PENCIL = 1, AIRBRUSH = 2, ERASER = 3, MARKER = 4, MIXER = 5, BLUR = 6, SMUDGE = 7,
			BITMAP_PEN = 8, MATRIX_PEN = 9;
	private static final float[] LINE = {20, 50, 40, 50, 60, 50, 80, 50, 100, 50, 120, 50, 120, 50};

	private MainActivity activity;
	private Project project;
	private Screen screen;
	private Bitmap layer;

	/** The gallery: answers the picked image's file path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues v) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] a) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues v, String s, String[] a) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		project = ((Globals) activity.getApplication()).getObject();
		screen = (Screen) activity.findViewById(R.id.screen1);
		layer = project.getLayer(-1).getBitmap();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tools(View v, List<View> out) {
		if (v.getTag() != null && v.getTag().getClass().getSimpleName().equals("ToolTag"))
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				tools(((ViewGroup) v).getChildAt(i), out);
	}

	/** Clicks the index-th button of the tool panel; on the current tool this opens its settings. */
	private View pick(int index) {
		List<View> list = new ArrayList<View>();
		tools(activity.findViewById(R.id.customToolView1), list);
		list.get(index).performClick();
		idle();
		return shadowOf(activity.getApplication()).getLatestPopupWindow() == null ? null
				: shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView();
	}

	private View settings(int index) {
		pick(index);
		return pick(index);
	}

	/** Moves a settings slider as a finger does. */
	private static void slide(View root, int id, int value) {
		CustomSeekbar bar = (CustomSeekbar) root.findViewById(id);
		bar.setProgress(value);
		SeekBar seek = (SeekBar) bar.getChildAt(1);
		bar.onProgressChanged(seek, seek.getProgress(), true);
	}

	/** Drags over the layer points {x, y, ...}: down at the first, moves, up at the last. */
	private void drag(float... xy) {
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float vx = (xy[2 * i] * project.getScale() + project.getX()) * screen._CANVAS_SCALE_;
			float vy = (xy[2 * i + 1] * project.getScale() + project.getY()) * screen._CANVAS_SCALE_;
			MotionEvent e = MotionEvent.obtain(0, i * 10, action, vx, vy, 1, 1, 0, 1, 1, 0, 0);
			screen.dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
	}

	/** Commits the layer filled with color, its left part (x < split) with left, as one step. */
	private void paint(int color, int split, int left) {
		project.begin();
		layer.eraseColor(color);
		Bitmap part = Bitmap.createBitmap(split, layer.getHeight(), Bitmap.Config.ARGB_8888);
		part.eraseColor(left);
		new Canvas(layer).drawBitmap(part, 0, 0, null);
		project.end2(0, 0, layer.getWidth(), layer.getHeight());
	}

	private static File png(File file, int size, int color) throws Exception {
		Bitmap b = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Clicks the grid item of the shown tip dialog whose path ends with name. */
	private void chooseTip(String name) {
		idle();
		DialogFragment f = (DialogFragment) activity.getFragmentManager().findFragmentByTag("tag");
		List<View> grids = new ArrayList<View>();
		find(f.getDialog().getWindow().getDecorView(), grids);
		AdapterView<?> grid = (AdapterView<?>) grids.get(0);
		for (int i = 0; i < grid.getAdapter().getCount(); i++)
			if (((String) grid.getAdapter().getItem(i)).endsWith(name))
				grid.performItemClick(null, i, 0);
		idle();
	}

	private static void find(View v, List<View> out) {
		if (v instanceof AdapterView)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), out);
	}

	@Test
	public void penStrokeLandsOnLayerAndUndoes() {
		drag(LINE);
		assertEquals(0xff000000, layer.getPixel(60, 50));
		assertEquals(0, layer.getPixel(60, 56));
		// the round tip leaves the corner before the first dab nearly empty
		assertTrue(Color.alpha(layer.getPixel(18, 47)) < 0x80);
		activity.findViewById(R.id.sidebar_toggle_menu).performClick();
		idle();
		shadowOf(activity.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.action_undo)
				.performClick();
		idle();
		assertEquals(0, layer.getPixel(60, 50));
	}

	@Test
	public void pencilBuildsUpOnlyWhenIncremental() {
		View panel = settings(PENCIL);
		drag(LINE);
		assertTrue(Color.alpha(layer.getPixel(60, 50)) > 0xc0);
		((CheckBox) panel.findViewById(R.id.tool_arg_incremental)).performClick();
		drag(20, 80, 40, 80, 60, 80, 80, 80, 100, 80, 120, 80, 120, 80);
		int a = Color.alpha(layer.getPixel(60, 80));
		assertTrue(a > 0x70 && a <= 0x80);
	}

	@Test
	public void airbrushScattersAroundThePath() {
		pick(AIRBRUSH);
		drag(20, 100, 80, 100, 140, 100, 200, 100, 260, 100, 260, 100);
		int near = 0, far = 0;
		for (int y = 60; y < 140; y++)
			for (int x = 0; x < 300; x++)
				if (layer.getPixel(x, y) != 0) {
					if (Math.abs(y - 100) > 4) near++;
					if (Math.abs(y - 100) > 24) far++;
				}
		assertTrue(near > 0);
		assertEquals(0, far);
	}

	@Test
	public void eraserClearsAlpha() {
		paint(0xff00ff00, 1, 0xff00ff00);
		pick(ERASER);
		drag(LINE);
		assertEquals(0, layer.getPixel(60, 50));
		assertEquals(0xff00ff00, layer.getPixel(60, 60));
	}

	@Test
	public void markerStrokes() {
		pick(MARKER);
		drag(LINE);
		int a = 0;
		for (int y = 48; y < 53; y++)
			a += Color.alpha(layer.getPixel(60, y));
		assertTrue(a > 0);
		assertEquals(0, layer.getPixel(60, 60));
	}

	@Test
	public void mixerMixesPaintWithTheCanvas() {
		paint(0xffff0000, 1, 0xffff0000);
		pick(MIXER);
		drag(LINE);
		int c = layer.getPixel(60, 50);
		assertEquals(0xff, Color.alpha(c));
		assertTrue(Color.red(c) < 0xf8 && Color.red(c) > 0x40);
		assertEquals(0xffff0000, layer.getPixel(60, 70));
	}

	@Test
	public void mixerStartColourFadesOverTheWholeStroke() {
		paint(0, 40, 0xffff0000);
		View panel = settings(MIXER);
		slide(panel, R.id.tool_arg_blending, 0);
		slide(panel, R.id.tool_arg_dilution, 0);
		// persistence 1: the colour picked up at touch-down lasts 10 dabs (5 px apart), across moves
		slide(panel, R.id.tool_arg_persistence, 1);
		drag(30, 100, 50, 100, 70, 100, 90, 100, 110, 100, 130, 100, 150, 100, 170, 100, 170, 100);
		assertTrue(Color.red(layer.getPixel(45, 100)) > 0x80);
		assertEquals(0xff000000, layer.getPixel(150, 100));
	}

	@Test
	public void blurSoftensAnEdge() {
		paint(0xffffffff, 60, 0xff000000);
		pick(BLUR);
		drag(60, 20, 60, 40, 60, 60, 60, 80, 60, 100, 60, 100);
		int r = Color.red(layer.getPixel(59, 60));
		assertTrue(r > 0 && r < 0xff);
		assertEquals(0xff000000, layer.getPixel(40, 60));
	}

	@Test
	public void smudgeDragsColourAlong() {
		paint(0, 60, 0xffff0000);
		pick(SMUDGE);
		drag(40, 50, 50, 50, 60, 50, 70, 50, 80, 50, 90, 50, 90, 50);
		int c = layer.getPixel(66, 50);
		assertTrue(Color.alpha(c) > 0);
		assertEquals(0, Color.green(c));
		assertEquals(0, layer.getPixel(66, 70));
	}

	@Test
	public void bitmapPenStampsTheGalleryImage() throws Exception {
		Gallery.path = png(new File(activity.getCacheDir(), "stamp.png"), 8, 0xff0000ff).getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		View panel = settings(BITMAP_PEN);
		panel.findViewById(R.id.tool_arg_bitmap_tip).performClick();
		ShadowActivity.IntentForResult pickIntent = shadowOf(activity).getNextStartedActivityForResult();
		shadowOf(activity).receiveResult(pickIntent.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		drag(LINE);
		// radius 20: the 8 px image is stamped 40 px wide
		assertEquals(0xff0000ff, layer.getPixel(25, 65));
		assertEquals(0, layer.getPixel(60, 90));
	}

	@Test
	public void colourMatrixPenBrightens() {
		paint(0xff808080, 1, 0xff808080);
		pick(MATRIX_PEN);
		drag(LINE);
		assertTrue(Color.red(layer.getPixel(60, 50)) > 0x80);
		assertEquals(0xff808080, layer.getPixel(60, 70));
	}

	@Test
	public void assetTipShapesThePen() {
		View panel = settings(0);
		((CheckBox) panel.findViewById(R.id.tool_arg_use_byte_tip)).performClick();
		panel.findViewById(R.id.customByteMapButton1).performClick();
		chooseTip("square.png");
		drag(LINE);
		assertEquals(0xff000000, layer.getPixel(18, 47));
	}

	@Test
	public void externalTipFromTheTipFolder() throws Exception {
		png(new File(activity.getExternalFilesDir(Globals.EXTERNAL_FILES_DIRECTORY_TIP), "block.png"), 8, 0xff000000);
		View panel = settings(0);
		((CheckBox) panel.findViewById(R.id.tool_arg_use_byte_tip)).performClick();
		panel.findViewById(R.id.tool_open_external_tip).performClick();
		chooseTip("block.png");
		drag(LINE);
		assertEquals(0xff000000, layer.getPixel(18, 47));
	}

	@Test
	public void lockAlphaKeepsTransparentPixels() {
		paint(0, 60, 0xff00ff00);
		View panel = settings(0);
		((Spinner) panel.findViewById(R.id.tool_blendmode)).setSelection(Tool.BRENDMODE_LOCK_ALPHA);
		idle();
		drag(LINE);
		assertEquals(0xff000000, layer.getPixel(40, 50));
		assertEquals(0, layer.getPixel(80, 50));
	}

	@Test
	public void selectionProtectsPixels() {
		Path left = new Path();
		left.addRect(0, 0, 60, layer.getHeight(), Path.Direction.CW);
		project.addRegion(left, 0, 255);
		drag(LINE);
		assertEquals(0xff000000, layer.getPixel(40, 50));
		assertEquals(0, layer.getPixel(80, 50));
	}

	@Test
	public void spacingCarriesOverBetweenMoves() {
		View panel = settings(0);
		slide(panel, R.id.tool_arg_interval, 400);
		float[] xy = new float[2 * 101];
		for (int i = 0; i < 101; i++) {
			xy[2 * i] = 20 + Math.min(i, 99);
			xy[2 * i + 1] = 50;
		}
		drag(xy);
		// dabs of radius 3 every 12 px, though each move adds only 1 px
		int painted = 0;
		for (int x = 24; x < 108; x++)
			if (layer.getPixel(x, 50) != 0)
				painted++;
		assertTrue(painted > 20 && painted < 60);
	}
}
