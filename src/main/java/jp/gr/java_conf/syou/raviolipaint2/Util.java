/*
 * Static helpers for a painting app that work on files, zip archives, deflate byte arrays, number
 * parsing and clamping, screen density units and bitmaps. The bitmap helpers decode image files,
 * either first reading only the bounds to pick a sample size, or decoding directly. They then
 * redraw the pixels into a new or caller-supplied ARGB canvas. compressByteArray and
 * decompressByteArrayToByteArray form a pair, and the caller must know the uncompressed length to
 * size the output array. No state is shared between methods, so they can be called in any order.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.DisplayMetrics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class Util {
	/**
	 * 外部メモリに書き込み可能か？
	 */
	public static boolean isWriteableExternalStorage() {
		/* 外部ストレージがマウントされているか判別 */
		String state = Environment.getExternalStorageState();
		// Only a read-write mount counts; a read-only mount gives a different state string and so
		// false.
		boolean ret = Environment.MEDIA_MOUNTED.equals(state);

		return ret;
	}

	/**
	 * 指定したフォルダ以下のフォルダを再帰的に作成する
	 *
	 * @param dir ディレクトリのパス
	 * @return 成功すればtrue
	 */
	public static boolean makeDirectoryTree(File dir){
		boolean ret = false;

		if(dir == null){
			return ret;
		}

		// mkdirs returns false when the directory already exists, so the isDirectory check makes
		// an existing directory count as success; an existing plain file at that path gives false.
		if(!dir.mkdirs() && !dir.isDirectory()){
			/* mkdirsは途中で失敗すると、それまで作成したものが残ってしまう */
		}
		else{
			ret = true;
		}

		return ret;
	}

	/**
	 * 配列を圧縮する
	 *
	 * @param bytesIn 元の配列
	 * @return 圧縮された配列
	 * @throws IOException エラー
	 */
	public static byte[] compressByteArray(byte[] bytesIn) throws IOException{
		/* nullだったら何もせずnull */
		if(bytesIn == null){
			return null;
		}

		Deflater compressor = new Deflater(Deflater.BEST_SPEED);	/* 高速 */

		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		// The 8 KiB value is the stream's internal buffer size and has no effect on the output
		// format.
		DeflaterOutputStream deflaterStream = new DeflaterOutputStream(byteStream, compressor, 8 * 1024);
		deflaterStream.write(bytesIn);
		// finish writes the remaining compressed data and the stream trailer, so toByteArray below
		// gets a complete stream that an Inflater can read.
		deflaterStream.finish();

		/* 配列で取り出す */
		byte[] bytesOut = byteStream.toByteArray();
		// The deflater's native memory is released now, not at finalization.
		compressor.end();

		/* stream.closeは特に意味がないみたい */
		return bytesOut;
	}

	/**
	 * 圧縮された配列を展開する
	 *
	 * @param bytesOut 展開後の配列
	 * @param bytesIn 圧縮された配列
	 * @return 成功すればtrue
	 */
	public static boolean decompressByteArrayToByteArray(byte[] bytesOut, byte[] bytesIn){
		boolean ret = false;

		if(bytesIn == null || bytesOut == null){
			return ret;
		}

		// inflate fills at most bytesOut.length bytes and its count is ignored, so true means only
		// that no format error occurred, not that bytesOut was filled; the caller sizes bytesOut
		// to the original length.
		Inflater decompressor = new Inflater();
		decompressor.setInput(bytesIn);

		try{
			/* 指定したByteArrayに解凍する */
			decompressor.inflate(bytesOut);
			ret = true;
		}
		catch(DataFormatException e){
			/* データ不正のとき */
			ret = false;
		}

		/* 必要 */
		decompressor.end();

		return ret;
	}

	/**
	 * ファイル削除(isRecursive=trueならディレクトリごと削除)
	 *
	 * @param item ターゲットのパス
	 * @param isRecursive 再帰的にフォルダも消すならtrue
	 * @return 成功すればtrue
	 */
	public static boolean deleteFile(File item, boolean isRecursive){
		boolean ret = true;

		// A missing item counts as success.
		if(!item.exists()){
			return ret;
		}

		/* フォルダならすべてのアイテムを削除 */
		if(item.isDirectory()){
			String items[] = item.list();
			for(int i = 0; i < items.length; i++){
				// Children are always deleted with isRecursive true, so only the top item obeys
				// the flag: with false a directory is emptied but kept.
				ret = deleteFile(new File(item, items[i]), true);
				if(!ret){
					/* 失敗した時点で終了 */
					break;
				}
			}
		}

		if(!ret){
			/* 下位アイテムの削除で失敗 */
		}
		else{
			/* アイテム自身を削除 */
			if(isRecursive){
				// With isRecursive false, ret stays true and a plain file is left in place.
				ret = item.delete();
			}
		}

		return ret;
	}

	/**
	 * Zip内に指定したエントリが存在するか
	 *
	 * @param zipfile Zipファイル
	 * @param item エントリのファイル名
	 * @return 存在すればtrue
	 */
	public static boolean isContainedInZip(String zipfile, String item){
		boolean ret = false;

		if(zipfile == null || item == null || zipfile.isEmpty() || item.isEmpty()){
			return ret;
		}

		File file = new File(zipfile);
		if(!file.isFile() || !file.canRead()){
			return ret;
		}

		FileInputStream fis = null;
		ZipInputStream zis = null;
		try{
			fis = new FileInputStream(zipfile);

			zis = new ZipInputStream(fis);
			ZipEntry ze = null;
			while(true){
				/* 次のエントリ取得 */
				ze = zis.getNextEntry();
				// getNextEntry returns null at the end of the archive, so a zip without the entry
				// ends the loop with false.
				if(ze == null){
					break;
				}

				/* 名前比較 */
				if(item.equals(ze.getName())){
					ret = true;
					break;
				}
			}
		}
		/* ファイルが存在しなければ */
		catch(FileNotFoundException e){
			e.printStackTrace();
		}
		/* Zipエラー */
		catch(IOException e){
			e.printStackTrace();
		}
		finally{
			try{
				if(zis != null){
					zis.close();
				}
				if(fis != null){
					fis.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * 文字列をint型に変換する(エラーの場合はdefaultをreturn)
	 *
	 * @param str 文字列
	 * @param def エラー時に返す数字
	 * @return 変換された数字
	 */
	public static int parseInt(String str, int def){
		int ret = 0;

		if(str == null){
			return def;
		}

		try{
			// Surrounding spaces or a decimal point make the parse fail, so "12 " returns def.
			ret = Integer.parseInt(str);
		}
		catch(NumberFormatException e){
			ret = def;
		}

		return ret;
	}

	/**
	 * 文字列の値を数字にし、最大値と最小値で制限する(エラーの場合はdefaultをreturn)
	 *
	 * @param str 文字列
	 * @param def エラー時に返す数字
	 * @param min 最小値
	 * @param max 最大値
	 * @return 制限をかけた数字
	 */
	public static int limitString(String str, int def, int min, int max){
		int ret = 0;

		if(str == null){
			return def;
		}

		try{
			ret = Integer.parseInt(str);
			// Only a parsed value is clamped; def is returned as is even if it lies outside
			// min..max. For example, ("250", 10, 0, 100) gives 100, while ("abc", 10, 0, 100)
			// gives 10.
			ret = limit(ret, min, max);
		}
		catch(NumberFormatException e){
			ret = def;
		}

		return ret;
	}

	/**
	 * DP単位をPixel単位に変換する
	 */
	public static float convertDpToPixel(float dp, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// DENSITY_DEFAULT is the 160 dpi baseline, so on a 480 dpi screen the factor is 3 and 10
		// dp becomes 30 px.
		return dp * ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * DP単位をPixel単位に変換する
	 */
	public static int convertDpToPixelInt(float dp, Context context){
		// Rounds to the nearest pixel, so 10.5 px becomes 11.
		return Math.round(convertDpToPixel(dp, context));
	}

	/**
	 * Pixel単位をDP単位に変換する
	 */
	public static float convertPixelsToDp(float px, Context context){
		Resources resources = context.getResources();
		DisplayMetrics metrics = resources.getDisplayMetrics();
		// Inverse of convertDpToPixel: on a 480 dpi screen, 30 px becomes 10 dp.
		return px / ((float)metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT);
	}

	/**
	 * 縮小する
	 */
	public static Bitmap getResizedImageFile(String path, int maxsize){
		Bitmap image = null;

		// A maxsize below 1 means no limit, and the file is decoded at full size.
		if(maxsize < 1){
			image = BitmapFactory.decodeFile(path);
		}
		else{
			BitmapFactory.Options opt = new BitmapFactory.Options();

			/* rawDataは生成せずにサイズを指定 */
			opt.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, opt);

			/* 切り上げた縮小率 */
			int w = opt.outWidth / maxsize;
			// Each ratio is rounded up: a 1000x600 image with maxsize 300 gives w = 4 and h = 2,
			// so scale 4 and a decode of about 250x150.
			if((opt.outWidth % maxsize) != 0){
				w += 1;
			}
			int h = opt.outHeight / maxsize;
			if((opt.outHeight % maxsize) != 0){
				h += 1;
			}

			int scale = Math.max(w, h);

			/* ホントに生成 */
			opt.inJustDecodeBounds = false;
			opt.inSampleSize = scale;
			image = BitmapFactory.decodeFile(path, opt);
		}

		return image;
	}

	/**
	 * ImageをRGBA化し、余白をつけて返す
	 */
	public static Bitmap getPaddedImage(String path, int width, int height){
		Bitmap ret = null;

		/* サイズが不正ならエラー */
		if(width < 1 || height < 1){
			return ret;
		}

		/* ただ開く(そもそも開けるか確認) */
		BitmapFactory.Options opt = new BitmapFactory.Options();
		opt.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opt);

		/* imageが指定サイズと同じなら、imageを開いて透明チャンネルをつけるだけ */
		opt.inJustDecodeBounds = false;
		// Bounds are compared before decoding so that the exact-size case needs only a copy, with
		// no redraw.
		if(opt.outWidth == width && opt.outHeight == height){
			Bitmap image = BitmapFactory.decodeFile(path);
			if(image != null){
				/* 透明チャンネルをつける */
				image.setHasAlpha(true);

				/* 確保 */
				ret = image.copy(Bitmap.Config.ARGB_8888, true);
			}
		}
		/* imageが指定サイズより小さければ、imageを開いて余白をつける */
		else if(opt.outWidth < width && opt.outHeight < height){
			Bitmap image = BitmapFactory.decodeFile(path);
			if(image != null){
				/* 透明チャンネルをつける */
				image.setHasAlpha(true);

				/* 余白つきbitmap確保 */
				Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				Paint paint = new Paint();

				/* ここで余白をin */
				canvas.drawBitmap(image, (width - image.getWidth()) / 2, (height - image.getHeight()) / 2, paint);

				/* image解放 */
				image.recycle();

				ret = result;
			}
		}
		/* imageが指定サイズより大きければ、imageを縮小して余白をつける */
		else{
			// A zero bound here would lead to a zero scale and a division by zero in the draw size
			// below.
			if(opt.outWidth == 0 || opt.outHeight == 0){
				return ret;
			}

			/* 縮小する率 */
			float scaleX = (float)opt.outWidth / width;	/* 大きすぎるときは>1 */
			float scaleY = (float)opt.outHeight / height;
			float scale = Math.max(scaleX, scaleY);
			// inSampleSize is only a coarse reduction; the exact fit comes from the dst rectangle.
			// For a 1000x500 image into 400x400: scale = 2.5, sample size 2, drawn size 400x200,
			// and dst = (0, 100, 400, 300).
			opt.inSampleSize = Math.max((int)Math.floor(scale), 1);

			// The draw size comes from the original bounds, not from the sampled bitmap, so the
			// sample size does not change the final size.
			float scaleW = opt.outWidth * (1.0f / scale);
			float scaleH = opt.outHeight * (1.0f / scale);

			/* ホントに開く */
			Bitmap image = BitmapFactory.decodeFile(path, opt);
			if(image != null){
				/* 透明チャンネル */
				image.setHasAlpha(true);

				/* 余白つきbitmap確保 */
				Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				paint.setFilterBitmap(true);

				/* ここで余白をin */
				RectF dst = new RectF((width - scaleW) * 0.5f,
					(height - scaleH) * 0.5f,
					(width - scaleW) * 0.5f + scaleW,
					(height - scaleH) * 0.5f + scaleH);
				// A null source rectangle draws the whole sampled bitmap stretched into dst, with
				// filtering enabled to smooth the scaling.
				canvas.drawBitmap(image, null, dst, paint);

				/* image解放 */
				image.recycle();

				ret = result;
			}
		}

		return ret;
	}

	/**
	 * Tile貼り付け画像を開き。BitmapShaderを使い描写する
	 */
	public static boolean getTiledImage(String path, Bitmap dst){
		boolean ans = false;

		// dst must be a live bitmap that the Canvas can draw on, since the whole area is painted
		// over.
		if(dst == null || dst.isRecycled()){
			return ans;
		}

		Bitmap image = null;
		try{
			image = BitmapFactory.decodeFile(path);
				if(image != null){
				/* 透明チャンネルをつける */
				image.setHasAlpha(true);

				/* 確保したBitmapに画像を貼り付け */
				Canvas canvas = new Canvas(dst);
				Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// REPEAT on both axes tiles the image from the canvas origin across all of dst,
				// whatever its size.
				BitmapShader shader = new BitmapShader(image, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
				paint.setShader(shader);
				canvas.drawPaint(paint);

				image.recycle();

				ans = true;
			}
		}
		/* 開けない */
		catch(OutOfMemoryError e){
		}

		return ans;
	}

	/**
	 * 画像を出力し、メディアインデクサに登録する
	 */
	public static boolean exportBitmap(Context context, String path, Bitmap bitmap, boolean overwrite){
		if(context == null){
			return false;
		}
		if(path == null || path.isEmpty()){
			return false;
		}
		File file = new File(path);
		// With overwrite false, an existing file makes the export fail before anything is written.
		if(!overwrite && file.exists()){
			return false;
		}

		/* Bitmapを出力 */
		boolean ret = false;
		FileOutputStream out = null;
		try{
			/* ここでファイルに書き込む */
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect. A failed write (a full
			// disk) makes compress return false and the export fail.
			if(!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)){
				// Returning here still runs the finally block, so the stream is closed.
				return false;
			}
			out.flush();

			/* メディアインデクサに登録 */
			MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);

			ret = true;
		}
		catch(IOException e){
		}
		finally{
			try{
				if(out != null){
					out.close();
				}
			}
			catch(IOException e){
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * アセットフォルダからBitmapを読み込む
	 */
	public static Bitmap getBitmapFromAsset(Context context, String path, int zoomRate) throws IOException{
		InputStream in = context.getAssets().open(path);

		Bitmap ret = null;
		// Any rate above 1 decodes at half size in each dimension; the exact rate value is not
		// used.
		if(zoomRate > 1){
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inSampleSize = 2;
			ret = BitmapFactory.decodeStream(in, null, opt);
		}
		else{
			ret = BitmapFactory.decodeStream(in);
		}

		// Not reached if decoding throws, and the IOException from open propagates to the caller.
		in.close();

		return ret;
	}

	/**
	 * 角度をラジアンに変換する
	 */
	public static double Angle2Radian(int angle){
		/* 180°=PI */
		return angle * Math.PI / 180;
	}

	/**
	 * ラジアンを角度に変換する
	 */
	public static double Radian2Angle(double radian){
		/* PI=180° */
		return radian * 180 / Math.PI;
	}

	/**
	 * x > max = max, x < min = min
	 */
	public static int limit(int x, int min, int max) {
		int ret = x;

		// The min check runs only when x is not above max.
		if (ret > max) {
			ret = max;
		} else if (ret < min) {
			ret = min;
		}

		return ret;
	}

	/**
	 * x > max = max, x < min = min
	 */
	public static double limitD(double x, double min, double max) {
		double ret = x;

		if (ret > max) {
			ret = max;
		} else if (ret < min) {
			ret = min;
		}

		return ret;
	}

	/**
	 * x > max = max, x < min = min
	 */
	public static float limitF(float x, float min, float max) {
		float ret = x;

		if (ret > max) {
			ret = max;
		} else if (ret < min) {
			ret = min;
		}

		return ret;
	}
}
