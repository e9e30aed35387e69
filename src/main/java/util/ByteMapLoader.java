/*
 * Turns a bitmap's alpha channel into a byte array of width * height entries, one per pixel in
 * row-major order. The bitmap comes from an asset, from an image file resized through Util, or
 * from the caller. Each alpha of 0 to 255 is halved to 0 to 127, so every stored byte stays
 * non-negative as a Java byte.
 */
package util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.IOException;

import jp.gr.java_conf.syou.raviolipaint2.Util;

public class ByteMapLoader {

	public static class ByteMap {
		public final int width;
		public final int height;
		final byte[] map;

		public ByteMap(final int width, final int height, final byte[] map) {
			this.width = width;
			this.height = height;
			this.map = map;
		}

		public byte[] getMap() {
			// Returns a clone, so changes by the caller do not reach the stored map.
			return this.map.clone();
		}
	}

	public static ByteMap createByteMapFromAsset(final Context context, final String filename) {
		Bitmap b = null;
		try {
			// A failed load is printed and then gives a null result, the same as a null bitmap.
			b = Util.getBitmapFromAsset(context, filename, 1);
		} catch (IOException e) {
			e.printStackTrace();
		}
		if (b == null) {
			return null;
		} else {
			final int width = b.getWidth();
			final int height = b.getHeight();
			final byte[] map = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					// Example: in a 4-pixel-wide image, pixel x=2, y=1 goes to index 1*4+2 = 6,
					// and alpha 255 is stored as 127.
					map[y * width + x] = (byte) (Color.alpha(b.getPixel(x, y)) >> 1);
				}
			}
			// Bitmaps loaded inside these methods are recycled once read. createByteMap(Bitmap)
			// leaves its argument for the caller to recycle.
			b.recycle();
			return new ByteMap(width, height, map);
		}
	}

	public static ByteMap createByteMap(final String filename, final int maxSize) {
		final Bitmap b = Util.getResizedImageFile(filename, maxSize);
		if (b == null) {
			return null;
		} else {
			final int width = b.getWidth();
			final int height = b.getHeight();
			final byte[] map = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					map[y * width + x] = (byte) (Color.alpha(b.getPixel(x, y)) >> 1);
				}
			}
			b.recycle();
			return new ByteMap(width, height, map);
		}
	}

	public static ByteMap createByteMap(final Bitmap bitmap) {
		if (bitmap == null) {
			return null;
		} else {
			final Bitmap b = bitmap;
			final int width = b.getWidth();
			final int height = b.getHeight();
			final byte[] map = new byte[width * height];
			for (int y = 0; y < height; y++) {
				for (int x = 0; x < width; x++) {
					map[y * width + x] = (byte) (Color.alpha(b.getPixel(x, y)) >> 1);
				}
			}
			return new ByteMap(width, height, map);
		}
	}
}
