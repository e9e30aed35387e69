/*
 * Paints screen tones, a repeating pattern of dots, squares, diamonds, lines, crosses or random
 * sand, into an Android Bitmap. The pattern fills either an axis-aligned rectangle
 * (createGradientTone) or the inside of a polygon (drawFillPolygon). For each pixel, the position
 * is rotated into tone space and measured from the centre of its tone_size cell. A Tone shape test
 * is sampled on an antialias×antialias grid to get a coverage count. Coverage times tone_alpha is
 * passed to a Mixer that blends the tone colour into the existing pixel. Density is either
 * constant or interpolated along the rotated v axis, and is pushed into the Tone through
 * setPercent before its get calls.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;

import java.util.Arrays;
import java.util.LinkedList;

import jp.gr.java_conf.syou.raviolipaint2.Tool;
import jp.gr.java_conf.syou.raviolipaint2.Util;

/**
 * トーン関連のイメージを生成するための各種メソッドを集めたユーティリティクラス.
 * 
 */
public class ToneBuilder
{
    // ----- トーン用定義
    public final static int TONE_CIRCLE = 0;//半径
    public final static int TONE_SQUARE = 1;//半径
    public final static int TONE_RHOMBUS = 2;//半径
    public final static int TONE_LINE = 3;//半径
    public final static int TONE_CROSS = 4;//半径
    public final static int TONE_SAND = 5;//パーセント

    /**
     * Equal to 1/255, so multiplying a 0–255 channel by it gives a 0.0–1.0 fraction, e.g. 51 *
     * INV_255 = 0.2.
     */
    private final static float INV_255 = 0.00392156862745098f;

