/*
 * Defines image filters that work in place on an int array of ARGB pixels, w by h. A factory maps
 * integer ids to Filter objects. Each filter keeps its settings in static fields, builds Android
 * widgets whose listeners write those fields, and reads them in draw, which hands the pixels to a
 * Native routine. Colour-only filters turn their settings into a 20-float matrix in the 4x5
 * row-major layout of android.graphics.ColorMatrix (rows R, G, B, A; columns R, G, B, A, offset)
 * and also implement ColorMatrixFilter. Neighbourhood filters build a (2r+1)x(2r+1) kernel for
 * Native.Convolution, where r is their getRasius value.
 */
package util;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Arrays;

import jp.gr.java_conf.syou.raviolipaint2.CustomSeekbar;
import jp.gr.java_conf.syou.raviolipaint2.R;
import jp.gr.java_conf.syou.raviolipaint2.Util;

public class FilterManager {

	/**
	 * Ids 0 to 29 are contiguous, and each one has a case in getFilter. ID_NULL has no case in
	 * either factory, so it falls through to the default and yields a Null filter. A new filter
	 * needs a constant, a case in getFilter, and a matching change to getMaxFilterId if its id
	 * becomes the highest.
	 */
	public static final int ID_NULL = -1;
	public static final int ID_HUE = 0;
	public static final int ID_SATURATION = 1;
	public static final int ID_BRIGHTNESS = 2;
	public static final int ID_CONTRAST = 3;
	public static final int ID_ADDRGB = 4;
	public static final int ID_DODGE = 5;
	public static final int ID_BURN = 6;
	public static final int ID_NEGATIVE = 7;
	public static final int ID_GAMMA = 8;
	public static final int ID_LEVEL = 9;
	public static final int ID_GRAYSCALE = 10;
	public static final int ID_THRESHOLD = 11;
	public static final int ID_COPY_CHANNEL = 12;
	public static final int ID_DELETE_CHANNEL = 13;
	public static final int ID_DELETE_ALPHA = 14;
	public static final int ID_LUMINANCE2ALPHA = 15;
	public static final int ID_ALPHA2LUMINANCE = 16;
	public static final int ID_POSTERIZE = 17;
	public static final int ID_SEPIA = 18;
	public static final int ID_CUSTOM_MATRIX = 19;
	public static final int ID_BLUR = 20;
	public static final int ID_GAUSSIAN_BLUR = 21;
	public static final int ID_MOTION_BLUR = 22;
	public static final int ID_SHAPEN =23;
	public static final int ID_UNSHAPE = 24;
	public static final int ID_MOZAIC = 25;
	public static final int ID_DIFFUSE = 26;
	public static final int ID_COLORHALFTONE = 27;
	public static final int ID_DITHER = 28;
	public static final int ID_CUSTOM_CONVOLUTION = 29;


	/**
	 * Base contract for every filter. draw changes the pixel array in place and returns true only
	 * when the native call reports 0. getPanel appends the widgets that edit the filter's static
	 * settings to the given layout. getLabel returns a localised name from string resources,
	 * except in Null.
	 */
	public static abstract class Filter {
		/**
		 * Only DeleteChannel, DeleteAlpha and Luminance2Alpha read color. Threshold and Dither
		 * name this parameter selection and ignore it, and the remaining filters take it without
		 * using it.
		 */
		public abstract boolean draw(int w, int h, int pixels[], int color);
		public abstract String getLabel(Context ctx);
		/**
		 * Panels do not remove existing children, so a caller that reuses a panel keeps adding
		 * widgets. A listener writes a static field as soon as its widget changes, so no separate
		 * apply step is needed.
		 */
		public abstract void getPanel(LinearLayout panel, Context ctx);
		/**
		 * For Hue, Saturation, Brightness, Contrast, AddRGB, Dodge, Burn, Negative, Gamma, Level,
		 * CopyChannel and DeleteChannel, false means the current settings leave the image
		 * unchanged, and draw then returns false without calling native code. Most other filters
		 * always report true. Null always reports false.
		 */
		public abstract boolean isValid();
		/**
		 * Returns the kernel radius handed to Native.Convolution. Blur, GaussianBlur, MotionBlur,
		 * Shapen and UnShape return their radius setting, and CustomConvolution returns a fixed 2.
		 * Every other filter returns 0, including Mozaic and Diffuse.
		 */
		public abstract int getRasius();
	}

	/**
	 * Gives access to a filter's colour matrix without drawing. The getPanel method has the same
	 * signature as Filter.getPanel, so one method in a class that extends Filter satisfies both
	 * types.
	 */
	public interface ColorMatrixFilter {
		float[] getColorFilter(int color);
		void getPanel(LinearLayout panel, Context ctx);
	}

	/**
	 * These luminance weights sum to 1.0, so a grey pixel keeps its level in the Hue rotation and
	 * in Luminance2Alpha. Saturation and Sepia use rounded literals (0.213, 0.715, 0.072) in place
	 * of these constants.
	 */
	private static final float LUM_R = 0.212671f;
	private static final float LUM_G = 0.71516f;
	private static final float LUM_B = 0.072169f;

	/**
	 * Each call returns a new instance, but every setting lives in static fields: all instances of
	 * a class share them, and values persist across calls and panels. Unknown ids get Null, never
	 * null.
	 */
	public static Filter getFilter(int id) {
		switch(id) {
		case ID_HUE:
			return new Hue();
		case ID_SATURATION:
			return new Saturation();
		case ID_BRIGHTNESS:
			return new Brightness();
		case ID_CONTRAST:
			return new Contrast();
		case ID_ADDRGB:
			return new AddRGB();
		case ID_DODGE:
			return new Dodge();
		case ID_BURN:
			return new Burn();
		case ID_NEGATIVE:
			return new Negative();
		case ID_GAMMA:
			return new Gamma();
		case ID_LEVEL:
			return new Level();
		case ID_GRAYSCALE:
			return new Grayscale();
		case ID_THRESHOLD:
			return new Threshold();
		case ID_COPY_CHANNEL:
			return new CopyChannel();
		case ID_DELETE_CHANNEL:
			return new DeleteChannel();
		case ID_DELETE_ALPHA:
			return new DeleteAlpha();
		case ID_LUMINANCE2ALPHA:
			return new Luminance2Alpha();
		case ID_ALPHA2LUMINANCE:
			return new Alpha2Luminance();
		case ID_POSTERIZE:
			return new Posterize();
		case ID_SEPIA:
			return new Sepia();
		case ID_CUSTOM_MATRIX:
			return new CustomMatrix();
		case ID_BLUR:
			return new Blur();
		case ID_GAUSSIAN_BLUR:
			return new GaussianBlur();
		case ID_MOTION_BLUR:
			return new MotionBlur();
		case ID_SHAPEN:
			return new Shapen();
		case ID_UNSHAPE:
			return new UnShape();
		case ID_MOZAIC:
			return new Mozaic();
		case ID_DIFFUSE:
			return new Diffuse();
		case ID_COLORHALFTONE:
			return new ColorHalftone();
		case ID_DITHER:
			return new Dither();
		case ID_CUSTOM_CONVOLUTION:
			return new CustomConvolution();
		default:
			return new Null();
		}
	}

