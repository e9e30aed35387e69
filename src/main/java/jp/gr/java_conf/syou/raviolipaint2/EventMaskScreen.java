/*
 * Provides a movable, resizable overlay with two modes. Outside edit mode it paints a striped mask
 * and a centre button, and tapping that button enters edit mode. In edit mode, onTouchEvent drags
 * the corner handles to resize the view or drags the centre button to move it, and a tap on the
 * centre without movement leaves edit mode. Each drag caches the new bounds in
 * left/top/right/bottom, which are saved with the instance state and reapplied by onLayout.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class EventMaskScreen extends View {

	/**
	 * Bounds in parent coordinates, cached from dragging or restored from saved state. While they
	 * have zero width or height, such as at the start when all are zero, onLayout leaves the
	 * layout's own bounds alone.
	 */
	private int left, top, right, bottom;
	private Paint paint = new Paint();
	private Paint maskPaint = new Paint();
	/**
	 * ok_x/ok_y is the centre button in view coordinates. raw_* hold screen coordinates of the
	 * current and previous touch event.
	 */
	private int ok_x, ok_y, raw_x, raw_y, raw_ox, raw_oy;
	private final int _48DP;
	private boolean isEditMode = false;
	/**
	 * Handle grabbed at ACTION_DOWN: 0 top-left, 1 top-right, 2 bottom-right, 3 bottom-left, 4
	 * centre button, -1 none.
	 */
	private int focus = -1;
	/**
	 * Set when a centre-button drag really changed the screen position, so the following ACTION_UP
	 * is not taken as a tap.
	 */
	private boolean moved = false;

	public EventMaskScreen(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setColor(0x7f7f7f7f);
		_48DP = Util.convertDpToPixelInt(48, context);

		// 背景描画用の画像
		maskPaint = new Paint();
		maskPaint.setStyle(Paint.Style.FILL);
		maskPaint.setAlpha(0xff);
		// A 1x16 column tiled with REPEAT in both directions, so the mask shows horizontal stripes
		// that repeat every 16 pixels.
		Bitmap bmp = Bitmap.createBitmap(1, 16, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(0x7fdfdfdf);
		bmp.setPixel(0, 0, 0x7fefefef);
		bmp.setPixel(0, 14, 0x7fafafaf);
		bmp.setPixel(0, 15, 0x7fafafaf);
		maskPaint.setShader(new BitmapShader(bmp, Shader.TileMode.REPEAT,
				Shader.TileMode.REPEAT));
	}

	// Implementation of how to save the state of the custom view
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superState = super.onSaveInstanceState();
		SavedState ss = new SavedState(superState);

		ss.left = left;
		ss.top = top;
		ss.right = right;
		ss.bottom = bottom;

		return ss;
	}

	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		if (!(state instanceof SavedState)) {
			return;
		}
		SavedState ss = (SavedState) state;
		super.onRestoreInstanceState(ss.getSuperState());

		// Restore the state
		left = ss.left;
		top = ss.top;
		right = ss.right;
		bottom = ss.bottom;
	}

	// Saved state class
	public static class SavedState extends BaseSavedState {
		private int left, top, right, bottom;

		public SavedState(Parcelable superState) {
			super(superState);
		}

		public SavedState(Parcel in) {
			super(in);
			left = in.readInt();
			top = in.readInt();
			right = in.readInt();
			bottom = in.readInt();
		}

		@Override
		public void writeToParcel(Parcel out, int flags) {
			super.writeToParcel(out, flags);
			out.writeInt(left);
			out.writeInt(top);
			out.writeInt(right);
			out.writeInt(bottom);
		}

		// Standard creator object using an instance of this class
		public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>() {

			@Override
			public SavedState createFromParcel(Parcel in) {
				return new SavedState(in);
			}

			@Override
			public SavedState[] newArray(int size) {
				return new SavedState[size];
			}
		};
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Corner circles are centred on the corners, so only a quarter of each is visible. The
		// centre button is drawn at half radius here, but its hit area is _48DP/2 in both modes.
		if (isEditMode) {
			// 背景
			canvas.drawPaint(maskPaint);
			// 四隅円のコントローラー
			canvas.drawCircle(0, 0, _48DP, paint);
			canvas.drawCircle(canvas.getWidth(), 0, _48DP, paint);
			canvas.drawCircle(canvas.getWidth(), canvas.getHeight(), _48DP,
					paint);
			canvas.drawCircle(0, canvas.getHeight(), _48DP, paint);
			// OKボタン
			canvas.drawCircle(ok_x, ok_y, _48DP / 2, paint);
		} else {
			// 背景
			canvas.drawPaint(maskPaint);
			// OKボタン
			canvas.drawCircle(ok_x, ok_y, _48DP, paint);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		ok_x = w / 2;
		ok_y = h / 2;
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Puts back the dragged bounds, which the parent's layout pass would otherwise replace.
		if (changed && this.left != this.right && this.top != this.bottom) {
			setLeft(this.left);
			setTop(this.top);
			setRight(this.right);
			setBottom(this.bottom);
		}
	}

	/**
	 * 現在選択されている四隅位置を取得
	 */
	private static int getFocus(int x, int y, int r, int w, int h) {
		// A corner is hit only when the touch is within r of it on both axes. The x test runs
		// first, so when the view is narrower than 2r the left corners win.
		if (Math.abs(x) < r) {
			if (Math.abs(y) < r) {
				return 0;
			} else if (Math.abs(y - h) < r) {
				return 3;
			}
		} else if (Math.abs(x - w) < r) {
			if (Math.abs(y) < r) {
				return 1;
			} else if (Math.abs(y - h) < r) {
				return 2;
			}
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent evt) {
		if (isEditMode) {
			int x = (int) evt.getX();
			int y = (int) evt.getY();
			raw_x = (int) evt.getRawX();
			raw_y = (int) evt.getRawY();

			switch (evt.getAction()) {
			case MotionEvent.ACTION_MOVE:
				switch (focus) {
				case 0:
					// x and y are view-local, so getLeft() + x is the touch in parent coordinates,
					// and the min keeps the width at least three handle sizes. Example: with _48DP
					// 96 and right 1000, a touch at parent x 950 gives left = min(950, 712) = 712.
					setLeft(Math.min(getLeft() + x, getRight() - _48DP * 3));
					setTop(Math.min(getTop() + y, getBottom() - _48DP * 3));
					break;
				case 1:
					setRight(Math.max(getLeft() + x, getLeft() + _48DP * 3));
					setTop(Math.min(getTop() + y, getBottom() - _48DP * 3));
					break;
				case 2:
					setRight(Math.max(getLeft() + x, getLeft() + _48DP * 3));
					setBottom(Math.max(getTop() + y, getTop() + _48DP * 3));
					break;
				case 3:
					setLeft(Math.min(getLeft() + x, getRight() - _48DP * 3));
					setBottom(Math.max(getTop() + y, getTop() + _48DP * 3));
					break;
				case 4:
					// Moving uses screen coordinates, because local ones shift along with the
					// view. Each event moves all four edges by the raw delta since the previous
					// event.
					moved |= raw_x != raw_ox || raw_y != raw_oy;
					setLeft(getLeft() + raw_x - raw_ox);
					setRight(getRight() + raw_x - raw_ox);
					setTop(getTop() + raw_y - raw_oy);
					setBottom(getBottom() + raw_y - raw_oy);
					break;
				default:
					break;
				}
				left = getLeft();
				top = getTop();
				right = getRight();
				bottom = getBottom();
				break;

			case MotionEvent.ACTION_DOWN:
				focus = getFocus(x, y, _48DP, getWidth(), getHeight());
				if (focus == -1 && Math.abs(x - ok_x) < _48DP / 2
						&& Math.abs(y - ok_y) < _48DP / 2) {
					focus = 4;
				}
				moved = false;
				raw_ox = raw_x;
				raw_oy = raw_y;
				break;

			case MotionEvent.ACTION_UP:
				// A tap on the centre, one that did not move the view, ends edit mode.
				if ((focus == -1 || (focus == 4 && !moved)) && Math.abs(x - ok_x) < _48DP / 2
						&& Math.abs(y - ok_y) < _48DP / 2) {
					// 編集モード終了
					isEditMode = false;
				}
				focus = -1;
				break;
			default:
				break;
			}

			// This event becomes the "previous" one for the next move delta.
			raw_ox = raw_x;
			raw_oy = raw_y;
			invalidate();
		} else if (evt.getAction() == MotionEvent.ACTION_UP) {
			int x = (int) evt.getX();
			int y = (int) evt.getY();
			if (Math.abs(x - ok_x) < _48DP / 2
					&& Math.abs(y - ok_y) < _48DP / 2) {
				isEditMode = true;
				invalidate();
			}
		}
		return true;
	}

}
