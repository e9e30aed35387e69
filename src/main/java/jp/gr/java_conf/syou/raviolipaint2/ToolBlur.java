/*
 * Blurs bitmap pixels along a touch stroke, or along a given path, by handing PathMeasure segments
 * to Native.BlurPath. Freehand strokes grow a Path on each move and blur the new part at once. The
 * line, rect and oval styles rebuild a shape from the down point to the current point and blur it
 * once, on up. Settings come from a string map in the constructor, change through the panel
 * listeners, and go back out through getConfig under the same keys. Each blur runs between
 * manager.begin and manager.end, which gets the union rectangle, and the cancelled flag drops
 * events until the next ACTION_DOWN.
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

public class ToolBlur extends Tool implements CustomSeekbar.OnCustomSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {
    /**
     * Defaults equal the fallbacks the constructor passes to Util.limitString; percentage settings
     * are kept as integers and scaled by 0.01 where they are used.
     */
    private int radius=5;
    private int interval=50;
    private int press_max=100;
    private int press_min=0;
    private int alpha=100;
    private int softness=2;
    private int style=0;
    private int press_gamma=100;
    /**
     * Both flags reach BlurPath negated, so false passes true to the native call.
     */
    private boolean press_dens = false;
    private boolean press_size = false;
    private boolean smoothing = true;
    /**
     * Only decides whether the pressure seekbars and smoothing checkbox are visible in the panel;
     * it is saved in the config.
     */
    private boolean viewStateOpt = false;
    /**
     * Recomputed from press_min/press_max on every freehand event, so panel changes apply to the
     * next event.
     */
    private float maxP=1f, minP=0f;

    /**
     * Dirty rectangle grown over one stroke and handed to manager.end; on ACTION_DOWN it starts as
     * the touch point.
     */
    private int rx1,ry1,rx2,ry2;
    private Path path;
    private PathMeasure measure;
    /**
     * p is the current normalized pressure and op the previous one, so each BlurPath call can ramp
     * from op to p; clength is the value BlurPath returned last time, fed back as its third
     * argument and reset to 0 on down and up.
     */
    private float p, clength, op;
    /**
     * For freehand, ox/oy is the previous point; for shape styles it stays the ACTION_DOWN anchor.
     */
    private float cx,cy,ox,oy;

    /**
     * With a null or empty map, every field keeps its declared default.
     */
    public ToolBlur(final MainActivity.ToolManager manager, String id, HashMap<String,String> config){
        super(manager,id);
        this.path=new Path();
        this.measure =new PathMeasure();
        if(config!=null && !config.isEmpty()) {
            String conf = config.get("radius");
            this.radius = Util.limitString(conf, 5, 1, 50);
            conf = config.get("interval");
            this.interval = Util.limitString(conf, 50, 1, 400);
            conf = config.get("press_max");
            this.press_max = Util.limitString(conf, 100, 0, 100);
            conf = config.get("press_min");
            this.press_min = Util.limitString(conf, 0, 0, 100);
            conf = config.get("press_gamma");
            // Range 17..400 becomes a pressure exponent of 0.17..4.0 after the 0.01 scaling.
            this.press_gamma = Util.limitString(conf, 100, 17, 400);
            conf = config.get("alpha");
            this.alpha = Util.limitString(conf, 100, 1, 100);
            conf = config.get("path_style");
            this.style = Util.limitString(conf, 0, 0, 3);
            conf = config.get("softness");
            this.softness = Util.limitString(conf, 2, 0, 3);
            conf = config.get("press_dens");
            // Boolean.valueOf yields false for a missing key, so a non-empty map without
            // "smoothing" turns smoothing off, unlike the field default of true.
            this.press_dens = Boolean.valueOf(conf);
            conf = config.get("press_size");
            this.press_size = Boolean.valueOf(conf);
            conf = config.get("smoothing");
            this.smoothing = Boolean.valueOf(conf);
            conf = config.get("viewstate_opt");
            this.viewStateOpt = Boolean.valueOf(conf);
        }
    }
    @Override
    public boolean onTouchEvent(MotionEvent event, Bitmap bitmap, int[] prevUpdateRect) {
        cx=event.getX();
        cy=event.getY();
        // Only ACTION_DOWN clears cancelled; after an up or a settings change, the rest of the
        // gesture is swallowed without drawing.
        if(event.getAction()==MotionEvent.ACTION_DOWN){
            cancelled=false;
            path.reset();
        }else if(cancelled){
            return true;
        }
        switch (style) {
            case PATH_STYLE_LINE:case PATH_STYLE_RECT:case PATH_STYLE_OVAL:
                // Moves and the up only preview the shape; the blur is applied once, on up, with
                // the whole path measured from length 0.
                if (event.getAction() != MotionEvent.ACTION_DOWN) {
                    // The update rectangle is collapsed to the current point while only the shape
                    // preview changes.
                    prevUpdateRect[0] = (int) cx;
                    prevUpdateRect[1] = (int) cy;
                    prevUpdateRect[2] = (int) cx;
                    prevUpdateRect[3] = (int) cy;
                    getPath(path, ox, oy, cx, cy, style);
                    if (event.getAction() == MotionEvent.ACTION_UP && !path.isEmpty()) {
                        manager.begin();
                        measure.setPath(path, false);
                        float p1, p2;
                        // Only the line style uses press_min/press_max, as the start and end pressure.
                        // Example: 0 and 100 give 0.0 to 1.0.
                        if (style == PATH_STYLE_LINE) {
                            p1 = press_min * 0.01f;
                            p2 = press_max * 0.01f;
                        } else {
                            p1 = 1f;
                            p2 = 1f;
                        }
                        Native.BlurPath(bitmap, measure, 0f, p1, p2, radius, interval * 0.01, alpha * 0.01, !press_size, !press_dens, softness, prevUpdateRect);
                        rx1 = prevUpdateRect[0];
                        ry1 = prevUpdateRect[1];
                        rx2 = prevUpdateRect[2];
                        ry2 = prevUpdateRect[3];
                        // Set after the blur so that events arriving before the next ACTION_DOWN
                        // do nothing.
                        cancelled = true;
                        manager.end(rx1, ry1, rx2, ry2);
                    }
                }else{
                    ox=cx;
                    oy=cy;
                }
                return true;
            case PATH_STYLE_DEFAULT: //freehand
            default:
                break;
        }
        // Example: press_min 20, press_max 80, gamma 100 and raw pressure 0.5 give (0.5-0.2)/0.6 =
        // 0.5; gamma 200 would square that to 0.25. When max is not above min, pressure is ignored
        // and p is 1.
        maxP=press_max*0.01f;
        minP=press_min*0.01f;
        if(maxP-minP>0) {
            p=Util.limitF(event.getPressure(),minP,maxP);
            p=(p-minP)/(maxP-minP);
            p=(float)Math.pow(p,press_gamma*0.01);
        } else {
            p=1f;
        }

        switch(event.getAction()){
            // Opens the manager transaction that the ACTION_UP branch closes with the accumulated
            // rectangle.
            case MotionEvent.ACTION_DOWN:
                manager.begin();
                path.reset();
                path.moveTo(cx, cy);
                clength=0;
                rx1=(int)cx;
                rx2=(int)cx;
                ry1=(int)cy;
                ry2=(int)cy;
                ox=cx;
                oy=cy;
                op=p;
                break;
            case MotionEvent.ACTION_MOVE:
                // Smoothing uses the previous point as control and ends at the midpoint, so the
                // path trails the finger by half a segment; without it, every batched historical
                // point is added as a straight segment.
                if(smoothing)
                    path.quadTo(ox,oy,(ox+cx)*.5f,(oy+cy)*.5f);
                else{
                    int s=event.getHistorySize();
                    for(int i=0; i<s;i++) {
                        path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    path.lineTo(cx,cy);
                }
                // The measure is reset to the whole path each move, and the returned clength tells
                // the next call where to continue along it.
                measure.setPath(path, false);
                clength= Native.BlurPath(bitmap,measure, clength,op,p,radius,interval*0.01 ,alpha*0.01,!press_size,!press_dens,softness, prevUpdateRect);
                // The rectangle is only unioned when the returned one has nonzero width and
                // height.
                if(prevUpdateRect[0]!=prevUpdateRect[2] && prevUpdateRect[1]!=prevUpdateRect[3]) {
                    rx1 = Math.min(rx1, prevUpdateRect[0]);
                    ry1 = Math.min(ry1, prevUpdateRect[1]);
                    rx2 = Math.max(rx2, prevUpdateRect[2]);
                    ry2 = Math.max(ry2, prevUpdateRect[3]);
                }
                ox=cx;
                oy=cy;
                op=p;
                break;
            case MotionEvent.ACTION_UP:
                // No blur is applied here; the freehand stroke ends at its last move, and only the
                // transaction is closed.
                clength=0;
                cancelled=true;
                manager.end(rx1,ry1,rx2,ry2);
                break;
            default:
        }
        return true;
    }

    @Override
    void cancel(){
        cancelled=true;
    }
    @Override
    boolean getFeedBack(Path path){
        switch(style) {
            case PATH_STYLE_LINE: case PATH_STYLE_RECT: case PATH_STYLE_OVAL:
                path.reset();
                path.addPath(this.path);
                return !cancelled;
            case PATH_STYLE_DEFAULT: default:
                if(drawBrushContour){
                    path.reset();
                    path.addCircle(cx, cy, radius, Path.Direction.CW);
                    return !cancelled;
                }
        }
        return false;
    }
    @Override
    void getPanel(LinearLayout panel){
        LayoutInflater inflater = (LayoutInflater) panel.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout=inflater.inflate(R.layout.dialog_tool_blur_smudge, panel,true);
        final TextView tso =(TextView)layout.findViewById(R.id.tool_set_option);
        final CustomSeekbar sR=(CustomSeekbar)layout.findViewById(R.id.tool_arg_radius);
        final CustomSeekbar sI=(CustomSeekbar)layout.findViewById(R.id.tool_arg_interval);
        final CustomSeekbar sD=(CustomSeekbar)layout.findViewById(R.id.tool_arg_density);
        final CustomSeekbar sPmin=(CustomSeekbar)layout.findViewById(R.id.tool_arg_press_min);
        final CustomSeekbar sPmax=(CustomSeekbar)layout.findViewById(R.id.tool_arg_press_max);
        final CustomSeekbar sH=(CustomSeekbar)layout.findViewById(R.id.tool_arg_hardness);
        final CustomSeekbar sPcrv=(CustomSeekbar)layout.findViewById(R.id.tool_arg_press_curve);
        sR.setProgress(this.radius);
        sI.setProgress(this.interval);
        sPmin.setProgress(this.press_min);
        sPmax.setProgress(this.press_max);
        sPcrv.setProgress(this.press_gamma);
        sD.setProgress(this.alpha);
        sH.setProgress(this.softness);
        sR.setListener(this);
        sI.setListener(this);
        sPmin.setListener(this);
        sPmax.setListener(this);
        sPcrv.setListener(this);
        sD.setListener(this);
        sH.setListener(this);
        final CheckBox cD=(CheckBox)layout.findViewById(R.id.tool_arg_press_dens);
        cD.setChecked(press_dens);
        cD.setOnCheckedChangeListener(this);
        final CheckBox cSZ=(CheckBox)layout.findViewById(R.id.tool_arg_press_size);
        // The pressure-size box is shown unchecked and disabled and gets no listener, so
        // press_size can only come from the config map.
        cSZ.setChecked(false);
        cSZ.setEnabled(false);
        final CheckBox cSM=(CheckBox)layout.findViewById(R.id.tool_arg_smoothing);
        cSM.setChecked(smoothing);
        cSM.setOnCheckedChangeListener(this);
        final Spinner spP=(Spinner)layout.findViewById(R.id.spinner1);
        // Any style above 3 is shown as the first entry.
        int p=style<=3?style:0;
        spP.setSelection(p);
        spP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the style cancels a stroke in progress once, through the activity,
                // before the new style takes effect.
                if(!cancelled) {
                    manager.getMainActivity().onCancel(false);
                    cancelled = true;
                }
                style = position;
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Toggles the pressure and smoothing controls; the option label's colour marks the
        // expanded state.
        View.OnClickListener l1=new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewStateOpt=!viewStateOpt;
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
        };
        tso.setOnClickListener(l1);
        // Brings the initial visibility in line with the saved viewStateOpt.
        if(viewStateOpt) {
            tso.setTextColor(Color.LTGRAY);
        } else {
            sPmin.setVisibility(View.GONE);
            sPmax.setVisibility(View.GONE);
            sPcrv.setVisibility(View.GONE);
            cSM.setVisibility(View.GONE);
            tso.setTextColor(Color.WHITE);
        }
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {

            }
            @Override
            public void onViewDetachedFromWindow(View view) {
                // On detach, every listener set above is removed, so the views no longer call back
                // into this tool.
                view.removeOnAttachStateChangeListener(this);
                tso.setOnClickListener(null);
                sR.setListener(null);
                sI.setListener(null);
                sPmin.setListener(null);
                sPmax.setListener(null);
                sPcrv.setListener(null);
                sD.setListener(null);
                sH.setListener(null);
                cD.setOnCheckedChangeListener(null);
                cSM.setOnCheckedChangeListener(null);
                spP.setOnItemSelectedListener(null);
            }
        });
    }

    @Override
    public void onProgressChanged(CustomSeekbar seekBar, int progress) {
        if(cancelled==false) {
            manager.getMainActivity().onCancel(false);
            cancelled = true;
        }
        switch(seekBar.getId()) {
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
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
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
    HashMap<String,String> getConfig(){
        HashMap<String,String> map =new HashMap<String,String>();
        map.put("radius",String.valueOf(radius));
        map.put("interval",String.valueOf(interval));
        map.put("press_max",String.valueOf(press_max));
        map.put("press_min",String.valueOf(press_min));
        map.put("press_gamma",String.valueOf(press_gamma));
        map.put("alpha",String.valueOf(alpha));
        map.put("path_style",String.valueOf(style));
        map.put("softness",String.valueOf(softness));
        map.put("smoothing",String.valueOf(smoothing));
        map.put("viewstate_opt",String.valueOf(viewStateOpt));
        map.put("press_dens",String.valueOf(press_dens));
        map.put("press_size",String.valueOf(press_size));
        return map;
    }

    @Override
    public boolean drawPath(Path path,int scaleFrom, int scaleTo,Bitmap bitmap,int[] prevUpdateRect) {
        if(path==null || path.isEmpty()) return false;

        manager.begin();
        measure.setPath(path,false);
        final float len=measure.getLength();
        float sP=Util.limitF(scaleFrom, 0f, len);
        float eP=Util.limitF(scaleTo,0f,len);
        // From here eP holds the middle length. Example: length 100, from 30, to 20 gives c = 50,
        // middle 30..80 and end 80..100. With from 80 and to 60, c = 140, so sP becomes 100*80/140
        // ≈ 57.1 and the middle is empty.
        float c = sP + eP;
        if(c>=len){
            if(c>0f) {
                float d = sP / c;
                sP = len * d;
            }else{
                // Reached only when the measured length is 0, since both ends are clamped to at
                // least 0.
                sP=len-eP;
            }
            eP=0f;
        }else{
            eP = len - c;
        }
        // result records whether any section drew; the first section that draws sets the rectangle
        // and later ones are unioned into it.
        rx1 = 0;
        ry1 = 0;
        rx2 = 0;
        ry2 = 0;

        //draw start section
        Path path2 = new Path();
        boolean result;
        float cl;
        float startLen;
        if (measure.getSegment(0f, sP, path2, true)) {
            PathMeasure m2 = new PathMeasure();
            m2.setPath(path2, false);
            cl = Native.BlurPath(bitmap, m2, 0f, 0f, 1f, radius, interval * 0.01, alpha * 0.01, !press_size, !press_dens, softness, prevUpdateRect);
            rx1 = prevUpdateRect[0];
            ry1 = prevUpdateRect[1];
            rx2 = prevUpdateRect[2];
            ry2 = prevUpdateRect[3];
            startLen = sP;
            result = true;
        } else {
            startLen = 0f;
            cl = 0f;
            result = false;
        }

        //draw middle section
        path2.reset();
        float midEnd = sP + eP;
        if(measure.getSegment(sP, midEnd, path2, true)) {
            PathMeasure m2 = new PathMeasure();
            m2.setPath(path2, false);
            // The value returned for the previous section, less that section's length and floored
            // at 0, is the start offset for this one.
            float p=cl-startLen;
            if(p<0f)p=0f;
            cl = Native.BlurPath(bitmap, m2, p, 1f, 1f, radius, interval * 0.01, alpha * 0.01, !press_size, !press_dens, softness, prevUpdateRect);
            if (!result) {
                rx1 = prevUpdateRect[0];
                ry1 = prevUpdateRect[1];
                rx2 = prevUpdateRect[2];
                ry2 = prevUpdateRect[3];
                result = true;
            } else {
                rx1 = Math.min(rx1, prevUpdateRect[0]);
                ry1 = Math.min(ry1, prevUpdateRect[1]);
                rx2 = Math.max(rx2, prevUpdateRect[2]);
                ry2 = Math.max(ry2, prevUpdateRect[3]);
            }
        } else {
            // With no middle section, the end section takes its offset from the start section's
            // length instead.
            eP = startLen;
        }
        //draw end section
        path2.reset();
        if ((measure.getSegment(midEnd, len, path2, true))) {
            PathMeasure m2 = new PathMeasure();
            m2.setPath(path2, false);
            float p=cl-eP;
            if(p<0f) p=0f;
            Native.BlurPath(bitmap, m2, p, 1f, 0f, radius, interval * 0.01, alpha * 0.01, !press_size, !press_dens, softness, prevUpdateRect);
            if (!result) {
                rx1 = prevUpdateRect[0];
                ry1 = prevUpdateRect[1];
                rx2 = prevUpdateRect[2];
                ry2 = prevUpdateRect[3];
            } else {
                rx1 = Math.min(rx1, prevUpdateRect[0]);
                ry1 = Math.min(ry1, prevUpdateRect[1]);
                rx2 = Math.max(rx2, prevUpdateRect[2]);
                ry2 = Math.max(ry2, prevUpdateRect[3]);
            }
        }
        // The caller's array gets the union of all sections, not just the last call's rectangle.
        prevUpdateRect[0]=rx1;
        prevUpdateRect[1]=ry1;
        prevUpdateRect[2]=rx2;
        prevUpdateRect[3]=ry2;
        // Marks the operation finished, like the end of a touch stroke.
        cancelled=true;
        manager.end(rx1, ry1, rx2, ry2);

        return true;
    }
    @Override
    void incrementAlpha(boolean isIncrement){
        // isIncrement true lowers alpha by 10; the result stays within 1..100, the same range the
        // constructor allows.
        int i=isIncrement?-10:10;
        this.alpha=Util.limit(this.alpha+i,1,100);
    }
    @Override
    void incrementWidth(boolean isIncrement){
        // isIncrement true shrinks the radius by 1, kept within the constructor's 1..50.
        int i=isIncrement?-1:1;
        this.radius=Util.limit(this.radius+i,1,50);
    }
}
