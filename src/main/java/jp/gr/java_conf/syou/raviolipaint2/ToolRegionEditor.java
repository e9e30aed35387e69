/*
 * Turns touch gestures into edits of the manager's selection-mask bitmap, which is drawn as
 * rectangles, ovals, smoothed freehand outlines or bucket fills. For shapes, the gesture builds
 * the shared `path` on each move, and `getFeedBack` exposes it as a preview. On release, the
 * private `drawPath` paints the path into `manager.getRegion()`, and `manager.checkRegion()` runs.
 * Bucket fills instead start an `AsyncClosedRegion` whose callback hands a clipped boundary path
 * to `project.addRegion`. The inherited `cancelled` flag is shared by touch handling, the panel
 * spinners, `cancel` and the preview; any of them can end a gesture early. Settings load from and
 * save to the same string keys in the constructor and `getConfig`, and the panel widgets edit them
 * live.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Spinner;

import asynctask.AsyncClosedRegion;
import asynctask.AsyncClosedRegionListener;

import java.util.HashMap;

public class ToolRegionEditor extends Tool implements CustomSeekbar.OnCustomSeekBarChangeListener,
        CompoundButton.OnCheckedChangeListener {
    /**
     * Passed unchanged to every `AsyncClosedRegion`, together with `compareMode`.
     */
    private static final boolean hasAlpha = true;
    private static final int compareMode = 1;
    /**
     * Shape style and mask operation are each clamped to 0..3 on load; later the spinner positions
     * set them directly.
     */
    private int style = 0;
    private int op = 0;
    /**
     * Mask opacity as a percent (0..100); it is converted to 0..255 wherever it is used.
     */
    private int alpha = 100;
    /**
     * Chooses the bucket source: merged layers when true, current layer when false.
     */
    private boolean view = true;
    private int expantion = 0;
    /**
     * Bucket colour tolerance as a percent; it is passed on as a fraction (20 becomes 0.2).
     */
    private int thrshld = 20;
    Path path = new Path();
    /**
     * Anchor corner for rectangle and oval, but the previous touch point for freehand.
     */
    private float ox;
    private float oy;
    private float x;
    private float y;

    public ToolRegionEditor(MainActivity.ToolManager m, String uuid, HashMap<String, String> conf) {
        super(m, uuid);
        path.setFillType(Path.FillType.WINDING);
        // A null or empty map keeps the field defaults. A non-empty map missing "bucket_mode" sets
        // `view` to false, because `Boolean.valueOf(null)` is false.
        boolean isConfigEmpty = conf == null;
        if (!isConfigEmpty) {
            isConfigEmpty = conf.isEmpty();
        }
        if (!isConfigEmpty) {
            op = Util.limitString(conf.get("region_op"), 0, 0, 3);
            style = Util.limitString(conf.get("region_style"), 0, 0, 3);
            alpha = Util.limitString(conf.get("alpha"), 100, 0, 100);
            expantion = Util.limitString(conf.get("expantion"), 0, 0, 10);
            thrshld = Util.limitString(conf.get("thrshld"), 20, 0, 100);
            view = Boolean.valueOf(conf.get("bucket_mode"));
        }
    }

    /**
     * Paints `path` into the mask with the paint's default black colour, using the current
     * operation's blend mode. It also writes the affected rectangle into `dirty` as left, top,
     * right, bottom.
     */
    private void drawPath(Bitmap region, int[] dirty, Path path) {
        if (region == null || region.isRecycled()) {
            return;
        }
        RectF bounds = new RectF();
        path.computeBounds(bounds, true);
        // Bounds are truncated, and right and bottom get +1 to cover partial pixels: bounds (10.7,
        // 5.2)-(20.3, 8.9) give dirty [10, 5, 21, 9].
        dirty[0] = (int) bounds.left;
        dirty[1] = (int) bounds.top;
        dirty[2] = (int) bounds.right + 1;
        dirty[3] = (int) bounds.bottom + 1;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.FILL);
        // Percent to 0..255 with rounding: 50 gives 127.5 + 0.5 = 128, and 100 gives 255.5,
        // truncated to 255.
        p.setAlpha(Util.limit((int) ((alpha * 2.55) + 0.5), 0, 255));
        Canvas canvas = new Canvas(region);
        switch (getOperation()) {
            case 1:
                // DST_OUT removes mask alpha wherever the path covers.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                canvas.drawPath(path, p);
                break;
            case 2:
                // SRC_OVER adds black at the chosen alpha inside the path.
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                canvas.drawPath(path, p);
                break;
            case 3:
                // The inverse fill covers everything outside the path, so dirty becomes the whole
                // bitmap. The fill type is restored afterwards because the same Path object is
                // reused for later fills and previews.
                path.setFillType(Path.FillType.INVERSE_WINDING);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
                canvas.drawPath(path, p);
                path.setFillType(Path.FillType.WINDING);
                dirty[0] = 0;
                dirty[1] = 0;
                dirty[2] = region.getWidth();
                dirty[3] = region.getHeight();
                break;
            case 0:
            default:
                // Replace mode: the whole mask is first made opaque black, then the path is cut
                // out. The bounds computed above are overwritten with the full bitmap size.
                region.eraseColor(Color.BLACK);
                p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
                dirty[0] = 0;
                dirty[1] = 0;
                dirty[2] = region.getWidth();
                dirty[3] = region.getHeight();
                canvas.drawPath(path, p);
        }
    }

    @Override
    public boolean drawPath(Path path, int lengthIn, int lengthOut, Bitmap bitmap, int[] dirty) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        drawPath(manager.getRegion(), dirty, path);
        manager.checkRegion();
        return true;
    }

    /**
     * Shift forces subtract (1) and Alt forces add (2), with Shift winning when both are held.
     * Otherwise the spinner's `op` applies.
     */
    private int getOperation() {
        if (manager.isShiftPressed()) {
            return 1;
        } else if (manager.isAltPressed()) {
            return 2;
        } else {
            return op;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, Bitmap bitmap, int[] dirty) {
        Bitmap region = manager.getRegion();
        x = event.getX();
        y = event.getY();
        // Cleared so that down and move events report no changed area; only a completed release
        // fills `dirty` through `drawPath`.
        dirty[0] = 0;
        dirty[1] = 0;
        dirty[2] = 0;
        dirty[3] = 0;
        switch (style) {
            case REGION_STYLE_RECT:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // A new press re-arms the gesture after a previous release, a `cancel()`
                        // or a spinner change.
                        cancelled = false;
                        path.reset();
                        ox = x;
                        oy = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (cancelled) {
                            return true;
                        }
                        path.reset();
                        // The shape is rebuilt from the anchor to the current point on every move,
                        // so only the last drag position counts.
                        path.addRect(ox, oy, x, y, Path.Direction.CW);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (cancelled) {
                            return true;
                        }
                        drawPath(region, dirty, path);
                        manager.checkRegion();
                        // Setting `cancelled` after committing stops the preview and ignores
                        // further moves or releases until the next press.
                        cancelled = true;
                        break;
                }
                break;
            case REGION_STYLE_OVAL:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelled = false;
                        path.reset();
                        ox = x;
                        oy = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (cancelled) {
                            return true;
                        }
                        path.reset();
                        path.addOval(new RectF(x, y, ox, oy), Path.Direction.CW);
                        break;
                    case MotionEvent.ACTION_UP:
                        if (cancelled) {
                            return true;
                        }
                        drawPath(region, dirty, path);
                        manager.checkRegion();
                        cancelled = true;
                        break;
                }
                break;
            default:
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        cancelled = false;
                        path.reset();
                        path.moveTo(x, y);
                        ox = x;
                        oy = y;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (cancelled) {
                            return true;
                        }
                        // Uses the previous point as the control point and the midpoint as the
                        // end, which smooths the outline. From (0, 0) to (10, 4) the curve ends at
                        // (5, 2). The path stays open, and filling closes it implicitly.
                        path.quadTo(ox, oy, (x + ox) * 0.5f, (y + oy) * 0.5f);
                        ox = x;
                        oy = y;
                        break;
                    case MotionEvent.ACTION_UP:
                        if (cancelled) {
                            return true;
                        }
                        drawPath(region, dirty, path);
                        manager.checkRegion();
                        cancelled = true;
                        break;
                }
                break;
            // Java matches cases by value, so the bucket style reaches this branch even though it
            // follows default.
            case REGION_STYLE_BUCKET:
                // Bucket mode never builds `path`; it is reset only so the preview stays empty.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    path.reset();
                    cancelled = false;
                }
                if (event.getAction() == MotionEvent.ACTION_UP && !cancelled) {
                    AsyncClosedRegion ac = null;
                    MainActivity mainActivity = manager.getMainActivity();
                    // メインアクティビティがない場合
                    if (mainActivity == null) {
                        return false;
                    }
                    Project project = mainActivity.getProject();
                    // プロジェクトが作成されていなかった場合
                    if (project == null) {
                        return false;
                    }
                    // A failure to get the source bitmap or to build the task is printed and
                    // leaves `ac` null, so no fill runs.
                    if (view) {
                        try {
                            Bitmap b = project.getMergedLayers();
                            // Event coordinates are truncated to pixels, and `thrshld * 0.01` maps
                            // 0..100 to 0.0..1.0.
                            ac = new AsyncClosedRegion(manager.getMainActivity(), b, (int) event.getX(), (int) event.getY(), thrshld * 0.01, compareMode,
                                    hasAlpha, expantion);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        try {
                            Bitmap b = project.getCurrentLayer();
                            ac = new AsyncClosedRegion(manager.getMainActivity(), b, (int) event.getX(), (int) event.getY(), thrshld * 0.01, compareMode,
                                    hasAlpha, expantion);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    if (ac != null) {
                        ac.setListener(new AsyncClosedRegionListener() {
                            public void completeRegion(Region r) {
                                if (r == null) {
                                    return;
                                }
                                MainActivity mainActivity = manager.getMainActivity();
                                if (mainActivity != null) {
                                    Project project = mainActivity.getProject();
                                    if (project != null) {
                                        // The found region is clipped to the project's canvas
                                        // before its outline is added. `getOperation()` is read
                                        // here, so the modifier keys held when the fill completes
                                        // decide the operation, not those held at the touch.
                                        r.op(0, 0, project.width, project.height, Region.Op.INTERSECT);
                                        project.addRegion(r.getBoundaryPath(), getOperation(), (int) ((alpha * 2.55) + 0.5));
                                    }
                                    // The screen is refreshed whenever the activity exists, even
                                    // if there was no project to update.
                                    mainActivity.updateScreen();
                                }
                            }

                            public void cancelRegion() {
                            }
                        });
                        ac.execute();
                    }
                }
                break;
        }
        // Only a completed shape selection reports a handled touch
        return style != REGION_STYLE_BUCKET && event.getAction() == MotionEvent.ACTION_UP;
    }

    @Override
    void getPanel(LinearLayout panel) {
        // Inflates the tool's options into `panel` and seeds each widget from the current fields
        // before attaching listeners.
        LayoutInflater inflater = (LayoutInflater) panel.getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.dialog_tool_region, panel, true);
        final CheckBox cV = (CheckBox) v.findViewById(R.id.tool_arg_view);
        cV.setChecked(view);
        cV.setOnCheckedChangeListener(this);
        final CustomSeekbar sD = (CustomSeekbar) v.findViewById(R.id.tool_arg_density);
        sD.setProgress(alpha);
        final CustomSeekbar sT = (CustomSeekbar) v.findViewById(R.id.tool_arg_threshold);
        sT.setProgress(thrshld);
        final CustomSeekbar sE = (CustomSeekbar) v.findViewById(R.id.tool_arg_expansion);
        sE.setProgress(expantion);
        sD.setListener(this);
        sT.setListener(this);
        sE.setListener(this);

        final Spinner spOp = (Spinner) v.findViewById(R.id.spinner2);
        // A stored value above 3 shows as item 0, but the field itself is left unchanged until the
        // user picks an item.
        spOp.setSelection(op > 3 ? 0 : op);
        spOp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                // Changing an option aborts any gesture in progress, so a half-drawn shape is
                // never committed with new settings.
                if (!cancelled) {
                    cancelled = true;
                }
                op = position;
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        final Spinner spP = (Spinner) v.findViewById(R.id.spinner1);
        spP.setSelection(style > 3 ? 0 : style);
        spP.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> spinner, View view, int position, long id) {
                if (!cancelled) {
                    cancelled = true;
                }
                style = position;
                // Tolerance, expansion and the source checkbox only affect bucket fills, so they
                // are hidden for the other styles. The same rule is applied once below for the
                // initial style.
                if (style == REGION_STYLE_BUCKET) {
                    cV.setVisibility(View.VISIBLE);
                    sE.setVisibility(View.VISIBLE);
                    sT.setVisibility(View.VISIBLE);
                } else {
                    cV.setVisibility(View.GONE);
                    sE.setVisibility(View.GONE);
                    sT.setVisibility(View.GONE);
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        if (style == REGION_STYLE_BUCKET) {
            cV.setVisibility(View.VISIBLE);
            sE.setVisibility(View.VISIBLE);
            sT.setVisibility(View.VISIBLE);
        } else {
            cV.setVisibility(View.GONE);
            sE.setVisibility(View.GONE);
            sT.setVisibility(View.GONE);
        }
        // When the panel is removed, every widget listener is cleared so the old views stop
        // writing into this tool. The attach listener removes itself too.
        v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                sD.setListener(null);
                sT.setListener(null);
                sE.setListener(null);
                spP.setOnItemSelectedListener(null);
                spOp.setOnItemSelectedListener(null);
                cV.setOnCheckedChangeListener(null);
            }

            public void onViewAttachedToWindow(View v) {
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the source checkbox is wired to this listener.
        switch (buttonView.getId()) {
            case R.id.tool_arg_view:
                view = isChecked;
                break;
        }
    }

    @Override
    public void onProgressChanged(CustomSeekbar v, int progress) {
        // Each slider is identified by its view id; ids not listed here change nothing.
        switch (v.getId()) {
            case R.id.tool_arg_density:
                alpha = progress;
                break;
            case R.id.tool_arg_threshold:
                thrshld = progress;
                break;
            case R.id.tool_arg_expansion:
                expantion = progress;
                break;
        }
    }

    @Override
    HashMap<String, String> getConfig() {
        HashMap<String, String> p = new HashMap<String, String>();
        p.put("region_op", String.valueOf(op));
        p.put("region_style", String.valueOf(style));
        p.put("alpha", String.valueOf(alpha));
        p.put("expantion", String.valueOf(expantion));
        p.put("thrshld", String.valueOf(thrshld));
        p.put("bucket_mode", String.valueOf(view));
        return p;
    }

    @Override
    void incrementAlpha(boolean dir) {
        // `dir` true lowers opacity by 10. The floor is 1 here, while the slider and the stored
        // config allow 0.
        alpha = Util.limit(alpha + (dir ? -10 : 10), 1, 100);
    }

    @Override
    void incrementWidth(boolean dir) {
    }

    @Override
    void cancel() {
        path.reset();
        cancelled = true;
    }

    @Override
    boolean getFeedBack(Path feedback_path) {
        feedback_path.reset();
        if (!cancelled) {
            feedback_path.addPath(path);
        }
        return !cancelled;
    }
}
