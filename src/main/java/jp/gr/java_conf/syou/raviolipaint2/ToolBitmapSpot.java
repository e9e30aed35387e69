/*
 * Stamps a tip bitmap repeatedly along the user's stroke onto the target bitmap through
 * Native.BitmapSpot, using the settings held in the fields. In freehand style the stroke path
 * grows on every move and is stamped while drawing. The line, rectangle and oval styles preview
 * the shape and stamp it once on release, while drawPath stamps a supplied path in three parts
 * whose strength fades in and out. Each drawing run is bracketed by manager.begin and manager.end,
 * with the changed bounds gathered in rx1..ry2, and the cancelled flag shuts out the rest of a
 * gesture once it ends or a setting changes. Settings come from the config map, are edited through
 * the panel built by getPanel, and are written back by getConfig.
 */
package jp.gr.java_conf.syou.raviolipaint2;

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

import java.util.HashMap;

import util.Native;

/**
 * 隣接するビットマップを数珠繋ぎに転写するツール.<br>
 * ビットマップの画像を切り替えれば
 * ブラシ,エアブラシ,エフェクト,ステッカ,インクなど
 * 様々なものにつかえる.
 */
public class ToolBitmapSpot extends Tool
	   implements CustomSeekbar.OnCustomSeekBarChangeListener
	   , CompoundButton.OnCheckedChangeListener
	   , Tool.OnExpandedByteMapSelectedListener {

	private int radius = 20;//半径
	/**
	 * Passed to the native call as interval*0.01, so the default 200 becomes 2.0.
	 */
	private int interval = 200;//線分とするか, Nx半径ごとにおく
	private int press_max = 100;//筆圧最大
	private int press_min = 0;//筆圧最小
	/**
	 * Stored as 1–100 and scaled by 0.01 at each native call, so 100 is passed as 1.0.
	 */
	private int alpha = 100;//濃度
	private int style = 0;//引き方
	private int press_gamma = 100;//筆圧カーブ歪み
	private boolean smoothing = true;//移動平均をとるか
	private int jitterRadius = 0;//半径揺らぎ
	private int minRadius = 0;//最小半径 1 -> 0.01
	private int jitterAlpha = 0;//濃度揺らぎ
	private int minAlpha = 100;//最小濃度 1 -> 0.01
	private int rotate = 0;//配置の角度
	private int jitterRotate = 0;//配置の角度揺らぎ
	private int jitter = 0;//位置揺らぎ
	private int flattening = 0;//平さ 1 -> 0.01
	private boolean lockRotate = false;//配置の角度を固定
	private boolean lockAlpha = false;//濃度を固定
	private boolean viewStateCore = true;
	private boolean viewStateJitter = false;
	private boolean viewStateTip = false;
	private boolean viewStateOpt = false;
	private String imagePath = null;

	/**
	 * Pressure limits for the current stroke, recomputed from press_max and press_min on every
	 * freehand event.
	 */
	private float maxP = 1;
	private float minP = 0;
	/**
	 * Shared by the touch modes and drawPath: the freehand stroke grows here between DOWN and UP,
	 * and the shape styles rebuild it on each event. The measure is re-pointed at whichever path
	 * is being stamped.
	 */
	private Path path=new Path();
	private PathMeasure measure=new PathMeasure();
	/**
	 * Value returned by the last freehand native call, handed back as its starting length on the
	 * next MOVE and reset on DOWN and UP.
	 */
	private float clength;
	private float op;//前の筆圧
	private float ox;//前の座標X
	private float oy;//前の座標Y
	private float p;//現在の筆圧
	private float cx;//現在の座標X
	private float cy;//現在の座標Y
	private Bitmap tip;//先端画像
	
	/**
	 * Bounding box of everything changed by the current stroke, widened after each native call and
	 * passed to manager.end.
	 */
	private int rx1;
	private int ry1;
	private int rx2;
	private int ry2;

	public ToolBitmapSpot(MainActivity.ToolManager toolManager, String uuid
			, HashMap<String, String> configMap){
		super(toolManager, uuid);
		if (configMap != null && !configMap.isEmpty()) {
			// Each numeric setting is read with a fallback and a min–max pair; the fallbacks and
			// ranges here must match the field defaults and the limits used by incrementWidth and
			// incrementAlpha.
			radius = Util.limitString(configMap.get("radius"), 20, 1, 512);
			interval = Util.limitString(configMap.get("interval"), 200, 1, 400);
			press_max = Util.limitString(configMap.get("press_max"), 100, 0, 100);
			press_min = Util.limitString(configMap.get("press_min"), 0, 0, 100);
			press_gamma = Util.limitString(configMap.get("press_gamma"), 100, 17, 400);
			alpha = Util.limitString(configMap.get("alpha"), 100, 1, 100);
			style = Util.limitString(configMap.get("path_style"), 0, 0, 3);
			jitter = Util.limitString(configMap.get("jitter"), 0, 0, 50);
			jitterRadius = Util.limitString(configMap.get("jitter_radius"), 0, 0, 100);
			jitterAlpha = Util.limitString(configMap.get("jitter_alpha"), 0, 0, 100);
			jitterRotate = Util.limitString(configMap.get("jitter_rotate"), 0, 0, 180);
			minRadius = Util.limitString(configMap.get("min_radius"), 100, 0, 100);
			minAlpha = Util.limitString(configMap.get("min_alpha"), 100, 0, 100);
			rotate = Util.limitString(configMap.get("rotate"), 0, 0, 360);
			flattening = Util.limitString(configMap.get("flattening"), 0, 0, 99);
			// Boolean.valueOf gives false for a missing key or any text other than "true", so an
			// absent entry turns smoothing and viewStateCore off even though their field defaults
			// are true.
			lockAlpha = Boolean.valueOf(configMap.get("lock_alpha"));
			lockRotate = Boolean.valueOf(configMap.get("lock_rotate"));
			smoothing = Boolean.valueOf(configMap.get("smoothing"));
			viewStateCore = Boolean.valueOf(configMap.get("viewstate_core"));
			viewStateJitter = Boolean.valueOf(configMap.get("viewstate_jitter"));
			viewStateTip = Boolean.valueOf(configMap.get("viewstate_tip"));
			viewStateOpt = Boolean.valueOf(configMap.get("viewstate_opt"));

			// The tip is reloaded from the saved path, capped at 512, and copied into a mutable
			// ARGB_8888 bitmap.
			tip = null;
			imagePath = configMap.get("external_image_path");
			if (null != imagePath) {
				try {
					Bitmap img = Util.getResizedImageFile(imagePath, 512);
					if (null != img) {
						tip = img.copy(Bitmap.Config.ARGB_8888, true);
					}
				} catch(OutOfMemoryError ex) {
					
				}
				// If loading failed or ran out of memory, the path is dropped so getConfig does
				// not save an image that could not be loaded.
				if (null == tip) {
					imagePath = null;
				}
			}
		}
	}

	@Override
	boolean getFeedBack(Path hint){
		// Shape styles return their own path as the preview; every other style value shows a
		// circle of the set radius at the finger, but only when brush contours are enabled.
		switch (style) {
		default:
			// The return value says whether a preview should be drawn; it becomes false once the
			// gesture is cancelled or finished.
			if (drawBrushContour) {
				hint.reset();
				hint.addCircle(cx, cy, radius, Path.Direction.CW);
				return !cancelled;
			} else {
				return false;
			}
		case PATH_STYLE_LINE: case PATH_STYLE_RECT: case PATH_STYLE_OVAL: 
			hint.reset();
			hint.addPath(path);
			return !cancelled;
		}
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event,Bitmap bmp,int[] rect){
		cx = event.getX();
		cy = event.getY();
		// DOWN starts a new gesture and clears the cancel flag; any later event of a cancelled
		// gesture is swallowed here before reaching either style.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			cancelled = false;
			path.reset();
		} else if (cancelled) {
			return true;
		}
		switch (style) {
		default:
			maxP =  press_max * 0.01F;
			minP =  press_min * 0.01F;
			
			// The raw pressure is clamped to the min–max window, rescaled to 0–1 and bent by the
			// gamma. For example, min 20, max 80, gamma 200 and pressure 0.5 give (0.5-0.2)/0.6 =
			// 0.5, then 0.5^2 = 0.25. A window of zero width or less gives full pressure 1.
			if ((maxP - minP) > 0) {
				p = Util.limitF(event.getPressure(), minP, maxP);
				p = (p - minP) / (maxP - minP);
				p = (float)Math.pow(p, press_gamma * 0.01);
			} else {
				p=1;
			}

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				//タッチ
				manager.begin();
				path.reset();
				path.moveTo(cx, cy);
				// Starting length handed to the first native call of the stroke.
				clength = (0.5F);
				// The change bounds start as the single touch point and only grow from there.
				rx1=rx2=(int)cx;
				ry1=ry2=(int)cy;
				// The previous point and pressure are seeded so the first MOVE has a segment start
				// and a starting strength.
				ox = cx;
				oy = cy;
				op = p;
				return true;
			}
			case MotionEvent.ACTION_MOVE: {
				// Smoothing uses the previous touch point as the control point and the midpoint to
				// the new point as the end, so the path trails the finger by half a step. Without
				// smoothing every batched historical sample is added as a straight line.
				if (smoothing) {
					path.quadTo(ox, oy, (ox + cx) * 0.5F, (oy + cy) * 0.5F);
				} else {
					int hisSize = event.getHistorySize();
					for (int i = 0; i < hisSize; ++i) {
						path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					path.lineTo(cx, cy);
				}
				// The whole accumulated path is measured again on every move; the returned value
				// is kept in clength and passed back as the starting length of the next call, with
				// op and p as the strength at its two ends.
				measure.setPath(path, false);
				clength = Native.BitmapSpot(bmp, measure, clength,
						op, p,
						jitter,
						radius, minRadius * 0.01, jitterRadius * 0.01,
						alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01,
						Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
						lockRotate,
						interval*0.01,
						tip, true,
						0.01 * flattening, lockAlpha,
						rect);
				// The rect filled by the native call is merged into the stroke bounds only when it
				// has width and height, so an empty result does not pull the box toward its
				// coordinates.
				if (rect[0] != rect[2] && rect[1] != rect[3]) {
					rx1 = Math.min(rx1, rect[0]);
					ry1 = Math.min(ry1, rect[1]);
					rx2 = Math.max(rx2, rect[2]);
					ry2 = Math.max(ry2, rect[3]);
				}

				// Current point and pressure become the previous ones for the next MOVE.
				ox = cx;
				oy = cy;
				op = p;
				return true;
			}
			case MotionEvent.ACTION_UP: {
				// Setting cancelled on UP makes any further non-DOWN events of this gesture return
				// at once.
				clength = 0;
				cancelled = true;
				manager.end(rx1,ry1,rx2,ry2);
				return true;
			}
			default:
				return true;
			}
		case PATH_STYLE_LINE: case PATH_STYLE_RECT: case PATH_STYLE_OVAL: 
			// For the shape styles, DOWN only records the anchor. MOVE rebuilds path for the feedback
			// preview, and the spots are stamped only on UP.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ox = cx;
				oy = cy;
				return true;
			}
			// Until release the rect holds only the current point.
			rect[0] = rect[2] = (int)cx;
			rect[1] = rect[3] = (int)cy;
			
			// The base class rebuilds path from the anchor to the current point for the chosen
			// shape style.
			super.getPath(path, ox, oy, cx, cy, style);
			if (event.getAction() == MotionEvent.ACTION_UP && !path.isEmpty()) {
				manager.begin();
				measure.setPath(path, false);
				
				// Only the line style uses press_min and press_max as start and end strength.
				// Rectangle and oval stamp at full strength throughout.
				final float inF = (style == PATH_STYLE_LINE ? (0.01F * press_min) : 1);
				final float outF = (style == PATH_STYLE_LINE ? (0.01F * press_max) : 1);
				// A fresh run starts at length 0 and the native routine fills rect with the area
				// it changed.
				Native.BitmapSpot(bmp, measure,
						0,
						inF, outF,
						jitter,
						radius, minRadius * 0.01, jitterRadius * 0.01,
						alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01,
						Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
						lockRotate, 
						interval*0.01,
						tip, true,
						0.01 * flattening, lockAlpha,
						rect);
				// The shape is stamped in a single call, so its rect is the whole change area.
				rx1 = rect[0];
				ry1 = rect[1];
				rx2 = rect[2];
				ry2 = rect[3];
				
				cancelled = true;
				manager.end(rx1,ry1,rx2,ry2);
			}
			return true;
		}
	}
	
	@Override
	void cancel(){
		// Marks the current gesture as finished so its remaining touch events are ignored until
		// the next DOWN.
		cancelled = true;
	}
	
	@Override
	void getPanel(LinearLayout panel) {
	    LayoutInflater inflater = (LayoutInflater)panel.getContext()
	    						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    // The layout is inflated straight into the given panel; the four header texts show or hide
	    // the core, tip, jitter and option groups.
	    View internalPanel = inflater.inflate(R.layout.dialog_tool_bitmap_spot,
	    						panel, true);
	    final TextView tsc = (TextView) internalPanel.findViewById(R.id.tool_set_core);
	    final TextView tst = (TextView) internalPanel.findViewById(R.id.tool_set_tip);
	    final TextView tsj = (TextView) internalPanel.findViewById(R.id.tool_set_jitter);
	    final TextView tso = (TextView) internalPanel.findViewById(R.id.tool_set_option);
	    final CustomSeekbar sR = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_radius);
	    final CustomSeekbar sD = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_density);//濃度
	    final CustomSeekbar sI = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_interval);//線に見えないところまで
	    final CustomSeekbar sF = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_flat);//平面にしていく芯の空洞の大きさ
	    final CustomSeekbar sRT = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_rotation);//回転
	    final CustomSeekbar sJitter = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_jitter);
	    final CustomSeekbar sJitterRadius = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_radius_jitter);
	    final CustomSeekbar sJitterAlpha = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_density_jitter);
	    final CustomSeekbar sJitterRotate = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_rotate_jitter);
	    final CustomSeekbar sMinRadius = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_radius_min);
	    final CustomSeekbar sMinAlpha = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_density_min);
	    final CustomSeekbar sPmin = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_press_min);
	    final CustomSeekbar sPmax = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_press_max);
	    final CustomSeekbar sPcrv = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_press_curve);
	    final Spinner spP = (Spinner) internalPanel.findViewById(R.id.spinner1);
	    final CheckBox cSM = (CheckBox) internalPanel.findViewById(R.id.tool_arg_smoothing);
	    final CheckBox cA = (CheckBox) internalPanel.findViewById(R.id.tool_arg_lock_tip_angle);
	    final CheckBox cL = (CheckBox) internalPanel.findViewById(R.id.tool_arg_lock_alpha);
	    final ImageButton imgT = (ImageButton) internalPanel.findViewById(R.id.tool_arg_bitmap_tip);
	    // Picking a tip opens the gallery through MainActivity; the chosen image comes back later
	    // through onItemSelected.
	    imgT.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				if (context instanceof MainActivity) {
					MainActivity mainActivity = (MainActivity) context;
					if (mainActivity != null) {
						mainActivity.pickImageFromGallery(MainActivity.RESULT_PICK_FILE_NAME_FOR_TOOL_BMP);
					}
				}
			}
	    });

	    if (tip != null) {
			// The thumbnail divides both sides by (longest side / 100) + 1, which keeps the
			// longest side under 100. For example, 512x300 gives 512/100 + 1 = 6, hence 85x50.
			int subSample = Math.max(tip.getWidth(), tip.getHeight()) / 100;
			subSample += 1;
			Bitmap tipThumb = Bitmap.createScaledBitmap(
			tip,
			tip.getWidth() / subSample,
			tip.getHeight() / subSample,
			true);
			imgT.setImageBitmap(tipThumb);
	    }
	    
	    // Each header toggles its view-state flag and its group's visibility; LTGRAY marks an open
	    // group and WHITE a closed one. The flags are saved by getConfig, so the panel reopens the
	    // same way.
	    final View.OnClickListener clicker = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewStateCore = !viewStateCore;
				if (viewStateCore) {
					sR.setVisibility(View.VISIBLE);
					sD.setVisibility(View.VISIBLE);
					cL.setVisibility(View.VISIBLE);
					sI.setVisibility(View.VISIBLE);
					spP.setVisibility(View.VISIBLE);
					imgT.setVisibility(View.VISIBLE);
					tsc.setTextColor(Color.LTGRAY);
				} else {
					sR.setVisibility(View.GONE);
					sD.setVisibility(View.GONE);
					cL.setVisibility(View.GONE);
					sI.setVisibility(View.GONE);
					spP.setVisibility(View.GONE);
					imgT.setVisibility(View.GONE);
					tsc.setTextColor(Color.WHITE);
				}
			}
		};
		
		tsc.setOnClickListener(clicker);
		tst.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewStateTip = !viewStateTip;
				if (viewStateTip) {
					sMinRadius.setVisibility(View.VISIBLE);
					sMinAlpha.setVisibility(View.VISIBLE);
					sF.setVisibility(View.VISIBLE);
					sRT.setVisibility(View.VISIBLE);
					cA.setVisibility(View.VISIBLE);
					tst.setTextColor(Color.LTGRAY);
				} else {
					sMinRadius.setVisibility(View.GONE);
					sMinAlpha.setVisibility(View.GONE);
					sF.setVisibility(View.GONE);
					sRT.setVisibility(View.GONE);
					cA.setVisibility(View.GONE);
					tst.setTextColor(Color.WHITE);
				}
			}
		});

		tsj.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewStateJitter = !viewStateJitter;
				if (viewStateJitter) {
					sJitter.setVisibility(View.VISIBLE);
					sJitterRadius.setVisibility(View.VISIBLE);
					sJitterAlpha.setVisibility(View.VISIBLE);
					sJitterRotate.setVisibility(View.VISIBLE);
					tsj.setTextColor(Color.LTGRAY);
				} else {
					sJitter.setVisibility(View.GONE);
					sJitterRadius.setVisibility(View.GONE);
					sJitterAlpha.setVisibility(View.GONE);
					sJitterRotate.setVisibility(View.GONE);
					tsj.setTextColor(Color.WHITE);
				}
			}
		});

		tso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewStateOpt = !viewStateOpt;
				if (viewStateOpt) {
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

	    // Sliders show the raw stored values, the same 1-to-100 style units the fields keep.
	    sR.setProgress(radius);
	    sI.setProgress(interval);
	    sPmin.setProgress(press_min);
	    sPmax.setProgress(press_max);
	    sPcrv.setProgress(press_gamma);
	    sD.setProgress(alpha);
	    sF.setProgress(flattening);
	    sRT.setProgress(rotate);
	    sJitter.setProgress(jitter);
	    sJitterRadius.setProgress(jitterRadius);
	    sJitterAlpha.setProgress(jitterAlpha);
	    sJitterRotate.setProgress(jitterRotate);
	    sMinRadius.setProgress(minRadius);
	    sMinAlpha.setProgress(minAlpha);
	    // Listeners are attached only after the initial values are set.
	    sR.setListener(this);
	    sI.setListener(this);
	    sPmin.setListener(this);
	    sPmax.setListener(this);
	    sPcrv.setListener(this);
	    sD.setListener(this);
	    sF.setListener(this);
	    sRT.setListener(this);
	    sJitter.setListener(this);
	    sJitterRadius.setListener(this);
	    sJitterAlpha.setListener(this);
	    sJitterRotate.setListener(this);
	    sMinRadius.setListener(this);
	    sMinAlpha.setListener(this);

	    // Checked states are set before the listener is attached for the same reason.
	    cSM.setChecked(smoothing);
	    cSM.setOnCheckedChangeListener(this);
	    cA.setChecked(lockRotate);
	    cA.setOnCheckedChangeListener(this);
	    cL.setChecked(lockAlpha);
	    cL.setOnCheckedChangeListener(this);

	    // Any stored style above 3 is shown as the first entry.
	    spP.setSelection(style > 3 ? 0 : style);
	    spP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// Changing style during a stroke cancels it through the main activity first, so a
				// half-drawn stroke is not continued under the new style.
				if (!cancelled) {
					manager.getMainActivity().onCancel(false);
					cancelled = true;
				}
				style = pos;
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});
		// Startup visibility repeats the header toggles' logic using the saved flags, without
		// flipping them.
		if (viewStateCore) {
			tsc.setTextColor(Color.LTGRAY);
		} else {
			sR.setVisibility(View.GONE);
			sD.setVisibility(View.GONE);
			cL.setVisibility(View.GONE);
			sI.setVisibility(View.GONE);
			spP.setVisibility(View.GONE);
			imgT.setVisibility(View.GONE);

			tsc.setTextColor(Color.WHITE);
		}

		if (viewStateTip) {
			tst.setTextColor(Color.LTGRAY);
		} else {
			sMinRadius.setVisibility(View.GONE);
			sMinAlpha.setVisibility(View.GONE);
			sF.setVisibility(View.GONE);
			sRT.setVisibility(View.GONE);
			cA.setVisibility(View.GONE);
			tst.setTextColor(Color.WHITE);
		}
		
		if (viewStateJitter) {
			tsj.setTextColor(Color.LTGRAY);
		} else {
			sJitter.setVisibility(View.GONE);
			sJitterRadius.setVisibility(View.GONE);
			sJitterAlpha.setVisibility(View.GONE);
			sJitterRotate.setVisibility(View.GONE);
			tsj.setTextColor(Color.WHITE);
		}

		if (viewStateOpt) {
			tso.setTextColor(Color.LTGRAY);
		} else {
			sPmin.setVisibility(View.GONE);
			sPmax.setVisibility(View.GONE);
			sPcrv.setVisibility(View.GONE);
			cSM.setVisibility(View.GONE);
			tso.setTextColor(Color.WHITE);
		}

		// When the panel leaves the window, every listener pointing back at this tool is removed
		// and the thumbnail is released; the listener also removes itself.
		internalPanel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}
			@Override
			public void onViewDetachedFromWindow(View v) {
				v.removeOnAttachStateChangeListener(this);
				tsc.setOnClickListener(null);
				tst.setOnClickListener(null);
				tsj.setOnClickListener(null);
				tso.setOnClickListener(null);
				sR.setListener(null);
				sI.setListener(null);
				sPmin.setListener(null);
				sPmax.setListener(null);
				sPcrv.setListener(null);
				sD.setListener(null);
				sF.setListener(null);
				sRT.setListener(null);
				sJitter.setListener(null);
				sJitterRadius.setListener(null);
				sJitterAlpha.setListener(null);
				sJitterRotate.setListener(null);
				sMinRadius.setListener(null);
				sMinAlpha.setListener(null);
				cSM.setOnCheckedChangeListener(null);
				cA.setOnCheckedChangeListener(null);
				cL.setOnCheckedChangeListener(null);
				spP.setOnItemSelectedListener(null);
				imgT.setOnClickListener(null);
				imgT.setImageBitmap(null);
			}
		});
	}
	
	@Override
	public void onProgressChanged(CustomSeekbar v, int progress) {
		// Any slider change ends the stroke in progress before the value changes.
		if (!cancelled){
			manager.getMainActivity().onCancel(false);
			cancelled = true;
		}
		switch (v.getId()) {
		default: break;
		
		// 基本設定
		case R.id.tool_arg_radius:
			// Values are stored exactly as the slider reports them; scaling to fractions or
			// radians happens where they are passed to the native call.
			radius = progress;
			break;
		case R.id.tool_arg_density:
			alpha = progress;
			break;
		case R.id.tool_arg_interval:
			interval = progress;
			break;

			// 先端
		case R.id.tool_arg_radius_min:
			minRadius = progress;
			break;
		case R.id.tool_arg_density_min:
			minAlpha = progress;
			break;
		case R.id.tool_arg_flat:
			flattening = progress;
			break;
		case R.id.tool_arg_rotation:
			rotate = progress;
			break;

			// 揺れ
		case R.id.tool_arg_radius_jitter:
			jitterRadius = progress;
			break;
		case R.id.tool_arg_density_jitter:
			jitterAlpha = progress;
			break;
		case R.id.tool_arg_jitter:
			jitter = progress;
			break;
		case R.id.tool_arg_rotate_jitter:
			jitterRotate = progress;
			break;

			// 筆圧
		case R.id.tool_arg_press_min:
			press_min = progress;
			break;
		case R.id.tool_arg_press_max:
			press_max = progress;
			break;
		case R.id.tool_arg_press_curve: 	
			press_gamma = progress;
			break;
		}
	}

	@Override
	HashMap<String, String> getConfig() {
		// Keys match the ones read in the constructor so a saved map restores the same tool.
		HashMap<String, String> configMap=new HashMap<String, String>();
		configMap.put("radius",String.valueOf(radius));
		configMap.put("interval",String.valueOf(interval));
		configMap.put("press_max",String.valueOf(press_max));
		configMap.put("press_min",String.valueOf(press_min));
		configMap.put("press_gamma",String.valueOf(press_gamma));
		configMap.put("alpha",String.valueOf(alpha));
		configMap.put("path_style",String.valueOf(style));
		configMap.put("jitter",String.valueOf(jitter));
		configMap.put("jitter_radius",String.valueOf(jitterRadius));
		configMap.put("jitter_alpha",String.valueOf(jitterAlpha));
		configMap.put("jitter_rotate",String.valueOf(jitterRotate));
		configMap.put("min_radius",String.valueOf(minRadius));
		configMap.put("min_alpha",String.valueOf(minAlpha));
		configMap.put("rotate",String.valueOf(rotate));
		configMap.put("flattening",String.valueOf(flattening));
		configMap.put("lock_alpha",String.valueOf(lockAlpha));
		configMap.put("lock_rotate",String.valueOf(lockRotate));
		configMap.put("smoothing",String.valueOf(smoothing));
		configMap.put("viewstate_core",String.valueOf(viewStateCore));
		configMap.put("viewstate_jitter",String.valueOf(viewStateJitter));
		configMap.put("viewstate_tip",String.valueOf(viewStateTip));
		configMap.put("viewstate_opt",String.valueOf(viewStateOpt));
		// May be null when no external tip is set or its loading failed.
		configMap.put("external_image_path",imagePath);
		return configMap;
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		default: break;
		case R.id.tool_arg_smoothing:
			smoothing = isChecked;
			break;
		case R.id.tool_arg_lock_alpha:
			lockAlpha = isChecked;
			break;
		case R.id.tool_arg_lock_tip_angle:
			lockRotate = isChecked;
			break;
		}
	}

	@Override
	public boolean onItemSelected(int id, String imgPath, Bitmap img, LinearLayout panel) {
		// Only an external bitmap with both an image and a path is taken. The method always returns
		// false.
		if (null != img && null != imgPath && id == SELECT_EXTERNAL_BITMAP) {
			// The new tip is used by the next native call; imagePath is saved only when the image
			// was taken.
			tip = img;
			if (null != panel) {
				ImageButton imgT
				= (ImageButton) panel.findViewById(R.id.tool_arg_bitmap_tip);
				if (null != imgT) {
					if (tip != null) {
						// Same thumbnail sizing as in getPanel, so the longest side stays under
						// 100.
						int subSample = Math.max(tip.getWidth(), tip.getHeight()) / 100;
						subSample += 1;
						Bitmap tipThumb = Bitmap.createScaledBitmap(
						tip,
						tip.getWidth() / subSample,
						tip.getHeight() / subSample,
						true);
						imgT.setImageBitmap(tipThumb);
					} else {
						imgT.setImageBitmap(null);
					}
				}
			}
			imagePath = imgPath;
		}
		return false;
	}
	
	/**
	 * Pathを描く.
	 * @param path Path
	 * @param startLength 始端側の長さ
	 * @param endLength 終端側の長さ
	 * @param bmp ビットマップ
	 * @param rect lockサイズ配列
	 */
	@Override
	public boolean drawPath(Path path, int startLength, int endLength, Bitmap bmp, int[] rect){
		// Returns false for a null or empty path without starting a manager run.
		if (path!=null&&!path.isEmpty()) {
			manager.begin();
			
			measure.setPath(path, false);
			float length = measure.getLength();
			//クリッピング
			float e1 = Util.limitF(startLength, 0, length);
			float e2 = Util.limitF(endLength, 0, length);
			
			//端っこだと位置の調整
			if ((e1 + e2) >= length) {
				// When the two ends overlap, the start part gets its proportional share and the
				// end part takes the rest, leaving no middle. For example, length 100, start 70
				// and end 50 give e1 = 100*70/120 ≈ 58.3, and the end runs from 58.3 to 100. When
				// both are zero on a path of length zero, e1 becomes 0.
				if ((e1 + e2) > 0) {
					final float ratio = e1 / (e1 + e2);
					e1 = length * ratio;
				} else {
					e1 = length - e2;
				}
				e2 = 0;
			} else {
				// From here on e2 holds the middle length. For example, length 100, startLength 20 and
				// endLength 30 give 0–20 start, 20–70 middle and 70–100 end.
				e2 = length - (e1 + e2);//中間の長さ
			}
			// Bounds start at zero and are overwritten by the first part that draws; if no part
			// draws, the manager and rect receive all zeros.
			rx1=0;
			ry1=0;
			rx2=0;
			ry2=0;
			Path path1=new Path();
			// ep0 carries the value returned by the previous part and segLength that part's
			// length.
			boolean first = true;
			float ep0 = 0;
			//直前に描いた区間の長さ
			float segLength = 0;
			//始端部分
			if (measure.getSegment(0, e1, path1, true)) {
				PathMeasure measure1=new PathMeasure();
				measure1.setPath(path1, false);
				// The start part goes from strength 0 to 1, the middle stays at 1, and the end
				// goes from 1 to 0.
				ep0 = Native.BitmapSpot(bmp, measure1,
						0,
						0, 1.0f,
						jitter,
						radius, minRadius * 0.01, jitterRadius * 0.01,
						alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01,
						Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
						lockRotate,
						interval * 0.01,
						tip, true,
						flattening * 0.01, lockAlpha,
						rect);
				
				rx1 = rect[0];
				ry1 = rect[1];
				rx2 = rect[2];
				ry2 = rect[3];
				segLength = e1;
				first = false;
			}
			//中間部分
			path1.reset();
			if (measure.getSegment(e1, e1 + e2, path1, true)) {
				float ep;
				PathMeasure measure1 = new PathMeasure();
				measure1.setPath(path1, false);
				
				// The next part starts from the previous return minus the previous part's length,
				// floored at 0. For example, a return of 23 after a 20-long start part gives a
				// middle starting length of 3.
				if ((ep = (ep0 - segLength)) < 0){
					ep = 0;
				}
				ep0 = Native.BitmapSpot(bmp, measure1,
						ep,
						1, 1,
						jitter,
						radius, minRadius * 0.01, jitterRadius * 0.01,
						alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01,
						Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
						lockRotate, 
						interval * 0.01,
						tip, true,
						flattening * 0.01, lockAlpha,
						rect);
				
				// The first part to draw sets the bounds and later parts widen them.
				if (first) {
					rx1 = rect[0];
					ry1 = rect[1];
					rx2 = rect[2];
					ry2 = rect[3];
					first = false;
				} else {
					rx1 = Math.min(rx1, rect[0]);
					ry1 = Math.min(ry1, rect[1]);
					rx2 = Math.max(rx2, rect[2]);
					ry2 = Math.max(ry2, rect[3]);
				}
				segLength = e2;
			}
			//終端部分
			path1.reset();
			
			// The end part runs from the close of the middle to the full length; its return value
			// is not needed.
			if (measure.getSegment(e1 + e2, length, path1, true)) {
				float ep;
				PathMeasure measure1 = new PathMeasure();
				measure1.setPath(path1, false);
				if ((ep = (ep0 - segLength)) < 0) {
					ep = 0;
				}
				Native.BitmapSpot(bmp, measure1,
						ep,
						1, 0,
						jitter,
						radius, minRadius * 0.01, jitterRadius * 0.01,
						alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01,
						Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate),
						lockRotate, 
						interval*0.01,
						tip, true,
						flattening*0.01, lockAlpha,
						rect);

				if (first) {
					rx1 = rect[0];
					ry1 = rect[1];
					rx2 = rect[2];
					ry2 = rect[3];
				} else {
					rx1 = Math.min(rx1, rect[0]);
					ry1 = Math.min(ry1, rect[1]);
					rx2 = Math.max(rx2, rect[2]);
					ry2 = Math.max(ry2, rect[3]);
				}
			}
			//ツール終了処理
			rect[0] = rx1;
			rect[1] = ry1;
			rect[2] = rx2;
			rect[3] = ry2;
			// drawPath finishes its run here and marks it cancelled, as UP does for a touch
			// stroke.
			cancelled = true;
			manager.end(rx1,ry1,rx2,ry2);
		} else {
			return false;
		}
		return true;
	}

	@Override
	void incrementAlpha(boolean minus) {
		// Steps by 10 within 1–100, so 95 goes to 100 and 5 minus 10 goes to 1.
		alpha = Util.limit(alpha + (minus ? -10 : 10), 1, 100);
	}

	@Override
	void incrementWidth(boolean minus) {
		// Steps by 1 within 1–512, the same range the constructor accepts for radius.
		radius =Util.limit(radius + (minus ? -1 : 1), 1, 512);
	}
}
