/*
 * Lets the user build a cubic Bezier path from up to 100 anchor points, each carrying two control
 * handles, and hands it back to the parent screen. onPreTouchEvent runs first and claims touches
 * that land on a toolbar drawn by drawUI at a fixed offset. That toolbar finishes, cancels,
 * clears, undoes, picks one of three edit modes and shows two 0 to 100 sliders. Touches it does
 * not claim reach onPostTouchEvent, which adds, deletes, drags or translates points in mPtList
 * according to mEditMode. draw renders the handles and a sampled outline of the same points, and
 * getPath builds the result path from them.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.view.MotionEvent;

import java.util.ArrayList;

public class ScreenPathEditor extends Screen.ScreenPlugin {
	/**
	 * Position of the previous touch event; every onPostTouchEvent ends by storing the current
	 * position here, so drag deltas are measured per event, not per gesture.
	 */
	private float ox, oy; 
	/**
	 * Cap on anchors; further taps in add mode are ignored once it is reached.
	 */
	private final int MAX_POINT_SIZE = 100; 
	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Path path = new Path();
	/**
	 * PathMeasure and the two-float buffers below are reused by draw to sample the outline without
	 * allocating on each frame.
	 */
	private PathMeasure measure = new PathMeasure();
	private float[] pt1 = new float[2];
	private float[] pt2 = new float[2];
	/**
	 * Slider values kept in 0..100 and passed to the parent together with the path on finish.
	 */
	public int length_in = 0;
	public int length_out = 0;
	/**
	 * Whether the two slider rows below the toolbar are shown and can be hit.
	 */
	public boolean drawConfig = false;
	/**
	 * True only between an add-mode ACTION_DOWN that appended a point and the end of that gesture,
	 * so onCancel can drop the point just added.
	 */
	private boolean canRoll = false;
	private ArrayList<PointT> mPtList = new ArrayList<PointT>();
	public final float RADIUS;
	/**
	 * Side length of one toolbar cell; the toolbar is 4 cells wide and 2 tall, or 4 tall with the
	 * config rows.
	 */
	public final float BLOCKSIZE;
	private final String in;
	private final String out;
	/**
	 * 0 adds or drags, 1 deletes, 2 translates.
	 */
	private int mEditMode = 0;
	/**
	 * Toolbar cell under the finger: -1 none, 0 finish, 1 cancel, 2 clear, 3 undo, 4 config
	 * toggle, 5 and 6 sliders, 7 to 9 edit modes, 10 a press that slid off its cell.
	 */
	public int forcus = -1;
	RectF rectF = new RectF();
	/**
	 * Point grabbed by the current gesture, or -1.
	 */
	private int mIndex = -1;
	/**
	 * While true, ACTION_MOVE in onPostTouchEvent is ignored; only ACTION_DOWN sets it false.
	 */
	private boolean canceled = true;

	public ScreenPathEditor(Screen parent) {
		super(parent);
		Context context = parent.getContext();
		RADIUS = Util.convertDpToPixelInt( 16f, context );
		BLOCKSIZE = Util.convertDpToPixelInt( 48f, context );
		in = context.getString( R.string.length_enter );
    	out = context.getString( R.string.length_without );
		paint.setStyle( Paint.Style.STROKE );
		paint.setStrokeWidth(2f);
		// Toolbar origin in view pixels; onPreTouchEvent subtracts it and drawUI translates by it,
		// so both must change together.
		offsetX = Util.convertDpToPixelInt( 72f, parent.getContext() );
		offsetY = Util.convertDpToPixelInt( 4f, parent.getContext() );
	}
	
	public void setEditMode(int mode) {
		// Out-of-range modes fall back to add mode.
		if (mode < 0 || mode > 2)mode = 0;
		mEditMode = mode;
	}

	/**
	 * Removes the most recently appended point, not the latest edit.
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
	 * Builds the output path in the coordinates the points are stored in; fewer than two points
	 * gives an empty path. Segment i runs from point i-1 to point i using the outgoing handle
	 * (control 2) of the first and the incoming handle (control 1) of the second.
	 */
	public Path getPath() {
		Path path = new Path();
		if (mPtList.size() > 1) {
			PointT pt = mPtList.get(0);
			path.moveTo(pt.x, pt.y);
			for (int i = 1; i < mPtList.size(); ++i) {
				PointT s = mPtList.get(i - 1);
				PointT e = mPtList.get(i);
				path.cubicTo(s.control_x2, s.control_y2, e.control_x1, e.control_y1,
						e.x, e.y);
			}
		}
		return path;
	}
	
	private int offsetX;
	private int offsetY;
	
	/**
	 * Returns true when the touch belongs to the toolbar. A button acts only on release: a press
	 * records its cell, moving re-tests the cell, and the release runs the recorded action.
	 */
	@Override
	public boolean onPreTouchEvent( MotionEvent me ) {
		boolean ret = false;
		float x = me.getX();
		float y = me.getY();
		float nx = x - offsetX;
		float ny = y - offsetY;
		switch (me.getAction()) {
		case MotionEvent.ACTION_DOWN:
			forcus = getForcus(nx, ny);
			if( forcus >=0 ) ret = true;
			break;
		case MotionEvent.ACTION_MOVE:
			if( forcus == 5 ){
				// Maps x along the slider track, which starts half a cell in and spans three
				// cells, to 0..100. With BLOCKSIZE 96, nx 192 gives diff 144, and 144 / 288 * 100
				// = 50.
				float diff = nx - BLOCKSIZE * 0.5f;
				length_in = diff > 0f ? (int)((diff) / (BLOCKSIZE * 3f) * 100f ) : 0;
				length_in = Util.limit(length_in, 0, 100 );
				ret = true;
			} else if( forcus == 6 ){
				float diff = nx - BLOCKSIZE * 0.5f;
				length_out = diff > 0f ? (int)((diff) / (BLOCKSIZE * 3f) * 100f ) : 0;
				length_out = Util.limit(length_out, 0, 100 );
				ret = true;
			} else if( forcus >=0 ){
				forcus = getForcus(nx, ny);
				// Sliding onto a slider row or off the toolbar turns the press into 10, which the
				// release switch ignores, so the gesture is still consumed but triggers nothing.
				if( forcus == 5 || forcus == 6 || forcus < 0 ) forcus = 10;
				ret = true;
			}
			break;
		case MotionEvent.ACTION_UP:
			if( forcus >= 0 ){
				switch( forcus ){
				case 0:
					parent.onFinishEditPath(getPath(), length_in, length_out);
					break;
				case 1:
					parent.onCancelEditPath();
					break;
				case 2:
					clear();
					break;
				case 3:
					undo();
					break;
				case 4:
					drawConfig = !drawConfig;
					break;
				case 7:
					setEditMode(0);
					break;
				case 8:
					setEditMode(1);
					break;
				case 9:
					setEditMode(2);
					break;
				default:
				}
				// Reset on every claimed release so the highlight drawn by drawUI disappears.
				forcus = -1;
				parent.invalidate();
				ret = true;
			}
			break;
		}
		return ret;
	}

	/**
	 * Draws each anchor as a circle and each handle as a square joined to its anchor, mapping
	 * stored coordinates through zoom, offset and viewScale, and builds the screen-space path
	 * along the way. Every shape is drawn twice, white at 2 px under a black or blue 1 px stroke,
	 * so it shows against both light and dark pixels.
	 */
	@Override
	public void draw( Canvas canvas, int offx, int offy, float zoom, float viewScale ){
    	path.reset();
		if ( mPtList.size() > 0 ) {
			PointT pt = mPtList.get(0);
			// The first anchor has no incoming segment, so its handles are drawn here, outside the
			// loop.
			path.moveTo( ( pt.x * zoom + offx ) * viewScale, ( pt.y * zoom + offy ) * viewScale );
			float sx = ( pt.x * zoom + offx ) * viewScale;
			float sy = ( pt.y * zoom + offy ) * viewScale;
			float s1x = ( pt.control_x2 * zoom + offx ) * viewScale;
			float s1y = ( pt.control_y2 * zoom + offy ) * viewScale;
			float s2x = ( pt.control_x1 * zoom + offx ) * viewScale;
			float s2y = ( pt.control_y1 * zoom + offy ) * viewScale;
			paint.setColor( Color.WHITE );
			paint.setStrokeWidth(2f);
			canvas.drawCircle( ( pt.x * zoom + offx ) * viewScale, ( pt.y * zoom + offy ) * viewScale, RADIUS, paint );
			canvas.drawLine( s2x, s2y, sx, sy, paint );
			canvas.drawLine( s1x, s1y, sx, sy, paint );
			canvas.drawRect( s2x - RADIUS, s2y - RADIUS, s2x + RADIUS, s2y + RADIUS, paint );
			canvas.drawRect( s1x - RADIUS, s1y - RADIUS, s1x + RADIUS, s1y + RADIUS, paint );
			paint.setColor( Color.BLACK );
			paint.setStrokeWidth(1f);
			canvas.drawCircle( ( pt.x * zoom + offx ) * viewScale, ( pt.y * zoom + offy ) * viewScale, RADIUS, paint );
			paint.setColor( Color.BLUE );
			canvas.drawLine( s2x, s2y, sx, sy, paint );
			canvas.drawLine( s1x, s1y, sx, sy, paint );
			canvas.drawRect( s2x - RADIUS, s2y - RADIUS, s2x + RADIUS, s2y + RADIUS, paint );
			canvas.drawRect( s1x - RADIUS, s1y - RADIUS, s1x + RADIUS, s1y + RADIUS, paint );
			for (int i = 1; i < mPtList.size(); ++i) {
				PointT s = mPtList.get(i - 1);
				PointT e = mPtList.get(i);
				float s_x = s.x;
				float s_y = s.y;
				float ex = ( e.x * zoom + offx ) * viewScale;
				float ey = ( e.y * zoom + offy ) * viewScale;
				s1x = ( s.control_x2 * zoom + offx ) * viewScale;
				s1y = ( s.control_y2 * zoom + offy ) * viewScale;
				s2x = ( e.control_x1 * zoom + offx ) * viewScale;
				s2y = ( e.control_y1 * zoom + offy ) * viewScale;
				// Segment from the previous point's control 2 to this point's control 1, matching
				// getPath.
				path.cubicTo( s1x, s1y, s2x, s2y, ex, ey);
				s1x = ( e.control_x2 * zoom + offx ) * viewScale;
				s1y = ( e.control_y2 * zoom + offy ) * viewScale;
				paint.setColor( Color.WHITE );
				paint.setStrokeWidth(2f);
				canvas.drawCircle( ex, ey, RADIUS, paint );
				canvas.drawLine( s1x, s1y, ex, ey, paint );
				canvas.drawLine( ex, ey, s2x, s2y, paint );
				canvas.drawRect( s1x - RADIUS, s1y - RADIUS, s1x + RADIUS, s1y + RADIUS, paint );
				canvas.drawRect( s2x - RADIUS, s2y - RADIUS, s2x + RADIUS, s2y + RADIUS, paint );
				paint.setColor( Color.BLACK );
				paint.setStrokeWidth(1f);
				canvas.drawCircle( ex, ey, RADIUS, paint );
				paint.setColor( Color.BLUE );
				paint.setStrokeWidth(1f);
				canvas.drawLine( s1x, s1y, ex, ey, paint );
				canvas.drawLine( ex, ey, s2x, s2y, paint );
				canvas.drawRect( s1x - RADIUS, s1y - RADIUS, s1x + RADIUS, s1y + RADIUS, paint );
				canvas.drawRect( s2x - RADIUS, s2y - RADIUS, s2x + RADIUS, s2y + RADIUS, paint );
			}
			measure.setPath(path, false);
			float len = measure.getLength();
			int cnvWidth = canvas.getWidth();
			int cnvHeight = canvas.getHeight();
			// The outline is sampled every 10 px of path length and drawn as straight pieces, with
			// the last piece clamped to the path end. Only pieces whose bounding box overlaps the
			// canvas are drawn, so long offscreen stretches cost no draw calls.
			for (float len0 = 0; len0 < len; len0 += 10f) {
				measure.getPosTan( len0, pt1, null );
				measure.getPosTan( Math.min( len0 + 10f, len ), pt2, null );
				if (0 <= Math.max(pt1[0], pt2[0]) && Math.min(pt1[0], pt2[0]) < cnvWidth
						&& 0 <= Math.max(pt1[1], pt2[1]) && Math.min(pt1[1], pt2[1]) < cnvHeight) {
					paint.setColor( Color.WHITE );
					paint.setStrokeWidth(2f);
					canvas.drawLine( pt1[0], pt1[1], pt2[0], pt2[1], paint );
					paint.setColor( Color.BLACK );
					paint.setStrokeWidth(1f);
					canvas.drawLine( pt1[0], pt1[1], pt2[0], pt2[1], paint );
				}
			}
			// Drops the measure's reference to the path until the next frame.
			measure.setPath(null, false);
		}
	}
	
	@Override
	public void drawUI( Canvas canvas, Paint linePaint, Paint fillPaint ) {
		canvas.save();
		canvas.translate( offsetX, offsetY );
		fillPaint.setColor( 0xcc000000 );
		canvas.drawRect( 0f, 0f, BLOCKSIZE * 4f, BLOCKSIZE * 2f, fillPaint );
		if( drawConfig ) canvas.drawRect( 0f, BLOCKSIZE * 2f, BLOCKSIZE * 4f, BLOCKSIZE * 4f, fillPaint );
		fillPaint.setColor( 0xcc888888 );
		canvas.drawRect( 
				BLOCKSIZE * mEditMode, BLOCKSIZE, 
				BLOCKSIZE * (mEditMode + 1) , BLOCKSIZE * 2f, fillPaint );
		if( forcus >= 0 && forcus < 4 ){
			canvas.drawRect( BLOCKSIZE * forcus, 0f, BLOCKSIZE * (forcus + 1), BLOCKSIZE, fillPaint );
		}
		if( forcus == 4 )
			canvas.drawRect( BLOCKSIZE * 3f, BLOCKSIZE, BLOCKSIZE * 4f, BLOCKSIZE * 2f, fillPaint );

		// Icons follow, one per cell, placed at fractions of BLOCKSIZE within the cell.
		canvas.drawLine( BLOCKSIZE * 0.2f, BLOCKSIZE * 0.5f, BLOCKSIZE * 0.35f, BLOCKSIZE * 0.75f, linePaint );
		canvas.drawLine( BLOCKSIZE * 0.75f, BLOCKSIZE * 0.25f, BLOCKSIZE * 0.35f, BLOCKSIZE * 0.75f, linePaint );
		canvas.drawLine( BLOCKSIZE * 1.25f, BLOCKSIZE * 0.25f, BLOCKSIZE * 1.75f, BLOCKSIZE * 0.75f, linePaint );
		canvas.drawLine( BLOCKSIZE * 1.25f, BLOCKSIZE * 0.75f, BLOCKSIZE * 1.75f, BLOCKSIZE * 0.25f, linePaint );
		
		canvas.drawLine( BLOCKSIZE * (3.2f), BLOCKSIZE * (1.25f), BLOCKSIZE * (3.8f), BLOCKSIZE * (1.25f), linePaint );
		canvas.drawLine( BLOCKSIZE * (3.2f), BLOCKSIZE * (1.5f), BLOCKSIZE * (3.8f), BLOCKSIZE * (1.5f), linePaint );
		canvas.drawLine( BLOCKSIZE * (3.2f), BLOCKSIZE * (1.75f), BLOCKSIZE * (3.8f), BLOCKSIZE * (1.75f), linePaint );
		canvas.drawCircle( BLOCKSIZE * 3.65f, BLOCKSIZE * (1.25f), 4f, linePaint );
		canvas.drawCircle( BLOCKSIZE * 3.35f, BLOCKSIZE * (1.5f), 4f, linePaint );
		canvas.drawCircle( BLOCKSIZE * 3.65f, BLOCKSIZE * (1.75f), 4f, linePaint );

		canvas.drawLine( BLOCKSIZE * 2.325f, BLOCKSIZE * 0.35f, BLOCKSIZE * 2.375f, BLOCKSIZE * 0.75f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.675f, BLOCKSIZE * 0.35f, BLOCKSIZE * 2.625f, BLOCKSIZE * 0.75f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.325f, BLOCKSIZE * 0.35f, BLOCKSIZE * 2.675f, BLOCKSIZE * 0.35f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.375f, BLOCKSIZE * 0.75f, BLOCKSIZE * 2.625f, BLOCKSIZE * 0.75f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.44f, BLOCKSIZE * 0.35f, BLOCKSIZE * 2.44f, BLOCKSIZE * 0.75f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.56f, BLOCKSIZE * 0.35f, BLOCKSIZE * 2.56f, BLOCKSIZE * 0.75f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.3f, BLOCKSIZE * 0.25f, BLOCKSIZE * 2.7f, BLOCKSIZE * 0.25f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.4f, BLOCKSIZE * 0.25f - 3f, BLOCKSIZE * 2.6f, BLOCKSIZE * 0.25f - 3f, linePaint );
		rectF.set( BLOCKSIZE * 3.25f, BLOCKSIZE * 0.25f, BLOCKSIZE * 3.75f, BLOCKSIZE * 0.75f );
		canvas.drawArc( rectF, 225f, 270f, false, linePaint );
		canvas.drawLine( BLOCKSIZE * 3.3f, BLOCKSIZE * 0.3f, BLOCKSIZE * 3.45f, BLOCKSIZE * 0.4f, linePaint );
		canvas.drawLine( BLOCKSIZE * 3.3f, BLOCKSIZE * 0.3f, BLOCKSIZE * 3.35f, BLOCKSIZE * 0.15f, linePaint );

		canvas.drawLine( BLOCKSIZE * 2.2f, BLOCKSIZE * 1.7f, BLOCKSIZE * 2.6f, BLOCKSIZE * 1.7f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.2f, BLOCKSIZE * 1.7f, BLOCKSIZE * 2.4f, BLOCKSIZE * 1.9f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.2f, BLOCKSIZE * 1.7f, BLOCKSIZE * 2.4f, BLOCKSIZE * 1.5f, linePaint );
		canvas.drawLine( BLOCKSIZE * 2.4f, BLOCKSIZE * (1.3f), BLOCKSIZE * 2.8f, BLOCKSIZE * (1.3f), linePaint );
		canvas.drawLine( BLOCKSIZE * 2.6f, BLOCKSIZE * 1.1f, BLOCKSIZE * 2.8f, BLOCKSIZE * (1.3f), linePaint );
		canvas.drawLine( BLOCKSIZE * 2.6f, BLOCKSIZE * (1.5f), BLOCKSIZE * 2.8f, BLOCKSIZE * (1.3f), linePaint );
		
		canvas.drawLine( BLOCKSIZE * 0.2f, BLOCKSIZE * 1.5f, BLOCKSIZE * 0.8f, BLOCKSIZE * 1.5f, linePaint );
		canvas.drawLine( BLOCKSIZE * 0.5f, BLOCKSIZE * 1.2f, BLOCKSIZE * 0.5f, BLOCKSIZE * 1.8f, linePaint );
		canvas.drawLine( BLOCKSIZE * 1.2f, BLOCKSIZE * 1.5f, BLOCKSIZE * 1.8f, BLOCKSIZE * 1.5f, linePaint );
		
		if( drawConfig ){
			canvas.drawLine( BLOCKSIZE * 0.5f, BLOCKSIZE * 2.5f, BLOCKSIZE * 3.5f, BLOCKSIZE * 2.5f, linePaint );
			// Knob position inverts the mapping in onPreTouchEvent, so a value of 50 sits at 0.5 +
			// 1.5 cells; the knob doubles in radius while it is dragged.
			canvas.drawCircle( BLOCKSIZE * 0.5f + BLOCKSIZE * 3f * 0.01f * length_in, BLOCKSIZE * 2.5f, forcus == 5 ? 10f : 5f, linePaint );
			canvas.drawLine( BLOCKSIZE * 0.5f, BLOCKSIZE * 3.5f, BLOCKSIZE * 3.5f, BLOCKSIZE * 3.5f, linePaint );
			canvas.drawCircle( BLOCKSIZE * 0.5f + BLOCKSIZE * 3f * 0.01f * length_out, BLOCKSIZE * 3.5f, forcus == 6 ? 10f : 5f, linePaint );
			fillPaint.setColor( Color.WHITE );
			canvas.drawText( in, 10f, BLOCKSIZE * 2.25f, fillPaint );
			canvas.drawText( out, 10f, BLOCKSIZE * 3.25f, fillPaint );
			canvas.drawText( String.valueOf( length_in ), BLOCKSIZE * 3.25f, BLOCKSIZE * 2.25f, fillPaint );
			canvas.drawText( String.valueOf( length_out ), BLOCKSIZE * 3.25f, BLOCKSIZE * 3.25f, fillPaint );
		}
		canvas.restore();
	}
	
	/**
	 * Maps a toolbar-relative point to a cell code as listed for forcus. Row 0 uses the column
	 * index directly, so columns 0..3 become codes 0..3. Slider rows answer only while drawConfig
	 * is set, and anything outside the toolbar gives -1.
	 */
	public int getForcus( float x, float y ){
		if( x < 0f || y < 0f ) return -1;
		int ret = -1;
		if( x < BLOCKSIZE * 4f && y < BLOCKSIZE ){
			ret = (int)(x / BLOCKSIZE);
		}else if( x < BLOCKSIZE * 4f && y < BLOCKSIZE * 2f ){
			if( x < BLOCKSIZE ) ret = 7;
			else if( x < BLOCKSIZE * 2f ) ret = 8;
			else if( x < BLOCKSIZE * 3f ) ret = 9;
			else if( x < BLOCKSIZE * 4f ) ret = 4;
		}else if( drawConfig && x < BLOCKSIZE * 4f && y < BLOCKSIZE * 3f && y > BLOCKSIZE * 2f ){
			ret = 5;
		}else if( drawConfig && x < BLOCKSIZE * 4f && y < BLOCKSIZE * 4f && y > BLOCKSIZE * 3f ){
			ret = 6;
		}
		return ret;
	}

	@Override
	public void finish() {
	}
	
	/**
	 * Removes a point added by the current gesture, then blocks further moves until the next
	 * ACTION_DOWN.
	 */
	@Override
	public void onCancel(){
		if (canRoll) {
			if (mPtList.size() > 0) {
				mPtList.remove(mPtList.size() - 1);
				mIndex = -1;
			}
		}
		canceled = true;
		canRoll = false;
	}

	@Override
	public void drawOffScreen(Bitmap bmp, int offx, int offy, float zoom) {
		
	}

	/**
	 * Edits the points for touches the toolbar did not claim. ACTION_DOWN hit-tests with a
	 * tolerance of RADIUS divided by scale, so the grab area keeps its on-screen size at any zoom.
	 */
	@Override
	public void onPostTouchEvent(MotionEvent event, float scale) {
		int action = event.getAction();
		final float x = event.getX();
		final float y = event.getY();
		switch (action) {
		case MotionEvent.ACTION_DOWN:
			canceled = false;
			ox = x;
			oy = y;
			mIndex = getIndex(x, y, RADIUS * 1f / scale);
			switch (mEditMode) {
			case 0:
				if (mIndex == -1) {
					if (mPtList.size() < MAX_POINT_SIZE) {
						// A new point starts with both handles on it. Its PointT.index is 3, so
						// dragging in this same gesture pulls the handles out symmetrically.
						mPtList.add(new PointT(x, y, x, y, x, y));
						mIndex = mPtList.size() - 1;
						canRoll = true; /* when user cancel, remove last point */
					}
				}
				ox = x;
				oy = y;
				break;
			case 1:  /* delete mode */
				if (0 <= mIndex && mIndex < mPtList.size()) {
					// Deleting clears mIndex, so moves in the rest of this gesture change nothing.
					mPtList.remove(mIndex);
					mIndex = -1;
				}
				ox = x;
				oy = y;
				break;
			case 2:  /* parallel translation mode */
				ox = x;
				oy = y;
				break;
			default:
				mIndex = -1;
				ox = x;
				oy = y;
				break;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (!canceled)
			if (mEditMode == 2) {
				if (0 <= mIndex && mIndex < mPtList.size()) {
					mPtList.get(mIndex).translate(x - ox, y - oy);
				} else {
					for (PointT p : mPtList) {
						p.translate(x - ox, y - oy);
					}
				}
			} else {
				if (0 <= mIndex && mIndex < mPtList.size()) {
					mPtList.get(mIndex).set(x, y);
				}
			}
			break;
		case MotionEvent.ACTION_UP:
			mIndex = -1;
			canceled = true;
			canRoll = false;
			break;
		}
		/* here, reset last pos */
		ox = x;
		oy = y;
	}

	/**
	 * Returns the first point in list order whose anchor or handles lie within tolerance. As a
	 * side effect, hitTest records on each tested point which part was hit, and later set() calls
	 * rely on that.
	 */
	private int getIndex(float px, float py, float tolerance) {
		for (int i = 0; i < mPtList.size(); ++i) {
			if (mPtList.get(i).hitTest(px, py, tolerance)) return i;
		}
		return -1;
	}

	/**
	 * One anchor with an incoming handle (control 1) and an outgoing handle (control 2). index
	 * chooses what set() moves: 0 the anchor, 1 or 2 a handle, 3 both handles mirrored, -1
	 * nothing.
	 */
	private static class PointT {
		float x;
		float y;
		float control_x1;
		float control_y1;
		float control_x2;
		float control_y2;
		int index = 3;
		
		public PointT(float x, float y, float cx1, float cy1, float cx2, float cy2) {
			this.x = x;
			this.y = y;
			control_x1 = cx1;
			control_y1 = cy1;
			control_x2 = cx2;
			control_y2 = cy2;
		}

		public void set(float x, float y) {
			switch (index) {
			case 0: /* end point */
				// Moving the anchor shifts both handles by the same delta, so the curve's shape
				// around it is kept.
				control_x1 += x - this.x; control_y1 += y - this.y;
				control_x2 += x - this.x; control_y2 += y - this.y;
				this.x = x; this.y = y;
				break;
			case 1: /* control point 1 */
				this.control_x1 = x; this.control_y1 = y;
				break;
			case 2: /* control point 2 */
				this.control_x2 = x; this.control_y2 = y;
				break;
			case 3: /* extend control points symmetrically around the end point */
				// Example: with the anchor at (100,100) and the finger at (130,110), the offset is
				// (30,10), so control 2 becomes (130,110) and control 1 becomes (70,90).
				float px = x - this.x;
				float py = y - this.y;
				this.control_x1 = this.x - px; this.control_y1 = this.y - py;
				this.control_x2 = this.x + px; this.control_y2 = this.y + py;
				break;
			default:
			}
		}

		public void translate(float dx, float dy) {
			this.x += dx; this.y += dy;
			this.control_x1 += dx; this.control_y1 += dy;
			this.control_x2 += dx; this.control_y2 += dy;
		}

		/**
		 * Checks squares of half-width tolerance around control 1, control 2 and the anchor, in
		 * that order, so a handle lying on its anchor wins over the anchor; a miss sets index to
		 * -1.
		 */
		public boolean hitTest(float px, float py, float tolerance) {
			this.index = -1;
			if (Math.abs(px - control_x1) <= tolerance
				&& Math.abs(py - control_y1) <= tolerance) {
				this.index = 1;
			} else if (Math.abs(px - control_x2) <= tolerance
					&& Math.abs(py - control_y2) <= tolerance) {
				this.index = 2;
			} else if (Math.abs(px - x) <= tolerance
					&& Math.abs(py - y) <= tolerance) {
				this.index = 0;
			}
			return (this.index != -1);
		}
	}
}
