/*
 * Places a block of styled text on the current layer. A rectangle is dragged out, resized by its
 * handles or moved on the canvas, and then drawn into the layer bitmap with a Done button. The
 * touch handling, the on-screen preview and the hit-testing all share the rectangle in points and
 * the mode in index, and index moves from -2 (nothing placed) to -1 (placed) to 0..7 (a handle
 * being dragged). The settings panel writes every text option straight into the TextRenderer and
 * redraws the screen, so the preview in drawFeedBack follows each change. The constructor and
 * getConfig turn the same settings to and from strings under the keys below.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.app.FragmentManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import dialogfragment.Input;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import util.TextRenderer;

/**
 * Rendering Tool
 */
public class ToolTextRenderer extends Tool implements CustomSeekbar.OnCustomSeekBarChangeListener, CompoundButton.OnCheckedChangeListener {

    /**
     * Done is enabled only while comply is true; when it is already true as the panel is built,
     * the checkbox and its caution are hidden.
     */
    private static final String COMPLY = "comply";
    private boolean comply = false;
    private static final String BLENDMODE = "blendMode";
    private static final String BOLD = "bold";
    private static final String ITALIC = "italic";
    private static final String UNDERLINE = "underline";
    private static final String STRIKETHROUGH = "strikethrough";
    private static final String ANTIALIAS = "antialias";
    private static final String HINTING = "hinting";
    private static final String VERTICAL = "vertical";
    private static final String SIZE = "size";
    private static final String ALPHA = "alpha";
    private static final String FORCEVERTICAL = "forceVertical";
    private static final String FORCEITALIC = "forceItalic";
    private static final String FONTSPACINGPARCENT = "fontSpacingParcent";
    private static final String LINESPACINGPARCENT = "lineSpacingParcent";
    private static final String FAMILY = "family";
    private static final String EXTERNALFONT = "externalFont";
    /**
     * Spinner position 0..2, used only when the text is drawn into the layer on Done; the preview
     * always uses the default mode.
     */
    private int blendMode = 0;
    /**
     * -2 means no rectangle yet; -1 means a rectangle exists and a drag moves it whole; 0..3 are
     * the corner handles (top-left, top-right, bottom-right, bottom-left) and 4..7 the edge
     * handles (top, left, bottom, right), as returned by getIndex.
     */
    private int index = -2;
    /**
     * Left, top, right, bottom in bitmap coordinates: drawFeedBack maps them through the view
     * matrix, while Done draws them into the layer bitmap unmapped. They may be out of order
     * during a handle drag until the next up or down event sorts them.
     */
    private float[] points = new float[4];
    private float x;
    private float y;
    /**
     * Handle size and hit radius: 16dp in screen pixels, divided by the view scale wherever it is
     * compared with bitmap coordinates.
     */
    private final float RADIUS;
    /**
     * For a new rectangle this is the fixed corner where the finger went down; for a
     * whole-rectangle move it is the previous finger position, so each move adds only the latest
     * step.
     */
    private float ox;
    private float oy;
    private TextRenderer mTextRenderer = new TextRenderer();
    /**
     * Used only for the centred help messages, not for the text being placed.
     */
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Once true, move events are ignored until the next down event. It is set on finger up, by
     * cancel() and by the reset button.
     */
    boolean cancelled;
    private String messege_1 = "Tap the screen, please specify the drawing position.";
    private String messege_2 = "Rasterization in [rendering] button in the Tools panel";
    /**
     * Scratch buffers reused on every preview frame, so drawing does not allocate.
     */
    float[] mapedPoints = new float[4];
    float[] matrixValues = new float[9];

