/*
 * Lets the user place, delete and drag points on the image, draws a smooth curve through them, and
 * hands that curve to the parent screen as a Path. Touches first go to onPreTouchEvent, which
 * hit-tests a toolbar grid (laid out by getForcus, painted by drawUI) and returns true when it
 * consumes the event; onPostTouchEvent edits mPtList according to mEditMode. Both draw and getPath
 * rebuild mSplinePoints from mPtList through SplineStream, so the curve always follows the current
 * points. The two 0–100 slider values length_in and length_out are set on the toolbar and passed
 * with the Path when the user finishes.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class ScreenSplinePathEditor extends Screen.ScreenPlugin{

	/**
	 * Caps add mode: once 100 points exist, a tap on empty space only records the touch and adds
	 * nothing.
	 */
	private final int MAX_POINT_SIZE = 100;
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Set by the first settings slider (forcus 5) and passed to parent.onFinishEditPath; kept in
	 * 0..100.
	 */
	public int length_in = 0;

	public int length_out = 0;

	/** splineパスの解像度 */
	private int interpolate = 10;


	// 画面に適応された時の、おおよそのサイズ
	public final float RADIUS;
	/**
	 * Side of one toolbar cell (48dp); getForcus and drawUI both measure the grid in these units,
	 * so they must change together.
	 */
	public final float BLOCKSIZE;
	private final String in;
	private final String out;

	/** 設定を表示しているか */
	public boolean drawConfig = false;

	/**
	 * True only from an ACTION_DOWN that appended a point until the next UP or cancel, so onCancel
	 * removes only a point added by the gesture being cancelled.
	 */
	private boolean canRoll = false;
	private ArrayList<PointF> mPtList = new ArrayList<PointF>();
	private ArrayList<PointF> mSplinePoints = new ArrayList<PointF>();
	/**
	 * setEditMode keeps this in 0..2, and drawUI also uses it as the column of the highlighted
	 * mode cell.
	 */
	private int mEditMode = 0; // 0:add 1:remove 2:move
	/**
	 * Last touch position; move mode shifts points by the difference from it.
	 */
	private float ox, oy;
	/**
	 * Toolbar cell under the current press, -1 for none; 10 means the finger slid off a button,
	 * which matches no release action.
	 */
	public int forcus = -1;
	RectF rectF = new RectF();

	/**
	 * Top-left corner of the toolbar (72dp, 4dp): onPreTouchEvent subtracts it and drawUI
	 * translates by it, so hit tests and drawing line up.
	 */
	private int offsetX;
	private int offsetY;


	public ScreenSplinePathEditor(Screen parent) {
		super(parent);

		Context context = parent.getContext();
		this.RADIUS = Util.convertDpToPixelInt(16, context);
		this.BLOCKSIZE = Util.convertDpToPixelInt(48, context);

		in = context.getString(R.string.length_enter);
		out = context.getString(R.string.length_without);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1.0f);

		offsetX = Util.convertDpToPixelInt(72, parent.getContext());
		offsetY = Util.convertDpToPixelInt(4, parent.getContext());
	}

	/**
	 * The point added by this gesture is the last one in the list, so removing the tail undoes it;
	 * setting canceled makes later MOVE events ignored.
	 */
	@Override
	public void onCancel() {
		// 点削除
		if (canRoll && mPtList.size() > 0) {
			mPtList.remove(mPtList.size() - 1);
			mIndex = -1;
		}
		canceled = true;
		canRoll = false;
	}

    /**
     * Points are stored in image units and mapped as (off + p * imgRate) * scale. Each circle and
     * the curve are drawn twice, 2px white and then 1px black on top, giving a black line with a
     * white edge.
     */
    @Override
    public void draw(final Canvas canvas, final int offx, final int offy, final float imgRate, final float scale) {

    	float x, y;
    	paint.setColor(Color.WHITE);
		paint.setStrokeWidth(2.0f);
        for (int i = 0; i < mPtList.size(); i++) {
            final PointF pt = mPtList.get(i);
            x = (offx + pt.x * imgRate) * scale;
            y = (offy + pt.y * imgRate) * scale;
            canvas.drawCircle(x, y, RADIUS, paint);
        }

        paint.setColor(Color.BLACK);
		paint.setStrokeWidth(1.0f);
        for (int i = 0; i < mPtList.size(); i++) {
            final PointF pt = mPtList.get(i);
            x = (offx + pt.x * imgRate) * scale;
            y = (offy + pt.y * imgRate) * scale;
            canvas.drawCircle(x, y, RADIUS, paint);
        }

        // For a non-empty input SplineStream always leaves at least one point in the output, so
        // get(0) is valid here.
        if (mPtList.size() > 1) {
            SplineStream(mPtList, mSplinePoints, interpolate);
            PointF pt = mSplinePoints.get(0);
            float oldX = (offx + pt.x * imgRate) * scale;
            float oldY = (offy + pt.y * imgRate) * scale;

            paint.setColor(Color.WHITE);
    		paint.setStrokeWidth(2.0f);
            for (int i=1; i<mSplinePoints.size(); i++) {
        		pt = mSplinePoints.get(i);
                x = (offx + pt.x * imgRate) * scale;
                y = (offy + pt.y * imgRate) * scale;
                canvas.drawLine(oldX, oldY, x, y, paint);
                oldX = x;
                oldY = y;
            }
            paint.setColor(Color.BLACK);
    		paint.setStrokeWidth(1.0f);
            pt = mSplinePoints.get(0);
            oldX = (offx + pt.x * imgRate) * scale;
            oldY = (offy + pt.y * imgRate) * scale;
            for (int i=1; i<mSplinePoints.size(); i++) {
        		pt = mSplinePoints.get(i);
                x = (offx + pt.x * imgRate) * scale;
                y = (offy + pt.y * imgRate) * scale;
                canvas.drawLine(oldX, oldY, x, y, paint);
                oldX = x;
                oldY = y;
            }
        }
    }

    /** パスを取得 */
    public Path getPath(){

    	// Unlike draw, the Path holds raw image coordinates with no offset or scale; fewer than
    	// two points give an empty Path.
    	Path path = new Path();
    	 if (mPtList.size() > 1) {
             SplineStream(mPtList, mSplinePoints, interpolate);
             final PointF pt = mSplinePoints.get(0);
             path.moveTo(pt.x, pt.y);

             for (int i=1; i<mSplinePoints.size(); i++) {
         		final PointF pt2 = mSplinePoints.get(i);
                 path.lineTo(pt2.x, pt2.y);
             }
     	}
    	return path;
    }

    /**
     * Point grabbed by the current gesture, -1 when none.
     */
    private int mIndex = -1;
    /**
     * True outside a gesture; MOVE events do nothing while it is set.
     */
    private boolean canceled = true;

    /**
     * Points are stored in the event's coordinates. The hit box half-width is RADIUS / scale, so
     * with RADIUS 32 and scale 2 a touch within 16 units on both axes picks a point.
     */
    @Override
    public void onPostTouchEvent(MotionEvent event, float scale) {

        final float x = event.getX();
        final float y = event.getY();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                canceled = false;
                mIndex = getIndex(x, y, RADIUS * 1.0f / scale);
                switch (mEditMode) {
                    case 0: {
                        // Add mode: touching an existing point grabs it for dragging; touching
                        // empty space appends a point and grabs it, so the same drag positions it.
                        if (mIndex == -1 && mPtList.size() < MAX_POINT_SIZE) {
                            mPtList.add(new PointF(x, y));
                            mIndex = mPtList.size() - 1;
                            canRoll = true;
                        }
                    } break;

                    // Remove mode deletes the touched point and clears mIndex so the following
                    // MOVE events move nothing.
                    case 1: {
                        if (mIndex >= 0 && mIndex < mPtList.size()) {
                            mPtList.remove(mIndex);
                            mIndex = -1;
                        }
                    } break;

                    // Move mode keeps mIndex from getIndex: a hit drags one point, a miss drags
                    // every point.
                    case 2: {
                    } break;

                    default: {
                        mIndex = -1;
                    } break;
                }
                ox = x;
                oy = y;
                break;

            case MotionEvent.ACTION_MOVE:
                if (!canceled) {
                    // Moves are relative to the previous event, which is why ox and oy are updated
                    // after every event below; a finger going from (100,50) to (103,48) shifts the
                    // point(s) by (3,-2).
                    if (mEditMode == 2) {
                        if (mIndex > -1 && mIndex < mPtList.size()) {
                            PointF pt = mPtList.get(mIndex);
                            pt.set(pt.x + (x - ox), pt.y + (y - oy));
                        } else {
                            for(PointF pt : mPtList) {
                                pt.set(pt.x + (x - ox), pt.y + (y - oy));
                            }
                        }
                    } else {
                        // In add and remove modes the grabbed point jumps to the finger's absolute
                        // position.
                        if (mIndex > -1 && mIndex < mPtList.size()) {
                            mPtList.get(mIndex).set(x, y);
                        }
                    }
                }
                break;

            // Ends the gesture: nothing is grabbed and canRoll no longer lets a cancel remove a
            // point.
            case MotionEvent.ACTION_UP:
                mIndex = -1;
                canceled = true;
                canRoll = false;
                break;
        } // switch

        ox = x;
        oy = y;
    } // func

    /**
     * Square hit test: a point matches when both axis distances are at most size. The first match
     * in list order wins, so among overlapping points the oldest is picked; -1 when none match.
     */
    private int getIndex(float x, float y, float size) {
        float len;
        for (int i = 0; i < mPtList.size(); i++) {
            PointF pt = mPtList.get(i);
            len = Math.abs(x - pt.x);
            if (len > size) {
                continue;
            }
            len = Math.abs(y - pt.y);
            if (len > size) {
                continue;
            }
            return i;
        }
        return -1;
    }

    /**
     * Any value outside 0..2 falls back to add mode.
     */
    public void setEditMode(final int i) {
        mEditMode = 0;
        if (i >=0 && i <= 2) {
        	mEditMode = i;
        }
    }

    /**
     * Removes the most recently added point whatever the mode; does nothing when empty.
     */
    public void undo() {
        if (!mPtList.isEmpty()) {
        	mPtList.remove(mPtList.size() - 1);
        }
    }

    public void clear() {
        mPtList.clear();
    }

	/**
	 * Buttons act on release: DOWN records the cell, MOVE re-tests it and UP runs the action, so
	 * sliding off a button before lifting cancels it. Sliders (5, 6) update on every MOVE. Returns
	 * true whenever the toolbar claims the event.
	 */
	@Override
	public boolean onPreTouchEvent(MotionEvent event) {

		float x = event.getX();
		float y = event.getY();
		float _x = x - offsetX;
		float _y = y - offsetY;

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN: {
			forcus = getForcus(_x, _y);
			if (0 <= forcus){
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_UP: {
			if (0 <= forcus) {
				switch (forcus) {
				case 0: {
					// The Path is in image coordinates, sent along with both slider values.
					parent.onFinishEditPath(getPath(), this.length_in, this.length_out);
					break;
				}
				case 1: {
					parent.onCancelEditPath();
					break;
				}
				case 2: {
					clear();
					break;
				}
				case 3: {
					undo();
					break;
				}
				case 4: {
					this.drawConfig = !this.drawConfig;
					break;
				}
				case 7: {
					setEditMode(0);
					break;
				}
				case 8: {
					setEditMode(1);
					break;
				}
				case 9: {
					setEditMode(2);
					break;
				}
				}
				// Reset so drawUI drops the pressed highlight and the next DOWN starts fresh.
				forcus = -1;

				// 再描画をリクエスト。
				parent.invalidate();
				return true;
			}
			break;
		}
		case MotionEvent.ACTION_MOVE: {
			// スライダーに対する操作
			if (forcus == 5) {
				// The slider track starts half a block in and spans three blocks. With BLOCKSIZE
				// 96 and _x 192: 192 - 48 = 144, 144 / 288 * 100 = 50; past the track end the
				// value is clamped to 100.
				_x -= BLOCKSIZE * 0.5f;
				if (_x > 0) {
					// 0からBLOCKSIZE*3 の範囲を 0-100にマッピング
					length_in = (int) (_x / (BLOCKSIZE * 3.0f) * 100.0f);
					length_in = Util.limit(length_in, 0,100);
				}
				else {
					length_in = 0;
				}
				return true;
			}

			else if (forcus == 6) {
				_x -= BLOCKSIZE * 0.5f;
				if (_x > 0) {
					// 0からBLOCKSIZE*3 の範囲を 0-100にマッピング
					length_out = (int) (_x / (BLOCKSIZE * 3.0f) * 100.0f);
					length_out = Util.limit(length_out, 0,100);
				}
				else {
					length_out = 0;
				}
				return true;
			}

			else if (0 <= forcus) {
				forcus = getForcus(_x, _y);
				// Moving onto a slider row or off the toolbar sets forcus to 10, so release does
				// nothing; moving onto another button makes release trigger that button instead.
				if (forcus < 0 || forcus == 5 || forcus == 6) {
					forcus = 10;
				}
				return true;
			}
			break;
		}
		}


        return false;
    }

	/**
	 * Four-column grid: row 0 gives 0..3 (finish, cancel, clear, undo as dispatched on release),
	 * row 1 gives 7, 8, 9 for the three edit modes and 4 for the settings toggle. Rows 2 and 3
	 * only exist while drawConfig is set and return 5 or 6 anywhere in the row; since those tests
	 * use strict >, _y exactly on 2 or 3 blocks returns -1.
	 */
	public int getForcus ( float _x, float _y){

		if (_x < 0 || _y < 0) {
			return -1;
		}

		// 基本は1ボタンあたり48*48

		// 横長ラインリストボタン
		if ( _x < 4*BLOCKSIZE && _y < 1*BLOCKSIZE){
			// Column index by truncation, e.g. _x of 1.5 blocks gives 1.
			return (int)(_x / BLOCKSIZE);
		}
		else if ( _x < 4*BLOCKSIZE && _y < 2*BLOCKSIZE){

			if ( _x < 1*BLOCKSIZE) {
				return 7;
			}
			else if ( _x < 2*BLOCKSIZE) {
				return 8;
			}
			else if ( _x < 3*BLOCKSIZE) {
				return 9;
			}
			else if ( _x < 4*BLOCKSIZE) {
				return 4;
			}
		}
		else if (drawConfig && _x < 4*BLOCKSIZE && _y < 3*BLOCKSIZE && _y > 2*BLOCKSIZE){
			return 5;
		}
		else if (drawConfig && _x < 4*BLOCKSIZE && _y < 4*BLOCKSIZE && _y > 3*BLOCKSIZE){
			return 6;
		}
		return -1;
	}

	/**
	 * Draws in the same translated grid that getForcus tests: the two button rows always, the
	 * slider rows only with drawConfig, then highlights for the active mode and the pressed
	 * button.
	 */
	@Override
	public void drawUI(Canvas canvas, Paint linePaint, Paint fillPaint) {

		canvas.save();
		canvas.translate(offsetX, offsetY);
			// --- ラインリスト
			fillPaint.setColor(0xCC000000);
			// 1ブロック目横長ボタン
			canvas.drawRect(0, 0, 4*BLOCKSIZE, 2*BLOCKSIZE, fillPaint);
			if (drawConfig) {
				canvas.drawRect(0, 2*BLOCKSIZE, 4*BLOCKSIZE, 4*BLOCKSIZE, fillPaint);
			}
			// Forcus
			fillPaint.setColor(0xCC888888);
			// Mode 0..2 maps to columns 0..2 of row 1, the same cells as buttons 7..9.
			canvas.drawRect(mEditMode*BLOCKSIZE, BLOCKSIZE, (mEditMode+1)*BLOCKSIZE, 2*BLOCKSIZE, fillPaint);

			if ( 0 <= forcus && forcus < 4) {
				canvas.drawRect(forcus*BLOCKSIZE, 0, (forcus+1)*BLOCKSIZE, 1*BLOCKSIZE, fillPaint);
			}
			if ( forcus == 4) {
				canvas.drawRect(3*BLOCKSIZE, 1*BLOCKSIZE, 4*BLOCKSIZE, 2*BLOCKSIZE, fillPaint);
			}

			// --- アイコン
			canvas.drawLine(0.2f*BLOCKSIZE, 0.5f*BLOCKSIZE,
					0.35f*BLOCKSIZE, 0.75f*BLOCKSIZE, linePaint);
			// Row 0 icons, left to right: a check mark, a cross, a bin and an undo arrow, matching
			// actions 0..3.
			canvas.drawLine(0.75f*BLOCKSIZE, 0.25f*BLOCKSIZE,
					0.35f*BLOCKSIZE, 0.75f*BLOCKSIZE, linePaint);
			canvas.drawLine(1.25f*BLOCKSIZE, 0.25f*BLOCKSIZE,
					1.75f*BLOCKSIZE, 0.75f*BLOCKSIZE, linePaint);
			canvas.drawLine(1.25f*BLOCKSIZE, 0.75f*BLOCKSIZE,
					1.75f*BLOCKSIZE, 0.25f*BLOCKSIZE, linePaint);
			// Three bars with knobs in column 3 of row 1 mark the settings toggle (forcus 4).
			canvas.drawLine(3.2f*BLOCKSIZE, 1.25f*BLOCKSIZE,
					3.8f*BLOCKSIZE, 1.25f*BLOCKSIZE, linePaint);
			canvas.drawLine(3.2f*BLOCKSIZE, 1.5f*BLOCKSIZE,
					3.8f*BLOCKSIZE, 1.5f*BLOCKSIZE, linePaint);
			canvas.drawLine(3.2f*BLOCKSIZE, 1.75f*BLOCKSIZE,
					3.8f*BLOCKSIZE, 1.75f*BLOCKSIZE, linePaint);
			canvas.drawCircle(3.65f*BLOCKSIZE, 1.25f*BLOCKSIZE, 4, linePaint);
			canvas.drawCircle(3.35f*BLOCKSIZE, 1.5f*BLOCKSIZE, 4, linePaint);
			canvas.drawCircle(3.65f*BLOCKSIZE, 1.75f*BLOCKSIZE, 4, linePaint);

			// Clear
			canvas.drawLine(2.325f*BLOCKSIZE, 0.35f*BLOCKSIZE,
					2.375f*BLOCKSIZE, 0.75f*BLOCKSIZE,linePaint);
			canvas.drawLine(2.675f*BLOCKSIZE, 0.35f*BLOCKSIZE,
					2.625f*BLOCKSIZE, 0.75f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.325f*BLOCKSIZE, 0.35f*BLOCKSIZE,
					2.675f*BLOCKSIZE, 0.35f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.375f*BLOCKSIZE, 0.75f*BLOCKSIZE,
					2.625f*BLOCKSIZE, 0.75f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.44f*BLOCKSIZE, 0.35f*BLOCKSIZE,
					2.44f*BLOCKSIZE, 0.75f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.56f*BLOCKSIZE, 0.35f*BLOCKSIZE,
					2.56f*BLOCKSIZE, 0.75f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.3f*BLOCKSIZE, 0.25f*BLOCKSIZE,
					2.7f*BLOCKSIZE, 0.25f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.4f*BLOCKSIZE, 0.25f*BLOCKSIZE - 3,
					2.6f*BLOCKSIZE, 0.25f*BLOCKSIZE - 3, linePaint);

			// Undo
			rectF.set(3.25f*BLOCKSIZE, 0.25f*BLOCKSIZE, 3.75f*BLOCKSIZE, 0.75f*BLOCKSIZE);
			canvas.drawArc(rectF, 225, 270, false, linePaint);
			canvas.drawLine(3.3f*BLOCKSIZE, 0.3f*BLOCKSIZE,
					3.45f*BLOCKSIZE, 0.4f*BLOCKSIZE, linePaint);
			canvas.drawLine(3.3f*BLOCKSIZE, 0.3f*BLOCKSIZE,
					3.35f*BLOCKSIZE, 0.15f*BLOCKSIZE, linePaint);

			// 移動モード
			canvas.drawLine(2.2f*BLOCKSIZE, 1.7f*BLOCKSIZE,
					2.6f*BLOCKSIZE, 1.7f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.2f*BLOCKSIZE, 1.7f*BLOCKSIZE,
					2.4f*BLOCKSIZE, 1.9f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.2f*BLOCKSIZE, 1.7f*BLOCKSIZE,
					2.4f*BLOCKSIZE, 1.5f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.4f*BLOCKSIZE, 1.3f*BLOCKSIZE,
					2.8f*BLOCKSIZE, 1.3f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.6f*BLOCKSIZE, 1.1f*BLOCKSIZE,
					2.8f*BLOCKSIZE, 1.3f*BLOCKSIZE, linePaint);
			canvas.drawLine(2.6f*BLOCKSIZE, 1.5f*BLOCKSIZE,
					2.8f*BLOCKSIZE, 1.3f*BLOCKSIZE, linePaint);

			// 追加モード
			canvas.drawLine(0.2f*BLOCKSIZE, 1.5f*BLOCKSIZE,
					0.8f*BLOCKSIZE, 1.5f*BLOCKSIZE, linePaint);
			canvas.drawLine(0.5f*BLOCKSIZE, 1.2f*BLOCKSIZE,
					0.5f*BLOCKSIZE, 1.8f*BLOCKSIZE, linePaint);

			// 削除モード
			canvas.drawLine(1.2f*BLOCKSIZE, 1.5f*BLOCKSIZE,
					1.8f*BLOCKSIZE, 1.5f*BLOCKSIZE, linePaint);

			// 設定バー
			if (drawConfig == true){
				canvas.drawLine(0.5f*BLOCKSIZE, 2.5f*BLOCKSIZE, 3.5f*BLOCKSIZE, 2.5f*BLOCKSIZE, linePaint);
				// Knob x inverts the slider mapping: 0.5 block + 3 blocks * value / 100; the knob
				// grows from radius 5 to 10 while dragged.
				canvas.drawCircle(0.5f*BLOCKSIZE+3.0f*BLOCKSIZE*0.01f*length_in, 2.5f*BLOCKSIZE, this.forcus == 5 ? 10: 5, linePaint);

				canvas.drawLine(0.5f*BLOCKSIZE, 3.5f*BLOCKSIZE, 3.5f*BLOCKSIZE, 3.5f*BLOCKSIZE, linePaint);
				canvas.drawCircle(0.5f*BLOCKSIZE+3.0f*BLOCKSIZE*0.01f*length_out, 3.5f*BLOCKSIZE, this.forcus == 6 ? 10: 5, linePaint);

				fillPaint.setColor(Color.WHITE);

				canvas.drawText(in, 10, 2.25f*BLOCKSIZE, fillPaint);
				canvas.drawText(out, 10, 3.25f*BLOCKSIZE, fillPaint);
				canvas.drawText(String.valueOf(length_in), (3.25f)*BLOCKSIZE, 2.25f*BLOCKSIZE, fillPaint);
				canvas.drawText(String.valueOf(length_out), (3.25f)*BLOCKSIZE, 3.25f*BLOCKSIZE, fillPaint);
			}

		canvas.restore();
	}

	@Override
	public void drawOffScreen(Bitmap back, int offx, int offy, float zoom) {
	}

	@Override
	public void finish() {
	}

    /**
     * Builds a cubic spline through the points parameterised by chord length: tangents d come from
     * a tridiagonal system, then each segment is sampled about every interpolate units. output is
     * cleared and refilled; false is returned only when output is null.
     */
    private static boolean SplineStream(final ArrayList<PointF> input, ArrayList<PointF> output, final int interpolate) {

    	if (output == null) {
    		return false;
    	}
        output.clear();

        int n = input.size() - 1;

        // Fewer than three points are copied unchanged, so two points give a straight line.
        if (n < 2) {
            output.addAll(input);
            return true;
        }

        double[] g = new double[n + 1];
        double[][] a = new double[n + 1][3];
        double[][] b = new double[n + 1][2];
        double[][] d = new double[n + 1][2];
        PointF s0;
        PointF s1;
        // kept drops any point within squared distance 10 of the last kept one, which keeps every
        // chord length g[i] above zero for the divisions below.
        PointF[] kept = new PointF[n + 1];
        kept[0] = input.get(0);
        PointF lastKept = kept[0]; // old;
        int j = 1;
        for (int i=1; i<=n; i++) {
            s0 = input.get(i);
            if ((s0.x - lastKept.x) * (s0.x - lastKept.x) + (s0.y - lastKept.y) * (s0.y - lastKept.y) > 10.0f) {
            	kept[j] = s0;
            	lastKept = kept[j];
                j++;
            }
        }
        n = j-1;
        // 近すぎる点を除いて1点しか残らない場合
        if (n < 1) {
            output.add(kept[0]);
            return true;
        }
        for (int i=0; i<n; i++) {
            s0 = kept[i];
            s1 = kept[i + 1];
            // g[i] is the chord length of segment i and also its parameter range.
            g[i] = Math.sqrt((s0.x - s1.x) * (s0.x - s1.x) + (s0.y - s1.y) * (s0.y - s1.y));
        }
        // End rows encode zero second derivative at both ends: 2*d0 + d1 = 3*(p1 - p0)/g0 halved
        // so the diagonal is 1, and d[n-1] + 2*d[n] = 3*(pn - pn-1)/g[n-1].
        a[0][0] = 0.0;
        a[0][1] = 1.0;
        a[0][2] = 0.5;
        b[0][0] = 3.0 / (2.0 * g[0]) * (kept[1].x - kept[0].x);
        b[0][1] = 3.0 / (2.0 * g[0]) * (kept[1].y - kept[0].y);
        a[n][0] = 1.0;
        a[n][1] = 2.0;
        a[n][2] = 0.0;
        b[n][0] = 3.0 / g[n - 1] * (kept[n].x - kept[n - 1].x);
        b[n][1] = 3.0 / g[n - 1] * (kept[n].y - kept[n - 1].y);
        // Interior rows make the second derivative continuous at kept[i]; a[i][0], a[i][1],
        // a[i][2] multiply d[i-1], d[i], d[i+1].
        for (int i=1; i<n; i++) {
            a[i][0] = g[i];
            a[i][1] = 2.0 * (g[i] + g[i - 1]);
            a[i][2] = g[i - 1];
            b[i][0] = 3.0 * ((g[i - 1] * g[i - 1]) * (kept[i + 1].x - kept[i].x) + (g[i] * g[i]) * (kept[i].x - kept[i - 1].x)) / (g[i] * g[i - 1]);
            b[i][1] = 3.0 * ((g[i - 1] * g[i - 1]) * (kept[i + 1].y - kept[i].y) + (g[i] * g[i]) * (kept[i].y - kept[i - 1].y)) / (g[i] * g[i - 1]);
        }
        // Forward elimination: each row is already normalised to diagonal 1, so df = 1 / a[i][0]
        // (never zero, since g[i] > 0 and the last row has 1) cancels the subdiagonal; then the
        // row is divided by its new diagonal.
        for (int i=1; i<=n; i++) {
            double df = a[i - 1][1] / a[i][0];
            a[i][0] = 0.0;
            a[i][1] = a[i][1] * df - a[i - 1][2];
            a[i][2] = a[i][2] * df;
            b[i][0] = b[i][0] * df - b[i - 1][0];
            b[i][1] = b[i][1] * df - b[i - 1][1];
            a[i][2] /= a[i][1];
            b[i][0] /= a[i][1];
            b[i][1] /= a[i][1];
            a[i][1] = 1.0;
        }
        // Back substitution on the now upper bidiagonal system: d[n] = b[n], then d[i-1] = b[i-1]
        // - a[i-1][2] * d[i].
        d[n][0] = b[n][0];
        d[n][1] = b[n][1];
        for (int i=n; i>0; i--) {
            d[i - 1][0] = b[i - 1][0] - a[i - 1][2] * d[i][0];
            d[i - 1][1] = b[i - 1][1] - a[i - 1][2] * d[i][1];
        }
        // Each segment is evaluated in power form p0 + p1*t + p2*t^2 + p3*t^3. This matches both
        // end points and both tangents at t = 0 and t = g[i].
        for (int i=0; i<n; i++) {
            double gi = g[i];
            double dx1 = (kept[i + 1].x - kept[i].x) * 3.0;
            double gi2 = gi * gi;
            float p0x = kept[i].x;
            double p1x = d[i][0];
            double p2x = dx1 / gi2 - (d[i + 1][0] + 2.0 * d[i][0]) / gi;
            double p3x = (kept[i + 1].x - kept[i].x) * -2.0 / (gi * gi * gi) + (d[i + 1][0] + d[i][0]) / gi2;
            float p0y = kept[i].y;
            double p1y = d[i][1];
            double p2y = (kept[i + 1].y - kept[i].y) * 3.0 / gi2 - (d[i + 1][1] + 2.0 * d[i][1]) / gi;
            double p3y = (kept[i + 1].y - kept[i].y) * -2.0 / (gi * gi * gi) + (d[i + 1][1] + d[i][1]) / gi2;
            // Samples per segment: with gi 25 and interpolate 10, count is 3 and t takes 0, 8.33,
            // 16.67. t = gi is skipped because the next segment starts there, and the final
            // endpoint is appended after the loop.
            int count = (int) (gi / interpolate) + 1;
            double t = 0.0;
            for (j=0; j<count; j++) {
                // Horner evaluation of p0 + p1*t + p2*t^2 + p3*t^3.
                float x = (float) (((p3x * t + p2x) * t + p1x) * t + p0x);
                float y = (float) (((p3y * t + p2y) * t + p1y) * t + p0y);
                output.add(new PointF(x, y));
                t += gi / count;
            }
        }

        output.add(new PointF(kept[n].x, kept[n].y));

        return true;
    }
}