    /********************************************************************************
     * Bitmapに対してグラデーションのトーンを追加する
     * 
     * @param bitmap
     *            対象となるBitmap
     * @param tone_x
     *            開始座標X
     * @param tone_y
     *            開始座標Y
     * @param tone_x_end
     *            終了座標X
     * @param tone_y_end
     *            終了座標Y
     * @param tone_size
     *            トーンサイズ(px)
     * @param tone_angle
     *            トーンの角度(ラジアン)
     * @param start_per
     *            開始濃度(0.0-1.0)
     * @param end_per
     *            終了濃度(0.0-1.0)
     * @param tone_type
     *            トーン種別
     * @param color
     *            トーン色
     * @param tone_alpha
     *            トーンAlpha(0-255)
     * @param out_rc
     *            トーンの影響を受ける矩形
     * @param antialias
     *            アンチエイリアス
     * @param mix
     *            合成方法
     * @return トーンを描画できたらtrue
     *******************************************************************************/
    public static boolean createGradientTone(Bitmap bitmap, int tone_x,
            int tone_y, int tone_x_end, int tone_y_end, int tone_size,
            double tone_angle, double start_per, double end_per, int tone_type,
            int color, int tone_alpha, int[] out_rc, int antialias, int mix)
    {
        // 描画できないBitmapなら何もしない
        if (bitmap == null || bitmap.isRecycled()) return false;

        final int bmp_w = bitmap.getWidth();
        final int bmp_h = bitmap.getHeight();

        // 座標を整列
        int map_x_start, map_x_end, map_y_start, map_y_end;

        // Orders each axis so start ≤ end, whichever way round the two corners were given.
        if (tone_x > tone_x_end)
        {
            map_x_start = tone_x_end;
            map_x_end = tone_x;
        } else
        {
            map_x_start = tone_x;
            map_x_end = tone_x_end;
        }
        if (tone_y > tone_y_end)
        {
            map_y_start = tone_y_end;
            map_y_end = tone_y;
        } else
        {
            map_y_start = tone_y;
            map_y_end = tone_y_end;
        }
        // エリアに制限をかける
        map_x_start = Math.min(bmp_w, Math.max(0, map_x_start));
        // Clamps to [0, size] rather than [0, size-1] because the end is exclusive in the loops
        // below. Example: tone_x = -5, tone_x_end = 50 on a 40 px wide bitmap gives the columns
        // 0..40.
        map_x_end = Math.min(bmp_w, Math.max(0, map_x_end));
        map_y_start = Math.min(bmp_h, Math.max(0, map_y_start));
        map_y_end = Math.min(bmp_h, Math.max(0, map_y_end));

        // 幅か高さが0ならreturn
        if (map_x_start == map_x_end || map_y_start == map_y_end) return false;

        // 変更範囲を設定
        if (out_rc != null && out_rc.length >= 4)
        {
            // Left, top, right, bottom, with right and bottom exclusive: the same bounds the pixel
            // loops use. The array is left untouched if it is null or shorter than 4.
            out_rc[0] = map_x_start;
            out_rc[1] = map_y_start;
            out_rc[2] = map_x_end;
            out_rc[3] = map_y_end;
        }
        // アンチエイリアスの深さを設定
        antialias = Util.limit(antialias, 1, 5);
        // Each pixel is sampled antialias² times; inv_aa_aa turns the hit count into a fraction.
        // Example: antialias 3 gives 9 samples, so 9 hits give 1.0.
        final double inv_aa_aa = 1.0 / (antialias * antialias);

        // 回転角
        final double tone_rad = -tone_angle;
        // The pattern is evaluated in a frame rotated by -tone_angle; u and v in the loops use
        // these two values.
        final double cos = Math.cos(tone_rad);
        final double sin = Math.sin(tone_rad);

        //デルタ値
        final double d = 1.0 / antialias;

        // 4頂点の座標成分
        final double kAa = map_x_start * sin;
        final double kAb = map_y_start * cos;
        final double kBa = map_x_end * sin;
        final double kBb = map_y_start * cos;
        final double kCa = map_x_end * sin;
        final double kCb = map_y_end * cos;
        final double kDa = map_x_start * sin;
        final double kDb = map_y_end * cos;

        // 法線の最小値と最大値を、4頂点から算出
        final double n00, n10, n11, n01, lnn_min, lnn_max, lnn;

        // Each n is the rotated v coordinate (x*sin + y*cos, the same formula as v in the loops)
        // at one corner: A top-left, B top-right, C bottom-right, D bottom-left. Their min and max
        // bound v over the whole area, which the gradient branch uses to normalise cell positions
        // to 0..1.
        n00 = (kAa + kAb);
        n10 = (kBa + kBb);
        n11 = (kCa + kCb);
        n01 = (kDa + kDb);

        lnn_min = Math.min(Math.min(Math.min(n00, n10), n11), n01);
        lnn_max = Math.max(Math.max(Math.max(n00, n10), n11), n01);

        // Width of the v range; its reciprocal inv_lnn is taken below, hence the guard that
        // follows.
        lnn = lnn_max - lnn_min;

        //0除算を回避
        if (lnn <= 0) return false;

        // トーンサイズの逆数
        final double inv_tone_size = 1.0 / tone_size;

        //アルファ値補正
        tone_alpha = Util.limit(tone_alpha, 0, 255);

        //色は事前計算
        final int color_r = Color.red(color);
        final int color_g = Color.green(color);
        final int color_b = Color.blue(color);

        Mixer mixer = getMixer(mix);

        //トーン定義
        Tone tone = getTone(tone_type);

        //逆数
        final double inv_lnn = 1.0 / lnn;

        // Tone coverage scaled to 0..tone_alpha; it is truncated to int when handed to the mixer.
        double c1_l;

        //濃度が一定の場合
        if (end_per == start_per)
        {
            // With constant density the shape size is computed once, outside both loops.
            tone.setPercent(start_per, tone_size);

            // ピクセル単位でループ
            for (int y = map_y_start, x; y < map_y_end; y++)
            {
                for (x = map_x_start; x < map_x_end; x++)
                {
                    // マスクピクセルを回転後座標に変換
                    double dx = x;
                    double dy = y;
                    // Standard 2D rotation of the pixel's top-left corner into tone space.
                    double u = cos * dx - sin * dy;
                    double v = sin * dx + cos * dy;

                    // トーンのセル中心を求める
                    double u2 = Math.floor(u * inv_tone_size) * tone_size
                            + (tone_size * 0.5);
                    // Snaps to the centre of the tone cell containing (u, v), so u - u2 and v - v2
                    // lie in roughly [-s/2, s/2). Example: tone_size 8, u = 13.2 gives floor(1.65)
                    // = 1, so u2 = 12 and the offset is 1.2. Math.floor keeps negative u in the
                    // correct cell.
                    double v2 = Math.floor(v * inv_tone_size) * tone_size
                            + (tone_size * 0.5);

                    // マスク色更新
                    int mask_percount = 0;
                    // Counts how many of the antialias² subsample points, offset from the cell
                    // centre, fall inside the tone shape.
                    for (int vy = 0; vy < antialias; vy++)
                    {
                        for (int vx = 0; vx < antialias; vx++)
                        {
                            if (tone.get(u - u2 + vx * d, v - v2 + vy * d)) mask_percount++;
                        }
                    }

                    // Example: antialias 2 with 3 of 4 hits and tone_alpha 200 gives 3 * 0.25 *
                    // 200 = 150.
                    c1_l = mask_percount * inv_aa_aa * tone_alpha;

                    int mask_pixel;

                    // 直前のピクセルに合成する
                    mask_pixel = mixer.mix((int) c1_l, color_r, color_g,
                            color_b, bitmap.getPixel(x, y));

                    // イメージ更新
                    bitmap.setPixel(x, y, mask_pixel);
                }
            }
        }
        //濃度にグラデーションがある場合
        else
        {
            // ピクセル単位でループ
            for (int y = map_y_start, x; y < map_y_end; y++)
            {
                for (x = map_x_start; x < map_x_end; x++)
                {
                    // マスクピクセルを回転後座標に変換
                    double dx = x;
                    double dy = y;
                    double u = cos * dx - sin * dy;
                    double v = sin * dx + cos * dy;

                    // トーンのセル中心を求める
                    double u2 = Math.floor(u * inv_tone_size) * tone_size
                            + (tone_size * 0.5);
                    double v2 = Math.floor(v * inv_tone_size) * tone_size
                            + (tone_size * 0.5);

                    // セル位置に応じた濃度を設定
                    final double per_val = Util.limitD((v2 - lnn_min) * inv_lnn, 0.0, 1.0);
                    // per_val is 0 for the cell with the smallest v and 1 for the largest, so per
                    // runs from start_per to end_per. Example: start 0.2, end 0.8, per_val 0.25
                    // gives 0.8 + (-0.6)(0.75) = 0.35. Because v2 is the cell centre, all pixels
                    // in one cell get the same density.
                    final double per = end_per + (start_per - end_per) * (1.0 - per_val);
                    // Must be reset for every pixel before tone.get, because the shape size is
                    // stored in the Tone object and shared across calls.
                    tone.setPercent(per, tone_size);

                    // マスク色更新
                    int mask_percount = 0;
                    for (int vy = 0; vy < antialias; vy++)
                    {
                        for (int vx = 0; vx < antialias; vx++)
                        {
                            if (tone.get(u - u2 + vx * d, v - v2 + vy * d)) mask_percount++;
                        }
                    }

                    c1_l = mask_percount * inv_aa_aa * tone_alpha;

                    int mask_pixel;

                    // 直前のピクセルに合成する
                    mask_pixel = mixer.mix((int) c1_l, color_r, color_g,
                            color_b, bitmap.getPixel(x, y));

                    // イメージ更新
                    bitmap.setPixel(x, y, mask_pixel);
                }
            }
        }

        // Reached only after every pixel in the clamped area has been blended.
        return true;
    }

