/*
 * Lets the user pick a color in HSV with a hue and saturation wheel, centered left of the middle,
 * and a vertical value slider to its right. onSizeChanged sets the geometry and shaders that
 * onDraw and onTouchEvent use, and initialize splits a given color into the three HSV fields. Each
 * touch on the wheel or slider updates those fields, rebuilds selectColor and reports it to the
 * listener while the finger moves.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 色選択ビュー
 */
public class ColorPickerView extends View {
    /**
     * Seven evenly spaced stops for the sweep gradient; red at both ends joins the wheel at 0 and
     * 360 degrees.
     */
    int[] mCircle = new int[]{

            Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE,
            Color.MAGENTA, Color.RED
    };

    // 選択色
    private int selectColor;

    /**
     * Shaders for the wheel hues, the white fade toward the center and the value slider; sg and rg
     * are rebuilt on resize, and lg whenever hue or saturation changes.
     */
    private Shader sg;
    private Shader rg;
    private Shader lg;
    private ColorSelector.OnColorSelectedListener listener;

    // 選択色
    private float selectHue = 0;
    private float selectSaturation = 1;
    private float selectValue = 1;

    // ビュー中心 X 座標
    private float CENTER_X = 0;
    // ビュー中心 Y 座標
    private float CENTER_Y = 0;
    // 色ホイールの外径
    private float CIRCLE_RADIUS = 0;
    // スライダーエリア
    private RectF VALUE = new RectF(0,0,0,0);

    // 色ホイールの中か
    boolean inCIRCLE=false;
    // スライダーエリアの中か
    private boolean inVALUE = false;

    // ペイント
    private Paint mPaintC;
    // ペイント（フレーム）
    private Paint mPaintBorder;

