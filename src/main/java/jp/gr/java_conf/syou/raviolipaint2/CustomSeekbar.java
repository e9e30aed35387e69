/*
 * A TextView label above a SeekBar, configured from XML attributes for title, unit, offset and
 * maximum. The label always shows the bar position minus the offset, followed by the unit. Only
 * changes made by the user reach the listener, and they arrive as position minus offset.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * A labelled slider. The bar runs 0..max and the value reported and shown is position - offset.
 * The listener hears user changes only, not setProgress.
 */
public class CustomSeekbar extends LinearLayout implements SeekBar.OnSeekBarChangeListener {

	public interface OnCustomSeekBarChangeListener {
		void onProgressChanged(CustomSeekbar seekBar, int progress);
	}

	private final TextView label;
	private final SeekBar seek;
	private OnCustomSeekBarChangeListener listener;
	private String title;
	private String unit;
	private int offset;

	public CustomSeekbar(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		label = new TextView(context);
		seek = new SeekBar(context);
		addView(label);
		addView(seek, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		// Missing attributes default to offset 0 and maximum 100. The starting value -o places the
		// bar at position 0.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomSeekbar);
		String t = a.getString(R.styleable.CustomSeekbar_seekTitle);
		String u = a.getString(R.styleable.CustomSeekbar_seekUnit);
		int o = a.getInt(R.styleable.CustomSeekbar_seekOffset, 0);
		int m = a.getInt(R.styleable.CustomSeekbar_seekMax, 100);
		a.recycle();
		Initialize(t, u, o, m, -o);
		seek.setOnSeekBarChangeListener(this);
	}

	public void Initialize(String title, String unit, int offset, int max, int value) {
		// A null title or unit becomes empty, so the label never shows "null".
		this.title = title == null ? "" : title;
		this.unit = unit == null ? "" : unit;
		this.offset = offset;
		// The maximum is set before the progress, so a value above the old maximum is not clamped
		// to it.
		seek.setMax(max);
		setProgress(value);
	}

	public void setProgress(int value) {
		// For example, with offset 50 a value of -10 puts the bar at 40, and the label shows -10.
		seek.setProgress(value + offset);
		updateLabel();
	}

	public void setListener(OnCustomSeekBarChangeListener listener) {
		this.listener = listener;
	}

	private void updateLabel() {
		label.setText(title + " " + (seek.getProgress() - offset) + unit);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// The label refreshes on every change, including calls to setProgress. Only the listener
		// call below is limited to user changes.
		updateLabel();
		if (fromUser && listener != null) {
			listener.onProgressChanged(this, progress - offset);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}
}