    /********************************************************************************
     * 合成方法を取得する
     *******************************************************************************/
    private static Mixer getMixer(int mix)
    {
        // Returns a new blending object on each call: lock-alpha, eraser, or default for any other
        // mode value. c1_l is the tone coverage 0–255, c1_r/g/b the tone colour, and pixel the
        // current ARGB value.
        if (mix == Tool.BRENDMODE_LOCK_ALPHA)
            return new Mixer()
            {
                @Override
                int mix(int c1_l, int c1_r, int c1_g, int c1_b, int pixel)
                {
                    // Lock-alpha mode paints colour only where the destination already has alpha,
                    // and keeps that alpha unchanged.
                    float c1 = INV_255 * c1_l;
                    float c2_a = INV_255 * Color.alpha(pixel);
                    int c2_r = Color.red(pixel);
                    int c2_g = Color.green(pixel);
                    int c2_b = Color.blue(pixel);

                    float mask_l_r = c1 * c1_r;
                    float mask_l_g = c1 * c1_g;
                    float mask_l_b = c1 * c1_b;

                    float text_l_r = c2_a * c2_r;
                    float text_l_g = c2_a * c2_g;
                    float text_l_b = c2_a * c2_b;

                    // The output alpha is the destination's own alpha.
                    int ret_a = Math.round(255 * c2_a);
                    int ret_r = 0;
                    int ret_g = 0;
                    int ret_b = 0;

                    // A fully transparent destination stays transparent with RGB 0, and this also
                    // avoids dividing by zero.
                    if (c2_a > 0)
                    {
                        float inv_c1 = 1.0f - c1;

                        // The c2_a factors cancel, leaving c1*tone + (1-c1)*dest per channel.
                        // Example: c1 = 0.5, tone red 255 and destination red 55 give 155.
                        ret_r = Math.round((c2_a * mask_l_r + inv_c1 * text_l_r)
                                / c2_a);
                        ret_g = Math.round((c2_a * mask_l_g + inv_c1 * text_l_g)
                                / c2_a);
                        ret_b = Math.round((c2_a * mask_l_b + inv_c1 * text_l_b)
                                / c2_a);
                    }

                    return Color.argb(ret_a, ret_r, ret_g, ret_b);
                }
            };
        else if (mix == Tool.BRENDMODE_ERASER) return new Mixer()
        {
            @Override
            int mix(int c1_l, int c1_r, int c1_g, int c1_b, int pixel)
            {
                //c1は透明度

                float c2_a = INV_255 * Color.alpha(pixel);
                int c2_r = Color.red(pixel);
                int c2_g = Color.green(pixel);
                int c2_b = Color.blue(pixel);

                float text_l_r = c2_a * c2_r;
                float text_l_g = c2_a * c2_g;
                float text_l_b = c2_a * c2_b;

                // Inverted coverage: the fraction of the destination alpha that survives. Example:
                // c1_l 255 gives 0 (fully erased); c1_l 51 gives 0.8.
                float c1 = 1.0f - (INV_255 * c1_l);

                float ret_a = c2_a * c1;
                int ret_r = 0;
                int ret_g = 0;
                int ret_b = 0;

                if (ret_a > 0)
                {
                    // The factors cancel to the original channel value, so only alpha is reduced.
                    // The tone colour arguments are not used in this mode.
                    ret_r = Math.round(text_l_r * c1 / ret_a);
                    ret_g = Math.round(text_l_g * c1 / ret_a);
                    ret_b = Math.round(text_l_b * c1 / ret_a);
                }
                // Example: destination alpha 200 with c1 0.8 gives 0.627 * 0.8 ≈ 0.502, so 128.
                int ret_a2 = Math.round(255 * ret_a);

                return Color.argb(ret_a2, ret_r, ret_g, ret_b);
            }
        };

        else
            return new Mixer()
            {
                // Default mode is a source-over blend of the tone colour at coverage c1 onto the
                // destination.
                @Override
                int mix(int c1_l, int c1_r, int c1_g, int c1_b, int pixel)
                {
                    float c1 = INV_255 * c1_l;
                    float c2_a = INV_255 * Color.alpha(pixel);
                    int c2_r = Color.red(pixel);
                    int c2_g = Color.green(pixel);
                    int c2_b = Color.blue(pixel);

                    final float mask_l_r = c1 * c1_r;
                    final float mask_l_g = c1 * c1_g;
                    final float mask_l_b = c1 * c1_b;

                    final float text_l_r = c2_a * c2_r;
                    final float text_l_g = c2_a * c2_g;
                    final float text_l_b = c2_a * c2_b;

                    // Union of the two coverages. Example: c2_a 0.5 and c1 0.5 give 0.75.
                    final float mask_new_a = (c2_a + c1 - c2_a * c1);

                    final int ret_a = Math.round(255 * mask_new_a);
                    int ret_r = 0;
                    int ret_g = 0;
                    int ret_b = 0;

                    if (mask_new_a > 0)
                    {
                        float inv_c1 = 1.0f - c1;

                        // Premultiplied tone plus the remaining premultiplied destination, divided
                        // back by the new alpha. With c1 = 1 the result is exactly the tone colour
                        // at alpha 255.
                        ret_r = Math.round((mask_l_r + inv_c1 * text_l_r)
                                / mask_new_a);
                        ret_g = Math.round((mask_l_g + inv_c1 * text_l_g)
                                / mask_new_a);
                        ret_b = Math.round((mask_l_b + inv_c1 * text_l_b)
                                / mask_new_a);
                    }

                    return Color.argb(ret_a, ret_r, ret_g, ret_b);
                }
            };
    }

