/*
 * Turns a row-major byte map into a white ARGB bitmap whose alpha follows each value. onDraw
 * scales that bitmap to fit inside the padding, keeps its aspect ratio and centres it. An invalid
 * map clears the preview, so nothing is drawn.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows a brush tip byte map (values 0..127, row-major, from index offset) in white, like the tip grid.
 */
public class CustomByteMapButton extends View {
	private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private Bitmap preview;

	public CustomByteMapButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setByteMap(byte[] map, int w, int h, int offset) {
		preview = null;
		// A null map, a zero or negative size, or a map shorter than offset + w*h leaves the
		// preview null, so onDraw draws nothing.
		if (map != null && w > 0 && h > 0 && map.length >= offset + w * h) {
			int[] pixels = new int[w * h];
			for (int i = 0; i < pixels.length; i++) {
				// The mask keeps only the low 7 bits, giving a value from 0 to 127 whatever the
				// sign of the byte.
				int v = map[offset + i] & 0x7F;
				// The 7-bit value is spread to an 8-bit alpha by shifting it left and copying its
				// top bit into bit 0. For example, 127 gives 254|1 = 255, 64 gives 128|1 = 129,
				// and 0 gives 0.
				pixels[i] = Color.argb((v << 1) | (v >> 6), 255, 255, 255);
			}
			preview = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (preview == null) {
			return;
		}
		float cw = getWidth() - getPaddingLeft() - getPaddingRight();
		float ch = getHeight() - getPaddingTop() - getPaddingBottom();
		// The smaller scale fits the whole map. For example, a 100x50 content area with a 10x10
		// map gives scale 5, a 50x50 image and a left inset of 25.
		float scale = Math.min(cw / preview.getWidth(), ch / preview.getHeight());
		float dw = preview.getWidth() * scale;
		float dh = preview.getHeight() * scale;
		float l = getPaddingLeft() + (cw - dw) / 2;
		float t = getPaddingTop() + (ch - dh) / 2;
		canvas.drawBitmap(preview, null, new RectF(l, t, l + dw, t + dh), paint);
	}
}
