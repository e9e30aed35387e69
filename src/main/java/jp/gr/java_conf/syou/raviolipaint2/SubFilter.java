/*
 * Builds the filter panel: an expandable list of filter categories, with children taken from
 * filterArray, and then the chosen filter's settings panel with Done, Update, Cancel and back
 * buttons. Done and Update copy the region's bounding box, widened by the filter radius, out of
 * the layer returned by getLayer(-1) into a LoadBitmapItem. That item goes to a worker thread
 * through downloadQueue; the worker applies the filter and posts the item back through
 * StaticHandler, and finish writes the pixels back. lastest holds the newest task id so that stale
 * results are dropped, and commit blocks new requests while a Done runs. The worker is started on
 * attach and stopped on detach.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import util.FilterManager;
import util.RegionUtils;

/**
 * フィルター
 */
public class SubFilter extends LinearLayout implements View.OnClickListener {

    /**
     * Map key for both group and child rows. The adapter binds the value under this key to
     * R.id.text1 in both row layouts.
     */
    private static final String KEY1 = "TITLE";

    /**
     * Category IDs double as group positions. getParentList builds groups 0..CATEGORY_COUNT-1, and
     * onChildClick compares category with groupPosition.
     */
    private static final int ID_BLUR_SHARP = 0;
    private static final int ID_PIXELATE = 1;
    private static final int ID_CHANNELMIXER = 2;
    private static final int ID_COLOR = 3;
    private static final int ID_PHOTOEFFECT = 4;
    private static final int CATEGORY_COUNT = 5;

    /**
     * STATUS_DONE is the worker's result for success. Negative values are errors shown in the
     * status line.
     */
    private static final int STATUS_DONE = 0;
    /**
     * STATUS_EXCUTE marks a running request and STATUS_UNDEFINED clears the status line. The
     * worker returns neither of them.
     */
    private static final int STATUS_EXCUTE = 1;
    private static final int STATUS_UNDEFINED = 2;

    private static final int STATUS_ERROR_EMPTY_REGION = -1;
    private static final int STATUS_ERROR_VOID_FILTER = -2;
    private static final int STATUS_ERROR_OUT_OF_MEMORY = -3;
    private static final int STATUS_ERROR_UNKNOWN = -4;

    /**
     * 親カテゴリーの文字列リソースを取得。<br>
     * 各カテゴリーのIDは以下を参照<br>
     * <ul>
     * <li>ID_BLUR_SHARP = 0</li>
     * <li>ID_PIXELATE = 1</li>
     * <li>ID_CHANNELMIXER = 2</li>
     * <li>ID_COLOR = 3</li>
     * <li>ID_PHOTOEFFECT = 4</li>
     * </ul>
     * @param context
     * @param category カテゴリーID
     * @return 文字列リソース
     */
    private static final String getParentLabel(Context context, int category) {
        // Maps a category ID to its label. Any ID outside 0..4 gets the literal text "null".
        switch (category) {
            case ID_BLUR_SHARP:
                return context.getString(R.string.filter_category_blur_sharp);
            case ID_COLOR:
                return context.getString(R.string.filter_category_color);
            case ID_CHANNELMIXER:
                return context.getString(R.string.filter_category_channel_mixer);
            case ID_PHOTOEFFECT:
                return context.getString(R.string.filter_category_photo_effect);
            case ID_PIXELATE:
                return context.getString(R.string.filter_category_pixlate);
            default:
                return "null";
        }
    }

