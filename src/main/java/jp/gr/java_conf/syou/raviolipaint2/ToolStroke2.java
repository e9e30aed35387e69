/*
 * Implements a stroke-drawing tool that renders a freehand curve, line, rectangle or oval onto a
 * bitmap with configurable width, opacity, cap, join, dash pattern, antialiasing and blend mode.
 * Touch events build the shared Path, and a release commits it through the private drawPath
 * between manager.begin and manager.end, reporting the changed area through the outdirty array.
 * The cancelled flag ties the methods together: a new touch-down clears it, while each commit,
 * cancel or settings change sets it, so later move and up events are ignored. Settings round-trip
 * through a string map in the constructor and getConfig, and can be edited live through the panel
 * built in getPanel.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.HashMap;

public class ToolStroke2 extends Tool {
    /**
     * Stroke width in pixels; the constructor, incrementWidth and the dirty-rectangle margins all
     * treat it as 1..100.
     */
    private int width = 1;
    /**
     * Opacity as a percentage, turned into a 0..255 paint alpha in drawPath.
     */
    private int alpha = 100;
    /**
     * Selects between the shape styles handled in onTouchEvent and the freehand curve used for any
     * other value.
     */
    private int style = 0;
    private int blendmode = 0;
    private boolean antialias = true;
    private int strokeCap = 0; // 0:round 1:squere 2:butt
    private int strokeJoin = 0; // 0:round 1:bebel 2:miter
    /**
     * 0 means a solid line; 1..9 choose a pattern in getDashEffect.
     */
    private int strokeDash = 0;
    /**
     * Percentage applied to the dash unit, so 200 doubles every dash and gap length.
     */
    private int strokeDashScale = 100;
    /**
     * Used both as the Paint miter limit and as a multiplier of width when widening the dirty
     * rectangle for miter joins.
     */
    private int strokeMiter = 100;

    /**
     * The stroke being drawn, shared by onTouchEvent, cancel and getFeedBack; it is reset on each
     * touch-down.
     */
    Path path = new Path();
    /**
     * x and y hold the latest touch point; ox and oy hold the shape anchor, or the previous
     * freehand point.
     */
    private float x, y, ox, oy;

    /**
     * With a null or empty config the field initializers remain the defaults; otherwise every
     * setting is re-read from the map.
     */
    public ToolStroke2(MainActivity.ToolManager manager,String id, HashMap<String,String> config) {
        super(manager,id);
        if (config == null || config.isEmpty()) {
            return;
        }
        // The keys are the same ones getConfig writes, so a saved config restores the same
        // settings.
        blendmode = Util.limitString(config.get("blend_mode"), 0, 0, 2);
        width  = Util.limitString(config.get("width"), 1, 1, 100);
        alpha =  Util.limitString(config.get("alpha"), 100, 1, 100);
        style = Util.limitString(config.get("path_style"), 0, 0, 3);
        strokeCap = Util.limitString(config.get("stroke_cap"), 0, 0, 2);
        strokeJoin = Util.limitString(config.get("stroke_join"), 0, 0, 2);
        strokeDash = Util.limitString(config.get("stroke_dash"), 0, 0, 9);
        strokeDashScale = Util.limitString(config.get("stroke_dash_scale"), 100, 50, 200);
        strokeMiter = Util.limitString(config.get("stroke_miter"), 100, 0, 100);
        // An absent key keeps antialiasing on; a present value goes through Boolean.valueOf, so
        // anything other than "true" (ignoring case) turns it off.
        antialias = config.containsKey("antialias") ? Boolean.valueOf((config.get("antialias"))) : true;
    }
    /**
     * Builds the on/off interval array for DashPathEffect, with even indices as drawn lengths and
     * odd indices as gaps, all multiples of a unit derived from width and scale; type 0 or any
     * value outside 1..9 returns null, meaning a solid stroke.
     */
    private static float[] getDashEffect(int type,int width,int scale) {
        float[] dashEffect = null;
        // Example: width 4 and scale 150 give w = 6, so type 1 yields {54, 18}.
        final float w = width * (scale * 0.01f);
        switch(type) {
            case 1:
                // dash 2
                dashEffect = new float[]{ w * 9, w * 3 };
                break;
            case 2:
                // dash 3
                dashEffect = new float[]{ w * 6, w * 6 };
                break;
            case 3:
                // dash 4
                dashEffect = new float[]{ w * 3, w * 9 };
                break;
            case 4:
                // dot 1
                dashEffect = new float[]{ w, w * 5 };
                break;
            case 5:
                // dot 2
                dashEffect = new float[]{ w, w * 3 };
                break;
            case 6:
                // dot 3
                dashEffect = new float[]{ w, w };
                break;
            case 7:
                // dot 4
                dashEffect = new float[]{ w * 0.5f, w * 0.5f };
                break;
            case 8:
                // dash dot
                dashEffect = new float[]{ w * 7, w * 2, w, w * 2 };
                break;
            case 9:
                // dash dot dot
                dashEffect = new float[]{ w * 7, w, w, w, w, w };
                break;
        }
        return dashEffect;
    }
    /**
     * Draws src once onto the bitmap with a Paint built from the current settings, and writes the
     * bounds of the stroked area into outdirty as left, top, right, bottom; an empty path draws
     * nothing and leaves outdirty untouched.
     */
    private void drawPath(Bitmap bitmap,int[] outdirty,Path src) {
        if (src.isEmpty())
            return;
        RectF r = new RectF();
        src.computeBounds(r, true);

        // A miter join can reach far beyond the path, so the margin grows by width times the miter
        // value; for example, left 10 with width 4 and miter 100 gives 10 - 4 - 400 = -394.
        if (this.strokeJoin == 2) {
            outdirty[0] = (int)(r.left   - this.width - this.width * this.strokeMiter);
            outdirty[1] = (int)(r.top    - this.width - this.width * this.strokeMiter);
            outdirty[2] = (int)(r.right  + this.width + 0.5f + this.width *this.strokeMiter) + 1;
            outdirty[3] = (int)(r.bottom + this.width + 0.5f + this.width *this.strokeMiter ) + 1;
        }
        else {
            // The right and bottom edges are rounded up and padded by one pixel so the rectangle
            // covers the whole stroke.
            outdirty[0] = (int)(r.left   - this.width);
            outdirty[1] = (int)(r.top    - this.width);
            outdirty[2] = (int)(r.right  + this.width + 0.5f) + 1;
            outdirty[3] = (int)(r.bottom + this.width + 0.5f) + 1;
        }

        Paint paint = new Paint();
        paint.setAntiAlias(this.antialias);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(this.width);
        float dashEffect[] = getDashEffect(this.strokeDash,this.width,this.strokeDashScale);
        if (dashEffect != null) {
            // Round and square caps add half the width at each end of every dash, so drawn lengths
            // shrink by width and gaps grow by width, each kept at least 1; with width 4, scale
            // 100 and type 1, {36, 12} becomes {32, 16}. Butt caps add nothing, so the pattern is
            // left as computed.
            if (this.strokeCap != 2) {
                for (int i = 0; i < dashEffect.length; i++) {
                    if ((i % 2) == 0) {
                        dashEffect[i] = Math.max(1.0f, dashEffect[i] - this.width);
                    }
                    else {
                        dashEffect[i] = Math.max(1.0f, dashEffect[i] +this.width);
                    }
                }
            }
            paint.setPathEffect(new DashPathEffect(dashEffect, 0.0f));
        }
        switch (this.strokeCap) {
            case 1:
                paint.setStrokeCap(Paint.Cap.SQUARE);
                break;
            case 2:
                paint.setStrokeCap(Paint.Cap.BUTT);
                break;
            default:
                paint.setStrokeCap(Paint.Cap.ROUND);
                break;
        }
        switch (this.strokeJoin) {
            case 1:
                paint.setStrokeJoin(Paint.Join.BEVEL);
                break;
            case 2:
                paint.setStrokeJoin(Paint.Join.MITER);
                paint.setStrokeMiter(this.strokeMiter);
                break;
            default:
                paint.setStrokeJoin(Paint.Join.ROUND);
                break;
        }
        // setColor also sets the alpha from the colour, so setAlpha must come afterwards to apply
        // the tool's opacity instead.
        paint.setColor(this.manager.getColor());
        // Maps percent to 0..255 with rounding: 100 gives 255 and 1 gives 3.
        paint.setAlpha(Util.limit((int)(this.alpha * 2.55 + 0.5),0,255));
        // The eraser erases what lies under the stroke (DST_OUT); lock alpha paints only where the
        // bitmap already has coverage (SRC_ATOP); anything else paints normally.
        switch (this.blendmode) {
            case BRENDMODE_ERASER:
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                break;
            case BRENDMODE_LOCK_ALPHA:
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
                break;
            default:
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                break;
        }
        // The Canvas draws straight into the bitmap, so the caller sees the result immediately.
        new Canvas(bitmap).drawPath(src, paint);
    }
    /**
     * Always consumes the event. outdirty is zeroed first, so events that do not commit a stroke
     * report an empty rectangle.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, Bitmap bitmap,int[] outdirty) {
        x = event.getX();
        y = event.getY();
        outdirty[0] = 0;
        outdirty[1] = 0;
        outdirty[2] = 0;
        outdirty[3] = 0;
        switch (this.style) {
            case PATH_STYLE_LINE:
            case PATH_STYLE_RECT:
            case PATH_STYLE_OVAL:
                // shape from the start point to the current point
                switch (event.getAction()) {
                    // The touch-down point becomes the fixed anchor of the shape; each move
                    // rebuilds the whole path from that anchor to the current point.
                    case MotionEvent.ACTION_DOWN:
                        cancelled = false;
                        path.reset();
                        ox = x;
                        oy = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (cancelled)
                            return true;
                        super.getPath(path, ox, oy, x, y, this.style);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (cancelled)
                            return true;
                        // The begin/end pair brackets the change and receives the dirty rectangle
                        // from drawPath; cancelled is then set so further events do nothing until
                        // the next touch-down.
                        manager.begin();
                        drawPath(bitmap, outdirty, path);
                        manager.end(outdirty[0], outdirty[1], outdirty[2], outdirty[3]);
                        cancelled = true;
                        break;
                }
                break;
            default:
                // freehand stroke smoothed with quadratic curves
                switch (event.getAction()) {
                    // Starting a new path here discards any earlier stroke, including one that was
                    // committed or cancelled.
                    case MotionEvent.ACTION_DOWN:
                        cancelled = false;
                        path.reset();
                        path.moveTo(x, y);
                        ox = x;
                        oy = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (cancelled)
                            return true;
                        // The previous point becomes the control point and the curve ends at the
                        // midpoint of the previous and current points; from (0,0) to (10,4) the
                        // segment ends at (5,2). This rounds the corners between touch samples.
                        path.quadTo(ox, oy, (x + ox) * 0.5f, (y + oy) * 0.5f);
                        ox = x;
                        oy = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (cancelled)
                            return true;
                        manager.begin();
                        drawPath(bitmap, outdirty, path);
                        manager.end(outdirty[0], outdirty[1], outdirty[2], outdirty[3]);
                        cancelled = true;
                        break;
                }
                break;
        }
        return true;
    }
    /**
     * Drops the stroke in progress; pending move and up events are then ignored and getFeedBack
     * returns false.
     */
    @Override
    void cancel() {
        path.reset();
        cancelled = true;
    }
    /**
     * Fills outpath with the preview of the stroke in progress and returns false, with outpath
     * empty, once the stroke is cancelled or committed.
     */
    @Override
    boolean getFeedBack(Path outpath) {
        outpath.reset();
        if (cancelled)
            return false;
        outpath.addPath(path);
        // For the freehand style, when the contour option is on, a circle with a diameter equal to
        // the stroke width marks the brush at the latest touch point.
        if (this.style == PATH_STYLE_DEFAULT && drawBrushContour) {
            outpath.addCircle(x, y, width * 0.5f, Path.Direction.CW);
        }
        return true;
    }
    /**
     * Draws the whole of src at once with the current settings, bracketed by begin and end like a
     * touch commit; a null or empty path returns false without calling begin.
     */
    @Override
    public boolean drawPath(Path src,int startLength,int endLength,Bitmap bitmap,int[] outdirty) {
        if (src == null || src.isEmpty())
            return false;
        manager.begin();
        drawPath(bitmap,outdirty,src);
        manager.end(outdirty[0],outdirty[1],outdirty[2],outdirty[3]);
        return true;
    }
    @Override
    void incrementAlpha(boolean decrease) {
        // decrease true lowers alpha by 10 and false raises it, clamped to 1..100.
        this.alpha = Util.limit(this.alpha + (decrease ? -10 : 10), 1, 100);
    }
    @Override
    void incrementWidth(boolean decrease) {
        // decrease true narrows the stroke by 1, clamped to 1..100.
        this.width = Util.limit(this.width + (decrease ? -1 : 1), 1, 100);
    }
    /**
     * Returns every setting as a string under the keys the constructor reads; antialias is stored
     * as "true" or "false".
     */
    @Override
    HashMap<String,String> getConfig() {
        HashMap<String,String> ret = new HashMap<>();
        ret.put("blend_mode", String.valueOf(this.blendmode));
        ret.put("width",String.valueOf(this.width));
        ret.put("alpha", String.valueOf(this.alpha));
        ret.put("path_style",String.valueOf(this.style));
        ret.put("stroke_cap",String.valueOf(this.strokeCap));
        ret.put("stroke_join",String.valueOf(this.strokeJoin));
        ret.put("stroke_dash",String.valueOf(this.strokeDash));
        ret.put("stroke_dash_scale",String.valueOf(this.strokeDashScale));
        ret.put("stroke_miter",String.valueOf(this.strokeMiter));
        ret.put("antialias", String.valueOf(this.antialias));
        return ret;
    }
    /**
     * Builds the settings panel inside ll. Seekbars and the checkbox write their fields directly,
     * and each spinner also cancels any stroke in progress before storing its new index.
     */
    @Override
    void getPanel(LinearLayout ll) {
        // With attachToRoot true, inflate returns ll itself, so the lookups below search the whole
        // container and the detach listener is registered on it.
        View view = ((LayoutInflater) ll.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.dialog_tool_stroke,
                ll,
                true);

        // width
        final CustomSeekbar widthSettings = (CustomSeekbar) view.findViewById(R.id.tool_arg_radius);
        widthSettings.setProgress(this.width);
        // The new width applies to the next drawPath call and to the brush circle in getFeedBack.
        widthSettings.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekbar seekBar, int progress) {
                width = progress;
            }
        });

        // alpha
        final CustomSeekbar alphaSettings = (CustomSeekbar) view.findViewById(R.id.tool_arg_density);
        alphaSettings.setProgress(this.alpha);
        alphaSettings.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekbar seekBar, int progress) {
                alpha = progress;
            }
        });

        final CustomSeekbar miterSettings = (CustomSeekbar) view.findViewById(R.id.tool_arg_miter);
        miterSettings.setProgress(this.strokeMiter);
        miterSettings.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekbar seekBar, int progress) {
                strokeMiter = progress;
            }
        });
        final CustomSeekbar dashScaleSettings = (CustomSeekbar) view.findViewById(R.id.tool_arg_dash_scale);
        dashScaleSettings.setProgress(this.strokeDashScale);
        dashScaleSettings.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
            @Override
            public void onProgressChanged(CustomSeekbar seekBar,int progress) {
                strokeDashScale = progress;
            }
        });

        // blendmode
        final Spinner blendSelector = (Spinner) view.findViewById(R.id.tool_blendmode);
        // A stored value beyond the choices offered by this spinner falls back to the first entry.
        blendSelector.setSelection(this.blendmode > 2 ? 0 : this.blendmode);
        blendSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                // Changing blend mode, style, cap, join or dash while a stroke is in progress
                // cancels that stroke once through the activity; it is not finished with the new
                // settings.
                if (!cancelled) {
                    manager.getMainActivity().onCancel(false);
                    cancelled = true;
                }
                blendmode = arg2;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // path_style
        final Spinner typeSelector = (Spinner) view.findViewById(R.id.spinner1);
        typeSelector.setSelection(this.style > 3 ? 0 : this.style);
        typeSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (!cancelled) {
                    manager.getMainActivity().onCancel(false);
                    cancelled = true;
                }
                style = arg2;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        final Spinner capSelector = (Spinner) view.findViewById(R.id.tool_arg_cap);
        capSelector.setSelection(this.strokeCap > 2 ? 0 : this.strokeCap);
        capSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (!cancelled) {
                    manager.getMainActivity().onCancel(false);
                    cancelled = true;
                }
                strokeCap = arg2;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        final Spinner joinSelector = (Spinner) view.findViewById(R.id.tool_arg_join);
        joinSelector.setSelection(this.strokeJoin > 2 ? 0 : this.strokeJoin);
        joinSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (!cancelled) {
                    manager.getMainActivity().onCancel(false);
                    cancelled = true;
                }
                strokeJoin = arg2;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        final Spinner dashSelector = (Spinner) view.findViewById(R.id.tool_arg_dash);
        dashSelector.setSelection(this.strokeDash > 9 ? 0 : this.strokeDash);
        dashSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                if (!cancelled) {
                    manager.getMainActivity().onCancel(false);
                    cancelled = true;
                }
                strokeDash = arg2;
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        final CheckBox antialiasSelector = (CheckBox) view.findViewById(R.id.tool_arg_antialias);
        antialiasSelector.setChecked(this.antialias);
        antialiasSelector.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                antialias = isChecked;
            }
        });
        // Once the container leaves the window, every listener is removed so these views stop
        // writing into this tool.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                // The listener removes itself first, so it runs only once.
                v.removeOnAttachStateChangeListener(this);
                widthSettings.setListener(null);
                alphaSettings.setListener(null);
                miterSettings.setListener(null);
                dashScaleSettings.setListener(null);
                typeSelector.setOnItemSelectedListener(null);
                blendSelector.setOnItemSelectedListener(null);
                capSelector.setOnItemSelectedListener(null);
                joinSelector.setOnItemSelectedListener(null);
                dashSelector.setOnItemSelectedListener(null);
                antialiasSelector.setOnCheckedChangeListener(null);
            }
        });
    }
}
