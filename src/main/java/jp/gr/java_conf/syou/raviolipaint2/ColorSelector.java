package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Colour popup content: a main/sub swatch on top and below it either the colour wheel (state 0)
 * or the pallet (state 1). Tapping the swatch switches the panel. A pick sets the main colour.
 */
public class ColorSelector extends LinearLayout {

	public interface OnColorSelectedListener {
		void onColorSelected(int color, int sub);

		void onStateChabged(int state);
	}

	private final CustomColorButton swatch;
	private final ColorPickerView picker;
	private final ColorPalletView pallet;
	private OnColorSelectedListener listener;
	private int color;
	private int subColor;
	private int state;

	public ColorSelector(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		swatch = new CustomColorButton(context, null);
		picker = new ColorPickerView(context, null);
		pallet = new ColorPalletView(context, null);
		int w = Util.convertDpToPixelInt(280, context);
		addView(swatch, new LayoutParams(w, Util.convertDpToPixelInt(40, context)));
		addView(picker, new LayoutParams(w, 0, 1));
		addView(pallet, new LayoutParams(w, 0, 1));
		swatch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setState(state == 0 ? 1 : 0);
				if (listener != null) {
					listener.onStateChabged(state);
				}
			}
		});
		// The children pass 0 as sub colour, so their picks are caught here and re-sent with the
		// kept sub colour.
		OnColorSelectedListener child = new OnColorSelectedListener() {
			@Override
			public void onColorSelected(int c, int unused) {
				color = c;
				swatch.setColor(color, subColor);
				// The wheel is updated only while hidden; re-initializing it while dragged would
				// reset its hue. The pallet always takes the colour, which an empty cell stores.
				pallet.initialize(color);
				if (state != 0) {
					picker.initialize(color);
				}
				if (listener != null) {
					listener.onColorSelected(color, subColor);
				}
			}

			@Override
			public void onStateChabged(int s) {
			}
		};
		picker.setListener(child);
		pallet.setListener(child);
		setState(0);
	}

	public void setColor(int color) {
		this.color = color;
	}

	public void setSubColor(int color) {
		this.subColor = color;
	}

	public void setState(int state) {
		this.state = state;
		picker.setVisibility(state == 0 ? View.VISIBLE : View.GONE);
		pallet.setVisibility(state == 0 ? View.GONE : View.VISIBLE);
	}

	public void updateAll() {
		picker.initialize(color);
		pallet.initialize(color);
		swatch.setColor(color, subColor);
	}

	public void setOnColorSelectedListener(OnColorSelectedListener listener) {
		this.listener = listener;
	}
}
