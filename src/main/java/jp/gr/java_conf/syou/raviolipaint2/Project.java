/*
 * Holds a layered image under edit: a list of Resouce layers that all share one fixed size, the
 * index of the current layer, an ALPHA_8 selection mask, the view scale and translation, and
 * capped undo and redo lists of compressed pixel rectangles. An edit runs begin (start on the
 * current layer), then tool or plugin drawing into that layer's bitmap, then end2 (commit), which
 * files the pre-edit pixels of the touched rectangle as a History and clears redo; onCancel rolls
 * the edit back instead. Screen updates recomposite only the changed rectangle into the caller's
 * canvas bitmap through Native, then draw the mask overlay. A project is saved as a ZIP or as a
 * directory holding project.xml and one PNG per layer, and resume reads such a directory back into
 * a new Project.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.Xml;
import android.view.MotionEvent;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Properties;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import util.Native;
import util.RegionUtils;

/**
 * 画像変更を処理する
 */
public class Project {
	/**
	 * Set only by checkRegion from Native.enableMask, and cleared by deselectRegion. While false,
	 * drawRegion draws nothing and end2 passes a null mask to commit.
	 */
	private boolean enableMask = false;
	/**
	 * Lets callers hide the selection overlay on screen without changing the selection itself.
	 */
	public boolean drawMask = true;
	/** 編集中かどうかの判定フラグ */
	protected boolean modified = true;

	// 拡大率とスクロール座標
	private float mScale = 1.0f;
	// キャッシュ
	private float mRevScale = 1.0f / mScale;

	// UI時に拡大・移動後の座標計算を担う
	private int translateX = 0;
	/**
	 * Screen position in pixels of the image origin, together with translateX: screen = image *
	 * mScale + translate.
	 */
	private int translateY = 0;
	/**
	 * Index into resouces of the layer that edits go to. setCurrentLayerIndex closes the previous
	 * layer and opens the new one, so this layer holds its pre-edit buffer.
	 */
	private int mCurrentLayerIndex = 0;

	// 選択範囲描画用バッファ
	Paint paint = new Paint();
	/**
	 * Destination rectangle in screen space, reused by every drawRegion call so no rectangle is
	 * allocated per redraw.
	 */
	RectF dst = new RectF();
	/**
	 * Source rectangle in mask pixels for drawRegion.
	 */
	Rect src = new Rect();
	/**
	 * Maps screen coordinates to image coordinates (translate by -translate, then scale by
	 * 1/mScale). setScale, setX, setY and fitLocale rebuild it after each change, and onTouchEvent
	 * applies it to incoming events.
	 */
	private Matrix matrix = new Matrix();

	/** 保存時のmimetype */
	public static final String _MIME_ = "rpp";
	/** 履歴の最大数 */
	public static final int _MAX_HISTORY_SIZE_ = 10;
	/** プロジェクト情報のファイル名 */
	public static final String _XMLNAME_ = "project.xml";
	/** プロジェクトに格納するバージョン情報 */
	public static final String _XMLVERSION_ = "1";
	/** レイヤー情報 */
	private ArrayList<Resouce> resouces = new ArrayList<Project.Resouce>();

	/** undo履歴 */
	private LinkedList<History> mUndoList = new LinkedList<History>();
	/** redo履歴 */
	private LinkedList<History> mRedoList = new LinkedList<History>();

	/**
	 * Image size in pixels; every layer bitmap and the mask are created at this size.
	 */
	public final int width;
	public final int height;
	/**
	 * Alpha here marks pixels outside the selection. copySelectedArea erases layer pixels where
	 * mask alpha is high, and the path operations cut the selection out of an opaque fill.
	 * Transparent means selected.
	 */
	public final Bitmap mask;

	// -----------------------------------------------------
	// コンストラクタ
	// -----------------------------------------------------
	public Project(int width, int height, int numLayer) throws Exception {
		this.width = width;
		this.height = height;
		// Each layer gets a random id that is unique among the layers already present. History
		// entries use these ids to find their layer again.
		for (int i = 0; i < numLayer; i++) {
			resouces.add(new Resouce("Layer", this.width, this.height,
					creataKey()));
		}
		// Opens layer 0 so its buffer exists before the first edit. With numLayer 0, as newProject
		// uses, the list is empty and the call returns -1 without doing anything.
		this.setCurrentLayerIndex(0);
		mask = Bitmap.createBitmap(this.width, this.height, Bitmap.Config.ALPHA_8);
		mask.eraseColor(Color.TRANSPARENT);
		// Overlay paint: half alpha (127 of 255) plus a colour filter, so the mask is drawn tinted
		// and see-through over the composite.
		paint.setAlpha(127);
		paint.setColorFilter(new LightingColorFilter(0xFFFFFFFF, 0xFF0000FF));
		modified = true;
	}

	/**
	 * Puts the two corners in order and clamps x to [0, w] and y to [0, h]. Example: clip(30, -5,
	 * 10, 50, 20, 40) gives left 10, right 20 (30 clamped), top 0, bottom 40, that is {10, 0, 20,
	 * 40}. When both x values lie on the same outside side, the width collapses to zero.
	 */
	private static int[] clip(int x1, int y1, int x2, int y2, int w, int h) {
		int left = Math.min(x1, x2);
		int right = Math.max(x1, x2);
		if (left < 0) {
			left = 0;
		} else if (left > w) {
			left = w;
		}
		if (right < 0) {
			right = 0;
		} else if (right > w) {
			right = w;
		}

		int top = Math.min(y1, y2);
		int bottom = Math.max(y1, y2);
		if (top < 0) {
			top = 0;
		} else if (top > h) {
			top = h;
		}
		if (bottom < 0) {
			bottom = 0;
		} else if (bottom > h) {
			bottom = h;
		}

		return new int[] { left, top, right, bottom };
	}

	/**
	 * Draws random ints until none equals an existing layer id. A new Random is made on every
	 * call.
	 */
	private int creataKey() {
		Random rnd = new Random();
		int key = rnd.nextInt();
		for (int k = 0; k < resouces.size(); k++) {
			if (resouces.get(k).id == key) {
				key = rnd.nextInt();
				// After a collision the scan restarts at index 0 (k++ turns -1 into 0), so the
				// replacement key is checked against every layer again.
				k = -1;
			}
		}
		return key;
	}

	/**
	 * 選択したクリッピングエリアを描画
	 * 
	 * @param canvasBitmap
	 * @param left
	 * @param top
	 * @param right
	 * @param bottom
	 */
	private void drawRegion(Bitmap canvasBitmap, int left, int top, int right,
			int bottom) {
		// Nothing to draw when there is no selection or the overlay is switched off.
		if (!enableMask || !drawMask)
			return;
		Canvas maskCanvas = new Canvas(canvasBitmap);
		// Limits drawing to the screen rectangle that was just recomposited, so the overlay is not
		// drawn twice over untouched areas.
		maskCanvas.clipRect(left, top, right, bottom);
		// Turns the screen rectangle back into mask pixels, adding 1 on the right and bottom to
		// cover pixels that are only partly visible. Example with mScale 2 and translateX 10: left
		// 15 and right 31 give src.left (int)(5*0.5)=2 and src.right (int)(21*0.5)+1=11.
		src.set((int) ((left - translateX) * mRevScale),
				(int) ((top - translateY) * mRevScale),
				(int) ((right - translateX) * mRevScale) + 1,
				(int) ((bottom - translateY) * mRevScale) + 1);
		// Rebuilt from the integer src so mask pixels land on the same scaled pixel boundaries as
		// the layers. Continuing the example, dst spans 14..32, which covers 15..31, and the clip
		// trims the excess.
		dst.set(src.left * mScale + translateX, src.top * mScale + translateY,
				src.right * mScale + translateX, src.bottom * mScale
						+ translateY);
		maskCanvas.drawBitmap(mask, src, dst, paint);
	}

