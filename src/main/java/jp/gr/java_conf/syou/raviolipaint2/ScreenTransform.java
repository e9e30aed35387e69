/*
 * Places a bitmap on the canvas in one of two ways. When mode is true it uses an affine pose:
 * centre (tx, ty), per-axis scale and rotation r. When mode is false it uses a free four-corner
 * quad drawn with a perspective mapping. onPreTouchEvent drives a five-cell toolbar and an
 * optional alpha slider, both painted by drawUI, while onPostTouchEvent turns drags into moves,
 * scales, rotations or corner edits. draw outlines the current shape with handles, and
 * drawOffScreen renders the preview with the chosen alpha. The OK button builds a Matrix and
 * passes a TransformBitmap to the parent's listener. Hit tests and matrices read the size and pose
 * stored by setBitmap.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.view.MotionEvent;

/**
 * Both modes keep their own state side by side. Toggling mode switches which state is edited,
 * drawn and committed, without converting one into the other.
 */
public class ScreenTransform extends Screen.ScreenPlugin {
	private Bitmap bitmap;
	/**
	 * Set by onCancel and by ACTION_UP; while set, ACTION_MOVE is ignored until the next
	 * ACTION_DOWN clears it.
	 */
	private boolean cancelled;
	/**
	 * True while the alpha slider row under the toolbar is shown; only then does getForcus report
	 * the slider as 5.
	 */
	private boolean drawConfig;

	private boolean free_aspect;

	/**
	 * True selects the affine pose (tx, ty, scale_x, scale_y, r); false selects the four-corner
	 * quad in points.
	 */
	private boolean mode = true;
	private int bitmapWidth = 0, bitmapHeight = 0;
	/**
	 * Drag target chosen on ACTION_DOWN by getIndex: 0-3 a corner handle, 4 the image body, -1
	 * outside, which rotates.
	 */
	private int index = -1;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * x, y hold the latest pointer; ox, oy the drag anchor, which the move case advances each
	 * event so deltas are incremental.
	 */
	private float x, y, ox, oy;
	/**
	 * r is the rotation in radians about (tx, ty), the image centre in content coordinates; or is
	 * r captured at ACTION_DOWN.
	 */
	private float r, tx, ty, or;
	private float scale_x, scale_y;
	/**
	 * Backup of a corner before a drag, restored when check rejects the new shape.
	 */
	private float tmpx, tmpy;
	/**
	 * Toolbar target: -1 none, 0-4 a button cell, 5 the slider, 10 a press dragged off its button,
	 * which ACTION_UP matches to no action.
	 */
	private int forcus = -1;

	/**
	 * Opacity 0-255 used for the preview and for the committed TransformBitmap.
	 */
	private int alpha = 255;

	/**
	 * Quad corners in content coordinates, starting as top-left, top-right, bottom-right,
	 * bottom-left, the order check and setPolyToPoly rely on.
	 */
	private PointF[] points = { new PointF(0, 0), new PointF(100, 0),
			new PointF(100, 100), new PointF(0, 100) };
	/**
	 * Snapshot of the quad at ACTION_DOWN outside the shape, so each rotation step is computed
	 * from the start pose rather than accumulated.
	 */
	private float opt0x, opt0y;
	private float opt1x, opt1y;
	private float opt2x, opt2y;
	private float opt3x, opt3y;

	private boolean flip = false;

	/**
	 * Handle size in pixels (16dp): the radius of drawn handle circles and the half-side of the
	 * square hit box in getIndex.
	 */
	private final float RADIUS;

	/**
	 * Toolbar origin in pixels; drawUI translates by it and onPreTouchEvent subtracts it, so both
	 * use the same cell coordinates.
	 */
	private int offsetX, offsetY;

	public ScreenTransform(Screen parent) {
		super(parent);
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(Color.BLUE);
		paint.setFilterBitmap(true);
		RADIUS = Util.convertDpToPixelInt(16, parent.getContext());
		offsetX = Util.convertDpToPixelInt(72, parent.getContext());
		offsetY = Util.convertDpToPixelInt(4, parent.getContext());
	}

