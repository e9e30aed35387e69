/*
 * Computes, on a background thread, the Region of pixels connected to a seed point whose colour
 * matches the seed's colour under a chosen comparison, using a scanline flood fill. The
 * constructor copies the bitmap's pixels and the seed colour and pushes the seed onto a stack.
 * doInBackground pops seeds, widens each into a horizontal run, adds that run (grown by the
 * expansion amount) to the Region and marks it in filled, and scanLine pushes one seed per
 * matching run on the rows above and below. A progress dialog is shown while it runs, and
 * onPostExecute or onCancelled reports to the listener, dismisses the dialog and drops the pixel
 * buffers.
 */
package asynctask;

import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Region;
import android.os.AsyncTask;
import android.widget.Toast;

import dialogfragment.ProgressDialogFragment;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;

import jp.gr.java_conf.syou.raviolipaint2.MainActivity;

public class AsyncClosedRegion extends AsyncTask<Void, Integer, Region> {
	private final WeakReference<MainActivity> parent;
	private ProgressDialogFragment d_fragment;

	/**
	 * Set only after every buffer is allocated. It stays false when the bitmap is null or
	 * recycled, the seed lies outside it, or allocation runs out of memory; doInBackground then
	 * returns null and onPostExecute reports cancelRegion.
	 */
	private boolean initialized = false;

	/**
	 * Number of pixels each run is grown by; negative values are clamped to 0 in doInBackground.
	 */
	private int expansion = 0;

	/**
	 * LIFO stack of seed points; apart from the initial seed, each is the rightmost pixel of a
	 * matching run found by scanLine.
	 */
	private ArrayList<Point> buffer;
	private int width, height;
	private int color;
	/**
	 * One flag per pixel, indexed y * width + x, set for every pixel already covered by a run so
	 * repeated seeds are skipped.
	 */
	private boolean filled[];
	private int[] pixels;

	private int leftX, rightX;
	private Point point;

	/**
	 * Reciprocal of 255, scaling one 0–255 channel into 0..1; the sum constant below is the
	 * reciprocal of 3 × 255, for the sum of three channels.
	 */
	private static final double INV_CHANNEL_MAX = 0.00392156862745098;
	private static final double INV_CHANNEL_SUM_MAX = 0.00130718954248366;

	private AsyncClosedRegionListener listener = null;

	private double threshold;

	// 選択比較モード
	private int mode;
	private boolean mSelectAlpha;

	// コンストラクタ
	// モード引数でモードを選択する:-1は完全一致、0は輝度差比較、1は平均値の差
	public AsyncClosedRegion(MainActivity activity, Bitmap src, int x, int y,
			double threshold, int mode, boolean mSelectAlpha, int expansion) {
		this.parent = new WeakReference<MainActivity>(activity);
		if (src == null || src.isRecycled()) {
			return;
		}
		this.width = src.getWidth();
		this.height = src.getHeight();

		if (x < 0 || y < 0 || x >= width || y >= height) {
			// 領域外である
			return;
		}
		try {
			// Both arrays hold width × height entries, so a very large bitmap may throw
			// OutOfMemoryError here, which is caught below.
			this.filled = new boolean[width * height];
			pixels = new int[width * height];
			src.getPixels(pixels, 0, width, 0, 0, width, height);
			// Reference colour every pixel is compared against; it is read once, so matching does
			// not drift as the fill spreads.
			this.color = src.getPixel(x, y);
			this.threshold = threshold;

			this.buffer = new ArrayList<Point>();
			buffer.add(new Point(x, y));
			this.mode = mode;
			this.mSelectAlpha = mSelectAlpha;
			this.expansion = expansion;
		} catch (OutOfMemoryError e) {
			initialized = false;
			return;
		}
		initialized = true;
	}

	/**
	 * リスナを設定する
	 * 
	 * @param l
	 *            リスナ
	 */
	public void setListener(AsyncClosedRegionListener l) {
		this.listener = l;
	}

	/**
	 * 登録されたリスナを解除する
	 */
	public void removeListener() {
		this.listener = null;
	}