	// -----------------------------------------------------
	// マスク（選択範囲の作成と破棄）
	// -----------------------------------------------------
	/** 選択解除 */
	public void deselectRegion() {
		this.mask.eraseColor(Color.TRANSPARENT);
		this.enableMask = false;
	}

	/** 選択範囲の追加 */
	public void addRegion() {
		// Starts fully opaque, then DST_OUT with the current layer sets each mask alpha to 255*(1
		// - layerAlpha/255). A fully opaque layer pixel makes its mask pixel 0 (selected), and a
		// transparent layer pixel leaves it at 255.
		mask.eraseColor(Color.BLACK);
		Canvas canvas = new Canvas(mask);
		Paint paint = new Paint();
		paint.setAlpha(255);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
		canvas.drawBitmap(resouces.get(mCurrentLayerIndex).data, 0, 0, paint);
		// Each method that changes the mask ends with checkRegion so enableMask follows the mask's
		// new content.
		checkRegion();
	}

	/**
	 * XOR with an opaque paint over the whole mask yields alpha 1 - Da for each pixel, so each
	 * value is inverted: 255 becomes 0, 0 becomes 255, 100 becomes 155.
	 */
	public void reverseRegion() {
		Canvas canvas = new Canvas(mask);
		Paint paint = new Paint();
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.XOR));
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(0xff);
		canvas.drawPaint(paint);
		checkRegion();
	}

	/**
	 * true runs RegionUtils.closing and false runs RegionUtils.opening on the mask in place. If
	 * either throws, checkRegion is skipped and enableMask keeps its old value.
	 */
	public void resizeRegion(boolean isExtend) throws Exception {
		if (isExtend)
			RegionUtils.closing(mask);
		else
			RegionUtils.opening(mask);
		checkRegion();
	}

	/**
	 * Blurs the mask in place through RegionUtils.blur2, then refreshes enableMask. An exception
	 * skips the refresh.
	 */
	public void blurRegion() throws Exception {
		RegionUtils.blur2(mask);
		checkRegion();
	}

	public void checkRegion() {
		enableMask = Native.enableMask(mask);
	}

	/**
	 * Returns the live mask, not a copy. A caller that draws into it should call checkRegion
	 * afterwards.
	 */
	public Bitmap getRegion() {
		return mask;
	}

	/**
	 * A null or empty path leaves the mask unchanged. alpha scales the effect: DST_OUT at alpha
	 * 128 on an opaque pixel leaves about 127.
	 */
	public void addRegion(Path path, int type, int alpha) {
		if (path == null || path.isEmpty())
			return;
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(alpha);
		// 1 removes alpha inside the path (adds to the selection). 2 adds alpha inside it (removes
		// from the selection). 3 adds alpha everywhere outside it. Any other value replaces the
		// mask with opaque everywhere except the path.
		switch (type) {
		case 1:
			Canvas canvas = new Canvas(mask);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawPath(path, paint);
			break;
		case 2:
			canvas = new Canvas(mask);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			canvas.drawPath(path, paint);
			break;
		case 3:
			canvas = new Canvas(mask);
			// DIFFERENCE leaves the full image rectangle minus the path as the clip.
			canvas.clipPath(path, Region.Op.DIFFERENCE);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
			canvas.drawPaint(paint);
			break;
		default:
			mask.eraseColor(Color.BLACK);
			canvas = new Canvas(mask);
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
			canvas.drawPath(path, paint);
			break;
		}
		checkRegion();
	}

	/**
	 * 領域クリップ
	 * 
	 * @throws Exception
	 */
	public Bitmap copySelectedArea() throws Exception {
		final Rect rect = new Rect();
		// A false result from RegionUtils.getBounds means there is no bounds to cut, and the
		// method returns null.
		if (RegionUtils.getBounds(mask, rect)) {
			// sort() makes left <= right and top <= bottom before the range checks and the width
			// and height are read.
			rect.sort();
			// Bounds that reach past the image would make the createBitmap crop below fail, so
			// they return null instead.
			if (rect.left >= 0 && rect.top >= 0 && rect.right <= width
					&& rect.bottom <= height) {
				// ok
			} else {
				return null;
			}
			int w = rect.width();
			int h = rect.height();
			if (w > 0 && h > 0) {
				try {
					// The crop is a new bitmap taken from the current layer; the layer itself is
					// not changed.
					Bitmap bitmap = Bitmap.createBitmap(
							resouces.get(mCurrentLayerIndex).data, rect.left,
							rect.top, rect.width(), rect.height());
					Paint paint = new Paint();
					paint.setAlpha(255);
					// DST_OUT with the mask shifted by -rect.left and -rect.top puts mask pixel
					// (rect.left, rect.top) on crop pixel (0, 0). Pixels where the mask is opaque
					// are erased, so only selected pixels remain.
					paint.setXfermode(new PorterDuffXfermode(
							PorterDuff.Mode.DST_OUT));
					Canvas canvas = new Canvas(bitmap);
					canvas.drawBitmap(mask, -rect.left, -rect.top, paint);
					return bitmap;
				} catch (OutOfMemoryError e) {
					// Out-of-memory is turned into a checked Exception for the caller.
					throw new Exception();
				}
			}
		}
		return null;
	}

	/**
	 * レイヤーを追加する
	 * 
	 * @param name
	 */
	public boolean addLayer(String name) {
		// The new layer is appended at the end of the list. The current index does not change and
		// the new layer is not opened. modified is set only on success.
		try {
			resouces.add(new Resouce(name, width, height, creataKey()));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		modified = true;
		return true;
	}

	public boolean addLayer(Resouce r) {
		// Rejects null or uninitialized layers. The layer's id is kept as given, with no
		// uniqueness check.
		if (r != null && r.inialized) {
			resouces.add(r);
			modified = true;
			return true;
		} else {
			return false;
		}
	}

	public boolean addLayer(int position, String name) {
		Resouce copy = null;
		try {
			// seekIndex sends an out-of-range position to the current layer. The copy gets name
			// prefixed by the source name, a fresh id, and goes to the end of the list. A failed
			// clone is printed and gives false.
			copy = resouces.get(seekIndex(position)).clone(name, creataKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (copy != null && copy.inialized) {
			resouces.add(copy);
			modified = true;
			return true;
		} else {
			return false;
		}
	}

	public boolean importLayer(String path, int type) {
		if (path == null || path.isEmpty())
			return false;
		// Named after the layer count before the add; with 3 layers the new one is "Imported
		// layer3".
		String name = "Imported layer" + getLayerCount();
		Resouce resouce;
		switch (type) {
		// Type 0 loads the file padded to the canvas size through Util.getPaddedImage.
		case 0:
			resouce = null;
			try {
				resouce = new Resouce(path, width, height, name, creataKey());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (resouce != null && resouce.inialized) {
				resouces.add(resouce);
				modified = true;
				return true;
			} else
				return false;
		// Type 1 makes a blank layer and has Util.getTiledImage fill it. The layer is kept only
		// when that call reports true.
		case 1:
			try {
				resouce = new Resouce(name, width, height, creataKey());
				if (Util.getTiledImage(path, resouce.getBitmap())) {
					resouces.add(resouce);
					modified = true;
					return true;
				} else
					return false;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		default:
			return false;
		}
	}

	/**
	 * レイヤーをマージする
	 * 
	 * @param path
	 *            新しいレイヤーの名前
	 */
	public boolean mergeLayer(String path) {
		// Needs a layer below the current one, so index 0 returns false.
		if (mCurrentLayerIndex < 1)
			return false;
		Resouce target = null;
		try {
			target = new Resouce(path, width, height, creataKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (target != null) {
			// Native.getMergedLayer combines the layer below and the current layer into the new
			// target, which is appended at the end; both source layers stay in the list. The
			// parameter named path is used as the new layer's name.
			Native.getMergedLayer(resouces.get(mCurrentLayerIndex - 1),
					resouces.get(mCurrentLayerIndex), target.getBitmap());
			resouces.add(target);
			modified = true;
		}
		return target != null;
	}

	/**
	 * 可視レイヤのみマージする
	 * 
	 * @param path
	 *            新しいレイヤーの名前
	 * @return boolean 成功したらtrue
	 */
	public boolean mergeVisibleLayer(String path) {
		Resouce target = null;
		try {
			target = new Resouce(path, width, height, creataKey());
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (target != null) {
			// Native.convert2Bitmap receives the whole layer list and writes into the new layer,
			// which is appended. The originals are left in place.
			Native.convert2Bitmap(resouces, target.getBitmap());
			resouces.add(target);
			modified = true;
		}
		return target != null;
	}

	/**
	 * 現在のレイヤーを移動する mCurrentLayerIndexを移動後の値に更新しておく
	 * 
	 * @param to
	 */
	public boolean moveCurrentLayer(int to) {
		int newPos = mCurrentLayerIndex;
		// The layer is removed first, so each target below is computed on a list one shorter.
		// Example: 5 layers, current 4, to=1: size is then 4, newPos=min(4, 5)=4, and the layer
		// returns to the end. An unknown value of to puts it back where it was.
		Resouce tmp = resouces.remove(mCurrentLayerIndex);
		switch (to) {
		case 2: // top
			newPos = resouces.size();
			break;
		case 1: // +
			newPos = Math.min(resouces.size(), mCurrentLayerIndex + 1);
			break;
		case -1: // -
			newPos = Math.max(0, mCurrentLayerIndex - 1);
			break;
		case -2: // bottom
			newPos = 0;
			break;
		}
		resouces.add(newPos, tmp);
		modified = true;
		// The index follows the moved layer. It is the same object, so it stays opened.
		mCurrentLayerIndex = newPos;
		return true;
	}

	/**
	 * 現在表示中のレイヤーを破棄する
	 */
	public boolean removeCurrentLayer() {
		// The last remaining layer cannot be removed.
		if (resouces.size() < 2)
			return false;
		int id = resouces.remove(mCurrentLayerIndex).id;
		{ // undo purge
			// Undo entries of the removed layer are dropped, because undo() finds a History's
			// layer by id and could no longer apply them.
			Iterator<Project.History> ii = mUndoList.iterator();
			while (ii.hasNext()) {
				History c = ii.next();
				if (c.id == id)
					ii.remove();
			}
		}
		mRedoList.clear();
		// When the last item was removed, the index moves to the new last layer.
		mCurrentLayerIndex = mCurrentLayerIndex >= resouces.size() ? resouces.size() - 1
				: mCurrentLayerIndex;
		modified = true;
		return true;
	}

	/**
	 * 指定したレイヤーのリストから新しいプロジェクトを作る
	 * 
	 * @param list
	 */
	public static Project newProject(int width, int height, ArrayList<Resouce> list) {
		// Builds an empty project and adds each layer. addLayer silently skips null or
		// uninitialized entries, and setCurrentLayerIndex(0) then opens the first layer, or
		// returns -1 when none was added.
		if (list == null || list.isEmpty())
			return null;
		Project project = null;
		try {
			project = new Project(width, height, 0);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (project != null) {
			for (Resouce cell : list) {
				project.addLayer(cell);
			}
			project.setCurrentLayerIndex(0);
		}
		return project;
	}
	/**
	 * 指定したイメージをルートにして新しいプロジェクトを作る
	 * 
	 * @param path
	 */
	public static Project newProject(String path, int maxSize) {
		Random r = new Random();
		Resouce resouce = null;
		try {
			// Loads the image through Util.getResizedImageFile with a random id. The project size
			// is taken from the loaded bitmap, so it follows the file and maxSize.
			resouce = new Resouce(path, r.nextInt(), maxSize);
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (resouce != null && resouce.inialized) {
			Project data = null;
			try {
				data = new Project(resouce.width, resouce.height, 0);
				data.addLayer(resouce);
				data.setCurrentLayerIndex(0);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return data;
		} else {
			return null;
		}
	}

	/**
	 * 拡大率を設定する
	 * @param scale 拡大率
	 * @param px 画面上の拡大原点
	 * @param py 画面上の拡大原点
	 */
	public float setScale(float scale, int px, int py) {
		// Clamped to [0.05, 10] by Util.limitF. The translation is left as it is and the matrix is
		// rebuilt. The clamped value is returned.
		mScale = Util.limitF(scale, 0.05f, 10f);
		mRevScale = 1.0f / mScale;

		matrix.reset();
		matrix.setTranslate(-translateX, -translateY);
		matrix.postScale(mRevScale, mRevScale);
		return mScale;
	}

	public float getScale() {
		return mScale;
	}

	public int setX(int dx, int w, int h) {
		translateX = dx;
		// checkLocale may correct both axes, not only x, so the value returned is the corrected
		// one.
		checkLocale(w, h); // 座標の境界チェック
		matrix.reset();
		matrix.setTranslate(-translateX, -translateY);
		matrix.postScale(mRevScale, mRevScale);
		return translateX;
	}

	/** @return キャンバスの現在の座標 */
	public int getX() {
		return translateX;
	}

	public int setY(int dy, int w, int h) {
		translateY = dy;
		// Same as setX: the new y goes through checkLocale before the matrix is rebuilt.
		checkLocale(w, h);
		matrix.reset();
		matrix.setTranslate(-translateX, -translateY);
		matrix.postScale(mRevScale, mRevScale);
		return translateY;
	}

	public int getY() {
		return translateY;
	}

	/** @return 座標を補正したらtrue */
	public boolean checkLocale(int w, int h) {
		// Keeps the image touching the screen centre on each axis: the left edge no further right
		// than w/2, and the right edge no further left than w/2. Example: w=800, width 1000,
		// mScale 0.5 (500 px shown): translateX 500 becomes 400; translateX -200 ends at 300 <
		// 400, so it becomes (int)(400-500+0.5) = -99.
		boolean result = false;
		// x
		if (translateX > w / 2) {
			translateX = w / 2;
			result = true;
		} else if (translateX + width * mScale < w / 2) {
			translateX = (int) (w * 0.5f - width * mScale + 0.5f);
			result = true;
		}
		// y
		if (translateY > h / 2) {
			translateY = h / 2;
			result = true;
		} else if (translateY + height * mScale < h / 2) {
			translateY = (int) (h * 0.5f - height * mScale + 0.5f);
			result = true;
		}

		return result;
	}

	public void fitLocale(int w, int h) {
		if (w <= 0 || h <= 0)
			return;
		// The smaller of the two ratios makes the whole image fit, then it is clamped and centred.
		// Example: w=1080, h=1920, image 2000x1000: scale min(0.54, 1.92)=0.54, dx=0,
		// dy=(1920-540)/2=690.
		mScale = Math.min((float) w / width, (float) h / height);
		mScale = Util.limitF(mScale, 0.05f, 10f);
		mRevScale = 1.0f / mScale;
		float dx = (w - mScale * width) * 0.5f;
		float dy = (h - mScale * height) * 0.5f;
		translateX = (int) dx;
		translateY = (int) dy;

		matrix.reset();
		matrix.setTranslate(-translateX, -translateY);
		matrix.postScale(mRevScale, mRevScale);
	}

	public int global2LocalX(float x) {
		// Same mapping as matrix. The cast truncates toward zero, so a point up to one image pixel
		// left of the origin also maps to 0: x = translateX-1 at scale 2 gives (int)(-0.5) = 0.
		return (int) ((x - translateX) * mRevScale);
	}

	public int global2LocalY(float y) {
		return (int) ((y - translateY) * mRevScale);
	}

	// -------------------------------------------------------------------
	// 画面タッチ時の処理
	// -------------------------------------------------------------------
	/** 画像修正範囲外（Undo/Redo用） */
	int[] region = new int[4];

	public boolean onTouchEvent(MotionEvent cur, Bitmap canvasBitmap, int w,
			int h, Tool tool) {
		// The caller's event is changed in place into image coordinates before the tool sees it.
		cur.transform(matrix);
		// The tool reports the changed area as [left, top, right, bottom] in image pixels. Zeroing
		// first means a tool that reports nothing leaves an empty area and no repaint.
		region[0] = region[1] = region[2] = region[3] = 0;
		tool.onTouchEvent(cur, resouces.get(mCurrentLayerIndex).getBitmap(),
				region);
		if (region[0] == region[2] || region[1] == region[3])
			return true;
		// 編集したエリアを合成
		int left = (int) (region[0] * mScale + translateX);
		int top = (int) (region[1] * mScale + translateY);
		int right = (int) (Math.ceil(region[2] * mScale) + translateX);
		int bottom = (int) (Math.ceil(region[3] * mScale) + translateY);
		// Native.drawScreen2 recomposites only that screen rectangle, and drawRegion then draws
		// the mask overlay over the same area.
		Native.drawScreen2(resouces, width, height, canvasBitmap, left, top,
				right, bottom, mScale, translateX, translateY);
		drawRegion(canvasBitmap, left, top, right, bottom);
		return true;
	}

	public int[] getSnapshot() {
		// The live pre-edit copy of the current layer, not a fresh copy. It is null while the
		// layer is not opened.
		return resouces.get(mCurrentLayerIndex).buffer;
	}

	public boolean getBounds(Rect rect, int w, int h) {
		if (rect == null)
			return false;

		// 画面外に許容する幅
		final int IBL = -1;
		int l;
		int t;
		int r;
		int b;
		// Each edge is the image edge on screen clamped to [-1, w+1] or [-1, h+1]. Example:
		// translateX -50 gives l=-1, and a right edge at 2000 on an 800-wide view gives r=801.
		l = translateX < IBL ? IBL : (translateX > w - IBL ? w - IBL
				: translateX);
		t = translateY < IBL ? IBL : (translateY > h - IBL ? h - IBL
				: translateY);
		r = (int) (translateX + width * mScale < IBL ? IBL
				: (translateX + width * mScale > w - IBL ? w - IBL
						: translateX + width * mScale));
		b = (int) (translateY + height * mScale < IBL ? IBL
				: (translateY + height * mScale > h - IBL ? h - IBL
						: translateY + height * mScale));

		rect.set(l, t, r, b);
		return true;
	}

	// -------------------------------------------------------------------

	protected static class History {
		/**
		 * A compressed rectangle of one layer's pixels, tied to that layer by id and placed at x,
		 * y with size w by h. ok becomes true only after compression succeeds. apply sets it false
		 * and drops the data, so each History can be applied at most once.
		 */
		final int w; // 履歴座標の幅
		final int h; // 履歴座標の高さ
		final int x; // x起点
		final int y; // y起点
		byte[] rawObject;
		int rawLength;
		byte[] compressedObject;
		boolean ok;
		final int id;

		public History(int id, int[] src, int cx, int cy, int left, int top,
				int right, int bottom) throws Exception {
			this.id = id;
			// With an empty rectangle the whole cx by cy layer is recorded from the origin.
			boolean hasRect = left < right && top < bottom;
			if (hasRect) {
				w = right - left;
				h = bottom - top;
				x = left;
				y = top;
			} else {
				w = cx;
				h = cy;
				x = 0;
				y = 0;
			}
			try {
				ByteBuffer bb = ByteBuffer.allocate(w * h * 4);
				IntBuffer ib = bb.asIntBuffer();
				// src is a full layer with rows of cx ints, so row j of the rectangle starts at
				// left + (top+j)*cx. Example: cx=100, left=10, top=5, w=20: row 0 copies 20 ints
				// from index 510.
				for (int j = 0; j < h; j++) {
					ib.put(src, left + (top + j) * cx, w);
				}
				rawObject = bb.array();
				// The uncompressed size is kept because apply needs it to size the output buffer
				// before decompressing.
				rawLength = rawObject.length;
				compressedObject = Util.compressByteArray(rawObject);
				rawObject = null; // GC
			} catch (java.lang.OutOfMemoryError e) {
				ok = false;
				throw new Exception();
			}
			ok = true;
		}

		/**
		 * Here src already holds exactly the w by h rectangle, as capture produces, so the whole
		 * array is stored.
		 */
		public History(int id, int[] src, int w, int h, int x, int y)
				throws Exception {
			this.id = id;
			this.w = w;
			this.h = h;
			this.x = x;
			this.y = y;
			try {
				ByteBuffer bb = ByteBuffer.allocate(src.length * 4);
				IntBuffer ib = bb.asIntBuffer();
				ib.put(src);
				rawObject = bb.array();
				rawLength = rawObject.length;
				compressedObject = Util.compressByteArray(rawObject);
				rawObject = null; // GC
			} catch (java.lang.OutOfMemoryError e) {
				ok = false;
				throw new Exception();
			}
			ok = true;
		}

		public boolean apply(Bitmap bmp, int cx, int cy) {
			if (!ok)
				return false;
			ok = false;
			// Decompresses into rawLength bytes and reads them back as ints in the same ByteBuffer
			// byte order used when writing.
			rawObject = new byte[rawLength];
			Util.decompressByteArrayToByteArray(rawObject, compressedObject);
			compressedObject = null; // GC
			ByteBuffer bb = ByteBuffer.wrap(rawObject);
			IntBuffer ib = bb.asIntBuffer();
			int[] temp = new int[ib.remaining()];
			ib.get(temp);

			rawObject = null; // GC
			compressedObject = null; // GC

			// A pixel count other than w*h would not fit the rectangle, so nothing is written.
			if (temp.length != w * h)
				return false; // error
			// Native.setPixels writes the rectangle back into bmp at x, y with row stride w.
			Native.setPixels(bmp, temp, 0, w, x, y, w, h);

			return true;
		}

		@Override
		protected void finalize() throws Throwable {
			try {
				super.finalize();
			} finally {
				rawObject = null;
				compressedObject = null;
			}
		}
	}

	public static class Resouce {
		/**
		 * Highest valid blend index. getOpAttribute and getOpName both cover 0 through 17.
		 */
		public static final int _BLEND_INDEX_MAX_ = 17;
		public final int width;
		public final int height;
		private final Bitmap data;
		public final int id;

		/**
		 * Each constructor ends by setting this true and throws on its failure paths.
		 */
		public final boolean inialized; // 初期化に成功したらtrue

		// 描画メソッド
		private String name = "Layer";
		/**
		 * Blend index 0..17, kept in range by setBlendMode. alpha below is a percentage 0..100,
		 * kept in range by setAlpha.
		 */
		private int brendmode = 0;
		private int alpha = 100;
		private boolean visibility = true;

		/**
		 * opened is true while open() holds buffer. editing is true between start() and commit() or
		 * rollback().
		 */
		private boolean opened = false;
		private boolean editing = false; // undo/reset
		/**
		 * width*height ints holding the layer as of open(), the last commit or the last undo.
		 * rollback restores from it, and commit records History from it.
		 */
		private int[] buffer; // undo/redo

		/**
		 * 保存された画像からレイヤーを複元する
		 * 
		 * @param file
		 *            project dir
		 * @param info
		 * @param cw
		 * @param ch
		 * @param id
		 * @throws Exception
		 */
		public Resouce(File file, MataInfo info, int cw, int ch, int id)
				throws Exception {
			width = cw;
			height = ch;
			this.id = id;
			// With no metadata the layer is blank. Otherwise the attributes come from info and the
			// image from dir/info.path, padded to cw by ch.
			if (info == null) {
				try {
					data = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
				} catch (OutOfMemoryError e) {
					this.inialized = false;
					throw new Exception();
				}
			} else {
				if (info.name != null)
					this.name = info.name;
				this.visibility = info.visibility;
				this.brendmode = info.blendmode;
				this.alpha = info.alpha;
				Bitmap tmpBmp;
				try {
					tmpBmp = Util.getPaddedImage(
							new File(file, info.path).getAbsolutePath(), cw, ch);
				} catch (java.lang.OutOfMemoryError e) {
					this.inialized = false;
					throw new Exception();
				}
				// An image that cannot be read gives a blank layer instead of a failure, so resume
				// still restores the other layers.
				if (tmpBmp == null) {
					try {
						data = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
					} catch (OutOfMemoryError e) {
						this.inialized = false;
						throw new Exception();
					}
				} else {
					data = tmpBmp;
					data.setHasAlpha(true);
				}
			}
			this.inialized = true;
		}

		/**
		 * 画像ファイルを読み込んでレイヤーを生成
		 * 
		 * @param path
		 *            画像ファイルのパス
		 * @throws Exception
		 */
		public Resouce(String path, int key, int size)
				throws Exception {
			this.id = key;
			try {
				// The loaded bitmap is copied into a mutable ARGB_8888 bitmap so tools can draw on
				// it, and the loaded one is recycled. The layer size is taken from the result.
				Bitmap buff = Util.getResizedImageFile(path, size);
				if (buff != null) {
					data = buff.copy(Bitmap.Config.ARGB_8888, true);
					buff.recycle();
				} else
					data = null;
			} catch (OutOfMemoryError e) {
				this.inialized = false;
				// The OutOfMemoryError is rethrown as an Error, so a caller catching only
				// Exception does not see it.
				throw e;
			}
			if (data == null) {
				this.inialized = false;
				throw new Exception();
			}
			data.setHasAlpha(true);
			width = data.getWidth();
			height = data.getHeight();

			this.inialized = true;
		}

		public Resouce(String name, int cw, int ch, int id) throws Exception {
			width = cw;
			height = ch;
			this.id = id;
			try {
				data = Bitmap.createBitmap(cw, ch, Bitmap.Config.ARGB_8888);
			} catch (OutOfMemoryError e) {
				this.inialized = false;
				throw new Exception();
			}
			if (name != null)
				this.name = name;
			this.inialized = true;
		}

		public Resouce(String file, int cw, int ch, String name, int id)
				throws Exception {
			this.id = id;
			width = cw;
			height = ch;
			if (name != null)
				this.name = name;
			try {
				// Util.getPaddedImage fits the file into cw by ch. A null result throws, while
				// out-of-memory is rethrown as an Error.
				data = Util.getPaddedImage(file, cw, ch);
			} catch (OutOfMemoryError e) {
				this.inialized = false;
				throw e;
			}
			if (data == null) {
				this.inialized = false;
				throw new Exception();
			}
			this.inialized = true;
		}

		private Resouce(String name, int blendidx, int alpha,
				boolean visibility, Bitmap data, int cw, int ch, int id)
				throws Exception {
			this.id = id;
			width = cw;
			height = ch;
			try {
				// Used only by clone. It copies the bitmap mutably so the two layers do not share
				// pixels.
				this.data = data.copy(Bitmap.Config.ARGB_8888, true);
			} catch (OutOfMemoryError e) {
				this.inialized = false;
				throw new Exception();
			}
			this.name = name;
			this.visibility = visibility;
			this.brendmode = blendidx;
			this.alpha = alpha;

			this.inialized = true;
		}

		public String getOpAttribute() {
			// Maps the blend index to an svg composite-op name. Indices 8 and 9, and any
			// out-of-range value, give svg:src-over.
			switch (brendmode) {
			case 0:
				return "svg:src-over";
			case 1:
				return "svg:multiply";
			case 2:
				return "svg:plus";
			case 3:
				return "svg:overlay";
			case 4:
				return "svg:screen";
			case 5:
				return "svg:darken";
			case 6:
				return "svg:lighten";
			case 7:
				return "svg:difference";
			case 8:
				return "svg:src-over";
			case 9:
				return "svg:src-over";
			case 10:
				return "svg:color-dodge";
			case 11:
				return "svg:color-burn";
			case 12:
				return "svg:hard-light";
			case 13:
				return "svg:soft-light";
			case 14:
				return "svg:hue";
			case 15:
				return "svg:saturation";
			case 16:
				return "svg:color";
			case 17:
				return "svg:luminosity";
			default:
				return "svg:src-over";
			}
		}

		public String getvisibilityAttribute() {
			if (visibility)
				return "visible";
			else
				return "hidden";
		}

		public Bitmap getBitmap() {
			return data;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			// A null or empty name falls back to "Layer".
			this.name = name;
			if (this.name == null || this.name.isEmpty())
				this.name = "Layer";
		}

		public int getBlendMode() {
			return brendmode;
		}

		public void setBlendMode(int idx) {
			// Out-of-range indices are ignored and leave the mode unchanged.
			if (idx < 0 || _BLEND_INDEX_MAX_ < idx)
				return;
			this.brendmode = idx;
		}

		public int getAlpha() {
			return alpha;
		}

		public void setAlpha(int alpha) {
			// Values outside 0..100 are ignored.
			if (alpha < 0 || 100 < alpha)
				return;
			this.alpha = alpha;
		}

		public boolean isVisibility() {
			return visibility;
		}

		public void setVisibility(boolean state) {
			this.visibility = state;
		}

		public Resouce clone(String prefix, int id) throws Exception {
			String newName;
			// A non-empty prefix is put in front of the old name. The new layer starts with no
			// buffer and is not opened or editing.
			if (prefix == null || prefix.isEmpty())
				newName = name;
			else
				newName = prefix + name;
			return new Resouce(newName, brendmode, alpha, visibility, data,
					width, height, id);
		}

		public boolean start() {
			// Opening captures buffer if needed. rollback then discards any unfinished edit from
			// an earlier start, which works only because editing is still its old value at that
			// point. Returns true in every case.
			if (!opened)
				open();
			rollback();
			editing = true;
			return true;
		}

		public boolean rollback() {
			if (!editing)
				return false;
			// Copies the whole saved buffer back into the bitmap, undoing everything drawn since
			// start.
			if (buffer != null) {
				Native.setPixels(data, buffer, 0, width, 0, 0, width, height);
			}
			editing = false;
			return true;
		}

		public boolean commit(LinkedList<History> undo,
				LinkedList<History> redo, Bitmap mask) {
			// Commits the whole layer as one rectangle.
			return this.commit(0, 0, width, height, undo, redo, mask);
		}

		/**
		 * Turns the pending edit into one undo step. History is built from buffer, which still
		 * holds the pixels from before start(). Only afterwards is buffer refreshed from data;
		 * swapping these steps would record the new pixels as the undo state. Returns false,
		 * leaving editing set, when nothing was started or the clipped rectangle is empty.
		 */
		public boolean commit(int left, int top, int right, int bottom,
				LinkedList<History> undo, LinkedList<History> redo, Bitmap mask) {
			if (!editing)
				return false;
			// The clipped rectangle decides what is stored. A fully out-of-range area is refused
			// and leaves editing set.
			int[] region = Project
					.clip(left, top, right, bottom, width, height);
			if (region[0] == region[2] || region[1] == region[3])
				return false;
			if (mask != null) {
				Native.copyBitmap(data, buffer, mask, left, top, right, bottom,
						0, 0);
			}
			// A new edit makes the redo steps invalid.
			if (!redo.isEmpty()) {
				redo.clear();
			}
			// Drops the oldest entries so that after addLast the list holds at most 10.
			while (undo.size() >= _MAX_HISTORY_SIZE_) {
				undo.pollFirst();
			}
			try {
				undo.addLast(new History(id, buffer, width, height, region[0],
						region[1], region[2], region[3]));
			} catch (Exception e1) {
				e1.printStackTrace();
				// If the History cannot be built for lack of memory, the oldest entries are
				// dropped one by one with a retry each time. If the list empties without success,
				// the edit stays on the layer with no undo step.
				boolean success = false;
				while (!undo.isEmpty() && !success) {
					undo.pollFirst();
					try {
						undo.addLast(new History(id, buffer, width, height,
								region[0], region[1], region[2], region[3]));
						success = true;
					} catch (Exception e2) {
						continue;
					}
				}
			}
			editing = false;
			// Refreshes only the committed rectangle of buffer from the bitmap. Offset region[0] +
			// region[1]*width with stride width addresses the same pixels in the full-size array.
			Native.getPixels(data, buffer, region[0] + region[1] * width,
					width, region[0], region[1], region[2] - region[0],
					region[3] - region[1]);

			return true;
		}

		private int[] capture(int x, int y, int w, int h) throws Exception {
			int[] pixels;
			try {
				// One int per pixel of the w by h rectangle. Out-of-memory becomes a checked
				// Exception so undo can retry.
				pixels = new int[w * h];
				Native.getPixels(data, pixels, 0, w, x, y, w, h);
			} catch (java.lang.OutOfMemoryError e) {
				throw new Exception();
			}
			return pixels;
		}

		/**
		 * 履歴にある指定バッファを適用する
		 * 
		 * @param history
		 *            適用する履歴
		 * @param undo
		 *            取り出したデータを退避する履歴
		 */
		public boolean undo(History history, LinkedList<History> undo) {
			// Serves both undo and redo. A History for another layer, or one already applied, is
			// refused.
			if (history == null || !history.ok || history.id != id)
				return false;
			// A pending edit is discarded first, so the snapshot below records committed pixels
			// only.
			if (opened)
				rollback();
			try {
				// Before applying, the current pixels of the same rectangle go onto the other list
				// as the inverse step. The same drop-oldest retry is used when memory runs out.
				undo.addLast(new History(id, capture(history.x, history.y,
						history.w, history.h), history.w, history.h, history.x,
						history.y));
			} catch (Exception e1) {
				e1.printStackTrace();
				boolean success = false;
				while (!undo.isEmpty() && !success) {
					undo.pollFirst();
					try {
						undo.addLast(new History(id, capture(history.x,
								history.y, history.w, history.h), history.w,
								history.h, history.x, history.y));
						success = true;
					} catch (Exception e2) {
						continue;
					}
				}
			}

			boolean result = history.apply(data, width, height);

			// Refreshes the matching part of buffer so a later rollback does not revert the undo.
			if (opened)
				Native.getPixels(data, buffer, history.x + history.y * width,
						width, history.x, history.y, history.w, history.h);
			return result;
		}

		public void open() {
			if (opened)
				return;
			opened = true;
			// A full-size int copy of the layer. A 2000x1000 layer needs 8,000,000 bytes. Repeated
			// calls do nothing while opened.
			buffer = new int[width * height];
			Native.getPixels(data, buffer, 0, width, 0, 0, width, height);
		}

		public void close() {
			// A pending edit is rolled back before the buffer is dropped, so closing never keeps
			// unrecorded pixels.
			if (opened && editing)
				rollback();
			buffer = null; // 参照を解放
			editing = false;
			opened = false;
		}
	}

	// -------------------------------------------------
	// 履歴
	// -------------------------------------------------

	/**
	 * 履歴にある指定バッファを適用する
	 * 
	 * @see History#apply
	 */
	public boolean undo() {
		if (mUndoList.isEmpty())
			return false;
		// Takes the newest step and applies it to the layer with the same id. Its inverse goes to
		// mRedoList. The result is true when the step applied or more undo steps remain.
		History history = mUndoList.pollLast();
		boolean result = false;
		for (int k = 0; k < resouces.size(); k++) {
			if (resouces.get(k).id == history.id) {
				result = resouces.get(k).undo(history, mRedoList);
				break;
			}
		}
		modified = true;
		return result || !mUndoList.isEmpty();
	}

	public boolean redo() {
		if (mRedoList.isEmpty())
			return false;
		// Mirror of undo: the newest redo step is applied and its inverse goes back onto
		// mUndoList.
		History history = mRedoList.pollLast();
		boolean result = false;
		for (int k = 0; k < resouces.size(); k++) {
			if (resouces.get(k).id == history.id) {
				result = resouces.get(k).undo(history, mUndoList);
				break;
			}
		}
		modified = true;
		return result || !mRedoList.isEmpty();
	}

	public void purgeHistory() {
		mRedoList.clear();
		mUndoList.clear();
	}

	public void closeAllResouces() {
		// Closing rolls back every pending edit and frees each layer's buffer.
		for (Resouce resouce : resouces)
			resouce.close();
	}

	public void deleteAllObject() {
		// History is cleared before the layers are closed and removed, so no entry is left
		// pointing at a removed layer.
		purgeHistory();
		closeAllResouces();
		resouces.clear();
	}

	// Canvas
	public boolean drawPath(Path path, int type, int color, Bitmap canvasBitmap,
			int w, int h, Tool tool) {
		region[0] = region[1] = region[2] = region[3] = 0;
		// Same flow as onTouchEvent, but the tool draws a whole path. A false result or an empty
		// area skips the repaint and is returned as is.
		boolean flag = tool.drawPath(path, type, color, resouces.get(
				mCurrentLayerIndex).getBitmap(), region);
		if (!flag || region[0] == region[2] || region[1] == region[3])
			return flag;
		// 編集したエリアを合成
		int left = (int) (region[0] * mScale + translateX);
		int top = (int) (region[1] * mScale + translateY);
		int right = (int) (Math.ceil(region[2] * mScale) + translateX);
		int bottom = (int) (Math.ceil(region[3] * mScale) + translateY);
		Native.drawScreen2(resouces, width, height, canvasBitmap, left, top,
				right, bottom, mScale, translateX, translateY);
		drawRegion(canvasBitmap, left, top, right, bottom);
		return flag;
	}

	// プラグイン用
	public void drawPlugin2(Screen.Drawer drawer) {
		// The drawer writes into the current layer's bitmap and reports the changed area in
		// region. An empty area makes commit refuse, leaving the edit pending.
		begin();
		int[] region = new int[4];
		drawer.draw(resouces.get(getCurrentLayerIndex()).getBitmap(), region);
		end2(region[0], region[1], region[2], region[3]);
	}

	/** 範囲を指定しない書き込み開始 */
	public void begin() {
		// Must come before drawing so the layer's buffer holds the pixels for commit or rollback.
		resouces.get(mCurrentLayerIndex).start();
	}

	// 範囲を取得しないで終了 Rect null
	public boolean end2() {
		// The commit result is not used and modified is set either way. The returned flag tells
		// the caller whether a selection is active.
		resouces.get(mCurrentLayerIndex).commit(mUndoList, mRedoList,
				enableMask ? mask : null);
		modified = true;
		return enableMask;
	}

	// 範囲Rect
	public boolean end2(int left, int top, int right, int bottom) {
		// Commits only the given image rectangle, clipped to the layer by commit.
		resouces.get(mCurrentLayerIndex).commit(left, top, right, bottom,
				mUndoList, mRedoList, enableMask ? mask : null);
		modified = true;
		return enableMask;
	}

	public boolean onCancel() {
		// False when no edit was pending.
		return resouces.get(mCurrentLayerIndex).rollback();
	}

	// キャンバス全体を再描画する
	public void forceUpdate(Bitmap canvasBitmap, int w, int h) {
		if (canvasBitmap == null || canvasBitmap.isRecycled())
			return;
		// Recomposites all layers into the canvas at the current view, then draws the overlay over
		// the whole w by h area.
		Native.drawScreenAll(resouces, width, height, canvasBitmap, mScale,
				translateX, translateY);
		drawRegion(canvasBitmap, 0, 0, w, h);
	}

	public Bitmap getBitmap() {
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			// Native.convert2Bitmap flattens the layer list into a new bitmap. Out-of-memory here
			// gives null, while getMergedLayers throws instead.
			Native.convert2Bitmap(resouces, bitmap);
		} catch (OutOfMemoryError e) {
			return null;
		}
		return bitmap;
	}

	public Bitmap getMergedLayers() throws Exception {
		Bitmap bitmap;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			throw new Exception();
		}
		Native.convert2Bitmap(resouces, bitmap);
		return bitmap;
	}

	public Bitmap getCurrentLayer() throws Exception {
		try {
			// A mutable copy, so the caller may change it without touching the layer.
			return resouces.get(mCurrentLayerIndex).data.copy(Bitmap.Config.ARGB_8888, true);
		} catch (OutOfMemoryError e) {
			throw new Exception();
		}
	}

	// -----------------------------------------------------
	// ディスクへ保存する
	// -----------------------------------------------------
	/**
	 * ZIP保存(png+project.xml)
	 * 
	 * @param path
	 * @param isForceOverWrite
	 */
	public boolean saveZip(Context ctx, String path, boolean isForceOverWrite) {
		if (path == null || path.isEmpty())
			return false;
		File f = new File(path);
		// An existing file is kept unless overwrite is forced. The parent directories are created
		// first.
		if (f.exists() && !isForceOverWrite)
			return false;
		if (!Util.makeDirectoryTree(f.getParentFile()))
			return false;
		boolean result = true;

		FileOutputStream out = null;
		ZipOutputStream zos = null;
		try {
			out = new FileOutputStream(f);
			zos = new ZipOutputStream(out);
			{ // ファイル名指定
				// The metadata entry comes first. Layer k is then stored as getLayerBinName(k) in
				// list order, which is the path buildMetaDate writes for it.
				zos.putNextEntry(new ZipEntry(_XMLNAME_));
				byte[] buffer = buildMetaDate();
				zos.write(buffer, 0, buffer.length);
				zos.closeEntry();
			}

			int len = resouces.size();
			for (int k = 0; k < len; k++) {
				zos.putNextEntry(new ZipEntry(getLayerBinName(k)));
				Resouce current = resouces.get(k);
				// PNG is lossless, so quality 100 only satisfies the API. One failed layer makes
				// the result false, but the others are still written.
				if (!current.getBitmap().compress(Bitmap.CompressFormat.PNG,
						100, zos))
					result = false;
				zos.closeEntry();
			}
			// Closing the zip writes its directory; the later closes in finally have no further
			// effect.
			zos.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			// After an error the zip is closed here, which releases its compressor.
			if (zos != null) {
				try {
					zos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * プロジェクトファイルを構築する
	 * 
	 * @return stream
	 */
	public byte[] buildMetaDate() {
		// Builds Project > Header(version, height, width) and a LayerList of Image elements, one
		// per layer, written as indented UTF-8 XML. Returns null when the parser or transformer
		// setup or output fails.
		DocumentBuilderFactory docBuilderFactory = null;
		DocumentBuilder docBuilder = null;
		TransformerFactory factory = null;
		Transformer transformer = null;
		Document mydocument = null;
		docBuilderFactory = DocumentBuilderFactory.newInstance();
		try {
			docBuilder = docBuilderFactory.newDocumentBuilder();
			mydocument = docBuilder.newDocument();

			// ルートエレメントを作成してドキュメントに追加
			org.w3c.dom.Element root = mydocument.createElement("Project");

			org.w3c.dom.Element meta = mydocument.createElement("Header");
			// resume does not read the version.
			meta.setAttribute("version", _XMLVERSION_);
			meta.setAttribute("height", String.valueOf(height));
			meta.setAttribute("width", String.valueOf(width));
			root.appendChild(meta);

			// layer
			org.w3c.dom.Element item = mydocument.createElement("LayerList");
			for (int k = 0; k < resouces.size(); k++) {
				Resouce current = resouces.get(k);
				org.w3c.dom.Element e_image = mydocument.createElement("Image");
				// The path pairs each Image element with the file name saveZip and pause write for
				// the same index.
				e_image.setAttribute("path", getLayerBinName(k));
				e_image.setAttribute("name", current.getName());
				e_image.setAttribute("visibility",
						String.valueOf(current.isVisibility()));
				e_image.setAttribute("alpha",
						String.valueOf(current.getAlpha()));
				e_image.setAttribute("blendmode",
						String.valueOf(current.getBlendMode()));
				item.appendChild(e_image);
			}
			root.appendChild(item);

			mydocument.appendChild(root);

			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			factory = TransformerFactory.newInstance();
			transformer = factory.newTransformer();

			// スペースを見やすく入れる
			Properties properties = new Properties();
			properties.setProperty(OutputKeys.INDENT, "yes");
			properties.setProperty(OutputKeys.METHOD, "xml");
			properties.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
			properties.setProperty(OutputKeys.VERSION, "1.0");
			properties.setProperty(OutputKeys.ENCODING, "UTF-8");
			transformer.setOutputProperties(properties);

			transformer.transform(new DOMSource(mydocument), new StreamResult(
					stream));
			byte[] result = stream.toByteArray();
			stream.close();
			return result;
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
		return null;
	}

	// -----------------------------------------------------
	// レイヤーの選択・移動・削除・統合
	// -----------------------------------------------------

	public static String getLayerBinName(int index) {
		// Index 2 gives "image_2.bin", although the content is PNG data.
		return "image_" + index + ".bin";
	}

	public int getLayerCount() {
		return resouces.size();
	}

	public int getCurrentLayerIndex() {
		return this.mCurrentLayerIndex;
	}

	public int setCurrentLayerIndex(int index) {
		if (resouces.isEmpty())
			return -1;
		// An out-of-range index keeps the current layer. The old layer is closed, rolling back any
		// pending edit, only when the index really changes. The current one is then opened, which
		// does nothing if it is already open.
		int current = this.mCurrentLayerIndex;
		if (index >= 0 && index < resouces.size())
			this.mCurrentLayerIndex = index;
		if (current != this.mCurrentLayerIndex) {
			resouces.get(current).close();
		}
		resouces.get(this.mCurrentLayerIndex).open();
		return this.mCurrentLayerIndex;
	}

	public Resouce getLayer(int index) {
		// Out-of-range indices fall back to the current layer through seekIndex.
		return resouces.get(seekIndex(index));
	}

	// -----------------------------------------------------
	// プロジェクトをディスクへ書き込む
	// -----------------------------------------------------
	/**
	 * プロジェクトディレクトリを構築する
	 * 
	 * @param dir
	 */
	public boolean pause(File dir) {
		if (dir == null)
			return false;
		// A plain file at dir is replaced by a directory, a missing one is created, and an
		// existing one is emptied with Util.deleteFile. The result is the same files as the ZIP,
		// kept loose.
		if (dir.exists() && dir.isFile()) {
			dir.delete();
			dir.mkdir();
		} else if (!dir.exists())
			dir.mkdir();
		else {
			Util.deleteFile(dir, false);
		}

		boolean result = true;
		FileOutputStream out = null;
		try {
			File f_meta = new File(dir, _XMLNAME_);
			out = new FileOutputStream(f_meta);
			byte[] buffer = buildMetaDate();
			out.write(buffer, 0, buffer.length);
			out.flush();
			out.close();

			int len = resouces.size();
			for (int k = 0; k < len; k++) {
				// Each layer stream is closed inside the loop. The close in finally repeats the
				// last one, which has no further effect on a FileOutputStream.
				out = new FileOutputStream(new File(dir, getLayerBinName(k)));
				Resouce current = resouces.get(k);
				if (!current.getBitmap().compress(Bitmap.CompressFormat.PNG,
						100, out))
					result = false;
				out.flush();
				out.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			result = false;
		} catch (IOException e) {
			e.printStackTrace();
			result = false;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * プロジェクトディレクトリを復元する
	 * 
	 * @param dir
	 */
	public static Project resume(File dir) {
		if (dir == null)
			return null;
		FileInputStream in = null;
		int w = 0;
		int h = 0;
		LinkedList<MataInfo> infoList = new LinkedList<MataInfo>();
		try {
			File xml = new File(dir, _XMLNAME_);
			in = new FileInputStream(xml);
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(in, "UTF-8");

			// Reads width and height from Header (0 when missing) and collects each Image with
			// defaults alpha 100, blend 0 and visibility false. A parse error ends reading but
			// keeps whatever was collected.
			for (int eventType = parser.next(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser
					.next()) {
				if (eventType == XmlPullParser.START_TAG
						&& "Header".equals(parser.getName())) {
					w = Util.parseInt(parser
							.getAttributeValue(null, "width"), 0);
					h = Util.parseInt(parser.getAttributeValue(null,
							"height"), 0);
				}
				if (eventType == XmlPullParser.START_TAG
						&& "Image".equals(parser.getName())) {
					String path = parser.getAttributeValue(null,
							"path");
					String name = parser.getAttributeValue(null,
							"name");
					boolean visibility = Boolean.parseBoolean(parser
							.getAttributeValue(null, "visibility"));
					int alpha = Util.parseInt(parser
							.getAttributeValue(null, "alpha"), 100);
					int idx = Util.parseInt(parser.getAttributeValue(
							null, "blendmode"), 0);
					infoList.add(new MataInfo(path, name, idx, alpha, visibility));
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e1) {
				}
			}
		}
		// 読み込めた分だけで復元する
		if (w * h <= 0 || infoList.size() == 0)
			return null;

		ArrayList<Resouce> layers = new ArrayList<Project.Resouce>();
		while (infoList.size() > 0) {
			MataInfo mi = infoList.pollFirst();
			Resouce r = null;
			try {
				// The id is the count of layers loaded so far, so ids run 0, 1, 2... even when a
				// layer is skipped. If the second of three fails, the ids are 0 and 1.
				r = new Resouce(dir, mi, w, h, layers.size());
			} catch (Exception e) {
				e.printStackTrace();
			}
			if (r != null && r.inialized) {
				layers.add(r);
			}
		}

		if (layers.size() == 0)
			return null;
		// newProject opens the first restored layer. The undo and redo lists start empty.
		return Project.newProject(w, h, layers);
	}

	// -----------------------------------------------------
	// レイヤーの属性を設定する
	// -----------------------------------------------------
	public boolean getLayerVisibility(int index) {
		// This method, and the others here that take an index, act on the current layer when the
		// index is out of range.
		return resouces.get(seekIndex(index)).isVisibility();
	}

	public void setLayerVisibility(boolean state, int index) {
		resouces.get(seekIndex(index)).setVisibility(state);
		modified = true;
	}

	public int getLayerAlpha() {
		return resouces.get(mCurrentLayerIndex).getAlpha();
	}

	public void setLayerAlpha(int value) {
		resouces.get(mCurrentLayerIndex).setAlpha(value);
		modified = true;
	}

	public int getLayerBlendMode() {
		return resouces.get(mCurrentLayerIndex).getBlendMode();
	}

	public boolean setLayerBlendMode(int value) {
		// Returns false when the value already matches, so the caller can skip a redraw.
		if (value == getLayerBlendMode())
			return false;
		resouces.get(mCurrentLayerIndex).setBlendMode(value);
		modified = true;
		return true;
	}

	public String getLayerName(int index) {
		return resouces.get(seekIndex(index)).getName();
	}

	public void setLayerName(String name, int index) {
		resouces.get(seekIndex(index)).setName(name);
		modified = true;
	}

	private int seekIndex(int index) {
		// Example: -1, or a value equal to the size, returns mCurrentLayerIndex.
		if (index >= 0 && index < resouces.size())
			return index;
		return mCurrentLayerIndex;
	}

	// -----------------------------------------------------------------
	// 静的メソッド
	// -----------------------------------------------------------------
	/**
	 * 指定したブレンドモードを実現するnameを返す
	 * 
	 * @param index
	 */
	public static final int getOpName(int index) {
		// String resource ids for the UI label of each blend index, using the same 0..17 numbering
		// as getOpAttribute. Unknown indices get the default label.
		switch (index) {
		case 0:
			return R.string.layer_blend_default;
		case 1:
			return R.string.layer_blend_multiply;
		case 2:
			return R.string.layer_blend_add;
		case 3:
			return R.string.layer_blend_overlay;
		case 4:
			return R.string.layer_blend_screen;
		case 5:
			return R.string.layer_blend_darken;
		case 6:
			return R.string.layer_blend_lighten;
		case 7:
			return R.string.layer_blend_difference;
		case 8:
			return R.string.layer_blend_exclusion;
		case 9:
			return R.string.layer_blend_sub;
		case 10:
			return R.string.layer_color_dodge;
		case 11:
			return R.string.layer_color_burn;
		case 12:
			return R.string.layer_hard_light;
		case 13:
			return R.string.layer_soft_light;
		case 14:
			return R.string.layer_hue;
		case 15:
			return R.string.layer_saturation;
		case 16:
			return R.string.layer_color;
		case 17:
			return R.string.layer_luminosity;
		default:
			return R.string.layer_blend_default;
		}
	}
	
	/** ファイルに保存されたProject情報 */
	public static class MataInfo {
		/**
		 * Attributes of one Image element from project.xml. name stays null when the attribute is
		 * absent, and the Resouce constructor then keeps "Layer".
		 */
		private String name = "Layer";
		private String path;
		private boolean visibility;
		private int blendmode;
		private int alpha;

		public MataInfo(String path, String name, int blend, int alpha,
				boolean visibility) {
			this.name = name;
			this.path = path;
			this.visibility = visibility;
			// Out-of-range blend becomes 0 and alpha is clamped to 0..100, so blend 20 gives 0 and
			// alpha 150 gives 100.
			this.blendmode = blend < 0 || blend > Resouce._BLEND_INDEX_MAX_ ? 0
					: blend;
			if (alpha < 0) {
				this.alpha = 0;
			} else if (alpha > 100) {
				this.alpha = 100;
			} else {
				this.alpha = alpha;
			}
		}
	}
}