	/**
	 * Resets both modes to an axis-aligned placement centred on (x, y) with rotation 0 and uniform
	 * scale. mode, alpha, flip and free_aspect are kept. Example: a 200x100 bitmap at (300, 200)
	 * with scale 0.5 gives w = 50, h = 25 and corners (250,175), (350,175), (350,225), (250,225).
	 * A null bitmap gives size 0, so all four corners collapse onto (x, y).
	 */
	public void setBitmap(Bitmap bitmap, int x, int y, float scale) {
		this.bitmap = bitmap;
		if (bitmap != null) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		} else {
			bitmapWidth = 0;
			bitmapHeight = 0;
		}
		tx = x;
		ty = y;
		r = 0;
		scale_x = scale_y = scale;
		float w = (bitmapWidth / 2f) * scale;
		float h = (bitmapHeight / 2f) * scale;
		points[0].x = x - w;
		points[0].y = y - h;
		points[1].x = x + w;
		points[1].y = y - h;
		points[2].x = x + w;
		points[2].y = y + h;
		points[3].x = x - w;
		points[3].y = y + h;
		flip = false;

	}

	/**
	 * Hit-tests a point against the current shape, checking corners before the body so a handle
	 * wins where they overlap. The hit box is a square of half-side RADIUS * tolerance.
	 */
	private int getIndex(float x, float y, float tolerance) {
		// Each corner is the bitmap-local point (±w/2 * scale_x, ±h/2 * scale_y) rotated by r and
		// shifted by (tx, ty), in the same order as points.
		if (mode) {
			float cos_x = (float) Math.cos(r);
			float sin_x = (float) Math.sin(r);
			float p0x = -0.5f * bitmapWidth * scale_x * cos_x - -0.5f
					* bitmapHeight * scale_y * sin_x + tx;
			float p0y = -0.5f * bitmapWidth * scale_x * sin_x + -0.5f
					* bitmapHeight * scale_y * cos_x + ty;
			if (Math.abs(p0x - x) < RADIUS * tolerance
					&& Math.abs(p0y - y) < RADIUS * tolerance) {
				return 0;
			}
			p0x = 0.5f * bitmapWidth * scale_x * cos_x - -0.5f * bitmapHeight
					* scale_y * sin_x + tx;
			p0y = 0.5f * bitmapWidth * scale_x * sin_x + -0.5f * bitmapHeight
					* scale_y * cos_x + ty;
			if (Math.abs(p0x - x) < RADIUS * tolerance
					&& Math.abs(p0y - y) < RADIUS * tolerance) {
				return 1;
			}
			p0x = 0.5f * bitmapWidth * scale_x * cos_x - 0.5f * bitmapHeight
					* scale_y * sin_x + tx;
			p0y = 0.5f * bitmapWidth * scale_x * sin_x + 0.5f * bitmapHeight
					* scale_y * cos_x + ty;
			if (Math.abs(p0x - x) < RADIUS * tolerance
					&& Math.abs(p0y - y) < RADIUS * tolerance) {
				return 2;
			}
			p0x = -0.5f * bitmapWidth * scale_x * cos_x - 0.5f * bitmapHeight
					* scale_y * sin_x + tx;
			p0y = -0.5f * bitmapWidth * scale_x * sin_x + 0.5f * bitmapHeight
					* scale_y * cos_x + ty;
			if (Math.abs(p0x - x) < RADIUS * tolerance
					&& Math.abs(p0y - y) < RADIUS * tolerance) {
				return 3;
			}
			// Rotating the offset by -r and dividing by scale maps the touch back into
			// bitmap-local units, where the body is the box |u| < w/2, |v| < h/2.
			cos_x = (float) Math.cos(-r);
			sin_x = (float) Math.sin(-r);
			// With a zero scale the local coordinate is set to 0, so that axis always counts as
			// inside for a non-empty bitmap.
			if (scale_x != 0) {
				p0x = (((x - tx) * cos_x - (y - ty) * sin_x) / scale_x);
			} else {
				p0x = 0;
			}
			if (scale_y != 0) {
				p0y = (((x - tx) * sin_x + (y - ty) * cos_x) / scale_y);
			} else {
				p0y = 0;
			}
			if (Math.abs(p0x) < Math.abs(0.5f * bitmapWidth)
					&& Math.abs(p0y) < Math.abs(0.5f * bitmapHeight)) {
				return 4;
			}
			return -1;
		} else {
			// Quad mode tests the stored corners directly and then the quad outline.
			for (int i = 0; i < 4; i++) {
				if (Math.abs(x - points[i].x) < RADIUS * tolerance
						&& Math.abs(y - points[i].y) < RADIUS * tolerance) {
					return i;
				}
			}
			if (isPointInPolygon(x, y, 4, points)) {
				return 4;
			} else {
				return -1;
			}
		}
	}

	// winding number test
	private boolean isPointInPolygon(float x, float y, int n, PointF[] ptas) {
		int ux, uy, dx, dy, step;
		int winding = 0;
		PointF p, pb;
		pb = ptas[0];
		ux = (x <= pb.x) ? 1 : 0;
		uy = (y <= pb.y) ? 1 : 0;
		for (int i = 1; i < n + 1; i++) {
			p = ptas[i % n];
			dx = (x <= p.x) ? 1 : 0;
			dy = (y <= p.y) ? 1 : 0;
			if (uy != dy) {
				step = (uy == 0) ? 1 : -1;
				// When both ends lie on the same side in x, no intersection is needed: the
				// crossing is to the right exactly when both ends are.
				if (ux == dx) {
					if (ux != 0) {
						winding += step;
					}
				} else if (x <= pb.x + (p.x - pb.x) * (y - pb.y) / (p.y - pb.y)) {
					winding += step;
				}
			}
			pb = p;
			ux = dx;
			uy = dy;
		}
		return winding != 0;
	}

	/**
	 * Accepts the quad only if all four corners turn the same way according to getRadian. For four
	 * vertices this keeps the shape convex and in the starting winding order. setPolyToPoly and
	 * the winding test both read this shape.
	 */
	private boolean check() {
		if (!getRadian(points[3].x, points[3].y, points[0].x, points[0].y,
				points[1].x, points[1].y)) {
			return false;
		}
		if (!getRadian(points[0].x, points[0].y, points[1].x, points[1].y,
				points[2].x, points[2].y)) {
			return false;
		}
		if (!getRadian(points[1].x, points[1].y, points[2].x, points[2].y,
				points[3].x, points[3].y)) {
			return false;
		}
		if (!getRadian(points[2].x, points[2].y, points[3].x, points[3].y,
				points[0].x, points[0].y)) {
			return false;
		}
		return true;
	}

	/**
	 * Maps toolbar-local coordinates to a cell: row 0 has five cells, each _48DP wide. Example: x
	 * = 2.5 * _48DP, y = 0.5 * _48DP gives 2. The second row returns 5 only while the slider is
	 * shown; y exactly _48DP hits neither row.
	 */
	public int getForcus(float x, float y) {
		if (x < 0 || y < 0) {
			return -1;
		}
		if (x < parent._48DP * 5 && y < parent._48DP) {
			return (int) (x / parent._48DP);// 0 - 4
		}
		if (drawConfig && x < parent._48DP * 5 && y < parent._48DP * 2
				&& y > parent._48DP) {
			return 5;

		}
		return -1;
	}

	/**
	 * Returns true for events it handles as toolbar or slider input. Both mode branches follow the
	 * same press, move, release pattern and differ only in what cells 0 and 3 do.
	 */
	@Override
	public boolean onPreTouchEvent(MotionEvent event) {
		boolean valid = false;
		float x = event.getX(), y = event.getY();
		// Shifts into the toolbar's frame, matching the translate in drawUI.
		x -= offsetX;
		y -= offsetY;
		if (mode) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				forcus = getForcus(x, y);
				valid = forcus >= 0;
				break;
			case MotionEvent.ACTION_MOVE:
				if (forcus == 5) {
					// The slider spans 4 cells starting half a cell in. Example: x = 2.5 * _48DP
					// gives l = 2 * _48DP and alpha = 127. Left of the track alpha stays 0;
					// Util.limit caps the right end at 255.
					float l = x - 0.5f * parent._48DP;
					int alpha = 0;
					if (l > 0) {
						alpha = (int) (l / (4 * parent._48DP) * 255);

						alpha = Util.limit(alpha, 0, 255);
					}
					this.alpha = alpha;
					valid = true;
				} else {
					if (forcus >= 0) {
						// Re-reading the cell lets a press slide onto another button, which then
						// fires on release. Leaving the buttons or entering the slider row parks
						// it at 10, so release does nothing yet the event is still consumed.
						forcus = getForcus(x, y);
						if (forcus < 0 || forcus == 5) {
							forcus = 10;
						}
						valid = true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (forcus >= 0) {
					switch (forcus) {
					case 0:// OK
						// Centres the bitmap on (tx, ty), then scales and rotates about that
						// centre. This is the same order drawOffScreen uses before its zoom, so
						// the committed image matches the preview.
						Matrix matrix = new Matrix();
						matrix.setTranslate(tx - bitmapWidth * 0.5f, ty
								- bitmapHeight * 0.5f);
						matrix.postScale(scale_x, scale_y, tx, ty);
						matrix.postRotate((float) Util.Radian2Angle(r), tx, ty);

						if (parent.getOnScreenEventListener() != null)
							parent.getOnScreenEventListener().drawPlugin(
									new TransformBitmap(bitmap, matrix, alpha,
											true));
						// The placement ends after committing, whether or not a listener was
						// present to receive the drawer.
						parent.removePasteImage();
						break;
					case 1:// CANCEL
						parent.removePasteImage();
						break;
					case 2:// MODE
						mode ^= true;
						parent.forceUpdate();
						break;
					case 3:
						// In affine mode cell 3 toggles free aspect; in quad mode the same cell
						// toggles horizontal flip.
						free_aspect ^= true;
						break;
					case 4:// ALPHA
						drawConfig ^= true;
						break;
					case 5:// SLIDER
						parent.forceUpdate();
						break;
					}
					forcus = -1;
					valid = true;
				}
				break;
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				forcus = getForcus(x, y);
				if (forcus >= 0) {
					valid = true;
				}
				break;
			case MotionEvent.ACTION_MOVE:
				if (forcus == 5) {
					float l = x - 0.5f * parent._48DP;
					int alpha = 0;
					if (l > 0) {
						alpha = (int) (l / (4 * parent._48DP) * 255);

						alpha = Util.limit(alpha, 0, 255);
					}
					this.alpha = alpha;
					valid = true;
				} else {
					if (forcus >= 0) {
						forcus = getForcus(x, y);
						if (forcus < 0 || forcus == 5) {
							forcus = 10;
						}
						valid = true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (forcus >= 0) {
					switch (forcus) {
					case 0: {
						// With flip the source corners run top-right, top-left, bottom-left,
						// bottom-right, so points[0] receives the bitmap's right edge and the
						// result is mirrored horizontally.
						float srcPts[] = flip ? new float[] { bitmapWidth, 0,
								0, 0, 0, bitmapHeight, bitmapWidth, bitmapHeight }
								: new float[] { 0, 0, bitmapWidth, 0,
										bitmapWidth, bitmapHeight, 0,
										bitmapHeight };
						float destPts[] = new float[] { points[0].x,
								points[0].y, points[1].x, points[1].y,
								points[2].x, points[2].y, points[3].x,
								points[3].y, };
						Matrix matrix = new Matrix();
						// setPolyToPoly returns false when the mapping cannot be built. Nothing is
						// committed then, but the placement is still removed.
						if (matrix.setPolyToPoly(srcPts, 0, destPts, 0, 4)) {
							if (parent.getOnScreenEventListener() != null)
								parent.getOnScreenEventListener().drawPlugin(
										new TransformBitmap(bitmap, matrix,
												alpha, true));
						}
						parent.removePasteImage();
						break;
					}
					case 1:// CANCEL
						parent.removePasteImage();
						break;
					case 2:// MODE
						mode ^= true;
						parent.forceUpdate();
						break;
					case 3:
						flip ^= true;
						parent.forceUpdate();
						break;
					case 4:// ALPHA
						drawConfig ^= true;
						break;
					case 5:// SLIDER
						parent.forceUpdate();
						break;
					}
					forcus = -1;
					valid = true;
				}
				break;
			}
		}
		return valid;
	}

	@Override
	public void drawUI(Canvas canvas, Paint linePaint, Paint fillPaint) {
		canvas.save();
		canvas.translate(offsetX, offsetY);
		float h = parent._48DP * 0.5f;
		fillPaint.setColor(0xCC000000);
		canvas.drawRect(0, 0, 5 * parent._48DP, parent._48DP, fillPaint);
		if (drawConfig) {
			canvas.drawRect(0, 0 + parent._48DP, 5 * parent._48DP,
					2 * parent._48DP, fillPaint);
		}
		fillPaint.setColor(0xCC888888);
		// Highlights only a held button cell; 5 (slider) and 10 (dragged off) fall outside 0-4 and
		// show no highlight.
		if (forcus >= 0 && forcus < 5) {
			canvas.drawRect(forcus * parent._48DP, 0, (forcus + 1)
					* parent._48DP, 0 + parent._48DP, fillPaint);
		}

		canvas.drawLine(0.2f * parent._48DP, h, 0.35f * parent._48DP, h + 0.25f
				* parent._48DP, linePaint);
		canvas.drawLine(0.75f * parent._48DP, h - 0.25f * parent._48DP,
				0.35f * parent._48DP, h + 0.25f * parent._48DP, linePaint);
		canvas.drawLine(1.25f * parent._48DP, h - 0.25f * parent._48DP,
				1.75f * parent._48DP, h + 0.25f * parent._48DP, linePaint);
		canvas.drawLine(1.25f * parent._48DP, h + 0.25f * parent._48DP,
				1.75f * parent._48DP, h - 0.25f * parent._48DP, linePaint);

		canvas.drawLine(4.2f * parent._48DP, h - 0.25f * parent._48DP,
				4.8f * parent._48DP, h - 0.25f * parent._48DP, linePaint);
		canvas.drawLine(4.2f * parent._48DP, h, 4.8f * parent._48DP, h, linePaint);
		canvas.drawLine(4.2f * parent._48DP, h + 0.25f * parent._48DP,
				4.8f * parent._48DP, h + 0.25f * parent._48DP, linePaint);
		canvas.drawCircle(4.65f * parent._48DP, h - 0.25f * parent._48DP,
				4.0f, linePaint);
		canvas.drawCircle(4.35f * parent._48DP, h, 4.0f, linePaint);
		canvas.drawCircle(4.65f * parent._48DP, h + 0.25f * parent._48DP,
				4.0f, linePaint);

		if (mode) {

			canvas.drawLine(2.30f * parent._48DP, 0.3f * parent._48DP,
					2.60f * parent._48DP, 0.2f * parent._48DP, linePaint);
			canvas.drawLine(2.60f * parent._48DP, 0.2f * parent._48DP,
					2.70f * parent._48DP, 0.7f * parent._48DP, linePaint);
			canvas.drawLine(2.70f * parent._48DP, 0.7f * parent._48DP,
					2.20f * parent._48DP, 0.6f * parent._48DP, linePaint);
			canvas.drawLine(2.20f * parent._48DP, 0.6f * parent._48DP,
					2.30f * parent._48DP, 0.3f * parent._48DP, linePaint);
			canvas.drawCircle(2.30f * parent._48DP, 0.3f * parent._48DP, 4.0f,
					linePaint);
			canvas.drawCircle(2.60f * parent._48DP, 0.2f * parent._48DP, 4.0f,
					linePaint);
			canvas.drawCircle(2.70f * parent._48DP, 0.7f * parent._48DP, 4.0f,
					linePaint);
			canvas.drawCircle(2.20f * parent._48DP, 0.6f * parent._48DP, 4.0f,
					linePaint);

			if (free_aspect) {
				canvas.drawLine(3.3f * parent._48DP, 0.7f * parent._48DP,
						3.8f * parent._48DP, 0.7f * parent._48DP, linePaint);
				canvas.drawLine(3.3f * parent._48DP, 0.7f * parent._48DP,
						3.3f * parent._48DP, 0.2f * parent._48DP, linePaint);
				canvas.drawLine(3.7f * parent._48DP, 0.3f * parent._48DP,
						3.2f * parent._48DP, 0.3f * parent._48DP, linePaint);
				canvas.drawLine(3.7f * parent._48DP, 0.3f * parent._48DP,
						3.7f * parent._48DP, 0.8f * parent._48DP, linePaint);
				canvas.drawLine(3.3f * parent._48DP, 0.7f * parent._48DP,
						3.8f * parent._48DP, 0.2f * parent._48DP, linePaint);
			} else {
				canvas.drawLine(3.2f * parent._48DP, 0.8f * parent._48DP,
						3.6f * parent._48DP, 0.8f * parent._48DP, linePaint);
				canvas.drawLine(3.2f * parent._48DP, 0.8f * parent._48DP,
						3.2f * parent._48DP, 0.4f * parent._48DP, linePaint);
				canvas.drawLine(3.8f * parent._48DP, 0.2f * parent._48DP,
						3.4f * parent._48DP, 0.2f * parent._48DP, linePaint);
				canvas.drawLine(3.8f * parent._48DP, 0.2f * parent._48DP,
						3.8f * parent._48DP, 0.6f * parent._48DP, linePaint);
				canvas.drawLine(3.3f * parent._48DP, 0.7f * parent._48DP,
						3.7f * parent._48DP, 0.3f * parent._48DP, linePaint);
			}
		} else {

			canvas.drawLine(3.2f * parent._48DP, 0.5f * parent._48DP,
					3.8f * parent._48DP, 0.5f * parent._48DP, linePaint);
			canvas.drawLine(3.2f * parent._48DP, 0.5f * parent._48DP,
					3.35f * parent._48DP, 0.3f * parent._48DP, linePaint);
			canvas.drawLine(3.2f * parent._48DP, 0.5f * parent._48DP,
					3.35f * parent._48DP, 0.7f * parent._48DP, linePaint);
			canvas.drawLine(3.8f * parent._48DP, 0.5f * parent._48DP,
					3.65f * parent._48DP, 0.3f * parent._48DP, linePaint);
			canvas.drawLine(3.8f * parent._48DP, 0.5f * parent._48DP,
					3.65f * parent._48DP, 0.7f * parent._48DP, linePaint);

			canvas.drawLine(2.30f * parent._48DP, 0.2f * parent._48DP,
					2.80f * parent._48DP, 0.3f * parent._48DP, linePaint);
			canvas.drawLine(2.80f * parent._48DP, 0.3f * parent._48DP,
					2.70f * parent._48DP, 0.8f * parent._48DP, linePaint);
			canvas.drawLine(2.70f * parent._48DP, 0.8f * parent._48DP,
					2.20f * parent._48DP, 0.7f * parent._48DP, linePaint);
			canvas.drawLine(2.20f * parent._48DP, 0.7f * parent._48DP,
					2.30f * parent._48DP, 0.2f * parent._48DP, linePaint);
			canvas.drawCircle(2.30f * parent._48DP, 0.2f * parent._48DP, 4.0f,
					linePaint);
			canvas.drawCircle(2.80f * parent._48DP, 0.3f * parent._48DP, 4.0f,
					linePaint);
			canvas.drawCircle(2.70f * parent._48DP, 0.8f * parent._48DP, 4.0f,
					linePaint);
			canvas.drawCircle(2.20f * parent._48DP, 0.7f * parent._48DP, 4.0f,
					linePaint);

		}

		if (drawConfig) {
			canvas.drawLine(0.5f * parent._48DP, 1.5f * parent._48DP,
					4.5f * parent._48DP, 1.5f * parent._48DP, linePaint);
			// The knob position inverts the touch mapping: 0.5 * _48DP + 4 * _48DP * alpha / 255,
			// so alpha 255 sits at 4.5 * _48DP. It grows from radius 5 to 10 while being dragged.
			canvas.drawCircle(0.5f * parent._48DP + 4 * parent._48DP
					* (1.0f / 255) * alpha, 1.5f * parent._48DP,
					(forcus == 5) ? 10 : 5, linePaint);
			fillPaint.setColor(Color.WHITE);
			canvas.drawText("alpha", 10, 1.25f * parent._48DP, fillPaint);
			canvas.drawText(String.valueOf(alpha), 4.25f * parent._48DP,
					1.25f * parent._48DP, fillPaint);
		}
		canvas.restore();
	}

	@Override
	public void onPostTouchEvent(MotionEvent event, float scale) {
		x = event.getX();
		y = event.getY();
		if (mode) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cancelled = false;
				index = getIndex(x, y, 1f / scale);
				ox = x;
				oy = y;
				// Rotation is measured against the pose at ACTION_DOWN, so the angle does not
				// drift over many move events.
				or = r;
				break;
			case MotionEvent.ACTION_MOVE:
				if (cancelled) {
					return;
				}
				float cos;
				switch (index) {
				case -1:
					// New angle = start angle plus the pointer's angular travel about the centre.
					double rad = or + Math.atan2(y - ty, x - tx)
							- Math.atan2(oy - ty, ox - tx);
					if (parent.isShiftPressed) {
						// Shift snaps to multiples of PI / 12. Example: 0.3 rad / 0.2618 rounds to
						// 1, giving 0.2618.
						double a = Math.PI / 12;
						rad = Math.round(rad / a) * a;
					}
					r = (float) rad;
					break;
				case 0:
					// Each corner case undoes the rotation on the pointer offset and divides by
					// that corner's local half-extent, signed per corner, so the dragged corner
					// lands under the finger. Dragging past the centre gives a negative scale,
					// which mirrors the image.
					if (free_aspect || parent.isShiftPressed) {
						cos = (float) Math.cos(-r);
						float sin = (float) Math.sin(-r);
						scale_x = ((x - tx) * cos - (y - ty) * sin)
								/ (-bitmapWidth * 0.5f);
						scale_y = ((x - tx) * sin + (y - ty) * cos)
								/ (-bitmapHeight * 0.5f);
					} else {
						cos = (float) Math.cos(-r);
						float sin = (float) Math.sin(-r);
						float sx2, sy2;
						sx2 = ((x - tx) * cos - (y - ty) * sin)
								/ (-bitmapWidth * 0.5f);
						sy2 = ((x - tx) * sin + (y - ty) * cos)
								/ (-bitmapHeight * 0.5f);
						// Aspect lock keeps the larger magnitude on both axes, each with the sign
						// of its own raw value. Example: sx2 = 0.5, sy2 = -2 gives scale_y = -2
						// and scale_x = 2. A raw value of exactly 0 gives that axis 0 through
						// signum.
						if (Math.abs(sx2) < Math.abs(sy2)) {
							scale_y = sy2;
							scale_x = scale_y * Math.signum(scale_y * sx2);
						} else {
							scale_x = sx2;
							scale_y = scale_x * Math.signum(scale_x * sy2);
						}
					}
					break;
				case 1:
					if (free_aspect || parent.isShiftPressed) {
						cos = (float) Math.cos(-r);
						float sin = (float) Math.sin(-r);
						scale_x = ((x - tx) * cos - (y - ty) * sin)
								/ (bitmapWidth * 0.5f);
						scale_y = ((x - tx) * sin + (y - ty) * cos)
								/ (-bitmapHeight * 0.5f);
					} else {
						cos = (float) Math.cos(-r);
						float sin = (float) Math.sin(-r);
						float sx2, sy2;
						sx2 = ((x - tx) * cos - (y - ty) * sin)
								/ (bitmapWidth * 0.5f);
						sy2 = ((x - tx) * sin + (y - ty) * cos)
								/ (-bitmapHeight * 0.5f);
						if (Math.abs(sx2) < Math.abs(sy2)) {
							scale_y = sy2;
							scale_x = scale_y * Math.signum(scale_y * sx2);
						} else {
							scale_x = sx2;
							scale_y = scale_x * Math.signum(scale_x * sy2);
						}
					}
					break;
				case 2:
					if (free_aspect || parent.isShiftPressed) {
						cos = (float) Math.cos(-r);
						float sin = (float) Math.sin(-r);
						scale_x = ((x - tx) * cos - (y - ty) * sin)
								/ (bitmapWidth * 0.5f);
						scale_y = ((x - tx) * sin + (y - ty) * cos)
								/ (bitmapHeight * 0.5f);
					} else {
						cos = (float) Math.cos(-r);
						float sin = (float) Math.sin(-r);
						float sx2, sy2;
						sx2 = ((x - tx) * cos - (y - ty) * sin)
								/ (bitmapWidth * 0.5f);
						sy2 = ((x - tx) * sin + (y - ty) * cos)
								/ (bitmapHeight * 0.5f);
						if (Math.abs(sx2) < Math.abs(sy2)) {
							scale_y = sy2;
							scale_x = scale_y * Math.signum(scale_y * sx2);
						} else {
							scale_x = sx2;
							scale_y = scale_x * Math.signum(scale_x * sy2);
						}
					}
					break;
				case 3:
					if (free_aspect || parent.isShiftPressed) {
						cos = (float) Math.cos(-r);
						float sin = (float) Math.sin(-r);
						scale_x = ((x - tx) * cos - (y - ty) * sin)
								/ (-bitmapWidth * 0.5f);
						scale_y = ((x - tx) * sin + (y - ty) * cos)
								/ (bitmapHeight * 0.5f);
					} else {
						cos = (float) Math.cos(-r);
						float sin = (float) Math.sin(-r);
						float sx2, sy2;
						sx2 = ((x - tx) * cos - (y - ty) * sin)
								/ (-bitmapWidth * 0.5f);
						sy2 = ((x - tx) * sin + (y - ty) * cos)
								/ (bitmapHeight * 0.5f);
						if (Math.abs(sx2) < Math.abs(sy2)) {
							scale_y = sy2;
							scale_x = scale_y * Math.signum(scale_y * sx2);
						} else {
							scale_x = sx2;
							scale_y = scale_x * Math.signum(scale_x * sy2);
						}
					}
					break;

				case 4:
					tx += x - ox;
					ty += y - oy;
					ox = x;
					oy = y;
					break;
				}

				break;
			case MotionEvent.ACTION_UP:
				index = -1;
				// Redraws after every release. Setting cancelled then blocks stray move events
				// until the next press.
				parent.forceUpdate();
				if (cancelled)
					return;
				cancelled = true;
				break;
			}
		} else {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				cancelled = false;
				index = getIndex(x, y, 1f / scale);
				// The snapshot is taken only for rotation, the one drag computed from its start
				// pose.
				if (index == -1) {
					opt0x = points[0].x;
					opt0y = points[0].y;
					opt1x = points[1].x;
					opt1y = points[1].y;
					opt2x = points[2].x;
					opt2y = points[2].y;
					opt3x = points[3].x;
					opt3y = points[3].y;
				}
				ox = x;
				oy = y;
				break;
			case MotionEvent.ACTION_MOVE:
				if (cancelled)
					return;
				switch (index) {
				case -1:
					// The pivot is the centre of the snapshot's bounding box, not the image
					// centre, so a quad rotates about its box.
					float cx = 0.5f
							* (Math.min(
									opt0x,
									Math.min(opt1x,
											Math.min(opt2x, opt3x)))
									+ Math.max(opt0x, Math.max(opt1x,
											Math.max(opt2x, opt3x))));
					float cy = 0.5f
							* (Math.min(
									opt0y,
									Math.min(opt1y,
											Math.min(opt2y, opt3y)))
									+ Math.max(opt0y, Math.max(opt1y,
											Math.max(opt2y, opt3y))));
					double a = Math.atan2(y - cy, x - cx)
							- Math.atan2(oy - cy, ox - cx);
					if (parent.isShiftPressed) {
						double b = (Math.PI / 12);
						a = Math.round(a / b) * b;
					}
					double sin = Math.sin(a);
					double cos = Math.cos(a);
					points[0].x = (float) ((opt0x - cx) * cos - (opt0y - cy)
							* sin + cx);
					points[0].y = (float) ((opt0x - cx) * sin + (opt0y - cy)
							* cos + cy);
					points[1].x = (float) ((opt1x - cx) * cos - (opt1y - cy)
							* sin + cx);
					points[1].y = (float) ((opt1x - cx) * sin + (opt1y - cy)
							* cos + cy);
					points[2].x = (float) ((opt2x - cx) * cos - (opt2y - cy)
							* sin + cx);
					points[2].y = (float) ((opt2x - cx) * sin + (opt2y - cy)
							* cos + cy);
					points[3].x = (float) ((opt3x - cx) * cos - (opt3y - cy)
							* sin + cx);
					points[3].y = (float) ((opt3x - cx) * sin + (opt3y - cy)
							* cos + cy);
					if (!check()) {
						opt0x = points[0].x;
						opt0y = points[0].y;
						opt1x = points[1].x;
						opt1y = points[1].y;
						opt2x = points[2].x;
						opt2y = points[2].y;
						opt3x = points[3].x;
						opt3y = points[3].y;
					}
					break;
				case 0:
					// A corner drag is tried in place and undone if check rejects it. The corner
					// stops at the last accepted position instead of making the quad concave or
					// reversing its winding.
					tmpx = points[0].x;
					tmpy = points[0].y;
					points[0].x = x;
					points[0].y = y;
					if (!check()) {
						points[0].x = tmpx;
						points[0].y = tmpy;
					}
					break;
				case 1:
					tmpx = points[1].x;
					tmpy = points[1].y;
					points[1].x = x;
					points[1].y = y;
					if (!check()) {
						points[1].x = tmpx;
						points[1].y = tmpy;
					}
					break;
				case 2:
					tmpx = points[2].x;
					tmpy = points[2].y;
					points[2].x = x;
					points[2].y = y;
					if (!check()) {
						points[2].x = tmpx;
						points[2].y = tmpy;
					}
					break;
				case 3:
					tmpx = points[3].x;
					tmpy = points[3].y;
					points[3].x = x;
					points[3].y = y;
					if (!check()) {
						points[3].x = tmpx;
						points[3].y = tmpy;
					}
					break;
				case 4:
					// Translation moves all four corners by the same incremental delta, which
					// keeps the shape check unchanged.
					points[0].x += x - ox;
					points[0].y += y - oy;
					points[1].x += x - ox;
					points[1].y += y - oy;
					points[2].x += x - ox;
					points[2].y += y - oy;
					points[3].x += x - ox;
					points[3].y += y - oy;
					ox = x;
					oy = y;
					break;
				}
				break;
			case MotionEvent.ACTION_UP:
				index = -1;
				parent.forceUpdate();
				if (cancelled)
					return;
				cancelled = true;
				break;
			}
		}
	}

	@Override
	public void draw(Canvas canvas, int x, int y, float zoom, float viewScale) {
		// Index 4 of each array temporarily holds the screen offset for the affine conversion
		// loop.
		float px[] = new float[5], py[] = new float[5];
		if (bitmap != null && !bitmap.isRecycled()) {
			if (mode) {
				double angle, sin, cos;
				angle = r;
				cos = Math.cos(angle);
				sin = Math.sin(angle);
				// The left and top edges use half-size plus one, so in the affine outline those
				// edges sit one source pixel further out than the right and bottom ones.
				px[0] = (float) ((-(bitmapWidth * 0.5f + 1) * scale_x * cos
						- (-(bitmapHeight * 0.5f + 1) * scale_y * sin) + tx));
				py[0] = (float) ((-(bitmapWidth * 0.5f + 1) * scale_x * sin
						+ (-(bitmapHeight * 0.5f + 1) * scale_y * cos) + ty));
				px[1] = (float) ((0.5f * bitmapWidth * scale_x * cos
						- (-(bitmapHeight * 0.5f + 1) * scale_y * sin) + tx));
				py[1] = (float) ((0.5f * bitmapWidth * scale_x * sin
						+ (-(bitmapHeight * 0.5f + 1) * scale_y * cos) + ty));
				px[2] = (float) ((0.5f * bitmapWidth * scale_x * cos
						- (0.5f * bitmapHeight * scale_y * sin) + tx));
				py[2] = (float) ((0.5f * bitmapWidth * scale_x * sin
						+ (0.5f * bitmapHeight * scale_y * cos) + ty));
				px[3] = (float) ((-(bitmapWidth * 0.5f + 1) * scale_x * cos
						- (0.5f * bitmapHeight * scale_y * sin) + tx));
				py[3] = (float) ((-(bitmapWidth * 0.5f + 1) * scale_x * sin
						+ (0.5f * bitmapHeight * scale_y * cos) + ty));
				px[4] = x;
				py[4] = y;
				for (int i = 0; i < 4; i++) {
					// Content coordinates to screen: scale by zoom, add the offset, then multiply
					// by viewScale.
					px[i] = ((px[i] * zoom + px[4]) * viewScale);
					py[i] = ((py[i] * zoom + py[4]) * viewScale);
				}
				canvas.drawLine(px[0], py[0], px[1], py[1], paint);
				canvas.drawLine(px[1], py[1], px[2], py[2], paint);
				canvas.drawLine(px[2], py[2], px[3], py[3], paint);
				canvas.drawLine(px[3], py[3], px[0], py[0], paint);

				canvas.drawCircle(px[0], py[0], RADIUS, paint);
				canvas.drawCircle(px[1], py[1], RADIUS, paint);
				canvas.drawCircle(px[2], py[2], RADIUS, paint);
				canvas.drawCircle(px[3], py[3], RADIUS, paint);
			} else {
				// Quad corners use the same content-to-screen conversion as the affine branch:
				// zoom, add the offset, then viewScale.
				px[0] = (points[0].x * zoom + x) * viewScale;
				py[0] = (points[0].y * zoom + y) * viewScale;
				px[1] = (points[1].x * zoom + x) * viewScale;
				py[1] = (points[1].y * zoom + y) * viewScale;
				px[2] = (points[2].x * zoom + x) * viewScale;
				py[2] = (points[2].y * zoom + y) * viewScale;
				px[3] = (points[3].x * zoom + x) * viewScale;
				py[3] = (points[3].y * zoom + y) * viewScale;

				canvas.drawLine(px[0], py[0], px[1], py[1], paint);
				canvas.drawLine(px[1], py[1], px[2], py[2], paint);
				canvas.drawLine(px[2], py[2], px[3], py[3], paint);
				canvas.drawLine(px[3], py[3], px[0], py[0], paint);

				// Handles are drawn after conversion, so RADIUS is in screen pixels, matching the
				// hit box in getIndex scaled by 1 / scale.
				canvas.drawCircle(px[0], py[0], RADIUS, paint);
				canvas.drawCircle(px[1], py[1], RADIUS, paint);
				canvas.drawCircle(px[2], py[2], RADIUS, paint);
				canvas.drawCircle(px[3], py[3], RADIUS, paint);
			}
		}
	}

	@Override
	public void drawOffScreen(Bitmap bitmap, int x, int y, float zoom) {
		if (this.bitmap != null && !this.bitmap.isRecycled() && bitmap != null
				&& !bitmap.isRecycled()) {
			float px[] = new float[4], py[] = new float[4];
			Canvas canvas = new Canvas(bitmap);
			if (mode) {
				Matrix matrix = new Matrix();
				matrix.setTranslate(tx - bitmapWidth * 0.5f, ty - bitmapHeight
						* 0.5f);
				// Same centre-scale-rotate order as the OK commit, followed by the zoom and offset
				// into this bitmap.
				matrix.postScale(scale_x, scale_y, tx, ty);
				matrix.postRotate((float) Util.Radian2Angle(r), tx, ty);
				matrix.postScale(zoom, zoom);
				matrix.postTranslate(x, y);
				// The paint is shared with the outline drawing in draw, so alpha is reset to 255
				// after each bitmap draw.
				paint.setAlpha(alpha);
				canvas.drawBitmap(this.bitmap, matrix, paint);
				paint.setAlpha(255);
			} else {
				px[0] = points[0].x * zoom + x;
				py[0] = points[0].y * zoom + y;
				px[1] = points[1].x * zoom + x;
				py[1] = points[1].y * zoom + y;
				px[2] = points[2].x * zoom + x;
				py[2] = points[2].y * zoom + y;
				px[3] = points[3].x * zoom + x;
				py[3] = points[3].y * zoom + y;
				float srcPts[] = flip ? new float[] { bitmapWidth, 0, 0, 0, 0,
						bitmapHeight, bitmapWidth, bitmapHeight } : new float[] {
						0, 0, bitmapWidth, 0, bitmapWidth, bitmapHeight, 0,
						bitmapHeight };
				float destPts[] = new float[] { px[0], py[0], px[1], py[1],
						px[2], py[2], px[3], py[3], };
				Matrix matrix = new Matrix();
				if (matrix.setPolyToPoly(srcPts, 0, destPts, 0, 4)) {
					paint.setAlpha(alpha);
					canvas.drawBitmap(this.bitmap, matrix, paint);
					paint.setAlpha(255);
				} else {
					// When setPolyToPoly fails, an error message is drawn at the centre of the
					// quad's bounding box instead of the image.
					canvas.drawText(
							"matrix error",
							0.5f
									* (Math.min(
											px[0],
											Math.min(px[1],
													Math.min(px[2], px[3])))
											+ Math.max(
													px[0],
													Math.max(px[1],
															Math.max(px[2],
																	px[3])))),
							0.5f
									* (Math.min(
											py[0],
											Math.min(py[1],
													Math.min(py[2], py[3])))
											+ Math.max(
													py[0],
													Math.max(py[1],
															Math.max(py[2],
																	py[3])))),
							paint);
				}
			}
		}
	}

	@Override
	public void onCancel() {
		cancelled = true;
	}

	@Override
	public void finish() {
		// Clearing the field also stops draw and drawOffScreen through their null checks.
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	/**
	 * Returns true when the turn at (x1, y1) has a negative cross product of v = p0 - p1 and w =
	 * p2 - p1. Example from the starting square: p0 = (0,100), p1 = (0,0), p2 = (100,0) gives v =
	 * (0,100), w = (100,0) and a value of -10000, so it returns true.
	 */
	private static boolean getRadian(float x0, float y0, float x1, float y1,
			float x2, float y2) {
		float vx = x0 - x1;
		float vy = y0 - y1;
		float wx = x2 - x1;
		float wy = y2 - y1;
		return (-vy * wx + vx * wy) < 0.0f;
	}

	/**
	 * Commands one finished placement: draws the bitmap through its matrix with the given alpha.
	 * smooth turns on both anti-aliasing and bitmap filtering.
	 */
	public static class TransformBitmap extends Screen.Drawer {
		final Matrix matrix;
		final Bitmap bitmap;
		final int alpha;
		final boolean smooth;

		public TransformBitmap(Bitmap bitmap, Matrix matrix, int alpha,
				boolean smooth) {
			this.matrix = matrix;
			this.bitmap = bitmap;
			this.alpha = alpha;
			this.smooth = smooth;
		}

		@Override
		public boolean draw(Bitmap canvasBitmap, int[] region) {
			if (canvasBitmap != null && !canvasBitmap.isRecycled()) {
				Canvas canvas = new Canvas(canvasBitmap);
				Paint paint = new Paint();
				paint.setAntiAlias(smooth);
				paint.setStyle(Paint.Style.FILL);
				paint.setFilterBitmap(smooth);
				paint.setAlpha(alpha);
				canvas.drawBitmap(bitmap, matrix, paint);
				region[0] = 0;
				region[1] = 0;
				region[2] = canvasBitmap.getWidth();
				region[3] = canvasBitmap.getHeight();
				return true;
			} else {
				return false;
			}
		}
	}

}
