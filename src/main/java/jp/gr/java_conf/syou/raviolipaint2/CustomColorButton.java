/*
 * Draws two squares inside the padding, each filled and then outlined in gray: the sub colour
 * offset to the lower right, and the main colour at the top left on top of it. setColor stores
 * both colours and redraws.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * Shows the main colour as a square over the lower right sub colour square.
 */
public class CustomColorButton extends View {
	private final Paint paint = new Paint();
	private int color = Color.BLACK;
	private int subColor = Color.WHITE;

	public CustomColorButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setColor(int main, int sub) {
		color = main;
		subColor = sub;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		int l = getPaddingLeft();
		int t = getPaddingTop();
		// Each square is two thirds of the shorter content side, offset by half its size. For
		// example, a 60-pixel side gives s = 40 and d = 20, so the sub square spans 20..60 and the
		// main square 0..40.
		int s = Math.min(getWidth() - l - getPaddingRight(), getHeight() - t - getPaddingBottom()) * 2 / 3;
		int d = s / 2;
		// The sub square is drawn first so the main square covers their overlap.
		drawSquare(canvas, subColor, l + d, t + d, s);
		drawSquare(canvas, color, l, t, s);
	}

	private void drawSquare(Canvas canvas, int c, int x, int y, int s) {
		// The same Paint is switched between fill and stroke for each square, so the gray outline
		// sits on top of the fill.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(c);
		canvas.drawRect(x, y, x + s, y + s, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.GRAY);
		canvas.drawRect(x, y, x + s, y + s, paint);
	}
}
