/*
 * A drawing view that keeps an off-screen ARGB bitmap sized to the view divided by a canvas scale
 * of 1, 2 or 4, taken from preferences, and blits it back scaled up. Single touches go either to
 * the listener in canvas pixels or, when a plugin is active, to that plugin in picture
 * coordinates. Multi-touch goes to a ScaleGestureDetector whose callbacks drive the listener's
 * setScale, setX and setY. resume() must run before the bitmap exists, and pause() recycles it. A
 * horizontal flip mirrors both the drawing and the incoming touch coordinates.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

public class Screen extends View{

	/**
	 * At most one plugin is active, held in mPlugin. It is drawn after the cached bitmap, and
	 * drawOffScreen paints into the bitmap after each forceUpdate erase. When onPreTouchEvent
	 * returns true, the event stays in view coordinates and onPostTouchEvent is skipped.
	 */
	public abstract static class ScreenPlugin{
		protected Screen parent;

		public ScreenPlugin(Screen parent){
			this.parent = parent;
		}
		public abstract void drawUI(Canvas canvas, Paint linePaint, Paint fillPaint);
		public abstract void draw(Canvas canvas, int x, int y, float _scale, float viewScale);
		public abstract void drawOffScreen(Bitmap bmp, int x, int y, float _scale);
		public abstract boolean onPreTouchEvent(MotionEvent event);
		public abstract void onPostTouchEvent(MotionEvent event, float scale);
		public abstract void onCancel();
		public abstract void finish();
	}

	/**
	 * The setScale, setX and setY results are treated by the pinch code as the values actually
	 * applied, which may differ from the values requested.
	 */
	public static interface OnScreenEventListener{
		int getColor();
		void onTouchEvent(MotionEvent event, Bitmap offScreenBitmap, int cW, int cH);
		void onPickColor(int color);
		void drawPath(Path path, int lengthIn, int lengthOut, Bitmap offScreenBitmap, int cW, int cH);
		void onCancel(boolean pictureOnly);
		void drawPlugin(Drawer drawer);
		void forceUpdate(Bitmap offScreenBitmap, int cW, int cH);
		void drawFeedBack(Canvas canvas, Matrix matrix, Paint paint);
		float getScale();
		int getX();
		int getY();
		float setScale(float _scale, int cW, int cH);
		int setX(int x, int cW, int cH);
		int setY(int y, int cW, int cH);
		boolean getBounds(Rect bounds, int cW, int cH);
	}

	private ScreenPlugin mPlugin = null;
	private boolean flip = false;
	/**
	 * True between onScaleBegin and onScaleEnd; during that time onDraw stretches the cached
	 * bitmap instead of drawing the listener's feedback.
	 */
	private boolean onScale = false;
	/**
	 * cx and cy are the pinch focus at gesture start in canvas pixels; ccx and ccy are the current
	 * focus, corrected by the listener's applied offset.
	 */
	private float cx, cy, ccx, ccy;
	/**
	 * The newScale/ordScale ratio is how far the cached bitmap is stretched during a pinch.
	 */
	private float ordScale = 1.0f;
	private float newScale = 1.0f;
    private Paint paint = new Paint();
    private Paint fill = new Paint();
    private Paint background = new Paint();
    /**
     * Canvas size in bitmap pixels; for example, a 1081-pixel-wide view at scale 2 gives
     * ceil(540.5) = 541.
     */
    private int cH = 0;
    private int cW = 0;
    private OnScreenEventListener listener;
    private Bitmap offScreenBitmap = null;
    /**
     * Starts true so that the first resume() allocates the bitmap.
     */
    private boolean paused = true;
    private int x, y;
    private Rect srcRect = new Rect(), dstRect = new Rect();
    private FrameRate framerate = new FrameRate();
    protected boolean isShiftPressed = false;
    protected boolean isCtrlPressed = false;
    protected boolean isAltPressed = false;
    private Matrix matrix = new Matrix();
    /**
     * Scratch rectangle reused for the listener's bounds, the pinch destination and text bounds,
     * so it holds nothing between calls.
     */
    private Rect sketchB = new Rect();
    private float s = 1.0f;
    private ScaleGestureDetector _gestureDetector;

	public Screen(Context context, AttributeSet attrs){
		super(context, attrs);
		_gestureDetector = new ScaleGestureDetector(context, _simpleListener);

		paint.setTextSize(32.0f);
		paint.setStyle(Paint.Style.STROKE);

		int scaleSetting;
		boolean drawBackground;
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this.getContext());
		if(pref != null){
			
			// Preference "1" gives scale 2, "2" gives scale 4, and any other value gives 1.
			scaleSetting = Util.parseInt(pref.getString("prefs_screen_scale", "0"), 0);;
			switch(scaleSetting){
			case 2:
				this._CANVAS_SCALE_ = 4.0f;
				break;
			case 1:
				this._CANVAS_SCALE_ = 2.0f;
				break;
			default:
				this._CANVAS_SCALE_ = 1.0f;
				break;
			}
			this._CANVAS_SCALE_REVERCE_ = 1.0f / this._CANVAS_SCALE_;

			showFrameRate = pref.getBoolean("prefs_show_fps", false);
			drawBackground = pref.getBoolean("prefs_background", true);
		}else{
			this._CANVAS_SCALE_ = 1.0f;
			this._CANVAS_SCALE_REVERCE_ = 1.0f;
			showFrameRate = false;
			drawBackground = true;
		}

		// Side of the flip button square, used both for drawing it and for hit-testing it.
		_48DP = Util.convertDpToPixelInt(48, getContext());
		mUIPaint = new Paint();
		mUIPaint.setStyle(Paint.Style.STROKE);
		mUIPaint.setStrokeWidth(2.0f);

		mUIPaint.setStrokeCap(Paint.Cap.ROUND);
		mUIPaint.setColor(Color.WHITE);
        this.background.setAlpha(255);
		// This paint fills only the listener's bounds in onDraw: a repeating tile, or plain white
		// when the preference is off.
		if(drawBackground){
	        BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inScaled = false;
	        options.inPreferredConfig = Bitmap.Config.RGB_565;
	        Bitmap bmp = BitmapFactory.decodeResource(this.getResources(), R.drawable.tile, options);
	        this.background.setShader(new BitmapShader(bmp,
	        		Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
	    }else{
	        this.background.setStyle(Paint.Style.FILL);
	        this.background.setColor(Color.WHITE);	    	
	    }
		this.setFocusable(true);
		this.setFocusableInTouchMode(true);
	}

	public final float _CANVAS_SCALE_;
	public final float _CANVAS_SCALE_REVERCE_;
	private final boolean showFrameRate;
	public final float _48DP;
	private Paint mUIPaint;

	public void setListener(OnScreenEventListener listener){
		this.listener = listener;
	}

	public void pause(){
		if(offScreenBitmap != null){
			offScreenBitmap.recycle();
			offScreenBitmap = null;
		}
		paused = true;
	}

	public void resume(){
		if(paused){
		    // The bitmap is only rebuilt when coming back from a pause. Before layout the width is
		    // 0, so a 100x100 placeholder is used, and the first onSizeChanged after resume
		    // replaces it.
		    cW = (int) Math.ceil(getWidth() * _CANVAS_SCALE_REVERCE_);
			cH = (int) Math.ceil(getHeight() * _CANVAS_SCALE_REVERCE_);
			if(cW > 0 && cH > 0){
				offScreenBitmap = Bitmap.createBitmap(cW, cH, Bitmap.Config.ARGB_8888);		
			}else{
			    cW = 100;
		    	cH = 100;
				offScreenBitmap = Bitmap.createBitmap(cW, cH, Bitmap.Config.ARGB_8888);		
			}
			if(mPlugin != null){
				if(listener != null){
					s = listener.getScale();
					x = listener.getX();
					y = listener.getY();
				}else{
					s = 1f;
					x = 0;
					y = 0;
				}
				mPlugin.drawOffScreen(offScreenBitmap, x, y, s);
			}
		}
		// Because of the ceil, dstRect can exceed the view; 541 * 2 = 1082 for a 1081-pixel view.
		dstRect.set(0, 0, 
				(int)(cW * this._CANVAS_SCALE_), (int)(cH * this._CANVAS_SCALE_));
		srcRect.set(0, 0, cW, cH);
		paused = false;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		// While paused, size changes are ignored and the next resume() reads the current size.
		if(!paused){
			if(offScreenBitmap != null){
				offScreenBitmap.recycle();
				offScreenBitmap = null;
			}
			cW = (int) Math.ceil(w * _CANVAS_SCALE_REVERCE_);
			cH = (int) Math.ceil(h * _CANVAS_SCALE_REVERCE_);
			if(cW > 0 && cH > 0){
				offScreenBitmap = Bitmap.createBitmap(cW, cH, Bitmap.Config.ARGB_8888);		
			}else{
			    cW = 100;
		    	cH = 100;
				offScreenBitmap = Bitmap.createBitmap(cW, cH, Bitmap.Config.ARGB_8888);		
			}
			dstRect.set(0, 0, 
					(int)(cW * this._CANVAS_SCALE_), (int)(cH * this._CANVAS_SCALE_));
			srcRect.set(0, 0, cW, cH);
			// Redraws the listener's and the plugin's content into the new bitmap.
			forceUpdate();
		}
		
	}

	public int getScaledCanvasWidth(){
		return cW;
	}

	public int getScaledCanvasHeight(){
		return cH;
	}

	public boolean isFlip(){
		return this.flip;
	}

	public boolean flip(){
		this.flip = !this.flip;
		invalidate();
		return this.flip;
	}

	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
		if(paused) return;

		// Mirrors around the vertical centre line. The same scale applied again before drawUI
		// cancels it, so the UI is never mirrored.
		if(flip) canvas.scale(-1.0f, 1.0f, canvas.getWidth() >> 1, canvas.getHeight() >> 1);
		if(listener != null){
			// Bounds come in canvas pixels and are multiplied out to view pixels.
			if(listener.getBounds(sketchB, cW, cH)){
				canvas.drawRect(sketchB.left * _CANVAS_SCALE_, sketchB.top * _CANVAS_SCALE_, sketchB.right * _CANVAS_SCALE_, sketchB.bottom * _CANVAS_SCALE_, background);
			}
			s = listener.getScale();
			x = listener.getX();
			y = listener.getY();
			if(this.onScale){
				float sl = srcRect.left;
				float sr = srcRect.right;
				float st = srcRect.top;
				float sb = srcRect.bottom;
				// Pinch preview: the source rect is scaled about the start focus, shifted by how
				// far the focus moved, then converted to view pixels. With ordScale 1, newScale 2,
				// cx 100 and ccx 120, left 0 becomes -100, then -80, then -160 at canvas scale 2.
				float ns = newScale / ordScale;
				sl = (sl - cx) * ns + cx;
				sr = (sr - cx) * ns + cx;
				st = (st - cy) * ns + cy;
				sb = (sb - cy) * ns + cy;
				sl += ccx - cx;
				sr += ccx - cx;
				st += ccy - cy;
				sb += ccy - cy;
				sl *= _CANVAS_SCALE_;
				sr *= _CANVAS_SCALE_;
				st *= _CANVAS_SCALE_;
				sb *= _CANVAS_SCALE_;
				sketchB.set((int)sl, (int)st, (int)sr, (int)sb);
				canvas.drawBitmap(offScreenBitmap, srcRect, sketchB, paint);
			}else{
				// The feedback matrix maps picture coordinates to canvas pixels (scale, then
				// offset) and then to view pixels.
				canvas.drawBitmap(offScreenBitmap, srcRect, dstRect, paint);
				this.matrix.setScale(s, s);
				matrix.postTranslate(x, y);
				matrix.postScale(_CANVAS_SCALE_, _CANVAS_SCALE_);
	    		this.listener.drawFeedBack(canvas, matrix, paint);
			}
		}else{
			// Without a listener the plugin is drawn with an identity picture transform.
			s = 1f;
			x = 0;
			y = 0;			
		}

		// スクリーンプラグイン
		if(mPlugin != null){
			mPlugin.draw(canvas, x, y, s, _CANVAS_SCALE_);
		}

		if(flip) canvas.scale(-1.0f, 1.0f, canvas.getWidth() >> 1, canvas.getHeight() >> 1);
		drawUI(canvas);
	}

	private void drawUI(Canvas canvas){
		// UIの描画
		if(this.onScale){
			// Zoom percentage in a light grey box centred in the view.
			String str = Math.round(newScale * 100.0f) + "%";

			paint.getTextBounds(str, 0, str.length(), sketchB);
			float xt = sketchB.width() / 2;
			float yt = sketchB.height();

			fill.setColor(Color.LTGRAY);
			canvas.drawRect(canvas.getWidth() / 2 - xt - 5, canvas.getHeight() / 2 - yt - 5, canvas.getWidth() / 2 + xt + 5, canvas.getHeight() / 2 + 5, fill);
			paint.setTextAlign(Paint.Align.CENTER);
			canvas.drawText(str, canvas.getWidth() / 2, canvas.getHeight() / 2, paint);
		}

		// Flip button shown only when no plugin is active: a dark square at the bottom centre with
		// a double-headed arrow. onTouchEvent hit-tests the same square.
		if(mPlugin == null && flip){
			float cx = 0.5f * canvas.getWidth();
			float cy = canvas.getHeight() - 0.5f * _48DP;
			fill.setColor(0xcc000000);
			canvas.drawRect(cx - 0.5f * _48DP,
					cy - 0.5f * _48DP,
					cx + 0.5f * _48DP,
					cy + 0.5f * _48DP, fill);

			canvas.drawLine(cx - 0.4f * _48DP, cy, cx + 0.4f * _48DP, cy, mUIPaint);
			canvas.drawLine(cx - 0.4f * _48DP, cy, cx - 0.2f * _48DP, cy - 0.25f * _48DP, mUIPaint);
			canvas.drawLine(cx - 0.4f * _48DP, cy, cx - 0.2f * _48DP, cy + 0.25f * _48DP, mUIPaint);
			canvas.drawLine(cx + 0.4f * _48DP, cy, cx + 0.2f * _48DP, cy + 0.25f * _48DP, mUIPaint);
			canvas.drawLine(cx + 0.4f * _48DP, cy, cx + 0.2f * _48DP, cy - 0.25f * _48DP, mUIPaint);
		}

		// Counted once per drawn frame, so the rate shown is the redraw rate.
		if(this.showFrameRate){
			paint.setTextAlign(Paint.Align.RIGHT);
			canvas.drawText((int)framerate.getFrameRate() + "fps", canvas.getWidth(), canvas.getHeight(), paint);
			framerate.count();
		}
		
		// プラグインの描画
		if(this.mPlugin != null){
			mPlugin.drawUI(canvas, mUIPaint, fill);
		}
	}

	public void forceUpdate(){
		if(!paused){
			// The bitmap is erased, the listener redraws the picture, and then the plugin paints
			// on top. invalidate() still runs when paused.
			offScreenBitmap.eraseColor(Color.TRANSPARENT);
			if(listener != null) listener.forceUpdate(offScreenBitmap, cW, cH);
			// スクリーンプラグイン
			if(mPlugin != null){
				if(listener != null){
					s = listener.getScale();
					x = listener.getX();
					y = listener.getY();
				}else{
					s = 1f;
					x = 0;
					y = 0;
				}
				mPlugin.drawOffScreen(offScreenBitmap, x, y, s);
			}
		}
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event){
		if(mPlugin == null){
			// The hit area is the bottom 48dp strip, within 24dp either side of the horizontal
			// centre.
			if(flip && event.getAction() == MotionEvent.ACTION_DOWN
					&& event.getY() > this.getHeight() - _48DP
					&& event.getX() > (this.getWidth() - _48DP) * 0.5f
					&& event.getX() < (this.getWidth() + _48DP) * 0.5f){
				this.flip();
				return true;
			}
		}

		if(this.mPlugin != null){
			// A second finger cancels the plugin's gesture. The event is un-mirrored so the pinch
			// focus matches the unflipped layout, and an IllegalArgumentException from the
			// detector makes the event unhandled.
			if(event.getPointerCount() > 1){
				// マルチタッチのときは拡大縮小に渡す
				mPlugin.onCancel();
				if(flip){
					this.matrix.setScale(-1.0f, 1.0f, getWidth() >> 1, getHeight() >> 1);
					event.transform(matrix);
				}
				try {
					return _gestureDetector.onTouchEvent(event);
				} catch (IllegalArgumentException e) {
					return false;
				}
			}else{
				if(!mPlugin.onPreTouchEvent(event)){
					if(listener != null){
						s = listener.getScale();
						x = listener.getX();
						y = listener.getY();
					}else{
						s = 1f;
						x = 0;
						y = 0;
					}
					// Maps view to picture coordinates: mirror, divide by the canvas scale,
					// subtract the offset, divide by the scale. At canvas scale 2, offset 10 and
					// scale 2, view x 100 becomes 50, then 40, then 20. The plugin also receives
					// the combined scale.
					if(flip){
						this.matrix.setScale(-1.0f, 1.0f, (getWidth() >> 1), (getHeight() >> 1));
						matrix.postScale(_CANVAS_SCALE_REVERCE_, _CANVAS_SCALE_REVERCE_);
						matrix.postTranslate(-x, -y);
						matrix.postScale(1.0f / s, 1.0f / s);
					}else{
						this.matrix.setScale(_CANVAS_SCALE_REVERCE_, _CANVAS_SCALE_REVERCE_);
						matrix.postTranslate(-x, -y);
						matrix.postScale(1.0f / s, 1.0f / s);
					}
					event.transform(matrix);
					mPlugin.onPostTouchEvent(event, _CANVAS_SCALE_ * s);
				}
				invalidate();
				return true;
			}
		}else{
			if(event.getPointerCount() > 1){
				// マルチタッチのときは拡大縮小に渡す
				if(this.flip){
					this.matrix.setScale(-1.0f, 1.0f, getWidth() >> 1, getHeight() >> 1);
					event.transform(matrix);
				}
				try {
					return _gestureDetector.onTouchEvent(event);
				} catch (IllegalArgumentException e) {
					return false;
				}
			}else{
				// The listener gets canvas pixels, not picture coordinates. While paused the event
				// is dropped but still consumed.
				if(listener != null){
					if(flip){
						this.matrix.setScale(-1.0f, 1.0f, getWidth() >> 1, getHeight() >> 1);
						matrix.postScale(_CANVAS_SCALE_REVERCE_, _CANVAS_SCALE_REVERCE_);
					}else{
						this.matrix.setScale(_CANVAS_SCALE_REVERCE_, _CANVAS_SCALE_REVERCE_);
					}
					event.transform(matrix);
					if(!paused) listener.onTouchEvent(event, offScreenBitmap, cW, cH);
				}
				invalidate();
				return true;
			}
		}
	}

	public void setPasteImage(Bitmap bmp, int x, int y, float scale){
		// Replaces any active plugin; forceUpdate then paints the pasted image into the bitmap.
		ScreenTransform mScreenTransform = new ScreenTransform(this);
		mScreenTransform.setBitmap(bmp, x, y, scale);
		mPlugin = mScreenTransform;
		forceUpdate();
	}
	
	public void removePasteImage(){
        // Only clears a paste transform; other plugins stay active.
        if(mPlugin != null && mPlugin instanceof ScreenTransform){
                mPlugin = null;
                forceUpdate();
        }
	}

	public void pickColor(int argb){
		// Cancels the listener's stroke in progress before the colour-picker plugin takes over
		// touches.
		if(listener != null) listener.onCancel(false);
		mPlugin = new ScreenSpuit(this);
		invalidate();
	}

	public void onCancelPickColor(){
		mPlugin = null;
		invalidate();
	}

	/**
	 * Turns view pixels into canvas pixels and clamps the result inside the bitmap. The colour is
	 * then composited over white and returned opaque. Example: alpha 128 with red 255 and green 0
	 * gives r 255 and g 127. Returns opaque white when there is no bitmap.
	 */
	public int pickColor(float x, float y){
		if(offScreenBitmap != null && !offScreenBitmap.isRecycled()){
			// スクリーンの座標→キャンバスの座標
			x *= _CANVAS_SCALE_REVERCE_;
			y *= _CANVAS_SCALE_REVERCE_;

			// Clamping checks the truncated value, so -0.5 truncates to 0 and passes. At cW 540,
			// view x 1100 / 2 = 550 clamps to 539.
			if((int)x < 0){
				x = 0;
			}else if((int)x >= this.cW){
				x = this.cW - 1;
			}
			if((int)y < 0){
				y = 0;
			}else if((int)y >= this.cH){
				y = this.cH - 1;
			}

			int c = offScreenBitmap.getPixel((int)x, (int)y);
			double alpha = (double)Color.alpha(c) / 0xff;
			double mA = (1.0 - alpha) * 0xff;
			int r, g, b;
			r = (int)(Color.red(c) * alpha + mA + 0.5);
			g = (int)(Color.green(c) * alpha + mA + 0.5);
			b = (int)(Color.blue(c) * alpha + mA + 0.5);
			return Color.argb(255, r, g, b);
		}
		return Color.WHITE;
	}

	public void editPath(int editType){
		// editType 0 installs the straight path editor and 1 the spline editor. Any other value
		// keeps the current plugin, but the listener is still cancelled.
		if(listener != null) listener.onCancel(false);
		// スクリーンプラグイン
		if(editType == 0){
			mPlugin = new ScreenPathEditor(this);
		}else if(editType == 1){
			mPlugin = new ScreenSplinePathEditor(this);
		}
		invalidate();
	}

	public void onCancelEditPath(){
		mPlugin = null;
		invalidate();
	}

	protected void onFinishEditPath(Path path, int lengthIn, int lengthOut){
		// Hands the finished path, with the bitmap and its size, to the listener, which renders it
		// into the picture.
		if(listener != null) listener.drawPath(path, lengthIn, lengthOut, offScreenBitmap, cW, cH);
	}

	public OnScreenEventListener getOnScreenEventListener(){
		return listener;
	}

	/**
	 * Returns 0, transparent black, when there is no listener.
	 */
	protected int getColor(){
		if(listener != null) return listener.getColor();
		else return 0;
	}

	public static abstract class Drawer{
		public abstract boolean draw(Bitmap bmp, int[] argb);
	}

    /**
     * The rate is recomputed once at least a second has passed; 45 frames over 1500 ms give 30
     * fps. It reads 0 until the first second has passed.
     */
    private static class FrameRate{
    	private long basetime;
    	private int count;
    	private float framerate;
    	public FrameRate(){
    		basetime = System.currentTimeMillis();
    	}
    	public float getFrameRate(){
    		return framerate;
    	}
    	public void count(){
    		this.count++;
    		long time = System.currentTimeMillis();
    		if(time - basetime >= 1000){
    			this.framerate = (float)(this.count * 1000) / (time - basetime);
    			basetime = time;
    			this.count = 0;
    		}
    	}
    }

	private ScaleGestureDetector.SimpleOnScaleGestureListener _simpleListener
		= new ScaleGestureDetector.SimpleOnScaleGestureListener(){

		// The picture point under the focus at gesture start. onScale keeps it under the fingers.
		float sx, sy;
		float _scaleFactor = 1.0f;

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			if(Screen.this.listener != null){
				// All three scales start from the listener's current scale, so the preview ratio
				// starts at 1.
				Screen.this.newScale = Screen.this.ordScale = _scaleFactor = Screen.this.listener.getScale();
				Screen.this.ccx = Screen.this.cx = detector.getFocusX() * _CANVAS_SCALE_REVERCE_;
				Screen.this.ccy = Screen.this.cy = detector.getFocusY() * _CANVAS_SCALE_REVERCE_;
				sx = (cx - Screen.this.listener.getX()) / Screen.this.listener.getScale();
				sy = (cy - Screen.this.listener.getY()) / Screen.this.listener.getScale();
				Screen.this.onScale = true;
			}
			Screen.this.invalidate();
			return true;
		}

		@Override
		public boolean onScale(ScaleGestureDetector detector) {
			if(Screen.this.listener != null){
				// Pinch factors are multiplied together and clamped to 0.05–10. The listener may
				// adjust the result further, and newScale keeps what it applied.
				_scaleFactor *= detector.getScaleFactor();
				_scaleFactor = 
					(_scaleFactor < 0.05f) ?
							0.05f : (_scaleFactor > 10.0f) ? 10.0f : _scaleFactor;

				Screen.this.newScale = Screen.this.listener.setScale(_scaleFactor, cW, cH);
	
				Screen.this.ccx = detector.getFocusX() * _CANVAS_SCALE_REVERCE_;
				Screen.this.ccy = detector.getFocusY() * _CANVAS_SCALE_REVERCE_;
	
				// Chooses the offset that keeps the start point under the new focus: sx 50, scale
				// 2, ccx 200 gives x 100. If the listener applies 80 instead, ccx moves by -20 so
				// the preview matches.
				int x = (int)(ccx - sx * listener.getScale());
				int y = (int)(ccy - sy * listener.getScale());
				int appliedX = Screen.this.listener.setX(x, cW, cH);
				int appliedY = Screen.this.listener.setY(y, cW, cH);
				ccx += appliedX - x;
				ccy += appliedY - y;
				Screen.this.invalidate();
			}
			return true;
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			if(Screen.this.listener != null){
				// Calls the listener's onCancel with true. With onScale cleared, the next draw
				// uses the normal blit and feedback path.
				Screen.this.listener.onCancel(true);
			}
			Screen.this.onScale = false;
			Screen.this.invalidate();
		}
	};
}
