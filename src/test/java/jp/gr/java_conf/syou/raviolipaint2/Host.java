package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** Test helper: drives MainActivity as a user does (start, tool panel, menus, dialogs, touches, gallery). */
public class Host {
	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final Screen screen;

	public Host() {
		this(Robolectric.buildActivity(MainActivity.class).setup());
	}

	/** Takes over the activity the controller has set up (e.g. one restarted from a saved state). */
	public Host(ActivityController<MainActivity> controller) {
		this.controller = controller;
		activity = controller.get();
		idle();
		screen = (Screen) activity.findViewById(R.id.screen1);
	}

	/** The current project (new and open replace it). */
	public Project project() {
		return ((Globals) activity.getApplication()).getObject();
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The buttons of the tool panel in their order (default: pen, pencil, airbrush, eraser, ...). */
	public List<View> tools() {
		List<View> out = new ArrayList<View>();
		collect(activity.findViewById(R.id.customToolView1), out);
		return out;
	}

	private static void collect(View v, List<View> out) {
		if (v instanceof CustomImageButton)
			out.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Clicks the index-th button of the tool panel, after closing a popup as a tap beside it does. */
	public void pick(int index) {
		PopupWindow shown = shadowOf(activity.getApplication()).getLatestPopupWindow();
		if (shown != null)
			shown.dismiss();
		tools().get(index).performClick();
		idle();
	}

	/** Opens the settings popup of the index-th tool (a second tap on the current tool); returns its content. */
	public View settings(int index) {
		pick(index);
		pick(index);
		return popup().getContentView();
	}

	/** The popup window shown last. */
	public PopupWindow popup() {
		idle();
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	/** Opens the side menu and clicks its (visible) item. */
	public void menu(int id) {
		activity.findViewById(R.id.sidebar_toggle_menu).performClick();
		View item = popup().getContentView().findViewById(id);
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
		idle();
	}

	/** Presses and releases the key with the meta state. */
	public void pressKey(int code, int meta) {
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		idle();
	}

	/** The dialog fragment shown under the tag, or null. */
	public DialogFragment fragment(String tag) {
		idle();
		return (DialogFragment) activity.getFragmentManager().findFragmentByTag(tag);
	}

	/** The dialog of the fragment shown under the tag, or null. */
	public AlertDialog dialog(String tag) {
		DialogFragment f = fragment(tag);
		return f == null ? null : (AlertDialog) f.getDialog();
	}

	/** Taps a button (DialogInterface.BUTTON_*) of the dialog shown under the tag. */
	public void pressButton(String tag, int which) {
		dialog(tag).getButton(which).performClick();
		idle();
	}

	/** Taps the item of the list dialog shown under the tag. */
	public void chooseItem(String tag, int item) {
		shadowOf(dialog(tag)).clickOnItem(item);
		idle();
	}

	/** Waits until the progress dialog under the tag has closed itself after its background work. */
	public void awaitClosed(String tag) throws InterruptedException {
		for (int i = 0; i < 500 && fragment(tag) != null; i++)
			Thread.sleep(20);
		assertNull(fragment(tag));
	}

	/** The first view of the type in the tree under root, depth first, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (type.isInstance(root))
			return type.cast(root);
		if (root instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Touches the view at its points {x, y, ...} with the pressure: down at the first, moves, up at the last. No idling. */
	public static void touch(View view, float pressure, float... xy) {
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			MotionEvent e = MotionEvent.obtain(0, i * 10, action, xy[2 * i], xy[2 * i + 1], pressure, 1, 0, 1, 1, 0, 0);
			view.dispatchTouchEvent(e);
			e.recycle();
		}
	}

	/** The Screen's view x of the layer x. */
	public float viewX(float x) {
		return (x * project().getScale() + project().getX()) * screen._CANVAS_SCALE_;
	}

	/** The Screen's view y of the layer y. */
	public float viewY(float y) {
		return (y * project().getScale() + project().getY()) * screen._CANVAS_SCALE_;
	}

	/** Drags over the layer points {x, y, ...} with the pressure: down at the first, moves, up at the last. */
	public void drag(float pressure, float... xy) {
		float[] view = new float[xy.length];
		for (int i = 0; i < xy.length; i += 2) {
			view[i] = viewX(xy[i]);
			view[i + 1] = viewY(xy[i + 1]);
		}
		touch(screen, pressure, view);
		idle();
	}

	/** The colour the window shows at the point (x, y) of the Screen view. */
	public int shownOnScreen(int x, int y) {
		View decor = activity.getWindow().getDecorView();
		Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(shot));
		int[] at = new int[2];
		screen.getLocationInWindow(at);
		return shot.getPixel(at[0] + x, at[1] + y);
	}

	/** The colour the window shows at the layer point. */
	public int shown(float x, float y) {
		return shownOnScreen((int) viewX(x), (int) viewY(y));
	}

	public static Bitmap image(int width, int height, int color) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		return b;
	}

	/** Writes the image as PNG into the file (making its folder); returns the file. */
	public static File writePng(File file, Bitmap image) throws IOException {
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			image.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/** Answers the started gallery pick with the picture, as the device's gallery does. */
	public void galleryGives(Bitmap picture) throws IOException {
		Gallery.path = writePng(new File(activity.getCacheDir(), "picked.png"), picture).getPath();
		Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, started.intent.getAction());
		shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		idle();
	}

	/** The gallery's media store: answers the DATA column of the picked image with path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] {path});
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}
}