    /**
     * Blends tone colour and coverage with an existing ARGB pixel and returns the new ARGB value.
     */
    private abstract static class Mixer
    {
        abstract int mix(int c1_l, int c1_r, int c1_g, int c1_b, int pixel);
    }

/********************************************************************************
 * クラス：判定クラス
 *******************************************************************************/
    private abstract static class Tone
    {
        /**
         * Density 0.0–1.0. Only the sand shape reads it in get; the other shapes override
         * setPercent, derive their own size and leave per unchanged.
         */
        double per;

        public Tone()
        {
            per = 0.0;
        }

        /**
         * The base version only stores p and ignores the cell size s.
         */
        public void setPercent(double p, int s)
        {
            per = p;
        }

        abstract boolean get(double u, double v);
    }

    /********************************************************************************
     * トーン種別に応じた判定クラスを取得する
     *******************************************************************************/
    private static Tone getTone(int type)
    {
        // Any type code other than 1–5, including 0, falls through to the circle.
        switch (type)
        {
            default:
            case TONE_CIRCLE:
                return new Tone()
                {
                    double r;
                    double r2;

                    @Override
                    public void setPercent(double p, int s)
                    {
                        // Dot radius is proportional to density and reaches 0.7 of the cell size
                        // at density 1.0, so neighbouring dots overlap there. Example: s 8, p 0.5
                        // gives r 2.8.
                        r = (s * 0.7) * p;
                        r2 = r * r;
                    }

                    @Override
                    boolean get(double u, double v)
                    {
                        return (u * u + v * v) <= r2;
                    }
                };
            case TONE_SQUARE:
                return new Tone()
                {
                    double r;

                    @Override
                    public void setPercent(double p, int s)
                    {
                        // Half-side of a square whose area is p times the cell area. Example: s 8,
                        // p 0.25 gives sqrt(16)/2 = 2, a 4×4 square, which is 16 of 64 pixels.
                        r = Math.sqrt((s * s) * p) / 2.0;
                    }

                    @Override
                    boolean get(double u, double v)
                    {
                        return Math.abs(u) <= r && Math.abs(v) <= r;
                    }
                };
            case TONE_RHOMBUS:
                return new Tone()
                {
                    double r;

                    @Override
                    public void setPercent(double p, int s)
                    {
                        // Half-diagonal of the diamond |u| + |v| ≤ r. Example: s 8, p 0.25 gives r
                        // = 2.
                        r = s * p;
                    }

                    @Override
                    boolean get(double u, double v)
                    {
                        return (Math.abs(u) + Math.abs(v)) <= r;
                    }
                };
            case TONE_LINE:
                return new Tone()
                {
                    double r;

                    @Override
                    public void setPercent(double p, int s)
                    {
                        // Half-thickness of a horizontal band in tone space, so the band covers
                        // fraction p of the cell height. Example: s 8, p 0.5 gives a 4 px band.
                        r = (s * p) * 0.5;
                    }

                    @Override
                    boolean get(double u, double v)
                    {
                        return (Math.abs(v)) <= r;
                    }
                };
            case TONE_CROSS:
                return new Tone()
                {
                    double r;

                    @Override
                    public void setPercent(double p, int s)
                    {
                        // Size of the uncovered central square; get returns true outside it, so
                        // the covered fraction is p. Example: s 8, p 0.75 gives a 4×4 hole.
                        r = Math.sqrt((s * s) * (1.0 - p)) / 2.0;
                    }

                    @Override
                    boolean get(double u, double v)
                    {
                        return Math.abs(u) > r || Math.abs(v) > r;
                    }
                };
            case TONE_SAND:
                return new Tone()
                {
                    @Override
                    boolean get(double u, double v)
                    {
                        // Each subsample is independently set with probability per, so the result
                        // differs between calls.
                        return (Math.random() < per);
                    }
                };
        }

    }

