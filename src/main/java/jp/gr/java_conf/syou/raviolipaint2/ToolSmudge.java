/*
 * Smudges a bitmap along a path through Native.SmudgePath, then reads back rect as the changed
 * area. Freehand strokes are smudged piece by piece as touch events arrive: clength and the
 * previous pressure are carried from one move to the next, and the stroke's bounds grow as it
 * goes. Line, rect and oval styles only rebuild a preview path until ACTION_UP, then smudge it
 * once. Every applied stroke sits between manager.begin() and manager.end(bounds). Panel widgets
 * write straight into the setting fields, and getConfig and the constructor pass those fields
 * through a string map.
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

import util.Native;

public class ToolSmudge extends Tool implements
	CustomSeekbar.OnCustomSeekBarChangeListener,
	CompoundButton.OnCheckedChangeListener{
	/**
	 * cx,cy hold the current touch point; ox,oy hold the previous point, or the shape's anchor
	 * point in the shape styles.
	 */
	private float cx,cy,ox,oy;
	/**
	 * clength is what the last SmudgePath call returned, and it is passed back on the next move; p
	 * and op are the current and previous mapped pressures.
	 */
	private float clength,p,op;
	/**
	 * Union of the rects the native calls report during one stroke, handed to manager.end.
	 */
	private int ry1,ry2,rx1,rx2;
	//ツールセッティング
	private int radius=5;//px
	private int interval=25;//percent
	private int press_max = 100, press_min = 0;//percent
	private int alpha=100;//percent
	private int softness=2;
	private int style=0;
	/**
	 * Exponent in percent applied to normalized pressure. For example, 200 turns 0.5 into 0.25,
	 * and 100 leaves it linear.
	 */
	private int press_gamma=100;//percent
	private boolean press_dens=false,press_size=false,smoothing=true;
	/**
	 * Whether the advanced rows (pressure min, max, curve and smoothing) are shown in the panel.
	 */
	private boolean viewStateOpt=false;

	/**
	 * Recomputed from press_max and press_min on every freehand event.
	 */
	private float maxP=1.0f,minP=0.0f;
	private Path path=new Path();
	private PathMeasure measure = new PathMeasure();

	public ToolSmudge(MainActivity.ToolManager tmanager,String uuid,HashMap<String,String> config) {
		super(tmanager,uuid);
		// Numeric keys go through Util.limitString with the current value and a range. Booleans
		// use Boolean.valueOf, which gives false for a missing key, so a non-empty map without
		// "smoothing" turns smoothing off.
		if(config!=null && !config.isEmpty()){
			radius=Util.limitString(config.get("radius"), radius, 1,50);
			interval=Util.limitString(config.get("interval"), interval, 1, 400);
			press_max=Util.limitString(config.get("press_max"), press_max, 0, 100);
			press_min=Util.limitString(config.get("press_min"), press_min, 0, 100);
			press_gamma=Util.limitString(config.get("press_gamma"), press_gamma, 17, 400);
			alpha=Util.limitString(config.get("alpha"), alpha, 1, 100);
			style=Util.limitString(config.get("path_style"), style, 0, 3);
			softness=Util.limitString(config.get("softness"), softness, 0, 3);
			press_dens=Boolean.valueOf(config.get("press_dens"));
			press_size=Boolean.valueOf(config.get("press_size"));
			smoothing=Boolean.valueOf(config.get("smoothing"));
			viewStateOpt=Boolean.valueOf(config.get("viewstate_opt"));
		}
	};

	@Override
	public boolean onTouchEvent(MotionEvent event, Bitmap bitmap,int[] rect) {
		cx=event.getX();
		cy=event.getY();
		// Only ACTION_DOWN clears cancelled; after a cancel or an ACTION_UP, the rest of that
		// gesture is ignored.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			cancelled=false;
			path.reset();
		}else if(cancelled){
			return true;
		}

		// Any style that is not one of the three shape constants is treated as freehand.
		switch(style){
			default:
				maxP=press_max*0.01f;
				minP=press_min*0.01f;
				// Maps pressure into [0,1]. With min 20, max 80 and pressure 0.5: (0.5-0.2)/0.6 =
				// 0.5, then gamma 100 keeps 0.5. When max is not above min, full pressure is used,
				// which avoids dividing by zero.
				if(maxP-minP>0){
					p=Util.limitF(event.getPressure(), minP, maxP );
					p=(p-minP)/(maxP-minP);
					p=(float)Math.pow(p,press_gamma*0.01) ;
				}else{
					p=1.0f;
				}
				switch(event.getAction()){
					case MotionEvent.ACTION_DOWN:
						manager.begin();
						path.reset();
						path.moveTo(cx, cy);
						clength=0;
						rx1=rx2=(int)cx;
						ry1=ry2=(int)cy;
						ox=cx;
						oy=cy;
						op=p;
						break;
					case MotionEvent.ACTION_MOVE:
						// Draws a quadratic curve to the midpoint, with the previous touch point
						// as control, so the path trails the finger by half a segment. The
						// non-smoothed branch adds the batched historical points as straight
						// lines.
						if(smoothing){
							path.quadTo(ox, oy, (ox + cx) * 0.5f, (oy + cy) * 0.5f);
						}else{
							int count = event.getHistorySize();
							for(int i=0;i< count;i++){
								path.lineTo(event.getHistoricalX(i),event.getHistoricalY(i));
							}
							path.lineTo(cx,cy);
						}
						// The whole path is measured again on each move; clength tells the native
						// call where the previous smudge stopped along it.
						measure.setPath(path,false);
						clength=Native.SmudgePath(bitmap, measure, clength,op,p,radius, interval*0.01, alpha*0.01, !press_dens, softness, rect);
						// A rect with equal left and right, or equal top and bottom, is not merged
						// into the bounds.
						if(rect[0]!=rect[2]&&rect[1]!=rect[3]){
							rx1=Math.min(rx1, rect[0]);
							ry1=Math.min(ry1, rect[1]);
							rx2=Math.max(rx2, rect[2]);
							ry2=Math.max(ry2, rect[3]);
						}
						ox=cx;
						oy=cy;
						op=p;
						break;
					case MotionEvent.ACTION_UP:
						clength=0;
						// Marks the stroke finished so that stray events before the next
						// ACTION_DOWN are dropped.
						cancelled=true;
						manager.end(rx1, ry1, rx2, ry2);
						break;
				}
				break;
			case PATH_STYLE_LINE:
			case PATH_STYLE_RECT:
			case PATH_STYLE_OVAL:
				// On ACTION_DOWN the shape styles only record the anchor point.
				if(event.getAction()==MotionEvent.ACTION_DOWN){
					ox=cx;
					oy=cy;
					break;
				}
				rect[0]=(int)cx;
				rect[1]=(int)cy;
				rect[2]=(int)cx;
				rect[3]=(int)cy;
				// The shape is rebuilt from anchor to current point on every later event, so
				// getFeedBack can preview it.
				super.getPath(path,ox,oy,cx,cy,style);
				if(event.getAction()==MotionEvent.ACTION_UP && !path.isEmpty()){
					manager.begin();
					measure.setPath(path,false);
					// A line ramps pressure from press_min to press_max along its length; rect and
					// oval use full pressure.
					Native.SmudgePath(
						bitmap,
						measure,
						0,
						(style==PATH_STYLE_LINE?press_min*0.01f:1),
						(style==PATH_STYLE_LINE?press_max*0.01f:1),
						radius,
						interval*0.01,
						alpha*0.01,
						!press_dens, softness, rect
					);
					// These bounds are taken whole from the single native call instead of being
					// merged.
					rx1=rect[0];
					ry1=rect[1];
					rx2=rect[2];
					ry2=rect[3];
					cancelled=true;
					manager.end(rx1, ry1, rx2, ry2);
				}
				break;
		}
		return true;
	}

	@Override
	void cancel() {
		cancelled = true;
	}

	@Override
	boolean getFeedBack(Path contour) {
		switch(style){
			case PATH_STYLE_LINE:
			case PATH_STYLE_RECT:
			case PATH_STYLE_OVAL:
				contour.reset();
				contour.addPath(path);
				return !cancelled;
			default:
				if (drawBrushContour) {
					contour.reset();
					contour.addCircle(cx, cy, radius, Path.Direction.CW);
					return !cancelled;
				}
		}
		return false;
	}

	@Override
	void getPanel(LinearLayout panel) {
		LayoutInflater inflater=(LayoutInflater)panel.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View container = inflater.inflate(R.layout.dialog_tool_blur_smudge, panel, true);

		final TextView optionLabel = container.findViewById(R.id.tool_set_option);
		final CustomSeekbar arg_radius = container.findViewById(R.id.tool_arg_radius);
		final CustomSeekbar arg_interval = container.findViewById(R.id.tool_arg_interval);
		final CustomSeekbar arg_density = container.findViewById(R.id.tool_arg_density);
		final CustomSeekbar arg_press_min = container.findViewById(R.id.tool_arg_press_min);
		final CustomSeekbar arg_press_max = container.findViewById(R.id.tool_arg_press_max);
		final CustomSeekbar arg_press_gamma = container.findViewById(R.id.tool_arg_press_curve);
		final CustomSeekbar arg_softness = container.findViewById(R.id.tool_arg_hardness);
		arg_radius.setProgress(radius);
		arg_interval.setProgress(interval);
		arg_press_min.setProgress(press_min);
		arg_press_max.setProgress(press_max);
		arg_press_gamma.setProgress(press_gamma);
		arg_density.setProgress(alpha);
		arg_softness.setProgress(softness);
		arg_radius.setListener(this);
		arg_interval.setListener(this);
		arg_press_min.setListener(this);
		arg_press_max.setListener(this);
		arg_press_gamma.setListener(this);
		arg_density.setListener(this);
		arg_softness.setListener(this);
		final CheckBox arg_press_dens = container.findViewById(R.id.tool_arg_press_dens);
		arg_press_dens.setChecked(press_dens);
		arg_press_dens.setOnCheckedChangeListener(this);
		final CheckBox arg_press_size = container.findViewById(R.id.tool_arg_press_size);
		// The pressure-size box is always shown unchecked and disabled, whatever press_size holds.
		arg_press_size.setChecked(false);
		arg_press_size.setEnabled(false);
		final CheckBox arg_smoothing = container.findViewById(R.id.tool_arg_smoothing);
		arg_smoothing.setChecked(smoothing);
		arg_smoothing.setOnCheckedChangeListener(this);
		final Spinner spin_style = container.findViewById(R.id.spinner1);
		// A style above 3 is shown as the first entry.
		spin_style.setSelection(style<=3?style:0);
		spin_style.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// A style change cancels any stroke in progress through onCancel(false) before the
				// style switches, so the stroke is not continued by another style's branch.
				if(!cancelled){
					manager.getMainActivity().onCancel(false);
					cancelled=true;
				}
				style=position;
			}
			@Override
			public void onNothingSelected(AdapterView<?> adapterView) {
			}
		});

		optionLabel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Toggles the advanced rows and records the choice, so getConfig saves it.
				viewStateOpt=!viewStateOpt;
				if(viewStateOpt){
					arg_press_min.setVisibility(View.VISIBLE);
					arg_press_max.setVisibility(View.VISIBLE);
					arg_press_gamma.setVisibility(View.VISIBLE);
					arg_smoothing.setVisibility(View.VISIBLE);
					optionLabel.setTextColor(Color.LTGRAY);
				}else {
					arg_press_min.setVisibility(View.GONE);
					arg_press_max.setVisibility(View.GONE);
					arg_press_gamma.setVisibility(View.GONE);
					arg_smoothing.setVisibility(View.GONE);
					optionLabel.setTextColor(Color.WHITE);
				}
			}
		});

		// Sets the starting visibility to match viewStateOpt.
		if(viewStateOpt) {
			optionLabel.setTextColor(Color.LTGRAY);
		}else {
			arg_press_min.setVisibility(View.GONE);
			arg_press_max.setVisibility(View.GONE);
			arg_press_gamma.setVisibility(View.GONE);
			arg_smoothing.setVisibility(View.GONE);
			optionLabel.setTextColor(Color.WHITE);
		}

		container.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View view) {
			}
			@Override
			public void onViewDetachedFromWindow(View view) {
				// Once the panel is detached, every listener is cleared so the widgets stop
				// calling into this tool.
				view.removeOnAttachStateChangeListener(this);
				optionLabel.setOnClickListener(null);
				arg_radius.setListener(null);
				arg_interval.setListener(null);
				arg_press_min.setListener(null);
				arg_press_max.setListener(null);
				arg_press_gamma.setListener(null);
				arg_density.setListener(null);
				arg_softness.setListener(null);
				arg_press_dens.setOnCheckedChangeListener(null);
				arg_smoothing.setOnCheckedChangeListener(null);
				spin_style.setOnItemSelectedListener(null);
			}
		});
	}

	@Override
	public void onProgressChanged(CustomSeekbar customSeekbar, int progress) {
		// A change to any slider first cancels a stroke in progress, so a stroke never mixes old
		// and new settings.
		if(!cancelled){
			manager.getMainActivity().onCancel(false);
			cancelled=true;
		}
		switch(customSeekbar.getId()){
			case R.id.tool_arg_density:
				alpha=progress;
				break;
			case R.id.tool_arg_hardness:
				softness=progress;
				break;
			case R.id.tool_arg_interval:
				interval=progress;
				break;
			case R.id.tool_arg_press_curve:
				press_gamma=progress;
				break;
			case R.id.tool_arg_press_max:
				press_max=progress;
				break;
			case R.id.tool_arg_press_min:
				press_min=progress;
				break;
			case R.id.tool_arg_radius:
				radius=progress;
				break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
		switch(compoundButton.getId()){
			case R.id.tool_arg_press_dens:
				press_dens=checked;
				break;
			case R.id.tool_arg_press_size:
				press_size=checked;
				break;
			case R.id.tool_arg_smoothing:
				smoothing=checked;
				break;
		}
	}

	@Override
	HashMap<String, String> getConfig() {
		HashMap<String,String> conf=new HashMap<String,String>();
		conf.put("radius", String.valueOf(radius));
		conf.put("interval", String.valueOf(interval));
		conf.put("press_max", String.valueOf(press_max));
		conf.put("press_min", String.valueOf(press_min));
		conf.put("press_gamma", String.valueOf(press_gamma ));
		conf.put("alpha", String.valueOf(alpha));
		conf.put("path_style", String.valueOf(style));
		conf.put("softness", String.valueOf(softness));
		conf.put("smoothing", String.valueOf(smoothing));
		conf.put("viewstate_opt", String.valueOf(viewStateOpt));
		conf.put("press_dens", String.valueOf(press_dens));
		conf.put("press_size", String.valueOf(press_size));
		return conf;
	}

	@Override
	public boolean drawPath(Path path, int lengthIn,int lengthOut, Bitmap bitmap,
			int[] rect) {
		if(path==null||path.isEmpty())return false;

		float cp1, cp2;
		manager.begin();
		measure.setPath(path,false);
		float length = measure.getLength();
		// The fade lengths are clamped to the path length first.
		cp1 = Util.limitF(lengthIn, 0, length);
		cp2 = Util.limitF(lengthOut, 0, length);
		//cp2 becomes the length of the middle part
		if (cp1 + cp2 >= length) {
			// When the fades overlap, the fade-in gets its proportional share and the middle is
			// dropped. For example, length 100, in 80 and out 60 give a sum of 140, so cp1 ≈ 57.1
			// and the fade-out covers the remaining ≈ 42.9.
			float sum = cp1 + cp2;
			cp1 = sum > 0 ? (cp1 / sum) * length : length - cp2;
			cp2 = 0;
		} else {
			// When the fades fit, cp2 becomes the middle length. For example, length 100, lengthIn
			// 30 and lengthOut 50 leave a middle of 20.
			cp2 = length - (cp1 + cp2);
		}
		rx1 = 0;
		ry1 = 0;
		rx2 = 0;
		ry2 = 0;
		// The first segment actually drawn sets the bounds; later segments widen them.
		boolean first=true;
		Path part = new Path();
		float l1 = 0;//value returned by the last SmudgePath call
		float drawn = 0;//length of the last drawn part
		//fade in
		if (measure.getSegment(0, cp1, part, true)) {
			PathMeasure measure1 =new PathMeasure();
			measure1.setPath(part, false);
			l1 = Native.SmudgePath(bitmap, measure1, 0, 0, 1,
					radius, interval*0.01, alpha*0.01, !press_dens, softness, rect);
			rx1 = rect[0];
			ry1 = rect[1];
			rx2 = rect[2];
			ry2 = rect[3];
			drawn = cp1;
			first=false;
		}
		part.reset();
		float end2 = cp1 + cp2;
		//middle part
		if (measure.getSegment(cp1, end2, part, true)) {
			PathMeasure measure2 =new PathMeasure();
			measure2.setPath(part, false);
			// The last return value minus the previous segment's length becomes this segment's
			// start offset, floored at 0, so stamp spacing carries across the segment joins.
			float offset = l1 - drawn;
			l1 = Native.SmudgePath(bitmap, measure2, offset < 0 ? 0 : offset, 1, 1, radius,
					interval*0.01, alpha*0.01, !press_dens, softness, rect);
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
			drawn = cp2;
		}
		part.reset();
		//fade out
		if (measure.getSegment(end2, length, part, true)) {
			PathMeasure measure3 =new PathMeasure();
			measure3.setPath(part, false);
			float offset = l1 - drawn;
			Native.SmudgePath(bitmap, measure3, offset < 0 ? 0 : offset, 1, 0,
				radius, interval*0.01, alpha*0.01, !press_dens, softness, rect);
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
		// Returns the union of all segment bounds to the caller through rect.
		rect[0] = rx1;
		rect[1] = ry1;
		rect[2] = rx2;
		rect[3] = ry2;
		cancelled = true;
		manager.end(rx1, ry1, rx2, ry2);
		return true;
	}

	@Override
	void incrementAlpha(boolean decrement) {
		// Steps alpha by 10 within 1..100, the same range the constructor allows.
		int n=decrement?-10:10;
		alpha=Util.limit(alpha+n, 1, 100);
	}

	@Override
	void incrementWidth(boolean decrement) {
		// Steps radius by 1 within 1..50, the same range the constructor allows.
		int n=decrement?-1:1;
		radius=Util.limit(radius+n, 1, 50);
	}
}
