/*
 * Screen-tone fill tool. A touch gesture either drags out a rectangle (any region style other than
 * 1) or traces a freehand outline (style 1). On release, that region and the tone settings go to
 * ToneBuilder, which paints into the bitmap between manager.begin() and manager.end() using the
 * dirty rectangle it fills in; drawPath does the same for a supplied Path by sampling points along
 * it. The shared path field holds the in-progress outline that getFeedBack exposes for preview.
 * The cancelled flag, cleared on touch-down and set after a commit or cancel, gates every later
 * step of a gesture, and settings flow in from the config map, through the panel controls, and
 * back out through getConfig under the same keys.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PointF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.HashMap;
import java.util.LinkedList;

import util.ToneBuilder;

public class ToolTonePolygon extends Tool implements CustomSeekbar.OnCustomSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener
{

	//パスを作成するためのx,y
	private float x;
	private float y;
	//押下時のx,y
	private float ox;
	private float oy;

	private boolean gradient = false;//グラデーション有無
	private int style = 0;//領域選択
	private int blendmode =0;//描画モード
	/**
	 * Start density as a percentage (0 to 100) that is multiplied by 0.01 before drawing, so 50
	 * becomes 0.5.
	 */
	private int alpha=50;//トーンの濃度
	/**
	 * Only used when gradient is true; otherwise the end density passed to ToneBuilder equals
	 * alpha, giving a flat tone.
	 */
	private int alpha_stop=0;//グラデーションの終了時点のトーンの濃度
	private int angle=0;//角度
	/**
	 * Kept between 1 and 255 by the config read and by incrementAlpha.
	 */
	private int tone_alpha =255;
	private int tone_style = 0;
	private int tone_size = 10;
	private int tone_sub_pixels = 3;

	
	/**
	 * Reused by both region styles and copied out by getFeedBack for the live preview.
	 */
	Path path = new Path();
	/**
	 * Vertices of the freehand outline, collected only in style 1 and by drawPath, and emptied
	 * after each fill.
	 */
	private final LinkedList<PointF> ptList = new LinkedList<PointF>();
	
	public ToolTonePolygon(MainActivity.ToolManager manager, String uuid, HashMap<String, String> config)
	{
		super(manager, uuid);
		// Winding fill type, so a self-crossing freehand outline previews as filled.
		path.setFillType(Path.FillType.WINDING);
		// With no saved config every field keeps the default from its declaration.
		if(config == null || config.isEmpty()) return;
		
		// Each key is read through Util.limitString with the field's declared default and a bound
		// pair, so missing or odd entries still give a usable setting.
		tone_alpha = Util.limitString(config.get("tone_alpha"), 255, 1, 255);
		tone_size = Util.limitString(config.get("tone_size"), 10, 1, 100);
		angle = Util.limitString(config.get("tone_angle"), 0, 0, 180);
		alpha = Util.limitString(config.get("alpha"), 50, 0, 100);
		alpha_stop = Util.limitString(config.get("alpha_stop"), 0, 0, 100);
		tone_sub_pixels = Util.limitString(config.get("tone_sub_pixels"), 3, 1, 5);
		tone_style = Util.limitString(config.get("tone_type"), 0, 0, 5);
		style = Util.limitString(config.get("region_style"), 0, 0, 1);
		blendmode = Util.limitString(config.get("blend_mode"), 0, 0, 2);
		// Boolean.valueOf yields true only for the text "true" (any case), so a missing key leaves
		// the gradient off.
		gradient = Boolean.valueOf(config.get("tone_gradient"));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent ev, Bitmap b, int[] dirty_rect)
	{
		x = ev.getX();
		y = ev.getY();
		// The dirty rectangle is zeroed on every event, so callers see an empty area unless a fill
		// on this event filled it in.
		dirty_rect[0] = 0;
		dirty_rect[1] = 0;
		dirty_rect[2] = 0;
		dirty_rect[3] = 0;

		// Style 1 is the freehand polygon; every other value is treated as a rectangle drag.
		if(style != 1)//矩形
		{
			switch(ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					cancelled = false;
					path.reset();
					ox = x;
					oy = y;
					break;
				case MotionEvent.ACTION_MOVE:
					if(cancelled) return true;
					path.reset();
					// Rebuilt from scratch on each move, so the preview shows only the rectangle
					// between the press point and the current finger.
					path.addRect(x, y, ox, oy, Path.Direction.CW);
					break;
				case MotionEvent.ACTION_UP:
					if(cancelled)  return true;
					manager.begin();

					path.close();
					// Press and release points are truncated to ints; with gradient off and alpha
					// 50, both densities are 0.5 whatever alpha_stop holds.
					ToneBuilder.createGradientTone(b, (int)ox, (int)oy, (int)x, (int)y, tone_size,
							Util.Angle2Radian(angle),
							alpha * 0.01,
							(gradient ? alpha_stop : alpha) * 0.01,
							tone_style,
							manager.getColor(),
							tone_alpha,
							dirty_rect,
					        tone_sub_pixels,
					        blendmode);
					manager.end(dirty_rect[0], dirty_rect[1], dirty_rect[2], dirty_rect[3]);
					// Marking the gesture finished makes any further MOVE or UP return early until
					// the next DOWN, and hides the preview.
					cancelled = true;
				default:
					break;
			}
		}
		else
		{
			switch(ev.getAction())
			{
				case MotionEvent.ACTION_DOWN:
					cancelled = false;
					ptList.clear();
					// The first point goes both into the vertex list used for filling and into the
					// preview path.
					ptList.add(new PointF(x, y));
					path.reset();
					path.moveTo(x, y);
					break;
				case MotionEvent.ACTION_MOVE:
					if(cancelled) return true;

					ptList.add(new PointF(x,y));
					path.lineTo(x, y);
					break;
				case MotionEvent.ACTION_UP:
					if(cancelled)  return true;
					// The release point is appended so the filled polygon reaches where the finger
					// lifted.
					ptList.add(new PointF(x, y));
					manager.begin();

					path.close();
					ToneBuilder.drawFillPolygon(b, 
							ptList,
							tone_size,
					        Util.Angle2Radian(angle),
							alpha * 0.01,
							(gradient ? alpha_stop : alpha) * 0.01,
							tone_style,
							manager.getColor(),
							tone_alpha,
							dirty_rect,
					        tone_sub_pixels,
					        blendmode);
					manager.end(dirty_rect[0], dirty_rect[1], dirty_rect[2], dirty_rect[3]);
					ptList.clear();
					cancelled = true;
				default:
					break;
			}
		}

		return true;
	}
	
	@Override
	public boolean drawPath(Path p, int lengthIn, int lengthOut, Bitmap b, int[] dirty_rect)
	{
		// Nothing is drawn and false is returned for an absent or empty path.
		if(p == null || p.isEmpty())return false;
		p.close();
		
		PathMeasure pm = new PathMeasure();
		// forceClosed counts the closing segment in the measured length.
		pm.setPath(p, true);
		float[] pt = new float[2];
		
		float length = pm.getLength();

		ptList.clear();
		// Samples a vertex every 10 units of length; a length of 95 gives points at 0, 10, up to
		// 90, which is ten vertices.
		for(float i = 0;i <= length;i+=10){
			pm.getPosTan(i, pt, null);
			ptList.add(new PointF(pt[0], pt[1]));
		}
		manager.begin();

		ToneBuilder.drawFillPolygon(b,
				ptList,
				tone_size,
		        Util.Angle2Radian(angle),
				alpha * 0.01,
				(gradient ? alpha_stop : alpha) * 0.01,
				tone_style,
				manager.getColor(),
				tone_alpha,
				dirty_rect,
		        tone_sub_pixels,
		        blendmode);
		
		manager.end(dirty_rect[0], dirty_rect[1], dirty_rect[2], dirty_rect[3]);
		ptList.clear();
		return true;
	}
	
	@Override
	void cancel()
	{
		// Dropping the vertices and setting cancelled makes the rest of the current gesture
		// ignored.
		ptList.clear();
		cancelled = true;
	}
	
	@Override
	boolean getFeedBack(Path fb) 
	{
		// The preview path is reset first, so after a commit or cancel the caller gets an empty
		// path and false.
		fb.reset();
		if(!cancelled)
		{
			fb.addPath(path);
		}

		return !cancelled;
	}


	/** ダイアログのレイアウトを設定する */
	@Override
	void getPanel(LinearLayout layout)
	{
		LayoutInflater inflater = 
				(LayoutInflater)layout.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.dialog_tool_tone, layout, true);
		
		CheckBox cG = (CheckBox)v.findViewById(R.id.tool_arg_gradient);
		cG.setChecked(gradient);
		cG.setOnCheckedChangeListener(this);
		
		CustomSeekbar sD = (CustomSeekbar)v.findViewById(R.id.tool_arg_density_start);
		CustomSeekbar sDS = (CustomSeekbar)v.findViewById(R.id.tool_arg_density_stop);
		CustomSeekbar sA = (CustomSeekbar)v.findViewById(R.id.tool_arg_angle);
		CustomSeekbar sA1 = (CustomSeekbar)v.findViewById(R.id.tool_arg_density);
		CustomSeekbar sS = (CustomSeekbar)v.findViewById(R.id.tool_arg_size);
		CustomSeekbar sSP = (CustomSeekbar)v.findViewById(R.id.tool_arg_sub_pixels);

		sD.setProgress(alpha);
		sDS.setProgress(alpha_stop);
		sA.setProgress(angle);
		sA1.setProgress(tone_alpha);
		sS.setProgress(tone_size);
		sSP.setProgress(tone_sub_pixels);
		
		sD.setListener(this);
		sDS.setListener(this);
		sA.setListener(this);
		sA1.setListener(this);
		sS.setListener(this);
		sSP.setListener(this);
		
		Spinner spS = (Spinner)v.findViewById(R.id.tool_arg_style);
		// A stored style outside the spinner's two entries falls back to the first entry.
		spS.setSelection(style > 1 ? 0 : style);
		spS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id)
			{
				// Changing the region style mid-gesture aborts the stroke once through the
				// activity, then marks it cancelled so the old style's outline is not committed.
				if(!cancelled)
				{
					manager.getMainActivity().onCancel(false);
					cancelled = true;
				}
				style = position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> parent){}
		});
		
		Spinner spM = (Spinner)v.findViewById(R.id.tool_blendmode);
		spM.setSelection(blendmode > 2 ? 0 : blendmode);
		spM.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
			        int position, long id)
			{
				if(!cancelled)
				{
					manager.getMainActivity().onCancel(false);
					cancelled = true;
				}
				blendmode = position;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		Spinner spTS = (Spinner)v.findViewById(R.id.tool_tone_style);
		spTS.setSelection(tone_style > 5 ? 0 : tone_style);
		spTS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if(!cancelled)
				{
					manager.getMainActivity().onCancel(false);
					cancelled = true;
				}
				tone_style = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});
		
		// When the panel leaves the window, every listener is detached so its widgets no longer
		// write into this tool.
		v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener()
		{
			@Override
			public void onViewDetachedFromWindow(View v1)
			{
				v1.removeOnAttachStateChangeListener(this);
				cG.setOnCheckedChangeListener(null);
				spS.setOnItemSelectedListener(null);
				spM.setOnItemSelectedListener(null);
				spTS.setOnItemSelectedListener(null);
				sD.setListener(null);
				sDS.setListener(null);
				sA.setListener(null);
				sA1.setListener(null);
				sS.setListener(null);
				sSP.setListener(null);
			}
			@Override
			public void onViewAttachedToWindow(View v){}
		});
	}

	@Override
	void incrementAlpha(boolean b)
	{
		// A true argument lowers tone opacity by 25, clamped to 1..255; for example 10 becomes 1
		// instead of -15.
		int v = b ? -25 : 25;
		tone_alpha = Util.limit(tone_alpha + v, 1, 255);
	}
	@Override
	void incrementWidth(boolean b){}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		switch(buttonView.getId())
		{
			case R.id.tool_arg_gradient:
				gradient = isChecked;
				break;
		}
		
	}

	@Override
	public void onProgressChanged(CustomSeekbar seek, int value)
	{
		// Seekbar values are stored directly by view id, relying on each bar's own range from the
		// layout.
		switch(seek.getId())
		{
		case R.id.tool_arg_density:
			tone_alpha = value;
			break;
		case R.id.tool_arg_density_start:
			alpha = value;
			break;
		case R.id.tool_arg_density_stop:
			alpha_stop = value;
			break;
		case R.id.tool_arg_angle:
			angle = value;
			break;
		case R.id.tool_arg_size:
			tone_size = value;
			break;
		case R.id.tool_arg_sub_pixels:
			tone_sub_pixels = value;
			break;
		}		
	}

	@Override
	HashMap<String, String> getConfig()
	{
		// Keys match the ones read in the constructor, so a saved map restores the same settings.
		HashMap<String, String> config = new HashMap<String, String>();
		config.put("tone_alpha", String.valueOf(tone_alpha));
		config.put("tone_size", String.valueOf(tone_size));
		config.put("tone_angle", String.valueOf(angle));
		config.put("alpha", String.valueOf(alpha));
		config.put("alpha_stop", String.valueOf(alpha_stop));
		config.put("tone_sub_pixels",String.valueOf(tone_sub_pixels));
		config.put("tone_type", String.valueOf(tone_style));
		config.put("region_style", String.valueOf(style));
		config.put("blend_mode", String.valueOf(blendmode));
		config.put("tone_gradient", String.valueOf(gradient));
		
		return config;
	}
}
