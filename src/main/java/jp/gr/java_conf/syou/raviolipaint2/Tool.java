/*
 * Base class for painting tools: it holds the string keys and style codes that tools use for their
 * settings, plus shared shape geometry for drag gestures. getPath turns a drag start point and the
 * current point into a rectangle, oval or line, and the Ctrl and Shift state read from the manager
 * changes the shape. getRegionPath maps region styles onto those path styles. drawFeedBack asks
 * the subclass for a preview outline through getFeedBack, maps it to screen space with the given
 * matrix and draws it. onTouchEvent and drawPath give default behaviour, and two nested interfaces
 * declare callbacks.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import java.util.HashMap;

public abstract class Tool{
	/**
	 * Starts true, and onCancel sets it to true again before calling the subclass hook, so a tool
	 * counts as cancelled until a subclass changes it.
	 */
	protected boolean cancelled = true;
	
	/**
	 * Region style codes for getRegionPath; only RECT and OVAL produce a shape there, while FREE
	 * and BUCKET leave the path as it was.
	 */
	protected static final int REGION_STYLE_RECT=0;
    protected static final int REGION_STYLE_OVAL=1;
    protected static final int REGION_STYLE_FREE=2;
    protected static final int REGION_STYLE_BUCKET=3;
	
    /**
     * Path style codes for getPath; DEFAULT, like any unknown code, leaves the path reset and
     * empty.
     */
    protected static final int PATH_STYLE_DEFAULT=0;
    protected static final int PATH_STYLE_LINE=1;
    protected static final int PATH_STYLE_RECT=2;
    protected static final int PATH_STYLE_OVAL=3;
	
    protected static final String PATH_STYLE = "path_style";
    protected static final String REGION_STYLE="region_style";
    
	protected static final String USE_BYTE_TIP = "use_byte_tip";
	protected static final String WIDTH = "width";
	protected static final String MIN_RADIUS = "min_radius";
	protected static final String PERSISTENCE = "persistence";
	
	protected static final String BLENDING = "blending";
	protected static final String BLEND_MODE = "blend_mode";
	protected static final String EXTERNAL_TIP_PATH = "external_tip_path";
	protected static final String INTERNAL_TIP_PATH = "internal_tip_path";
	protected static final String EXTERNAL_IMAGE_PATH = "external_image_path";
	
	protected static final String FILTER_ID = "filter_id";
	protected static final String FILTER_INDEX = "filter_index";
	
	protected static final String BUCKET_MODE = "bucket_mode";
	protected static final String THRSHLD = "thrshld";
	/**
	 * Public integer blend mode values, unlike the protected key strings around them.
	 */
	public static final int BRENDMODE_DEFAULT = 0;
	public static final int BRENDMODE_ERASER = 1;
	public static final int BRENDMODE_LOCK_ALPHA = 2;
	protected static final String FILL_MODE = "fill_mode";
	protected static final String COPY_MODE = "copy_mode";
	protected static final String LOCK_ALPHA = "lock_alpha";
	
	protected static final String STROKE_DASH = "stroke_dash";	
	protected static final String STROKE_JOIN = "stroke_join";
	protected static final String STROKE_CAP = "stroke_cap";
	protected static final String STROKE_MITER = "stroke_miter";
	protected static final String STROKE_DASH_SCALE = "stroke_dash_scale";
	
	protected static final String MIN_ALPHA = "min_alpha";
	protected static final String ALPHA = "alpha";
	protected static final String ALPHA_STOP = "alpha_stop";
	protected static final String DILUTION = "dilution";
	
	protected static final String INTERVAL = "interval";
	protected static final String ANTIALIAS = "antialias";
	protected static final String INCREMENTAL = "incremental";
	protected static final String PRESS_SIZE = "press_size";
	
	protected static final String TONE_TYPE = "tone_type";
	protected static final String TONE_SIZE = "tone_size";
	protected static final String TONE_ANGLE = "tone_angle";
	protected static final String TONE_ALPHA = "tone_alpha";
	protected static final String TONE_SUB_PIXELS = "tone_sub_pixels";
	protected static final String TONE_GRADIENT = "tone_gradient";
	
	protected static final String LOCK_ROTATE = "lock_rotate";
	protected static final String ANGLE = "angle";
	protected static final String JITTER_ROTATE = "jitter_rotate";
	protected static final String JITTER_ALPHA = "jitter_alpha";
	protected static final String JITTER_RADIUS = "jitter_radius";
	protected static final String EXPANTION = "expantion";
	protected static final String ROTATE = "rotate";
	protected static final String RADIUS = "radius";
	protected static final String GRADIENT ="gradient";	
	protected static final String SMOOTHING = "smoothing";
	protected static final String PRESS_DENS = "press_dens";	
	protected static final String SOFTNESS = "softness";
	protected static final String FLATTENING = "flattening";
	protected static final String REGION_OP = "region_op";
	protected static final String PRESS_GAMMA = "press_gamma";
	protected static final String JITTER = "jitter";
	
	protected static final String PRESS_MIN = "press_min";
	protected static final String PRESS_MAX = "press_max";
	
	protected static final String VIEWSTATE_CORE = "viewstate_core";
	protected static final String VIEWSTATE_JITTER = "viewstate_jitter";
	protected static final String VIEWSTATE_MIXER = "viewstate_mixer";
	protected static final String VIEWSTATE_TIP = "viewstate_tip";
	protected static final String VIEWSTATE_OPT = "viewstate_opt";
	
	protected static final String SIMULATE_START = "simulate_start";
	protected static final String SIMULATE_END = "simulate_end";
	protected static final String SIMULATE_PRESSURE = "simulate_pressure";
	
	/**
	 * Identifier given at construction and fixed for the life of the tool.
	 */
	protected final String _UUID_;
	/**
	 * getPath asks this for the Ctrl and Shift state on every call, so each shape update follows
	 * the keys held at that moment.
	 */
	protected final MainActivity.ToolManager manager;
	
	public Tool(MainActivity.ToolManager manager, String uuid){
		this.manager=manager;
		_UUID_ = uuid;
	}

	/**
	 * Default handler: it sets the first four entries of updatedPoints to zero, so the caller sees
	 * an empty updated area, and it reports the event as handled; the array must have at least
	 * four elements.
	 */
	public boolean onTouchEvent(MotionEvent event, Bitmap bmp, int[] updatedPoints){
		updatedPoints[0]=0;
		updatedPoints[1]=0;
		updatedPoints[2]=0;
		updatedPoints[3]=0;
		return true;
	}

	abstract HashMap<String, String> getConfig();

	abstract void getPanel(LinearLayout linearLayoutTool);

	/**
	 * The flag is set before the subclass cancel() runs, so cancel() already sees the tool as
	 * cancelled.
	 */
	public void onCancel() {
		cancelled = true;
		cancel();
	}

	abstract void cancel();

	/**
	 * The shared path is reset first so getFeedBack only has to add to it; when getFeedBack
	 * returns false, nothing is drawn. The path is transformed in place, so its coordinates are in
	 * screen space only after this call.
	 */
	public void drawFeedBack(Canvas canvas, Matrix matrix, Paint paint) {
		scaledPath.reset();
		if(getFeedBack(scaledPath)){
			scaledPath.transform(matrix);
			canvas.drawPath(scaledPath, paint);
		}
	}

	/**
	 * One Path shared by every drawFeedBack call; its contents are replaced each time.
	 */
	protected final Path scaledPath = new Path();
	
	abstract boolean getFeedBack(Path path);
	abstract void incrementWidth(boolean decrease);

	abstract void incrementAlpha(boolean decrease);
	
	public boolean drawBrushContour = false;
	
	/**
	 * Resets the path, then builds the shape from the two points. Ctrl with Shift is tested first,
	 * so it wins over either key alone.
	 */
	protected final void getPath(Path path,float touchStartX, float touchStartY, float touchX, float touchY,int pathStyle){
		path.reset();
		switch(pathStyle){
		case PATH_STYLE_RECT:{
			// d is the larger of the two axis extents; only the Ctrl+Shift and Shift branches use
			// it.
			float dxx = Math.abs(touchStartX-touchX);
			float dyy = Math.abs(touchStartY-touchY);
			float d = Math.max(dxx, dyy);
			if(manager.isCtrlPressed() && manager.isShiftPressed()){
				// Square centred on the start point with half-side d; start (10,10) and touch
				// (40,20) give d = 30 and a square from (-20,-20) to (40,40).
				path.addRect(touchStartX - d, touchStartY - d, touchStartX + d, touchStartY + d, Path.Direction.CW);
			}else if(manager.isCtrlPressed()){
				dxx = Math.abs(touchStartX-touchX);
				dyy = Math.abs(touchStartY-touchY);
				// Rectangle centred on the start point, with the drag mirrored on each axis;
				// (10,10) to (40,20) gives (-20,0) to (40,20).
				path.addRect(touchStartX - dxx, touchStartY - dyy, touchStartX + dxx, touchStartY + dyy, Path.Direction.CW);
			}else if(manager.isShiftPressed()){
				// Square of side d anchored at the start and grown toward the drag; (10,10) to
				// (40,20) gives (10,10) to (40,40). If the drag has no movement on one axis,
				// signum is 0 and that side has no length.
				path.addRect(Math.min(touchStartX, touchStartX + d*Math.signum(touchX-touchStartX)), Math.min(touchStartY, touchStartY + d*Math.signum(touchY-touchStartY)),
						Math.max(touchStartX, touchStartX + d*Math.signum(touchX-touchStartX)), Math.max(touchStartY, touchStartY + d*Math.signum(touchY-touchStartY)), Path.Direction.CW);
			}else{
				// min and max order the corners, so a drag in any direction gives a proper
				// rectangle.
				path.addRect(Math.min(touchStartX, touchX), Math.min(touchStartY, touchY),
						Math.max(touchStartX, touchX), Math.max(touchStartY, touchY), Path.Direction.CW);
			}
			break;
		}
		case PATH_STYLE_OVAL:{
			float distance = (float) Math.abs(Math.sqrt((touchX - touchStartX)*(touchX - touchStartX)
					+ (touchY - touchStartY)*(touchY - touchStartY)));
			if(manager.isCtrlPressed() && manager.isShiftPressed()){
				// Circle centred on the start point whose radius is the full drag length.
				path.addCircle(touchStartX, touchStartY, distance, Path.Direction.CW);
			}else if(manager.isCtrlPressed()){
				float dxx = Math.abs(touchStartX - touchX);
				float dyy = Math.abs(touchStartY - touchY);
				path.addOval(new RectF(touchStartX - dxx, touchStartY - dyy, touchStartX + dxx, touchStartY + dyy), Path.Direction.CW);
			}else if(manager.isShiftPressed()){
				// Radius and centre offset are both 0.3536 times the drag length; start (0,0) and
				// touch (30,40) give length 50, radius about 17.68 and centre (17.68,17.68).
				path.addCircle(touchStartX + Math.signum(touchX-touchStartX)*0.3536f*distance, 
						touchStartY+ Math.signum(touchY-touchStartY)*0.3536f*distance, 0.3536f*distance, Path.Direction.CW);
			}else{
				// Oval inside the rectangle spanned by the two points.
				path.addOval(new RectF(Math.min(touchStartX, touchX), Math.min(touchStartY, touchY),
						Math.max(touchStartX, touchX), Math.max(touchStartY, touchY)), Path.Direction.CW);
			}
			break;
		}
		case PATH_STYLE_LINE:{
			float endX = touchX; 
			float endY = touchY; 
			
			if(manager.isShiftPressed()){
				// 15度刻みに角度を固定する
				double d = Math.sqrt((touchStartX-endX)*(touchStartX-endX)+(touchStartY-endY)*(touchStartY-endY));
				double a = Math.atan2(endY - touchStartY, endX- touchStartX);
				double snappedAngle;
				final double unit = Math.PI / 12;
				snappedAngle = Math.round(a / unit) * unit;
				endX = touchStartX + (float) (d * Math.cos(snappedAngle));
				endY = touchStartY + (float) (d * Math.sin(snappedAngle));
			}
			// The line runs from the start point to the end point, which is snapped when Shift is
			// held.
			path.moveTo(touchStartX, touchStartY);
			path.lineTo(endX, endY);
			break;
		}
		case PATH_STYLE_DEFAULT:
			break;
		}
	}


	/**
	 * Styles other than RECT and OVAL neither reset nor change the path, so the caller's earlier
	 * contents remain.
	 */
	protected final void getRegionPath(final Path path,float touchStartX, float touchStartY, float touchX, float touchY,int style){
		switch(style){
		case REGION_STYLE_RECT:
			getPath(path,touchStartX,touchStartY,touchX, touchY, PATH_STYLE_RECT);
			break;
		case REGION_STYLE_OVAL:
			getPath(path,touchStartX,touchStartY,touchX, touchY, PATH_STYLE_OVAL);
			break;
		}
	}


	/**
	 * Default does nothing to the bitmap or updatedPoints and returns false.
	 */
	public boolean drawPath(Path path, int startLength, int endLength,
			Bitmap bitmap, int[] updatedPoints) {
		return false;
	}
	
	
	/**
	 * Declares two end overloads, one of which takes an area as left, top, right and bottom, plus
	 * begin and two int getters.
	 */
	public interface OnToolEventListener{
		public boolean end();
		public boolean begin();
		public boolean end(int left, int top, int right, int bottom);
		public int getColor();
		public int getSubColor();
	}


	
	public interface OnExpandedByteMapSelectedListener{
		/**
		 * The request codes 1, 2 and 4 are distinct single bits.
		 */
		public static final int SELECT_ASSET_TIP = 1;
		public static final int SELECT_EXTERNAL_TIP = 2;
		public static final int SELECT_EXTERNAL_BITMAP = 4;
		/**
		 * @param requestTypeCode 選択された項目の種類
		 * @param command 選択された項目に割り当てられたパス
		 * @param bmp 選択された項目に関連づけられたブラシ先端に使うビットマップ
		 * @param layout ツールパネルのコンテキスト
		 */
		public boolean onItemSelected(int requestTypeCode, String command, Bitmap bmp, LinearLayout layout);
	}

}