	/**
	 * Only filters that reduce to a single colour matrix have a case here. Every other id,
	 * including Gamma, Level, Grayscale, Threshold, DeleteAlpha, Posterize and the convolution
	 * filters, gets Null, whose getColorFilter returns null, so a caller must check the matrix for
	 * null.
	 */
	public static ColorMatrixFilter getColorMatrixFilter(int id) {
		switch(id) {
		case ID_HUE:
			return new Hue();
		case ID_SATURATION:
			return new Saturation();
		case ID_BRIGHTNESS:
			return new Brightness();
		case ID_CONTRAST:
			return new Contrast();
		case ID_ADDRGB:
			return new AddRGB();
		case ID_DODGE:
			return new Dodge();
		case ID_BURN:
			return new Burn();
		case ID_NEGATIVE:
			return new Negative();
		case ID_COPY_CHANNEL:
			return new CopyChannel();
		case ID_DELETE_CHANNEL:
			return new DeleteChannel();
		case ID_LUMINANCE2ALPHA:
			return new Luminance2Alpha();
		case ID_ALPHA2LUMINANCE:
			return new Alpha2Luminance();
		case ID_SEPIA:
			return new Sepia();
		case ID_CUSTOM_MATRIX:
			return new CustomMatrix();
		default:
			return new Null();
		}
	}

	/**
	 * Returns the highest id in getFilter. A loop from 0 to this value reaches every filter case.
	 */
	public static int getMaxFilterId() {
		return ID_CUSTOM_CONVOLUTION;
	}