    /**
     * フィルタリストの各IDとメタデータ
     */
    private FilterMetaData[] filterArray = {
            new FilterMetaData(ID_COLOR, FilterManager.ID_HUE, R.string.filter_hue),
            new FilterMetaData(ID_COLOR, FilterManager.ID_SATURATION, R.string.filter_saturation),
            new FilterMetaData(ID_COLOR, FilterManager.ID_BRIGHTNESS, R.string.filter_brightness),
            new FilterMetaData(ID_COLOR, FilterManager.ID_CONTRAST, R.string.filter_contrast),
            new FilterMetaData(ID_COLOR, FilterManager.ID_ADDRGB, R.string.filter_addrgb),

            new FilterMetaData(ID_PHOTOEFFECT, FilterManager.ID_DODGE, R.string.filter_dodge),
            new FilterMetaData(ID_PHOTOEFFECT, FilterManager.ID_BURN, R.string.filter_burn),
            new FilterMetaData(ID_PHOTOEFFECT, FilterManager.ID_NEGATIVE, R.string.filter_negative),
            new FilterMetaData(ID_COLOR, FilterManager.ID_GAMMA, R.string.filter_gamma),
            new FilterMetaData(ID_COLOR, FilterManager.ID_LEVEL, R.string.filter_level),
            new FilterMetaData(ID_PHOTOEFFECT, FilterManager.ID_GRAYSCALE, R.string.filter_grayscale),
            new FilterMetaData(ID_PHOTOEFFECT, FilterManager.ID_THRESHOLD, R.string.filter_binarize),

            new FilterMetaData(ID_CHANNELMIXER, FilterManager.ID_COPY_CHANNEL, R.string.filter_copy_channel),
            new FilterMetaData(ID_CHANNELMIXER, FilterManager.ID_DELETE_CHANNEL, R.string.filter_delete_channel),
            new FilterMetaData(ID_CHANNELMIXER, FilterManager.ID_DELETE_ALPHA, R.string.filter_delete_alpha),
            new FilterMetaData(ID_CHANNELMIXER, FilterManager.ID_LUMINANCE2ALPHA, R.string.filter_luminance2alpha),
            new FilterMetaData(ID_CHANNELMIXER, FilterManager.ID_ALPHA2LUMINANCE, R.string.filter_alpha2luminance),

            new FilterMetaData(ID_PHOTOEFFECT, FilterManager.ID_POSTERIZE, R.string.filter_posterize),
            new FilterMetaData(ID_PHOTOEFFECT, FilterManager.ID_SEPIA, R.string.filter_sepia),

            new FilterMetaData(ID_CHANNELMIXER, FilterManager.ID_CUSTOM_MATRIX, R.string.filter_colormatrix),

            new FilterMetaData(ID_BLUR_SHARP, FilterManager.ID_BLUR, R.string.filter_blur),
            new FilterMetaData(ID_BLUR_SHARP, FilterManager.ID_GAUSSIAN_BLUR, R.string.filter_gaussianblur),
            new FilterMetaData(ID_BLUR_SHARP, FilterManager.ID_MOTION_BLUR, R.string.filter_motionblur),
            new FilterMetaData(ID_BLUR_SHARP, FilterManager.ID_SHAPEN, R.string.filter_sharpen),
            new FilterMetaData(ID_BLUR_SHARP, FilterManager.ID_UNSHAPE, R.string.filter_unsharp),
            new FilterMetaData(ID_PIXELATE, FilterManager.ID_MOZAIC, R.string.filter_mozaic),
            new FilterMetaData(ID_PIXELATE, FilterManager.ID_DIFFUSE, R.string.filter_diffuse),
            new FilterMetaData(ID_PIXELATE, FilterManager.ID_COLORHALFTONE, R.string.filter_colorhalftone),
            new FilterMetaData(ID_PIXELATE, FilterManager.ID_DITHER, R.string.filter_dither),
            new FilterMetaData(ID_PIXELATE, FilterManager.ID_CUSTOM_CONVOLUTION, R.string.filter_convolution),
    };

    /** アタッチフラグ */
    private boolean isAttached = false;

    // 非同期処理
    private WeakReference<MainActivity.ToolManager> manager;
    /**
     * Currently chosen filter. It starts as the ID_NULL filter and is replaced in onChildClick.
     */
    private FilterManager.Filter filter;
    /**
     * Task id of the newest request sent to the worker, and finish applies only the result whose
     * taskId matches it. The value -1 matches no request, since ids come from
     * System.currentTimeMillis, so resetting it discards whatever is still running.
     */
    private long lastest = -1L;
    /**
     * Set by a non-cancelable (Done) request. Until its result comes back, doDownloadBitmap
     * ignores every new request.
     */
    private boolean commit = false;
    /**
     * Holds at most one pending item, because doDownloadBitmap clears it before each offer.
     */
    private BlockingQueue<LoadBitmapItem> downloadQueue = new LinkedBlockingQueue<LoadBitmapItem>();
    /**
     * Created in the field initializer, so it is bound to the looper of the thread that constructs
     * this view; finish runs on that thread.
     */
    private StaticHandler handler = new StaticHandler(this);