    public ColorPickerView(Context context, AttributeSet attr) {
        super(context, attr);
        mPaintC = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintC.setStyle(Paint.Style.FILL);

        mPaintC.setStrokeWidth(2);

        mPaintBorder = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaintBorder.setStyle(Paint.Style.STROKE);
        mPaintBorder.setStrokeWidth(2);
        mPaintBorder.setColor(Color.GRAY);


        // This runs before the view has a size, so lg is first built with a zero radius and
        // rebuilt when onSizeChanged runs.
        initialize(Color.WHITE);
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
     * 初期表示色設定
     * @param color          初期表示色（アルファ値は255に変換される）
     */
    public void initialize(int color) {

        selectColor = Color.argb(255, Color.red(color), Color.green(color), Color.blue(color));

        float[] hsv = new float[3];
        // Hue comes out in degrees from 0 to 360, and saturation and value from 0 to 1, the same
        // ranges the touch handler stores.
        Color.colorToHSV(selectColor,hsv);

        selectHue = hsv[0];
        selectSaturation = hsv[1];
        selectValue = hsv[2];

        updateLG();
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.save();
        // The drawing below uses coordinates relative to the wheel center.
        canvas.translate(CENTER_X, CENTER_Y);

        // 色ホイール描画
        mPaintC.setShader(sg);

        canvas.drawCircle(0, 0, CIRCLE_RADIUS, mPaintC);

        // 白グラデーションをかける
        mPaintC.setShader(rg);
        // Over the hues, the radial overlay fades from opaque white at the center to transparent
        // at the rim, so saturation grows with the distance r / CIRCLE_RADIUS.
        canvas.drawCircle(0, 0, CIRCLE_RADIUS, mPaintC);

        // フレーム描画
        canvas.drawCircle(0, 0, CIRCLE_RADIUS, mPaintBorder);

        // 色ホイール上の選択色の位置

        canvas.drawCircle((float) (Math.cos(selectHue * Math.PI / 180) * selectSaturation * CIRCLE_RADIUS),
                (float) (Math.sin(selectHue * Math.PI / 180) * selectSaturation * CIRCLE_RADIUS), 5, mPaintBorder);

        // スライダー描画
        mPaintC.setShader(lg);
        canvas.drawRect(VALUE, mPaintC);

        // スライダーフレーム描画
        canvas.drawRect(VALUE, mPaintBorder);

        // スライダーの選択位置描画
        canvas.drawCircle(VALUE.left - 4, -CIRCLE_RADIUS + ((1 - selectValue) * CIRCLE_RADIUS * 2) - 2, 4, mPaintBorder);
        // Both slider markers sit at the height for selectValue: 1 at the top edge -CIRCLE_RADIUS,
        // 0 at the bottom edge +CIRCLE_RADIUS.
        canvas.drawCircle(VALUE.right + 4, -CIRCLE_RADIUS + ((1 - selectValue) * CIRCLE_RADIUS * 2) - 2, 4, mPaintBorder);

        canvas.restore();

        // 色ここで初期化
        mPaintC.setShader(null);
        mPaintC.setColor(selectColor);

    }

    private void updateLG(){
        // The slider shades from full value at the top to zero at the bottom for the current hue
        // and saturation.
        float[] hsv_mv= {selectHue,selectSaturation,0};
        float[] hsv_pv= {selectHue,selectSaturation,1};

        // 値勾配
        lg = new LinearGradient(
                CIRCLE_RADIUS,-CIRCLE_RADIUS,
                CIRCLE_RADIUS,CIRCLE_RADIUS,
                Color.HSVToColor(hsv_pv),Color.HSVToColor(hsv_mv),
                Shader.TileMode.CLAMP);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // ビュー中心座標を求める
        CENTER_X = w * 0.45f;
        CENTER_Y = h * 0.5f;
        // For w 1000 the center is at x 450 and the radius is 350, and the slider spans 420 to 525
        // relative to the center, which is 870 to 975 on screen.
        CIRCLE_RADIUS = w * 0.35f;
        VALUE.set(w * 0.42f, -CIRCLE_RADIUS,
                w * 0.525f,+CIRCLE_RADIUS);

        // 色ホイール勾配
        sg = new SweepGradient(0, 0, mCircle, null);

        // 円グラデーション
        rg = new RadialGradient(
                0, 0,
                CIRCLE_RADIUS,
                Color.WHITE,
                0xFFFFFFFF & 0x00FFFFFF,
                Shader.TileMode.CLAMP);

        // 値勾配
        updateLG();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();

        float xx = x - CENTER_X;
        float yy = y - CENTER_Y;

        float r = (float) Math.sqrt((xx) * (xx) + (yy) * (yy));

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                // The region is chosen once per gesture on ACTION_DOWN; touches out to 1.2 times
                // the radius still count as the wheel, with saturation clamped to 1.
                this.inCIRCLE = this.inVALUE = false;

                if (r < CIRCLE_RADIUS * 1.2f) {
                    this.inCIRCLE = true;
                } else if (xx > CIRCLE_RADIUS * 1.2f && yy < CIRCLE_RADIUS * 1.2f) {
                    // The slider test only checks that the touch is more than 1.2 radii right of
                    // center, which is VALUE.left, and above 1.2 radii below the center.
                    this.inVALUE = true;
                }

                if (this.inCIRCLE) {
                    // atan2 of the reversed offsets plus 180 gives the screen angle of the touch,
                    // clockwise from the right; a touch straight below the center gives -90 + 180
                    // = 90, and one straight to the right gives 360, clamped to 359.
                    selectHue = Math.min(359, Math.max(0, (int) (Math.atan2((CENTER_Y - y), (CENTER_X - x)) * 180 / Math.PI) + 180));
                    selectSaturation = Math.min(1, Math.max(0, r / CIRCLE_RADIUS));

                    updateLG();

                    selectColor = Color.HSVToColor(new float[] {
                            selectHue, selectSaturation, selectValue
                    });
                }

                if (this.inVALUE) {
                    // The slider top (yy = -CIRCLE_RADIUS) maps to 1 and the bottom to 0; a touch
                    // level with the center gives 0.5.
                    selectValue = Math.min(1, Math.max(0, 1 - ((CIRCLE_RADIUS+yy) / (CIRCLE_RADIUS * 2))));

                    selectColor = Color.HSVToColor(new float[] {
                            selectHue, selectSaturation, selectValue
                    });
                }

                // ACTION_DOWN falls through, so the MOVE branch repeats the same update and the
                // listener is called twice for the first touch.
                if ((this.inCIRCLE || this.inVALUE)) {
                    if (listener != null) {
                        listener.onColorSelected(selectColor, 0);
                    }
                }

                // ACTION_MOVE の処理も続けて行う

            case MotionEvent.ACTION_MOVE:

                if (this.inCIRCLE)
                {
                    selectHue = Math.min(359, Math.max(0, (int) (Math.atan2((CENTER_Y - y), (CENTER_X - x)) * 180 / Math.PI) + 180));
                    selectSaturation = Math.min(1, Math.max(0, r / CIRCLE_RADIUS));

                    updateLG();

                    selectColor = Color.HSVToColor(new float[] {
                            selectHue, selectSaturation, selectValue
                    });
                }
                if(this.inVALUE){
                    selectValue = Math.min(1, Math.max(0, 1 - ((CIRCLE_RADIUS+yy) / (CIRCLE_RADIUS * 2))));
                    selectColor = Color.HSVToColor(new float[] {
                            selectHue, selectSaturation, selectValue
                    });
                }

                if ((this.inCIRCLE || this.inVALUE)) {
                    if (listener != null) {
                        listener.onColorSelected(selectColor, 0);
                    }
                }

                break;

            case MotionEvent.ACTION_UP:


            	// With both flags cleared, later moves change nothing until a new ACTION_DOWN.
            	this.inVALUE = this.inCIRCLE = false;

                break;
            default:
        }

        invalidate();

        return true;
    }
}