    // フィル系

    private static class INTERSECTION
    {
        /**
         * x is where an edge crosses the scanline; dir is +1 for an edge running toward larger y
         * and -1 otherwise.
         */
        double x;
        int dir;
    };

    /********************************************************************************
     * 水平線yと多角形の辺との交点を求め、X順に並べて個数を返す（なければ-1）
     *******************************************************************************/
    private static int get_intersection(double y,
            INTERSECTION[] intersec_points, int max_points, PointF[] coords,
            int coord_count)
    {
        int intersec_count = 0;

        // Each edge, including the closing edge from the last vertex back to the first, is tested
        // against scanline y.
        for (int vi0 = 0; vi0 < coord_count; vi0++)
        {
            final int vi1 = (vi0 + 1) % coord_count;

            PointF pi0 = coords[vi0];
            PointF pi1 = coords[vi1];

            // Horizontal edges never cross a scanline once, and skipping them also keeps the
            // division at the interpolation step nonzero.
            if (pi0.y == pi1.y) continue;

            // Direction is taken from the edge's orientation before the endpoints are swapped; it
            // feeds the nonzero winding count in drawbuf_hline.
            int dir = pi1.y - pi0.y > 0 ? 1 : -1;

            if (pi0.y > pi1.y)
            {
                PointF tmp = pi0;
                pi0 = pi1;
                pi1 = tmp;
            }

            // The lower end is left out, so a vertex that the outline passes through counts once.
            if (y < pi0.y || y >= pi1.y) continue;

            // On overflow the whole scanline is reported as having no crossings.
            if (intersec_count >= max_points) { return -1; }

            // Linear interpolation along the edge. Example: (0,0)–(4,8) at y 2 gives x = 0 + 2 *
            // 4/8 = 1.
            double x = pi0.x + (y - pi0.y) * (pi1.x - pi0.x) / (pi1.y - pi0.y);

            intersec_points[intersec_count].x = x;
            intersec_points[intersec_count].dir = dir;
            intersec_count++;
        }
        if (intersec_count == 0) { return -1; }

        // Selection sort by x; it swaps object references so the x and dir of each crossing stay
        // paired.
        for (int i = 0; i < intersec_count - 1; ++i)
        {
            int min_idx = i;
            for (int k = i + 1; k < intersec_count; ++k)
            {
                if (intersec_points[k].x < intersec_points[min_idx].x)
                {
                    min_idx = k;
                }
            }
            if (i != min_idx)
            {
                final INTERSECTION tmp = intersec_points[i];
                intersec_points[i] = intersec_points[min_idx];
                intersec_points[min_idx] = tmp;
            }
        }

        return intersec_count;
    }

