/*
 * Implements a spot brush that stamps dabs along a touch path into a bitmap through native
 * routines. Freehand strokes are drawn while the finger moves, and line, rectangle and oval shapes
 * are drawn once when the finger lifts. The constructor restores settings from a string map, which
 * getConfig writes back with the same keys, and may load a byte-map tip from an asset or an
 * external path. onTouchEvent feeds a growing Path to Native.SpotPath2 or Native.SrSpotPath and
 * widens the dirty bounds it reports to the manager between begin and end. getPanel's listeners
 * write straight into the fields the drawing code reads, and the shared cancelled flag makes touch
 * handling ignore events until the next touch-down.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.app.FragmentManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import dialogfragment.ExternalMapSelectDialogFragment;
import dialogfragment.MapSelectDialogFragment;

import java.util.HashMap;

import util.ByteMapLoader;
import util.Native;

/**
 * Serves as its own listener for the panel's seek bars, check boxes and tip selection dialogs, so
 * every setting change lands directly in the fields below.
 */
public class ToolSpot2 extends Tool implements CustomSeekbar.OnCustomSeekBarChangeListener,
		CompoundButton.OnCheckedChangeListener, Tool.OnExpandedByteMapSelectedListener {
	private int rx1, rx2, ry1, ry2;// 描画更新範囲の四辺
	private float cx;// 現在位置座標
	private float cy;
	private float ox;// hint計算済み最終位置
	private float oy;
	private int radius = 3;// 描画半径
	/**
	 * Path length at which the next freehand native call starts. It is 0.5 at touch-down, is
	 * replaced by each native call's return value, and is reset to 0 on lift.
	 */
	private float clength = 0.0f;
	private int interval = 50;// 描画間隔
	private int press_max = 100;// 筆圧最大サイズ
	private int press_min = 0;// 筆圧最小サイズ
	/**
	 * maxP and minP are press_max and press_min as fractions (100 becomes 1.0), and are recomputed
	 * on every freehand event.
	 */
	private float maxP = 1.0f;
	private float minP = 0.0f;
	/**
	 * p is the normalized pressure of the current event and op is the one from the previous drawn
	 * event; both go to the native call, previous first.
	 */
	private float p;
	private float op;
	private int alpha = 50;// アルファ
	private int softness = 0;// 柔らかさ
	private int style = 0;// パスの形状
	private int blendmode = 0;
	private int press_gamma = 100;
	private boolean smoothing = true;
	private int jitterRadius = 0;// 揺らぎ半径
	private int minRadius = 0;// 最小半径
	private int jitterAlpha = 0;// アルファ揺らぎ
	private int minAlpha = 0;// 最小アルファ
	private int rotate = 0;// 回転
	private int jitterRotate = 0;// 回転ジッタ
	private int jitter = 0;// 位置ジッタ
	private int flattening = 0;// 平坦化率
	private Path path = new Path();
	private PathMeasure measure = new PathMeasure();
	private boolean lockRotate = false;// 回転方向同期フラグ
	private boolean incremental = true;// インクリメント処理
	/**
	 * Only decides whether tip is passed to the native calls; when false, null is passed, but the
	 * loaded tip stays in memory.
	 */
	private boolean useByteTip = false;
	/**
	 * Tip dimensions stay 0 when no tip was loaded.
	 */
	private int tipWidth = 0;
	private int tipHeight = 0;
	private byte[] tip = null;
	/**
	 * Section expansion flags for the settings panel, persisted through getConfig so the panel
	 * reopens the same way.
	 */
	private boolean viewStateCore = true;
	private boolean viewStateJitter = false;
	private boolean viewStateTip = false;
	private boolean viewStateOpt = false;
	/**
	 * Lengths, in path units, of the pressure ramps drawPath applies at the start and end when a
	 * stroke is redrawn on lift (range 0..500).
	 */
	private int simulatePressureStart = 100;
	private int simulatePressureEnd = 100;
	private boolean simulatePressure = false;
	/**
	 * After the constructor or onItemSelected, at most one of these two paths is non-null, and it
	 * names the source of the current tip.
	 */
	private String externalTipPath;
	private String internalTipPath;

	public ToolSpot2(MainActivity.ToolManager manager, String uuid, HashMap<String, String> arg, int icon) {
		super(manager, uuid);
		// A non-empty map restores saved settings; otherwise icon picks one of four presets. The
		// icon also changes the restore defaults, e.g. icon 1 defaults radius to 2 and jitter to
		// 20.
		if (arg != null && !arg.isEmpty()) {
			radius = Util.limitString(arg.get("radius"), icon == 1 ? 2 : 3, 1, 50);
			minRadius = Util.limitString(arg.get("min_radius"), icon == 0 ? 0 : 100, 0, 100);
			interval = Util.limitString(arg.get("interval"), 50, 1, 400);
			press_max = Util.limitString(arg.get("press_max"), 100, 0, 100);
			press_min = Util.limitString(arg.get("press_min"), 0, 0, 100);
			press_gamma = Util.limitString(arg.get("press_gamma"), 100, 17, 400);
			// Icon 2 defaults to the eraser blend mode when the map lacks blend_mode.
			blendmode = Util.limitString(arg.get("blend_mode"), icon == 2 ? BRENDMODE_ERASER : BRENDMODE_DEFAULT, 0, 2);
			alpha = Util.limitString(arg.get("alpha"), icon == 3 ? 50 : 100, 1, 100);
			minAlpha = Util.limitString(arg.get("min_alpha"), 0, 0, 100);
			softness = Util.limitString(arg.get("softness"), icon == 3 ? 2 : 0, 0, 3);

			style = Util.limitString(arg.get("path_style"), 0, 0, 3);
			jitter = Util.limitString(arg.get("jitter"), icon == 1 ? 20 : 0, 0, 50);
			jitterRadius = Util.limitString(arg.get("jitter_radius"), 0, 0, 100);
			jitterAlpha = Util.limitString(arg.get("jitter_alpha"), 0, 0, 100);
			jitterRotate = Util.limitString(arg.get("jitter_rotate"), 0, 0, 180);
			minRadius = Util.limitString(arg.get("min_radius"), icon == 0 ? 0 : 100, 0, 100);
			minAlpha = Util.limitString(arg.get("min_alpha"), 0, 0, 100);
			rotate = Util.limitString(arg.get("rotate"), 0, 0, 360);
			flattening = Util.limitString(arg.get("flattening"), 0, 0, 99);
			lockRotate = Boolean.valueOf(arg.get("lock_rotate"));
			smoothing = Boolean.valueOf(arg.get("smoothing"));
			viewStateCore = Boolean.valueOf(arg.get("viewstate_core"));
			viewStateJitter = Boolean.valueOf(arg.get("viewstate_jitter"));
			viewStateTip = Boolean.valueOf(arg.get("viewstate_tip"));
			viewStateOpt = Boolean.valueOf(arg.get("viewstate_opt"));
			useByteTip = Boolean.valueOf(arg.get("use_byte_tip"));
			// incremental keeps its field value of true unless the key is present, unlike the
			// other booleans, which become false when absent.
			if (arg.containsKey("incremental")) {
				incremental = Boolean.valueOf(arg.get("incremental"));
			}
			simulatePressureStart = Util.limitString(arg.get("simulate_start"), 100, 0, 500);
			simulatePressureEnd = Util.limitString(arg.get("simulate_end"), 100, 0, 500);
			simulatePressure = Boolean.valueOf(arg.get("simulate_pressure"));

			// width and height remain 0 unless one of the loaders below returns a map.
			int width = 0;
			int height = 0;
			tip = null;
			externalTipPath = arg.get("external_tip_path");
			internalTipPath = arg.get("internal_tip_path");
			ByteMapLoader.ByteMap bm = null;
			// The asset path is tried first; when it loads, the external path is dropped so the
			// saved config points to one source only.
			if (internalTipPath != null) {
				bm = ByteMapLoader.createByteMapFromAsset(manager.getMainActivity(), internalTipPath);
				// A failed asset load clears its path so getConfig will not save it again.
				if (bm == null) {
					internalTipPath = null;
				} else {
					externalTipPath = null;
				}
			}
			// The external path is tried only when no asset tip was loaded, so an asset tip takes
			// precedence.
			if (bm == null && externalTipPath != null) {
				bm = ByteMapLoader.createByteMap(externalTipPath, 100);
				if (bm == null) {
					externalTipPath = null;
				}
			}
			if (bm != null) {
				tip = bm.getMap();
				width = bm.width;
				height = bm.height;
			}
			tipWidth = width;
			tipHeight = height;
		} else {
			// Preset branch: fields not set here keep their declaration values, e.g. radius stays
			// 3 except for icon 1.
			switch (icon) {
			case 1:
				blendmode = BRENDMODE_DEFAULT;
				radius = 2;
				minRadius = 50;
				jitter = 20;
				alpha = 100;
				softness = 0;
				break;
			case 2:
				blendmode = BRENDMODE_ERASER;
				minRadius = 100;
				alpha = 100;
				softness = 0;
				break;
			case 3:
				blendmode = BRENDMODE_DEFAULT;
				minRadius = 100;
				alpha = 50;
				softness = 2;
				break;
			default:
				blendmode = BRENDMODE_DEFAULT;
				alpha = 100;
				softness = 0;
				break;
			}
		}
	}

	/**
	 * Handles freehand style by drawing incrementally on every move, and the shape styles by
	 * rebuilding a preview path and drawing only on lift. Always returns true, so every event in
	 * the gesture keeps arriving.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event, Bitmap bitmap, int[] dirtyRect) {
		// 現在位置を保存
		cx = event.getX();
		// cx and cy are updated before the cancelled check, so the brush outline from getFeedBack
		// follows the finger even after a stroke ends.
		cy = event.getY();
		// Touch-down is the only event that clears cancelled, so after a lift or cancel() every
		// event is ignored until the next touch-down.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			cancelled = false;
			path.reset();
		} else if (cancelled) {
			return true;
		}
		// The default branch covers every style other than the three shape constants, which
		// includes freehand style 0.
		switch (style) {
		default:
			int frameLen = event.getHistorySize();
			maxP = press_max * 0.01f;
			minP = press_min * 0.01f;
			// 現在の筆圧を補正し、得られたサイズの割合を求める
			if (maxP - minP > 0) {
				// Example with press_min 0, press_max 100, press_gamma 200 and pressure 0.5:
				// clamped p is 0.5, normalized it stays 0.5, and 0.5 to the power 2.0 gives 0.25.
				// When press_max is not above press_min, full pressure is used.
				p = Util.limitF(event.getPressure(), minP, maxP);
				p = (p - minP) / (maxP - minP);
				p = (float) Math.pow(p, press_gamma * 0.01);
			} else {
				p = 1;
			}
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// manager.begin() here pairs with manager.end() or manager.cancel() on lift.
				manager.begin();
				path.reset();
				path.moveTo(cx, cy);
				clength = 0.5f;
				// Dirty bounds start as the touch point and are widened by every move.
				rx1 = rx2 = (int) cx;
				ry1 = ry2 = (int) cy;
				ox = cx;
				oy = cy;
				op = p;
				break;
			case MotionEvent.ACTION_UP:
				// Setting cancelled ends the stroke, so later events before the next touch-down
				// return early.
				clength = 0;
				cancelled = true;
				if (simulatePressure) {
					// With simulated pressure, the manager is told to cancel, and the path is then
					// redrawn by drawPath with tapered ends. drawPath calls begin and end itself
					// and resets rx1..ry2, so the live bounds are saved first. They are then
					// merged into dirtyRect so the caller refreshes both the area drawn during the
					// move and the area drawn by the redraw.
					manager.cancel();
					int liveRx1 = rx1;
					int liveRx2 = rx2;
					int liveRy1 = ry1;
					int liveRy2 = ry2;
					drawPath(path, simulatePressureStart, simulatePressureEnd, bitmap, dirtyRect);
					dirtyRect[0] = Math.min(dirtyRect[0], liveRx1);
					dirtyRect[1] = Math.min(dirtyRect[1], liveRy1);
					dirtyRect[2] = Math.max(dirtyRect[2], liveRx2);
					dirtyRect[3] = Math.max(dirtyRect[3], liveRy2);
				} else {
					manager.end(rx1, ry1, rx2, ry2);
				}

				break;
			case MotionEvent.ACTION_MOVE:
				if (smoothing) {
					// The previous point is the control point and the midpoint to the current
					// point is the end, so the curve runs through segment midpoints and stays half
					// a segment behind the finger.
					path.quadTo(ox, oy, (ox + cx) * 0.5f, (oy + cy) * 0.5f);
				} else {
					// Without smoothing, the batched historical points are added as straight
					// segments so fast moves keep every sample.
					for (int i = 0; i < frameLen; i++) {
						path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
					}
					path.lineTo(cx, cy);
				}
				// The measure covers the whole stroke so far; the native call is given clength as
				// the offset to resume from, so earlier parts are not redrawn.
				measure.setPath(path, false);
				if (incremental) {
					// Percent settings are scaled to fractions (interval 50 becomes 0.5) and
					// degrees to radians. The returned length becomes clength for the next move,
					// and dirtyRect is read back as this call's bounds.
					clength = Native.SpotPath2(bitmap, measure, clength, op, p, jitter, radius, minRadius * 0.01,
							jitterRadius * 0.01, alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01, Util
									.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate), lockRotate, interval * 0.01,
							blendmode, manager.getColor(), softness, useByteTip ? tip : null, tipWidth, tipHeight,
							flattening * 0.01, dirtyRect);
				} else {
					// Same arguments as SpotPath2, plus the manager's snapshot.
					clength = Native.SrSpotPath(bitmap, measure, clength, op, p, jitter, radius, minRadius * 0.01,
							jitterRadius * 0.01, alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01, Util
									.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate), lockRotate, interval * 0.01,
							blendmode, manager.getColor(), softness, useByteTip ? tip : null, tipWidth, tipHeight,
							flattening * 0.01, dirtyRect, manager.getSnapshot());
				}
				// A rectangle with zero width or height is skipped so an empty result does not
				// pull the stroke bounds toward its corner.
				if (dirtyRect[0] != dirtyRect[2] && dirtyRect[1] != dirtyRect[3]) {
					rx1 = Math.min(rx1, dirtyRect[0]);
					ry1 = Math.min(ry1, dirtyRect[1]);
					rx2 = Math.max(rx2, dirtyRect[2]);
					ry2 = Math.max(ry2, dirtyRect[3]);
				}
				// The current point and pressure become the previous ones for the next quadratic
				// segment and the next native call.
				ox = cx;
				oy = cy;
				op = p;
				break;
			default:
				break;
			}
			break;
		case PATH_STYLE_LINE:
		case PATH_STYLE_RECT:
		case PATH_STYLE_OVAL:
			// On touch-down, shape styles only record the anchor corner; nothing is drawn and
			// manager.begin() is not called yet.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				ox = cx;
				oy = cy;
				break;
			}
			// dirtyRect is seeded with the current point before the shape is drawn.
			dirtyRect[0] = (int) cx;
			dirtyRect[1] = (int) cy;
			dirtyRect[2] = (int) cx;
			dirtyRect[3] = (int) cy;
			// Pathの取得
			getPath(path, ox, oy, cx, cy, style);
			// Only lift commits the shape. An empty path, e.g. a tap with no movement for some
			// shapes, draws nothing and never calls begin or end.
			if (event.getAction() == MotionEvent.ACTION_UP && !path.isEmpty()) {
				manager.begin();
				measure.setPath(path, false);
				// The line style ramps pressure from press_min to press_max along the shape.
				// Rectangle and oval draw at full pressure throughout.
				float start = style == PATH_STYLE_LINE ? press_min * 0.01f : 1;
				float end = style == PATH_STYLE_LINE ? press_max * 0.01f : 1;
				if (incremental) {
					// The start offset is 0 because the whole shape is drawn in one pass, and the
					// start and end pressures come from the ramp chosen above.
					Native.SpotPath2(bitmap, measure, 0, start, end, jitter, radius, minRadius * 0.01, jitterRadius
							* 0.01, alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01, Util.Angle2Radian(rotate), Util
							.Angle2Radian(jitterRotate), lockRotate, interval * 0.01, blendmode, manager.getColor(),
							softness, useByteTip ? tip : null, tipWidth, tipHeight, flattening * 0.01, dirtyRect);
				} else {
					Native.SrSpotPath(bitmap, measure, 0, start, end, jitter, radius, minRadius * 0.01, jitterRadius
							* 0.01, alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01, Util.Angle2Radian(rotate), Util
							.Angle2Radian(jitterRotate), lockRotate, interval * 0.01, blendmode, manager.getColor(),
							softness, useByteTip ? tip : null, tipWidth, tipHeight, flattening * 0.01, dirtyRect,
							manager.getSnapshot());
				}
				// The shape's bounds come only from the native call's output rather than being
				// merged with earlier values.
				rx1 = dirtyRect[0];
				ry1 = dirtyRect[1];
				rx2 = dirtyRect[2];
				ry2 = dirtyRect[3];
				cancelled = true;
				manager.end(rx1, ry1, rx2, ry2);
			}
			break;
		}
		return true;
	}

	/**
	 * Redraws a whole path in up to three pieces: pressure rising 0 to 1 over the first begin
	 * units, constant 1 across the middle, and falling 1 to 0 over the last end units. It returns
	 * false without calling manager.begin() for a null or empty path; otherwise it reports the
	 * union of the drawn bounds in dst and through manager.end().
	 */
	@Override
	public boolean drawPath(Path path, int begin, int end, Bitmap bitmap, int[] dst) {
		// パスが無い場合は処理を行わない
		if (path == null || path.isEmpty()) {
			return false;
		}
		manager.begin();
		// Clearing the measure before setting it makes the length come from this path even if the
		// same Path object was measured before.
		measure.setPath(null, false);
		measure.setPath(path, false);
		float len = measure.getLength();
		// 描画開始、終了位置の調整
		float b = Util.limitF(begin, 0, len);
		float e = Util.limitF(end, 0, len);
		float middleLen;
		// When the two ramps together are at least as long as the path, they are scaled to share
		// it and the middle is dropped. For len 150, begin 100 and end 100, b becomes 75, e
		// becomes 75 and middleLen is 0. For len 300 with the same ramps, middleLen is 100.
		if (b + e >= len) {
			if (b + e > 0) {
				b = b / (b + e) * len;
				e = len - b;
			} else {
				// Reached only when b and e are both 0 while their sum is at least len, so len is
				// 0 and b becomes 0.
				b = len - e;
			}
			middleLen = 0;
		} else {
			middleLen = len - b - e;
		}
		// Bounds are zeroed and first marks that no piece has written them yet; if no piece draws,
		// 0,0,0,0 is reported.
		rx1 = ry1 = rx2 = ry2 = 0;
		boolean first = true;
		// fromLen: 直前の区間の長さ、toLen: 直前の描画が返した長さ
		float fromLen = 0;
		float toLen = 0;
		Path segPath = new Path();
		// 始点から描画開始位置まで
		if (b > 0 && measure.getSegment(0, b, segPath, true)) {
			PathMeasure measureBegin = new PathMeasure();
			measureBegin.setPath(segPath, false);
			if (incremental) {
				toLen = Native.SpotPath2(bitmap, measureBegin, 0, 0, 1, jitter, radius, minRadius * 0.01, jitterRadius
						* 0.01, alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01, Util.Angle2Radian(rotate), Util
						.Angle2Radian(jitterRotate), lockRotate, interval * 0.01, blendmode, manager.getColor(),
						softness, useByteTip ? tip : null, tipWidth, tipHeight, flattening * 0.01, dst);
			} else {
				toLen = Native.SrSpotPath(bitmap, measureBegin, 0, 0, 1, jitter, radius, minRadius * 0.01, jitterRadius
						* 0.01, alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01, Util.Angle2Radian(rotate), Util
						.Angle2Radian(jitterRotate), lockRotate, interval * 0.01, blendmode, manager.getColor(),
						softness, useByteTip ? tip : null, tipWidth, tipHeight, flattening * 0.01, dst,
						manager.getSnapshot());
			}
			rx1 = dst[0];
			ry1 = dst[1];
			rx2 = dst[2];
			ry2 = dst[3];
			first = false;
			fromLen = b;
		}
		segPath.reset();
		// 描画単位の作成
		if (middleLen > 0 && measure.getSegment(b, b + middleLen, segPath, true)) {
			PathMeasure measureFills = new PathMeasure();
			measureFills.setPath(segPath, false);
			if (incremental) {
				toLen = Native.SpotPath2(bitmap, measureFills, toLen - fromLen < 0 ? 0 : toLen - fromLen, 1, 1,
						jitter, radius, minRadius * 0.01, jitterRadius * 0.01, alpha * 0.01, minAlpha * 0.01,
						jitterAlpha * 0.01, Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate), lockRotate,
						interval * 0.01, blendmode, manager.getColor(), softness, useByteTip ? tip : null, tipWidth,
						tipHeight, flattening * 0.01, dst);
			} else {
				toLen = Native.SrSpotPath(bitmap, measureFills, toLen - fromLen < 0 ? 0 : toLen - fromLen, 1, 1,
						jitter, radius, minRadius * 0.01, jitterRadius * 0.01, alpha * 0.01, minAlpha * 0.01,
						jitterAlpha * 0.01, Util.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate), lockRotate,
						interval * 0.01, blendmode, manager.getColor(), softness, useByteTip ? tip : null, tipWidth,
						tipHeight, flattening * 0.01, dst, manager.getSnapshot());
			}
			// The first piece drawn sets the bounds outright; later pieces widen them.
			if (first) {
				first = false;
				rx1 = dst[0];
				ry1 = dst[1];
				rx2 = dst[2];
				ry2 = dst[3];
			} else {
				rx1 = Math.min(rx1, dst[0]);
				ry1 = Math.min(ry1, dst[1]);
				rx2 = Math.max(rx2, dst[2]);
				ry2 = Math.max(ry2, dst[3]);
			}
			fromLen = middleLen;
		}
		segPath.reset();
		// 描画終了位置から終点
		if (e > 0 && measure.getSegment(b + middleLen, len, segPath, true)) {
			PathMeasure measureEnd = new PathMeasure();
			measureEnd.setPath(segPath, false);
			if (incremental) {
				Native.SpotPath2(bitmap, measureEnd, toLen - fromLen < 0 ? 0 : toLen - fromLen, 1, 0, jitter, radius,
						minRadius * 0.01, jitterRadius * 0.01, alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01, Util
								.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate), lockRotate, interval * 0.01,
						blendmode, manager.getColor(), softness, useByteTip ? tip : null, tipWidth, tipHeight,
						flattening * 0.01, dst);
			} else {
				Native.SrSpotPath(bitmap, measureEnd, toLen - fromLen < 0 ? 0 : toLen - fromLen, 1, 0, jitter, radius,
						minRadius * 0.01, jitterRadius * 0.01, alpha * 0.01, minAlpha * 0.01, jitterAlpha * 0.01, Util
								.Angle2Radian(rotate), Util.Angle2Radian(jitterRotate), lockRotate, interval * 0.01,
						blendmode, manager.getColor(), softness, useByteTip ? tip : null, tipWidth, tipHeight,
						flattening * 0.01, dst, manager.getSnapshot());
			}
			if (first) {
				rx1 = dst[0];
				ry1 = dst[1];
				rx2 = dst[2];
				ry2 = dst[3];
			} else {
				rx1 = Math.min(rx1, dst[0]);
				ry1 = Math.min(ry1, dst[1]);
				rx2 = Math.max(rx2, dst[2]);
				ry2 = Math.max(ry2, dst[3]);
			}
		}

		dst[0] = rx1;
		dst[1] = ry1;
		dst[2] = rx2;
		dst[3] = ry2;
		// Ends the stroke the same way a lift does, so touch events are ignored until the next
		// touch-down.
		cancelled = true;
		manager.end(rx1, ry1, rx2, ry2);
		return true;
	}

	@Override
	void cancel() {
		cancelled = true;
	}

	@Override
	boolean getFeedBack(Path hint) {
		switch (style) {
		case PATH_STYLE_LINE:
		case PATH_STYLE_RECT:
		case PATH_STYLE_OVAL:
			hint.reset();
			hint.addPath(path);
			return !cancelled;
		default:
			if (drawBrushContour) {
				hint.reset();
				hint.addCircle(cx, cy, radius, Path.Direction.CW);
				return !cancelled;
			} else {
				return false;
			}
		}
	}

	@Override
	void getPanel(LinearLayout panel) {
		LayoutInflater inflater = (LayoutInflater) panel.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View internalPanel = inflater.inflate(R.layout.dialog_tool_spot2, panel, true);

		final TextView coreTitle = (TextView) internalPanel.findViewById(R.id.tool_set_core);
		final TextView tipTitle = (TextView) internalPanel.findViewById(R.id.tool_set_tip);
		final TextView jitterTitle = (TextView) internalPanel.findViewById(R.id.tool_set_jitter);
		final TextView optTitle = (TextView) internalPanel.findViewById(R.id.tool_set_option);
		final CustomSeekbar radiusBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_radius);
		final CustomSeekbar densityBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_density);
		final CustomSeekbar hardnessBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_hardness);
		final CustomSeekbar intervalBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_interval);
		final CustomSeekbar flatBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_flat);
		final CustomSeekbar rotationBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_rotation);
		final CustomSeekbar jitterBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_jitter);
		final CustomSeekbar radiusJitterBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_radius_jitter);
		final CustomSeekbar densityJitterBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_density_jitter);
		final CustomSeekbar rotateJitterBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_rotate_jitter);
		final CustomSeekbar radiusMinBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_radius_min);
		final CustomSeekbar densityMinBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_density_min);
		final CustomSeekbar pressMinBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_press_min);
		final CustomSeekbar pressMaxBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_press_max);
		final CustomSeekbar pressCurveBar = (CustomSeekbar) internalPanel.findViewById(R.id.tool_arg_press_curve);
		final CustomSeekbar simulatePressureStartBar = (CustomSeekbar) internalPanel
				.findViewById(R.id.tool_arg_simulate_pressure_start);
		final CustomSeekbar simulatePressureEndBar = (CustomSeekbar) internalPanel
				.findViewById(R.id.tool_arg_simulate_pressure_end);
		final Spinner styleSpinner = (Spinner) internalPanel.findViewById(R.id.spinner1);
		final Spinner modeSpinner = (Spinner) internalPanel.findViewById(R.id.tool_blendmode);
		final CheckBox smoothingBox = (CheckBox) internalPanel.findViewById(R.id.tool_arg_smoothing);
		final CheckBox lockBox = (CheckBox) internalPanel.findViewById(R.id.tool_arg_lock_tip_angle);
		final CheckBox incrementalBox = (CheckBox) internalPanel.findViewById(R.id.tool_arg_incremental);
		final CheckBox use_byte_tipBox = (CheckBox) internalPanel.findViewById(R.id.tool_arg_use_byte_tip);
		final CheckBox simulatePressureBox = (CheckBox) internalPanel.findViewById(R.id.tool_arg_simulate_pressure);
		final View flame = internalPanel.findViewById(R.id.tool_flame1);

		// Each section title toggles its flag and shows or hides its controls; light gray marks an
		// expanded section and white a collapsed one.
		coreTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewStateCore = !viewStateCore;
				if (viewStateCore) {
					radiusBar.setVisibility(View.VISIBLE);
					densityBar.setVisibility(View.VISIBLE);
					hardnessBar.setVisibility(View.VISIBLE);
					intervalBar.setVisibility(View.VISIBLE);
					modeSpinner.setVisibility(View.VISIBLE);
					styleSpinner.setVisibility(View.VISIBLE);
					incrementalBox.setVisibility(View.VISIBLE);
					flame.setVisibility(View.VISIBLE);
					coreTitle.setTextColor(Color.LTGRAY);
				} else {
					radiusBar.setVisibility(View.GONE);
					densityBar.setVisibility(View.GONE);
					hardnessBar.setVisibility(View.GONE);
					intervalBar.setVisibility(View.GONE);
					modeSpinner.setVisibility(View.GONE);
					styleSpinner.setVisibility(View.GONE);
					incrementalBox.setVisibility(View.GONE);
					flame.setVisibility(View.GONE);
					coreTitle.setTextColor(Color.WHITE);
				}
			}
		});
		tipTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewStateTip = !viewStateTip;
				if (viewStateTip) {
					radiusMinBar.setVisibility(View.VISIBLE);
					densityMinBar.setVisibility(View.VISIBLE);
					flatBar.setVisibility(View.VISIBLE);
					rotationBar.setVisibility(View.VISIBLE);
					lockBox.setVisibility(View.VISIBLE);
					tipTitle.setTextColor(Color.LTGRAY);
				} else {
					radiusMinBar.setVisibility(View.GONE);
					densityMinBar.setVisibility(View.GONE);
					flatBar.setVisibility(View.GONE);
					rotationBar.setVisibility(View.GONE);
					lockBox.setVisibility(View.GONE);
					tipTitle.setTextColor(Color.WHITE);
				}
			}
		});
		jitterTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewStateJitter = !viewStateJitter;
				if (viewStateJitter) {
					jitterBar.setVisibility(View.VISIBLE);
					radiusJitterBar.setVisibility(View.VISIBLE);
					densityJitterBar.setVisibility(View.VISIBLE);
					rotateJitterBar.setVisibility(View.VISIBLE);
					jitterTitle.setTextColor(Color.LTGRAY);
				} else {
					jitterBar.setVisibility(View.GONE);
					radiusJitterBar.setVisibility(View.GONE);
					densityJitterBar.setVisibility(View.GONE);
					rotateJitterBar.setVisibility(View.GONE);
					jitterTitle.setTextColor(Color.WHITE);
				}
			}
		});
		optTitle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				viewStateOpt = !viewStateOpt;
				if (viewStateOpt) {
					pressMinBar.setVisibility(View.VISIBLE);
					pressMaxBar.setVisibility(View.VISIBLE);
					pressCurveBar.setVisibility(View.VISIBLE);
					smoothingBox.setVisibility(View.VISIBLE);
					simulatePressureStartBar.setVisibility(View.VISIBLE);
					simulatePressureEndBar.setVisibility(View.VISIBLE);
					simulatePressureBox.setVisibility(View.VISIBLE);
					optTitle.setTextColor(Color.LTGRAY);
				} else {
					pressMinBar.setVisibility(View.GONE);
					pressMaxBar.setVisibility(View.GONE);
					pressCurveBar.setVisibility(View.GONE);
					smoothingBox.setVisibility(View.GONE);
					simulatePressureStartBar.setVisibility(View.GONE);
					simulatePressureEndBar.setVisibility(View.GONE);
					simulatePressureBox.setVisibility(View.GONE);
					optTitle.setTextColor(Color.WHITE);
				}
			}
		});

		// Values are set before any listener is attached, so none is registered yet to receive
		// them.
		radiusBar.setProgress(radius);
		intervalBar.setProgress(interval);
		pressMinBar.setProgress(press_min);
		pressMaxBar.setProgress(press_max);
		pressCurveBar.setProgress(press_gamma);
		densityBar.setProgress(alpha);
		hardnessBar.setProgress(softness);
		flatBar.setProgress(flattening);
		rotationBar.setProgress(rotate);
		jitterBar.setProgress(jitter);
		radiusJitterBar.setProgress(jitterRadius);
		densityJitterBar.setProgress(jitterAlpha);
		rotateJitterBar.setProgress(jitterRotate);
		radiusMinBar.setProgress(minRadius);
		densityMinBar.setProgress(minAlpha);
		simulatePressureStartBar.setProgress(simulatePressureStart);
		simulatePressureEndBar.setProgress(simulatePressureEnd);
		radiusBar.setListener(ToolSpot2.this);
		intervalBar.setListener(ToolSpot2.this);
		pressMinBar.setListener(ToolSpot2.this);
		pressMaxBar.setListener(ToolSpot2.this);
		pressCurveBar.setListener(ToolSpot2.this);
		densityBar.setListener(ToolSpot2.this);
		hardnessBar.setListener(ToolSpot2.this);
		flatBar.setListener(ToolSpot2.this);
		rotationBar.setListener(ToolSpot2.this);
		jitterBar.setListener(ToolSpot2.this);
		radiusJitterBar.setListener(ToolSpot2.this);
		densityJitterBar.setListener(ToolSpot2.this);
		rotateJitterBar.setListener(ToolSpot2.this);
		radiusMinBar.setListener(ToolSpot2.this);
		densityMinBar.setListener(ToolSpot2.this);
		simulatePressureStartBar.setListener(ToolSpot2.this);
		simulatePressureEndBar.setListener(ToolSpot2.this);

		smoothingBox.setChecked(smoothing);
		smoothingBox.setOnCheckedChangeListener(ToolSpot2.this);
		lockBox.setChecked(lockRotate);
		lockBox.setOnCheckedChangeListener(ToolSpot2.this);
		use_byte_tipBox.setChecked(useByteTip);
		use_byte_tipBox.setOnCheckedChangeListener(ToolSpot2.this);
		incrementalBox.setChecked(incremental);
		incrementalBox.setOnCheckedChangeListener(ToolSpot2.this);
		simulatePressureBox.setChecked(simulatePressure);
		simulatePressureBox.setOnCheckedChangeListener(ToolSpot2.this);

		// Out-of-range saved values fall back to the first item so the spinner gets a valid
		// position.
		styleSpinner.setSelection(style > 3 ? 0 : style);
		styleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Changing style or blend mode first cancels a stroke in progress, so a stroke
				// never mixes two settings.
				if (!cancelled) {
					manager.getMainActivity().onCancel(false);
					cancelled = true;
				}
				style = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		modeSpinner.setSelection(blendmode > 2 ? 0 : blendmode);
		modeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (!cancelled) {
					manager.getMainActivity().onCancel(false);
					cancelled = true;
				}
				blendmode = position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Only the collapsed case changes visibility; an expanded section keeps the visibility the
		// inflated layout gives.
		if (viewStateCore) {
			coreTitle.setTextColor(Color.LTGRAY);
		} else {
			radiusBar.setVisibility(View.GONE);
			densityBar.setVisibility(View.GONE);
			hardnessBar.setVisibility(View.GONE);
			intervalBar.setVisibility(View.GONE);
			modeSpinner.setVisibility(View.GONE);
			styleSpinner.setVisibility(View.GONE);
			incrementalBox.setVisibility(View.GONE);
			flame.setVisibility(View.GONE);
			coreTitle.setTextColor(Color.WHITE);
		}

		if (viewStateTip) {
			tipTitle.setTextColor(Color.LTGRAY);
		} else {
			radiusMinBar.setVisibility(View.GONE);
			densityMinBar.setVisibility(View.GONE);
			flatBar.setVisibility(View.GONE);
			rotationBar.setVisibility(View.GONE);
			lockBox.setVisibility(View.GONE);
			tipTitle.setTextColor(Color.WHITE);
		}

		if (viewStateJitter) {
			jitterTitle.setTextColor(Color.LTGRAY);
		} else {

			jitterBar.setVisibility(View.GONE);
			radiusJitterBar.setVisibility(View.GONE);
			densityJitterBar.setVisibility(View.GONE);
			rotateJitterBar.setVisibility(View.GONE);
			jitterTitle.setTextColor(Color.WHITE);
		}

		if (viewStateOpt) {
			optTitle.setTextColor(Color.LTGRAY);
		} else {
			pressMinBar.setVisibility(View.GONE);
			pressMaxBar.setVisibility(View.GONE);
			pressCurveBar.setVisibility(View.GONE);
			smoothingBox.setVisibility(View.GONE);
			simulatePressureStartBar.setVisibility(View.GONE);
			simulatePressureEndBar.setVisibility(View.GONE);
			simulatePressureBox.setVisibility(View.GONE);
			optTitle.setTextColor(Color.WHITE);
		}
		final CustomByteMapButton customByteMapButton = (CustomByteMapButton) internalPanel
				.findViewById(R.id.customByteMapButton1);
		// Opening either tip dialog cancels a stroke in progress; the chosen tip comes back
		// through onItemSelected with the matching type.
		customByteMapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = view.getContext();
				if (!(context instanceof MainActivity)) {
					return;
				}
				MainActivity activity = (MainActivity) context;
				if (activity == null) {
					return;
				}
				if (!cancelled) {
					activity.onCancel(false);
					cancelled = true;
				}
				FragmentManager fm = activity.getFragmentManager();
				MapSelectDialogFragment dialog = MapSelectDialogFragment.newInstance(SELECT_ASSET_TIP, "tip");
				dialog.show(fm, "tag");

			}
		});
		// The button previews the current tip, or none when tip is null and the size is 0 by 0.
		customByteMapButton.setByteMap(tip, tipWidth, tipHeight, 0);
		final ImageButton openExternalTipButton = (ImageButton) internalPanel.findViewById(R.id.tool_open_external_tip);
		openExternalTipButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Context context = view.getContext();
				if (!(context instanceof MainActivity)) {
					return;
				}
				MainActivity activity = (MainActivity) context;
				if (activity == null) {
					return;
				}
				if (!cancelled) {
					activity.onCancel(false);
					cancelled = true;
				}
				FragmentManager fm = activity.getFragmentManager();
				ExternalMapSelectDialogFragment dialog = ExternalMapSelectDialogFragment.newInstance(SELECT_EXTERNAL_TIP);
				dialog.show(fm, "tag");
			}
		});
		internalPanel.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
			@Override
			public void onViewAttachedToWindow(View v) {
			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				// On detach every listener is cleared, so the removed views no longer call back
				// into this tool.
				v.removeOnAttachStateChangeListener(this);
				coreTitle.setOnClickListener(null);
				tipTitle.setOnClickListener(null);
				jitterTitle.setOnClickListener(null);
				optTitle.setOnClickListener(null);
				radiusBar.setListener(null);
				intervalBar.setListener(null);
				pressMinBar.setListener(null);
				pressMaxBar.setListener(null);
				densityBar.setListener(null);
				hardnessBar.setListener(null);
				flatBar.setListener(null);
				rotationBar.setListener(null);
				jitterBar.setListener(null);
				radiusJitterBar.setListener(null);
				densityJitterBar.setListener(null);
				rotateJitterBar.setListener(null);
				radiusMinBar.setListener(null);
				densityMinBar.setListener(null);
				pressCurveBar.setListener(null);
				simulatePressureStartBar.setListener(null);
				simulatePressureEndBar.setListener(null);
				smoothingBox.setOnCheckedChangeListener(null);
				lockBox.setOnCheckedChangeListener(null);
				use_byte_tipBox.setOnCheckedChangeListener(null);
				incrementalBox.setOnCheckedChangeListener(null);
				simulatePressureBox.setOnCheckedChangeListener(null);
				styleSpinner.setOnItemSelectedListener(null);
				modeSpinner.setOnItemSelectedListener(null);
				customByteMapButton.setOnClickListener(null);
				openExternalTipButton.setOnClickListener(null);
			}
		});

	}

	@Override
	public void onProgressChanged(CustomSeekbar seekBar, int progress) {
		if (!cancelled) {
			manager.getMainActivity().onCancel(false);
			cancelled = true;
		}
		switch (seekBar.getId()) {
		case R.id.tool_arg_density:
			alpha = progress;
			break;
		case R.id.tool_arg_density_jitter:
			jitterAlpha = progress;
			break;
		case R.id.tool_arg_density_min:
			minAlpha = progress;
			break;
		case R.id.tool_arg_flat:
			flattening = progress;
			break;
		case R.id.tool_arg_hardness:
			softness = progress;
			break;
		case R.id.tool_arg_interval:
			interval = progress;
			break;
		case R.id.tool_arg_jitter:
			jitter = progress;
			break;
		case R.id.tool_arg_press_curve:
			press_gamma = progress;
			break;
		case R.id.tool_arg_press_max:
			press_max = progress;
			break;
		case R.id.tool_arg_press_min:
			press_min = progress;
			break;
		case R.id.tool_arg_radius:
			radius = progress;
			break;
		case R.id.tool_arg_radius_jitter:
			jitterRadius = progress;
			break;
		case R.id.tool_arg_radius_min:
			minRadius = progress;
			break;
		case R.id.tool_arg_rotate_jitter:
			jitterRotate = progress;
			break;
		case R.id.tool_arg_rotation:
			rotate = progress;
			break;
		case R.id.tool_arg_simulate_pressure_start:
			simulatePressureStart = progress;
			break;
		case R.id.tool_arg_simulate_pressure_end:
			simulatePressureEnd = progress;
			break;
		default:
			break;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.tool_arg_smoothing:
			smoothing = isChecked;
			break;
		case R.id.tool_arg_lock_tip_angle:
			lockRotate = isChecked;
			break;
		case R.id.tool_arg_use_byte_tip:
			useByteTip = isChecked;
			break;
		case R.id.tool_arg_incremental:
			incremental = isChecked;
			break;
		case R.id.tool_arg_simulate_pressure:
			simulatePressure = isChecked;
			break;
		default:
			break;
		}
	}

	@Override
	HashMap<String, String> getConfig() {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("blend_mode", String.valueOf(blendmode));
		map.put("radius", String.valueOf(radius));
		map.put("interval", String.valueOf(interval));
		map.put("press_max", String.valueOf(press_max));
		map.put("press_min", String.valueOf(press_min));
		map.put("press_gamma", String.valueOf(press_gamma));
		map.put("softness", String.valueOf(softness));
		map.put("alpha", String.valueOf(alpha));
		map.put("path_style", String.valueOf(style));
		map.put("jitter", String.valueOf(jitter));
		map.put("jitter_radius", String.valueOf(jitterRadius));
		map.put("jitter_alpha", String.valueOf(jitterAlpha));
		map.put("jitter_rotate", String.valueOf(jitterRotate));
		map.put("min_radius", String.valueOf(minRadius));
		map.put("min_alpha", String.valueOf(minAlpha));
		map.put("rotate", String.valueOf(rotate));
		map.put("flattening", String.valueOf(flattening));
		map.put("lock_rotate", String.valueOf(lockRotate));
		map.put("smoothing", String.valueOf(smoothing));
		map.put("incremental", String.valueOf(incremental));
		map.put("viewstate_core", String.valueOf(viewStateCore));
		map.put("viewstate_jitter", String.valueOf(viewStateJitter));
		map.put("viewstate_tip", String.valueOf(viewStateTip));
		map.put("viewstate_opt", String.valueOf(viewStateOpt));
		map.put("simulate_start", String.valueOf(simulatePressureStart));
		map.put("simulate_end", String.valueOf(simulatePressureEnd));
		map.put("simulate_pressure", String.valueOf(simulatePressure));
		map.put("use_byte_tip", String.valueOf(useByteTip));
		if (tip != null) {
			if (internalTipPath != null) {
				map.put("internal_tip_path", internalTipPath);
			}
			if (externalTipPath != null) {
				map.put("external_tip_path", externalTipPath);
			}
		}
		return map;
	}

	@Override
	public boolean onItemSelected(int type, String fileName, Bitmap bitmap, LinearLayout panel) {
		if (type == SELECT_ASSET_TIP) {
			ByteMapLoader.ByteMap inMap = ByteMapLoader.createByteMap(bitmap);
			if (inMap != null) {
				tip = inMap.getMap();
				tipWidth = inMap.width;
				tipHeight = inMap.height;
				if (panel != null) {
					View view = panel.findViewById(R.id.customByteMapButton1);
					if (view != null && view instanceof CustomByteMapButton) {
						CustomByteMapButton cbmb = (CustomByteMapButton) view;
						cbmb.setByteMap(inMap.getMap(), inMap.width, inMap.height, 0);
					}
				}
				// Records which source the tip came from and clears the other path, keeping the
				// single-source rule getConfig relies on.
				internalTipPath = fileName;
				externalTipPath = null;
			}
		} else if (type == SELECT_EXTERNAL_TIP) {
			ByteMapLoader.ByteMap inMap = ByteMapLoader.createByteMap(bitmap);
			if (inMap != null) {
				tip = inMap.getMap();
				tipWidth = inMap.width;
				tipHeight = inMap.height;
				if (panel != null) {
					View view = panel.findViewById(R.id.customByteMapButton1);
					if (view != null && view instanceof CustomByteMapButton) {
						CustomByteMapButton cbmb = (CustomByteMapButton) view;
						cbmb.setByteMap(inMap.getMap(), inMap.width, inMap.height, 0);
					}
				}
				internalTipPath = null;
				externalTipPath = fileName;
			}
		}
		return true;
	}

	@Override
	void incrementAlpha(boolean decrease) {
		// decrease true lowers the alpha. It moves in steps of 10 within 1..100, so 5 lowered becomes
		// 1.
		alpha = Util.limit(alpha + (decrease ? -10 : 10), 1, 100);
	}

	@Override
	void incrementWidth(boolean decrease) {
		// decrease true shrinks the radius by 1, within 1..50, the same range as the constructor.
		radius = Util.limit(radius + (decrease ? -1 : 1), 1, 50);
	}

}
