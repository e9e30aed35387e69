package jp.gr.java_conf.syou.raviolipaint2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The brushes, picked in the tool panel and dragged on the Screen as a user does. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land")
public class BrushTest {
	private MainActivity activity;
	private Project project;
	private Screen screen;
	private Bitmap layer;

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

	/** Clicks the index-th button of the tool panel (default order: pen, pencil, airbrush, eraser, ...). */
	private void pick(int index) {
		List<View> list = new ArrayList<View>();
		tools(activity.findViewById(R.id.customToolView1), list);
		list.get(index).performClick();
		idle();
	}

	/** Drags over the layer points {x, y, ...}: down at the first, moves, up at the last. */
	private void drag(float pressure, float... xy) {
		int n = xy.length / 2;
		for (int i = 0; i < n; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == n - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			float vx = (xy[2 * i] * project.getScale() + project.getX()) * screen._CANVAS_SCALE_;
			float vy = (xy[2 * i + 1] * project.getScale() + project.getY()) * screen._CANVAS_SCALE_;
			MotionEvent e = MotionEvent.obtain(0, i * 10, action, vx, vy, pressure, 1, 0, 1, 1, 0, 0);
			screen.dispatchTouchEvent(e);
			e.recycle();
		}
		idle();
	}

	@Test
	public void penDrawsMainColour() {
		System.out.println("layer " + layer.getWidth() + "x" + layer.getHeight() + " scale " + project.getScale() + " at " + project.getX() + "," + project.getY() + " cs " + screen._CANVAS_SCALE_ + " color " + Integer.toHexString(activity.getColor()) + " px " + Integer.toHexString(layer.getPixel(5, 5)));
		pick(0);
		drag(1, 20, 50, 40, 50, 60, 50, 80, 50, 100, 50, 100, 50);
		for (int x = 10; x < 110; x += 5)
			System.out.print(Integer.toHexString(layer.getPixel(x, 50)) + " ");
		System.out.println();
		for (int y = 44; y < 57; y++)
			System.out.print(Integer.toHexString(layer.getPixel(60, y)) + " ");
		System.out.println();
		assertEquals(activity.getColor() | 0xff000000, layer.getPixel(60, 50));
	}
}
