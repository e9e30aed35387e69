/*
 * Tests the main screen's own behaviour by driving the activity through a Host: the colour popup
 * and swap key, the tool panel and its "tools" preferences, undo and history, zoom and scroll,
 * panel visibility, settings and the back key. Settings tests write the default shared preferences
 * and then run the activity through pause, stop, restart and resume, because the tests rely on the
 * new values being read on return. Some checks go through state getters; others render a view into
 * a bitmap with shot and count dark pixels with dark.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.view.DragEvent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.DragEventBuilder;
import org.robolectric.shadows.ShadowToast;

/** The main screen's own jobs: colours, tool panel, undo, view, settings and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class MainScreenTest {
	private Host h;
	private MainActivity a;

	@Before
	public void setUp() {
		h = new Host();
		a = h.activity;
	}

	// colours

	@Test
	public void colourPopupPicksMainKeepsSubAndState() {
		// X swaps the colours so that main becomes white; picking red or black later therefore
		// changes something visible.
		h.pressKey(KeyEvent.KEYCODE_X, 0);
		a.findViewById(R.id.top_sub_bar_color).performClick();
		ColorSelector selector = (ColorSelector) h.popup().getContentView();
		ColorPickerView picker = Host.find(selector, ColorPickerView.class);
		int w = picker.getWidth(), ht = picker.getHeight();
		assertTrue(w > 0 && ht > 0);
		// r is used as the wheel's radius. The rim touch lands 2 px beyond it, to the right of the
		// wheel's centre at 0.45 of the width.
		float r = w * 0.35f;
		// the value slider at its top, then the right rim of the wheel: bright red
		touch(picker, w * 0.47f + w * 0.45f, ht * 0.5f - r - 5);
		touch(picker, w * 0.45f + r + 2, ht * 0.5f - 2);
		int main = a.getColor();
		assertEquals(255, Color.red(main));
		assertEquals(0, Color.green(main));
		int[] shown = button(a.findViewById(R.id.top_sub_bar_color));
		assertEquals(main, shown[0]);
		assertEquals(Color.BLACK, shown[1]);
		// the swatch switches to the pallet; the next popup opens on it
		Host.find(selector, CustomColorButton.class).performClick();
		// W toggles the colour popup: the first press closes it and the second reopens it with the
		// pallet still chosen.
		h.pressKey(KeyEvent.KEYCODE_W, 0);
		assertFalse(h.popup().isShowing());
		h.pressKey(KeyEvent.KEYCODE_W, 0);
		selector = (ColorSelector) h.popup().getContentView();
		assertEquals(View.GONE, Host.find(selector, ColorPickerView.class).getVisibility());
		ColorPalletView pallet = Host.find(selector, ColorPalletView.class);
		assertEquals(View.VISIBLE, pallet.getVisibility());
		// A cell near the pallet's top-left holds black.
		touch(pallet, 5, 5);
		assertEquals(Color.BLACK, a.getColor());
		// scrolled to the end, an empty cell stores the colour just picked
		touch(pallet, pallet.getWidth() - 2, pallet.getHeight() - 1);
		touch(pallet, 5, pallet.getHeight() - 5);
		assertEquals(Color.BLACK, a.getColor());
	}

	@Test
	public void eyedropperFromKeyPAndSideBar() {
		h.pressKey(KeyEvent.KEYCODE_INSERT, 0); // fills the layer with black
		// After the swap, main is white, so black read back after the tap can only come from the
		// eyedropper.
		h.pressKey(KeyEvent.KEYCODE_X, 0);
		// P arms the eyedropper.
		h.pressKey(KeyEvent.KEYCODE_P, 0);
		touch(h.screen, h.screen.getWidth() / 2, h.screen.getHeight() / 2);
		assertEquals(Color.BLACK, a.getColor());
		h.pressKey(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON); // the empty layer picks as white
		a.findViewById(R.id.action_pick_color).performClick();
		touch(h.screen, h.screen.getWidth() / 2, h.screen.getHeight() / 2);
		assertEquals(Color.WHITE, a.getColor());
	}

	@Test
	public void keyXSwapsMainAndSub() {
		h.pressKey(KeyEvent.KEYCODE_X, 0);
		assertEquals(Color.WHITE, a.getColor());
		int[] shown = button(a.findViewById(R.id.top_sub_bar_color));
		assertEquals(Color.WHITE, shown[0]);
		assertEquals(Color.BLACK, shown[1]);
	}

	// tool panel

	@Test
	public void selectToolThenTapItForSettingsAndRename() {
		h.pick(1);
		// A first tap selects the tool, and a tap on the selected tool opens its settings popup.
		assertTrue(h.tools().get(1).isSelected());
		assertFalse(h.tools().get(0).isSelected());
		h.pick(1);
		View settings = h.popup().getContentView();
		TextView name = (TextView) settings.findViewById(R.id.activty_popup_tool_settings_name);
		assertEquals(a.getString(R.string.tool_pencil), name.getText().toString());
		// A long click on the name opens the rename dialog tagged "edit_tool_name".
		name.performLongClick();
		Host.find(h.dialog("edit_tool_name").getWindow().getDecorView(), EditText.class).setText("Soft");
		h.pressButton("edit_tool_name", DialogInterface.BUTTON_POSITIVE);
		// The name is stored in the "tools" preferences as "<tag>_name", where the tag is 1 here.
		assertEquals("Soft", tools().getString("1_name", null));
		h.pick(1);
		name = (TextView) h.popup().getContentView().findViewById(R.id.activty_popup_tool_settings_name);
		assertEquals("Soft", name.getText().toString());
	}

	@Test
	public void addToolFromTemplates() {
		h.menu(R.id.action_add_tool);
		h.chooseItem(MainActivity.TAG_S_ADD_TOOL, 14); // tone
		// The default 16 tools plus the added one make 17.
		assertEquals(17, h.tools().size());
		// The new tool's tag is first in the comma-separated "set", and pick(0) selects it, so it
		// is placed at the top of the panel.
		String tag = tools().getString("set", "").split(",")[0];
		assertEquals(15, tools().getInt(tag + "_src", -1));
		h.pick(0);
		assertTrue(h.tools().get(0).isSelected());
	}

	@Test
	public void dragMovesOrDeletesToolsAndPanelIsKept() {
		CustomToolSelectorEditor panel = (CustomToolSelectorEditor) a.findViewById(R.id.customToolView1);
		float dp = a.getResources().getDisplayMetrics().density;
		// eraser to the top of the list
		drag(panel, h.tools().get(3), 48 * dp + 10);
		// marker (now 5th) onto the delete mark
		View del = panel.findViewById(R.id.tool_selector_delete);
		View marker = h.tools().get(4);
		marker.performLongClick();
		assertEquals(View.VISIBLE, del.getVisibility());
		// The drop at y = 10 lands on the delete mark, so the marker is removed.
		dragEvent(panel, DragEvent.ACTION_DROP, 10, false);
		dragEvent(panel, DragEvent.ACTION_DRAG_ENDED, 10, true);
		assertEquals(View.GONE, del.getVisibility());
		// The saved set has the eraser tag 3 first and tag 4, the marker, gone.
		assertEquals("3,0,1,2,5,6,7,8,9,10,11,15,13,14,16", tools().getString("set", ""));
		// A second Host reads the saved set, so the order must survive a restart.
		Host again = new Host();
		List<View> kept = again.tools();
		assertEquals(15, kept.size());
		assertEquals(a.getResources().getDrawable(R.drawable.ic_action_eraser).getConstantState(),
				((android.widget.ImageView) kept.get(0)).getDrawable().getConstantState());
		assertTrue(kept.get(0).isSelected());
	}

	@Test
	public void toolSlotsStoreSelectAndErase() {
		h.pick(1);
		// Ctrl+1 stores the current tool in slot 1, and the plain 1 key brings it back.
		h.pressKey(KeyEvent.KEYCODE_1, KeyEvent.META_CTRL_ON);
		h.pick(3);
		h.pressKey(KeyEvent.KEYCODE_1, 0);
		assertTrue(h.tools().get(1).isSelected());
		// Ctrl+Shift+1 empties slot 1. Pressing 1 then keeps tool 3 and reports the slot as
		// invalid.
		h.pressKey(KeyEvent.KEYCODE_1, KeyEvent.META_CTRL_ON | KeyEvent.META_SHIFT_ON);
		h.pick(3);
		h.pressKey(KeyEvent.KEYCODE_1, 0);
		assertTrue(h.tools().get(3).isSelected());
		assertEquals("Tool [1] is invalid.", ShadowToast.getTextOfLatestToast());
	}

	// undo and redo

	@Test
	public void undoRedoFromMenuAndKeys() {
		Bitmap layer = h.project().getLayer(0).getBitmap();
		h.menu(R.id.action_undo);
		// With no history, undo only shows a message.
		assertEquals(a.getString(R.string.mes_undo_missing), ShadowToast.getTextOfLatestToast());
		h.pressKey(KeyEvent.KEYCODE_INSERT, 0);
		assertEquals(Color.BLACK, layer.getPixel(5, 5));
		h.menu(R.id.action_undo);
		assertEquals(0, layer.getPixel(5, 5));
		h.menu(R.id.action_redo);
		assertEquals(Color.BLACK, layer.getPixel(5, 5));
		h.pressKey(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
		assertEquals(0, layer.getPixel(5, 5));
		h.pressKey(KeyEvent.KEYCODE_Y, KeyEvent.META_CTRL_ON);
		assertEquals(Color.BLACK, layer.getPixel(5, 5));
		h.pressKey(KeyEvent.KEYCODE_Y, KeyEvent.META_CTRL_ON);
		assertEquals(a.getString(R.string.mes_redo_missing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void purgeHistoryAsksFirst() {
		h.pressKey(KeyEvent.KEYCODE_INSERT, 0);
		h.menu(R.id.action_purge_history);
		// Declining keeps the history, so the undo that follows still works.
		h.pressButton(MainActivity.TAG_S_DELETE_HISTORY, DialogInterface.BUTTON_NEGATIVE);
		h.pressKey(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
		assertEquals(0, h.project().getLayer(0).getBitmap().getPixel(5, 5));
		h.pressKey(KeyEvent.KEYCODE_Y, KeyEvent.META_CTRL_ON);
		h.menu(R.id.action_purge_history);
		// After the purge the fill cannot be undone.
		h.pressButton(MainActivity.TAG_S_DELETE_HISTORY, DialogInterface.BUTTON_POSITIVE);
		h.pressKey(KeyEvent.KEYCODE_Z, KeyEvent.META_CTRL_ON);
		assertEquals(Color.BLACK, h.project().getLayer(0).getBitmap().getPixel(5, 5));
		assertEquals(a.getString(R.string.mes_undo_missing), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void volumeKeysUndoAndRedoOnlyWhenSet() {
		Bitmap layer = h.project().getLayer(0).getBitmap();
		h.pressKey(KeyEvent.KEYCODE_INSERT, 0);
		// The volume keys are ignored until the preference is on.
		h.pressKey(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		assertEquals(Color.BLACK, layer.getPixel(5, 5));
		pref("prefs_undo_redo_the_volume", true);
		h.pressKey(KeyEvent.KEYCODE_VOLUME_DOWN, 0);
		assertEquals(0, layer.getPixel(5, 5));
		h.pressKey(KeyEvent.KEYCODE_VOLUME_UP, 0);
		assertEquals(Color.BLACK, layer.getPixel(5, 5));
	}

	// view

	@Test
	public void zoomFitResetScrollAndFlip() {
		Project p = h.project();
		float s = p.getScale();
		// Plus multiplies the scale by 1.414 and minus by 0.707.
		h.pressKey(KeyEvent.KEYCODE_PLUS, 0);
		assertEquals(s * 1.414f, p.getScale(), 0.01f);
		h.pressKey(KeyEvent.KEYCODE_MINUS, 0);
		assertEquals(s * 1.414f * 0.707f, p.getScale(), 0.01f);
		// Slash resets the scale to 1.
		h.pressKey(KeyEvent.KEYCODE_SLASH, 0);
		assertEquals(1f, p.getScale(), 0.001f);
		h.menu(R.id.action_fit_or_reset);
		int cw = h.screen.getScaledCanvasWidth(), ch = h.screen.getScaledCanvasHeight();
		// Fit chooses the smaller of the two width and height ratios, so the whole canvas fits the
		// scaled view.
		assertEquals(Math.min((float) cw / p.width, (float) ch / p.height), p.getScale(), 0.001f);
		int x = p.getX(), y = p.getY();
		h.pressKey(KeyEvent.KEYCODE_DPAD_RIGHT, 0);
		h.pressKey(KeyEvent.KEYCODE_DPAD_DOWN, 0);
		// Each arrow key shifts the position by a twentieth of the scaled view size, against the
		// arrow's direction.
		assertEquals(x - cw / 20, p.getX());
		assertEquals(y - ch / 20, p.getY());
		h.menu(R.id.action_flip);
		assertTrue(h.screen.isFlip());
		// Ctrl+H toggles flip back off.
		h.pressKey(KeyEvent.KEYCODE_H, KeyEvent.META_CTRL_ON);
		assertFalse(h.screen.isFlip());
	}

	@Test
	public void panelsShownAndHidden() {
		View tools = a.findViewById(R.id.customToolView1);
		View layers = a.findViewById(R.id.activity_content_layer_panel);
		a.findViewById(R.id.action_close_tool_panel).performClick();
		a.findViewById(R.id.action_view_layer).performClick();
		assertEquals(View.GONE, tools.getVisibility());
		assertEquals(View.GONE, layers.getVisibility());
		// Q and E bring back the tool panel and the layer panel; Tab hides both at once.
		h.pressKey(KeyEvent.KEYCODE_Q, 0);
		h.pressKey(KeyEvent.KEYCODE_E, 0);
		assertEquals(View.VISIBLE, tools.getVisibility());
		assertEquals(View.VISIBLE, layers.getVisibility());
		h.pressKey(KeyEvent.KEYCODE_TAB, 0);
		assertEquals(View.GONE, tools.getVisibility());
		assertEquals(View.GONE, layers.getVisibility());
	}

	// settings

	@Test
	public void settingsScreenFromSideMenu() {
		a.findViewById(R.id.sidebar_toggle_menu).performClick();
		// The pause item stays hidden until temporary saving is enabled.
		assertEquals(View.GONE, h.popup().getContentView().findViewById(R.id.action_pause).getVisibility());
		h.popup().getContentView().findViewById(R.id.action_settings).performClick();
		Intent started = shadowOf(a).getNextStartedActivity();
		assertEquals(PrefsActivity.class.getName(), started.getComponent().getClassName());
		PrefsActivity prefs = Robolectric.buildActivity(PrefsActivity.class, started).setup().get();
		ListView rows = prefs.getListView();
		for (int i = 0; i < rows.getCount(); i++)
			if (rows.getItemAtPosition(i) == prefs.findPreference("prefs_enable_temporary_save"))
				rows.performItemClick(null, i, i);
		assertTrue(((CheckBoxPreference) prefs.findPreference("prefs_enable_temporary_save")).isChecked());
		// The activity must return from the settings screen before the pause item reflects the
		// change.
		reopen();
		a.findViewById(R.id.sidebar_toggle_menu).performClick();
		View pause = h.popup().getContentView().findViewById(R.id.action_pause);
		assertEquals(View.VISIBLE, pause.getVisibility());
	}

	@Test
	public void workSizeLimitCapsLayers() {
		for (int i = 1; i < 10; i++)
			addLayer();
		assertEquals(10, h.project().getLayerCount());
		addLayer();
		assertEquals(10, h.project().getLayerCount());
		assertEquals("Failed to add layer.", ShadowToast.getTextOfLatestToast());
		// Once the limit is disabled, an eleventh layer can be added.
		pref("prefs_disable_worksize_limit", true);
		addLayer();
		assertEquals(11, h.project().getLayerCount());
	}

	@Test
	public void brushContourFollowsTheSetting() {
		// The eraser leaves the layer blank, so dark pixels near the touch can only be the tip
		// contour.
		h.pick(3); // eraser: draws nothing on the empty layer
		assertTrue(contourPixels() > 0);
		pref("prefs_show_tip_width", false);
		assertEquals(0, contourPixels());
	}

	@Test
	public void screenScaleFpsAndBackgroundOnNextStart() {
		int plain = darkCorner(h);
		// commit writes the preferences synchronously, before the next Host starts.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("prefs_screen_scale", "1")
				.putBoolean("prefs_show_fps", true).putBoolean("prefs_background", false).commit();
		Host next = new Host();
		// A screen scale of "1" gives a canvas scale of 2.
		assertEquals(2f, next.screen._CANVAS_SCALE_, 0f);
		// With the background preference off, the layer's corner shows white.
		assertEquals(Color.WHITE, shot(next.screen).getPixel((int) next.viewX(5), (int) next.viewY(5)));
		// Showing the frame rate adds dark text in the corner.
		assertTrue(darkCorner(next) > plain);
	}

	@Test
	public void maskScreenCentreTapEntersAndLeavesEditMode() {
		EventMaskScreen mask = new EventMaskScreen(a, null);
		mask.layout(0, 0, 600, 600);
		Host.touch(mask, 1, 300, 300, 300, 300); // enters edit mode
		// In edit mode, dragging the top-left corner by (60,60) moves the view's left edge to 60.
		Host.touch(mask, 1, 0, 0, 60, 60, 60, 60); // a corner drag resizes
		assertEquals(60, mask.getLeft());
		Host.touch(mask, 1, 270, 270, 270, 270); // leaves it: the centre of the 540 px view
		// Outside edit mode the same kind of drag leaves the left edge where it was.
		Host.touch(mask, 1, 0, 0, 30, 30, 30, 30);
		assertEquals(60, mask.getLeft());
	}

	// back key

	@Test
	public void backKeyAsksBeforeFinishing() {
		h.pressKey(KeyEvent.KEYCODE_BACK, 0);
		// Back only opens a confirmation; the positive button finishes the activity.
		assertFalse(a.isFinishing());
		h.pressButton(MainActivity.TAG_S_FINISH, DialogInterface.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
	}

	// helpers

	private android.content.SharedPreferences tools() {
		// This is the preference file that holds the tool set, names and templates read by the
		// tests above.
		return a.getSharedPreferences("tools", Context.MODE_PRIVATE);
	}

	/** Stores a setting, then leaves and returns to the main screen, as after the settings screen. */
	private void pref(String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(a).edit().putBoolean(key, value).commit();
		reopen();
	}

	private void reopen() {
		// The same lifecycle as leaving for another screen and coming back, so the resume path
		// reads the new preferences.
		h.controller.pause().stop().restart().resume().postResume();
		Host.idle();
	}

	private void addLayer() {
		a.findViewById(R.id.layerpanel_add).performClick();
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 0);
	}

	private static void touch(View v, float x, float y) {
		// Press and release at one point make a tap.
		Host.touch(v, 1, x, y, x, y);
		Host.idle();
	}

	/** Long-presses the tool and drops it at y in the panel. */
	private static void drag(CustomToolSelectorEditor panel, View tool, float y) {
		tool.performLongClick();
		dragEvent(panel, DragEvent.ACTION_DROP, y, false);
		dragEvent(panel, DragEvent.ACTION_DRAG_ENDED, y, true);
	}

	private static void dragEvent(CustomToolSelectorEditor panel, int action, float y, boolean result) {
		// A drop is preceded by a drag start, so the panel sees a drag in progress first.
		if (action == DragEvent.ACTION_DROP)
			dragEvent(panel, DragEvent.ACTION_DRAG_STARTED, 0, false);
		// x is fixed at 10 and only y chooses the drop position in the panel.
		DragEvent e = DragEventBuilder.newBuilder().setAction(action).setX(10).setY(y).setResult(result).build();
		panel.dispatchDragEvent(e);
		Host.idle();
	}

	/** The colours shown by the colour button: main in its upper left, sub in its lower right. */
	private static int[] button(View b) {
		Bitmap bmp = shot(b);
		// Samples sit at one sixth and at five sixths less 2 px. On a 60 px button that is (10,10)
		// and (48,48).
		return new int[] {bmp.getPixel(b.getWidth() / 6, b.getHeight() / 6),
				bmp.getPixel(b.getWidth() * 5 / 6 - 2, b.getHeight() * 5 / 6 - 2)};
	}

	private static Bitmap shot(View v) {
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		// Drawing the view into an ARGB_8888 bitmap captures what it would show on screen.
		v.draw(new Canvas(bmp));
		return bmp;
	}

	/** Dark pixels around a pressed (not released) touch at the middle of the layer. */
	private int contourPixels() {
		int x = (int) h.viewX(100), y = (int) h.viewY(100);
		// With a single point, the touch stays pressed, which is when the contour is drawn.
		Host.touch(h.screen, 1, x, y);
		Host.idle();
		Bitmap bmp = shot(h.screen);
		// This tap releases the pending touch and ends the stroke before counting.
		touch(h.screen, x, y);
		return dark(bmp, x - 60, y - 60, x + 60, y + 60);
	}

	/** Dark pixels in the lower right corner of the screen, where the frame rate is written. */
	private static int darkCorner(Host host) {
		Screen s = host.screen;
		return dark(shot(s), s.getWidth() - 120, s.getHeight() - 50, s.getWidth(), s.getHeight());
	}

	private static int dark(Bitmap bmp, int x0, int y0, int x1, int y1) {
		int n = 0;
		// The box is clamped to the bitmap. A pixel counts when it is not transparent and its red
		// is below 0x40: black counts, white does not.
		for (int y = Math.max(0, y0); y < Math.min(bmp.getHeight(), y1); y++)
			for (int x = Math.max(0, x0); x < Math.min(bmp.getWidth(), x1); x++)
				if (Color.alpha(bmp.getPixel(x, y)) > 0 && Color.red(bmp.getPixel(x, y)) < 0x40)
					n++;
		return n;
	}
}
