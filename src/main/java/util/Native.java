/*
 * Declares the Java entry points into the native library RavioliPaint2. The library is loaded, and
 * nativeClassInit is run, when the class is first initialized. The declarations fall into groups:
 * stroke tools that take a destination Bitmap, a PathMeasure, a length, a start and end pressure
 * and an int[] updateRect; layer calls that take Project.Resouce objects; raw pixel transfer to
 * and from a Bitmap; and filters on an int pixel array. Arrays are passed as references, so the
 * native side can write into them as well as return a value.
 */
package util;

import android.graphics.Bitmap;
import android.graphics.PathMeasure;

import java.util.ArrayList;

import jp.gr.java_conf.syou.raviolipaint2.Project;

public class Native {

	static {
		// On Android, loadLibrary looks for libRavioliPaint2.so and throws UnsatisfiedLinkError if
		// it cannot be found.
		System.loadLibrary("RavioliPaint2");
    	// An exception from this static block makes class initialization fail with
    	// ExceptionInInitializerError. Later uses of Native then throw NoClassDefFoundError, so no
    	// native method is reachable after a failed init.
    	if (nativeClassInit() == false){
    		throw new RuntimeException("native init failed");
    	}
	}

	/**
	 * Runs inside the static block before any other method here can be called. A false result
	 * aborts class initialization.
	 */
	public static native boolean nativeClassInit();

	// for tool
	public static native float BitmapSpot(Bitmap dst, PathMeasure pathMeasure, float length, float startPressure,
			float endPressure, double jitter, int radius, double minRadius, double jitterRadius, double alpha,
			double minAlpha, double jitterAlpha, double rotate, double jitterRotate, boolean lockRotate, double interval,
			Bitmap tip, boolean isRandomBitmap, double flattening, boolean lockAlpha, int[] updateRect);

	/**
	 * Unlike BitmapSpot, which takes the tip as a Bitmap with an isRandomBitmap flag, this takes
	 * the tip as a byte array with explicit tipWidth and tipHeight, the same shape as
	 * ByteMapLoader.ByteMap. It also adds blendMode, color and softness.
	 */
	public static native float SpotPath2(Bitmap dst, PathMeasure pathMeasure, float length, float startPressure,
			float endPressure, double jitter, int radius, double minRadius, double jitterRadius, double alpha,
			double minAlpha, double jitterAlpha, double rotate, double jitterRotate, boolean lockRotate, double interval,
			int blendMode, int color, int softness, byte[] tip, int tipWidth, int tipHeight, double flattening,
			int[] updateRect);

	/**
	 * Takes the same arguments as SpotPath2, in the same order, plus one more at the end: the
	 * snapshot of the layer pixels.
	 */
	public static native float SrSpotPath(Bitmap dst, PathMeasure pathMeasure,float length, float startPressure, float endPressure,
			double jitter, int radius, double minRadius, double jitterRadius, double alpha,
			double minAlpha, double jitterAlpha, double rotate, double jitterRotate, boolean lockRotate, double interval,
			int blendMode, int color, int softness, byte[] tip, int tipWidth, int tipHeight, double flattening,
			int[] updateRect,int[] snapshot );

	/**
	 * BlurPath drops the jitter, rotation and tip parameters of the spot methods and keeps radius,
	 * interval, alpha and softness, plus the fixedRadius and fixedAlpha flags.
	 */
	public static native float BlurPath(Bitmap bitmap, PathMeasure pathMeasure, float length, float startPressure,
			float endPressure, int radius, double interval, double alpha, boolean fixedRadius, boolean fixedAlpha,
			int softness, int[] updateRect);

	/**
	 * The parameter list is BlurPath's without fixedRadius.
	 */
	public static native float SmudgePath(Bitmap bitmap, PathMeasure pathMeasure, float length, float startPressure,
			float endPressure, int radius, double interval, double alpha, boolean fixedAlpha, int softness, int[] updateRect);

