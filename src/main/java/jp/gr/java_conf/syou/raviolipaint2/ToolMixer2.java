/*
 * A mixing brush tool that blends the current colour with colour sampled from the bitmap as it
 * paints, handing each run of dabs to Native.BlendPath2. Settings arrive as a string map in the
 * constructor, are edited through the panel built in getPanel, and are written back by getConfig
 * under the same keys. onTouchEvent paints freehand strokes on every move, or builds a line,
 * rectangle or oval and paints it once on ACTION_UP; drawPath paints a supplied path with pressure
 * tapering in and out. Each painting run is bracketed by manager.begin and manager.end, samples a
 * start colour near its first point, and accumulates its dirty rectangle in rx1..ry2. The shared
 * cancelled flag ends a stroke, and seekbar, style and tip changes set it.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dialogfragment.ExternalMapSelectDialogFragment;
import dialogfragment.MapSelectDialogFragment;

import java.util.HashMap;

import util.ByteMapLoader;
import util.Native;
import util.ToolRetValues;

/**
 * Implements the seekbar, checkbox and byte-map selection listeners itself, so the panel widgets
 * and tip dialogs report straight into this instance's fields.
 */
public class ToolMixer2 extends Tool
		implements  CustomSeekbar.OnCustomSeekBarChangeListener,
					CompoundButton.OnCheckedChangeListener,
					Tool.OnExpandedByteMapSelectedListener{
	//設定値
	//コアの設定
	private int blending = 90;
	/**
	 * Like blending above, dilution is passed to Native.BlendPath2 inverted as 1 - dilution/100,
	 * so the default 40 becomes 0.6 and blending 90 becomes 0.1.
	 */
	private int dilution = 40;
	/**
	 * Passed to Native.BlendPath2 multiplied by 10, so the 0 to 100 setting reaches it as 0 to
	 * 1000.
	 */
	private int persistence = 0;
	private int radius = 10;
	/**
	 * Passed as interval/100, so the default 50 becomes 0.5.
	 */
	private int interval = 50;
	/**
	 * press_max and press_min are percentages; freehand strokes turn them into 0..1 bounds for the
	 * pen pressure, and the line shape uses them directly as its end and start pressures.
	 */
	private int press_max = 100;
	private int press_min = 0;
	private int alpha = 100;
	private int softness = 2;
	/**
	 * PATH_STYLE_LINE, PATH_STYLE_RECT and PATH_STYLE_OVAL take the shape branch of onTouchEvent
	 * and getFeedBack; any other value paints freehand.
	 */
	private int style = 0;
	private int blendmode = 0;
	/**
	 * Exponent applied to normalised pressure, times 100: 100 leaves pressure linear, 200 squares
	 * it so light touches count for less.
	 */
	private int press_gamma = 100;
	//ジッターの設定
	private int jitterRadius = 0;
	private int minRadius = 0;
	private int jitterAlpha = 0;
	private int minAlpha = 0;
	/**
	 * Degrees; converted with Util.Angle2Radian before each native call, as is jitterRotate.
	 */
	private int rotate = 0;
	private int jitterRotate = 0;
	private int jitter = 0;
	//先端の設定
	private int flattening = 0; //筆先の扁平率(0-99)
	private boolean lockRotate = false; //筆回転のロック
	//オプションの設定
	private boolean smoothing = true; //ストローク補完(2次ベジェ曲線によるスプライン補完)
	private boolean useByteTip = false; //バイトマップチップを使用する
	/**
	 * Which panel groups are expanded; toggled by the header labels in getPanel and saved by
	 * getConfig so the panel reopens the same way.
	 */
	private boolean viewStateCore = true;
	private boolean viewStateJitter = false;
	private boolean viewStateTip = false;
	private boolean viewStateOpt = false;
	private boolean viewStateMixer = true;
	//バイトマップ形式の筆先データ
	private int tipWidth = 0; //先端画像の横幅
	private int tipHeight = 0; //先端画像の高さ
	/**
	 * Null means no byte tip is loaded; even when set it is handed to the native call only while
	 * useByteTip is true.
	 */
	private byte[] tip = null; //先端画像のalphaデータ
	/**
	 * After the constructor or onItemSelected, at most one of the two tip paths is non-null, and a
	 * non-null one means tip holds the map loaded from it.
	 */
	private String externalTipPath;
	private String internalTipPath;

	/**
	 * Freehand: the previous touch point, used as the quadratic control point and as the start of
	 * the next segment. Shape styles: the ACTION_DOWN point the shape is drawn from.
	 */
	private float ox;
	private float oy;
	private float op;  //前座標の筆圧
	/**
	 * Normalised pressure bounds, recomputed from press_max and press_min on every freehand event.
	 */
	private float maxP = 1.0f;
	private float minP = 0.0f;
	/**
	 * The freehand stroke accumulated since ACTION_DOWN, or the current shape; getFeedBack copies
	 * it for shape previews.
	 */
	private Path path = new Path();
	/**
	 * Shared by onTouchEvent and drawPath; each painting call re-points it at the path to be
	 * painted first.
	 */
	private PathMeasure measure = new PathMeasure();
	/**
	 * Its int value is reset to 0 at the start of each painting run; the current value and the
	 * object itself then go to every BlendPath2 call of that run.
	 */
	private ToolRetValues retValues = new ToolRetValues();

	//描画中の作業変数
	private float p;
	private float cx;
	private float cy;
	/**
	 * Union of the boxes BlendPath2 reported during the current run, passed to manager.end as the
	 * changed area.
	 */
	private int rx1,ry1,rx2,ry2;	//作業用矩形
	/**
	 * Offset passed to BlendPath2 as its start and replaced by its return value after each move;
	 * ACTION_DOWN sets it to 0.5 and ACTION_UP to 0.
	 */
	private float clength;
	/**
	 * Colour sampled by getStartColor at the start of each run and passed unchanged to every
	 * BlendPath2 call in that run.
	 */
	private int startColor;

	public ToolMixer2(MainActivity.ToolManager manager, String toolId, HashMap<String,String> argsMap){
		super(manager, toolId);

		// A null or empty map keeps every field at its declared default, including smoothing and
		// the true view states.
		if(argsMap == null || argsMap.isEmpty())return;
		blending = Util.limitString(argsMap.get("blending"), 90,0,100);
		dilution = Util.limitString(argsMap.get("dilution"), 40,0,100);
		persistence = Util.limitString(argsMap.get("persistence"), 0,0,100);
		radius = Util.limitString(argsMap.get("radius"), 10,1,50);
		minRadius = Util.limitString(argsMap.get("min_radius"), 0,0,100);
		interval = Util.limitString(argsMap.get("interval"), 50,1,400);
		press_max = Util.limitString(argsMap.get("press_max"), 100,0,100);
		press_min = Util.limitString(argsMap.get("press_min"), 0,0,100);
		press_gamma = Util.limitString(argsMap.get("press_gamma"), 100,17,400);
		blendmode = Util.limitString(argsMap.get("blend_mode"), 0,0,2);
		alpha = Util.limitString(argsMap.get("alpha"), 100,1,100);
		minAlpha = Util.limitString(argsMap.get("min_alpha"), 0,0,100);
		softness = Util.limitString(argsMap.get("softness"), 2,0,3);
		style = Util.limitString(argsMap.get("path_style"), 0,0,3);

		jitter = Util.limitString(argsMap.get("jitter"), 0,0,50);
		jitterRadius = Util.limitString(argsMap.get("jitter_radius"), 0,0,100);
		jitterAlpha = Util.limitString(argsMap.get("jitter_alpha"), 0,0,100);
		jitterRotate = Util.limitString(argsMap.get("jitter_rotate"), 0,0,180);
		minRadius = Util.limitString(argsMap.get("min_radius"), 100,0,100);
		minAlpha = Util.limitString(argsMap.get("min_alpha"), 100,0,100);
		rotate = Util.limitString(argsMap.get("rotate"), 0,0,360);

		flattening = Util.limitString(argsMap.get("flattening"), 0,0,99);
		// Boolean.valueOf(String) is true only for "true" in any case, so a key missing from a
		// non-empty map yields false even where the field default is true.
		lockRotate = Boolean.valueOf(argsMap.get("lock_rotate"));
		smoothing = Boolean.valueOf(argsMap.get("smoothing"));
		viewStateCore = Boolean.valueOf(argsMap.get("viewstate_core"));
		viewStateJitter = Boolean.valueOf(argsMap.get("viewstate_jitter"));
		viewStateTip = Boolean.valueOf(argsMap.get("viewstate_tip"));
		viewStateOpt = Boolean.valueOf(argsMap.get("viewstate_opt"));
		viewStateMixer = Boolean.valueOf(argsMap.get("viewstate_mixer"));
		useByteTip = Boolean.valueOf(argsMap.get("use_byte_tip"));

		// The tip is cleared first so a failed load below leaves no byte tip rather than a stale
		// one.
		tip = null;
		tipWidth = 0;
		tipHeight = 0;
		{
			externalTipPath = argsMap.get("external_tip_path");
			internalTipPath = argsMap.get("internal_tip_path");

			ByteMapLoader.ByteMap byteMap = null;

			// An asset tip is tried first; if it loads, the external path is dropped, and if it
			// fails, its own path is dropped and the external file is tried instead.
			if(internalTipPath != null){
				byteMap = ByteMapLoader.createByteMapFromAsset(manager.getMainActivity(),internalTipPath);
				if(byteMap == null)internalTipPath = null;
				else externalTipPath = null;
			}
			if(byteMap == null && externalTipPath != null){
				byteMap = ByteMapLoader.createByteMap(externalTipPath, 100);
				// A failed external load clears its path too, so getConfig never saves a path
				// whose tip did not load.
				if(byteMap == null)externalTipPath = null;
			}

			if(byteMap != null){
				tip = byteMap.getMap();
				tipWidth = byteMap.width;
				tipHeight = byteMap.height;
			}
		}
	}

	private static int CLAMP(int value, int min, int max){
		if(value > max)value = max;
		else if(value < min)value = min;
		return value;
	}

	/**
	 * Averages the pixels inside a disc of the given radius around (x, y), skipping points off the
	 * bitmap, and packs the mean with blue in bits 16 to 23 and red in the low byte. The square
	 * scanned runs from -radius up to radius - 1 on each axis, so radius 0 samples nothing. When
	 * no pixel is inside the bitmap, or the mean alpha is 0, the result is 0.
	 */
	private static int getStartColor(Bitmap bitmap,int x,int y,int radius){
		int bitmapWidth = bitmap.getWidth();
		int bitmapHeight = bitmap.getHeight();


		int yStart = -radius;
		int jStart = -radius;
		int yEnd = radius;
		int jEnd = radius;

		double sa=0,sr=0,sg=0,sb=0;
		int n=0;
		for(int i= yStart;i < yEnd;i++){
			for(int j= jStart;j < jEnd;j++){
				int bx = j + x;
				int by = i + y;
				if(bx < 0 || bx >= bitmapWidth || by < 0 || by >= bitmapHeight)continue;
				if(i*i + j*j > radius*radius)continue;

				int c = bitmap.getPixel(bx,by);
				// Alpha scaled to 0..1 (a * 255 / 65025 is a / 255), so the colour sums below are
				// premultiplied by alpha.
				double alpha = (c >>> 24) * 255/65025.0;
				sa += Color.alpha(c);
				sr += Color.red(c) * alpha;
				sg += Color.green(c) * alpha;
				sb += Color.blue(c) * alpha;
				n++;
			}
		}
		int pixel;

		if(n > 0){
			sa /= n;
			sr /= n;
			sg /= n;
			sb /= n;
		}

		// Example: one opaque red pixel and one fully transparent pixel give sa = 127.5 and sr =
		// 255 * 1.0 / 2 = 127.5, so ia = 127 and ir = 127, a half-transparent premultiplied red.
		if(sa > 0){
			int ia = (int)sa;
			ia = CLAMP(ia,0,0xff);
			int ir = (int)sr;
			int ig = (int)sg;
			int ib = (int)sb;

			// Premultiplied channels cannot exceed alpha, so each one is clamped to ia.
			ir = CLAMP(ir,0,ia);
			ig = CLAMP(ig,0,ia);
			ib = CLAMP(ib,0,ia);

			pixel = (ia << 24) | (ib << 16) | (ig << 8) | ir;
		}
		else{
			pixel = 0;
		}
		return pixel;
	}


	@Override
	public boolean onTouchEvent(MotionEvent e, Bitmap bitmap, int[] boundingbox) {
		cx = e.getX();
		cy = e.getY();

		// Only ACTION_DOWN clears cancelled; once a stroke ends or a setting change cancels it,
		// later move and up events return at once until the finger goes down again.
		if(e.getAction() == MotionEvent.ACTION_DOWN){
			cancelled = false;
			path.reset();
		}else{
			if(cancelled)
				return true;
		}
		// Shape styles preview a shape from the down point to the finger and paint once on
		// ACTION_UP. Any other style paints incrementally on every move.
		switch(style){
		case PATH_STYLE_LINE:
		case PATH_STYLE_RECT:
		case PATH_STYLE_OVAL:
			{
				// The down event only records the shape origin; nothing is painted yet.
				if(e.getAction()==MotionEvent.ACTION_DOWN){
					ox = cx;
					oy = cy;
					return true;
				}

				// Each later event resets the box to the finger point; on ACTION_UP BlendPath2
				// then fills it with the painted area.
				boundingbox[0] = (int)cx;
				boundingbox[1] = (int)cy;
				boundingbox[2] = (int)cx;
				boundingbox[3] = (int)cy;

				super.getPath(path,ox,oy,cx,cy,style);
				if(e.getAction()==MotionEvent.ACTION_UP){
					if(!path.isEmpty()){
						manager.begin();

						retValues.setIntValue(0);
						measure.setPath(path, false);
						{
							float[] pos = new float[2];
							// The start colour is sampled where the shape begins; if no position
							// can be read, 0 is used.
							if(measure.getPosTan(0, pos, null))
								startColor= getStartColor(bitmap, (int)pos[0], (int)pos[1], radius);
							else startColor = 0;
						}
						float startPressure = 1.0f;
						float endPressure = 1.0f;

						// The line style ramps pressure from press_min to press_max along the shape.
						// Rectangle and oval use full pressure throughout.
						if(style == PATH_STYLE_LINE){
							startPressure = press_min * 0.01f;
							endPressure = press_max * 0.01f;
						}

						Native.BlendPath2(bitmap, measure, 0, startPressure, endPressure,
								jitter,radius, minRadius*0.01, jitterRadius*0.01,alpha*0.01, minAlpha*0.01, jitterAlpha*0.01, Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
								lockRotate,interval*0.01, manager.getColor(), softness, (useByteTip)?(tip):(null), tipWidth, tipHeight, flattening*0.01, 1.0f-blending*0.01f, 1.0f-dilution*0.01f, retValues.getIntValue(), persistence * 10, startColor,
								boundingbox, retValues);
						rx1 = boundingbox[0];
						ry1 = boundingbox[1];
						rx2 = boundingbox[2];
						ry2 = boundingbox[3];

						// Setting cancelled marks the shape as finished, so getFeedBack stops
						// previewing it and trailing events are ignored.
						cancelled = true;
						manager.end(rx1,ry1,rx2,ry2);
					}
				}
			}
			break;
		default:
			{
				maxP = press_max * 0.01f; //minP,maxPは実際の値(0-1)に正規化する
				minP = press_min * 0.01f;
				// Example: press_min 20, press_max 80, gamma 200 and raw pressure 0.5 give (0.5 -
				// 0.2) / 0.6 = 0.5, then 0.5 to the power 2 = 0.25. Equal bounds, or min above
				// max, use full pressure 1.
				if(maxP - minP > 0){
					p = Util.limitF(e.getPressure(), minP, maxP); //指定された範囲内にpを制限する
					p = (p - minP)/(maxP - minP); //筆圧を0-1の範囲に正規化する
					p = (float)Math.pow(p, press_gamma*0.01); //筆圧カーブに応じてpを変化させる
				}else{
					p = 1.0f;
				}

				switch(e.getAction()){
				case MotionEvent.ACTION_DOWN:
					manager.begin();
					path.reset();
					path.moveTo(cx, cy);
					clength = 0.5f;

					// The dirty rectangle starts as the touch point and grows with each move.
					rx1 = rx2 = (int)cx;
					ry1 = ry2 = (int)cy;

					ox = cx;
					oy = cy;
					op = p;

					retValues.setIntValue(0);
					// The colour under the brush at the down point is sampled once and used for
					// the whole stroke.
					startColor = getStartColor(bitmap, (int)ox, (int)oy, radius);
					break;
				case MotionEvent.ACTION_UP:
					clength = 0;
					cancelled = true;
					// The final finger position is not appended; the stroke ends at the last
					// move's segment.
					manager.end(rx1,ry1,rx2,ry2);
					break;
				case MotionEvent.ACTION_MOVE:
					if(smoothing) {
						// Each move adds a curve that uses the previous touch point as its control
						// and ends at the midpoint to the new point, so the stroke bends smoothly
						// through the touch points.
						path.quadTo(ox, oy, (ox + cx) / 2.0f, (oy + cy) / 2.0f);
					}else{
						// Without smoothing, the batched historical points are joined by straight
						// lines before the current point, so none of the samples delivered with
						// this event are dropped.
						final int size = e.getHistorySize();
						for(int i = 0; i < size; i++)
							path.lineTo(e.getHistoricalX(i),e.getHistoricalY(i));
						path.lineTo(cx, cy);
					}
					// The whole accumulated path is re-measured; clength tells BlendPath2 where
					// along it to start, and pressure runs from the previous event's op to the
					// current p.
					measure.setPath(path, false);
					clength = Native.BlendPath2(bitmap,measure,clength,op,p,
							jitter,radius, minRadius*0.01, jitterRadius*0.01,alpha*0.01, minAlpha*0.01, jitterAlpha*0.01, Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
							lockRotate,interval*0.01, manager.getColor(), softness, (useByteTip)?(tip):(null), tipWidth, tipHeight, flattening*0.01, 1.0f-blending*0.01f, 1.0f-dilution*0.01f, retValues.getIntValue(), persistence * 10, startColor,
							boundingbox,retValues);

					// A box that is empty in either direction is left out so it cannot pull the
					// union toward an unpainted point.
					if(boundingbox[0] != boundingbox[2] && boundingbox[1] != boundingbox[3]){
						rx1 = Math.min(rx1, boundingbox[0]);
						ry1 = Math.min(ry1, boundingbox[1]);
						rx2 = Math.max(rx2, boundingbox[2]);
						ry2 = Math.max(ry2, boundingbox[3]);
					}

					ox = cx;
					oy = cy;
					op = p;
					break;
				default:
					break;
				}
			}
			break;
		}
		return true;
	}

	@Override void cancel(){
		cancelled = true;
	}
	/**
	 * Returns true only while a stroke is live. Shape styles copy the pending shape, and other
	 * styles outline the brush radius at the last touch point when drawBrushContour is set.
	 */
	@Override boolean getFeedBack(Path hint){
		switch(style){
		case PATH_STYLE_LINE:
		case PATH_STYLE_RECT:
		case PATH_STYLE_OVAL:
			hint.reset();
			hint.addPath(path);
			return !cancelled;
		default:
			if(drawBrushContour){
				hint.reset();
				hint.addCircle(cx,cy,radius, Path.Direction.CW);
				return !cancelled;
			}
			return false;
		}
	}
	/**
	 * Builds the settings panel in the given layout: five header labels expand or collapse their
	 * groups, seekbars and checkboxes write straight into the fields, and the tip buttons open
	 * selection dialogs whose results return through onItemSelected. Listeners are all removed
	 * again when the panel is detached.
	 */
	@Override void getPanel(LinearLayout panel) {
		LayoutInflater layoutInflater
			 = (LayoutInflater) panel.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.dialog_tool_mixer2, panel,true);

		final TextView tsc = (TextView)panel.findViewById(R.id.tool_set_core);
		final TextView tst = (TextView)panel.findViewById(R.id.tool_set_tip);
		final TextView tsj = (TextView)panel.findViewById(R.id.tool_set_jitter);
		final TextView tso = (TextView)panel.findViewById(R.id.tool_set_option);
		final TextView tsm = (TextView)panel.findViewById(R.id.tool_set_mixer);

		final CustomSeekbar sR = (CustomSeekbar)panel.findViewById(R.id.tool_arg_radius);
		final CustomSeekbar sD = (CustomSeekbar)panel.findViewById(R.id.tool_arg_density);
		final CustomSeekbar sH = (CustomSeekbar)panel.findViewById(R.id.tool_arg_hardness);
		final CustomSeekbar sI = (CustomSeekbar)panel.findViewById(R.id.tool_arg_interval);
		final CustomSeekbar sF = (CustomSeekbar)panel.findViewById(R.id.tool_arg_flat);
		final CustomSeekbar sRT = (CustomSeekbar)panel.findViewById(R.id.tool_arg_rotation);

		final CustomSeekbar sJ = (CustomSeekbar)panel.findViewById(R.id.tool_arg_jitter);
		final CustomSeekbar sJR = (CustomSeekbar)panel.findViewById(R.id.tool_arg_radius_jitter);
		final CustomSeekbar sJD = (CustomSeekbar)panel.findViewById(R.id.tool_arg_density_jitter);
		final CustomSeekbar sJRT = (CustomSeekbar)panel.findViewById(R.id.tool_arg_rotate_jitter);

		final CustomSeekbar sRM = (CustomSeekbar)panel.findViewById(R.id.tool_arg_radius_min);
		final CustomSeekbar sDM = (CustomSeekbar)panel.findViewById(R.id.tool_arg_density_min);

		final CustomSeekbar sPmin = (CustomSeekbar)panel.findViewById(R.id.tool_arg_press_min);
		final CustomSeekbar sPmax = (CustomSeekbar)panel.findViewById(R.id.tool_arg_press_max);
		final CustomSeekbar sPcrv = (CustomSeekbar)panel.findViewById(R.id.tool_arg_press_curve);

		final CustomSeekbar sMB = (CustomSeekbar)panel.findViewById(R.id.tool_arg_blending);
		final CustomSeekbar sMD = (CustomSeekbar)panel.findViewById(R.id.tool_arg_dilution);
		final CustomSeekbar sMP = (CustomSeekbar)panel.findViewById(R.id.tool_arg_persistence);

		final CheckBox useByteTipBox = (CheckBox)panel.findViewById(R.id.tool_arg_use_byte_tip);
		final Spinner spP = (Spinner)panel.findViewById(R.id.spinner1);

		final CheckBox cSM = (CheckBox)panel.findViewById(R.id.tool_arg_smoothing);


		final CheckBox cA = (CheckBox)panel.findViewById(R.id.tool_arg_lock_tip_angle);

		final View flame = panel.findViewById(R.id.tool_flame1);

		tsc.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				viewStateCore = !viewStateCore;
				// Expanded headers are drawn light grey and collapsed ones white; the same rule is
				// applied at start-up further down.
				if(viewStateCore){
					sR.setVisibility(View.VISIBLE);
					sD.setVisibility(View.VISIBLE);
					sH.setVisibility(View.VISIBLE);
					sI.setVisibility(View.VISIBLE);
					spP.setVisibility(View.VISIBLE);
					flame.setVisibility(View.VISIBLE);
					tsc.setTextColor(Color.LTGRAY);
				} else {
					sR.setVisibility(View.GONE);
					sD.setVisibility(View.GONE);
					sH.setVisibility(View.GONE);
					sI.setVisibility(View.GONE);
					spP.setVisibility(View.GONE);
					flame.setVisibility(View.GONE);
					tsc.setTextColor(Color.WHITE);
				}
			}
		});
		tst.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				viewStateTip = !viewStateTip;
				if(viewStateTip){
					sRM.setVisibility(View.VISIBLE);
					sDM.setVisibility(View.VISIBLE);
					sF.setVisibility(View.VISIBLE);
					sRT.setVisibility(View.VISIBLE);
					cA.setVisibility(View.VISIBLE);
					tst.setTextColor(Color.LTGRAY);
				} else {
					sRM.setVisibility(View.GONE);
					sDM.setVisibility(View.GONE);
					sF.setVisibility(View.GONE);
					sRT.setVisibility(View.GONE);
					cA.setVisibility(View.GONE);
					tst.setTextColor(Color.WHITE);
				}
			}
		});
		tsj.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				viewStateJitter = !viewStateJitter;
				if(viewStateJitter){
					sJ.setVisibility(View.VISIBLE);
					sJR.setVisibility(View.VISIBLE);
					sJD.setVisibility(View.VISIBLE);
					sJRT.setVisibility(View.VISIBLE);
					tsj.setTextColor(Color.LTGRAY);
				} else {
					sJ.setVisibility(View.GONE);
					sJR.setVisibility(View.GONE);
					sJD.setVisibility(View.GONE);
					sJRT.setVisibility(View.GONE);
					tsj.setTextColor(Color.WHITE);
				}
			}
		});
		tso.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				viewStateOpt = !viewStateOpt;
				if(viewStateOpt){
					sPmin.setVisibility(View.VISIBLE);
					sPmax.setVisibility(View.VISIBLE);
					sPcrv.setVisibility(View.VISIBLE);
					cSM.setVisibility(View.VISIBLE);
					tso.setTextColor(Color.LTGRAY);
				} else {
					sPmin.setVisibility(View.GONE);
					sPmax.setVisibility(View.GONE);
					sPcrv.setVisibility(View.GONE);
					cSM.setVisibility(View.GONE);
					tso.setTextColor(Color.WHITE);
				}
			}
		});
		tsm.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				viewStateMixer = !viewStateMixer;
				if(viewStateMixer){
					sMB.setVisibility(View.VISIBLE);
					sMD.setVisibility(View.VISIBLE);
					sMP.setVisibility(View.VISIBLE);
					tsm.setTextColor(Color.LTGRAY);
				} else {
					sMB.setVisibility(View.GONE);
					sMD.setVisibility(View.GONE);
					sMP.setVisibility(View.GONE);
					tsm.setTextColor(Color.WHITE);
				}
			}
		});

		// Initial values are set before the listeners are attached, so filling the panel is not
		// reported to onProgressChanged and does not cancel a stroke.
		sR.setProgress(radius);
		sI.setProgress(interval);
		sPmin.setProgress(press_min);
		sPmax.setProgress(press_max);
		sPcrv.setProgress(press_gamma);
		sD.setProgress(alpha);
		sH.setProgress(softness);
		sF.setProgress(flattening);
		sRT.setProgress(rotate);
		sJ.setProgress(jitter);
		sJR.setProgress(jitterRadius);
		sJD.setProgress(jitterAlpha);
		sJRT.setProgress(jitterRotate);
		sRM.setProgress(minRadius);
		sDM.setProgress(minAlpha);
		sMB.setProgress(blending);
		sMD.setProgress(dilution);
		sMP.setProgress(persistence);

		sR.setListener(this);
		sI.setListener(this);
		sPmin.setListener(this);
		sPmax.setListener(this);
		sPcrv.setListener(this);
		sD.setListener(this);
		sH.setListener(this);
		sF.setListener(this);
		sRT.setListener(this);
		sJ.setListener(this);
		sJR.setListener(this);
		sJD.setListener(this);
		sJRT.setListener(this);
		sRM.setListener(this);
		sDM.setListener(this);
		sMB.setListener(this);
		sMD.setListener(this);
		sMP.setListener(this);

		cSM.setChecked(smoothing);
		cSM.setOnCheckedChangeListener(this);
		cA.setChecked(lockRotate);
		cA.setOnCheckedChangeListener(this);
		useByteTipBox.setChecked(useByteTip);
		useByteTipBox.setOnCheckedChangeListener(this);
		// Only styles 0 to 3 exist in the spinner; a larger saved style shows the first entry.
		spP.setSelection((style > 3)?(0):(style));
		spP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Changing the path style cancels a live stroke first, so a stroke is never
				// finished under a different style than it began with.
				if(!cancelled){
					manager.getMainActivity().onCancel(false);
					cancelled = true;
				}
				style = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		final CustomByteMapButton tipButton = (CustomByteMapButton)panel.findViewById(R.id.customByteMapButton1);
		tipButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				if(context instanceof MainActivity){
					MainActivity activity = (MainActivity)context;
			    	if(activity == null)return;

			    	// The live stroke is cancelled before the dialog opens; the chosen asset comes
			    	// back through onItemSelected with SELECT_ASSET_TIP.
			    	if(!cancelled){
			    		activity.onCancel(false);
			    		cancelled = true;
			    	}
					FragmentManager fragmentManager = activity.getFragmentManager();
					MapSelectDialogFragment.newInstance(SELECT_ASSET_TIP, "tip").show(fragmentManager, "tag");
				}
			}
		});
		tipButton.setByteMap(tip,tipWidth,tipHeight,0);

		final ImageButton externalTipButton = (ImageButton)panel.findViewById(R.id.tool_open_external_tip);
		externalTipButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				if(context instanceof MainActivity){
					MainActivity activity = (MainActivity)context;
			    	if(activity == null)return;

			    	if(!cancelled){
			    		activity.onCancel(false);
			    		cancelled = true;
			    	}

					FragmentManager fragmentManager = activity.getFragmentManager();
					// Result returns through onItemSelected with SELECT_EXTERNAL_TIP.
					ExternalMapSelectDialogFragment.newInstance(SELECT_EXTERNAL_TIP).show(fragmentManager, "tag");
				}
			}
		});

		// Applies the saved expand state to each group once, after the widgets are wired up.
		if(!viewStateCore){
			sR.setVisibility(View.GONE);
			sD.setVisibility(View.GONE);
			sH.setVisibility(View.GONE);
			sI.setVisibility(View.GONE);
			spP.setVisibility(View.GONE);
			flame.setVisibility(View.GONE);
			tsc.setTextColor(Color.WHITE);
		} else {
			tsc.setTextColor(Color.LTGRAY);
		}
		if(!viewStateTip){
			sRM.setVisibility(View.GONE);
			sDM.setVisibility(View.GONE);
			sF.setVisibility(View.GONE);
			sRT.setVisibility(View.GONE);
			cA.setVisibility(View.GONE);
			tst.setTextColor(Color.WHITE);
		} else {
			tst.setTextColor(Color.LTGRAY);
		}
		if(!viewStateJitter){
			sJ.setVisibility(View.GONE);
			sJR.setVisibility(View.GONE);
			sJD.setVisibility(View.GONE);
			sJRT.setVisibility(View.GONE);
			tsj.setTextColor(Color.WHITE);
		} else {
			tsj.setTextColor(Color.LTGRAY);
		}
		if(!viewStateOpt){
			sPmin.setVisibility(View.GONE);
			sPmax.setVisibility(View.GONE);
			sPcrv.setVisibility(View.GONE);
			cSM.setVisibility(View.GONE);
			tso.setTextColor(Color.WHITE);
		} else {
			tso.setTextColor(Color.LTGRAY);
		}
		if(!viewStateMixer){
			sMB.setVisibility(View.GONE);
			sMD.setVisibility(View.GONE);
			sMP.setVisibility(View.GONE);
			tsm.setTextColor(Color.WHITE);
		} else {
			tsm.setTextColor(Color.LTGRAY);
		}

		panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// Clearing every listener on detach drops the widgets' references to this tool, so
				// a discarded panel can no longer change its settings.
				v.removeOnAttachStateChangeListener(this);

				tsc.setOnClickListener(null);
				tst.setOnClickListener(null);
				tsj.setOnClickListener(null);
				tso.setOnClickListener(null);
				tsm.setOnClickListener(null);

				sR.setListener(null);
				sI.setListener(null);
				sPmin.setListener(null);
				sPmax.setListener(null);
				sPcrv.setListener(null);
				sD.setListener(null);
				sH.setListener(null);
				sF.setListener(null);
				sRT.setListener(null);
				sJ.setListener(null);
				sJR.setListener(null);
				sJD.setListener(null);
				sJRT.setListener(null);
				sRM.setListener(null);
				sDM.setListener(null);
				sMB.setListener(null);
				sMD.setListener(null);
				sMP.setListener(null);

				cSM.setOnCheckedChangeListener(null);
				cA.setOnCheckedChangeListener(null);
				useByteTipBox.setOnCheckedChangeListener(null);
				spP.setOnItemSelectedListener(null);
				tipButton.setOnClickListener(null);
				externalTipButton.setOnClickListener(null);
			}

		});

	}

	/**
	 * スクロールバーの値が変化した時のリスナーメソッド
	 */
	@Override
	public void onProgressChanged(CustomSeekbar seekbar, int progress) {
		// Any seekbar change cancels a live stroke once, through the activity, before the new
		// value is stored; values are taken as the seekbar reports them, without the range checks
		// the constructor applies.
		if(!cancelled){
			manager.getMainActivity().onCancel(false);
			cancelled = true;
		}
		switch(seekbar.getId()){
		case R.id.tool_arg_blending:
			blending = progress;
			break;
		case R.id.tool_arg_interval:
			interval = progress;
			break;
		case R.id.tool_arg_press_min:
			press_min = progress;
			break;
		case R.id.tool_arg_press_max:
			press_max = progress;
			break;
		case R.id.tool_arg_press_curve:
			press_gamma = progress;
			break;
		case R.id.tool_arg_density:
			alpha = progress;
			break;
		case R.id.tool_arg_hardness:
			softness = progress;
			break;
		case R.id.tool_arg_radius:
			radius = progress;
			break;
		case R.id.tool_arg_persistence:
			persistence = progress;
			break;
		case R.id.tool_arg_dilution:
			dilution = progress;
			break;
		case R.id.tool_arg_radius_min:
			minRadius = progress;
			break;
		case R.id.tool_arg_flat:
			flattening = progress;
			break;
		case R.id.tool_arg_rotation:
			rotate = progress;
			break;
		case R.id.tool_arg_jitter:
			jitter = progress;
			break;
		case R.id.tool_arg_radius_jitter:
			jitterRadius = progress;
			break;
		case R.id.tool_arg_density_jitter:
			jitterAlpha = progress;
			break;
		case R.id.tool_arg_rotate_jitter:
			jitterRotate = progress;
			break;
		case R.id.tool_arg_density_min:
			minAlpha = progress;
			break;
		default:
			break;
		}

	}
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Checkbox changes do not cancel a live stroke; the next painting call simply reads the
		// new value.
		switch(buttonView.getId()){
		case R.id.tool_arg_use_byte_tip:
			useByteTip = isChecked;
			break;
		case R.id.tool_arg_smoothing:
			smoothing = isChecked;
			break;
		case R.id.tool_arg_lock_tip_angle:
			lockRotate = isChecked;
			break;
		default:
			break;
		}
	}

	@Override
	HashMap<String, String> getConfig() {
		// Keys match those read in the constructor, so feeding this map back in restores the same
		// settings.
		HashMap<String,String> argsMap = new HashMap<String, String>();
		argsMap.put("blending", String.valueOf(blending));
		argsMap.put("dilution", String.valueOf(dilution));
		argsMap.put("persistence", String.valueOf(persistence));
		argsMap.put("blend_mode", String.valueOf(blendmode));

		argsMap.put("radius", String.valueOf(radius));
		argsMap.put("interval", String.valueOf(interval));
		argsMap.put("press_max", String.valueOf(press_max));
		argsMap.put("press_min", String.valueOf(press_min));
		argsMap.put("press_gamma", String.valueOf(press_gamma));
		argsMap.put("softness", String.valueOf(softness));
		argsMap.put("alpha", String.valueOf(alpha));
		argsMap.put("path_style", String.valueOf(style));

		argsMap.put("jitter", String.valueOf(jitter));
		argsMap.put("jitter_radius", String.valueOf(jitterRadius));
		argsMap.put("jitter_alpha", String.valueOf(jitterAlpha));
		argsMap.put("jitter_rotate", String.valueOf(jitterRotate));

		argsMap.put("min_radius", String.valueOf(minRadius));
		argsMap.put("min_alpha", String.valueOf(minAlpha));
		argsMap.put("rotate", String.valueOf(rotate));

		argsMap.put("flattening", String.valueOf(flattening));
		argsMap.put("lock_rotate", String.valueOf(lockRotate));
		argsMap.put("smoothing", String.valueOf(smoothing));

		argsMap.put("viewstate_core", String.valueOf(viewStateCore));
		argsMap.put("viewstate_jitter", String.valueOf(viewStateJitter));
		argsMap.put("viewstate_tip", String.valueOf(viewStateTip));
		argsMap.put("viewstate_opt", String.valueOf(viewStateOpt));
		argsMap.put("viewstate_mixer", String.valueOf(viewStateMixer));

		argsMap.put("use_byte_tip", String.valueOf(useByteTip));

		// A tip path is saved only while a tip is loaded; by the invariant on the path fields, at
		// most one of them is written.
		if(tip != null){
			if(internalTipPath != null)
				argsMap.put("internal_tip_path", internalTipPath);
			if(externalTipPath != null)
				argsMap.put("external_tip_path", externalTipPath);
		}
		return argsMap;
	}
	@Override
	public boolean onItemSelected(int type, String fileName, Bitmap bitmap, LinearLayout panel) {

		// A bitmap that fails to convert leaves the current tip and paths unchanged. An asset tip
		// records fileName as an asset path and an external tip as an external one.
		if(type == SELECT_ASSET_TIP){
			ByteMapLoader.ByteMap byteMap = ByteMapLoader.createByteMap(bitmap);
			if(byteMap != null){
				tip = byteMap.getMap();
				tipWidth = byteMap.width;
				tipHeight = byteMap.height;

				if(panel != null){
					View customByteMapButton1view = panel.findViewById(R.id.customByteMapButton1);
					// The preview button is updated only when the panel is currently shown.
					if(customByteMapButton1view != null && customByteMapButton1view instanceof CustomByteMapButton){
						((CustomByteMapButton)customByteMapButton1view).setByteMap(byteMap.getMap(), byteMap.width, byteMap.height, 0);
					}
				}
				internalTipPath = fileName;
				externalTipPath = null;
			}
		}else if(type == SELECT_EXTERNAL_TIP){
			ByteMapLoader.ByteMap byteMap = ByteMapLoader.createByteMap(bitmap);
			if(byteMap != null){
				tip = byteMap.getMap();
				tipWidth = byteMap.width;
				tipHeight = byteMap.height;

				if(panel != null){
					View customByteMapButton1view = panel.findViewById(R.id.customByteMapButton1);
					if(customByteMapButton1view != null && customByteMapButton1view instanceof CustomByteMapButton){
						((CustomByteMapButton)customByteMapButton1view).setByteMap(byteMap.getMap(), byteMap.width, byteMap.height, 0);
					}
				}
				internalTipPath = null;
				externalTipPath = fileName;
			}
		}
		// Returns true for every type, including unknown ones and bitmaps that failed to convert.
		return true;
	}

	/**
	 * パス描画インターフェース実装
	 */
	@Override
	public boolean drawPath(Path path, int startGap, int endGap, Bitmap bitmap, int[] boundingbox) {
		// A null or empty path returns false before manager.begin, so no run is opened.
		if(path == null || path.isEmpty()) return false;
		manager.begin();

		measure.setPath(path, false);
		float length = measure.getLength();

		// Gaps are clamped to the path length. Example: length 100, startGap 20, endGap 30 gives a
		// ramp over 0 to 20, constant pressure over 20 to 70 and a ramp back down over 70 to 100.
		final float startDrawGap = Util.limitF(startGap, 0, length);
		final float endDrawGap = Util.limitF(endGap, 0, length);

		float startLen = startDrawGap;
		float middleLen;

		// When the gaps overlap, the split point is placed in proportion to them and the constant
		// part vanishes. Example: length 100, startGap 80, endGap 40 gives startLen = 80/120 × 100 ≈
		// 66.7 and middleLen = 0. The inner else is reached only when the length is 0.
		if(startDrawGap + endDrawGap >= length){
			if(startDrawGap + endDrawGap > 0)
				startLen = startDrawGap / (startDrawGap + endDrawGap) * length;
			else
				startLen = length - endDrawGap;
			middleLen = 0;
		} else {
			middleLen = length - (startDrawGap + endDrawGap);
		}

		// The rectangle starts at zero and stays so if no segment draws.
		rx1 = 0;
		ry1 = 0;
		rx2 = 0;
		ry2 = 0;

		//lastOffset: 直前のBlendPath2の戻り値, lastSegmentLength: 直前に描画した区間の長さ
		float lastOffset = 0, lastSegmentLength = 0;

		retValues.setIntValue(0);
		{
			float[] pos = new float[2];
			measure.getPosTan(0, pos, null);
			startColor = getStartColor(bitmap, (int)pos[0], (int)pos[1], radius);
		}

		// first stays true until a segment draws, so the first drawn segment sets the box and later
		// ones only widen it.
		boolean first = true;

		{
			Path p = new Path();
			// getSegment returns false for a zero-length segment, so a missing start ramp is
			// skipped and first stays true. Pressure ramps from 0 to 1 across this segment.
			if(measure.getSegment(0, startLen, p, true)){
				PathMeasure m = new PathMeasure();
				m.setPath(p, false);
				lastOffset = Native.BlendPath2(bitmap,m,0,0,1,
						jitter,radius, minRadius*0.01, jitterRadius*0.01,alpha*0.01, minAlpha*0.01, jitterAlpha*0.01, Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
						lockRotate,interval*0.01, manager.getColor(), softness, (useByteTip)?(tip):(null), tipWidth, tipHeight, flattening*0.01, 1.0f-blending*0.01f, 1.0f-dilution*0.01f, retValues.getIntValue(), persistence * 10, startColor,
						boundingbox,retValues);
				lastSegmentLength = startLen;
				rx1 = boundingbox[0];
				ry1 = boundingbox[1];
				rx2 = boundingbox[2];
				ry2 = boundingbox[3];
				first = false;
			}
		}

		{
			Path p = new Path();
			if(measure.getSegment(startLen, startLen+middleLen, p, true)){
				PathMeasure m = new PathMeasure();
				m.setPath(p, false);
				// lastOffset is measured within the previous segment, so subtracting that segment's
				// length gives where the next dab falls in the following segment. Negative values
				// clamp to 0.
				float start = lastOffset - lastSegmentLength;
				if(start < 0)start = 0;
				// The middle segment is painted at constant full pressure.
				lastOffset = Native.BlendPath2(bitmap,m,start,1,1,
						jitter,radius, minRadius*0.01, jitterRadius*0.01,alpha*0.01, minAlpha*0.01, jitterAlpha*0.01, Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
						lockRotate,interval*0.01, manager.getColor(), softness, (useByteTip)?(tip):(null), tipWidth, tipHeight, flattening*0.01, 1.0f-blending*0.01f, 1.0f-dilution*0.01f, retValues.getIntValue(), persistence * 10, startColor,
						boundingbox,retValues);
				lastSegmentLength = middleLen;
				if(first){
					rx1 = boundingbox[0];
					ry1 = boundingbox[1];
					rx2 = boundingbox[2];
					ry2 = boundingbox[3];
					first = false;
				}else{
					rx1 = Math.min(rx1, boundingbox[0]);
					ry1 = Math.min(ry1, boundingbox[1]);
					rx2 = Math.max(rx2, boundingbox[2]);
					ry2 = Math.max(ry2, boundingbox[3]);
				}
			}

		}
		{
			Path p = new Path();
			if(measure.getSegment(startLen+middleLen, length, p, true)){
				PathMeasure m = new PathMeasure();
				m.setPath(p, false);
				float start = lastOffset - lastSegmentLength;
				if(start < 0)start = 0;
				// The end segment ramps pressure from 1 down to 0; its returned offset is not
				// needed because nothing follows it.
				Native.BlendPath2(bitmap,m,start,1,0,
						jitter,radius, minRadius*0.01, jitterRadius*0.01,alpha*0.01, minAlpha*0.01, jitterAlpha*0.01, Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
						lockRotate,interval*0.01, manager.getColor(), softness, (useByteTip)?(tip):(null), tipWidth, tipHeight, flattening*0.01, 1.0f-blending*0.01f, 1.0f-dilution*0.01f, retValues.getIntValue(), persistence * 10, startColor,
						boundingbox,retValues);
				if(first){
					rx1 = boundingbox[0];
					ry1 = boundingbox[1];
					rx2 = boundingbox[2];
					ry2 = boundingbox[3];
				}else{
					rx1 = Math.min(rx1, boundingbox[0]);
					ry1 = Math.min(ry1, boundingbox[1]);
					rx2 = Math.max(rx2, boundingbox[2]);
					ry2 = Math.max(ry2, boundingbox[3]);
				}
			}

		}

		// The merged rectangle is written back so the caller sees the area of all three segments,
		// not just the last one.
		boundingbox[0] = rx1;
		boundingbox[1] = ry1;
		boundingbox[2] = rx2;
		boundingbox[3] = ry2;

		cancelled = true;
		manager.end(rx1,ry1,rx2,ry2);
		return true;
	}
	@Override
	void incrementAlpha(boolean decrease) {
		// Steps by 10 within the 1 to 100 range that the constructor also uses.
		alpha = Util.limit(alpha + (decrease?-10:10), 1, 100);
	}
	@Override
	void incrementWidth(boolean decrease) {
		// Steps by 1 within the 1 to 50 range that the constructor also uses.
		radius = Util.limit(radius + (decrease?-1:1), 1, 50);
	}
}
