/*
 * Shows a vertical, scrollable list of drawing-tool buttons and stores them in the private
 * SharedPreferences file "tools". In that file, the "set" key holds tool tags in display order,
 * and each tag has its own keys suffixed _src, _name and _params. The constructor reads that list,
 * or writes a default set, and builds one 40dp button per supported tool inside a FrameLayout that
 * places children 44dp apart. Taps and selectTool read the stored kind and params and pass them to
 * the listener. A long press removes a button and starts a drag; the drop reorders the button,
 * reports a deletion, or restores it, and the end of every drag rewrites the stored list.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;
import java.util.Set;

public class CustomToolSelectorEditor extends LinearLayout implements 
	View.OnClickListener, View.OnLongClickListener, View.OnDragListener {

	/**
	 * Name of the private preferences file; every read and write in this class goes through it, so
	 * the view methods and the static helpers share one store.
	 */
	private static final String XML_NAME = "tools";
	/**
	 * Key of the comma-separated ordered tag list; all other keys are a tag plus one of the
	 * suffixes below, e.g. tag "5" owns "5_src", "5_name" and "5_params".
	 */
	private static final String PREFS_KEY_LIST = "set";
	private static final String PREFS_KEY_SRC = "_src";
	private static final String PREFS_KEY_NAME = "_name";
	private static final String PREFS_KEY_PARAMS = "_params";

	
	/**
	 * Tool kind codes stored under the _src key; 12 is unused and tone is 15, so the codes are not
	 * a contiguous index, and addTool maps its template index to them separately.
	 */
	public static final int VALUE_SRC_PEN = 0;				//ペン
	public static final int VALUE_SRC_PENCIL = 1;			//鉛筆
	public static final int VALUE_SRC_AIRBRUSH = 2;			//エアブラシ
	public static final int VALUE_SRC_ERASER = 3;			//消しゴム
	public static final int VALUE_SRC_MARKER = 4;			//マーカー
	public static final int VALUE_SRC_BRUSH = 5;			//絵の具
	public static final int VALUE_SRC_BLUR = 6;				//ぼかし
	public static final int VALUE_SRC_SMUDGE = 7;			//指
	public static final int VALUE_SRC_BITMAP_PEN = 8;		//画像ペン
	public static final int VALUE_SRC_FILTER_PEN = 9;		//補色ペン
	public static final int VALUE_SRC_FILL = 10;			//フィルペン
	public static final int VALUE_SRC_BUCKET = 11;			//塗りつぶし
	public static final int VALUE_SRC_TONE = 15;			//トーン
	public static final int VALUE_SRC_COPY = 13;			//コピーツール
	public static final int VALUE_SRC_SELECT = 14;			//個別選択ツール
	public static final int VALUE_SRC_TEXT = 16;			//文字書くペン

	/**
	 * Receiver of selection and deletion events; while it is null, taps do nothing and selectTool
	 * returns false.
	 */
	public void setListener(OnCustomToolViewEventListener listener){
		this.listener = listener;
	}
	
	
	/**
	 * Uses the first tag of the saved list as the default tool; a missing list key or an empty
	 * list value gives a tag-less "Temporary" pen instead, and params are null when none are
	 * stored or the JSON fails to parse.
	 */
	public static ToolMetaData getDefaultTool(Context context) {
		SharedPreferences pref = context.getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
		String tag = null, toolname = "Temporary";
		int src = CustomToolSelectorEditor.VALUE_SRC_PEN;
		HashMap<String, String> params = null;
		if(pref != null && pref.contains(PREFS_KEY_LIST)){
			//有効リストがあれば
			String listStr = pref.getString(PREFS_KEY_LIST, "");
			// An empty string split on commas yields one empty element, so the isEmpty check
			// below, not the array length, is what detects an empty list.
			String[] list = listStr.split(",");
			if(!listStr.isEmpty() && list != null && list.length > 0){
				//先頭のツールを既定として使う
				tag = list[0];
				toolname = pref.getString(tag + PREFS_KEY_NAME, "Tool");
				src = pref.getInt(tag + PREFS_KEY_SRC, CustomToolSelectorEditor.VALUE_SRC_PEN);
				params = decodeMap(pref.getString(tag + PREFS_KEY_PARAMS, null));
				return new ToolMetaData(tag, toolname, src, params);
			}else {
				//idリストが保存されているのにデータがない
				return new ToolMetaData(null, "Temporary", CustomToolSelectorEditor.VALUE_SRC_PEN, null);
			}
		}else {
			//何も設定がない
			return new ToolMetaData(null, "Temporary", CustomToolSelectorEditor.VALUE_SRC_PEN, null);
		}
	}
	
	/**
	 * Looks up a tool only if its tag appears in the saved list; a null tag, a missing list or an
	 * unknown tag all defer to getDefaultTool, so the result is never null.
	 */
	public static ToolMetaData getTool(Context context, String _tag) {
		SharedPreferences pref = context.getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
		String tag = null, toolname = "Tool";
		int src = CustomToolSelectorEditor.VALUE_SRC_PEN;
		HashMap<String, String> params = null;
		if(_tag != null && pref != null && pref.contains(PREFS_KEY_LIST)){
			//有効リストがあれば
			String listStr = pref.getString(PREFS_KEY_LIST, "");
			String[] list = listStr.split(",");
			if(!listStr.isEmpty() && list != null){
				// Membership in the list, not just the presence of per-tag keys, decides validity,
				// so keys left behind by a removed tag are ignored here.
				for(String tmp: list){
					if(_tag.equals(tmp)){
						tag = tmp;
						break;
					}
				}
				if(tag != null){
					src = pref.getInt(tag + PREFS_KEY_SRC, CustomToolSelectorEditor.VALUE_SRC_PEN);
					params = decodeMap(pref.getString(tag + PREFS_KEY_PARAMS, null));
					toolname = pref.getString(tag + PREFS_KEY_NAME, "Tool");
				}else {
					//そんなIDはない！
					return getDefaultTool(context);
				}
			}else {
				//idリストが保存されているのにデータがない
				return getDefaultTool(context);
			}
		}else {
			//そんなIDはない！
			return getDefaultTool(context);
		}
		return new ToolMetaData(tag, toolname, src, params);
	}
	
	
	/**
	 * Immutable snapshot of one tool returned by the static lookups; tag is null for the fallback
	 * tool and params may be null.
	 */
	public static class ToolMetaData{
		public final String tag;
		public final String name;
		public final int src;
		public final HashMap<String, String> params;
		public ToolMetaData(String tag, String name, int src, HashMap<String, String> params){
			this.tag = tag;
			this.name = name;
			this.src = src;
			this.params = params;
		}
	}
	
	/**
	 * Checks the buttons currently in the container, not preferences; null or empty gives false,
	 * and a button detached for dragging is not found.
	 */
	private boolean containTag(String _tag){
		if(_tag == null || _tag.isEmpty()){
			return false;
		}
		int num = mLayoutLeft.getChildCount();
		for(int i = 0; i < num; i++){
			Object d =  mLayoutLeft.getChildAt(i).getTag();
			if(d != null && d instanceof ToolTag && ((ToolTag)d).tag.equals(_tag)){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Draws random long values as decimal strings until one matches no current button, so the new
	 * tag is unique among shown tools.
	 */
	private String createTag(){
		String tag;
		Random rnd = new Random();
		do{
			tag = String.valueOf(rnd.nextLong());
		}while(containTag(tag));
		return tag;
	}
	
	/**
	 * Stores params as JSON under tag + "_params" only for tags currently shown; other tags are
	 * ignored without error, and commit writes synchronously.
	 */
	public void saveTool(String tag, HashMap<String, String> param){
		if(containTag(tag)){
			Gson gson = new Gson();
			String paramStr = gson.toJson(param);
			getContext().getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE)
					.edit().putString(tag + PREFS_KEY_PARAMS, gson.toJson(param)).commit();
		}
	}
	
	/**
	 * Parses a JSON object into a string map; null, empty or malformed input yields null because
	 * the parse exception is swallowed.
	 */
	private static HashMap<String, String> decodeMap(String str){
		if(str != null && !str.isEmpty()){
			Gson gson = new Gson();
			HashMap<String, String> map = null;
			try{
				map = gson.fromJson(str, new TypeToken<HashMap<String, String>>(){}.getType());
			}catch(Exception e){}
			return map;
		}
		return null;
	}
	

	
	/**
	 * Highlights the button whose tag matches and clears all others; a tag that is not shown
	 * leaves every button cleared.
	 */
	public void setFocusItem(String tag){
		int num = mLayoutLeft.getChildCount();
		for(int i = 0; i < num; i++){
			boolean isFocus = false;
			Object d =  mLayoutLeft.getChildAt(i).getTag();
			if(d != null && d instanceof ToolTag && ((ToolTag)d).tag.equals(tag)){
				isFocus = true;
			}
			View v = mLayoutLeft.getChildAt(i);
			if(v instanceof CustomImageButton) {
				((CustomImageButton)v).setState(isFocus);
			}
		}
	}
	
	/**
	 * Per-button data held in the view's tag; tag is fixed while name and src are mutable, so a
	 * rename updates this copy without rebuilding the button.
	 */
	private static class ToolTag{
		public final String tag;
		public String name;
		public int src;
		
		public ToolTag(String tag, String name, int src){
			this.tag = tag;
			this.name = name;
			this.src = src;
		}
		@Override
		public boolean equals(Object o){
			return tag.equals(o);
		}
		@Override
		public int hashCode(){
			return tag.hashCode();
		}
	}
	
	/**
	 * mScrollLeft and mDelView come from the inflated layout; mLayoutLeft is built in the
	 * constructor and placed inside the scroll view.
	 */
	private ScrollView mScrollLeft;
	private FrameLayout mLayoutLeft;
	private ImageView mDelView;
	private OnCustomToolViewEventListener listener;

	/**
	 * Pixel sizes computed once: 48dp is the delete strip height and the scroll margin, 44dp is
	 * the row pitch, and 4dp is the left inset.
	 */
	private final int _48dp, _4dp, _44dp;
	
	/**
	 * onItemDeleted receives the removed button's ToolTag as an Object; onItemSelected receives
	 * the stored kind and decoded params.
	 */
	public interface OnCustomToolViewEventListener{
		public void onItemDeleted(Object data);
		public void onItemSelected(String tag, String name, int src, HashMap<String, String> param);
	}

	@SuppressWarnings("deprecation")
	public CustomToolSelectorEditor(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		_48dp = Util.convertDpToPixelInt(48, context);
		_4dp = Util.convertDpToPixelInt(4, context);
		_44dp = Util.convertDpToPixelInt(44, context);
		final int _2dp = Util.convertDpToPixelInt(2, context);
		
		View child = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
				.inflate(R.layout.custom_tool_selector, this);
		mScrollLeft = (ScrollView)child.findViewById(R.id.scroll_left);
		mDelView = (ImageView)child.findViewById(R.id.tool_selector_delete);
		
		
		// Places child i at x = 4dp and y = 44dp * i + 2dp, e.g. the third button at 90dp;
		// measuring reports a height of childCount * 44dp so the scroll view knows how far it can
		// scroll.
		mLayoutLeft = new FrameLayout(context, attrs){	
			//子ビューを縦一列に44dp間隔で並べる
			@Override
			protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
				super.onLayout(changed, left, top, right, bottom);
				int childCount = getChildCount();
				for(int index = 0; index < childCount; index++){
					View v = mLayoutLeft.getChildAt(index);
					v.setX(_4dp);
					v.setY(_44dp * index + _2dp);
				}
			}
			
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
				setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), getChildCount() * _44dp);
			}
			
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
			}
		};
		// Animates the insertions and removals that happen while buttons are reordered.
		mLayoutLeft.setLayoutTransition(new LayoutTransition());
		mScrollLeft.addView(mLayoutLeft, new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
		// Drag events are handled on this whole view, so drops over the delete strip, which lies
		// outside the list, are also received.
		setOnDragListener(this);
		SharedPreferences pref = context.getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
		// Restores saved tools in saved order, skipping tags whose _src is missing (read as -1) or
		// unknown; if none survive, the default set replaces everything.
		if(pref != null && pref.contains(PREFS_KEY_LIST)){
			String listStr = pref.getString(PREFS_KEY_LIST, "");
			String[] list;
			if(!listStr.isEmpty()){
				list = listStr.split(",");
				for(String tmp: list){
					if(isSupported(pref.getInt(tmp + PREFS_KEY_SRC, -1))) {
						addMenuItem(context, tmp, pref.getString(tmp + PREFS_KEY_NAME, ""), pref.getInt(tmp + PREFS_KEY_SRC, 0), -1);
					}
				}
			}
			if(mLayoutLeft.getChildCount() == 0){
				loadDefault(context);
			}
		}else {
			loadDefault(context);
		}
	}
	
	/**
	 * Rebuilds the 16 built-in tools with tags equal to their kind codes, then clears the whole
	 * preference file and writes the list plus each name and src, so stored params and custom
	 * tools are discarded.
	 */
	private void loadDefault(Context context){
		mLayoutLeft.removeAllViews();
		Resources resource = context.getResources();
		addMenuItem(context, "0", resource.getString(R.string.tool_pen), VALUE_SRC_PEN, -1);
		addMenuItem(context, "1", resource.getString(R.string.tool_pencil), VALUE_SRC_PENCIL, -1);
		addMenuItem(context, "2", resource.getString(R.string.tool_airbrush), VALUE_SRC_AIRBRUSH, -1);
		addMenuItem(context, "3", resource.getString(R.string.tool_eraser), VALUE_SRC_ERASER, -1);
		addMenuItem(context, "4", resource.getString(R.string.tool_marker), VALUE_SRC_MARKER, -1);
		addMenuItem(context, "5", resource.getString(R.string.tool_mixer), VALUE_SRC_BRUSH, -1);
		addMenuItem(context, "6", resource.getString(R.string.tool_blur), VALUE_SRC_BLUR, -1);
		addMenuItem(context, "7", resource.getString(R.string.tool_smudge), VALUE_SRC_SMUDGE, -1);
		addMenuItem(context, "8", resource.getString(R.string.tool_bitmap_spot), VALUE_SRC_BITMAP_PEN, -1);
		addMenuItem(context, "9", resource.getString(R.string.filter_colormatrix), VALUE_SRC_FILTER_PEN, -1);
		addMenuItem(context, "10", resource.getString(R.string.tool_fill), VALUE_SRC_FILL, -1);
		addMenuItem(context, "11", resource.getString(R.string.tool_bucket), VALUE_SRC_BUCKET, -1);
		addMenuItem(context, "15", resource.getString(R.string.tool_tone), VALUE_SRC_TONE, -1);
		addMenuItem(context, "13", resource.getString(R.string.tool_copy), VALUE_SRC_COPY, -1);
		addMenuItem(context, "14", resource.getString(R.string.action_select), VALUE_SRC_SELECT, -1);
		addMenuItem(context, "16", resource.getString(R.string.tool_text_renderer), VALUE_SRC_TEXT, -1);
				
		SharedPreferences pref = context.getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
		if(pref == null){
			return;
		}
		
		SharedPreferences.Editor editor = pref.edit();
		editor.clear();
		// This literal must match the order and tags of the addMenuItem calls above, since it is
		// written directly rather than built from the children.
		editor.putString(PREFS_KEY_LIST, "0,1,2,3,4,5,6,7,8,9,10,11,15,13,14,16");
		int count = mLayoutLeft.getChildCount();
		for(int i = 0; i < count; i++){
			Object tag =  mLayoutLeft.getChildAt(i).getTag();
			if(tag != null && tag instanceof ToolTag){
				ToolTag t = (ToolTag)tag;
				editor.putString(t.tag + PREFS_KEY_NAME, t.name);
				editor.putInt(t.tag + PREFS_KEY_SRC, t.src);
			}
		}
		editor.commit();
	}
	
	/**
	 * Creates one 40dp image button that carries a ToolTag and routes taps and long presses to
	 * this class; index -1 appends, and any other value is clamped to 0..childCount by Util.limit
	 * and inserted there.
	 */
	private void addMenuItem(Context context, String tag, String name, int src, int index){
		CustomImageButton v = new CustomImageButton(context);
		v.setBackgroundResource(R.drawable.background_popup_childs);
		v.setTag(new ToolTag(tag, name, src));
		v.setState(false);
		v.setScaleType(ImageView.ScaleType.FIT_CENTER);
		
		int margin = Util.convertDpToPixelInt(8, context);
		v.setPadding(margin, margin, margin, margin);
		// An unknown src already maps to the help icon through getResouceId; the catch also covers
		// a drawable that fails to load.
		try{
			v.setImageDrawable(context.getResources().getDrawable(getResouceId(src)));
		}catch(Exception e){
			//リソースが取得できなかったときはヘルプアイコンにする
			v.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_help));
		}
		
		v.setLongClickable(true);
		v.setOnClickListener(this);
		v.setOnLongClickListener(this);
		int _40dp = Util.convertDpToPixelInt(40, context);
		FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(_40dp, _40dp);
		
		
		if(index < 0){
			mLayoutLeft.addView(v, param);
		}else {
			mLayoutLeft.addView(v, Util.limit(index, 0, mLayoutLeft.getChildCount()), param);
		}
	}
		
	
	/**
	 * The button currently being dragged; it is detached during the drag and then reinserted or
	 * dropped by ACTION_DROP or ACTION_DRAG_ENDED.
	 */
	private View mDragView;

	/**
	 * The delete strip is visible only while a drag is in progress.
	 */
	private void setSystemMenuState(boolean isHidden){
		if(isHidden){
			mDelView.setVisibility(View.GONE);
		}else {
			mDelView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Starts a drag with the button as local state, shows the delete strip, then detaches the
	 * button so the remaining ones close the gap; returning true consumes the long press so no
	 * click follows.
	 */
	@Override
	public boolean onLongClick(View v) {
		
		mDragView = v;
		
		// onDrag never reads this clip text; placement comes from event coordinates and mDragView.
		ClipData clipdata = ClipData.newPlainText("text", "text : " + v.toString());
		v.startDrag(
				clipdata,
				new View.DragShadowBuilder(v), 
				v, 
				0
				);
		setSystemMenuState(false);
		mLayoutLeft.removeView(mDragView);
		
		return true;
	}
	
	
	/**
	 * Reports the tapped tool: kind and params come from preferences, while the name comes from
	 * the in-memory ToolTag; src falls back to 0 (pen) when nothing is stored.
	 */
	@Override
	public void onClick(View v) {
		if(v.getTag() != null && v.getTag() instanceof ToolTag){
			ToolTag tag = (ToolTag)v.getTag();
			if(listener != null){
				int src = 0;
				HashMap<String, String> param = null;
				SharedPreferences pref = getContext().getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
				if(pref != null){
					src = pref.getInt(tag.tag + PREFS_KEY_SRC, 0);
					param = decodeMap(pref.getString(tag.tag + PREFS_KEY_PARAMS, null));
				}
				listener.onItemSelected(tag.tag, tag.name, src, param);
			}
		}
	}
	
	/**
	 * Works like a tap but by tag, returning true only when a listener exists and the tag is
	 * shown; here the name is read from preferences and may be null.
	 */
	public boolean selectTool(String tag){
		if(listener != null && containTag(tag)){
			SharedPreferences pref = getContext().getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
			if(pref != null){
				int src = pref.getInt(tag + PREFS_KEY_SRC, 0);
				HashMap<String, String> param = decodeMap(pref.getString(tag + PREFS_KEY_PARAMS, null));
				String name = pref.getString(tag + PREFS_KEY_NAME, null);
				listener.onItemSelected(tag, name, src, param);
				return true;
			}
		}
		return false;
	}
	
	
	@Override
	public boolean onDrag(View v, DragEvent event) {
		
		// ACTION_DROP arrives before ACTION_DRAG_ENDED and clears mDragView, so ENDED re-adds the
		// button only when no drop happened here.
		switch(event.getAction()){
		
		case DragEvent.ACTION_DRAG_ENDED:
			//ドラッグした結果ドロップできなかったときなど
			if(!event.getResult() && mDragView != null){
				// getDropPosition(_48dp) yields scrollY / 44dp, the row at the top of the visible
				// area; e.g. when scrolled by 132dp the button returns at index 3.
				mLayoutLeft.addView(mDragView, getDropPosition(_48dp));
				mDragView = null;
			}
			
			setSystemMenuState(true);
			requestLayout();
			mDelView.clearColorFilter();
			// Every drag end, whether the drop succeeded or not, rewrites the list from the
			// current children, which persists both reorders and deletions.
			saveToolList2();
			break;
			

		case DragEvent.ACTION_DRAG_EXITED:
			mDelView.clearColorFilter();
			break;
			
		// The top 48dp of this view is the delete area, and the red tint previews that a drop
		// there deletes.
		case DragEvent.ACTION_DRAG_LOCATION:
			//削除エリアの上にあれば赤くする
			if((int)event.getY() < Util.convertDpToPixelInt(48, getContext())){
				mDelView.setColorFilter(Color.RED);
			}else {
				mDelView.clearColorFilter();
			}
			
			//自動スクロール機能
			if(event.getY() < _48dp + _48dp){
				mScrollLeft.smoothScrollBy(0, -_44dp / 2);
			}else if(event.getY() > getHeight() - _48dp - _48dp){
				mScrollLeft.smoothScrollBy(0, _44dp / 2);
			}
			
			break;

		// A drop above 48dp reports deletion and discards the button; otherwise the button is
		// reinserted at the row under the finger, and clearing mDragView stops DRAG_ENDED from
		// adding it again.
		case DragEvent.ACTION_DROP:
			if((int)event.getY() < _48dp){
				if(listener != null){
					listener.onItemDeleted(mDragView.getTag());
				}
			}else if(mDragView != null){
				mLayoutLeft.addView(mDragView, getDropPosition((int)event.getY()));
			}
			mDragView = null;
			break;
		}
		
		return true;
	}
	
	/**
	 * Converts a y in this view to a child index: subtract the 48dp strip, add the scroll offset,
	 * divide by the 44dp pitch, then clamp to 0..childCount; e.g. y = 150dp with no scroll gives
	 * (150 - 48) / 44 = 2.
	 */
	private int getDropPosition(int y){
		return Util.limit((y - _48dp + mScrollLeft.getScrollY()) / _44dp, 0, mLayoutLeft.getChildCount());
	}
	
	
	/**
	 * Writes the tag list in current child order plus each tag's src and name; params are left
	 * untouched, and keys of removed tags stay until repairPreferences runs.
	 */
	public void saveToolList2(){
		SharedPreferences prefs = getContext().getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
		if(prefs == null){
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		StringBuilder builder = new StringBuilder();
		int count = mLayoutLeft.getChildCount();
		boolean init = false;
		for(int i = 0; i < count; i++){
			Object d = mLayoutLeft.getChildAt(i).getTag();
			if(d != null & d instanceof ToolTag){
				ToolTag tag = (ToolTag)d;
				if(tag.tag == null || tag.tag.isEmpty()) {
					//ありえないはずだけど念のため
					continue;
				}
				if(init){
					builder.append(",");
				}else {
					init = true;
				}
				builder.append(tag.tag);
				editor.putInt(tag.tag + PREFS_KEY_SRC, tag.src);
				editor.putString(tag.tag + PREFS_KEY_NAME, tag.name);
			}
		}
		//デリミタはコンマ
		editor.putString(PREFS_KEY_LIST, builder.toString());
		editor.commit();
	}
	
	/**
	 * Removes every key that does not start with a listed tag followed by "_", and clears the file
	 * entirely when the list key is missing; with tag "1" listed, "1_src" is kept but "10_src"
	 * survives only if "10" is also listed.
	 */
	public static void repairPreferences(Context context){
		if(context == null){
			return;
		}
		SharedPreferences prefs = context.getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
		if(prefs == null){
			return;
		}
		if(prefs.contains(PREFS_KEY_LIST)){
			String listStr = prefs.getString(PREFS_KEY_LIST, "");
			String[] tags = listStr.split(",");
			SharedPreferences.Editor editor = prefs.edit();
			try{
				// Removals are queued in the editor and applied only at commit, so the map being
				// iterated does not change during the loop.
				Set<? extends Map.Entry<String,?>> set = prefs.getAll().entrySet();
				loop:
				for(Map.Entry<String,?> ent: set){
					String key = ent.getKey();
					if(PREFS_KEY_LIST.equals(key)){
						continue;
					}
					for(String tag: tags){
						if(key.startsWith(tag + "_")){
							//無事
							continue loop;
						}
					}
					//このキーのデータたちは破損とみなす
					editor.remove(key);
				}
			}catch(NullPointerException e){
			}
			editor.commit();
		}else {
			//破損
			prefs.edit().clear().commit();
		}
	}
	
	/**
	 * A null or empty name becomes the R.string.tool text; the name is stored and the in-memory
	 * ToolTag updated only for a shown tag, and the name actually used is returned either way.
	 */
	public String setToolName_2(String tag, String name){
		if(name == null || name.isEmpty()){
			name = (String) getContext().getText(R.string.tool);
		}
		if(containTag(tag)){
			SharedPreferences prefs = getContext().getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
			if(prefs != null){
				prefs.edit().putString(tag + PREFS_KEY_NAME, name).commit();
			}
			int count = mLayoutLeft.getChildCount();
			for(int i = 0; i < count; i++){
				Object d = mLayoutLeft.getChildAt(i).getTag();
				if(d != null & d instanceof ToolTag){
					ToolTag _t = (ToolTag)d;
					if(_t.tag.equals(tag)){
						_t.name = name;
					}
				}
			}
		}
		return name;
	}
	
	/**
	 * Returns the stored name for a shown tag; an unknown tag or a missing name key yields the
	 * generic R.string.tool text.
	 */
	public String getToolName_2(String tag){
		if(containTag(tag)){
			SharedPreferences prefs = getContext().getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
			if(prefs != null){
				return prefs.getString(tag + PREFS_KEY_NAME, (String) getContext().getText(R.string.tool));
			}
		}
		return (String) getContext().getText(R.string.tool);
	}
	
	/**
	 * Display names in the template order that addTool expects: index 12 is copy, 13 select, 14
	 * tone and 15 text, which differs from the VALUE_SRC codes.
	 */
	public String[] getToolTemplateList(){
		Context c = getContext();
		return new String[]{
				c.getString(R.string.tool_pen),				//ペン
				c.getString(R.string.tool_pencil),			//鉛筆
				c.getString(R.string.tool_airbrush),		//エアブラシ
				c.getString(R.string.tool_eraser),			//消しゴム
				c.getString(R.string.tool_marker),			//マーカー
				c.getString(R.string.tool_mixer),			//絵の具
				c.getString(R.string.tool_blur),			//ぼかし
				c.getString(R.string.tool_smudge),			//指
				c.getString(R.string.tool_bitmap_spot),		//画像ペン
				c.getString(R.string.filter_colormatrix),	//補色ペン
				c.getString(R.string.tool_fill),			//フィルペン
				c.getString(R.string.tool_bucket),			//バケツ
				c.getString(R.string.tool_copy),			//コピーツール
				c.getString(R.string.action_select),		//選択ツール（個別）
				c.getString(R.string.tool_tone),			//トーン
				c.getString(R.string.tool_text_renderer),	//文字
		};
	}
	
	/**
	 * Adds a tool from template index 0..15 at the top with a fresh random tag, scrolls to the
	 * top, and saves the list together with the new tool's src and name.
	 */
	public void addTool(int spinnerTemplateIndex){
		int src = -1;
		String name = "Tool";
		Context c = getContext();
		// Accepts the 16 template indices 0..15; VALUE_SRC_TONE equals 15, which is why it serves
		// as the upper bound here.
		if(spinnerTemplateIndex < 0 || VALUE_SRC_TONE < spinnerTemplateIndex){
			return;
		}
		switch(spinnerTemplateIndex){
		case 0:
			src = VALUE_SRC_PEN;
			name = c.getString(R.string.tool_pen);
			break;
		case 1:
			src = VALUE_SRC_PENCIL;
			name = c.getString(R.string.tool_pencil);
			break;
		case 2:
			src = VALUE_SRC_AIRBRUSH;
			name = c.getString(R.string.tool_airbrush);
			break;
		case 3:
			src = VALUE_SRC_ERASER;
			name = c.getString(R.string.tool_eraser);
			break;
		case 4:
			src = VALUE_SRC_MARKER;
			name = c.getString(R.string.tool_marker);
			break;
		
		case 5:
			src = VALUE_SRC_BRUSH;
			name = c.getString(R.string.tool_mixer);
			break;
		case 6:
			src = VALUE_SRC_BLUR;
			name = c.getString(R.string.tool_blur);
			break;
		case 7:
			src = VALUE_SRC_SMUDGE;
			name = c.getString(R.string.tool_smudge);
			break;
		case 8:
			src = VALUE_SRC_BITMAP_PEN;
			name = c.getString(R.string.tool_bitmap_spot);
			break;
		case 9:
			src = VALUE_SRC_FILTER_PEN;
			name = c.getString(R.string.filter_colormatrix);
			break;
		
		case 10:
			src = VALUE_SRC_FILL;
			name = c.getString(R.string.tool_fill);
			break;
		case 11:
			src = VALUE_SRC_BUCKET;
			name = c.getString(R.string.tool_bucket);
			break;
		case 12:
			//コピー
			src = VALUE_SRC_COPY;
			name = c.getString(R.string.tool_copy);
			break;
		case 13:
			//選択ツール（個別
			src = VALUE_SRC_SELECT;
			name = c.getString(R.string.action_select);
			break;
		
		case 14:
			src = VALUE_SRC_TONE;
			name = c.getString(R.string.tool_tone);
			break;
		case 15:
			src = VALUE_SRC_TEXT;
			name = c.getString(R.string.tool_text_renderer);
			break;
		}
		String tag = createTag();
		
		// Index 0 inserts the new button before all others, matching the scroll to the top that
		// follows.
		addMenuItem(getContext(), tag, name, src, 0);
		mScrollLeft.setScrollY(0);
		
		
		//一応ここでリストに保存
		StringBuilder builder = new StringBuilder();
		int count = mLayoutLeft.getChildCount();
		boolean init = false;
		for(int i = 0; i < count; i++){
			Object d = mLayoutLeft.getChildAt(i).getTag();
			if(d != null & d instanceof ToolTag){
				ToolTag mtag = (ToolTag)d;
				if(mtag.tag == null || mtag.tag.isEmpty()) {
					//ありえないはずだけど念のため
					continue;
				}
				if(init){
					builder.append(",");
				}else {
					init = true;
				}
				builder.append(mtag.tag);
			}
		}
		String list = builder.toString();
		
		SharedPreferences prefs = c.getSharedPreferences(XML_NAME, Activity.MODE_PRIVATE);
		if(prefs == null){
			return;
		}
		SharedPreferences.Editor editor = prefs.edit();
		// Drops any params left under the same tag so the new tool starts with none.
		if(prefs.contains(tag + PREFS_KEY_PARAMS)){
			editor.remove(tag + PREFS_KEY_PARAMS);
		}
		editor.putString(PREFS_KEY_LIST, list);
		editor.putInt(tag + PREFS_KEY_SRC, src);
		editor.putString(tag + PREFS_KEY_NAME, name);
		editor.commit();
		
	}
	
	/**
	 * Maps a kind code to its icon drawable, and any unknown code gets the help icon.
	 */
	public static int getResouceId(int src){
		switch(src){
		case VALUE_SRC_PEN:
			return R.drawable.ic_action_pen;
		case VALUE_SRC_PENCIL:
			return R.drawable.ic_action_pencil;
		case VALUE_SRC_AIRBRUSH:
			return R.drawable.ic_action_airblush;
		case VALUE_SRC_ERASER:
			return R.drawable.ic_action_eraser;
		case VALUE_SRC_MARKER:
			return R.drawable.ic_action_marker;
		case VALUE_SRC_BRUSH:
			return R.drawable.ic_action_brush;
		case VALUE_SRC_BLUR:
			return R.drawable.ic_action_blur;
		case VALUE_SRC_SMUDGE:
			return R.drawable.ic_action_smudge;
		case VALUE_SRC_BITMAP_PEN:
			return R.drawable.ic_action_edit_picu;
		case VALUE_SRC_FILTER_PEN:
			return R.drawable.ic_action_edit_color;
		case VALUE_SRC_FILL:
			return R.drawable.ic_action_stop;
		case VALUE_SRC_BUCKET:
			return R.drawable.ic_action_bucket;
		case VALUE_SRC_TONE:
			return R.drawable.ic_action_tone;
		case VALUE_SRC_COPY:
			return R.drawable.ic_action_copy;
		case VALUE_SRC_SELECT:
			return R.drawable.ic_action_select;
		case VALUE_SRC_TEXT:
			return R.drawable.ic_action_text;
		default:
			return R.drawable.ic_action_help;
		}
	}
	
	/**
	 * True exactly for the 16 VALUE_SRC codes; the constructor uses it to drop saved tools whose
	 * kind is missing (read as -1) or unknown.
	 */
	public static boolean isSupported(int src){
		switch(src){
		case VALUE_SRC_PEN:
			return true;
		case VALUE_SRC_PENCIL:
			return true;
		case VALUE_SRC_AIRBRUSH:
			return true;
		case VALUE_SRC_ERASER:
			return true;
		case VALUE_SRC_MARKER:
			return true;
		case VALUE_SRC_BRUSH:
			return true;
		case VALUE_SRC_BLUR:
			return true;
		case VALUE_SRC_SMUDGE:
			return true;
		case VALUE_SRC_BITMAP_PEN:
			return true;
		case VALUE_SRC_FILTER_PEN:
			return true;
		case VALUE_SRC_FILL:
			return true;
		case VALUE_SRC_BUCKET:
			return true;
		case VALUE_SRC_TONE:
			return true;
		case VALUE_SRC_COPY:
			return true;
		case VALUE_SRC_SELECT:
			return true;
		case VALUE_SRC_TEXT:
			return true;
		default:
			return false;
		}
	}
}
