package jp.gr.java_conf.syou.raviolipaint2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;

/** Test helper: drives MainActivity as a user does (start, tool panel, touches on the canvas). */
public class Host {
	public final MainActivity activity;
	public final Screen screen;

	public Host() {
		activity = Robolectric.buildActivity(MainActivity.class).setup().get();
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

	/** Clicks the index-th button of the tool panel. */
	public void pick(int index) {
		tools().get(index).performClick();
		idle();
	}

	/** Drags over the layer points {x, y, ...} with the pressure: down at the first, moves, up at the last. */
	public void drag(float pressure, float... xy) {
		Project project = project();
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
}