    // レイアウト
    private LinearLayout root;

    private LinearLayout filterView;
    private ExpandableListView expandableListView;
    /**
     * Position of the group currently expanded, or -1. The expand and collapse listeners use it to
     * keep only one group open.
     */
    int index = -1;

    private TextView text;
    private ImageButton back;

    private Button doneButton;
    private Button cancelButton;
    private ImageButton update;
    private TextView status;
    private ProgressBar progress;

    /**
     * コンストラクタ
     * @param context コンテキスト
     * @param manager ツールマネージャー
     */
    public SubFilter(Context context, MainActivity.ToolManager manager) {
        super(context);
        // The tool manager is held weakly, and every use checks manager.get() for null.
        this.manager = new WeakReference<MainActivity.ToolManager>(manager);
        this.filter = FilterManager.getFilter(FilterManager.ID_NULL);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.layout_sub_filter, this);
        root = (LinearLayout) this.findViewById(R.id.filter_dialog_parentview);
        filterView = (LinearLayout) findViewById(R.id.filter_dialog_view);

        // 親カテゴリー選択
        expandableListView = (ExpandableListView) findViewById(R.id.filter_dialog_list);
        // The view starts on the category list; the filter panel stays hidden until a child is
        // picked.
        filterView.setVisibility(View.GONE);
        expandableListView.setVisibility(View.VISIBLE);
        text = (TextView) findViewById(R.id.filter_dialog_filtername);

        // 戻るボタン
        back = (ImageButton) findViewById(R.id.filter_dialog_previous);
        back.setOnClickListener(this);

        List<Map<String, String>> gData = getParentList(context);
        List<List<Map<String, String>>> chData = getChildList(context);

        // The child lists come in the same category order as the groups, so group i shows category
        // i's filters.
        ExpandableListAdapter exAdapter = new SimpleExpandableListAdapter(
                context,
                gData,
                R.layout.simple_expandable_list_item_parent,
                new String[] {
                    KEY1
                },
                new int[] {
                    R.id.text1
                },
                chData,
                R.layout.simple_expandable_list_item_child,
                new String[] {
                    KEY1
                },
                new int[] {
                    R.id.text1
                });

        // リストにアダプタを設定
        expandableListView.setAdapter(exAdapter);
        // Sets an explicit height for the starting state, where all five groups are collapsed.
        setListViewHeightBasedOnChildren(expandableListView);

        // リスト選択イベントリスナ
        expandableListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // グループの要素IDにより振り分けを行う

                final ArrayList<FilterMetaData> list = new ArrayList<SubFilter.FilterMetaData>();
                // Rebuilds the same per-category list, in filterArray order, that getChild used
                // for the rows, so childPosition indexes it directly.
                for (FilterMetaData m : filterArray) {
                    if (m.category != groupPosition)
                        continue;
                    list.add(m.clone());
                }