    // Draw a horizontal span, calculating coverage.
    private static void drawbuf_hline(int[] buf, final int buf_xoff,
            INTERSECTION[] p, int p_size)
    {
        // CAUTION: Input() points have already been sorted by increaseing
        // X value.

        int scan = 0;
        // Running winding count; a span is filled wherever it is nonzero. Example: square
        // (0,0),(10,0),(10,10),(0,10) at y 5 gives x 0 with dir -1 and x 10 with dir +1, so scan
        // becomes -1 and the span 0..10 is filled.
        int n = 0;
        while (n < p_size - 1)
        {
            scan += p[n].dir;
            if (scan != 0)
            {
                double xa = p[n].x;
                double xb = p[n + 1].x;
                // Rounded down, so a crossing left of the canvas (x < 0) falls in its own pixel.
                int xia = (int) Math.floor(xa);
                int xib = (int) Math.floor(xb);
                if (xia == xib)
                {
                    // Both ends fall in one pixel, so it gets the covered width. Example: 2.25 to
                    // 2.75 adds (int) 127.5 = 127.
                    buf[xia - buf_xoff] += (int) ((255.0) * (xb - xa));
                }
                else
                {
                    // Draw segments at left, middle, and right, with correct
                    // alpha values.
                    int i;
                    // Example: 2.25 to 5.5 adds 191 to pixel 2, 255 to pixels 3 and 4, and 127 to
                    // pixel 5.
                    buf[xia - buf_xoff] += (int) ((255.0) * (1.0 - (xa - xia)));
                    for (i = xia + 1; i < xib; i++)
                    {
                        buf[i - buf_xoff] += 255;
                    }
                    buf[xib - buf_xoff] += (int) ((255.0) * (xb - xib));
                }
            }
            n++;
        }
    }

