package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The filters of the side menu's filter popup, applied to the current layer as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class ScratchAllTest {
	// groups of the popup's list
	private static final int BLUR_SHARP = 0, PIXELATE = 1, CHANNEL = 2, COLOR = 3, PHOTO = 4;

	private MainActivity activity;
	private Project project;
	private Bitmap layer;
	private SubFilter sub;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		idle();
		project = ((Globals) activity.getApplication()).getObject();
		layer = project.getLayer(-1).getBitmap();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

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
		project.addRegion(path, 0, 255);
	}

	private PopupWindow popup() {
		return shadowOf(activity.getApplication()).getLatestPopupWindow();
	}

	private void menu(int id) {
		activity.findViewById(R.id.sidebar_toggle_menu).performClick();
		idle();
		popup().getContentView().findViewById(id).performClick();
		idle();
	}

	/** Side menu, filter, then the child-th filter of the group in the popup's list. */
	private void open(int group, int child) {
		menu(R.id.action_filter);
		sub = (SubFilter) popup().getContentView();
		ExpandableListView list = sub.findViewById(R.id.filter_dialog_list);
		list.expandGroup(group);
		idle();
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		list.performItemClick(list.getChildAt(flat - list.getFirstVisiblePosition()), flat, list.getItemIdAtPosition(flat));
		idle();
	}

	private LinearLayout panel() {
		return sub.findViewById(R.id.filter_dialog_parentview);
	}

	/** Moves the i-th slider of the panel to the bar position pos with the keyboard. */
	private void slide(int i, int pos) {
		SeekBar bar = (SeekBar) ((CustomSeekbar) panel().getChildAt(i)).getChildAt(1);
		bar.setKeyProgressIncrement(bar.getMax());
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MINUS));
		bar.setKeyProgressIncrement(pos);
		bar.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_PLUS));
	}

	private void choose(int i, int item) {
		((Spinner) panel().getChildAt(i)).setSelection(item);
		idle();
	}

	private void check(int i, boolean on) {
		CheckBox box = (CheckBox) panel().getChildAt(i);
		if (box.isChecked() != on)
			box.performClick();
	}

	/** Presses Update (preview) or Done and waits for the worker; returns the status line. */
	private String press(int id) throws InterruptedException {
		sub.findViewById(id).performClick();
		TextView status = sub.findViewById(R.id.filter_dialog_status);
		String busy = activity.getString(R.string.mes_progress);
		for (int i = 0; i < 1000 && busy.equals(status.getText().toString()); i++) {
			Thread.sleep(5);
			idle();
		}
		return status.getText().toString();
	}

	private void apply() throws InterruptedException {
		assertEquals(activity.getString(R.string.mes_done), press(R.id.filter_dialog_done));
	}

	private void assertPixel(int expected, int x, int y) {
		assertEquals(Integer.toHexString(expected), Integer.toHexString(layer.getPixel(x, y)));
	}

	@Test
	public void all() throws Exception {
		int[][] list = {{0,5},{1,5},{2,6},{3,7},{4,7}};
		StringBuilder out = new StringBuilder();
		for (int g = 0; g < 5; g++) {
			for (int c = 0; c < list[g][1]; c++) {
				paint(0xc0306090, 1, 0, 0xff20c060, 0, 1, 0x40ff0000);
				int base = layer.getPixel(0,0);
				open(g, c);
				String label = ((TextView) sub.findViewById(R.id.filter_dialog_filtername)).getText().toString();
				if (g == 3 && c < 5) { for (int k = 0; k < panel().getChildCount(); k++) slide(k, 20); }
				if (g == 2 && c == 0) ((Spinner) panel().getChildAt(3)).setSelection(2);
				idle();
				String st = press(R.id.filter_dialog_done);
				out.append(g + "/" + c + " " + label + ": " + st + " " + Integer.toHexString(layer.getPixel(0,0)) + " " + Integer.toHexString(layer.getPixel(1,0)) + " " + Integer.toHexString(layer.getPixel(0,1)) + " panel=" + panel().getChildCount() + "\n");
				menu(R.id.action_undo);
				if (layer.getPixel(0,0) != base) out.append("  undo failed\n");
				activity.dismissPopup(); idle();
			}
		}
		System.out.println("ALL\n" + out);
	}
}