	@Override
	protected void onPreExecute() {
		if (parent == null) {
			return;
		}
		MainActivity activity = parent.get();
		if (activity == null) {
			return;
		}
		this.d_fragment = ProgressDialogFragment
				.newInstance(new ProgressDialogFragment.CancelListener() {

					@Override
					public void canceled(DialogInterface dialog) {
						// cancel(true) makes the pop loop in doInBackground stop at its next
						// isCancelled check; onCancelled then reports cancelRegion and dismisses
						// this dialog.
						AsyncClosedRegion.this.cancel(true);
						initialized = false;
						final MainActivity a = parent.get();
						if (a != null) {
							Toast.makeText(a, android.R.string.cancel,
									Toast.LENGTH_SHORT).show();
						}
					}

				});
		this.d_fragment.show(activity.getFragmentManager(), "progress");
	}

	@Override
	protected Region doInBackground(Void... params) {
		// 初期化に失敗していたら処理しない
		if (!initialized) {
			return null;
		}

		Region region = new Region();
		// With expansion 2 a run on row y covers [leftX-2, rightX+3), rows y±1 are widened by 1
		// and rows y±2 by 0, giving diamond-shaped growth; these rectangles are not clipped to the
		// bitmap.
		this.expansion = Math.max(0, expansion);

		// スタックが残っていれば処理
		while (buffer.size() > 0 && !this.isCancelled()) {
			// Popping from the end makes the list a stack; the same seed can be pushed more than
			// once, so the filled check below discards repeats.
			point = buffer.remove(buffer.size() - 1);

			// 既に塗っている場所ならばスキップ
			if (filled[point.y * width + point.x]) {
				continue;
			}

			// 横方向に見て同色のピクセルが連続している場所を見つける
			// 左右の端を見つける
			leftX = point.x;
			rightX = point.x;

			// Extends the run left and right along the row while pixels match; the run may reach
			// past the span of the row that seeded it.
			while (leftX - 1 >= 0
					&& compareColor(pixels[point.y * width + leftX - 1], color,
							threshold, mode, mSelectAlpha)) {
				--leftX;
			}
			while (rightX + 1 < width
					&& compareColor(pixels[point.y * width + rightX + 1], color,
							threshold, mode, mSelectAlpha)) {
				++rightX;
			}
			region.op(leftX - expansion, point.y, rightX + 1 + expansion,
					point.y + 1, Region.Op.UNION);
			for (int i = 1; i <= expansion; i++) {
				int spread = expansion - i;
				region.op(leftX - spread, point.y - i, rightX + 1 + spread,
						point.y + 1 - i, Region.Op.UNION);
				region.op(leftX - spread, point.y + i, rightX + 1 + spread,
						point.y + 1 + i, Region.Op.UNION);
			}

			// 始点の左端から終点の右端を塗る
			Arrays.fill(filled, point.y * width + leftX, point.y * width + rightX
					+ 1, true);

			// 下方向のスキャン
			if (point.y + 1 < height) {
				// Only rows inside the bitmap are scanned, and only across leftX..rightX; matching
				// pixels beyond that span are reached when the popped seed's run is widened.
				scanLine(leftX, rightX, point.y + 1);
			}
			// 上方向のスキャン
			if (point.y - 1 >= 0) {
				scanLine(leftX, rightX, point.y - 1);
			}
		}
		return region;
	}

	/**
	 * 指定した行の指定した端から端までを見て、同色のピクセルのグループの右端を取得しstackに登録する
	 * 
	 * @param start
	 *            ｘ方向開始位置
	 * @param stop
	 *            ｘ方向終了位置
	 * @param y
	 *            走査を行う高さ
	 */
	private void scanLine(int start, int stop, int y) {
		// Example: start 3, stop 8, matches at 4–5 and 7–9. The first pass skips 3, walks 4–5 and
		// pushes 5; the second skips 6, walks 7–8 (bounded by stop) and pushes 8, and popping (8,
		// y) later widens that run to 9.
		int pos = start;
		while (pos <= stop) {
			// 色が違っていれば進める
			while (pos <= stop
					&& !compareColor(pixels[width * y + pos], color, threshold,
							mode, mSelectAlpha)) {
				pos++;
			}
			if (stop < pos) {
				// 指定した端まで到達し、見つからなかった
				break;
			}
			// 色が同じならば進める
			while (pos <= stop
					&& compareColor(pixels[width * y + pos], color, threshold,
							mode, mSelectAlpha)) {
				pos++;
			}
			// posは同じ色のグループの次のピクセル=>1引いてグループの右端=>bufferに追加
			buffer.add(new Point(pos - 1, y));
		}
	}