    /**
     * Builds the help strings from resources and sizes the help text to three quarters of RADIUS,
     * with a minimum of 1. Settings come from config only when it has entries.
     */
    public ToolTextRenderer(MainActivity.ToolManager manager, String uuid, HashMap<String, String> config) {
        super(manager, uuid);
        RADIUS = Util.convertDpToPixel(16.0f, manager.getMainActivity());
        Resources res = manager.getMainActivity().getResources();
        messege_1 = res.getString(R.string.text_renderer_help_1);
        messege_2 = res.getString(R.string.text_renderer_help_2);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(Math.max(1, RADIUS * 0.75f));

        // With no saved config, blendMode stays 0, comply stays false and the TextRenderer keeps
        // its own defaults.
        if (config == null || config.isEmpty()) return;
        // Numeric settings are read with the same bounds the panel and the increment methods keep:
        // size 1..200, alpha 1..255, spacings 50..500 percent, family and blend mode 0..2.
        blendMode = Util.limitString(config.get(BLENDMODE), 0, 0, 2);
        // A missing key reads as false for each flag except antialias and forceVertical, which
        // read as true when absent. Any stored text other than "true" gives false.
        comply = config.containsKey(COMPLY) && Boolean.valueOf(config.get(COMPLY));

        mTextRenderer.setParams(
                config.containsKey(BOLD) && Boolean.valueOf(config.get(BOLD)),
                config.containsKey(ITALIC) && Boolean.valueOf(config.get(ITALIC)),
                config.containsKey(UNDERLINE) && Boolean.valueOf(config.get(UNDERLINE)),
                config.containsKey(STRIKETHROUGH) && Boolean.valueOf(config.get(STRIKETHROUGH)),
                !config.containsKey(ANTIALIAS) || Boolean.valueOf(config.get(ANTIALIAS)),
                config.containsKey(HINTING) && Boolean.valueOf(config.get(HINTING)),
                config.containsKey(VERTICAL) && Boolean.valueOf(config.get(VERTICAL)),
                !config.containsKey(FORCEVERTICAL) || Boolean.valueOf(config.get(FORCEVERTICAL)),
                config.containsKey(FORCEITALIC) && Boolean.valueOf(config.get(FORCEITALIC)),
                Util.limitString(config.get(SIZE), 16, 1, 200),
                Util.limitString(config.get(ALPHA), 255, 1, 255),
                Util.limitString(config.get(LINESPACINGPARCENT), 100, 50, 500),
                Util.limitString(config.get(FONTSPACINGPARCENT), 100, 50, 500),
                Util.limitString(config.get(FAMILY), 0, 0, 2),
                config.containsKey(EXTERNALFONT) ? config.get(EXTERNALFONT) : null, null);
    }