                if (id >= 0 && id < list.size())
                    filter = FilterManager.getFilter(list.get(childPosition).id);
                else
                    filter = FilterManager.getFilter(FilterManager.ID_NULL);
                // The chosen filter builds its settings view into root, replacing the previous
                // panel. The list is then swapped for the panel.
                text.setText(filter.getLabel(getContext()));
                root.removeAllViews();
                filter.getPanel(root, getContext());
                filterView.setVisibility(View.VISIBLE);
                expandableListView.setVisibility(View.GONE);
                setStatus(STATUS_UNDEFINED);
                // finish drops any result still running for the previous filter.
                lastest = -1L;
                return true;
            }

        });

        expandableListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // If another group is open, collapsing it fires the collapse listener, which
                // recomputes the height. Otherwise the height is recomputed here for the newly
                // opened group.
                if (index >= 0 && index < expandableListView.getExpandableListAdapter().getGroupCount()) {
                    expandableListView.collapseGroup(index);
                }
                else {
                    setListViewHeightBasedOnChildren(expandableListView);
                }
                index = groupPosition;
            }

        });

        expandableListView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                // A group closed by hand is no longer the open one, so expanding it again keeps it
                // open.
                if (groupPosition == index) {
                    index = -1;
                }
                // Runs for every collapse, including the one triggered from onGroupExpand.
                setListViewHeightBasedOnChildren(expandableListView);
            }

        });

        // フィルター実行ボタン
        doneButton = (Button) findViewById(R.id.filter_dialog_done);
        cancelButton = (Button) findViewById(R.id.filter_dialog_cancel);
        update = (ImageButton) findViewById(R.id.filter_dialog_update);
        doneButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        update.setOnClickListener(this);

        status = (TextView) findViewById(R.id.filter_dialog_status);
        progress = (ProgressBar) findViewById(R.id.filter_dialog_progress);
        // Clears the status line, hides the progress bar and enables Done and Update.
        setStatus(STATUS_UNDEFINED);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onClick(View v) {
        // Cancel and back both call onCancel(false) and reset lastest, and only Cancel also
        // dismisses the popup. Done and Update share one path that differs only in the cancelable
        // flag.
        switch (v.getId()) {
            case R.id.filter_dialog_cancel:
                MainActivity.ToolManager tm = manager.get();
                if (tm != null) {
                    tm.getMainActivity().onCancel(false);
                    tm.getMainActivity().dismissPopup();
                }
                lastest = -1L;
                break;
            case R.id.filter_dialog_previous:
                // Back returns to the category list without clearing the chosen filter or the
                // panel built in root.
                filterView.setVisibility(View.GONE);
                expandableListView.setVisibility(View.VISIBLE);
                tm = manager.get();
                if (tm != null) {
                    tm.getMainActivity().onCancel(false);
                }
                setStatus(STATUS_UNDEFINED);
                lastest = -1L;
                break;
            case R.id.filter_dialog_done:
            case R.id.filter_dialog_update:
                tm = manager.get();
                if (tm != null) {
                    // Each early exit sets a status message, except the null project, which exits
                    // silently. A break here leaves the whole switch.
                    if (!filter.isValid()) {
                        setStatus(STATUS_ERROR_VOID_FILTER);
                        break;
                    }
                    Project project = tm.getProject();
                    if (project == null)
                        break;
                    Rect rect = new Rect();
                    try {
                        // The region's bounds become the filter rectangle. An empty region is
                        // reported as such, and any exception while reading it is shown as out of
                        // memory.
                        if (!RegionUtils.getBounds(tm.getRegion(), rect)) {
                            setStatus(STATUS_ERROR_EMPTY_REGION);
                            break;
                        }
                    } catch (Exception e) {
                        setStatus(STATUS_ERROR_OUT_OF_MEMORY);
                        break;
                    }
                    // sort() swaps edges so that left <= right and top <= bottom.
                    rect.sort();
                    // begin is called before the layer is read, and finish calls it again before
                    // writing back.
                    tm.begin();
                    Project.Resouce r = project.getLayer(-1);
                    // Update makes a cancelable preview request and Done a non-cancelable one. The
                    // layer id is stored so that the result can land only on the same layer, and
                    // the current time serves as the task id.
                    LoadBitmapItem item = getItem(r.getBitmap(), filter, tm.getColor(), rect.left, rect.top, rect.right, rect.bottom, v.getId() != R.id.filter_dialog_done, r.id, System.currentTimeMillis());
                    // getItem returns null both for an empty clamped rectangle and for a failed
                    // allocation, and both show the out-of-memory message.
                    if (item == null) {
                        setStatus(STATUS_ERROR_OUT_OF_MEMORY);
                        break;
                    }
                    doDownloadBitmap(item);
                }
                else {
                    setStatus(STATUS_ERROR_UNKNOWN);
                    break;
                }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void onAttachedToWindow() {
        // Each attach starts a new worker, which reads the queue current at that moment.
        super.onAttachedToWindow();
        isAttached = true;
        start();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // With isAttached false, the worker loop ends after its current item and finish ignores
        // every later result. Setting lastest to -1 drops the item in flight too.
        isAttached = false;
        lastest = -1L;
        // The dummy wakes a worker blocked in take() so that it can exit.
        downloadQueue.clear();
        LoadBitmapItem dummy = new LoadBitmapItem(null, null, 0, 0, 0, 0, 0, 0, 0, false, 0, 0L);
        dummy.this_is_dummy = true;
        downloadQueue.offer(dummy);
        // The dummy stays with this worker's queue; the worker of the next attach takes a new one.
        downloadQueue = new LinkedBlockingQueue<LoadBitmapItem>();
        // The filter panel and all listeners are removed, so the detached view reacts to no
        // further clicks or list events.
        root.removeAllViews();
        back.setOnClickListener(null);
        expandableListView.setOnChildClickListener(null);
        expandableListView.setOnGroupExpandListener(null);
        expandableListView.setOnGroupCollapseListener(null);
        doneButton.setOnClickListener(null);
        cancelButton.setOnClickListener(null);
        update.setOnClickListener(null);
        MainActivity.ToolManager tm = manager.get();
        if (tm != null) {
            tm.getMainActivity().onCancel(false);
        }
    }

    /**
     * ワーカースレッドからの処理結果を受け取るハンドラー
     */
    private static class StaticHandler extends Handler {

        WeakReference<SubFilter> parent;

        /**
         * The view is held weakly. A message that arrives after the view has been collected is
         * dropped without closing its item.
         */
        public StaticHandler(SubFilter parent) {
            this.parent = new WeakReference<SubFilter>(parent);
        }

        @Override
        public void handleMessage(Message msg) {
            SubFilter parent = this.parent.get();
            if (parent == null) {
                return;
            }
            parent.finish((LoadBitmapItem) msg.obj, msg.what);
        }
    }

    /**
     * 非同期でフィルター処理を行う各アイテム
     */
    private static class LoadBitmapItem {

        /**
         * Set only on the stop marker that onDetachedFromWindow offers. All other fields of that
         * marker are null or zero.
         */
        private boolean this_is_dummy = false;

        private FilterManager.Filter filter;

        // 引数
        private int[] pixels;
        /**
         * offset is the index in pixels of the first pixel of the target rectangle. stride is the
         * width of the read buffer and is used both for filtering and for writing back.
         */
        private final int offset;
        private final int stride;
        /**
         * x, y, width and height give the target rectangle in bitmap coordinates, without the
         * added filter radius.
         */
        private final int x, y, width, height;
        private int color;
        /**
         * Layer id at request time. finish writes back only if getLayer(-1) still has this id.
         */
        private final int targetUUID;
        /**
         * Compared with lastest in finish; a newer request or a reset makes this item stale.
         */
        private final long taskId;
        public final boolean cancelable;

        /**
         * コンストラクタ
         * @param filter フィルター
         * @param pixels ピクセル
         * @param x ピクセルX
         * @param y ピクセルY
         * @param color 色
         * @param cancelable キャンセル可能
         * @param targetUUID 更新先のレイヤーID
         * @param taskId タスクID
         */
        public LoadBitmapItem(FilterManager.Filter filter, int[] pixels, int offset, int stride, int x, int y, int width, int height, int color, boolean cancelable, int targetUUID, long taskId) {
            super();
            this.filter = filter;
            this.pixels = pixels;
            this.offset = offset;
            this.stride = stride;
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
            this.color = color;
            this.targetUUID = targetUUID;
            this.taskId = taskId;
            this.cancelable = cancelable;
        }

        /**
         * フィルターを適用する。
         * @return 適用できた場合は真
         */
        public boolean apply() {
            // The whole read buffer is filtered, border included, in place. Its height is derived
            // as pixels.length / stride, which getItem keeps exact.
            return filter.draw(stride, pixels.length / stride, pixels, color);
        }

        /**
         * Drops the references once the result has been handled, so apply can't be called
         * afterwards.
         */
        public void close() {
            filter = null;
            pixels = null;
        }
    }

    /**
     * Copies the pixels for a filter request. The requested rectangle is normalized and clamped to
     * the bitmap, then widened by the filter radius and clamped again. Returns null when the
     * clamped rectangle has no width or height, or when the buffer can't be allocated.
     */
    private static LoadBitmapItem getItem(Bitmap bitmap, FilterManager.Filter filter, int color, int x0, int y0, int x1, int y1, boolean cancelable, int targetUUID, long taskId) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int radius = filter.getRasius();

        // min and max make the result independent of which corner comes first.
        int _x0 = Math.min(x0, x1);
        int _x1 = Math.max(x0, x1);
        int _y0 = Math.min(y0, y1);
        int _y1 = Math.max(y0, y1);
        if (_x0 < 0) {
            _x0 = 0;
        }
        else if (_x0 > width) {
            _x0 = width;
        }
        if (_x1 < 0) {
            _x1 = 0;
        }
        else if (_x1 > width) {
            _x1 = width;
        }
        if (_y0 < 0) {
            _y0 = 0;
        }
        else if (_y0 > height) {
            _y0 = height;
        }
        if (_y1 < 0) {
            _y1 = 0;
        }
        else if (_y1 > height) {
            _y1 = height;
        }

        // フィルター半径分だけ広げた読み込み範囲
        x0 = _x0 - radius;
        x1 = _x1 + radius;
        y0 = _y0 - radius;
        y1 = _y1 + radius;
        if (x0 < 0) {
            x0 = 0;
        }
        else if (x0 > width) {
            x0 = width;
        }
        if (x1 < 0) {
            x1 = 0;
        }
        else if (x1 > width) {
            x1 = width;
        }
        if (y0 < 0) {
            y0 = 0;
        }
        else if (y0 > height) {
            y0 = height;
        }
        if (y1 < 0) {
            y1 = 0;
        }
        else if (y1 > height) {
            y1 = height;
        }

        // Example: on a 100x100 bitmap with rectangle (10,10)-(50,40) and radius 5, the read range
        // is (5,5)-(55,45), so width is 50 and height is 40.
        width = x1 - x0;
        height = y1 - y0;

        // Checked on the clamped rectangle before widening. For example, a rectangle lying
        // entirely to the right of the bitmap clamps to zero width and yields null.
        if (_x0 == _x1 || _y0 == _y1) {
            return null;
        }

        try {
            int[] pixels = new int[width * height];
            bitmap.getPixels(pixels, 0, width, x0, y0, width, height);
            // In the example, offset = (10-5) + (10-5)*50 = 255, and the item targets x 10, y 10,
            // width 40 and height 30. finish writes back only that inner part of the filtered
            // buffer.
            return new LoadBitmapItem(filter, pixels, (_x0 - x0) + (_y0 - y0) * width, width, _x0, _y0, _x1 - _x0, _y1 - _y0, color, cancelable, targetUUID, taskId);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Height is 40dp (converted to pixels) per visible row, plus a divider between each pair of
     * rows. With 5 groups and one expanded group of 5 filters, that is 10 rows: 10 times 40dp plus
     * 9 dividers.
     */
    private void setListViewHeightBasedOnChildren(ExpandableListView listView) {

        ExpandableListAdapter listAdapter = listView.getExpandableListAdapter();

        int totalHeight = 0;
        // Each group row counts once, and children count only for expanded groups.
        int totalItems = listAdapter.getGroupCount();
        for (int i = 0; i < listAdapter.getGroupCount(); ++i) {
            if (listView.isGroupExpanded(i)) {
                totalItems += listAdapter.getChildrenCount(i);
            }
        }
        totalHeight += Util.convertDpToPixelInt(40, getContext()) * totalItems;
        totalHeight += listView.getDividerHeight() * (totalItems - 1);

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        params.height = totalHeight;
        listView.setLayoutParams(params);
        listView.requestLayout();
    }

    /**
     * Group i holds the label of category i, so a group's position equals its category ID.
     */
    private List<Map<String, String>> getParentList(Context context) {
        List<Map<String, String>> groupList = new ArrayList<Map<String, String>>();

        for (int i = 0; i < CATEGORY_COUNT; i++) {
            Map<String, String> curGroupMap = new HashMap<String, String>();
            groupList.add(curGroupMap);
            curGroupMap.put(KEY1, getParentLabel(context, i));
        }

        return groupList;
    }

    private List<List<Map<String, String>>> getChildList(Context context) {
        List<List<Map<String, String>>> childList = new ArrayList<List<Map<String, String>>>();
        for (int i = 0; i < CATEGORY_COUNT; i++) {
            childList.add(getChild(context, i));
        }
        return childList;
    }

    private List<Map<String, String>> getChild(Context context, int category) {
        List<Map<String, String>> childList = new ArrayList<Map<String, String>>();
        for (FilterMetaData m : filterArray) {
            if (m.category != category)
                continue;
            final Map<String, String> curChildMap = new HashMap<String, String>();
            childList.add(curChildMap);
            // Children keep filterArray order within their category, and each label gets a leading
            // space.
            curChildMap.put(KEY1, " " + context.getString(m.resoucesId));
        }
        return childList;
    }

    /**
     * フィルター処理開始命令
     * @param item 処理アイテム
     */
    public void doDownloadBitmap(LoadBitmapItem item) {
        if (item == null) {
            setStatus(STATUS_ERROR_UNKNOWN);
            return;
        }
        // While a Done runs, every new request is dropped without a status change.
        if (commit) {
            return;
        }
        // A Done request locks back until finish handles its result. setStatus below disables Done
        // and Update as well.
        if (!item.cancelable) {
            commit = true;
            doneButton.setEnabled(false);
            update.setEnabled(false);
            back.setEnabled(false);
        }
        // Replacing the queue contents instead of appending keeps only the newest request waiting.
        // An item already taken by the worker still runs, but its result is dropped because
        // lastest moves on. Example: an Update at t1 is running when an Update at t2 arrives; t1's
        // result reaches finish with taskId t1 != t2 and is discarded.
        downloadQueue.clear();
        downloadQueue.offer(item);
        lastest = item.taskId;
        setStatus(STATUS_EXCUTE);
    }

    /**
     * UIスレッドで処理結果を反映する
     * @param item 処理アイテム
     * @param result 復帰値
     */
    private void finish(LoadBitmapItem item, int result) {
        // Results are applied only while attached and only for the newest task. Every item is
        // closed either way.
        if (isAttached && item.taskId == lastest) {
            MainActivity.ToolManager tm = manager.get();
            if (tm != null) {
                switch (result) {
                    case STATUS_DONE: {
                        Project project = tm.getProject();
                        if (project != null) {
                            tm.begin();
                            final Project.Resouce r = project.getLayer(-1);
                            // If the layer changed since the request, nothing is written and an
                            // unknown error is shown.
                            if (r.id == item.targetUUID) {
                                // Writes back only the target rectangle from inside the widened
                                // buffer, using the offset and stride from getItem.
                                r.getBitmap().setPixels(item.pixels, item.offset, item.stride, item.x, item.y, item.width, item.height);
                                if (!item.cancelable) {
                                    // For Done, end gets the written rectangle widened by one
                                    // pixel on the right and bottom, and the popup is dismissed.
                                    // Update leaves the panel open for further changes.
                                    tm.end(item.x, item.y, item.x + item.width + 1, item.y + item.height + 1);
                                    tm.getMainActivity().dismissPopup();
                                }
                                tm.getMainActivity().updateScreen();
                                setStatus(result);
                            }
                            else {
                                setStatus(STATUS_ERROR_UNKNOWN);
                            }
                        }
                        else {
                            setStatus(STATUS_ERROR_UNKNOWN);
                        }
                        break;
                    }
                    // Out of memory and invalid filter are the only worker errors shown with their
                    // own message.
                    case STATUS_ERROR_OUT_OF_MEMORY:
                        setStatus(result);
                        break;
                    case STATUS_ERROR_VOID_FILTER:
                        setStatus(result);
                        break;
                    // Any other worker code is shown as an unknown error.
                    default:
                        setStatus(STATUS_ERROR_UNKNOWN);
                }
            }
            else {
                setStatus(STATUS_ERROR_UNKNOWN);
            }
            // A Done that did not close the popup leaves it usable again.
            commit = false;
            // setStatus above has already re-enabled Done and Update, so only back remains to
            // unlock.
            back.setEnabled(true);
        }
        // Also runs for stale and ignored results, releasing the item's buffer reference.
        item.close();
    }

    /**
     * ステータスセット
     * @param status ステータス
     */
    private void setStatus(int status) {
        // hideProgress false shows the progress bar, and buttonsEnabled false disables Done and
        // Update. Only STATUS_EXCUTE changes them. Unknown codes leave the text as it is.
        boolean hideProgress = true;
        boolean buttonsEnabled = true;

        switch (status) {
            case STATUS_DONE:
                this.status.setText(R.string.mes_done);
                break;
            case STATUS_ERROR_EMPTY_REGION:
                this.status.setText(R.string.mes_empty_region);
                break;
            case STATUS_ERROR_OUT_OF_MEMORY:
                this.status.setText(R.string.mes_out_of_memory);
                break;
            case STATUS_ERROR_VOID_FILTER:
                this.status.setText(R.string.mes_invalid_filter);
                break;
            case STATUS_ERROR_UNKNOWN:
                this.status.setText("Unknown error.");
                break;
            case STATUS_UNDEFINED:
                this.status.setText("");
                break;
            case STATUS_EXCUTE:
                this.status.setText(R.string.mes_progress);
                hideProgress = false;
                buttonsEnabled = false;
                break;
            default:
                break;

        }
        // Any code other than STATUS_EXCUTE re-enables Done and Update and hides the progress bar.
        this.doneButton.setEnabled(buttonsEnabled);
        this.update.setEnabled(buttonsEnabled);
        this.progress.setVisibility(hideProgress ? View.GONE : View.VISIBLE);
    }

    /**
     * スレッドスタート
     */
    private void start() {
        // A worker still busy at a detach keeps its own queue, so the dummy meant for it never
        // stops the next worker.
        final BlockingQueue<LoadBitmapItem> queue = downloadQueue;

        // One thread per attach. It blocks on take() between requests and handles one item at a
        // time.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // The loop ends when the view is detached or when the stop marker arrives.
                while (isAttached) {
                    LoadBitmapItem item;
                    try {
                        // An interrupted take() is retried as long as the view is still attached.
                        item = queue.take();
                    } catch (Exception e) {
                        continue;
                    }

                    // ダミーアイテムなら終了させる
                    if (item.this_is_dummy) {
                        break;
                    }

                    // 処理
                    int result = STATUS_DONE;
                    // A false return from apply is reported as an invalid filter. An
                    // OutOfMemoryError is caught, so the loop keeps running and reports it
                    // instead.
                    try {
                        if (item.apply() == false) {
                            result = STATUS_ERROR_VOID_FILTER;
                        }
                    } catch (OutOfMemoryError e) {
                        result = STATUS_ERROR_OUT_OF_MEMORY;
                    }

                    // UIスレッドに返す
                    Message msg = new Message();
                    msg.obj = item;
                    msg.what = result;
                    handler.sendMessage(msg);
                }
            }
        }).start();
    }

    /**
     * フィルターメタデータ
     */
    private static class FilterMetaData {

        /**
         * 親カテゴリーID
         * @see ID_BLUR_SHARP
         * @see ID_PIXELATE
         * @see ID_CHANNELMIXER
         * @see ID_COLOR
         * @see ID_PHOTOEFFECT
         */
        private final int category;

        /** フィルターID */
        private final int id;

        /** リソースID */
        private final int resoucesId;

        /**
         * コンストラクタ
         * @param category カテゴリーID
         * @param id フィルターID
         * @param resourcesId リソースID
         */
        public FilterMetaData(int category, int id, int resourcesId) {
            // category must be one of the five category IDs for the filter to appear in the list.
            this.category = category;
            this.id = id;
            this.resoucesId = resourcesId;
        }

        @Override
        public FilterMetaData clone() {
            // Returns a copy with the same three values; onChildClick collects copies instead of
            // the array entries.
            return new FilterMetaData(category, id, resoucesId);
        }

    }

}