    /********************************************************************************
     * 多角形の内部にトーンを描画する
     *******************************************************************************/
    private static void draw_fill_polygon(Bitmap bitmap, PointF[] coords,
            int coord_count, final int tone_size, final double tone_angle,
            final double start_per, final double end_per, int tone_type,
            int color, int tone_alpha, int[] out_rc, int antialias, int mix)
    {
        // Each edge yields at most one crossing per scanline, so coord_count slots are enough. The
        // objects are reused for every scanline.
        INTERSECTION[] inters = new INTERSECTION[coord_count];

        for (int i = 0; i < coord_count; i++)
        {
            inters[i] = new INTERSECTION();
        }

        // Bounding box of the vertices, truncated to int.
        int min_x = (int) coords[0].x, max_x = (int) coords[0].x;
        int min_y = (int) coords[0].y, max_y = (int) coords[0].y;
        for (int i = 1; i < coord_count; i++)
        {
            if (coords[i].x < min_x) min_x = (int) coords[i].x;
            if (coords[i].x > max_x) max_x = (int) coords[i].x;
            if (coords[i].y < min_y) min_y = (int) coords[i].y;
            if (coords[i].y > max_y) max_y = (int) coords[i].y;
        }

        // One extra column on each side leaves room for the floored crossing positions at both
        // ends of the buffer.
        min_x -= 1;
        max_x += 1;

        // One coverage slot per column from min_x to max_x inclusive; index 0 is column min_x.
        int[] coverage_array = new int[max_x - min_x + 1];

        int coverage_array_size = coverage_array.length;

        // アンチエイリアスの深さを設定
        antialias = Util.limit(antialias, 1, 5);
        double inv_aa_aa = 1.0 / (antialias * antialias);

        // アンチエイリアスの精度は一律4
        int accuracy = 4, iy = 0;
        double acc_div = 1.0 / accuracy, sub_y = 0;
        final double d = 1.0 / antialias;

        // 回転角
        double rad = -tone_angle;
        final double cos = Math.cos(rad);
        final double sin = Math.sin(rad);

        // 4頂点の座標成分
        final double kAa = min_x * sin;
        final double kAb = min_y * cos;
        final double kBa = max_x * sin;
        final double kBb = min_y * cos;
        final double kCa = max_x * sin;
        final double kCb = max_y * cos;
        final double kDa = min_x * sin;
        final double kDb = max_y * cos;

        // 法線の最小値と最大値を、4頂点から算出
        final double n00, n10, n11, n01, lnn_min, lnn_max, lnn;

        // Same corner-v computation as in createGradientTone, here over the polygon's bounding
        // box.
        n00 = (kAa + kAb);
        n10 = (kBa + kBb);
        n11 = (kCa + kCb);
        n01 = (kDa + kDb);

        lnn_min = Math.min(Math.min(Math.min(n00, n10), n11), n01);
        lnn_max = Math.max(Math.max(Math.max(n00, n10), n11), n01);

        lnn = lnn_max - lnn_min;

        //0除算を回避
        if (lnn <= 0) return;

        Mixer mixer = getMixer(mix);

        double c1_l;

        //トーン定義
        Tone tone = getTone(tone_type);
        // Used as-is by the constant branch; the gradient branch overwrites it per pixel.
        tone.setPercent(start_per, tone_size);

        //逆数
        final double inv_tone_size = 1.0 / tone_size;

        //逆数
        final double inv_lnn = 1.0 / lnn;

        //アルファ値補正
        tone_alpha = Util.limit(tone_alpha, 0, 255);

        //色は事前計算
        final int color_r = Color.red(color);
        final int color_g = Color.green(color);
        final int color_b = Color.blue(color);

        //濃度が一定の場合
        if (end_per == start_per)
        {
            // ピクセル単位でループ
            for (int y = min_y, x; y <= max_y; y++)
            {
                // バッファをクリアする。
                Arrays.fill(coverage_array, 0);
                // Coverage from all 4 subscanlines accumulates in the same row buffer before any
                // pixel is drawn.
                for (iy = 0; iy < accuracy; iy++)
                {
                    sub_y = (y + iy * acc_div);

                    int n = get_intersection(sub_y, inters, coord_count,
                            coords, coord_count);
                    if (n != -1)
                    {
                        drawbuf_hline(coverage_array, min_x, inters, n);
                    }
                }
                // カバレッジのあるピクセルを描画する。
                for (x = 0; x < coverage_array_size; x++)
                {
                    double alpha = (coverage_array[x]);

                    // coverage_arrayに1/255の精度でセットしたので精度調整(アンチエイリアスの精度)
                    alpha *= acc_div * INV_255;

                    if (alpha > 0)
                    {
                        // Converts the buffer index back to a bitmap column; columns off the
                        // bitmap are skipped below.
                        int mask_x = min_x + x;
                        int mask_y = y;

                        // Bitmapの範囲内のみ描画する
                        if (mask_x >= 0 && mask_x < bitmap.getWidth()
                                && mask_y >= 0 && mask_y < bitmap.getHeight())
                        {
                            // マスクピクセルを回転後座標に変換
                            double dx = mask_x;
                            double dy = mask_y;
                            double u = cos * dx - sin * dy;
                            double v = sin * dx + cos * dy;

                            // トーンのセル中心を求める
                            double u2 = Math.floor(u * inv_tone_size) * tone_size
                                    + (tone_size * 0.5);
                            double v2 = Math.floor(v * inv_tone_size) * tone_size
                                    + (tone_size * 0.5);

                            // マスク色更新
                            int mask_percount = 0;
                            for (int vy = 0; vy < antialias; vy++)
                            {
                                for (int vx = 0; vx < antialias; vx++)
                                {
                                    if (tone.get(u - u2 + vx * d, v - v2 + vy * d)) mask_percount++;
                                }
                            }

                            // Combines tone-shape coverage, tone alpha and polygon-edge coverage.
                            // Example: 4 of 4 hits, alpha 200 and an edge pixel half covered gives
                            // 100.
                            c1_l = (mask_percount * inv_aa_aa * tone_alpha * alpha);

                            int mask_pixel;

                            // 直前のピクセルに合成する
                            mask_pixel = mixer.mix((int) c1_l, color_r, color_g,
                                    color_b, bitmap.getPixel(mask_x, mask_y));

                            // イメージ更新
                            bitmap.setPixel(mask_x, mask_y, mask_pixel);
                        }
                    }
                }
            }
        }
        //濃度にグラデーションがある場合
        else
        {
            // ピクセル単位でループ
            for (int y = min_y, x; y <= max_y; y++)
            {
                // バッファをクリアする。
                Arrays.fill(coverage_array, 0);

                // Same scanline coverage pass as the constant branch; only the per-pixel density
                // differs.
                for (iy = 0; iy < accuracy; iy++)
                {
                    sub_y = (y + iy * acc_div);

                    int n = get_intersection(sub_y, inters, coord_count,
                            coords, coord_count);
                    if (n != -1)
                    {
                        drawbuf_hline(coverage_array, min_x, inters, n);
                    }
                }
                // カバレッジのあるピクセルを描画する。
                for (x = 0; x < coverage_array_size; x++)
                {
                    double alpha = (coverage_array[x]);

                    // coverage_arrayに1/255の精度でセットしたので精度調整(アンチエイリアスの精度)
                    alpha *= acc_div * INV_255;

                    if (alpha > 0)
                    {
                        int mask_x = min_x + x;
                        int mask_y = y;

                        // Bitmapの範囲内のみ描画する
                        if (mask_x >= 0 && mask_x < bitmap.getWidth()
                                && mask_y >= 0 && mask_y < bitmap.getHeight())
                        {
                            // マスクピクセルを回転後座標に変換
                            double dx = mask_x;
                            double dy = mask_y;
                            double u = cos * dx - sin * dy;
                            double v = sin * dx + cos * dy;

                            // トーンのセル中心を求める
                            double u2 = Math.floor(u * inv_tone_size) * tone_size
                                    + (tone_size * 0.5);
                            double v2 = Math.floor(v * inv_tone_size) * tone_size
                                    + (tone_size * 0.5);

                            // セル位置に応じた濃度を設定
                            final double per_val = Util.limitD((v2 - lnn_min)
                                    * inv_lnn, 0.0, 1.0);
                            // start_per at the smallest v, end_per at the largest, as in
                            // createGradientTone.
                            final double per = end_per + (start_per - end_per)
                                    * (1.0 - per_val);
                            tone.setPercent(per, tone_size);

                            // マスク色更新
                            int mask_percount = 0;
                            for (int vy = 0; vy < antialias; vy++)
                            {
                                for (int vx = 0; vx < antialias; vx++)
                                {
                                    if (tone.get(u - u2 + vx * d, v - v2 + vy * d)) mask_percount++;
                                }
                            }

                            c1_l = (mask_percount * inv_aa_aa * tone_alpha * alpha);

                            int mask_pixel;

                            // 直前のピクセルに合成する
                            mask_pixel = mixer.mix((int) c1_l, color_r, color_g,
                                    color_b, bitmap.getPixel(mask_x, mask_y));

                            // イメージ更新
                            bitmap.setPixel(mask_x, mask_y, mask_pixel);
                        }
                    }
                }
            }
        }

        // Written only if the method got past the lnn check. The bounds are the widened bounding
        // box, not clipped to the bitmap, with right and bottom exclusive.
        if (out_rc != null)
        {
            out_rc[0] = min_x;
            out_rc[1] = min_y;
            out_rc[2] = max_x + 1;
            out_rc[3] = max_y + 1;
        }
    }

    /********************************************************************************
     * 多角形を描画する
     *******************************************************************************/
    public static void drawFillPolygon(Bitmap bitmap, LinkedList<PointF> points,
            final int tone_size, final double tone_angle,
            final double start_per, final double end_per, int tone_type,
            int color, int tone_alpha, int[] out_rc, int antialias, int mix)
    {
        // The points are copied out and then the caller's list is emptied. This happens on every
        // call, even when fewer than three points make the method return without drawing.
        PointF[] coords = points.toArray(new PointF[points.size()]);

        points.clear();

        int coord_count = coords.length;

        if (coord_count < 3) return;

        draw_fill_polygon(bitmap, coords, coord_count, tone_size, tone_angle,
                start_per, end_per, tone_type, color, tone_alpha, out_rc,
                antialias, mix);
    }
}
