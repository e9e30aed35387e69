/*
 * Drives MainActivity through its menus, shortcut keys and dialogs under Robolectric to create,
 * save, open, export and resume projects. Each test then checks the resulting Project, the files
 * on disk and the latest toast. Each test starts from a fresh Host built in setUp, with external
 * storage mounted and temporary save enabled. Dialogs are found by fragment tag, filled in with
 * the type helper and confirmed by pressing a button. Background work is awaited with awaitClosed
 * on its progress dialog's tag before anything is asserted, and the away and autosave helpers step
 * the activity's lifecycle by hand.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;

/** Project files: new, new from an image, save, open, export, temporary save and autosave. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ProjectFileTest {
	/**
	 * Built anew in setUp, and replaced once more in autosaveOnPauseIsResumedAfterRestart to stand
	 * for the activity after a restart.
	 */
	private Host h;
	/**
	 * Taken from h in setUp; the tests use it for string resources and to reach the Globals
	 * application object.
	 */
	private MainActivity a;

	@Before
	public void setUp() {
		// Reported as mounted before the Host is built, since the tests write under the save
		// directory and the public Pictures directory.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// the setting that shows temporary save and resume in the menu
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean(Globals.PREF_KEY_ENABLE_TEMPORARY_SAVE, true).commit();
		// Built only after the preference is committed, so the activity starts with temporary save
		// already enabled.
		h = new Host();
		a = h.activity;
	}

	@Test
	public void newProjectCapsTheSize() {
		h.menu(R.id.action_new);
		h.pressButton(MainActivity.TAG_S_CLOSE_BEFORE_CREATE, DialogInterface.BUTTON_POSITIVE);
		// Item 0 creates a blank project; item 1, used in newProjectFromGalleryImage, creates it
		// from a gallery image.
		h.chooseItem(MainActivity.TAG_S_CREATE_PROJECT_NEW_OR_IMPORT, 0);
		AlertDialog d = h.dialog("project_creator");
		((EditText) d.findViewById(R.id.editText1)).setText("3000");
		((EditText) d.findViewById(R.id.editText2)).setText("100");
		h.pressButton("project_creator", DialogInterface.BUTTON_POSITIVE);
		// The typed width of 3000 is above the cap and comes out as 2048, while the height of 100
		// is kept as typed.
		assertEquals(2048, h.project().width);
		assertEquals(100, h.project().height);
		assertEquals(1, h.project().getLayerCount());
	}

	@Test
	public void newProjectFromGalleryImage() throws Exception {
		// Ctrl+N leads to the same close-before-create prompt as the New menu item.
		h.pressKey(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON);
		h.pressButton(MainActivity.TAG_S_CLOSE_BEFORE_CREATE, DialogInterface.BUTTON_POSITIVE);
		h.chooseItem(MainActivity.TAG_S_CREATE_PROJECT_NEW_OR_IMPORT, 1);
		h.galleryGives(Host.image(2100, 20, 0xff336699));
		// 2100 is over the 2048 limit, so the image is decoded at half size
		assertEquals(1050, h.project().width);
		// The height halves too, from 20 to 10, so the sampled pixel at (500, 5) lies inside the
		// scaled image.
		assertEquals(10, h.project().height);
		// A solid colour keeps its exact value through the downscale.
		assertEquals(0xff336699, h.project().getLayer(0).getBitmap().getPixel(500, 5));
	}

	@Test
	public void saveThenOpenKeepsLayers() throws Exception {
		Project p = h.project();
		p.addLayer("Top");
		p.getLayer(0).getBitmap().eraseColor(0xff0000ff);
		// A pixel with alpha 0x80 on the added layer checks that partly transparent colour reads
		// back exactly.
		p.getLayer(1).getBitmap().setPixel(3, 4, 0x80ff0000);
		p.getLayer(1).setAlpha(40);
		p.getLayer(1).setBlendMode(3);
		// Hiding the bottom layer lets visibility, like alpha and blend mode, be checked on both
		// layers after loading.
		p.getLayer(0).setVisibility(false);
		File file = save("round");
		assertTrue(file.isFile());
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());

		h.menu(R.id.action_open);
		h.pressButton(MainActivity.TAG_S_CLOSE_BEFORE_LOAD, DialogInterface.BUTTON_POSITIVE);
		// The picker takes the full file name, including the .rpp extension that the save step
		// adds.
		type(MainActivity.TAG_F_PICK_PROJECT, file.getName());
		h.pressButton(MainActivity.TAG_F_PICK_PROJECT, DialogInterface.BUTTON_POSITIVE);
		// Loading runs behind a progress dialog, so the project is checked only once that dialog
		// has closed.
		h.awaitClosed("_loading_dialog_");
		assertEquals(a.getString(R.string.mes_load_success), ShadowToast.getTextOfLatestToast());
		Project q = h.project();
		assertEquals(2, q.getLayerCount());
		assertEquals(p.width, q.width);
		// The first layer keeps its default name "Layer" and the added one keeps "Top".
		assertEquals("Layer", q.getLayerName(0));
		assertEquals("Top", q.getLayerName(1));
		assertEquals(0xff0000ff, q.getLayer(0).getBitmap().getPixel(7, 7));
		assertEquals(0x80ff0000, q.getLayer(1).getBitmap().getPixel(3, 4));
		// Pixels never set on the added layer stay fully transparent (0) after the round trip.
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
		h.menu(R.id.action_save);
		// The name is typed without the extension, yet it matches the existing twice.rpp, so an
		// overwrite prompt comes first.
		type(MainActivity.TAG_F_DROP_PROJECT, "twice");
		h.pressButton(MainActivity.TAG_F_DROP_PROJECT, DialogInterface.BUTTON_POSITIVE);
		// Nothing is written until the overwrite is confirmed, so the file size is unchanged at
		// this point.
		assertEquals(size, file.length());
		h.pressButton(MainActivity.TAG_S_OVERWRITE_SAVE, DialogInterface.BUTTON_POSITIVE);
		h.awaitClosed("_saveing_dialog_");
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
		// The extra layer makes the second save larger than the first.
		assertTrue(file.length() > size);
	}

	@Test
	public void saveWithoutNameFails() {
		h.pressKey(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON);
		// An empty name is refused before any save work starts: no saving dialog appears, only the
		// missing-name toast.
		type(MainActivity.TAG_F_DROP_PROJECT, "");
		h.pressButton(MainActivity.TAG_F_DROP_PROJECT, DialogInterface.BUTTON_POSITIVE);
		assertNull(h.fragment("_saveing_dialog_"));
		assertEquals(a.getString(R.string.mes_save_missing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void openingAFileThatIsNoProjectFails() throws Exception {
		// A file with the project extension but plain text content is placed in the save directory
		// so the picker can find it.
		File dir = new File(((Globals) a.getApplication()).getSaveDirectory());
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, "junk.rpp"))) {
			out.write("not a project".getBytes());
		}
		h.pressKey(KeyEvent.KEYCODE_O, KeyEvent.META_CTRL_ON);
		h.pressButton(MainActivity.TAG_S_CLOSE_BEFORE_LOAD, DialogInterface.BUTTON_POSITIVE);
		type(MainActivity.TAG_F_PICK_PROJECT, "junk.rpp");
		h.pressButton(MainActivity.TAG_F_PICK_PROJECT, DialogInterface.BUTTON_POSITIVE);
		h.awaitClosed("_loading_dialog_");
		// The failed load ends with the mes_load_missing toast rather than an exception.
		assertEquals(a.getString(R.string.mes_load_missing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void exportPngWritesTheComposite() throws Exception {
		Project p = h.project();
		p.addLayer("Top");
		p.getLayer(0).getBitmap().eraseColor(0xff0000ff);
		p.getLayer(1).getBitmap().setPixel(5, 5, 0xffff0000);
		h.pressKey(KeyEvent.KEYCODE_E, KeyEvent.META_CTRL_ON);
		// With the checkbox left unchecked, the export writes shot.png to the public Pictures
		// directory.
		type(MainActivity.TAG_F_SET_EXPORT_SETTINGS, "shot");
		h.pressButton(MainActivity.TAG_F_SET_EXPORT_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		h.awaitClosed("_exporting_dialog_");
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
		File file = new File(pictures(), "shot.png");
		// The exported file is also handed to the media scanner.
		assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(file.getAbsolutePath()));
		Bitmap png = BitmapFactory.decodeFile(file.getAbsolutePath());
		assertEquals(p.width, png.getWidth());
		assertEquals(p.height, png.getHeight());
		// At (9, 9) the top layer is transparent, so only the opaque blue bottom shows; at (5, 5)
		// the top layer's red covers it. The PNG therefore holds the flattened layers.
		assertEquals(0xff0000ff, png.getPixel(9, 9));
		assertEquals(0xffff0000, png.getPixel(5, 5));
	}

	@Test
	public void exportOnAFullDiskFails() {
		// Every write to /dev/full fails with a no-space error, so exportBitmap reports the
		// failure by returning false.
		assertFalse(Util.exportBitmap(a, "/dev/full", Host.image(50, 50, 0xff0000ff), true));
	}

	@Test
	public void exportOverAnExistingFileAsksFirst() throws Exception {
		// A 3x3 image already sits under the target name.
		File old = Host.writePng(new File(pictures(), "same.png"), Host.image(3, 3, 0));
		h.menu(R.id.action_export);
		type(MainActivity.TAG_F_SET_EXPORT_SETTINGS, "same");
		h.pressButton(MainActivity.TAG_F_SET_EXPORT_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		// The existing name brings up the overwrite prompt before any export starts.
		assertNull(h.fragment("_exporting_dialog_"));
		h.pressButton(MainActivity.TAG_S_OVERWRITE_EXPORT, DialogInterface.BUTTON_POSITIVE);
		h.awaitClosed("_exporting_dialog_");
		// After confirming, the file holds an export as wide as the project, not the old 3-pixel
		// image.
		assertEquals(h.project().width, BitmapFactory.decodeFile(old.getAbsolutePath()).getWidth());
	}

	@Test
	public void exportOpenRasterHoldsTheLayers() throws Exception {
		Project p = h.project();
		p.addLayer("Top");
		p.getLayer(0).getBitmap().eraseColor(0xff00ff00);
		p.getLayer(1).setAlpha(50);
		h.menu(R.id.action_export);
		type(MainActivity.TAG_F_SET_EXPORT_SETTINGS, "layers");
		// Checking the dialog's checkbox switches the export to OpenRaster, written as layers.ora
		// under its own progress dialog tag.
		Host.find(h.dialog(MainActivity.TAG_F_SET_EXPORT_SETTINGS).getWindow().getDecorView(), CheckBox.class).setChecked(true);
		h.pressButton(MainActivity.TAG_F_SET_EXPORT_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		h.awaitClosed("_exporting_openraster_dialog_");
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
		try (ZipFile zip = new ZipFile(new File(pictures(), "layers.ora"))) {
			assertEquals("image/openraster", read(zip, "mimetype"));
			String stack = read(zip, "stack.xml");
			// Layer alpha 50 appears as opacity 0.5 in stack.xml, next to the layer's name.
			assertTrue(stack, stack.contains("name=\"Top\"") && stack.contains("opacity=\"0.5\""));
			// data/000.png holds the bottom layer and data/001.png the top one; mergedimage.png is
			// the flattened picture that OpenRaster files carry.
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
		h.project().addLayer("Top");
		// Ctrl+Shift+S makes a temporary save, which runs behind its own pause dialog.
		h.pressKey(KeyEvent.KEYCODE_S, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
		h.awaitClosed("_pause_dialog_");
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
		// Clearing the live bitmap afterwards shows that resume restores the saved pixels rather
		// than keeping the current ones.
		layer.eraseColor(0);
		h.menu(R.id.action_resume);
		// The positive button restores the temporary save; resumeDialogOffersTheAutosave uses the
		// neutral one instead.
		h.pressButton(MainActivity.TAG_S_RESUME_TMP, DialogInterface.BUTTON_POSITIVE);
		h.awaitClosed("_resume_dialog_");
		Project q = h.project();
		assertEquals(0xffabcdef, q.getLayer(0).getBitmap().getPixel(4, 4));
		// the resumed layers are numbered from 0; with the first one moved up, a new layer gets an id of its own
		q.setCurrentLayerIndex(0);
		q.moveCurrentLayer(1);
		// Ctrl+Shift+N opens the add-layer choice, and item 0 adds a layer, bringing the count to
		// 3.
		h.pressKey(KeyEvent.KEYCODE_N, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 0);
		assertEquals(3, q.getLayerCount());
		assertTrue(q.getLayer(2).id != q.getLayer(0).id && q.getLayer(2).id != q.getLayer(1).id);
	}

	@Test
	public void workFinishedWhileAwayIsReportedOnReturn() throws Exception {
		h.menu(R.id.action_export);
		type(MainActivity.TAG_F_SET_EXPORT_SETTINGS, "away");
		h.pressButton(MainActivity.TAG_F_SET_EXPORT_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		// PNG export, OpenRaster export and project save are each left to finish while the
		// activity is stopped, and each must report success once it comes back.
		away("_exporting_dialog_", new File(pictures(), "away.png"));
		h.menu(R.id.action_export);
		type(MainActivity.TAG_F_SET_EXPORT_SETTINGS, "away");
		Host.find(h.dialog(MainActivity.TAG_F_SET_EXPORT_SETTINGS).getWindow().getDecorView(), CheckBox.class).setChecked(true);
		h.pressButton(MainActivity.TAG_F_SET_EXPORT_SETTINGS, DialogInterface.BUTTON_POSITIVE);
		away("_exporting_openraster_dialog_", new File(pictures(), "away.ora"));
		h.menu(R.id.action_save);
		type(MainActivity.TAG_F_DROP_PROJECT, "away");
		h.pressButton(MainActivity.TAG_F_DROP_PROJECT, DialogInterface.BUTTON_POSITIVE);
		away("_saveing_dialog_", new File(((Globals) a.getApplication()).getSaveDirectory(), "away.rpp"));
	}

	@Test
	public void autosaveOnPauseIsResumedAfterRestart() throws Exception {
		Globals g = (Globals) a.getApplication();
		// Paints the project held by Globals directly so the autosave has a colour to restore.
		g.getObject().getLayer(0).getBitmap().eraseColor(0xff123456);
		autosave();
		Bundle state = new Bundle();
		// Saves the instance state, then stops and destroys the activity, as happens before a
		// process ends.
		h.controller.saveInstanceState(state).stop().destroy();
		// the process ends: a new Globals holds no project
		g.setObject(null);
		g.objectPurged = false;
		// The new activity starts from the saved Bundle with no project in Globals, and restores
		// the autosave behind the auto_resume_dialog.
		h = new Host(Robolectric.buildActivity(MainActivity.class).setup(state));
		h.awaitClosed("auto_resume_dialog");
		// g is the same Globals instance, so it now holds the restored project.
		assertEquals(0xff123456, g.getObject().getLayer(0).getBitmap().getPixel(4, 4));
	}

	@Test
	public void resumeDialogOffersTheAutosave() throws Exception {
		Globals g = (Globals) a.getApplication();
		g.getObject().getLayer(0).getBitmap().eraseColor(0xff654321);
		autosave();
		// Brings the activity back from the pause that autosave left it in before the menu is
		// used.
		h.controller.resume();
		Host.idle();
		g.getObject().getLayer(0).getBitmap().eraseColor(0);
		h.menu(R.id.action_resume);
		// The neutral button restores the autosave, whereas the positive one in
		// temporarySaveThenResume restores the temporary save.
		h.pressButton(MainActivity.TAG_S_RESUME_TMP, DialogInterface.BUTTON_NEUTRAL);
		h.awaitClosed("_resume_dialog_");
		assertEquals(0xff654321, g.getObject().getLayer(0).getBitmap().getPixel(4, 4));
	}

	// helpers

	/** Types the text into the first text field of the dialog. */
	private void type(String tag, String text) {
		Host.find(h.dialog(tag).getWindow().getDecorView(), EditText.class).setText(text);
	}

	/** Saves through the menu and the file dialog under the name; returns the file. */
	private File save(String name) throws InterruptedException {
		h.menu(R.id.action_save);
		type(MainActivity.TAG_F_DROP_PROJECT, name);
		h.pressButton(MainActivity.TAG_F_DROP_PROJECT, DialogInterface.BUTTON_POSITIVE);
		h.awaitClosed("_saveing_dialog_");
		// The saved file is the typed name plus .rpp inside the save directory that Globals
		// reports.
		return new File(((Globals) a.getApplication()).getSaveDirectory(), name + ".rpp");
	}

	/** Leaves the app while the work under the tag writes the file, lets it end, comes back: it is done and says so. */
	private void away(String tag, File file) throws InterruptedException {
		// Pausing and stopping without destroying keeps the activity around while the background
		// work runs.
		h.controller.pause().stop();
		// Polls every 20 ms, at most 500 times (about 10 s), until the output file appears.
		for (int i = 0; i < 500 && !file.exists(); i++)
			Thread.sleep(20);
		// The file can exist before it is fully written, so a further half second lets the work
		// end.
		Thread.sleep(500);
		Host.idle();
		// Only on coming back through restart, start and resume does the finished work close its
		// dialog and post the success toast.
		h.controller.restart().start().resume();
		h.awaitClosed(tag);
		assertEquals(a.getString(R.string.mes_save_success), ShadowToast.getTextOfLatestToast());
	}

	/** Pauses the activity and waits for the autosave that Globals writes meanwhile. */
	private void autosave() throws InterruptedException {
		Globals g = (Globals) a.getApplication();
		h.controller.pause();
		// Waits until Globals reports an autosave directory and the project is no longer marked
		// modified, polling every 20 ms for about 10 s at most.
		for (int i = 0; i < 500 && (g.getAutosavedDirectiry() == null || g.getObject().modified); i++)
			Thread.sleep(20);
		// Fails the test if the wait ran out with no autosave written.
		assertNotNull(g.getAutosavedDirectiry());
	}

	private static File pictures() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	}

	private static String read(ZipFile zip, String name) throws Exception {
		// Reads a whole zip entry as UTF-8 text; used here for the mimetype and stack.xml entries.
		return new String(zip.getInputStream(zip.getEntry(name)).readAllBytes(), "UTF-8");
	}
}
