package util;

import android.graphics.Bitmap;
import android.graphics.PathMeasure;

import java.util.ArrayList;

import jp.gr.java_conf.syou.raviolipaint2.Project;

/**
 * Every native method must match a symbol in the RavioliPaint2 library. Renaming a method or
 * changing its parameters makes the call fail with UnsatisfiedLinkError.
 */
public class Native {

	static {
		// The library loads once, on first use of this class.
		System.loadLibrary("RavioliPaint2");
    	// If init returns false, class initialization fails. That first use throws, and any later
    	// use of Native throws NoClassDefFoundError.
    	if (nativeClassInit() == false){
    		throw new RuntimeException("native init failed");
    	}
	}

	public static native boolean nativeClassInit();

	// for tool
	public static native float BitmapSpot(Bitmap dst, PathMeasure pathMeasure, float length, float pressure,
			float dist, double span, int shape, double hardness, double alpha, double flow,
			double r, double g, double b, double rm, boolean isJitter, double jitterLevel,
			Bitmap bitmap, boolean isRandomBitmap, double randomRange, boolean hasMask, int[] maskRasterLine);

	public static native float SpotPath2(Bitmap dst, PathMeasure pathMeasure, float length, float pressure,
			float dist, double span, int shape, double hardness, double alpha, double flow,
			double r, double g, double b, double rm, boolean isJitter, double jitterLevel, int Interval, int angle,
			int draw_mode, byte[] map, int mapWidth, int mapHeight, double accuracy, int[] maskRasterLine);

	/**
	 * Unlike SpotPath2 and the other path tools, this takes dist before pressure, so the argument
	 * order must be kept as it is.
	 */
	public static native float SrSpotPath(Bitmap dst, PathMeasure pathMeasure,float length, float dist, float pressure,
			double span, int shape, double hardness, double alpha, double flow,
			double r, double g, double b, double rm, boolean isJitter, double jitterLevel, int Interval, int angle,
			int draw_mode, byte[] map, int mapWidth, int mapHeight, double accuracy, int[] maskRasterLine,int[] noiseparm );

	public static native float BlurPath(Bitmap bitmap, PathMeasure pathMeasure, float length, float pressure,
			float dist, int blurLevel, double alpha, double flow, boolean isJitter, boolean isDiffuse,
			int scaleTo, int[] maskRasterLine);

	public static native float SmudgePath(Bitmap bitmap, PathMeasure pathMeasure, float length, float pressure,
			float dist, int SmudgeLevel, double alpha, double flow, boolean isJitter, int scaleTo, int[] maskRasterLine);

	/**
	 * rettool is an object reference handed to native code, so the native side can write values
	 * into it besides the float return.
	 */
	public static native float BlendPath2(Bitmap bitmap, PathMeasure pathMeasure, float length, float pressure,
			float dist, double span, int shape, double hardness, double alpha, double flow, double delta,
			double deltaDev, double diffusion, double mix, boolean isJitter, double jitterLevel, int Interval, int angle,
			byte[] map, int mapWidth, int mapHeight, double accuracy, float red, float green,
			int blurLevel, float blurAlpha, int scaleTo, int[] maskRasterLine, ToolRetValues rettool);

	public static native float ColorMatrixPath(Bitmap bitmap, PathMeasure pathMeasure, float length, float pressure,
			float dist, int shape, double hardness, double alpha, boolean hasMask, boolean isQuick,
			int scaleTo, float[] matrix, int[] maskRasterLine);

	// for layer
	public static native int copyBitmap(Bitmap src, int[] ChangeArea, Bitmap dst, int Mode, int type, int param1, int param2, int param3, int param4);

	/**
	 * Generics are erased, so the native side receives a plain ArrayList of Project.Resouce
	 * objects.
	 */
	public static native int convert2Bitmap(ArrayList<Project.Resouce> layers, Bitmap bitmap);

	public static native int drawScreen2(ArrayList<Project.Resouce> layers, int width, int height, Bitmap bitmap,
			int EditLayer, int ChangeArea, int BgColor, int DispMode, float AlphaLevel, int x, int y);

	public static native int drawScreenAll(ArrayList<Project.Resouce> layers, int width, int height, Bitmap bitmap,
			float AlphaLevel, int x, int y);

	public static native int getMergedLayer(Project.Resouce upper, Project.Resouce under, Bitmap dstBitmap);

	// for temp data
	public static native void getPixels(Bitmap bitmap, int[] pixels, int offset, int stride, int x, int y, int width, int height);

	public static native void setPixels(Bitmap bitmap, int[] pixels, int offset, int stride, int x, int y, int width, int height);

	public static native boolean enableMask(Bitmap bitmap);

	/**
	 * Java arrays reach JNI by reference, so any change the native side makes to pix is visible to
	 * the caller after return.
	 */
	public static native int Level(int w, int h, int[] pix, int BchPoint, int WchPoint, int BsetPoint, int WsetPoint, int Gamma);

	public static native int Gamma(int w, int h, int[] pix, double Gamma);

	public static native int ColorMatrix(int w, int h, int[] pix, float[] matrix);

	public static native int Binalize(int w, int h, int[] pix, int threshold, boolean isInverse);

	public static native int Grayscale(int w, int h, int[] pix, int mode);

	public static native int Posterize(int w, int h, int[] pix, int level);

	public static native int Dither(int w,int h, int[] pix, int level,boolean PaletteMode);

	public static native int RandomDither(int w,int h, int[] pix, int level,boolean PaletteMode);

	public static native int ColorHalftone(int w,int h, int[] pix, int intc,int dotangle,int gamma,int dotsize);

	public static native int Diffuse(int w,int h, int[] pix, int size);

	public static native int Pixelization(int w,int h, int[] pix, int size);

	public static native int Convolution(int w,int h, int[] pix, float[] mask, int scaling, int offset);

	public static native int DiffusionDither(int w,int h, int[] pix, boolean PaletteMode);

	public static native int DeleteAlpha(int w,int h, int[] pix, int color_UBE);
}