    /**
     * Edits the rectangle in points from touch events and always returns true, so the whole
     * gesture is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event, final Bitmap bitmap, final int[] updateRect) {
        x = event.getX();
        y = event.getY();
        // Offset between the finger and the edge it drags, in bitmap units. The finger stays on
        // the handle centre, which lies one RADIUS outside the edge. With RADIUS 32px and scale 2,
        // o is 16, so a top-left drag at x=100 puts the left edge at 116.
        float o = RADIUS * (1.0f / manager.getScale());
        float p0;
        float p1;
        float p2;
        float p3;
        switch (event.getAction()) {
            default:
                break;
            case MotionEvent.ACTION_DOWN:
                cancelled = false;
                // A rectangle already exists. Sort its edges first, because getIndex assumes left
                // < right and top < bottom, and a previous handle drag may have crossed them.
                if (index != -2) {
                    p0 = points[0];
                    p1 = points[1];
                    p2 = points[2];
                    p3 = points[3];
                    points[0] = Math.min(p0, p2);
                    points[2] = Math.max(p0, p2);
                    points[1] = Math.min(p1, p3);
                    points[3] = Math.max(p1, p3);
                    // A touch off every handle gives -1, so the move branch below drags the whole
                    // rectangle.
                    index = getIndex(x, y, 1.0f / manager.getScale());
                } else {
                    points[0] = x;
                    points[2] = x;
                    points[1] = y;
                    points[3] = y;
                }
                ox = x;
                oy = y;
                break;
            case MotionEvent.ACTION_MOVE:
                // Ignore moves after finger up, cancel() or reset until a new down event arrives.
                if (cancelled) return true;
                switch (index) {
                    // Also covers index -1: shift all four edges by the finger's step and advance
                    // the anchor.
                    default:
                        points[0] += x - ox;
                        points[1] += y - oy;
                        points[2] += x - ox;
                        points[3] += y - oy;
                        ox = x;
                        oy = y;
                        break;
                    // Still placing: the rectangle spans the fixed anchor and the current finger,
                    // sorted on every move.
                    case -2:
                        points[0] = Math.min(ox, x);
                        points[2] = Math.max(ox, x);
                        points[1] = Math.min(oy, y);
                        points[3] = Math.max(oy, y);
                        break;
                    // Handle drags set only their own edges and can pass the opposite edge; the
                    // sort on up or down puts the order right again.
                    case 0:
                        points[0] = x + o;
                        points[1] = y + o;
                        break;
                    case 1:
                        points[2] = x - o;
                        points[1] = y + o;
                        break;
                    case 2:
                        points[2] = x - o;
                        points[3] = y - o;
                        break;
                    case 3:
                        points[0] = x + o;
                        points[3] = y - o;
                        break;
                    case 4:
                        points[1] = y + o;
                        break;
                    case 5:
                        points[0] = x + o;
                        break;
                    case 6:
                        points[3] = y - o;
                        break;
                    case 7:
                        points[2] = x - o;
                        break;
                }
                break;
            // After the first placement the rectangle becomes editable (index -1), and it is
            // sorted so the stored edges are ordered between gestures.
            case MotionEvent.ACTION_UP:
                index = -1;
                p0 = points[0];
                p1 = points[1];
                p2 = points[2];
                p3 = points[3];
                points[0] = Math.min(p0, p2);
                points[2] = Math.max(p0, p2);
                points[1] = Math.min(p1, p3);
                points[3] = Math.max(p1, p3);
                // Either way cancelled ends up true, so stray moves without a new down event
                // change nothing.
                if (cancelled) return true;
                cancelled = true;
                break;
        }
        return true;
    }

    /**
     * Freezes the rectangle until the next down event; it does not clear it.
     */
    @Override
    void cancel() {
        cancelled = true;
    }

    /**
     * Draws handles and a live text preview in screen space. Min and max are taken because the
     * points can be unordered in the middle of a handle drag.
     */
    @Override
    public void drawFeedBack(Canvas canvas, Matrix matrix, Paint paint) {
        matrix.mapPoints(mapedPoints, points);
        float minx = Math.min(mapedPoints[0], mapedPoints[2]);
        float maxx = Math.max(mapedPoints[0], mapedPoints[2]);
        float miny = Math.min(mapedPoints[1], mapedPoints[3]);
        float maxy = Math.max(mapedPoints[1], mapedPoints[3]);
        // Eight filled squares and strips, each 2*RADIUS screen pixels wide, lie just outside the
        // rectangle. They match the hit zones in getIndex, whose centres sit one RADIUS beyond
        // each edge.
        if (index != -2) {
            canvas.drawRect(minx - RADIUS * 2, miny - RADIUS * 2, minx, miny, paint);
            canvas.drawRect(maxx, miny - RADIUS * 2, maxx + RADIUS * 2, miny, paint);
            canvas.drawRect(maxx, maxy, maxx + RADIUS * 2, maxy + RADIUS * 2, paint);
            canvas.drawRect(minx - RADIUS * 2, maxy, minx, maxy + RADIUS * 2, paint);
            canvas.drawRect(minx, miny - RADIUS * 2, maxx, miny, paint);
            canvas.drawRect(minx, maxy, maxx, maxy + RADIUS * 2, paint);
            canvas.drawRect(minx - RADIUS * 2, miny, minx, maxy, paint);
            canvas.drawRect(maxx, miny, maxx + RADIUS * 2, maxy, paint);
            matrix.getValues(matrixValues);
            // The preview scales text by the horizontal matrix scale, so glyphs follow the zoom.
            // It always uses the default blend mode; the chosen mode is applied only on Done.
            mTextRenderer.drawText(canvas, minx, miny, maxx, maxy, matrixValues[Matrix.MSCALE_X], manager.getColor(), BRENDMODE_DEFAULT);
            // Help line centred horizontally, one text height above the bottom of the canvas.
            float h = this.paint.getTextSize();
            canvas.drawText(messege_2, canvas.getWidth() / 2, canvas.getHeight() - h, this.paint);
        } else {
            canvas.drawRect(minx, miny, maxx, maxy, paint);
            float h = this.paint.getTextSize();
            canvas.drawText(messege_1, canvas.getWidth() / 2, canvas.getHeight() - h, this.paint);
        }
    }