	/**
	 * Rotates hue by rotate degrees around the grey axis. The setting is static, so every Hue
	 * instance shares it.
	 */
	private static class Hue extends Filter implements ColorMatrixFilter{
		private static int rotate = 0;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// At 0 degrees cos is 1 and sin is 0, and the matrix is the identity: mat[0] = LUM_R +
			// (1 - LUM_R) = 1 and mat[1] = LUM_G - LUM_G = 0. Skipping the native pass therefore
			// changes nothing in the result.
			if(rotate == 0) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		/**
		 * Each RGB row is the luminance row plus cos times (identity minus luminance) plus sin
		 * times a fixed vector. Every row sums to 1 at any angle, so pure greys stay grey. For
		 * example, row 0 adds cos*((1-LR)-LG-LB) = 0 and sin*(-LR-LG+(1-LB)) = 0 to LR+LG+LB = 1.
		 */
		public float[] getColorFilter(){
			float rad = (float) (rotate* Math.PI /180.0);
			float cos_ = (float) Math.cos(rad);
			float sin_ = (float) Math.sin(rad);
			float[] mat = new float[20];
			// Worked value: at 180 degrees (cos -1, sin about 0), mat[0] = 2*LUM_R - 1, which is
			// about -0.575.
			mat[0] = (LUM_R      + cos_ * (1.0f - LUM_R)      + sin_ * (-      LUM_R));
			mat[1] = (LUM_G      + cos_ * (-      LUM_G)      + sin_ * (-      LUM_G));
			mat[2] = (LUM_B      + cos_ * (-      LUM_B)      + sin_ * (1.0f - LUM_B));
			mat[3] = (0);
			mat[4] = (0);
			// The three sin coefficients of the green row, 0.143, 0.140 and -0.283, sum to zero,
			// and this keeps the row sum at 1.
			mat[5] = (LUM_R      + cos_ * (-      LUM_R)      + sin_ * (0.143f));
			mat[6] = (LUM_G      + cos_ * (1.0f - LUM_G)      + sin_ * (0.140f));
			mat[7] = (LUM_B      + cos_ * (-      LUM_B)      + sin_ * (-0.283f));
			mat[8] = (0);
			mat[9] = (0);
			mat[10] = (LUM_R      + cos_ * (-      LUM_R)      + sin_ * (-(1.0f - LUM_R)));
			mat[11] = (LUM_G      + cos_ * (-      LUM_G)      + sin_ * (LUM_G));
			mat[12] = (LUM_B      + cos_ * (1.0f - LUM_B)      + sin_ * (LUM_B));
			mat[13] = (0);
			mat[14] = (0);
			// The alpha row copies alpha unchanged, and every offset column stays 0.
			mat[15] = (0);
			mat[16] = (0);
			mat[17] = (0);
			mat[18] = (1);
			mat[19] = (0);
			return mat;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx ==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.hue), "", 180, 360, rotate);
			// The listener writes the static rotate field, so the value survives after the panel
			// is discarded and is seen by the next Hue returned from either factory.
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					rotate = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_hue);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		/**
		 * The colour argument is ignored. The matrix depends only on rotate.
		 */
		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public boolean isValid() {
			return rotate != 0;
		}
	}

	/**
	 * Scales saturation around luminance. value is a percentage: 100 is the identity and 0 gives
	 * grey. Only the first 20 entries of the array are written.
	 */
	private static class Saturation extends Filter implements ColorMatrixFilter{
		private static int value = 100;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			if(value == 100) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float[] getColorFilter(){
			// Worked values: value 100 gives val 1 and val_inv 0, so the matrix is the identity.
			// value 0 gives val 0, so every RGB row becomes (0.213, 0.715, 0.072) and each channel
			// takes the same luma.
			float val = value * 0.01f;
			float val_inv = 1-val;
			float[] mat = new float[25];
			// Each RGB row holds luma weights scaled by (1 - val), with val added on the diagonal.
			// At value 200 the red diagonal is 0.213*(-1) + 2, which is 1.787, so colours are
			// pushed away from grey.
			float r = 0.213f*val_inv;
			float g = 0.715f*val_inv;
			float b = 0.072f*val_inv;
			mat[0] = r+val; mat[1] = g; mat[2] = b; mat[3] = mat[4] = 0;
			mat[5] = r; mat[6] = g+val; mat[7] = b; mat[8] = mat[9] = 0;
			mat[10] = r; mat[11] = g; mat[12] = b+val; mat[13] = mat[14] = 0;
			mat[15] = mat[16] = mat[17] = 0; mat[18] = 1; mat[19] = 0;
			return mat;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx ==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.satulation), "", 0, 200, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_saturation);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public boolean isValid() {
			return value != 100;
		}
	}

	/**
	 * Adds a fixed amount to R, G and B. value is a percentage of 255, and alpha is left alone.
	 */
	private static class Brightness extends Filter implements ColorMatrixFilter{
		private static int value = 0;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			if(value == 0) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float[] getColorFilter(){
			float val = value * 0.01f;
			float[] mat = new float[20];
			// Worked value: value 50 gives an offset of 0.5*255 = 127.5 on each colour channel. A
			// negative value subtracts the same way.
			mat[ 0]= 1; mat[ 1]= 0; mat[ 2]= 0; mat[ 3]= 0; mat[ 4]= val * 255;
			mat[ 5]= 0; mat[ 6]= 1; mat[ 7]= 0; mat[ 8]= 0; mat[ 9]= val * 255;
			mat[10]= 0; mat[11]= 0; mat[12]= 1; mat[13]= 0; mat[14]= val * 255;
			mat[15]= 0; mat[16]= 0; mat[17]= 0; mat[18]= 1; mat[19]= 0;
			return mat;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx ==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.brightness), "", 100, 200, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_brightness);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public boolean isValid() {
			return value != 0;
		}
	}

	/**
	 * Scales colour channels around the midpoint 128. value 0 is the identity and is skipped.
	 */
	private static class Contrast extends Filter implements ColorMatrixFilter{
		private static int value = 0;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			if(value == 0) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		public float[] getColorFilter(){
			// c is the gain factor: value 50 gives 1.5 and value -100 gives 0.
			float c = value * 0.01f + 1;
			// With this offset each channel becomes 128 + c*(in - 128). Worked value: c 1.5 and o
			// -64 map 200 to 1.5*200 - 64 = 236. With c 0, every pixel becomes 128.
			float o = (1-c)*128;
			float[] mat = new float[20];
			mat[0] =  c; mat[1] = 0; mat[2] = 0; mat[3] = 0; mat[4] = o;
			mat[5] = 0; mat[6] = c; mat[7] = 0; mat[8] = 0; mat[9]  = o;
			mat[10] = 0; mat[11] = 0; mat[12] =  c; mat[13] = 0; mat[14] = o;
			mat[15] = 0; mat[16] = 0; mat[17] = 0; mat[18] = 1; mat[19] = 0;
			return mat;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx ==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.filter_contrast), "", 100, 200, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_contrast);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return value != 0;
		}
	}

	/**
	 * Adds the separate integer offsets r, g and b to the colour channels through the matrix
	 * offset column.
	 */
	private static class AddRGB extends Filter implements ColorMatrixFilter{
		private static int r = 0;
		private static int g = 0;
		private static int b = 0;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// All three offsets at zero give the identity matrix, so nothing is drawn.
			if(r == 0 &&g == 0&&b == 0) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float[] getColorFilter(){
			float[] mat = new float[20];
			// The raw setting goes straight into the offset column. For example, r = 40 adds 40 to
			// every red value, and alpha passes through.
			mat[ 0]= 1; mat[ 1]= 0; mat[ 2]= 0; mat[ 3]= 0; mat[ 4]= r;
			mat[ 5]= 0; mat[ 6]= 1; mat[ 7]= 0; mat[ 8]= 0; mat[ 9]= g;
			mat[10]= 0; mat[11]= 0; mat[12]= 1; mat[13]= 0; mat[14]= b;
			mat[15]= 0; mat[16]= 0; mat[17]= 0; mat[18]= 1; mat[19]= 0;
			return mat;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			// Three sliders are created in red, green, blue order, each bound to its own static
			// offset.
			seek.Initialize(ctx.getString(R.string.red), "", 255, 510, r);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					r = progress;
				}
			});
			panel.addView(seek);
			seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.green), "", 255, 510, g);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					g = progress;
				}
			});
			panel.addView(seek);
			seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.blue), "", 255, 510, b);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					b = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_addrgb);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return (r != 0 || g != 0 || b != 0);
		}
	}

	/**
	 * Multiplies R, G and B by 1 + value/100. The default 10 gives a gain of 1.1 and value 0 is
	 * skipped.
	 */
	private static class Dodge extends Filter implements ColorMatrixFilter{
		private static int value = 10;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			if(value == 0) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float[] getColorFilter(){
			float r,g,b;
			// One gain is shared by all three channels. The diagonal holds the gain and every
			// offset is zero.
			r = g = b = 1+Dodge.value * 0.01f;
			float[] mat = new float[20];
			mat[ 0]= r; mat[ 1]= 0; mat[ 2]= 0; mat[ 3]= 0; mat[ 4]= 0;
			mat[ 5]= 0; mat[ 6]= g; mat[ 7]= 0; mat[ 8]= 0; mat[ 9]= 0;
			mat[10]= 0; mat[11]= 0; mat[12]= b; mat[13]= 0; mat[14]= 0;
			mat[15]= 0; mat[16]= 0; mat[17]= 0; mat[18]= 1; mat[19]= 0;
			return mat;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx ==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.filter_dodge), "", 0, 100, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_dodge);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return value != 0;
		}
	}

	/**
	 * Multiplies R, G and B by 1 - value/100. The default 10 gives 0.9, and value 100 gives 0,
	 * which turns every colour black while alpha is kept.
	 */
	private static class Burn extends Filter implements ColorMatrixFilter{
		private static int value = 10;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			if(value == 0) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float[] getColorFilter(){
			float r,g,b;
			// This is the same structure as Dodge with the sign of the percentage reversed.
			r = g = b = 1-Burn.value * 0.01f;
			float[] mat = new float[20];
			mat[ 0]= r; mat[ 1]= 0; mat[ 2]= 0; mat[ 3]= 0; mat[ 4]= 0;
			mat[ 5]= 0; mat[ 6]= g; mat[ 7]= 0; mat[ 8]= 0; mat[ 9]= 0;
			mat[10]= 0; mat[11]= 0; mat[12]= b; mat[13]= 0; mat[14]= 0;
			mat[15]= 0; mat[16]= 0; mat[17]= 0; mat[18]= 1; mat[19]= 0;
			return mat;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx ==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.filter_burn), "", 0, 100, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_burn);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return value != 0;
		}
	}

	/**
	 * Inverts each checked colour channel and leaves the others unchanged. It is skipped only when
	 * all three boxes are cleared.
	 */
	private static class Negative extends Filter implements ColorMatrixFilter{
		private static boolean r = true;
		private static boolean g = true;
		private static boolean b = true;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			if(!(r || g || b)) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float[] getColorFilter(){
			float[] mat = new float[20];
			// A checked channel gets coefficient -1 and offset 255, so out = 255 - in; for
			// example, 30 becomes 225. An unchecked channel keeps coefficient 1 and offset 0.
			mat[ 0]= r ? -1 : 1; mat[ 1]= 0; mat[ 2]= 0; mat[ 3]= 0; mat[ 4]= r ? 255 : 0;
			mat[ 5]= 0; mat[ 6]= g ? -1 : 1; mat[ 7]= 0; mat[ 8]= 0; mat[ 9]= g ? 255 : 0;
			mat[10]= 0; mat[11]= 0; mat[12]= b ? -1 : 1; mat[13]= 0; mat[14]= b ? 255 : 0;
			mat[15]= 0; mat[16]= 0; mat[17]= 0; mat[18]= 1; mat[19]= 0;
			return mat;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			// Each checkbox writes one static flag, so the box states and the matrix rows always
			// match.
			CheckBox check = new CheckBox(ctx);
			check.setText(R.string.red);
			check.setChecked(r);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					r = arg1;
				}
			});
			panel.addView(check);

			check = new CheckBox(ctx);
			check.setText(R.string.green);
			check.setChecked(g);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					g = arg1;
				}
			});
			panel.addView(check);

			check = new CheckBox(ctx);
			check.setText(R.string.blue);
			check.setChecked(b);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					b = arg1;
				}
			});
			panel.addView(check);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_negative);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return (r || g || b);
		}
	}

	/**
	 * Makes a sepia tint by blending each pixel toward its luma by (1 - value/100) and then
	 * scaling the G and B rows by 0.95 and 0.82. There is no identity case, so draw always calls
	 * native code.
	 */
	private static class Sepia extends Filter implements ColorMatrixFilter{
		private static int value = 50;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// No early return here: every setting, including the default 50, produces a tint.
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float[] getColorFilter(){
			float val = value * 0.01f;
			float val_inv = 1-val;
			float[] mat = new float[25];
			// These are the same luma-blend terms as in Saturation. value 0 makes all rows
			// luma-only, so the result is a warm grey with G = 0.95*Y and B = 0.82*Y.
			float r = 0.213f * val_inv;
			float g = 0.715f * val_inv;
			float b = 0.072f * val_inv;
			mat[0] = r + val; 		mat[1] = g; 			mat[2]  = b; 			mat[3] = 0; 	mat[4] = 0;
			// The scale multiplies the whole row, diagonal term included. At value 100 the
			// diagonal becomes 1, 0.95 and 0.82, which tints the original colours without greying
			// them.
			mat[5] = r * 0.95f;		mat[6] = (g+val)*0.95f;	mat[7]  = b * 0.95f;	mat[8] = 0; 	mat[9] = 0;
			mat[10] = r * 0.82f;	mat[11] = g * 0.82f; 	mat[12] = (b+val)*0.82f;mat[13] = 0; 	mat[14] = 0;
			mat[15] = 0; 			mat[16] = 0; 			mat[17] = 0; 			mat[18] = 1; 	mat[19] = 0;
			return mat;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.satulation), "", 0, 100, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_sepia);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Passes value/100 to Native.Gamma. The default 100 becomes 1.0 and is treated as a no-op.
	 */
	private static class Gamma extends Filter {
		private static int value = 100;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			if(value == 100) return false;
			// The percentage is converted to a double before the call. For example, value 150 is
			// passed as 1.5.
			return Native.Gamma(w, h, pixels, value*0.01) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.filter_gamma), "%", -1, 399, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_gamma);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return value != 100;
		}
	}

	/**
	 * Passes an input range and an output range to Native.Level. The defaults 0 to 255 on both
	 * sides are the identity and are skipped.
	 */
	private static class Level extends Filter {
		private static int outMin = 0;
		private static int outMax = 255;
		private static int inMin = 0;
		private static int inMax = 255;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// The skip test matches isValid exactly, so a false return and an invalid state
			// coincide.
			if(inMin==0&&inMax==255&&outMin==0&&outMax==255) return false;
			return Native.Level(w, h, pixels, inMin, inMax, outMin, outMax, 0) == 0;
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_level);
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;

			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			// The slider labels are literal strings rather than resources, and each of the four
			// sliders writes exactly one static bound.
			seek.Initialize("Min In", "", 0, 255, inMin);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					inMin = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize("Max In", "", 0, 255, inMax);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					inMax = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize("Min Out", "", 0, 255, outMin);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					outMin = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize("Max Out", "", 0, 255, outMax);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					outMax = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return (inMin != 0 || inMax != 255 || outMin!= 0 || outMax != 255);
		}
	}

	/**
	 * Applies Native.Grayscale with a method index chosen from a spinner. There is no identity
	 * setting.
	 */
	private static class Grayscale extends Filter {
		private static int type = 0;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			return Native.Grayscale(w, h, pixels, type) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			// The stored type is the spinner position, so the order of this array must match the
			// indices that Native.Grayscale expects. Reordering the items silently changes what a
			// saved type means.
			String[] items = {ctx.getString(R.string.intermediate), ctx.getString(R.string.ntsc_coefficient), ctx.getString(R.string.simple_average), ctx.getString(R.string.median)};
			Spinner spin = new Spinner(ctx, Spinner.MODE_DIALOG);
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			// Restoring the selection from the static field lets a rebuilt panel show the setting
			// that is still in use.
			spin.setSelection(type);
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					type = arg2;
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			panel.addView(spin);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_grayscale);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Calls Native.Binalize with a threshold level and a colour flag.
	 */
	private static class Threshold extends Filter {
		private static int value = 127;
		private static boolean color = false;

		/**
		 * The int parameter is named selection, so the static boolean color stays in scope. Naming
		 * the parameter color would shadow the field that is passed to Native.Binalize.
		 */
		@Override
		public boolean draw(int w, int h, int[] pixels, int selection) {
			return Native.Binalize(w, h, pixels, value, color) == 0;
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_binarize);
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_threshold), "", 0, 255, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);

			CheckBox check = new CheckBox(ctx);
			check.setText(R.string.color);
			check.setChecked(color);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					color = arg1;
				}
			});
			panel.addView(check);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Writes one channel (from) into another (to), optionally inverted, through a colour matrix.
	 * Indices 0 to 3 stand for R, G, B and A, following the spinner items.
	 */
	private static class CopyChannel extends Filter implements ColorMatrixFilter{
		private static int from = 0;
		private static int to = 0;
		private static boolean invert = false;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// Copying a channel onto itself without inversion gives the identity, so native code
			// is skipped.
			if(from == to && !invert) return false;
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float [] getColorFilter(){
			float[] mat = new float[20];
			mat[ 0]= 1; mat[ 1]= 0; mat[ 2]= 0; mat[ 3]= 0; mat[ 4]= 0;
			mat[ 5]= 0; mat[ 6]= 1; mat[ 7]= 0; mat[ 8]= 0; mat[ 9]= 0;
			mat[10]= 0; mat[11]= 0; mat[12]= 1; mat[13]= 0; mat[14]= 0;
			mat[15]= 0; mat[16]= 0; mat[17]= 0; mat[18]= 1; mat[19]= 0;
			// The matrix starts as the identity, so every row other than to passes through
			// unchanged.
			if(invert){
				// Row to starts at index to*5, so its diagonal is to*5 + to = to*6. That diagonal
				// is zeroed first so the destination no longer keeps its own value.
				mat[to*6] = 0;
				// Worked value: with from 0 (R) and to 2 (B), mat[12] becomes 0, mat[10] becomes
				// -1 and mat[14] becomes 255, so B = 255 - R. When from equals to, the diagonal is
				// written after it was zeroed, which inverts that channel in place. Reversing the
				// two steps would erase the copy instead.
				mat[to*5+from] = -1; mat[to*5+4] = 255;
			}else{
				mat[to*6] = 0;
				mat[to*5+from] = 1;
			}
			return mat;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			String[] items = {ctx.getString(R.string.red), ctx.getString(R.string.green), ctx.getString(R.string.blue), ctx.getString(R.string.alpha)};
			TextView textview = new TextView(ctx);
			textview.setText(R.string.copy_src);
			textview.setEnabled(false);
			panel.addView(textview);
			Spinner spin = new Spinner(ctx, Spinner.MODE_DIALOG);
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			spin.setSelection(from);
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					from = arg2;
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			panel.addView(spin);

			textview = new TextView(ctx);
			textview.setText(R.string.copy_dst);
			textview.setEnabled(false);
			panel.addView(textview);
			// The destination spinner reuses the source spinner's adapter, so both list the same
			// four channels in the same order. This keeps from and to consistent as matrix row and
			// column indices.
			spin = new Spinner(ctx, Spinner.MODE_DIALOG);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			spin.setSelection(to);
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					to = arg2;
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			panel.addView(spin);

			CheckBox check = new CheckBox(ctx);
			check.setText(R.string.invert);
			check.setChecked(invert);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					invert = arg1;
				}
			});
			panel.addView(check);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_copy_channel);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return (from != to || invert);
		}
	}

	/**
	 * Replaces each checked colour channel with the matching component of the colour handed to
	 * draw, and skips drawing when no channel is checked.
	 */
	private static class DeleteChannel extends Filter implements ColorMatrixFilter{
		private static boolean r = true;
		private static boolean g = true;
		private static boolean b = true;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			if(!(r || g || b)) return false;
			// color is passed on as an ARGB value; unchecked channels pass through unchanged.
			return Native.ColorMatrix(w, h, pixels, getColorFilter(color)) == 0;
		}

		// Deleted channels are filled with the matching component of the given color
		@Override
		public float[] getColorFilter(int color){
			float[] mat = new float[20];
			// Worked value: with only r checked and color = Color.rgb(200, 10, 20), the red row
			// becomes 0,0,0,0,200, so every pixel's red becomes 200 while green, blue and alpha
			// are copied.
			mat[ 0]= r ? 0 : 1; mat[ 1]= 0; mat[ 2]= 0; mat[ 3]= 0; mat[ 4]= r ? Color.red(color) : 0;
			mat[ 5]= 0; mat[ 6]= g ? 0 : 1; mat[ 7]= 0; mat[ 8]= 0; mat[ 9]= g ? Color.green(color) : 0;
			mat[10]= 0; mat[11]= 0; mat[12]= b ? 0 : 1; mat[13]= 0; mat[14]= b ? Color.blue(color) : 0;
			mat[15]= 0; mat[16]= 0; mat[17]= 0; mat[18]= 1; mat[19]= 0;
			return mat;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CheckBox check = new CheckBox(ctx);
			check.setText(R.string.red);
			check.setChecked(r);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					r = arg1;
				}
			});
			panel.addView(check);

			check = new CheckBox(ctx);
			check.setText(R.string.green);
			check.setChecked(g);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					g = arg1;
				}
			});
			panel.addView(check);

			check = new CheckBox(ctx);
			check.setText(R.string.blue);
			check.setChecked(b);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					b = arg1;
				}
			});
			panel.addView(check);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_delete_channel);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return (r || g || b);
		}
	}

	/**
	 * Has no settings and an empty panel. It hands the draw colour straight to Native.DeleteAlpha
	 * and always reports itself as valid.
	 */
	private static class DeleteAlpha extends Filter{
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			return Native.DeleteAlpha(w, h, pixels, color) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_delete_alpha);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Builds the alpha channel from pixel luminance, using the LUM weights. When replace is set,
	 * R, G and B are also set to the draw colour.
	 */
	private static class Luminance2Alpha extends Filter implements ColorMatrixFilter{
		private static boolean replace = true;
		private static boolean invert = true	;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// The colour reaches the matrix only when replace is set. Without it the colour has no
			// effect.
			return Native.ColorMatrix(w, h, pixels, getColorFilter(color)) == 0;
		}

		@Override
		public float[] getColorFilter(int color){
			float[] mat = null;
			// In both variants the alpha row has coefficient 0 on the alpha column, so the pixel's
			// original alpha is discarded and rebuilt from R, G and B alone.
			if(invert){
				// Inverted form: A = 255 - (LR*R + LG*G + LB*B). White (255, 255, 255) gives alpha
				// 0 and black gives 255. The RGB rows are either constant at the colour's
				// components (replace) or the identity.
				mat = new float[] {
						replace ? 0.0f : 1.0f, 		0, 		0, 		0, replace ? Color.red(color)   : 0,
						0, replace ? 0.0f : 1.0f, 		0, 		0, replace ? Color.green(color) : 0,
						0, 				0, replace ? 0.0f : 1.0f, 		0, replace ? Color.blue(color)  : 0,
						-LUM_R, 		-LUM_G, 		-LUM_B, 		 0, 255 };
			}else{
				// Plain form: A = luminance, so white becomes opaque and black becomes fully
				// transparent.
				mat = new float[] {
						replace ? 0.0f : 1.0f, 	0, 				0, 		0, replace ? Color.red(color)   : 0,
						0, replace ? 0.0f : 1.0f, 				0, 		0, replace ? Color.green(color) : 0,
						0, 				0, replace ? 0.0f :  1.0f, 		0, replace ? Color.blue(color)  : 0,
						LUM_R, 			LUM_G, 			LUM_B, 		 0, 0 };
			}
			return mat;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CheckBox check = new CheckBox(ctx);
			check.setText(R.string.invert);
			check.setChecked(invert);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					invert = arg1;
				}
			});
			panel.addView(check);

			check = new CheckBox(ctx);
			check.setText(R.string.action_replace);
			check.setChecked(replace);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					replace = arg1;
				}
			});
			panel.addView(check);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_luminance2alpha);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Turns alpha into a grey level written to R, G and B. It can also force alpha to 255.
	 */
	private static class Alpha2Luminance extends Filter  implements ColorMatrixFilter{
		private static boolean replace = true;
		private static boolean invert = false;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// The colour-free overload is used, so the draw colour has no effect on this filter.
			return Native.ColorMatrix(w, h, pixels, getColorFilter()) == 0;
		}

		public float[] getColorFilter(){
			float[] mat = null;
			if(invert){
				// Inverted form: each colour channel equals alpha, so an opaque pixel becomes
				// white. The last row either keeps alpha (coefficient 1) or sets it to 255
				// (coefficient 0, offset 255) when replace is set.
				mat = new float[] {
						0, 		0, 		0, 		1, 0,
						0, 		0, 		0, 		1, 0,
						0, 		0, 		0, 		1, 0,
						0, 		0, 		0, 		replace ? 0.0f : 1.0f, replace ? 255.0f : 0.0f };
			}else{
				// Plain form: each colour channel is 255 - alpha. Worked value: a fully
				// transparent pixel (A 0) becomes white, and with replace it also becomes opaque.
				mat = new float[] {
						0, 		0, 		0, 		-1, 255,
						0, 		0, 		0, 		-1, 255,
						0, 		0, 		0, 		-1, 255,
						0, 		0, 		0, 		replace ? 0.0f : 1.0f, replace ? 255.0f : 0.0f };
			}
			return mat;
		}

		@Override
		public float[] getColorFilter(int color) {
			return getColorFilter();
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CheckBox check = new CheckBox(ctx);
			check.setText(R.string.invert);
			check.setChecked(invert);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					invert = arg1;
				}
			});
			panel.addView(check);

			check = new CheckBox(ctx);
			check.setText(R.string.action_replace);
			check.setChecked(replace);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					replace = arg1;
				}
			});
			panel.addView(check);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_alpha2luminance);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Passes the static step count straight to Native.Posterize. Every setting counts as valid.
	 */
	private static class Posterize extends Filter {
		private static int value = 16;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			return Native.Posterize(w, h, pixels, value) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.step), "", -2, 30, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_posterize);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Box blur: a square kernel of equal weights with radius value.
	 */
	private static class Blur extends Filter {
		private static int value = 1;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// Kernel side length: radius 1 gives 3, so the kernel has 9 cells, and radius 4 gives
			// 9, so it has 81 cells.
			int cnt = value * 2+1;
			float[] matlix = new float[cnt * cnt];
			// Every cell gets 1/(cnt*cnt), so the weights sum to 1. For radius 1 each cell is 1/9.
			// Radius 0 gives a single cell of weight 1, which leaves the image unchanged but still
			// calls native code.
			Arrays.fill(matlix, 1.0f / (cnt*cnt));
			return Native.Convolution(w, h, pixels, matlix, value, 0) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_radius), "", -1, 4, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_blur);
		}

		@Override
		public int getRasius() {
			return value;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Gaussian blur whose spread comes from power rather than from the radius. The kernel is
	 * normalised to sum to 1.
	 */
	private static class GaussianBlur extends Filter {
		private static int value = 1;
		private static int power = 100;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			int cnt = value * 2+1;
			float[] matrix = new float[cnt * cnt];
			// sigma is power/10, so the default 100 gives 10. With radius 1 that makes the weights
			// almost equal: about 0.995 for edge neighbours and 0.990 for corners against 1 at the
			// centre. Lower power sharpens the peak.
			float sigma = power * 0.1f;
			float sum = 0;
			for(int y=-value; y<=value; y++) {
				for(int x=-value; x<=value; x++) {
					// The unnormalised weight is exp(-(x*x + y*y) / (2*sigma*sigma)) for offsets x
					// and y in -value to value.
					float e = (float)Math.exp(-(Math.pow(x, 2)+Math.pow(y, 2))/(2*Math.pow(sigma, 2)));
					// Offsets are shifted by value into row-major order. For radius 1, (-1, -1)
					// maps to index 0, (0, 0) to 4 and (1, 1) to 8.
					matrix[(value+y)*cnt+x+value] = e;
					sum += e;
				}
			}
			// Dividing by the sum makes the weights total 1, so flat areas keep their brightness.
			// If the sum is not positive, the raw weights are used.
			if(sum > 0) {
				float f = 1 / sum;
				for(int y=-value; y<=value; y++) {
					for(int x=-value; x<=value; x++) {
						matrix[(value+y)*cnt+x+value] *= f;
					}
				}
			}
			return Native.Convolution(w, h, pixels, matrix, value, 0) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_radius), "", -1, 4, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.power), "", -1, 99, power);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					power = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_gaussianblur);
		}

		@Override
		public int getRasius() {
			return value;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Line-shaped blur at angle degrees within a square kernel of radius value. angle is converted
	 * by Util.Angle2Radian before cos and sin are applied.
	 */
	private static class MotionBlur extends Filter {
		private static int value = 1;
		private static int angle = 0;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			int cnt = value * 2+1;
			float[] matrix = new float[cnt * cnt];
			double a = Util.Angle2Radian(angle);
			// r is about half the kernel's diagonal (cnt*1.414/2), so at 45 degrees the segment
			// reaches the kernel corners. For radius 1, r is about 2.12.
			double r = cnt * 1.414 * 0.5;

			// Kernel weights fall off with the distance to the line segment through the center
			vector2D s = new vector2D(-r * Math.cos(a), -r * Math.sin(a));
			vector2D e = new vector2D( r * Math.cos(a),  r * Math.sin(a));
			vector2D c = new vector2D(0, 0);
			float sum = 0;
			// Worked value: radius 1 at angle 0 gives a segment on y = 0. The three middle-row
			// cells are at distance 0 and weigh 1, while rows -1 and 1 are at distance 1 and weigh
			// 0. After normalisation the kernel is three cells of 1/3 each, which is a horizontal
			// blur.
			for(int y=-value; y<=value; y++) {
				for(int x=-value; x<=value; x++) {
					c.x = x;
					c.y = y;
					vector2D t = nearest(s, e, c);
					float distance = (float)Math.sqrt((c.x-t.x)*(c.x-t.x)+(c.y-t.y)*(c.y-t.y));
					// Only cells less than one pixel from the segment get weight, falling linearly
					// to 0 at distance 1.
					float weight = Math.max(1 - distance, 0);
					matrix[(value+y)*cnt+x+value] = weight;
					sum += weight;
				}
			}
			// The segment passes through the origin, so the centre cell always weighs 1 and the
			// sum is at least 1. After this step the kernel sums to 1.
			if(sum > 0) {
				float f = 1 / sum;
				for(int y=-value; y<=value; y++) {
					for(int x=-value; x<=value; x++) {
						matrix[(value+y)*cnt+x+value] *= f;
					}
				}
			}
			return Native.Convolution(w, h, pixels, matrix, value, 0) == 0;
		}
		/**
		 * Returns the point of segment a-b closest to p. It projects p onto the direction v, with
		 * t the projection length divided by |v|^2, and clamps t to 0 to 1.
		 */
		private static vector2D nearest(vector2D a, vector2D b, vector2D p) {
			vector2D v = new vector2D(b.x-a.x, b.y-a.y);
			vector2D u = new vector2D(p.x-a.x, p.y-a.y);
			double t = v.x*u.x + v.y*u.y;
			t /= v.x*v.x + v.y*v.y;
			// When the projection falls outside the segment, the endpoint object itself is
			// returned rather than a copy. Callers only read the result, and must not mutate it,
			// or s and e would change.
			return t<=0 ? a : t>=1 ? b : new vector2D(a.x + v.x*t, a.y + v.y*t);
		}
		/**
		 * Mutable pair of doubles. draw reuses one instance, c, for every kernel cell by
		 * overwriting x and y.
		 */
		private static class vector2D{
			double x, y;
			public vector2D(double x, double y) {
				this.x = x;
				this.y = y;
			}
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx==null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_radius), "", -1, 4, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_angle), "", 0, 180, angle);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					angle = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_motionblur);
		}

		@Override
		public int getRasius() {
			return value;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Sharpening kernel in a diamond shape. Cells within Manhattan distance value of the centre
	 * get a negative weight and the centre gets 2, so the kernel sums to 1.
	 */
	private static class Shapen extends Filter {
		private static int value = 1;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			int cnt = value * 2 + 1;
			float[] matlix = new float[cnt * cnt];
			// The integer division (cnt*cnt)/2 equals 2v^2 + 2v, which is exactly the number of
			// non-centre cells in the diamond. Radius 1: 9/2 = 4, each of the 4 neighbours is
			// -0.25 and the centre is 2, summing to 1. Radius 2: 25/2 = 12, and 12 cells at -1/12
			// plus 2 also sum to 1.
			float v = -1.0f / ((cnt*cnt) / 2);

			for(int y=-value; y<=value; y++) {
				for(int x=-value; x<=value; x++) {
					// Cells outside the diamond stay 0 from the array allocation.
					if(Math.abs(x)+Math.abs(y) <= value)
						matlix[(value+y)*cnt+x+value] = v;
				}
			}
			// This must follow the loop, because the loop also writes v into the centre cell,
			// which lies inside the diamond.
			matlix[value*cnt+value] = 2;
			return Native.Convolution(w, h, pixels, matlix, value, 0) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx == null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_radius), "", -1, 4, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_sharpen);
		}

		@Override
		public int getRasius() {
			return value;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Unsharp mask: the original plus power/100 times (original minus box blur), expressed as a
	 * single kernel.
	 */
	private static class UnShape extends Filter {
		private static int value = 1;
		private static int power = 100;
		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			int cnt = value * 2 + 1;
			float[] matlix = new float[cnt * cnt];
			float v = power * 0.01f;

			// Every cell first gets -v/n, where n = cnt*cnt. The centre is overwritten next.
			Arrays.fill(matlix, -v/(cnt*cnt));
			// The centre weight v*(n-1)/n + 1 balances the n-1 negative cells, so the kernel sums
			// to 1. Worked value: radius 1 and power 100 give eight cells of -1/9 and a centre of
			// 17/9. Power 0 gives the identity.
			matlix[value*cnt+value] = v * (cnt*cnt-1) / (cnt*cnt) + 1;

			return Native.Convolution(w, h, pixels, matlix, value, 0) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx == null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_radius), "", -1, 4, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.power), "", 0, 100, power);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					power = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_unsharp);
		}

		@Override
		public int getRasius() {
			return value;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Passes the static block size straight to Native.Pixelization. getRasius stays 0.
	 */
	private static class Mozaic extends Filter {
		private static int value = 5;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			return Native.Pixelization(w, h, pixels, value) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx == null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_size), "", -2, 98, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_mozaic);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Passes the static radius to Native.Diffuse. getRasius still reports 0, so callers see no
	 * convolution radius for this filter.
	 */
	private static class Diffuse extends Filter {
		private static int value = 1;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			return Native.Diffuse(w, h, pixels, value) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx == null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_radius), "", -1, 99, value);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					value = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_diffuse);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Passes a radius and three separate settings named after cyan, magenta and yellow to
	 * Native.ColorHalftone.
	 */
	private static class ColorHalftone extends Filter {
		private static int radius = 4;
		private static int cyan = 15;
		private static int magenta = 75;
		private static int yellow = 30;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			return Native.ColorHalftone(w, h, pixels, radius, cyan, magenta, yellow) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx == null) return;
			CustomSeekbar seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.arg_radius), "", -1, 99, radius);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					radius = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.cyan), "", 0, 360, cyan);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					cyan = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.magenta), "", 0, 360, magenta);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					magenta = progress;
				}
			});
			panel.addView(seek);

			seek = new CustomSeekbar(ctx, null);
			seek.Initialize(ctx.getString(R.string.yellow), "", 0, 360, yellow);
			seek.setListener(new CustomSeekbar.OnCustomSeekBarChangeListener() {
				@Override
				public void onProgressChanged(CustomSeekbar seek, int progress) {
					yellow = progress;
				}
			});
			panel.addView(seek);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_colorhalftone);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}

	/**
	 * Dithering with a method chosen from the spinner and an optional colour flag.
	 */
	private static class Dither extends Filter {

		private static int mode = 0;
		private static boolean color = false;

		/**
		 * As in Threshold, the parameter is named selection so that the static boolean color is
		 * the one passed on.
		 */
		@Override
		public boolean draw(int w, int h, int[] pixels, int selection) {
			// The switch cases must follow the order of the spinner items: positions 0 to 2 share
			// Native.Dither and pass the mode on, 3 uses DiffusionDither and 4 uses RandomDither.
			switch(mode) {
			case 0:
			case 1:
			case 2:
				return Native.Dither(w, h, pixels, mode, color) == 0;
			case 3:
				return Native.DiffusionDither(w, h, pixels, color) == 0;
			case 4:
				return Native.RandomDither(w, h, pixels, 255, color) == 0;
			}
			// A mode outside 0 to 4 draws nothing. isValid uses the same range.
			return false;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			if (ctx == null) return;
			// The item order fixes the meaning of mode in draw, so any insertion or reordering
			// must be mirrored in the switch.
			String[] items = {
					ctx.getString(R.string.bayer), ctx.getString(R.string.eddy), ctx.getString(R.string.dot),
					ctx.getString(R.string.error_diffusion), ctx.getString(R.string.random_dither)
			};
			Spinner spin = new Spinner(ctx, Spinner.MODE_DIALOG);
			ArrayAdapter<String> adapter =
					new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, items);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spin.setAdapter(adapter);
			spin.setSelection(mode);
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
					mode = arg2;
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			panel.addView(spin);

			CheckBox check = new CheckBox(ctx);
			check.setText(R.string.color);
			check.setChecked(color);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					color = arg1;
				}
			});
			panel.addView(check);
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_dither);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return (mode >= 0 && mode <= 4);
		}
	}

	/**
	 * Fallback for ids that either factory does not handle. It draws nothing, adds no widgets,
	 * returns the literal label "null" and reports itself as invalid.
	 */
	private static class Null extends Filter implements ColorMatrixFilter{

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			return false;
		}

		@Override
		public String getLabel(Context ctx) {
			return "null";
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {

		}

		@Override
		public boolean isValid() {
			return false;
		}

		@Override
		public float[] getColorFilter(int color) {
			// Returning null rather than a matrix is how a caller of getColorMatrixFilter can tell
			// that the id has no colour-matrix form.
			return null;
		}
	}

	/**
	 * User-edited 4x5 colour matrix. A spinner picks one cell, an edit field sets its value, and
	 * twenty text views show all the values.
	 */
	private static class CustomMatrix extends Filter implements ColorMatrixFilter{
		/**
		 * Each position here is the view showing matrix[i], so the order must match the matrix
		 * indices and the R.layout.matrix_20 grid.
		 */
		private static final int ids[] = {
				R.id.textView0, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
				R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8, R.id.textView9,
				R.id.textView10, R.id.textView11, R.id.textView12, R.id.textView13, R.id.textView14,
				R.id.textView15, R.id.textView16, R.id.textView17, R.id.textView18, R.id.textView19
		};
		/**
		 * Starts as the identity matrix. Edits are written into this static array in place and
		 * persist for later instances.
		 */
		private static float[] matrix ={1,0,0,0,0,0,1,0,0,0,0,0,1,0,0,0,0,0,1,0};

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// The static array goes to native code directly, with no copy, so edits made in the
			// panel apply on the next draw.
			return Native.ColorMatrix(w, h, pixels, matrix) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			LayoutInflater inflater = (LayoutInflater) panel.getContext ()
					.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			// The context comes from the panel, and the ctx argument is not used. With
			// attachToRoot true, inflate returns the panel itself, so every later findViewById
			// searches the whole panel.
			final View layout = inflater.inflate (R.layout.matrix_20, panel, true);
			final EditText edit = (EditText)layout.findViewById(R.id.editText1);
			final Spinner spin = (Spinner)layout.findViewById(R.id.spinner1);
			// Fills all twenty text views from the current static values so that a rebuilt panel
			// shows earlier edits.
			for(int i=0; i<ids.length; i++) {
				TextView v = (TextView)layout.findViewById(ids[i]);
				v.setText(String.valueOf(matrix[i]));
			}
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					// The target cell is the spinner's current position. The edit field holds a
					// single value that is written to whichever cell is selected.
					int i = spin.getSelectedItemPosition();
					float f = 0;
					Editable e = edit.getText();
					if(e != null) {
						String str = e.toString();
						if(str != null && !str.isEmpty()) {
							// Empty or unparsable text stores 0. Typing "-" or "." on the way to a
							// number therefore briefly writes 0 into the cell.
							try{
								f = Float.valueOf(str);
							}catch (NumberFormatException nfe) {
								f = 0;
							}
						}
					}

					// Writes the value into the shared static matrix and refreshes only the text
					// view for that cell.
					matrix[i] = f;
					TextView v = (TextView)layout.findViewById(ids[i]);
					v.setText(String.valueOf(matrix[i]));
				}
			});
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					// Selecting a cell loads its value into the edit field. The text change then
					// fires afterTextChanged, which writes the same value back, so choosing a cell
					// does not change the matrix.
					edit.setText(String.valueOf(matrix[arg2]));
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_colormatrix);
		}

		@Override
		public int getRasius() {
			return 0;
		}

		@Override
		public boolean isValid() {
			return true;
		}

		@Override
		public float[] getColorFilter(int color) {
			// Returns a copy, so a caller cannot change the static matrix through the returned
			// array.
			return matrix.clone();
		}
	}

	/**
	 * User-edited 5x5 convolution kernel with optional normalisation. The edit flow is the same as
	 * in CustomMatrix, using the R.layout.matrix_25 layout and a normalise checkbox.
	 */
	private static class CustomConvolution extends Filter {
		private static final int ids[] = {
				R.id.textView0, R.id.textView1, R.id.textView2, R.id.textView3, R.id.textView4,
				R.id.textView5, R.id.textView6, R.id.textView7, R.id.textView8, R.id.textView9,
				R.id.textView10, R.id.textView11, R.id.textView12, R.id.textView13, R.id.textView14,
				R.id.textView15, R.id.textView16, R.id.textView17, R.id.textView18, R.id.textView19,
				R.id.textView20, R.id.textView21, R.id.textView22, R.id.textView23, R.id.textView24
		};
		/**
		 * Default kernel: 1 at the centre and 0 elsewhere, which is the identity. The 25 cells
		 * match the fixed radius 2 returned by getRasius.
		 */
		private static float[] matrix ={
				0,0,0,0,0,
				0,0,0,0,0,
				0,0,1,0,0,
				0,0,0,0,0,
				0,0,0,0,0};
		private static boolean normalize = true;

		@Override
		public boolean draw(int w, int h, int[] pixels, int color) {
			// Normalisation works on a copy, so the stored values, and the values the panel shows,
			// remain as the user entered them.
			if(normalize) {
				float[] m = new float[matrix.length];
				float sum = 0;
				for(int i=0; i<matrix.length; i++) {
					m[i] = matrix[i];
					sum += matrix[i];
				}
				// A zero-sum kernel, such as an edge detector, cannot be scaled to sum 1 and is
				// passed unscaled. Worked value: all 25 cells at 1 give a sum of 25, so each copy
				// cell becomes 0.04, which is a 5x5 box blur.
				if(sum != 0) {
					sum = 1 / sum;
					for(int i=0; i<m.length; i++) {
						m[i] *= sum;
					}
				}
				// The radius comes from getRasius, so the kernel size and the radius passed to
				// native code stay consistent as long as getRasius returns 2.
				return Native.Convolution(w, h, pixels, m, getRasius(), 0) == 0;
			}
			// Without normalisation the raw static kernel is passed. A sum above 1 brightens the
			// image and a sum below 1 darkens it.
			return Native.Convolution(w, h, pixels, matrix, getRasius(), 0) == 0;
		}

		@Override
		public void getPanel(LinearLayout panel, Context ctx) {
			LayoutInflater inflater = (LayoutInflater) panel.getContext ()
					.getSystemService (Context.LAYOUT_INFLATER_SERVICE);
			final View layout = inflater.inflate (R.layout.matrix_25, panel, true);
			final EditText edit = (EditText)layout.findViewById(R.id.editText1);
			final Spinner spin = (Spinner)layout.findViewById(R.id.spinner1);
			for(int i=0; i<ids.length; i++) {
				TextView v = (TextView)layout.findViewById(ids[i]);
				v.setText(String.valueOf(matrix[i]));
			}
			edit.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {}
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {}
				@Override
				public void afterTextChanged(Editable s) {
					int i = spin.getSelectedItemPosition();
					float f = 0;
					Editable e = edit.getText();
					if(e != null) {
						String str = e.toString();
						if(str != null && !str.isEmpty()) {
							try{
								f = Float.valueOf(str);
							}catch (NumberFormatException nfe) {
								f = 0;
							}
						}
					}

					matrix[i] = f;
					TextView v = (TextView)layout.findViewById(ids[i]);
					v.setText(String.valueOf(matrix[i]));
				}
			});
			spin.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> arg0, View arg1,
						int arg2, long arg3) {
					edit.setText(String.valueOf(matrix[arg2]));
				}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {}
			});
			CheckBox check = (CheckBox)layout.findViewById(R.id.checkBox1);
			check.setChecked(normalize);
			check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
					normalize = arg1;
				}
			});
		}

		@Override
		public String getLabel(Context ctx) {
			return ctx.getString(R.string.filter_convolution);
		}

		@Override
		public int getRasius() {
			// Fixed, because the layout and the ids array always describe a 5x5 grid. A larger
			// grid would need this value, the ids array and the default matrix changed together.
			return 2;
		}

		@Override
		public boolean isValid() {
			return true;
		}
	}
}
