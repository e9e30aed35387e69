/*
 * Tests layers, the selection mask and the clipboard by acting as a user would: clicking panel
 * views, choosing items in dialogs, pressing keys and touching the Screen, then reading the layer
 * bitmaps, the mask and the shown composite. setUp builds a fresh Host for each test, so every
 * test starts with one empty layer. The helpers hide the conversions. Layer indices count from the
 * bottom while list rows count from the top. Toolbar buttons are placed in dp. paint brackets
 * drawing with begin and end2, then redraws the view. The paste tests depend on an order:
 * pasteBlock opens a paste session, and pasteButton(0) must commit it before anything lands on the
 * layer.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Layers, selection and clipboard, reached through the layer panel, the selection panel, dialogs and keys. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class LayerPanelTest {
	/**
	 * SELECT_TOOL is the tool index whose settings popup is the selection panel. CTRL is the meta
	 * state for Ctrl shortcuts.
	 */
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff, SELECT_TOOL = 14, CTRL = KeyEvent.META_CTRL_ON;

	private Host h;
	private MainActivity a;
	private Project p;

	@Before
	public void setUp() {
		h = new Host();
		a = h.activity;
		p = h.project();
	}

	/**
	 * Every UI action is followed by Host.idle before assertions read the resulting state.
	 */
	private void click(View v) {
		v.performClick();
		Host.idle();
	}

	private void click(int id) {
		click(a.findViewById(id));
	}

	/** Adds a layer from the layer panel's add menu. */
	private void addLayer() {
		click(R.id.layerpanel_add);
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 0);
	}

	/** Picks the layer in the layer list (rows run from the top layer down). */
	private void pickLayer(int index) {
		ListView list = (ListView) a.findViewById(R.id.listView1);
		// The list shows the top layer first. With 3 layers, index 0 is row 2 and index 2 is row
		// 0.
		int row = p.getLayerCount() - 1 - index;
		// The click needs the row's view, its position and its id, so the row must already be laid
		// out as a child.
		list.performItemClick(list.getChildAt(row), row, list.getItemIdAtPosition(row));
		Host.idle();
	}

	private View row(int index) {
		// Uses the same index-to-row mapping as pickLayer. getChildAt returns only laid-out rows.
		return ((ListView) a.findViewById(R.id.listView1)).getChildAt(p.getLayerCount() - 1 - index);
	}

	/** Commits a rectangle of colour on the current layer as one step. */
	private void paint(int color, int l, int t, int r, int b) {
		Paint paint = new Paint();
		paint.setColor(color);
		p.begin();
		new Canvas(p.getLayer(-1).getBitmap()).drawRect(l, t, r, b, paint);
		p.end2();
		// Without this redraw, h.shown could still read the composite from before the paint.
		h.screen.forceUpdate();
	}

	private int pixel(int x, int y) {
		return p.getLayer(-1).getBitmap().getPixel(x, y);
	}

	private int mask(int x, int y) {
		// In the mask, alpha 0 marks a selected pixel and 255 marks a protected one; the selection
		// tests show this.
		return Color.alpha(p.mask.getPixel(x, y));
	}

	/** Touches the Screen at view points {x, y, ...}: down at the first, moves, up at the last. */
	private void touch(float... xy) {
		Host.touch(h.screen, 1, xy);
		Host.idle();
	}

	/** Taps the button (0 OK, 1 cancel, 2 mode, 4 alpha) of the paste toolbar. */
	private void pasteButton(int i) {
		// Button i sits at x = 96 + 48·i dp and y = 28 dp, scaled by density. For example, i = 2
		// gives x = 192 dp.
		float dp = a.getResources().getDisplayMetrics().density;
		touch((96 + 48 * i) * dp, 28 * dp, (96 + 48 * i) * dp, 28 * dp);
	}

	/** Clicks a button of the selection panel (the settings popup of the selection tool). */
	private void selection(int id) {
		PopupWindow popup = h.popup();
		// The selection tool's settings are opened only when no popup is showing, so repeated
		// calls reuse the open panel.
		if (popup == null || !popup.isShowing())
			h.settings(SELECT_TOOL);
		click(h.popup().getContentView().findViewById(id));
	}

	private File clipboard() {
		// Copy and cut write the selection here as a PNG, and the clipboard paste source reads it
		// back.
		return new File(a.getCacheDir(), "cache.png");
	}

	/** Copies a 40x20 red block at (100,100) and opens the copy as paste, centred on the canvas. */
	private void pasteBlock() {
		paint(RED, 100, 100, 140, 120);
		// button1 selects the opaque pixels of the layer. Ctrl+C then copies them, and Ctrl+A
		// clears the selection before pasting.
		selection(R.id.button1);
		h.pressKey(KeyEvent.KEYCODE_C, CTRL);
		h.pressKey(KeyEvent.KEYCODE_A, CTRL);
		h.pressKey(KeyEvent.KEYCODE_V, CTRL);
		// Item 1 of the paste source dialog is the clipboard; item 0 is a gallery image.
		h.chooseItem(MainActivity.TAG_S_SELECT_PASTE_SOURCE, 1);
	}

	// ---- layers ----

	@Test
	public void addNewLayerByKeyAppendsTransparentLayer() {
		// 800x430 covers the whole canvas, whose centre the paste tests take as (400,215).
		paint(RED, 0, 0, 800, 430);
		// Ctrl+Shift+N opens the same add-layer menu as the panel's add button.
		h.pressKey(KeyEvent.KEYCODE_N, CTRL | KeyEvent.META_SHIFT_ON);
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 0);
		assertEquals(2, p.getLayerCount());
		assertEquals("Layer1", p.getLayerName(1));
		assertEquals(0, p.getLayer(1).getBitmap().getPixel(400, 200));
		assertEquals(2, ((ListView) a.findViewById(R.id.listView1)).getCount());
		// The new top layer is transparent, so the composite still shows the red layer beneath it.
		assertEquals(RED, h.shown(400, 200));
	}

	@Test
	public void layerLimitRefusesAddAndImports() {
		// The project starts with one layer, so nine adds bring it to 10, the limit.
		for (int i = 1; i < 10; i++)
			addLayer();
		assertEquals(10, p.getLayerCount());
		addLayer();
		assertEquals("Failed to add layer.", ShadowToast.getTextOfLatestToast());
		click(R.id.layerpanel_add);
		// Item 5, the tiled import, is also refused at the limit, and the refusal comes before any
		// gallery activity is started.
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 5);
		assertEquals("Failed to import layer.", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(a).getNextStartedActivityForResult());
		assertEquals(10, p.getLayerCount());
	}

	@Test
	public void duplicateCopiesCurrentLayer() {
		paint(RED, 100, 100, 200, 200);
		// Only opacity is set by hand; the copy must carry it over along with the pixels.
		p.getLayer(0).setAlpha(40);
		click(R.id.layerpanel_add);
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 1);
		assertEquals(2, p.getLayerCount());
		assertEquals("Copy of Layer", p.getLayerName(1));
		assertEquals(40, p.getLayer(1).getAlpha());
		assertEquals(RED, p.getLayer(1).getBitmap().getPixel(150, 150));
		assertEquals(0, p.getLayer(1).getBitmap().getPixel(50, 50));
	}

	@Test
	public void mergeDownNeedsALayerBelow() {
		addLayer();
		click(R.id.layerpanel_add);
		// The added layer is not picked, so the current layer has no layer below and the merge is
		// refused.
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 2);
		assertEquals("Failed to merge layer.", ShadowToast.getTextOfLatestToast());
		assertEquals(2, p.getLayerCount());
	}

	@Test
	public void mergeVisibleLeavesHiddenLayersOut() {
		paint(BLUE, 0, 0, 800, 430);
		addLayer();
		addLayer();
		pickLayer(1);
		// Layer 0 is all blue, layer 1 is red on its left half, and layer 2 is green on its left
		// quarter.
		paint(RED, 0, 0, 400, 430);
		pickLayer(2);
		paint(Color.GREEN, 0, 0, 200, 430);
		// Hiding layer 1 means the merge must skip its red.
		click(row(1).findViewById(R.id.list_row_visibility));
		click(R.id.layerpanel_add);
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 3);
		assertEquals(4, p.getLayerCount());
		Bitmap merged = p.getLayer(3).getBitmap();
		assertEquals("Merged layer", p.getLayerName(3));
		// At x = 100, green comes from the top layer. At x = 300, the hidden red is skipped and
		// blue shows through. The merge is added as a fourth layer.
		assertEquals(Color.GREEN, merged.getPixel(100, 100));
		assertEquals(BLUE, merged.getPixel(300, 100));
	}

	@Test
	public void layerFromGalleryImageIsCentred() throws Exception {
		click(R.id.layerpanel_add);
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 4);
		// A 40x40 image centred at (400,215) covers x 380 to 419, so x = 370 stays transparent.
		h.galleryGives(Host.image(40, 40, BLUE));
		assertEquals(2, p.getLayerCount());
		assertEquals("Imported layer1", p.getLayerName(1));
		Bitmap layer = p.getLayer(1).getBitmap();
		assertEquals(BLUE, layer.getPixel(400, 215));
		assertEquals(0, layer.getPixel(370, 215));
		assertEquals(BLUE, h.shown(400, 215));
	}

	@Test
	public void tiledLayerRepeatsTheImage() throws Exception {
		Bitmap tile = Host.image(10, 10, RED);
		// The tile is red on x 0 to 4 and blue on x 5 to 9.
		new Canvas(tile).drawBitmap(Host.image(5, 10, BLUE), 5, 0, null);
		click(R.id.layerpanel_add);
		h.chooseItem(MainActivity.TAG_S_ADD_LAYER, 5);
		h.galleryGives(tile);
		Bitmap layer = p.getLayer(1).getBitmap();
		assertEquals(RED, layer.getPixel(2, 3));
		assertEquals(BLUE, layer.getPixel(7, 3));
		// The tiling starts at the layer origin. 402 mod 10 = 2 gives red, and 797 mod 10 = 7
		// gives blue, even at the far corner.
		assertEquals(RED, layer.getPixel(402, 213));
		assertEquals(BLUE, layer.getPixel(797, 427));
		assertEquals(RED, h.shown(402, 213));
	}

	@Test
	public void moveTakesCurrentLayerToTopUpDownAndBottom() {
		addLayer();
		addLayer();
		addLayer();
		pickLayer(1);
		String moved = p.getLayerName(1);
		// Menu rows 0 to 3 move the layer to the top, to the bottom, up and down. Starting at
		// index 1 among four layers, this gives 3, then 0, then 1, then 0.
		int[] rows = {0, 3, 1, 2};
		int[] expected = {3, 0, 1, 0};
		for (int i = 0; i < 4; i++) {
			click(R.id.layerpanel_move);
			h.chooseItem(MainActivity.TAG_S_MOVE_LAYER, rows[i]);
			assertEquals(expected[i], p.getCurrentLayerIndex());
			assertEquals(moved, p.getLayerName(expected[i]));
		}
		// After the moves the layer is at index 0, so the bottom row of the list must show its
		// name.
		assertEquals(moved, ((TextView) row(0).findViewById(R.id.list_row_name)).getText().toString());
	}

	@Test
	public void deleteAsksAndKeepsTheLastLayer() {
		paint(BLUE, 0, 0, 800, 430);
		addLayer();
		pickLayer(1);
		paint(RED, 0, 0, 800, 430);
		click(R.id.layerpanel_delete);
		// The question names the current layer, which is Layer1 here.
		assertEquals(a.getString(R.string.query_delete_layer, "Layer1"), shadowOf(h.dialog(MainActivity.TAG_S_DELETE_LAYER)).getMessage());
		h.pressButton(MainActivity.TAG_S_DELETE_LAYER, DialogInterface.BUTTON_NEGATIVE);
		assertEquals(2, p.getLayerCount());
		click(R.id.layerpanel_delete);
		h.pressButton(MainActivity.TAG_S_DELETE_LAYER, DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, p.getLayerCount());
		assertEquals(BLUE, h.shown(400, 200));
		// With only one layer left, delete opens no dialog and removes nothing.
		click(R.id.layerpanel_delete);
		assertNull(h.dialog(MainActivity.TAG_S_DELETE_LAYER));
		assertEquals(1, p.getLayerCount());
	}

	@Test
	public void renameThroughInput() {
		click(R.id.layerpanel_settings);
		h.chooseItem(MainActivity.TAG_S_LAYER_SETTINGS, 0);
		AlertDialog input = h.dialog(MainActivity.TAG_I_SET_LAYER_NAME);
		EditText edit = (EditText) shadowOf(input).getView();
		// The hint shows the layer's current name.
		assertEquals("Layer", edit.getHint().toString());
		edit.setText("Sky");
		h.pressButton(MainActivity.TAG_I_SET_LAYER_NAME, DialogInterface.BUTTON_POSITIVE);
		assertEquals("Sky", p.getLayerName(0));
		assertEquals("Sky", ((TextView) row(0).findViewById(R.id.list_row_name)).getText().toString());
	}

	@Test
	public void clearFromSettingsIsOneUndoStep() {
		paint(RED, 0, 0, 800, 430);
		click(R.id.layerpanel_settings);
		// Item 1 of layer settings clears the layer; a single Ctrl+Z must bring all the red back.
		h.chooseItem(MainActivity.TAG_S_LAYER_SETTINGS, 1);
		assertEquals(0, pixel(400, 200));
		assertNotEquals(RED, h.shown(400, 200));
		h.pressKey(KeyEvent.KEYCODE_Z, CTRL);
		assertEquals(RED, pixel(400, 200));
	}

	@Test
	public void fillKeyUsesMainColourAndDeleteKeyClears() {
		h.pressKey(KeyEvent.KEYCODE_INSERT, 0);
		assertEquals(a.getColor(), pixel(10, 10));
		assertEquals(a.getColor(), h.shown(400, 200));
		// Forward delete clears the layer to transparent.
		h.pressKey(KeyEvent.KEYCODE_FORWARD_DEL, 0);
		assertEquals(0, pixel(10, 10));
		assertNotEquals(a.getColor(), h.shown(400, 200));
	}

	@Test
	public void visibilityCheckBoxHidesLayer() {
		paint(BLUE, 0, 0, 800, 430);
		addLayer();
		pickLayer(1);
		paint(RED, 0, 0, 800, 430);
		assertEquals(RED, h.shown(400, 200));
		click(row(1).findViewById(R.id.list_row_visibility));
		assertFalse(p.getLayer(1).isVisibility());
		assertEquals(BLUE, h.shown(400, 200));
	}

	@Test
	public void opacitySliderSetsCurrentLayerAlpha() {
		paint(BLUE, 0, 0, 800, 430);
		addLayer();
		pickLayer(1);
		paint(RED, 0, 0, 800, 430);
		SeekBar bar = (SeekBar) a.findViewById(R.id.layerpanel_alpha);
		// Pressing and releasing at x = 0 drags the slider to its minimum.
		Host.touch(bar, 1, 0, bar.getHeight() / 2, 0, bar.getHeight() / 2);
		Host.idle();
		assertEquals(0, p.getLayer(1).getAlpha());
		assertEquals("0%", ((TextView) row(1).findViewById(R.id.list_row_alpha)).getText().toString());
		assertEquals(BLUE, h.shown(400, 200));
	}

	@Test
	public void blendSpinnerListsOpNamesAndSetsMode() {
		Spinner spinner = (Spinner) a.findViewById(R.id.layerpanel_blendmode);
		// The spinner holds one entry for each index from 0 through _BLEND_INDEX_MAX_, each
		// labelled by getOpName.
		assertEquals(Project.Resouce._BLEND_INDEX_MAX_ + 1, spinner.getCount());
		for (int i = 0; i < spinner.getCount(); i++)
			assertEquals(a.getString(Project.getOpName(i)), spinner.getItemAtPosition(i).toString());
		paint(0xff808080, 0, 0, 800, 430);
		addLayer();
		pickLayer(1);
		paint(RED, 0, 0, 800, 430);
		spinner.setSelection(1);
		Host.idle();
		assertEquals(1, p.getLayer(1).getBlendMode());
		assertEquals(a.getString(R.string.layer_blend_multiply), ((TextView) row(1).findViewById(R.id.list_row_mode)).getText().toString());
		// Multiply of red over grey: red 0xff × 0x80 / 0xff = 0x80, while green and blue become 0,
		// so 0xff800000.
		assertEquals(0xff800000, h.shown(400, 200));
	}

	@Test
	public void pickingFromListSetsCurrentLayerAndItsControls() {
		addLayer();
		addLayer();
		p.getLayer(1).setAlpha(30);
		p.getLayer(1).setBlendMode(2);
		pickLayer(1);
		assertEquals(1, p.getCurrentLayerIndex());
		// Picking a row loads that layer's opacity and blend mode into the panel controls.
		assertEquals(30, ((SeekBar) a.findViewById(R.id.layerpanel_alpha)).getProgress());
		assertEquals(2, ((Spinner) a.findViewById(R.id.layerpanel_blendmode)).getSelectedItemPosition());
		h.pressKey(KeyEvent.KEYCODE_INSERT, 0);
		assertEquals(a.getColor(), p.getLayer(1).getBitmap().getPixel(5, 5));
		// The fill goes to the picked layer only, not to the layer above it.
		assertEquals(0, p.getLayer(2).getBitmap().getPixel(5, 5));
	}

	// ---- selection ----

	@Test
	public void selectLayerSelectsItsOpaquePixels() {
		paint(RED, 100, 100, 200, 200);
		selection(R.id.button1);
		// The painted block is selected (0) and the empty area around it is protected (255).
		assertEquals(0, mask(150, 150));
		assertEquals(255, mask(50, 50));
		h.pressKey(KeyEvent.KEYCODE_INSERT, 0);
		assertEquals(a.getColor(), pixel(150, 150));
		assertEquals(0, pixel(50, 50));
	}

	@Test
	public void expandAndShrinkMoveTheEdge() {
		paint(RED, 100, 100, 200, 200);
		selection(R.id.button1);
		selection(R.id.action_selection_expand);
		assertEquals(0, mask(99, 150));
		// Expand grows the selection by one pixel: column 99 becomes selected while 98 stays
		// protected.
		assertEquals(255, mask(98, 150));
		selection(R.id.action_selection_shrink);
		selection(R.id.action_selection_shrink);
		// Two shrinks undo the one-pixel expand and remove one more column, so the edge moves to
		// column 101.
		assertEquals(255, mask(100, 150));
		assertEquals(0, mask(101, 150));
	}

	@Test
	public void blurSoftensTheEdge() {
		paint(RED, 100, 100, 200, 200);
		selection(R.id.button1);
		selection(R.id.action_selection_blur);
		// Blur leaves partial mask values on both sides of the old edge at x = 100, while the
		// centre stays fully selected.
		assertTrue(mask(99, 150) > 0 && mask(99, 150) < 255);
		assertTrue(mask(100, 150) > 0 && mask(100, 150) < 255);
		assertEquals(0, mask(150, 150));
	}

	@Test
	public void invertByPanelAndKey() {
		paint(RED, 100, 100, 200, 200);
		selection(R.id.button1);
		selection(R.id.action_selection_inverse);
		assertEquals(255, mask(150, 150));
		assertEquals(0, mask(50, 50));
		h.pressKey(KeyEvent.KEYCODE_I, CTRL);
		assertEquals(0, mask(150, 150));
		assertEquals(255, mask(50, 50));
	}

	@Test
	public void deselectByPanelAndKey() {
		paint(RED, 100, 100, 200, 200);
		selection(R.id.button1);
		selection(R.id.action_selection_deselect);
		// Deselecting makes every pixel selectable, so the fill at (50,50) below takes effect.
		assertEquals(0, mask(50, 50));
		selection(R.id.button1);
		h.pressKey(KeyEvent.KEYCODE_A, CTRL);
		assertEquals(0, mask(50, 50));
		h.pressKey(KeyEvent.KEYCODE_INSERT, 0);
		assertEquals(a.getColor(), pixel(50, 50));
	}

	@Test
	public void maskIsShownAndHiddenByKey() {
		int plain = h.shown(300, 60);
		paint(RED, 100, 100, 200, 200);
		selection(R.id.button1);
		int masked = h.shown(300, 60);
		assertNotEquals(plain, masked);
		// Outside the selection the view tints the canvas, and the assertion requires blue to be
		// at least as strong as red there.
		assertEquals(Color.blue(masked), Math.max(Color.blue(masked), Color.red(masked)));
		// Ctrl+T hides the mask overlay, and a second press shows it again with the same colour.
		h.pressKey(KeyEvent.KEYCODE_T, CTRL);
		assertEquals(plain, h.shown(300, 60));
		h.pressKey(KeyEvent.KEYCODE_T, CTRL);
		assertEquals(masked, h.shown(300, 60));
	}

	// ---- clipboard ----

	@Test
	public void copyWritesSelectedAreaToClipboardFile() {
		paint(RED, 100, 100, 140, 120);
		selection(R.id.button1);
		selection(R.id.action_selection_copy);
		assertEquals("Successful to copy.", ShadowToast.getTextOfLatestToast());
		Bitmap clip = BitmapFactory.decodeFile(clipboard().getPath());
		// The clip is cropped to the selection's bounds: the 40x20 block, not the whole canvas.
		assertEquals(40, clip.getWidth());
		assertEquals(20, clip.getHeight());
		assertEquals(RED, clip.getPixel(20, 10));
		// Copy leaves the layer untouched.
		assertEquals(RED, pixel(120, 110));
	}

	@Test
	public void cutTakesOnlyTheSelectedPart() {
		paint(RED, 100, 100, 200, 200);
		Path left = new Path();
		left.addRect(0, 0, 150, 430, Path.Direction.CW);
		// The selection is the left strip x < 150, which cuts the red block at x = 150.
		p.addRegion(left, 0, 255);
		h.pressKey(KeyEvent.KEYCODE_X, CTRL);
		assertEquals("Successful to cut.", ShadowToast.getTextOfLatestToast());
		assertEquals(0, pixel(120, 150));
		assertEquals(RED, pixel(170, 150));
		Bitmap clip = BitmapFactory.decodeFile(clipboard().getPath());
		// The crop spans the selected strip from x = 0, so clip coordinates equal canvas
		// coordinates. The unpainted (50,150) stays transparent.
		assertEquals(150, clip.getWidth());
		assertEquals(RED, clip.getPixel(120, 150));
		assertEquals(0, clip.getPixel(50, 150));
	}

	@Test
	public void copyOfEmptySelectionSaysSo() {
		// Selecting the opaque pixels of an empty layer gives an empty selection.
		selection(R.id.button1);
		h.pressKey(KeyEvent.KEYCODE_C, CTRL);
		assertEquals("Selected area is empty.", ShadowToast.getTextOfLatestToast());
		assertFalse(clipboard().exists());
	}

	@Test
	public void pasteFromEmptyClipboardSaysSo() {
		h.pressKey(KeyEvent.KEYCODE_V, CTRL);
		h.chooseItem(MainActivity.TAG_S_SELECT_PASTE_SOURCE, 1);
		assertEquals("Clipboard is empty.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void pasteFromClipboardIsDrawnAtCentre() {
		pasteBlock();
		// Until it is committed, the paste exists only as a floating preview.
		assertEquals(0, pixel(400, 215));
		pasteButton(0);
		assertEquals(RED, pixel(400, 215));
		// A 40x20 block centred at (400,215) covers x 380 to 419 and y 205 to 224, so (382,207) is
		// inside and (400,230) is below it.
		assertEquals(RED, pixel(382, 207));
		assertEquals(0, pixel(400, 230));
		assertEquals(RED, h.shown(400, 215));
	}

	@Test
	public void pasteFromGalleryImage() throws Exception {
		// The panel's paste button opens the same source dialog as Ctrl+V.
		selection(R.id.action_paste);
		h.chooseItem(MainActivity.TAG_S_SELECT_PASTE_SOURCE, 0);
		h.galleryGives(Host.image(30, 30, BLUE));
		pasteButton(0);
		assertEquals(BLUE, pixel(400, 215));
		// A 30x30 image centred at (400,215) ends at y = 229, so y = 235 is outside.
		assertEquals(0, pixel(400, 235));
	}

	@Test
	public void pasteIsMovedByDraggingIt() {
		pasteBlock();
		// Dragging from inside the box moves it by (-100,+100).
		h.drag(1, 400, 215, 300, 315, 300, 315);
		pasteButton(0);
		assertEquals(RED, pixel(300, 315));
		assertEquals(0, pixel(400, 215));
	}

	@Test
	public void pasteIsScaledByItsCorner() {
		pasteBlock();
		// The bottom-right corner (420,225) is dragged out by (20,10). The block grows on both
		// sides, reaching past (435,230) and before (365,200), but not to x = 445.
		h.drag(1, 420, 225, 440, 235, 440, 235);
		pasteButton(0);
		assertEquals(RED, pixel(435, 230));
		assertEquals(RED, pixel(365, 200));
		assertEquals(0, pixel(445, 215));
	}

	@Test
	public void pasteIsTurnedByDraggingOutside() {
		pasteBlock();
		// The drag starts outside the box, on the +x side of the centre, and ends on the +y side,
		// a quarter turn. The block becomes 20 wide and 40 tall, so (400,232) is inside and
		// (417,215) is outside.
		h.drag(1, 460, 215, 430, 245, 400, 275, 400, 275);
		pasteButton(0);
		assertEquals(RED, pixel(400, 232));
		assertEquals(0, pixel(417, 215));
	}

	@Test
	public void pasteCornerModeDragsOneCorner() {
		pasteBlock();
		// Button 2 switches to corner mode, where a drag moves only the grabbed corner and the
		// top-left stays at (380,205).
		pasteButton(2);
		h.drag(1, 420, 225, 460, 265, 460, 265);
		pasteButton(0);
		assertEquals(RED, pixel(430, 235));
		assertEquals(RED, pixel(385, 210));
		assertEquals(0, pixel(445, 215));
	}

	@Test
	public void pasteAlphaSliderMakesItTranslucent() {
		pasteBlock();
		pasteButton(4);
		float dp = a.getResources().getDisplayMetrics().density;
		// Button 4 shows the opacity slider; this touch sets it so that the committed pixel alpha
		// is 127.
		touch(192 * dp, 76 * dp, 192 * dp, 76 * dp, 192 * dp, 76 * dp);
		pasteButton(0);
		assertEquals(127, Color.alpha(pixel(400, 215)));
	}

	@Test
	public void pasteCancelDrawsNothing() {
		pasteBlock();
		// Button 1 drops the paste without drawing it.
		pasteButton(1);
		assertEquals(0, pixel(400, 215));
		assertNotEquals(RED, h.shown(400, 215));
	}
}