	/**
	 * retValues is an object reference handed to native code, so the native side can write values
	 * into it besides the float return.
	 */
	public static native float BlendPath2(Bitmap bitmap, PathMeasure pathMeasure, float length, float startPressure,
			float endPressure, double jitter, int radius, double minRadius, double jitterRadius, double alpha, double minAlpha,
			double jitterAlpha, double rotate, double jitterRotate, boolean lockRotate, double interval, int color, int softness,
			byte[] tip, int tipWidth, int tipHeight, double flattening, float inverseBlending, float inverseDilution,
			int retIntValue, float persistence, int startColor, int[] updateRect, ToolRetValues retValues);

	/**
	 * The parameter list is BlurPath's with a float[] matrix inserted before updateRect.
	 */
	public static native float ColorMatrixPath(Bitmap bitmap, PathMeasure pathMeasure, float length, float startPressure,
			float endPressure, int radius, double interval, double alpha, boolean fixedRadius, boolean fixedAlpha,
			int softness, float[] matrix, int[] updateRect);

	// for layer
	public static native int copyBitmap(Bitmap bitmap, int[] snapshot, Bitmap mask, int left, int top, int right, int bottom, int param3, int param4);

	/**
	 * The whole layer list reaches native code as one object reference, not as pixel arrays, and
	 * the int result is returned to the caller.
	 */
	public static native int convert2Bitmap(ArrayList<Project.Resouce> layers, Bitmap bitmap);

	/**
	 * drawScreen2 takes drawScreenAll's arguments plus a left, top, right, bottom rectangle placed
	 * after the bitmap.
	 */
	public static native int drawScreen2(ArrayList<Project.Resouce> layers, int width, int height, Bitmap bitmap,
			int left, int top, int right, int bottom, float scale, int translateX, int translateY);

	public static native int drawScreenAll(ArrayList<Project.Resouce> layers, int width, int height, Bitmap bitmap,
			float scale, int translateX, int translateY);

	public static native int getMergedLayer(Project.Resouce lower, Project.Resouce upper, Bitmap dstBitmap);

	// for temp data
	public static native void getPixels(Bitmap bitmap, int[] pixels, int offset, int stride, int x, int y, int width, int height);

	/**
	 * offset, stride, x, y, width and height come in the same order as in Bitmap.setPixels, with
	 * the bitmap moved to the front.
	 */
	public static native void setPixels(Bitmap bitmap, int[] pixels, int offset, int stride, int x, int y, int width, int height);

	public static native boolean enableMask(Bitmap mask);

	/**
	 * Every filter from Level to DeleteAlpha takes width w, height h and an int[] pix first and
	 * returns an int. None takes a Bitmap, so pixels reach them as arrays, for example ones filled
	 * by getPixels.
	 */
	public static native int Level(int w, int h, int[] pix, int inMin, int inMax, int outMin, int outMax, int gamma);

	public static native int Gamma(int w, int h, int[] pix, double gamma);

	public static native int ColorMatrix(int w, int h, int[] pix, float[] matrix);

	public static native int Binalize(int w, int h, int[] pix, int threshold, boolean color);

	public static native int Grayscale(int w, int h, int[] pix, int mode);

	public static native int Posterize(int w, int h, int[] pix, int level);

	public static native int Dither(int w,int h, int[] pix, int mode,boolean color);

	public static native int RandomDither(int w,int h, int[] pix, int level,boolean color);

	public static native int ColorHalftone(int w,int h, int[] pix, int radius,int cyan,int magenta,int yellow);

	public static native int Diffuse(int w,int h, int[] pix, int size);

	public static native int Pixelization(int w,int h, int[] pix, int size);

	/**
	 * This mask is a float array paired with a radius and an offset, distinct from the Bitmap mask
	 * taken by copyBitmap and enableMask.
	 */
	public static native int Convolution(int w,int h, int[] pix, float[] mask, int radius, int offset);

	public static native int DiffusionDither(int w,int h, int[] pix, boolean color);

	public static native int DeleteAlpha(int w,int h, int[] pix, int color);
}
