package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Project files: new, new from an image, save, open, export, temporary save and autosave. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ProjectFileTest {
	private Host h;
	private MainActivity a;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the setting that shows temporary save and resume in the menu
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Globals.PREF_KEY_ENABLE_TEMPORARY_SAVE, true).commit();
		h = new Host();
		a = h.activity;
	}

	@Test
	public void newProjectCapsTheSize() {
		menu(R.id.action_new);
		button(MainActivity.TAG_S_CLOSE_BEFORE_CREATE, DialogInterface.BUTTON_POSITIVE);
		item(MainActivity.TAG_S_CREATE_PROJECT_NEW_OR_IMPORT, 0);
		AlertDialog d = dialog("project_creator");
		((EditText) d.findViewById(R.id.editText1)).setText("3000");
		((EditText) d.findViewById(R.id.editText2)).setText("100");
		button("project_creator", DialogInterface.BUTTON_POSITIVE);
		assertEquals(2048, h.project().width);
		assertEquals(100, h.project().height);
		assertEquals(1, h.project().getLayerCount());
	}

	@Test
	public void newProjectFromGalleryImage() throws Exception {
		Bitmap image = Bitmap.createBitmap(2100, 20, Bitmap.Config.ARGB_8888);
		image.eraseColor(0xff336699);
		Gallery.path = write(image, "DCIM", "photo.png").getAbsolutePath();
		Robolectric.setupContentProvider(Gallery.class, "media");
		key(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON);
		button(MainActivity.TAG_S_CLOSE_BEFORE_CREATE, DialogInterface.BUTTON_POSITIVE);
		item(MainActivity.TAG_S_CREATE_PROJECT_NEW_OR_IMPORT, 1);
		ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(a).receiveResult(pick.intent, android.app.Activity.RESULT_OK,
				new Intent().setData(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1")));
		Host.idle();
		// 2100 is over the 2048 limit, so the image is decoded at half size
		assertEquals(1050, h.project().width);
		assertEquals(10, h.project().height);
		assertEquals(0xff336699, h.project().getLayer(0).getBitmap().getPixel(500, 5));
	}

	@Test
	public void saveThenOpenKeepsLayers() throws Exception {
		Project p = h.project();
		p.addLayer("Top");
		p.getLayer(0).getBitmap().eraseColor(0xff0000ff);
		p.getLayer(1).getBitmap().setPixel(3, 4, 0x80ff0000);
		p.getLayer(1).setAlpha(40);
		p.getLayer(1).setBlendMode(3);
		p.getLayer(0).setVisibility(false);
		File file = save("round");
		assertTrue(file.isFile());
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());

		menu(R.id.action_open);
		button(MainActivity.TAG_S_CLOSE_BEFORE_LOAD, DialogInterface.BUTTON_POSITIVE);
		type(MainActivity.TAG_F_PICK_PROJECT, file.getName());
		button(MainActivity.TAG_F_PICK_PROJECT, DialogInterface.BUTTON_POSITIVE);
		await("_loading_dialog_");
		assertEquals(a.getString(R.string.mes_load_success), ShadowToast.getTextOfLatestToast());
		Project q = h.project();
		assertEquals(2, q.getLayerCount());
		assertEquals(p.width, q.width);
		assertEquals("Layer", q.getLayerName(0));
		assertEquals("Top", q.getLayerName(1));
		assertEquals(0xff0000ff, q.getLayer(0).getBitmap().getPixel(7, 7));
		assertEquals(0x80ff0000, q.getLayer(1).getBitmap().getPixel(3, 4));
		assertEquals(0, q.getLayer(1).getBitmap().getPixel(7, 7));
		assertEquals(40, q.getLayer(1).getAlpha());
		assertEquals(3, q.getLayer(1).getBlendMode());
		assertFalse(q.getLayerVisibility(0));
		assertTrue(q.getLayerVisibility(1));
	}


	@Test
	public void saveOverAnExistingFileAsksFirst() throws Exception {
		File file = save("twice");
		long size = file.length();
		h.project().addLayer("More");
		menu(R.id.action_save);
		type(MainActivity.TAG_F_DROP_PROJECT, "twice");
		button(MainActivity.TAG_F_DROP_PROJECT, DialogInterface.BUTTON_POSITIVE);
		assertEquals(size, file.length());
		button(MainActivity.TAG_S_OVERWRITE_SAVE, DialogInterface.BUTTON_POSITIVE);
		await("_saveing_dialog_");
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
		assertTrue(file.length() > size);
	}

	@Test
	public void saveWithoutNameFails() {
		key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
		type(MainActivity.TAG_F_DROP_PROJECT, "");
		button(MainActivity.TAG_F_DROP_PROJECT, DialogInterface.BUTTON_POSITIVE);
		assertNull(fragment("_saveing_dialog_"));
		assertEquals(a.getString(R.string.mes_save_missing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingAFileThatIsNoProjectFails() throws Exception {
		File dir = new File(((Globals) a.getApplication()).getSaveDirectory());
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "junk.rpp"))) {
			out.write("not a project".getBytes());
		}
		key(KeyEvent.KEYCODE_O, KeyEvent.META_CTRL_ON);
		button(MainActivity.TAG_S_CLOSE_BEFORE_LOAD, DialogInterface.BUTTON_POSITIVE);
		type(MainActivity.TAG_F_PICK_PROJECT, "junk.rpp");
		button(MainActivity.TAG_F_PICK_PROJECT, DialogInterface.BUTTON_POSITIVE);
		await("_loading_dialog_");
		assertEquals(a.getString(R.string.mes_load_missing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportPngWritesTheComposite() throws Exception {
		Project p = h.project();
		p.addLayer("Top");
		p.getLayer(0).getBitmap().eraseColor(0xff0000ff);
		p.getLayer(1).getBitmap().setPixel(5, 5, 0xffff0000);
		key(KeyEvent.KEYCODE_E, KeyEvent.META_CTRL_ON);
		type(MainActivity.TAG_F_SET_EXPORT_SETTINGS, "shot");
		button(MainActivity.TAG_F_SET_EXPORT_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		await("_exporting_dialog_");
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
		File file = new File(pictures(), "shot.png");
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
		Bitmap png = BitmapFactory.decodeFile(file.getAbsolutePath());
		assertEquals(p.width, png.getWidth());
		assertEquals(p.height, png.getHeight());
		assertEquals(0xff0000ff, png.getPixel(9, 9));
		assertEquals(0xffff0000, png.getPixel(5, 5));
	}

	@Test
	public void exportOverAnExistingFileAsksFirst() throws Exception {
		File old = write(Bitmap.createBitmap(3, 3, Bitmap.Config.ARGB_8888), Environment.DIRECTORY_PICTURES, "same.png");
		menu(R.id.action_export);
		type(MainActivity.TAG_F_SET_EXPORT_SETTINGS, "same");
		button(MainActivity.TAG_F_SET_EXPORT_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		assertNull(fragment("_exporting_dialog_"));
		button(MainActivity.TAG_S_OVERWRITE_EXPORT, DialogInterface.BUTTON_POSITIVE);
		await("_exporting_dialog_");
		assertEquals(h.project().width, BitmapFactory.decodeFile(old.getAbsolutePath()).getWidth());
	}

	@Test
	public void exportOpenRasterHoldsTheLayers() throws Exception {
		Project p = h.project();
		p.addLayer("Top");
		p.getLayer(0).getBitmap().eraseColor(0xff00ff00);
		p.getLayer(1).setAlpha(50);
		menu(R.id.action_export);
		type(MainActivity.TAG_F_SET_EXPORT_SETTINGS, "layers");
		find(dialog(MainActivity.TAG_F_SET_EXPORT_SETTINGS).getWindow().getDecorView(), CheckBox.class).setChecked(true);
		button(MainActivity.TAG_F_SET_EXPORT_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		await("_exporting_openraster_dialog_");
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
		try (ZipFile zip = new ZipFile(new File(pictures(), "layers.ora"))) {
			assertEquals("image/openraster", read(zip, "mimetype"));
			String stack = read(zip, "stack.xml");
			assertTrue(stack, stack.contains("name=\"Top\"") && stack.contains("opacity=\"0.5\""));
			Bitmap bottom = BitmapFactory.decodeStream(zip.getInputStream(zip.getEntry("data/000.png")));
			assertEquals(0xff00ff00, bottom.getPixel(3, 3));
			assertNotNull(zip.getEntry("data/001.png"));
			assertNotNull(zip.getEntry("mergedimage.png"));
		}
	}

	@Test
	public void temporarySaveThenResume() throws Exception {
		Bitmap layer = h.project().getLayer(0).getBitmap();
		layer.eraseColor(0xffabcdef);
		key(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
		await("_pause_dialog_");
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
		layer.eraseColor(0);
		menu(R.id.action_resume);
		button(MainActivity.TAG_S_RESUME_TMP, DialogInterface.BUTTON_POSITIVE);
		await("_resume_dialog_");
		assertEquals(0xffabcdef, h.project().getLayer(0).getBitmap().getPixel(4, 4));
	}

	@Test
	public void autosaveOnPauseIsResumedAfterRestart() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Host.idle();
		Globals g = (Globals) c.get().getApplication();
		g.getObject().getLayer(0).getBitmap().eraseColor(0xff123456);
		autosave(c);
		Bundle state = new Bundle();
		c.saveInstanceState(state).stop().destroy();
		// the process ends: a new Globals holds no project
		g.setObject(null);
		g.objectPurged = false;
		a = Robolectric.buildActivity(MainActivity.class).setup(state).get();
		await("auto_resume_dialog");
		assertEquals(0xff123456, g.getObject().getLayer(0).getBitmap().getPixel(4, 4));
	}

	@Test
	public void resumeDialogOffersTheAutosave() throws Exception {
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		Host.idle();
		a = c.get();
		Globals g = (Globals) a.getApplication();
		g.getObject().getLayer(0).getBitmap().eraseColor(0xff654321);
		autosave(c);
		c.resume();
		Host.idle();
		g.getObject().getLayer(0).getBitmap().eraseColor(0);
		menu(R.id.action_resume);
		button(MainActivity.TAG_S_RESUME_TMP, DialogInterface.BUTTON_NEUTRAL);
		await("_resume_dialog_");
		assertEquals(0xff654321, g.getObject().getLayer(0).getBitmap().getPixel(4, 4));
	}

	// helpers

	/** Opens the side menu and clicks its item. */
	private void menu(int id) {
		a.findViewById(R.id.sidebar_toggle_menu).performClick();
		Host.idle();
		View item = shadowOf(a.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
		assertEquals(View.VISIBLE, item.getVisibility());
		item.performClick();
		Host.idle();
	}

	private void key(int code, int meta) {
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, code, 0, meta));
		a.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, code, 0, meta));
		Host.idle();
	}

	private DialogFragment fragment(String tag) {
		Host.idle();
		return (DialogFragment) a.getFragmentManager().findFragmentByTag(tag);
	}

	private AlertDialog dialog(String tag) {
		return (AlertDialog) fragment(tag).getDialog();
	}

	private void button(String tag, int which) {
		dialog(tag).getButton(which).performClick();
		Host.idle();
	}

	private void item(String tag, int index) {
		shadowOf(dialog(tag)).clickOnItem(index);
		Host.idle();
	}

	/** Types the text into the first text field of the dialog. */
	private void type(String tag, String text) {
		find(dialog(tag).getWindow().getDecorView(), EditText.class).setText(text);
	}

	private static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v))
			return type.cast(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				T t = find(((ViewGroup) v).getChildAt(i), type);
				if (t != null)
					return t;
			}
		return null;
	}

	/** Waits until the progress dialog has closed itself after its background loader. */
	private void await(String tag) throws InterruptedException {
		for (int i = 0; i < 500 && fragment(tag) != null; i++)
			Thread.sleep(20);
		assertNull(fragment(tag));
	}

	/** Saves through the menu and the file dialog under the name; returns the file. */
	private File save(String name) throws InterruptedException {
		menu(R.id.action_save);
		type(MainActivity.TAG_F_DROP_PROJECT, name);
		button(MainActivity.TAG_F_DROP_PROJECT, DialogInterface.BUTTON_POSITIVE);
		await("_saveing_dialog_");
		return new File(((Globals) a.getApplication()).getSaveDirectory(), name + ".rpp");
	}

	/** Pauses the activity and waits for the autosave that Globals writes meanwhile. */
	private static void autosave(ActivityController<MainActivity> c) throws InterruptedException {
		Globals g = (Globals) c.get().getApplication();
		c.pause();
		for (int i = 0; i < 500 && (g.getAutosavedDirectiry() == null || g.getObject().modified); i++)
			Thread.sleep(20);
		assertNotNull(g.getAutosavedDirectiry());
	}

	private static File pictures() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	private static String read(ZipFile zip, String name) throws Exception {
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), "UTF-8");
	}

	private static File write(Bitmap b, String folder, String name) throws Exception {
		File dir = Environment.getExternalStoragePublicDirectory(folder);
		dir.mkdirs();
		File f = new File(dir, name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return f;
	}

	/** The device's media store as the gallery pick reads it: one image at path. */
	public static class Gallery extends ContentProvider {
		static String path;

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Cursor query(Uri uri, String[] columns, String s, String[] args, String order) {
			MatrixCursor c = new MatrixCursor(columns);
			c.addRow(new Object[] { path });
			return c;
		}

		@Override
		public String getType(Uri uri) {
			return "image/png";
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		@Override
		public int delete(Uri uri, String s, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String s, String[] args) {
			return 0;
		}
	}
}
