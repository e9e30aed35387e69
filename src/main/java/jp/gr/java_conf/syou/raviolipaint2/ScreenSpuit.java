/*
 * Implements the color picker as a Screen plugin that takes over touch input while it is active.
 * onPreTouchEvent asks the parent for the color at each touch point and stores that position and
 * color in fields. draw reads those fields to show a preview circle, and on release the color goes
 * to the screen's event listener. drawUI paints a box with an X; an ACTION_DOWN inside that box
 * cancels picking. drawOffScreen, onPostTouchEvent and finish do nothing.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * スポイトプラグイン。
 */
public class ScreenSpuit extends Screen.ScreenPlugin {

    /** ペイント */
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** ペイント */
    private Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** ピックした色 */
    private int mPickColor = Color.BLACK;

    /** ピックフラグ */
    private boolean picking = false;

    /** 座標 */
    private float mPickX, mPickY;

    /**
     * Top-left corner of the cancel box in pixels, 72dp from the left and 4dp from the top. drawUI
     * and the hit test in onPreTouchEvent both use it, so the drawn box and the touch area stay
     * aligned.
     */
    private int offsetX, offsetY;

    /**
     * コンストラクタ
     * @param parent 親
     */
    public ScreenSpuit(Screen parent) {
        super(parent);
        // draw fills the preview circle with fill and then outlines the same circle with paint.
        paint.setStyle(Paint.Style.STROKE);
        fill.setStyle(Paint.Style.FILL);
        offsetX = Util.convertDpToPixelInt(72, parent.getContext());
        offsetY = Util.convertDpToPixelInt(4, parent.getContext());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void drawUI(Canvas canvas, Paint linePaint, Paint fillPaint) {
        
        fillPaint.setColor(0xCC000000);
        canvas.drawRect(offsetX,  offsetY, offsetX + parent._48DP, offsetY + parent._48DP, fillPaint);
        
        // Two diagonals running from 25% to 75% of the box form an X, which is 12dp inset on each
        // side of a 48dp box.
        canvas.drawLine(offsetX + 0.25f * parent._48DP, offsetY + 0.25f * parent._48DP,
                offsetX + 0.75f * parent._48DP, offsetY + 0.75f * parent._48DP, linePaint);
        canvas.drawLine(offsetX + 0.25f * parent._48DP, offsetY + 0.75f * parent._48DP,
                offsetX + 0.75f * parent._48DP, offsetY + 0.25f * parent._48DP, linePaint);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public final void drawOffScreen(Bitmap bmp, int offx, int offy, float zoom) {
        // does not something.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void draw(Canvas canvas, int scrollX, int scrollY, float scale, float viewScale) {
        if (picking) {
            fill.setColor(mPickColor);
            // The preview sits two box heights above the touch point, with a radius of half a box.
            canvas.drawCircle(mPickX, mPickY - parent._48DP * 2, parent._48DP * 0.5f, fill);
            canvas.drawCircle(mPickX, mPickY - parent._48DP * 2, parent._48DP * 0.5f, paint);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onPreTouchEvent(MotionEvent event) {

        // キャンセルボタンを処理
        if (event.getAction() == MotionEvent.ACTION_DOWN && event.getX() < parent._48DP + offsetX && event.getX() > offsetX && event.getY() < parent._48DP + offsetY && event.getY() > offsetY) {
            // Only an ACTION_DOWN strictly inside the box cancels. That event is consumed and
            // samples no color.
            parent.onCancelPickColor();
            parent.invalidate();
            picking = false;
            return true;
        }

        // Every other action sets the flag, so the preview shows during down and move until
        // ACTION_UP or onCancel clears it.
        picking = true;

        // 座標補正
        if (parent.isFlip()) {
            // With the screen flipped, X is mirrored across the view width. On a 1080-pixel-wide
            // view, a touch at 100 becomes 980.
            mPickX = parent.getWidth() - event.getX();
            mPickY = event.getY();
        }
        else {
            mPickX = event.getX();
            mPickY = event.getY();
        }

        // 色を取得
        mPickColor = parent.pickColor(mPickX, mPickY);

        // ピック終了処理
        if (event.getAction() == MotionEvent.ACTION_UP) {
            // On release, pick mode ends and the color sampled at the up position is reported, if
            // a listener is set.
            parent.onCancelPickColor();

            if (parent.getOnScreenEventListener() != null) {
                parent.getOnScreenEventListener().onPickColor(mPickColor);
            }
            picking = false;
        }

        // 以降のタッチイベントを処理させない
        return true;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onPostTouchEvent(MotionEvent event, float scale) {
        // does not something.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void finish() {
        // does not something.
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onCancel() {
        // Hides the preview on the next draw.
        picking = false;
    }

}