    /**
     * Adds nothing to the path; this tool draws its feedback in drawFeedBack instead.
     */
    @Override
    boolean getFeedBack(Path path) {
        return false;
    }

    /**
     * Inflates the settings panel into llParams. Each widget is set from the TextRenderer before
     * its listener is attached, so the initial setProgress or setChecked calls do not write back
     * or redraw.
     */
    @Override
    void getPanel(LinearLayout llParams) {
        final LayoutInflater inflater = (LayoutInflater) llParams.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View panel = inflater.inflate(R.layout.dialog_tool_text, llParams, true);
        final CustomSeekbar sA = (CustomSeekbar) panel.findViewById(R.id.tool_arg_density);
        sA.setProgress(mTextRenderer.getAlpha());
        sA.setListener(this);
        final CustomSeekbar sS = (CustomSeekbar) panel.findViewById(R.id.tool_arg_text_size);
        sS.setProgress(mTextRenderer.getSize());
        sS.setListener(this);
        final CustomSeekbar sLS = (CustomSeekbar) panel.findViewById(R.id.tool_arg_text_line_space);
        sLS.setProgress(mTextRenderer.getLineSpacingParcent());
        sLS.setListener(this);
        final CustomSeekbar sFS = (CustomSeekbar) panel.findViewById(R.id.tool_arg_text_font_space);
        sFS.setProgress(mTextRenderer.getFontSpacingParcent());
        sFS.setListener(this);
        final ToggleButton tbB = (ToggleButton) panel.findViewById(R.id.tool_arg_text_bold);
        tbB.setChecked(mTextRenderer.isBold());
        tbB.setOnCheckedChangeListener(this);
        final CheckBox cbFI = (CheckBox) panel.findViewById(R.id.tool_arg_text_force_italic);
        cbFI.setChecked(mTextRenderer.isForceItalic());
        cbFI.setOnCheckedChangeListener(this);
        // Force-italic is offered only while italic is on; the italic toggle below shows and hides
        // it.
        cbFI.setVisibility(mTextRenderer.isItalic() ? View.VISIBLE : View.GONE);
        final ToggleButton tbI = (ToggleButton) panel.findViewById(R.id.tool_arg_text_italic);
        tbI.setChecked(mTextRenderer.isItalic());
        // Italic has its own listener rather than the shared onCheckedChanged, because it must
        // also toggle the force-italic checkbox.
        tbI.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbFI.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mTextRenderer.setItalic(isChecked);
                if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
                    manager.getMainActivity().getScreen().invalidate();
            }
        });
        final ToggleButton tbUnderline = (ToggleButton) panel.findViewById(R.id.tool_arg_text_underline);
        tbUnderline.setChecked(mTextRenderer.isUnderline());
        tbUnderline.setOnCheckedChangeListener(this);
        final ToggleButton tbStrikethrough = (ToggleButton) panel.findViewById(R.id.tool_arg_text_strikethrough);
        tbStrikethrough.setChecked(mTextRenderer.isStrikethrough());
        tbStrikethrough.setOnCheckedChangeListener(this);
        final CheckBox cbAntialias = (CheckBox) panel.findViewById(R.id.tool_arg_text_antialias);
        cbAntialias.setChecked(mTextRenderer.isAntialias());
        cbAntialias.setOnCheckedChangeListener(this);
        final CheckBox cbHinting = (CheckBox) panel.findViewById(R.id.tool_arg_text_hinting);
        cbHinting.setChecked(mTextRenderer.isHinting());
        cbHinting.setOnCheckedChangeListener(this);
        final CheckBox cbFV = (CheckBox) panel.findViewById(R.id.tool_arg_text_force_vertical);
        cbFV.setChecked(mTextRenderer.isForceVertical());
        cbFV.setOnCheckedChangeListener(this);
        // Force-vertical is likewise shown only while vertical is on, and the vertical listener
        // keeps that in step.
        cbFV.setVisibility(mTextRenderer.isVertical() ? View.VISIBLE : View.GONE);
        final CheckBox cbVertical = (CheckBox) panel.findViewById(R.id.tool_arg_text_vertical);
        cbVertical.setChecked(mTextRenderer.isVertical());
        cbVertical.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                cbFV.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                mTextRenderer.setVertical(isChecked);
                if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
                    manager.getMainActivity().getScreen().invalidate();
            }
        });
        final Spinner spinner = (Spinner) panel.findViewById(R.id.tool_arg_blendmode);
        // A stored mode above 2 falls back to the first entry.
        spinner.setSelection(blendMode > 2 ? 0 : blendMode);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long row) {
                blendMode = position;
                if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
                    manager.getMainActivity().getScreen().invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // The entry order is the family index stored by setFamily and by getConfig.
        String[] items = new String[3];
        items[0] = "Sans serif";
        items[1] = "Serif";
        items[2] = "Monospace";
        ArrayAdapter<String> adapter = new ArrayAdapter<>(llParams.getContext(), android.R.layout.simple_spinner_dropdown_item, items);
        final Spinner spF = (Spinner) panel.findViewById(R.id.tool_arg_text_family);
        spF.setAdapter(adapter);
        spF.setSelection(Util.limit(mTextRenderer.getFamily(), 0, 2));
        spF.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> a, View v, int position, long row) {
                mTextRenderer.setFamily(position);
                if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
                    manager.getMainActivity().getScreen().invalidate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // External fonts are listed from the app's "font" folder in external files storage. This
        // is done only when storage is mounted, read-only included.
        final Spinner spEF = (Spinner) panel.findViewById(R.id.tool_arg_text_external);
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            String path = llParams.getContext().getExternalFilesDir("font").getAbsolutePath();
            ((TextView) panel.findViewById(R.id.tool_arg_text_external_path)).setText(path);
            // Entry 0 is the internal-font label from getFiles, followed by the font file names.
            ArrayAdapter<String> external = new ArrayAdapter<>(llParams.getContext(), android.R.layout.simple_spinner_dropdown_item, getFiles(llParams.getContext(), path));
            // The folder is kept in the tag so the listener can rebuild each font's full path.
            spEF.setTag(path);
            spEF.setAdapter(external);
            final String externalFont = mTextRenderer.getExternalFont();
            // Searches from the last entry down to 1 for the saved full path. If nothing matches,
            // i reaches 0 and the internal-font entry is selected.
            if (externalFont != null) {
                int i = external.getCount() - 1;
                // falls back to the internal font entry (0) when the saved font is not found
                while (i > 0) {
                    if (externalFont.equals(path + "/" + external.getItem(i))) break;
                    i--;
                }
                spEF.setSelection(i);
            }
            spEF.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Entry 0 clears the external font and re-enables the family spinner. Any
                    // other entry loads that file and disables the family choice.
                    if (position == 0) {
                        mTextRenderer.setExternalFont(null);
                        if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
                            manager.getMainActivity().getScreen().invalidate();
                        spF.setEnabled(true);
                    } else {
                        String fileName = (String) parent.getItemAtPosition(position);
                        String dir = (String) parent.getTag();
                        mTextRenderer.setExternalFont(dir + "/" + fileName);
                        if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
                            manager.getMainActivity().getScreen().invalidate();
                        spF.setEnabled(false);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }

            });
        } else {
            // Without storage the spinner gets no adapter and no listener, which is why the detach
            // handler checks before clearing it.
            panel.findViewById(R.id.tool_arg_text_external).setEnabled(false);
        }

        // Tapping the label opens the same Input dialog, with the same tag and pre-filled text, as
        // the edit button.
        final TextView tvT = (TextView) panel.findViewById(R.id.tool_arg_text);
        tvT.setText(mTextRenderer.getText());
        tvT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mA = manager.getMainActivity();
                if (mA == null) return;
                FragmentManager fm = mA.getFragmentManager();
                Input dialogFragment = Input.newInstance(mA.getString(R.string.action_settings), mA.getString(R.string.text_renderer_input_here), 0, "edit_text_tool_string", false, mTextRenderer.getText());
                dialogFragment.show(fm, "edit_text_tool_string");
            }
        });

        // Done draws into the layer bitmap under manager.begin and manager.end, at scale 1 with
        // the chosen blend mode. The reported area pads the rectangle by the text size. For edges
        // 10,20,110,70 and size 16 it is -6,4,127,87, because right and bottom round up and add 1.
        // When drawText returns false or there is no project, the area stays 0,0,0,0.
        final Button btD = (Button) panel.findViewById(R.id.tool_arg_text_done);
        btD.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int px[] = new int[4];
                MainActivity mActivity = manager.getMainActivity();
                if (mActivity != null) {
                    manager.begin();
                    Project project = mActivity.getProject();
                    if (project != null) {
                        Bitmap bitmap = project.getLayer(-1).getBitmap();
                        Canvas canvas = new Canvas(bitmap);
                        if (mTextRenderer.drawText(canvas, points[0], points[1], points[2], points[3], 1.0f, manager.getColor(), blendMode)) {
                            px[0] = (int) (points[0] - mTextRenderer.getSize());
                            px[1] = (int) (points[1] - mTextRenderer.getSize());
                            px[2] = (int) (points[2] + mTextRenderer.getSize() + 0.5f) + 1;
                            px[3] = (int) (points[3] + mTextRenderer.getSize() + 0.5f) + 1;
                        }
                    }
                    manager.end(px[0], px[1], px[2], px[3]);
                    mActivity.updateScreen();
                }
            }
        });

        // Drops the rectangle: index -2 and zeroed points, so the next down event starts a new
        // placement, and cancelled stops any move still in progress.
        final Button btR = (Button) panel.findViewById(R.id.tool_arg_text_reset_locale);
        btR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancelled = true;
                index = -2;
                points[0] = points[1] = points[2] = points[3] = 0;
                if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
                    manager.getMainActivity().getScreen().invalidate();
            }
        });

        // Empties the text in the renderer, while the label shows the fixed text "NULL".
        final ImageButton btnClear = (ImageButton) panel.findViewById(R.id.tool_arg_text_clear);
        btnClear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tvT.setText("NULL");
                mTextRenderer.setText("");
                if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
                    manager.getMainActivity().getScreen().invalidate();
            }
        });

        final ImageButton btnEdit = (ImageButton) panel.findViewById(R.id.tool_arg_text_edit);
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity mA = manager.getMainActivity();
                if (mA == null) return;
                FragmentManager fm = mA.getFragmentManager();
                Input dialogFragment = Input.newInstance(mA.getString(R.string.action_settings), mA.getString(R.string.text_renderer_input_here), 0, "edit_text_tool_string", false, mTextRenderer.getText());
                dialogFragment.show(fm, "edit_text_tool_string");
            }
        });

        final CheckBox cbComply= (CheckBox) panel.findViewById(R.id.tool_arg_text_licence_comply);
        cbComply.setChecked(comply);
        // Enabling or disabling Done follows this checkbox.
        cbComply.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                comply = isChecked;
                btD.setEnabled(comply);
            }
        });
        btD.setEnabled(comply);
        if (comply) {
            cbComply.setVisibility(View.GONE);
            panel.findViewById(R.id.tool_arg_text_licence_caution).setVisibility(View.GONE);
        }


        // When the panel leaves the window, every listener is removed so that widgets cannot call
        // into the tool afterwards. The attach listener removes itself first.
        panel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
                v.removeOnAttachStateChangeListener(this);
                cbComply.setOnCheckedChangeListener(null);
                btD.setOnClickListener(null);
                btR.setOnClickListener(null);
                tvT.setOnClickListener(null);
                btnClear.setOnClickListener(null);
                btnEdit.setOnClickListener(null);
                sS.setListener(null);
                sA.setListener(null);
                sLS.setListener(null);
                sFS.setListener(null);
                tbB.setOnCheckedChangeListener(null);
                tbI.setOnCheckedChangeListener(null);
                tbUnderline.setOnCheckedChangeListener(null);
                tbStrikethrough.setOnCheckedChangeListener(null);
                cbFI.setOnCheckedChangeListener(null);
                cbAntialias.setOnCheckedChangeListener(null);
                cbHinting.setOnCheckedChangeListener(null);
                cbVertical.setOnCheckedChangeListener(null);
                cbFV.setOnCheckedChangeListener(null);
                spinner.setOnItemSelectedListener(null);
                spF.setOnItemSelectedListener(null);
                if (spEF.getOnItemSelectedListener() != null) spEF.setOnItemSelectedListener(null);
            }

        });
    }

    /**
     * Returns the internal-font label first, then the names of regular files ending in .ttf, .ttc
     * or .otf, compared case-sensitively. A missing or unreadable folder makes listFiles return
     * null, which leaves only the label. Names keep the order listFiles gives.
     */
    private String[] getFiles(Context c, String dir) {
        ArrayList<String> arrayList = new ArrayList<>();
        arrayList.add(c.getString(R.string.text_renderer_internal_font));
        File file = new File(dir);
        File[] files = file.listFiles();
        if (files != null) {
            for (int n = 0; n < files.length; n++) {
                if (!files[n].isFile()) continue;
                String fileName = files[n].getName();
                if (fileName.endsWith(".ttf") || fileName.endsWith(".ttc") || fileName.endsWith(".otf"))
                    arrayList.add(fileName);
            }
        }
        return arrayList.toArray(new String[0]);
    }

    /**
     * Shared by the four seek bars and routed by view id. Each change redraws the screen, so the
     * preview updates as the slider moves.
     */
    @Override
    public void onProgressChanged(CustomSeekbar customSeekbar, int progress) {
        switch (customSeekbar.getId()) {
            case R.id.tool_arg_density:
                mTextRenderer.setAlpha(progress);
                break;
            case R.id.tool_arg_text_size:
                mTextRenderer.setSize(progress);
                break;
            case R.id.tool_arg_text_line_space:
                mTextRenderer.setLineSpacingParcent(progress);
                break;
            case R.id.tool_arg_text_font_space:
                mTextRenderer.setFontSpacingParcent(progress);
                break;
        }
        if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
            manager.getMainActivity().getScreen().invalidate();
    }

    /**
     * Shared by the plain toggles and checkboxes. Italic and vertical never reach it, because they
     * have their own listeners.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.tool_arg_text_bold:
                mTextRenderer.setBold(isChecked);
                break;
            case R.id.tool_arg_text_underline:
                mTextRenderer.setUnderline(isChecked);
                break;
            case R.id.tool_arg_text_strikethrough:
                mTextRenderer.setStrikethrough(isChecked);
                break;
            case R.id.tool_arg_text_antialias:
                mTextRenderer.setAntialias(isChecked);
                break;
            case R.id.tool_arg_text_hinting:
                mTextRenderer.setHinting(isChecked);
                break;
            case R.id.tool_arg_text_force_vertical:
                mTextRenderer.setForceVertical(isChecked);
                break;
            case R.id.tool_arg_text_force_italic:
                mTextRenderer.setForceItalic(isChecked);
                break;
        }
        if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
            manager.getMainActivity().getScreen().invalidate();
    }

    /**
     * Writes the same keys the constructor reads. The external font is left out when it is null or
     * empty, so a reload reads it back as null.
     */
    @Override
    HashMap<String, String> getConfig() {
        HashMap<String, String> config = new HashMap<>();
        config.put(COMPLY, String.valueOf(comply));
        config.put(BLENDMODE, String.valueOf(blendMode));
        config.put(BOLD, String.valueOf(mTextRenderer.isBold()));
        config.put(ITALIC, String.valueOf(mTextRenderer.isItalic()));
        config.put(UNDERLINE, String.valueOf(mTextRenderer.isUnderline()));
        config.put(STRIKETHROUGH, String.valueOf(mTextRenderer.isStrikethrough()));
        config.put(ANTIALIAS, String.valueOf(mTextRenderer.isAntialias()));
        config.put(HINTING, String.valueOf(mTextRenderer.isHinting()));
        config.put(VERTICAL, String.valueOf(mTextRenderer.isVertical()));
        config.put(FORCEVERTICAL, String.valueOf(mTextRenderer.isForceVertical()));
        config.put(FORCEITALIC, String.valueOf(mTextRenderer.isForceItalic()));
        config.put(SIZE, String.valueOf(mTextRenderer.getSize()));
        config.put(ALPHA, String.valueOf(mTextRenderer.getAlpha()));
        config.put(LINESPACINGPARCENT, String.valueOf(mTextRenderer.getLineSpacingParcent()));
        config.put(FONTSPACINGPARCENT, String.valueOf(mTextRenderer.getFontSpacingParcent()));
        config.put(FAMILY, String.valueOf(mTextRenderer.getFamily()));
        String path = mTextRenderer.getExternalFont();
        if (path != null && !path.isEmpty()) config.put(EXTERNALFONT, String.valueOf(mTextRenderer.getExternalFont()));
        return config;
    }

    /**
     * The scale passed in is 1 / view scale, so or is RADIUS in bitmap units. Each zone is a
     * square 2*or wide, centred or beyond the rectangle. With left 100, top 50 and or 10, corner 0
     * matches when 80 < x < 100 and 30 < y < 50. Corners are tested first, so they win over the
     * edge strips. Any touch outside every zone gives -1, which moves the rectangle.
     */
    private int getIndex(float nowx, float nowy, float scale) {
        final float or = RADIUS * scale;
        if (Math.abs(points[0] - or - nowx) < or && Math.abs(points[1] - or - nowy) < or)
            return 0;
        else if (Math.abs(points[2] + or - nowx) < or && Math.abs(points[1] - or - nowy) < or)
            return 1;
        else if (Math.abs(points[2] + or - nowx) < or && Math.abs(points[3] + or - nowy) < or)
            return 2;
        else if (Math.abs(points[0] - or - nowx) < or && Math.abs(points[3] + or - nowy) < or)
            return 3;
        else if (nowx > points[0] && nowx < points[2] && Math.abs(points[1] - or - nowy) < or)
            return 4;
        else if (nowy > points[1] && nowy < points[3] && Math.abs(points[0] - or - nowx) < or)
            return 5;
        else if (nowx > points[0] && nowx < points[2] && Math.abs(points[3] + or - nowy) < or)
            return 6;
        else if (nowy > points[1] && nowy < points[3] && Math.abs(points[2] + or - nowx) < or)
            return 7;
        else
            return -1;
    }

    /**
     * Lets text entered elsewhere reach the renderer. It updates the panel label only when the
     * panel is passed in and holds that view, then redraws the preview.
     */
    public void setText(String text, LinearLayout llParams) {
        mTextRenderer.setText(text);
        if (llParams != null) {
            TextView view = (TextView) llParams.findViewById(R.id.tool_arg_text);
            if (view != null) view.setText(mTextRenderer.getText());
        }
        if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
            manager.getMainActivity().getScreen().invalidate();
    }

    /**
     * Steps alpha by 25 within 1..255: 240 goes up to 255, and 10 goes down to 1.
     */
    @Override
    void incrementAlpha(boolean decrement) {
        int d = decrement ? -25 : 25;
        mTextRenderer.setAlpha(Util.limit(mTextRenderer.getAlpha() + d, 1, 255));
        if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
            manager.getMainActivity().getScreen().invalidate();
    }

    /**
     * Steps text size by 10 within 1..200, the same range the constructor keeps.
     */
    @Override
    void incrementWidth(boolean decrement) {
        int d = decrement ? -10 : 10;
        mTextRenderer.setSize(Util.limit(mTextRenderer.getSize() + d, 1, 200));
        if (manager.getMainActivity() != null && manager.getMainActivity().getScreen() != null)
            manager.getMainActivity().getScreen().invalidate();
    }

}