	@Override
	protected void onCancelled() {
		if (listener != null) {
			listener.cancelRegion();
		}
		// Clearing the listener and buffers releases the pixel copies once the task ends;
		// onPostExecute does the same clean-up.
		listener = null;
		if (d_fragment != null) {
			d_fragment.dismissDialog();
		}
		d_fragment = null;
		buffer = null;
		point = null;
		filled = null;
		pixels = null;
	}

	/*
	 * (非 Javadoc)
	 * 
	 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
	 */
	@Override
	protected void onPostExecute(Region region) {
		if (listener != null) {
			// 初期化に成功していれば完了した時点で領域を渡す
			if (!this.isCancelled() && initialized) {
				listener.completeRegion(region);
			} else {
				listener.cancelRegion();
			}
		}
		listener = null;
		if (d_fragment != null) {
			d_fragment.dismissDialog();
		}
		d_fragment = null;
		buffer = null;
		point = null;
		filled = null;
		pixels = null;
	}

	/**
	 * 色を比較する
	 * 
	 * @param target
	 *            比較される方の色
	 * @param src
	 *            比較する方の色
	 * @param th
	 *            比較の閾値
	 * @param mode
	 *            比較モード
	 */
	private boolean compareColor(int target, int src, double th, int mode,
			boolean mSelectAlpha) {
		boolean selectFlag;
		double alphaValue;
		double dif = 1.0;
		// Mode -1 returns at once: with alpha selected the whole ARGB int must match, otherwise
		// only red, green and blue. Modes 0 and 1 give a difference in 0..1; any other mode leaves
		// dif at 1.0, so only a threshold of at least 1 matches.
		switch (mode) {
		case -1:
			if (mSelectAlpha) {
				return target == src;
			} else {
				return Color.red(src) == Color.red(target)
						&& Color.green(src) == Color.green(target)
						&& Color.blue(src) == Color.blue(target);
			}
		case 0:
			dif = Math.abs(luminance(target) - luminance(src));
			break;
		case 1:
			dif = Math.abs(channelMean(target) - channelMean(src));
			break;
		}
		if (mSelectAlpha) {
			// With alpha selected the larger of the colour and alpha differences must be within
			// th: alpha 255 against 128 gives 127/255 ≈ 0.498, so th 0.4 rejects the pixel even
			// when the colours are equal.
			alphaValue = Math.abs((Color.alpha(target) - Color.alpha(src))
					* INV_CHANNEL_MAX);
			selectFlag = Math.max(dif, alphaValue) <= th;
		} else {
			selectFlag = dif <= th;
		}
		return selectFlag;
	}

	/**
	 * 輝度を計算する
	 * 
	 * @param target
	 *            輝度を知る対象色
	 * @return 輝度
	 */
	private double luminance(int target) {
		// Weighted sum scaled to 0..1: pure red gives 0.3 × 255 / 255 = 0.3 and white gives 1.0,
		// so black against white differs by 1.0 in mode 0.
		return (0.3 * Color.red(target) + 0.59 * Color.green(target) + 0.11 * Color
				.blue(target)) * INV_CHANNEL_MAX;
	}

	/**
	 * 各チャンネルの数値の平均を取る
	 * 
	 * @param target
	 *            平均値を知る対象色
	 * @return 平均値
	 */
	private double channelMean(int target) {
		// Mean of the three channels in 0..1: pure red gives (255 + 0 + 0) / 765 ≈ 0.333.
		return (Color.red(target) + Color.green(target) + Color.blue(target))
				* INV_CHANNEL_SUM_MAX;
	}
}
