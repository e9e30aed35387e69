/*
 * Shows a scrollable grid of 200 swatch cells kept in SharedPreferences, with a scroll bar in a 36
 * dp strip on the right. onSizeChanged must run before drawing or touch handling, because it sets
 * the column and row counts, the cell size and the two hit regions that onDraw and onTouchEvent
 * read. A touch either drags the scroll bar, which moves translateY, or picks a cell. A non-empty
 * cell becomes selectColor, an empty one is filled with initializeColor, and lifting over a
 * non-empty cell reports its color to the listener. A long press caught by the GestureDetector
 * sets the pressed cell back to 0, which marks it empty.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

public class ColorPalletView extends View {
    /**
     * Receives the picked color on ACTION_UP; while null, picks change selectColor but nobody is
     * told.
     */
    private ColorSelector.OnColorSelectedListener listener = null;

    /**
     * Highlight for the selected cell outline and for the scroll bar while it is being dragged.
     */
    private static final int ENABLE = 0xff33b5e5;

    /**
     * Grey for empty cells and for the idle scroll bar.
     */
    private static final int DISABLE = 0xffcccccc;

    // カラーセット（固定色)
    private static int[] defaultColorSet = new int[] {
            -16777216, -9868951, -8355712, -5658199, -4144960, -2894893, -2302756,
            -657931, -1, -1286, -460545, -1296, -331546, -332841, -4139, -5171, -6972, -6987, -8531, -9543, -6943,
            -3851, -2578, -133658, -16, -983056, -655366, -983041, -984833, -1644806, -5192482, -8943463, -9404272,
            -12156236, -12490271, -15132304, -16777088, -16777077, -16777011, -16776961, -14774017, -10185235,
            -16728065, -7876870, -7876885, -5383962, -5185306, -5247250, -2031617, -16711681, -16711681, -12525360,
            -12004916, -16724271, -14634326, -10510688, -16741493, -16744320, -13676721, -16751616, -16744448,
            -14513374, -13726889, -12799119, -10039894, -7357297, -8388652, -6751336, -7278960, -16711809, -16713062,
            -8586240, -8388864, -5374161, -16711936, -13447886, -6632142, -11179217, -9728477, -8355840, -4343957,
            -1120086, -1828, -657956, -32, -329006, -1331, -663885, -2180985, -2968436, -989556, -256, -10496, -23296,
            -744352, -29696, -2448096, -3308225, -4684277, -2987746, -6270419, -7650029, -8388608, -7667712, -5952982,
            -5103070, -3318692, -4419697, -1468806, -1015680, -360334, -24454, -32944, -40121, -47872, -65536, -2354116,
            -3730043, -60269, -38476, -2396013, -16181, -18751, -2572328, -65281, -65281, -1146130, -2252579, -2461482,
            -4565549, -6737204, -7077677, -7667573, -8388480, -11861886, -12042869, -7722014, -7114533, -9807155,
            -8689426
    };

    // 色カラム数
    private int columnCount;

    // 色行数
    private int rowCount;

    // 選択色
    private int selectColor;

    // 選択セル
    private int lastPickedCell = -1;

    // 初期化色
    private int initializeColor;

    // ダイアログの高さ
    private int dialogHeight;

    // セルの幅
    private float CellSize = 0;

    // 選択セル
    private int selectCell = -1;

    // ロングプレッブフラグ
    private boolean longClickFlg = true;

    // GestureDetector
    private GestureDetector gestureDetector;

    // パレット全体の幅
    private float palletWidth = 0;

    // パレット全体の高さ
    private float palletHeight = 0;

    // パレット描画位置
    private float translateY = 0;

    // シークバー位置 0～1.0
    private float seekPercent = 0;

    // 色配列
    private int[] colors = new int[200];

    // ペイント【大】
    private Paint mPaintC;

    // ペイント【小】
    private Paint mPaintInside;

    // パレット領域
    private RectF PALLET = new RectF();

    // シークバー領域
    private RectF SEEKBAR = new RectF();

    // 色パレットの中か
    private boolean inPALLET = false;

    // シークバーの中か
    private boolean inSEEKBAR = false;

    /**
     * Only onLongPress adds behavior; the other overrides keep the base results, and the
     * detector's return value decides whether onTouchEvent skips its own switch.
     */
    private GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent ev) {

            return super.onDown(ev);
        }

        @Override
        public void onShowPress(MotionEvent ev) {
            super.onShowPress(ev);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent ev) {
            return super.onSingleTapUp(ev);
        }

        @Override
        public boolean onScroll(MotionEvent ev1, MotionEvent ev2, float distanceX, float distanceY) {
            return super.onScroll(ev1, ev2, distanceX, distanceY);
        }

        @Override
        public boolean onFling(MotionEvent ev1, MotionEvent ev2, float velocityX, float velocityY) {

            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {

            // 長押しでセルの色をクリア
            if (longClickFlg) {
                // selectCell is the cell set by this press's ACTION_DOWN; setColor ignores -1 or
                // indices past the array, and writing 0 empties the cell in both the array and
                // preferences.
                setColor(selectCell, 0);
                // Clearing the flag stops a repeat, and ACTION_UP then finds the cell empty, so
                // nothing is reported for this press.
                longClickFlg = false;
                invalidate();
            }
        };

        public boolean onDoubleTap(MotionEvent ev) {

            return super.onDoubleTap(ev);
        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent ev) {
            return super.onDoubleTapEvent(ev);
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent ev) {

            return super.onSingleTapConfirmed(ev);
        }
    };

    public ColorPalletView(Context context, AttributeSet attr) {
        super(context, attr);

        // Every touch event is passed to the detector first in onTouchEvent so it can time the
        // long press.
        gestureDetector = new GestureDetector(context, simpleOnGestureListener);

        // パーツ生成
        mPaintC = new Paint(Paint.ANTI_ALIAS_FLAG);
        // mPaintC fills colored cells, the plus sign of empty cells and the scroll bar;
        // mPaintInside strokes cell outlines.
        mPaintC.setStyle(Paint.Style.FILL);

        mPaintInside = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintInside.setStyle(Paint.Style.STROKE);
        mPaintInside.setColor(ENABLE);
        mPaintInside.setStrokeWidth(2.0f);

        // 保存した色を取得
        SharedPreferences preferences = context.getSharedPreferences("COLO_PALLET_VIEW",
                Context.MODE_PRIVATE);

        // 色配列の読み込み
        if (preferences != null) {
            // Each slot is read under its index as a string key, the same keys setColor writes;
            // unsaved slots fall back to defaultColorSet, and slots past its end start as 0,
            // meaning empty.
            for (int i = 0; i < colors.length; i++) {
                int defaultInt;
                if (i < defaultColorSet.length) {
                    defaultInt = defaultColorSet[i];
                } else {
                    // デフォルト色なし
                    defaultInt = 0;
                }

                colors[i] = preferences.getInt(String.valueOf(i), defaultInt);
            }
        }
    }

    /**
     * リスナー設定
     */
    public void setListener(ColorSelector.OnColorSelectedListener listener) {

        this.listener = listener;

        return;
    }

    /**
     * リスナー解除
     */
    public void removeListener() {

        this.listener = null;

        return;
    }

    /**
     * 色リソースがあるかチェック
     */
    private boolean isWithin(int index) {
        // Valid indices run from 0 to 199, the fixed length of colors.
        return index >= 0 && index < colors.length;
    }

    /**
     * 色リソースの取得
     */
    private int getColor(int index) {
        // Out-of-range indices read as 0, so callers treat them like an empty cell.
        return isWithin(index) ? colors[index] : 0;
    }

    /**
     * 色リソースの設定
     */
    private void setColor(int index, int newColor) {
        // Alpha is forced to 255 for any nonzero input, so a stored color is never 0 and 0 stays
        // the empty marker; an input with some alpha but zero RGB becomes opaque black, not empty.
        if (newColor != 0) {
            newColor = Color.argb(255, Color.red(newColor), Color.green(newColor),
                    Color.blue(newColor));
        }

        if (isWithin(index)) {
            colors[index] = newColor;

            // Each write is saved at once under its index key; apply() queues the disk write
            // without blocking the touch handler.
            SharedPreferences preferences = getContext().getSharedPreferences("COLO_PALLET_VIEW",
                    Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putInt(String.valueOf(index), newColor);
                editor.apply();
            }
        }
    }

    /**
     * 初期表示色を設定
     */
    public void initialize(int color) {

        // Only the RGB part is kept, as an opaque color.
        selectColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));

        invalidate();

        // Kept as given; setColor makes it opaque when it is later written into an empty cell.
        this.initializeColor = color;
    }

    /**
     * 選択色の取得
     */
    public int getColor() {
        // Returns the last picked color, or the value set by initialize if nothing was picked.
        return selectColor;
    }

    /**
     * パレット描画
     */
    private void drawCells(Canvas canvas) {

        // Cells are laid out row by row in grid coordinates, and the whole grid is shifted up by
        // translateY, which is 0 or negative while scrolled.
        canvas.save();

        canvas.translate(0, translateY);

        for (int y = 0; y < rowCount; y++) {
            for (int x = 0; x < columnCount; x++) {

                // Index of this cell in colors; for example with 10 columns, x 3 and y 4 give 43.
                int t = x + (y * columnCount);

                // The last row may be partial: once the index passes 199 the rest of that row is
                // skipped, and so is every later row.
                if (!isWithin(t)) {
                    break;
                }

                canvas.save();

                // Each cell draws at its own origin, so the shapes below are sized relative to
                // CellSize.
                canvas.translate(x * CellSize, y * CellSize);
                // 色の設定

                if (getColor(t) == 0) {
                    // クリアのセル描画
                    mPaintC.setColor(DISABLE);

                    // Two grey bars, each 10% by 40% of the cell, form a plus sign that marks an
                    // empty cell.
                    canvas.drawRect(CellSize * 0.45f, CellSize * 0.30f, CellSize * 0.55f,
                            CellSize * 0.70f, mPaintC);
                    canvas.drawRect(CellSize * 0.30f, CellSize * 0.45f, CellSize * 0.70f,
                            CellSize * 0.55f, mPaintC);
                    // 大枠描画
                    mPaintInside.setColor(DISABLE);
                    // Empty cells get only a grey outline, while colored cells below are filled
                    // across the same square inset by 2 px.
                    canvas.drawRect(2, 2, CellSize - 2, CellSize - 2, mPaintInside);

                } else {
                    // 色付きセル描画
                    mPaintC.setColor(getColor(t));

                    // 大枠描画
                    canvas.drawRect(2, 2, CellSize - 2, CellSize - 2, mPaintC);
                }


                // selectCell is -1 once the finger lifts, so the outline shows only during a
                // touch.
                if (selectCell == t) {

                    // 内枠描画
                    mPaintInside.setColor(ENABLE);
                    // The outline is 1 px further out than the 2 px inset fill, so it frames the
                    // cell without covering its color.
                    canvas.drawRect(1, 1, CellSize - 1, CellSize - 1, mPaintInside);
                }

                canvas.restore();
            }
        }
        canvas.restore();
    }

    @Override
    public void onDraw(Canvas canvas) {

        // パレット描画
        drawCells(canvas);

        // シークバー描画
        if (palletHeight > dialogHeight) {

            // Bar length is the visible fraction of the grid times the view height, at least 10
            // px; for example a 1200 px view over a 1944 px grid gives about 741 px.
            final float barHeight = Util.limitF(dialogHeight * dialogHeight / palletHeight, 10,
                    dialogHeight);
            if (this.inSEEKBAR) {
                mPaintC.setColor(ENABLE);
            } else {
                mPaintC.setColor(DISABLE);
            }
            // The bar top moves along the free track (dialogHeight minus barHeight) in proportion
            // to seekPercent, so 0 is the top and 1 the bottom; it spans from palletWidth to the
            // right edge.
            canvas.drawRect(palletWidth, (dialogHeight - barHeight) * seekPercent,
                    canvas.getWidth(), (dialogHeight - barHeight) * seekPercent + barHeight,
                    mPaintC);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The scroll position goes back to the top on every resize, along with translateY below.
        this.seekPercent = 0;

        // The right 36 dp strip is left for the scroll bar, and the rest holds the cells.
        this.palletWidth = w - Util.convertDpToPixelInt(36, getContext());
        this.dialogHeight = h;

        // カラム数の計算
        columnCount = ((int) (palletWidth / Util.convertDpToPixelInt(36, getContext()))) + 1;

        // 行数の計算
        rowCount = colors.length / columnCount;

        // Rows round up so every color gets a cell; at 3 px per dp a 1080 px wide view leaves 972
        // px, which holds 9 whole 108 px units plus one, giving 10 columns and 20 rows, while 9
        // columns would need 23.
        if (colors.length % columnCount != 0) {
            rowCount += 1;
        }

        // セルサイズの計算
        CellSize = this.palletWidth / columnCount;

        // パレット全体サイズの計算
        this.palletHeight = CellSize * rowCount;

        // パレット全体描画位置の計算
        this.translateY = 0;

        // パレット領域の定義
        PALLET.set(0, 0, palletWidth, h);

        // シークバー領域の定義
        SEEKBAR.set(palletWidth, 0, w, h);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // y is moved into grid coordinates by undoing the scroll offset, so cell indices cover the
        // whole grid; the hit tests against PALLET and SEEKBAR still use the raw event.getY().
        float x = event.getX();
        float y = event.getY() - this.translateY;
        float h = getHeight();

        // When the detector reports an event as handled, the switch and the redraw below are
        // skipped.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // The region where ACTION_DOWN lands decides how the rest of the gesture is
                // handled.
                this.inSEEKBAR = SEEKBAR.contains(event.getX(), event.getY());

                if (this.inSEEKBAR) {

                    // シークバーの処理
                    if (palletHeight - h > 0) {
                        // Same bar length as in onDraw, with h from getHeight() in place of
                        // dialogHeight.
                        final float barHeight =
                                Util.limitF(h / palletHeight * h, 10, h);
                        // Centers the bar on the finger: with h 1200 and a 741 px bar, a touch at
                        // y 600 gives (600 - 370.5) / 459 = 0.5, and translateY then becomes -0.5
                        // * 744 = -372.
                        this.seekPercent =
                                (event.getY() - 0.5f * barHeight) / (h - barHeight);
                        this.seekPercent = Util.limitF(seekPercent, 0, 1.0f);
                        // パレット全体描画位置の調整
                        this.translateY = -seekPercent * (palletHeight - h);
                    }

                } else if (this.inPALLET = PALLET.contains(event.getX(), event.getY())) {

                    // パレットの処理
                    longClickFlg = true;
                    // The assignment in the condition above records in inPALLET whether the
                    // gesture is in the palette. With 97.2 px cells, 10 columns and translateY
                    // -372, a touch at (150, 300) maps to column 1, row 6, which is cell 61.
                    selectCell = (int) (x / CellSize) + ((int) (y / CellSize) * columnCount);

                    // クリックした色
                    if (isWithin(selectCell) ) {

                        // Tapping an empty cell fills it with initializeColor but does not select
                        // its colour. A long press that follows clears it again.
                        if (getColor(selectCell) != 0) {
                            // 選択した色
                            selectColor = getColor(selectCell);
                            lastPickedCell = selectCell;
                        } else {
                            // 新しい色のセル
                            setColor(selectCell,initializeColor);
                            // On both branches lastPickedCell becomes this cell, and ACTION_MOVE
                            // compares against it to keep the long-press clear armed.
                            lastPickedCell = selectCell;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:

                // A gesture that began on the scroll bar keeps scrolling even when the finger
                // leaves the strip.
                if (this.inSEEKBAR) {


                    // シークバーの処理
                    if (palletHeight - h > 0) {
                        final float barHeight =
                                Util.limitF(h / palletHeight * h, 10, h);
                        this.seekPercent =
                                (event.getY() - 0.5f * barHeight) / (h - barHeight);
                        this.seekPercent = Util.limitF(seekPercent, 0, 1.0f);
                        // パレット全体描画位置の調整
                        this.translateY = -seekPercent * (palletHeight - h);
                    }

                } else if (this.inPALLET = PALLET.contains(event.getX(), event.getY())) {


                    // inPALLET is checked again on each move, so leaving the palette area before
                    // lifting means ACTION_UP reports nothing.
                    selectCell = (int) (x / CellSize) + ((int) (y / CellSize) * columnCount);

                    // Moving onto a cell other than lastPickedCell cancels the long-press clear.
                    // While moving, lastPickedCell only changes on non-empty cells.
                    if (longClickFlg && lastPickedCell != selectCell) {
                        longClickFlg = false;
                    }

                    // 引数が範囲外のための処理
                    if (!isWithin(selectCell)) {
                        // Touches past the last cell end handling here and leave selectColor as it
                        // was.
                        break;
                    }

                    // Sliding over empty cells neither fills them nor changes the selection.
                    if (getColor(selectCell) != 0) {
                        // 選択した色
                        selectColor = getColor(selectCell);
                        lastPickedCell = selectCell;
                    }


                }

                break;

            case MotionEvent.ACTION_UP:

                // inPALLET comes from the last DOWN or MOVE, while the cell is taken from where
                // the finger lifts.
                if(inPALLET){
                    // タッチ位置の色
                    selectCell = (int) (x / CellSize) + ((int) (y / CellSize) * columnCount);

                    // 引数が範囲内 かつ 空のセルじゃない場合の処理
                    if (isWithin(selectCell) && getColor(selectCell) != 0) {

                        // 選択色の決定
                        selectColor = getColor(selectCell);
                        // A cell filled with initializeColor on ACTION_DOWN is nonzero by now, so
                        // lifting over it selects and reports that color unless a long press
                        // emptied it first.
                        lastPickedCell = selectCell;

                        // リスナーがある場合は処理をする
                        if (listener != null) {
                            // This view passes 0 as the second argument.
                            listener.onColorSelected(selectColor, 0);
                        }
                    }

                }
                // Resets the gesture state, so the highlight disappears and the long-press clear
                // stays off until the next ACTION_DOWN in the palette.
                selectCell = -1;
                longClickFlg = false;
                this.inSEEKBAR = false;
                this.inPALLET = false;
                break;
        }
        // Redraws after each event that reaches here, covering scrolling, the selection outline
        // and cells filled on ACTION_DOWN.
        invalidate();

        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }
}
