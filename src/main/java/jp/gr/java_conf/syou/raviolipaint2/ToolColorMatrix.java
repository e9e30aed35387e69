/*
 * A brush tool that applies a colour-matrix filter to the main bitmap along a stroke, using
 * Native.ColorMatrixPath. onTouchEvent builds a Path from touch events. In freehand style each
 * move extends the path, and the native call carries on from the distance it returned last time,
 * with pressure ramping from the previous value (op) to the current one (p). The line, rect and
 * oval styles only preview a shape until ACTION_UP, then apply it once. drawPath applies a given
 * path with a taper-in, a full-strength middle and a taper-out; every drawing path brackets its
 * work with manager.begin() and manager.end(bounds). Settings come from the config map and the
 * panel controls, and getConfig writes them back under the same keys.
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
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.HashMap;

import util.FilterManager;
import util.Native;

public class ToolColorMatrix extends Tool implements CustomSeekbar.OnCustomSeekBarChangeListener,CompoundButton.OnCheckedChangeListener {
	private int rx1,ry1,rx2,ry2;
	/**
	 * The field values apply only when toolConfig is null or empty; otherwise the constructor
	 * replaces each of them. Percent-style fields are scaled by 0.01 before use, so interval 50
	 * means 0.5 and press_gamma 100 is a linear pressure curve.
	 */
	private int radius=5,interval=50,press_max=100,press_min=0,alpha=50,softness=1,style=0,press_gamma=100,filterIndex=0;
	private boolean press_dens=true,press_size=true,smoothing=true,viewStateOpt=false;
	/**
	 * cx/cy is the current touch point and ox/oy the previous one. p and op are the current and
	 * previous pressure, normalised to 0..1. clength is the distance value passed between
	 * successive native calls within one stroke.
	 */
	private float cx,cy,ox,oy,p,op,maxP=1f,minP=0f,clength;
	private Path path=new Path();
	private PathMeasure measure=new PathMeasure();
	/**
	 * Starts as an identity 4x5 colour matrix. It is replaced by
	 * filter.getColorFilter(manager.getColor()) at each ACTION_DOWN and in drawPath, so the colour
	 * used stays fixed for the rest of that stroke.
	 */
	private float [] matrix= {1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0};
	private FilterManager.ColorMatrixFilter filter;
	public ToolColorMatrix(final MainActivity.ToolManager manager, String uuid, HashMap<String,String>toolConfig) {
		super(manager, uuid);
		if(toolConfig!=null && !toolConfig.isEmpty()) {
			radius=Util.limitString(toolConfig.get("radius"),5,1,50);
			interval=Util.limitString(toolConfig.get("interval"),50,1,400);
			press_max=Util.limitString(toolConfig.get("press_max"),100,0,100);
			press_min=Util.limitString(toolConfig.get("press_min"),0,0,100);
			press_gamma=Util.limitString(toolConfig.get("press_gamma"),100,17,400);
			alpha=Util.limitString(toolConfig.get("alpha"),100,1,100);
			style=Util.limitString(toolConfig.get("path_style"),0,0,3);
			softness=Util.limitString(toolConfig.get("softness"),2,0,3);
			// Boolean.valueOf returns false for a missing (null) key, so any flag absent from a
			// non-empty config ends up off, even though the fields start as true.
			press_dens=Boolean.valueOf(toolConfig.get("press_dens"));
			press_size=Boolean.valueOf(toolConfig.get("press_size"));
			smoothing=Boolean.valueOf(toolConfig.get("smoothing"));
			viewStateOpt=Boolean.valueOf(toolConfig.get("viewstate_opt"));
			filterIndex=Util.limitString(toolConfig.get("filter_index"),0,0,7);
		}
		filter=FilterManager.getColorMatrixFilter(index2Id(filterIndex));
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event, Bitmap mainBitmap, int[] rect) {
		cx=event.getX();
		cy=event.getY();
		// A new touch clears cancelled and resets the path. After a stroke is committed or
		// cancelled, every later event returns early until the next ACTION_DOWN.
		if(event.getAction()==MotionEvent.ACTION_DOWN) {
			cancelled=false;
			path.reset();
			matrix=filter.getColorFilter(manager.getColor());
		}
		else if(cancelled) {
			return true;
		}
		switch(style) {
		case PATH_STYLE_LINE:
		case PATH_STYLE_RECT:
		case PATH_STYLE_OVAL:
			if(event.getAction()==MotionEvent.ACTION_DOWN) {
				 ox=cx;
				 oy=cy;
				 return true;
			}
			else {
				// rect starts as a zero-size box at the current point. On ACTION_UP the native
				// call writes the bounds it touched into rect.
				rect[0]=(int) cx;
				rect[1]=(int) cy;
				rect[2]=(int) cx;
				rect[3]=(int) cy;
				// The shape is rebuilt from the anchor (ox, oy) to the current point on every
				// event, so getFeedBack always previews the latest shape.
				super.getPath(path, ox, oy, cx, cy,style);
				if(event.getAction()==MotionEvent.ACTION_UP &&!path.isEmpty()) {//確定
					manager.begin();
					float a,b;
					measure.setPath(path, false);
					// The line style runs from press_min to press_max along the shape. The rect and
					// oval styles use full pressure throughout.
					if(style==PATH_STYLE_LINE) {
						a=press_min*0.01f;
						b=press_max*0.01f;
					}
					else {
						a=1;
						b=1;
					}
					// Applies the whole shape in one call, starting at distance 0 and ramping
					// pressure from a to b.
					clength=Native.ColorMatrixPath(mainBitmap, measure, 0, a, b, radius, interval*0.01, alpha*0.01, !press_size,!press_dens,softness,matrix,rect);
					rx1=rect[0];
					ry1=rect[1];
					rx2=rect[2];
					ry2=rect[3];
					// Setting cancelled makes later events of this gesture return early, and makes
					// getFeedBack stop showing the preview.
					cancelled=true;
					manager.end(rx1, ry1, rx2, ry2);
				}
				return true;
			}
		default:
			// Example: press_min 20, press_max 80, press_gamma 200 and a raw pressure of 0.5. The
			// pressure is clamped to 0.5, normalised to (0.5-0.2)/0.6 = 0.5, then raised to
			// 0.5^2.0 = 0.25. When max is not above min, pressure is ignored and p is 1.
			maxP=press_max*0.01f;
			minP=press_min*0.01f;
			if(maxP-minP>0) {
				p=Util.limitF(event.getPressure(),minP,maxP);
				p=(p-minP)/(maxP-minP);
				p=(float) Math.pow(p, press_gamma*0.01);
			}
			else {
				p=1;
			}
			switch(event.getAction()) {
			case MotionEvent.ACTION_MOVE:
				// With smoothing on, the previous point is the control point and the midpoint is
				// the end point, so the curve trails the finger by half a segment. With smoothing
				// off, every batched historical sample is added as a straight line.
				if(smoothing) {
					path.quadTo(ox, oy, (ox+cx)*0.5f, (oy+cy)*0.5f);
				}
				else {
					int historySize=event.getHistorySize();
					for(int h=0; h<historySize; h++) {
						path.lineTo(event.getHistoricalX(h),event.getHistoricalY(h));
					}
					path.lineTo(cx, cy);
				}
				measure.setPath(path, false);
				// The measure covers the whole path, and the clength returned by the previous call
				// is passed back in along with the pressure ramp op to p.
				clength=Native.ColorMatrixPath(mainBitmap, measure, clength, op, p, radius, interval*0.01, alpha*0.01, !press_size,!press_dens,softness,matrix,rect);
				// The returned box is merged into the stroke bounds only if it has nonzero width
				// and height.
				if(rect[0]!=rect[2]&&rect[1]!=rect[3]) {
					rx1=Math.min(rx1, rect[0]);
					ry1=Math.min(ry1, rect[1]);
					rx2=Math.max(rx2, rect[2]);
					ry2=Math.max(ry2, rect[3]);
				}
				ox=cx;
				oy=cy;
				op=p;
				return true;
			case MotionEvent.ACTION_DOWN:
				// begin() is paired with the end() on ACTION_UP. The bounds start as a single
				// point and grow with each move.
				manager.begin();
				path.reset();
				path.moveTo(cx, cy);
				// 計測リセットする
				clength=0;
				rx1=rx2=(int) cx;
				ry1=ry2=(int) cy;
				ox=cx;
				oy=cy;
				// op equals p here, so the first moved segment has constant pressure.
				op=p;
				 return true;
			case MotionEvent.ACTION_UP:
				// Reports the accumulated bounds to the manager and locks out further events until
				// the next down.
				clength=0;
				cancelled=true;
				manager.end(rx1, ry1, rx2, ry2);
				return true;
			}
		}
			// Reached only by freehand actions other than down, move and up; the shape styles
			// return earlier.
			return true;
	}
	
	@Override
	void cancel() {
		cancelled=true;
	}

	@Override
	boolean getFeedBack(Path path) {
				// The shape styles copy their shape path into the preview. Freehand shows a circle
				// of the brush radius at the touch point, but only when drawBrushContour is set.
				// Each case returns false once the stroke is cancelled.
				switch(style) {
				case PATH_STYLE_LINE:
				case PATH_STYLE_RECT:
				case PATH_STYLE_OVAL:
					path.reset();
					path.addPath(this.path);
					return !cancelled;
				default:
					if(drawBrushContour) {
						path.reset();
						path.addCircle(cx, cy, radius, Path.Direction.CW);
						return !cancelled;
					}
					return false;
				}
	}

	@Override
	void getPanel(final LinearLayout parent) {
		final Context context=parent.getContext();
		// With attachToRoot true, inflate returns parent itself, so the lookups and the attach
		// listener below act on parent.
		View v= ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_tool_color_matrix, parent,true) ;
		final LinearLayout preview=	(LinearLayout)v.findViewById(R.id.tool_filter_dialog_parentview);
		// The chosen filter adds its own controls into this container, which is rebuilt whenever
		// the filter changes.
		filter.getPanel(preview,preview.getContext());
		final TextView tso=(TextView)v.findViewById(R.id.tool_set_option);
		final CustomSeekbar sR=(CustomSeekbar)v.findViewById(R.id.tool_arg_radius);
		final CustomSeekbar sI=(CustomSeekbar)v.findViewById(R.id.tool_arg_interval);
		final CustomSeekbar sD=(CustomSeekbar)v.findViewById(R.id.tool_arg_density);
		final CustomSeekbar sPmin=(CustomSeekbar)v.findViewById(R.id.tool_arg_press_min);
		final CustomSeekbar sPmax=(CustomSeekbar)v.findViewById(R.id.tool_arg_press_max);
		final CustomSeekbar sPcrv=(CustomSeekbar)v.findViewById(R.id.tool_arg_press_curve);
		final CustomSeekbar sH=(CustomSeekbar)v.findViewById(R.id.tool_arg_hardness);
		sR.setProgress(radius);
		sI.setProgress(interval);
		sPmin.setProgress(press_min);
		sPmax.setProgress(press_max);
		sPcrv.setProgress(press_gamma);
		sD.setProgress(alpha);
		sH.setProgress(softness);
		sR.setListener(this);
		sI.setListener(this);
		sPmin.setListener(this);
		sPmax.setListener(this);
		sPcrv.setListener(this);
		sD.setListener(this);
		sH.setListener(this);
		final CheckBox cD=(CheckBox)v.findViewById(R.id.tool_arg_press_dens);
		cD.setChecked(press_dens);
		cD.setOnCheckedChangeListener(this);
		final CheckBox cS=(CheckBox)v.findViewById(R.id.tool_arg_press_size);
		cS.setChecked(press_size);
		cS.setOnCheckedChangeListener(this);
		final CheckBox cSM=(CheckBox)v.findViewById(R.id.tool_arg_smoothing);
		cSM.setChecked(smoothing);
		cSM.setOnCheckedChangeListener(this);
		final Spinner spP=(Spinner)v.findViewById(R.id.spinner1);
		// An out-of-range style only changes what the spinner shows; the field itself is left as
		// it is.
		spP.setSelection(style>3?0:style);
		spP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Changing a setting during a live stroke cancels it once through the activity
				// before the new value takes effect.
				if(!cancelled) {
					manager.getMainActivity().onCancel(false);
					cancelled=true;
				}
				style=position;
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final Spinner filterSpinner=(Spinner)v.findViewById(R.id.spinner2);
		filterSpinner.setSelection(filterIndex>7?0:filterIndex);
		filterSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if(!cancelled) {
					manager.getMainActivity().onCancel(false);
					cancelled=true;
				}
				filterIndex=position;
				// The matrix is not resampled here; the new filter is first used at the next
				// ACTION_DOWN or drawPath.
				filter=FilterManager.getColorMatrixFilter(index2Id(filterIndex));
				preview.removeAllViews();
				filter.getPanel(preview,preview.getContext());
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		tso.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the advanced controls: the pressure min, max and curve seekbars and the
				// smoothing checkbox.
				viewStateOpt=!viewStateOpt;
				if(viewStateOpt) {
					sPmin.setVisibility(View.VISIBLE);
					sPmax.setVisibility(View.VISIBLE);
					sPcrv.setVisibility(View.VISIBLE);
					cSM.setVisibility(View.VISIBLE);
					tso.setTextColor(Color.LTGRAY);
				}
				else {
					sPmin.setVisibility(View.GONE);
					sPmax.setVisibility(View.GONE);
					sPcrv.setVisibility(View.GONE);
					cSM.setVisibility(View.GONE);
					tso.setTextColor(Color.WHITE);
				}
			}
		});
		//詳細設定の表示/非表示
		if(viewStateOpt) {
			tso.setTextColor(Color.LTGRAY);
		}
		else {
			sPmin.setVisibility(View.GONE);
			sPmax.setVisibility(View.GONE);
			sPcrv.setVisibility(View.GONE);
			cSM.setVisibility(View.GONE);
			tso.setTextColor(Color.WHITE);
		}
		v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			//OnDestroyの様な処理
			@Override
			public void onViewDetachedFromWindow(View v) {
				// Removes every listener and the filter panel when the view leaves the window, so
				// the controls stop calling into this tool.
				v.removeOnAttachStateChangeListener(this);
				preview.removeAllViews();
				tso.setOnClickListener(null);
				sR.setListener(null);
				sI.setListener(null);
				sPmin.setListener(null);
				sPmax.setListener(null);
				sPcrv.setListener(null);
				sD.setListener(null);
				sH.setListener(null);
				cD.setOnCheckedChangeListener(null);
				cS.setOnCheckedChangeListener(null);
				cSM.setOnCheckedChangeListener(null);
				spP.setOnItemSelectedListener(null);
				filterSpinner.setOnItemSelectedListener(null);
			}
			
			@Override
			public void onViewAttachedToWindow(View v) {}
		});
	}

	@Override
	public void onProgressChanged(CustomSeekbar seekBar, int value) {
		// Seekbar changes cancel an active stroke, unlike the checkbox changes handled in
		// onCheckedChanged.
		if(!cancelled) {
			manager.getMainActivity().onCancel(false);
			cancelled=true;
		}
		switch(seekBar.getId()) {
		case R.id.tool_arg_density:
			alpha=value;
			break;
		case R.id.tool_arg_hardness:
			softness=value;
			break;
		case R.id.tool_arg_interval:
			interval=value;
			break;
		case R.id.tool_arg_press_curve:
			press_gamma=value;
			break;
		case R.id.tool_arg_press_max:
			press_max=value;
			break;
		case R.id.tool_arg_press_min:
			press_min=value;
			break;
		case R.id.tool_arg_radius:
			radius=value;
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch(buttonView.getId()) {
		case R.id.tool_arg_press_dens:
			press_dens=isChecked;
			break;
		case R.id.tool_arg_press_size:
			press_size=isChecked;
			break;
		case R.id.tool_arg_smoothing:
			smoothing=isChecked;
			break;
		}
	}

	@Override
	HashMap<String, String> getConfig() {
		// Uses the same keys the constructor reads, so a saved map restores this tool's state.
		HashMap<String,String> ret=new HashMap<>();
		ret.put("radius",String.valueOf(radius));
		ret.put("interval", String.valueOf(interval));
		ret.put("press_max",String.valueOf(press_max));
		ret.put("press_min",String.valueOf(press_min));
		ret.put("press_gamma",String.valueOf(press_gamma));
		ret.put("alpha",String.valueOf(alpha));
		ret.put("path_style",String.valueOf(style));
		ret.put("softness",String.valueOf(softness));
		ret.put("filter_index",String.valueOf(filterIndex));
		ret.put("smoothing",String.valueOf(smoothing));
		ret.put("viewstate_opt",String.valueOf(viewStateOpt));
		ret.put("press_dens",String.valueOf(press_dens));
		ret.put("press_size",String.valueOf(press_size));
		return ret;
	}

	@Override
	public boolean drawPath(Path path,int start,int stop,Bitmap mainBitmap,int[] rect) {
		if(path==null ||path.isEmpty()) {
			return false;
		}
		manager.begin();
		matrix=filter.getColorFilter(manager.getColor());
		this.measure.setPath(path, false);
		float length=measure.getLength();
		// start and stop are the taper-in and taper-out lengths, clamped to the path length.
		// Example: length 100, start 20, stop 30 gives a middle of 50. With start 70 and stop 50
		// the sum is 120, so the taper-in becomes 70/120*100 ≈ 58.3, the middle is 0 and the
		// taper-out covers the remaining ≈ 41.7.
		float startLen=Util.limitF(start, 0, length);
		float endLen=Util.limitF(stop, 0, length);
		float sum=startLen+endLen;
		float midLen;
		// 入り・抜きの合計がパス長以上なら入りの長さを按分し、中間部分は無し
		if(sum>=length) {
			startLen=sum>0?startLen/sum*length:length-endLen;
			midLen=0;
		}
		else {
			midLen=length-sum;
		}
		rx1=0;
		ry1=0;
		rx2=0;
		ry2=0;
		Path temp=new Path();
		float clength=0;
		float drawn=0;
		boolean first=true;
		// Three sections are drawn: pressure 0 to 1, then 1 to 1, then 1 to 0. A section is
		// skipped when getSegment returns false, for example when its range is empty, and the
		// first section drawn initialises the bounds.
		if(measure.getSegment(0, startLen, temp, true)) {
			PathMeasure measure=new PathMeasure();
			measure.setPath(temp,false);
			clength=Native.ColorMatrixPath(mainBitmap, measure,0,0,1, radius, interval*0.01, alpha*0.01, !press_size,!press_dens,softness,matrix,rect);
			rx1=rect[0];
			ry1=rect[1];
			rx2=rect[2];
			ry2=rect[3];
			drawn=startLen;
			first=false;
		}
		temp.reset();
		if(this.measure.getSegment(startLen, startLen+midLen, temp, true)) {
			PathMeasure m2=new PathMeasure();
			m2.setPath(temp,false);
			// Subtracts the previous section's length from the returned distance, clamping at 0,
			// to get the starting offset into this section.
			clength=clength-drawn<0?0:clength-drawn;
			clength=Native.ColorMatrixPath(mainBitmap, m2, clength, 1, 1, radius, interval*0.01, alpha*0.01,!press_size,!press_dens,softness,matrix,rect);
			if(first) {
				rx1=rect[0];
				ry1=rect[1];
				rx2=rect[2];
				ry2=rect[3];
				first=false;
			}
			else {
				rx1=Math.min(rx1, rect[0]);
				ry1=Math.min(ry1, rect[1]);
				rx2=Math.max(rx2, rect[2]);
				ry2=Math.max(ry2, rect[3]);
			}
			drawn=midLen;
		}
		temp.reset();
		if(measure.getSegment(startLen+midLen, length, temp, true)) {
			PathMeasure m2=new PathMeasure();
			m2.setPath(temp,false);
			clength=clength-drawn<0?0:clength-drawn;
			// The final section's return value is not needed, because no later section follows.
			Native.ColorMatrixPath(mainBitmap, m2, clength, 1, 0, radius, interval*0.01, alpha*0.01, !press_size,!press_dens,softness,matrix,rect);
			if(first) {
				rx1=rect[0];
				ry1=rect[1];
				rx2=rect[2];
				ry2=rect[3];
			}
			else {
				rx1=Math.min(rx1, rect[0]);
				ry1=Math.min(ry1, rect[1]);
				rx2=Math.max(rx2, rect[2]);
				ry2=Math.max(ry2, rect[3]);
			}
		}
		rect[0]=rx1;
		rect[1]=ry1;
		rect[2]=rx2;
		rect[3]=ry2;
		// The stroke is marked as done before end() reports the union of the section bounds.
		cancelled=true;
		manager.end(rx1, ry1, rx2, ry2);
		return true;
	}
	
	@Override
	void incrementAlpha(boolean minus) {
		// Steps alpha by 10, clamped to 1..100. Width steps by 1 within 1..50, matching the
		// constructor's ranges.
		int a=minus?-10:10;
		alpha=Util.limit(alpha+a, 1, 100);
	}

	@Override
	void incrementWidth(boolean minus) {
		int a=minus?-1:1;
		radius=Util.limit(radius+a, 1, 50);
	}
	
	/**
	 *
	 * @param index &lt;Spinner&gt;の選択位置
	 * @return &lt;Filter&gt;が持つID
	 */
	private static int index2Id(int index) {
		// Maps spinner positions 0..7 to filter ids, and any other index falls back to ID_DODGE.
		switch(index) {
		case 0:
		return FilterManager.ID_DODGE;
		case 1:
			return FilterManager.ID_BURN;
		case 2:
			return FilterManager.ID_SATURATION;
		case 3:
			return FilterManager.ID_BRIGHTNESS;
		case 4:
			return FilterManager.ID_CONTRAST;
		case 5:
			return FilterManager.ID_ADDRGB;
		case 6:
			return FilterManager.ID_SEPIA;
		case 7:
			return FilterManager.ID_CUSTOM_MATRIX;
		default:
			return FilterManager.ID_DODGE;
		}
		
		}
	
}
