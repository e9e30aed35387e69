/*
 * A copy/cut selection tool for a paint canvas. The user drags a rectangle or traces a freehand
 * lasso, and on release the pixels inside are copied into a new mutable ARGB_8888 bitmap. For a
 * lasso, everything outside the traced shape is then cleared to transparent. In cut mode the same
 * region is also erased from the target, bracketed by manager.begin and manager.end. The copy is
 * written to cache.png in the app cache directory and handed to the screen as a paste image
 * centred on the selection. Touch handling, drawPath and getFeedBack share the lasso path, the
 * corner fields and the inherited cancelled flag.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class ToolCopy extends Tool {

    /**
     * Current drag corner in rectangle mode, updated on every touch event so getFeedBack can
     * outline the selection live. The lasso branch uses local variables of the same names instead.
     */
    private int x;
    private int y;
    /**
     * Corner where the rectangle drag began, set only on ACTION_DOWN.
     */
    private int ox;
    private int oy;
    /**
     * When true, the selected pixels are erased from the target as well as copied.
     */
    private boolean cut = false;

    /**
     * Region style: 1 selects the lasso branch, and any other value falls through to the rectangle
     * code.
     */
    private int type = 0;
    /**
     * Lasso outline in target coordinates, rebuilt from scratch on each ACTION_DOWN.
     */
    private Path path = new Path();

    /**
     * Restores region_style and copy_mode from a saved config. Boolean.valueOf gives false for a
     * missing key or any text other than "true", ignoring case.
     */
    public ToolCopy(MainActivity.ToolManager manager, String uuid, HashMap<String, String> config) {
        super(manager, uuid);
        path.setFillType(Path.FillType.WINDING);

        if (null != config && !config.isEmpty()) {
            type = Util.limitString(config.get("region_style"), 0, 0, 1);
            cut = Boolean.valueOf(config.get("copy_mode"));
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event, Bitmap target, int[] updateRect) {

        // This tool reports no area through updateRect; a cut reports its changed area through
        // manager.end instead.
        updateRect[0] = 0;
        updateRect[1] = 0;
        updateRect[2] = 0;
        updateRect[3] = 0;

        // Lasso mode always returns true here, so the rectangle code below never runs for it.
        if (1 == type) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // A new touch clears any earlier cancel and starts a fresh outline at the
                    // finger.
                    cancelled = false;
                    path.reset();
                    path.moveTo(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_MOVE:
                    // After a cancel, the remaining moves of this gesture are ignored until the
                    // next ACTION_DOWN.
                    if (cancelled) return true;
                    path.lineTo(event.getX(), event.getY());
                    break;

                case MotionEvent.ACTION_UP:
                    if (cancelled) return true;

                    // Closing joins the last point back to the first, so the fill covers the
                    // traced shape.
                    path.close();
                    int width = target.getWidth();
                    int height = target.getHeight();
                    RectF range = new RectF();
                    // Bounds are truncated to ints. Top and bottom get +1, so bounds of 10.7..20.2
                    // give rows 11..21. Each edge is then clamped to the bitmap so createBitmap
                    // stays inside it.
                    path.computeBounds(range, true);
                    int ox = (int) range.left;
                    int oy = (int) range.top + 1;
                    int x = (int) range.right;
                    int y = (int) range.bottom + 1;
                    if (ox < 0) {
                        ox = 0;
                    } else if (ox > width) {
                        ox = width;
                    }
                    if (oy < 0) {
                        oy = 0;
                    } else if (oy > height) {
                        oy = height;
                    }
                    if (x < 0) {
                        x = 0;
                    } else if (x > width) {
                        x = width;
                    }
                    if (y < 0) {
                        y = 0;
                    } else if (y > height) {
                        y = height;
                    }
                    int w = x - ox;
                    int h = y - oy;
                    // A zero-width or zero-height region copies nothing.
                    if (ox != x && oy != y) {

                        Bitmap res = null;
                        Bitmap bits = null;
                        // The sub-bitmap is copied into a mutable ARGB_8888 bitmap so a Canvas can
                        // draw on it. On OutOfMemoryError res stays null and the release does
                        // nothing.
                        try {
                            bits = Bitmap.createBitmap(target, ox, oy, w, h);
                            res = bits.copy(Bitmap.Config.ARGB_8888, true);
                        } catch (OutOfMemoryError e) {
                            res = null;
                        } finally {
                            if (bits != null) {
                                bits.recycle();
                                bits = null;
                            }
                        }

                        if (res != null) {
                            Path transPath = new Path();
                            // The path is shifted into the copy's coordinates. INVERSE_WINDING
                            // makes the CLEAR fill erase everything outside the lasso and keep the
                            // inside.
                            path.offset(-ox, -oy, transPath);
                            transPath.setFillType(Path.FillType.INVERSE_WINDING);

                            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            paint.setStyle(Paint.Style.FILL);
                            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                            Canvas canvas = new Canvas(res);
                            canvas.drawPath(transPath, paint);

                            //カット
                            if (cut) {
                                // The original path keeps WINDING fill, so the same CLEAR paint
                                // erases the inside of the lasso on the target. manager.end
                                // receives the bounds of the change.
                                manager.begin();
                                //パスでマスク
                                canvas = new Canvas(target);
                                canvas.drawPath(path, paint);
                                manager.end(ox, oy, x, y);
                            }

                            // Integer centre of the bounds, for example ox 10 and x 31 give cx 20.
                            // The paste image is placed here.
                            int cx = (ox + x) / 2;
                            int cy = (oy + y) / 2;
                            copy(res, cx, cy);
                        }
                    }

                    // Marks the gesture finished, so feedback stops and later events are ignored
                    // until the next touch.
                    cancelled = true;
                    break;
            }
            return true;
        }

        //以下、矩形領域

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            cancelled = false;
            ox = (int) event.getX();
            oy = (int) event.getY();
        }

        if (cancelled) return true;

        // Stored on every event, not just on release, because getFeedBack draws the rectangle from
        // these fields while dragging.
        x = (int) event.getX();
        y = (int) event.getY();

        if (event.getAction() == MotionEvent.ACTION_UP) {

            // The drag can go in any direction, so the corners are sorted. Down at (50,40) and up
            // at (20,60) give left 20, right 50, top 40, bottom 60.
            int left = Math.min(x, ox);
            int right = Math.max(x, ox);
            int top = Math.min(y, oy);
            int bottom = Math.max(y, oy);

            int width = target.getWidth();
            int height = target.getHeight();

            if (left < 0) {
                left = 0;
            } else if (left > width) {
                left = width;
            }
            if (right < 0) {
                right = 0;
            } else if (right > width) {
                right = width;
            }
            if (top < 0) {
                top = 0;
            } else if (top > height) {
                top = height;
            }
            if (bottom < 0) {
                bottom = 0;
            } else if (bottom > height) {
                bottom = height;
            }
            int w = right - left;
            int h = bottom - top;
            if (left != right && top != bottom) {

                Bitmap res = null;
                Bitmap bits = null;
                try {
                    bits = Bitmap.createBitmap(target, left, top, w, h);
                    res = bits.copy(Bitmap.Config.ARGB_8888, true);
                } catch (OutOfMemoryError e) {
                    res = null;
                } finally {
                    if (bits != null) {
                        bits.recycle();
                        bits = null;
                    }
                }

                if (res != null) {

                    //カット
                    if (cut) {
                        manager.begin();
                        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        paint.setStyle(Paint.Style.FILL);
                        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                        Canvas canvas = new Canvas(target);
                        canvas.drawRect(left, top, right, bottom, paint);
                        manager.end(left, top, right, bottom);
                    }

                    int cx = (left + right) / 2;
                    int cy = (top + bottom) / 2;
                    copy(res, cx, cy);
                }
            }

            cancelled = true;
        }

        return true;
    }


    /**
     * Runs the lasso copy for a path supplied by the caller. The caller's path is changed: its
     * fill type is set to WINDING and it is closed. It returns false only for a null or empty
     * path, and true even when nothing was copied.
     */
    @Override
    public boolean drawPath(Path drawPath, int lengthIn, int lengthOut, Bitmap target, int[] updateRect) {

        if (null == drawPath || drawPath.isEmpty()) {
            return false;
        }

        drawPath.setFillType(Path.FillType.WINDING);
        drawPath.close();
        int width = target.getWidth();
        int height = target.getHeight();
        RectF range = new RectF();
        drawPath.computeBounds(range, true);
        // xx/yy keep these apart from the x and y fields.
        int ox = (int) range.left;
        int oy = (int) range.top + 1;
        int xx = (int) range.right;
        int yy = (int) range.bottom + 1;
        if (ox < 0) {
            ox = 0;
        } else if (ox > width) {
            ox = width;
        }
        if (oy < 0) {
            oy = 0;
        } else if (oy > height) {
            oy = height;
        }
        if (xx < 0) {
            xx = 0;
        } else if (xx > width) {
            xx = width;
        }
        if (yy < 0) {
            yy = 0;
        } else if (yy > height) {
            yy = height;
        }
        int w = xx - ox;
        int h = yy - oy;

        // An empty region after clamping skips the copy entirely.
        if (ox != xx && oy != yy) {

            Bitmap res = null;
            Bitmap bits = null;
            try {
                bits = Bitmap.createBitmap(target, ox, oy, w, h);
                res = bits.copy(Bitmap.Config.ARGB_8888, true);
            } catch (OutOfMemoryError e) {
                res = null;
            } finally {
                if (bits != null) {
                    bits.recycle();
                    bits = null;
                }
            }

            if (res != null) {
                Path transPath = new Path();
                drawPath.offset(-ox, -oy, transPath);
                transPath.setFillType(Path.FillType.INVERSE_WINDING);

                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.FILL);
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
                Canvas canvas = new Canvas(res);
                canvas.drawPath(transPath, paint);

                //カット
                if (cut) {
                    manager.begin();
                    //パスでマスク
                    canvas = new Canvas(target);
                    canvas.drawPath(drawPath, paint);
                    manager.end(ox, oy, xx, yy);
                }

                int cx = (ox + xx) / 2;
                int cy = (oy + yy) / 2;
                copy(res, cx, cy);
            }
        }
        return true;
    }

    /**
     * Only sets the flag; touch handling then ignores the rest of the gesture and getFeedBack
     * reports no outline.
     */
    @Override
    void cancel() {
        cancelled = true;
    }

    /**
     * Saves the copy as a PNG and then hands it to the screen for pasting. Returns early if the
     * bitmap or the activity is null.
     */
    private void copy(Bitmap res, int cx, int cy) {
        if (null == res) return;
        MainActivity activity = manager.getMainActivity();
        if (null == activity) return;

        FileOutputStream fos = null;
        try {
            // The same file name is used every time, so each copy replaces the last one.
            File file = new File(activity.getApplicationContext().getCacheDir(), "cache.png");
            if (file.exists()) {
                file.delete();
            }
            fos = new FileOutputStream(file);
            res.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        } catch (FileNotFoundException e) {
            // Write failures are only printed, and the paste below still happens.
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Scale 1.0 places the copy at its original size, centred on (cx, cy).
        activity.getScreen().setPasteImage(res, cx, cy, 1.0f);
    }

    /**
     * Fills the caller's path with the current selection outline. It returns false, leaving the
     * path empty, once the gesture is cancelled or finished.
     */
    @Override
    boolean getFeedBack(Path path) {
        path.reset();
        if (!cancelled) {
            if (1 == type) {
                path.set(this.path);
                path.close();
            } else {
                path.addRect(new RectF(ox, oy, x, y), Path.Direction.CW);
            }
        }
        return !cancelled;
    }

    /**
     * Opacity and width have no meaning for this tool, so these hooks do nothing.
     */
    @Override
    void incrementAlpha(boolean plus) {
    }

    @Override
    void incrementWidth(boolean plus) {
    }

    @Override
    void getPanel(LinearLayout area) {

        // Inflates the tool's settings panel into area and ties its widgets to type and cut.
        LayoutInflater inflater = (LayoutInflater) area.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.dialog_tool_copy, area, true);

        final Spinner spT = (Spinner) view.findViewById(R.id.tool_arg_type);
        // Any type above 1 is shown as the first entry.
        spT.setSelection(type > 1 ? 0 : type);

        spT.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Changing the region style during a selection cancels it through the manager and
                // the activity first, so the half-made outline is not finished under the other
                // style.
                if (!cancelled) {
                    manager.cancel();
                    cancelled = true;
                    manager.getMainActivity().onCancel(false);
                }
                type = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        final CheckBox cC = (CheckBox) view.findViewById(R.id.tool_arg_cut);
        cC.setChecked(cut);

        cC.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cut = isChecked;
            }
        });

        // Once the panel leaves the window, this listener removes itself and clears the widget
        // listeners, so the old widgets stop changing type and cut.
        view.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {

            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                spT.setOnItemSelectedListener(null);
                cC.setOnCheckedChangeListener(null);
            }
        });
    }

    @Override
    HashMap<String, String> getConfig() {
        // Uses the same keys the constructor reads, so a saved config restores the tool's style
        // and cut mode.
        HashMap<String, String> config = new HashMap<>();
        config.put("region_style", String.valueOf(type));
        config.put("copy_mode", String.valueOf(cut));
        return config;
    }

}
