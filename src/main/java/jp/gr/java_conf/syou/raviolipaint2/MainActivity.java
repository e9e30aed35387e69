/*
 * Runs the main painting screen, linking a Screen view, a tool panel, a layer list and popup
 * windows to the Project held by the application object (Globals). Touch, path and redraw
 * callbacks from Screen arrive through the OnScreenEventListener methods and pass through
 * ToolManager, which hands them to the Project together with the active Tool; Screen.forceUpdate
 * then redraws. Keyboard shortcuts, side-bar and menu clicks, and dialog results start project
 * operations such as new, open, save, export, paste and layer edits; dialog results are routed by
 * tag string through onDialogClicked, onFileSelected, onInputFinished and onActivityResult.
 * onPostResume builds a first project on a fresh start, or reloads the autosave after recreation
 * when no project is present. onPause releases project resources and stores the ten registered
 * tool slots.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import dialogfragment.AsyncExportDialogFragment;
import dialogfragment.AsyncExportOpenRaster;
import dialogfragment.AsyncLoadDialogFragment;
import dialogfragment.AsyncSaveDialogFragment;
import dialogfragment.ExportSettings;
import dialogfragment.Input;
import dialogfragment.ProjectCreator;
import dialogfragment.Selector;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.raldadex.android.utility.dialogfragment.fileselect.FileSelect;

/**
 * The activity is both the Selector dialogs' callback target and Screen's event listener, so most
 * user actions come back into this class by tag or by callback rather than by direct calls.
 */
public class MainActivity extends Activity implements Selector.SelectDialogCallbacks, Screen.OnScreenEventListener
	{
		
	/**
	 * Bundle key for the target path that is attached to an overwrite-confirmation dialog;
	 * onDialogClicked reads it back from params once the user confirms.
	 */
	protected static final String KEY_FILE_PATH = "output_file_path";
	/**
	 * Request codes given to pickImageFromGallery and dispatched in onActivityResult; each one
	 * decides what the picked image becomes: a new project, a paste image, a plain layer, a tiled
	 * layer or a tool bitmap.
	 */
	static final int RESULT_PICK_FILE_NAME_FOR_IMPORT = 1;
	static final int RESULT_PICK_FILE_NAME_FOR_PASTE = 2;
	static final int RESULT_PICK_FILE_NAME_FOR_ADD_LAYER = 3;
	static final int RESULT_PICK_FILE_NAME_FOR_ADD_TILED_LAYER = 4;
	static final int RESULT_PICK_FILE_NAME_FOR_TOOL_BMP = 5;

	// ダイアログのタグ
	protected static final String TAG_I_SET_TEXT_TOOL_STRING = "edit_text_tool_string";
	protected static final String TAG_I_SET_TOOL_NAME = "edit_tool_name";
	protected static final String TAG_I_SET_LAYER_NAME = "edit_layer_name";
	protected static final String TAG_F_SET_EXPORT_SETTINGS = "set_export_settings";
	protected static final String TAG_F_DROP_PROJECT = "drop_project";
	protected static final String TAG_F_PICK_PROJECT = "pick_project";
	protected static final String TAG_S_FINISH = "finish_this_activity";
	protected static final String TAG_S_CLOSE_BEFORE_CREATE = "close_before_create_new";
	protected static final String TAG_S_CLOSE_BEFORE_LOAD = "close_before_create_load";
	protected static final String TAG_S_OVERWRITE_EXPORT = "overwrite_export";
	protected static final String TAG_S_OVERWRITE_EXPORT_ORA = "overwrite_export_ora";
	protected static final String TAG_S_OVERWRITE_SAVE = "overwrite_save";
	protected static final String TAG_S_CREATE_PROJECT_NEW_OR_IMPORT = "tag_s_create_project_new_or_import";
	protected static final String TAG_S_RESUME_TMP = "resume_tmp";
	protected static final String TAG_S_SELECT_PASTE_SOURCE = "tag_s_select_paste_source";
	protected static final String TAG_S_LAYER_SETTINGS = "layer_settings";
	protected static final String TAG_S_ADD_LAYER = "list_layer_add";
	protected static final String TAG_S_ADD_TOOL = "list_tool_add";
	protected static final String TAG_S_MOVE_LAYER = "list_layer_move";
	protected static final String TAG_S_SELECT_CURVE_TOOL = "list_select_curve_tool";;
	protected static final String TAG_S_DELETE_LAYER = "delete_layer";;
	protected static final String TAG_S_DELETE_HISTORY = "delete_history";;


	/**
	 * Caps on layer count and canvas side length; both are lifted when disableWorkSizeLimit is set
	 * from preferences.
	 */
	private static final int _MAX_LAYER_COUNT_ = 10;
	private static final int _MAX_CANVAS_SIZE_ = 2048;

	/**
	 * One slot per number key 0 to 9, each holding a tool UUID or null; filled from preferences in
	 * onResume, written back in onPause, and changed by registerTool.
	 */
	private String[] toolRegisterList = new String[10];
	
	/**
	 * True when the activity was restored from saved state, and forced to true at the end of every
	 * onPostResume, so first-start project creation runs at most once per instance.
	 */
	private boolean recreatedActivity = false;
	
	private Screen mScreen;
	private CustomToolSelectorEditor mToolPanel;
	private ListView mList;
	private View mLayerPanelContent;
	private Spinner mLeayerBlendModeSpinner;
	private SeekBar mLayerAlpfaSeekbar;
	private CustomColorButton mColorButon;
	private PopupWindow mPopupWindow;
	private LayerAdapter mListAdapter;
	// ショートカットキー有効化
	private boolean enabledShortcut = false;
	
	//テンポラリセーブボタン表示
	private boolean enableTemporarySaveIcon = false;
	
	//作業領域のサイズ制限を無効にする
	private boolean disableWorkSizeLimit = false;
	
	/**
	 * Size cap passed to Project.newProject and Util.getResizedImageFile: 2048 normally, or -1
	 * when the preference removes the limit.
	 */
	private int getLimitSize(){
		if(disableWorkSizeLimit){
			return -1;
		} else {
			return _MAX_CANVAS_SIZE_;
		}
	}
	
	/**
	 * With the limit on, a layer may be added only while the count is under 10: a count of 9
	 * allows one more, a count of 10 refuses.
	 */
	private boolean canBeAddLayer(int size){
		if(disableWorkSizeLimit){
			return true;
		} else {
			return size < _MAX_LAYER_COUNT_;
		}
	}
	
	
	/**
	 * The application object must be a Globals instance; the project, save directories and
	 * autosave location all come from it.
	 */
	private Globals getGlobals(){
		return (Globals) getApplication();
	}
		
	public boolean hasProject(){
		return getGlobals().hasObject();
	}
	
	public Project getProject(){
		return getGlobals().getObject();
	}
	
	public Screen getScreen(){
		return mScreen;
	}
	
	/**
	 * Pushes the current project into the UI. With init, it fits and centers the canvas; it then
	 * syncs the alpha bar and blend spinner to the current layer and redraws. Screen and list are
	 * refreshed even when there is no project, which clears them.
	 */
	private void bindProject(boolean init){
		if(hasProject()){
			Project p = getProject();
			if(init){
				int scvw = mScreen.getScaledCanvasWidth();
				int scvh = mScreen.getScaledCanvasHeight();
				int w = p.width;
				int h = p.height;
				
				// Only a project wider than the visible canvas is shrunk, to 96% of the canvas
				// width. Example: canvas 1000, project 2000 gives scale 1000*0.96/2000 = 0.48; a
				// project 800 wide keeps scale 1.
				float scale = scvw  < w && w > 0 ? scvw  * 0.96F / w : 1.0F;
				// setScale returns the value actually applied, and the centering below uses that
				// value rather than the one requested.
				scale = p.setScale(scale, mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
				
				// Centers the scaled project. Continuing the example, x = (1000 - 2000*0.48)*0.5 =
				// 20.
				p.setX((int)((scvw - w * scale) * 0.5F), mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
				p.setY((int)((scvh - h * scale) * 0.5F), mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
								
			}
			mLayerAlpfaSeekbar.setProgress(p.getLayerAlpha());
			mLeayerBlendModeSpinner.setSelection(p.getLayerBlendMode());
			
		}
		mScreen.forceUpdate();
		updateLayerList();
	}
	
	/**
	 * Cancels the active tool and any pending project operation, then releases the project's
	 * resources. The project object stays in Globals; purgeProject is the step that removes it.
	 */
	private void closeProject(){
		toolmanager.cancel();
		if(hasProject()){
			getProject().onCancel();
			getProject().closeAllResouces();
		}
		updateLayerList();
	}
	
	/**
	 * Full teardown before another project is installed: close it, drop it from Globals, then
	 * redraw the now empty screen.
	 */
	private void purgeProject(){
		closeProject();
		((Globals)getApplication()).purgeObject();
		
		mScreen.forceUpdate();
		
	}
	
	public void updateLayerList(){
		if(mListAdapter != null){
			mListAdapter.notifyDataSetChanged();
		}
	}
	
	
	/**
	 * Shows layers top-first: list position 0 is layer count-1. The activity is held through a
	 * WeakReference, so the adapter alone does not keep it reachable, and every method copes with
	 * it being gone.
	 */
	private static class LayerAdapter extends BaseAdapter {
		private WeakReference<MainActivity> activity;
		private LayoutInflater layoutInflater_ ;
		public LayerAdapter(MainActivity activity) {
			this.activity = new WeakReference<MainActivity>(activity);
			this.layoutInflater_ = (LayoutInflater) activity.getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount() {
			if(activity == null) return 0;
			MainActivity a = activity.get();
			if(a == null) return 0;
			if(! a.hasProject()) return 0;
			
			return a.getProject().getLayerCount();
		}

		@Override
		public Object getItem(int position) {
			if(activity == null) return 0;
			MainActivity a = activity.get();
			if(a == null) return 0;
			if(!a.hasProject()) return null;
			return a.getProject().getLayer(position);
		}

		@Override
		public long getItemId(int position) {
			// The item id is the layer index, reversed from the list position; onItemClick uses it
			// directly. With 3 layers, position 0 gives id 2 and position 2 gives id 0.
			return getCount() - position - 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Converts the list position to a layer index, using the same reversal as getItemId.
			final int index = getCount() - position - 1;
			if (convertView == null) 
	           convertView = layoutInflater_.inflate(R.layout.layer_list_row, parent, false);
	       
			
			TextView name = (TextView) convertView.findViewById(R.id.list_row_name);
			TextView alpha = (TextView) convertView.findViewById(R.id.list_row_alpha);
			TextView blendMode = (TextView) convertView.findViewById(R.id.list_row_mode);
			CheckBox visibility = (CheckBox) convertView.findViewById(R.id.list_row_visibility);
			
			// getItem is given the layer index, not the list position, and passes it unchanged to
			// getLayer.
			Project.Resouce layer = (Project.Resouce) getItem(index);
			if(layer != null){
				name.setText(layer.getName());
				alpha.setText(String.valueOf(layer.getAlpha() + "%"));
				blendMode.setText(Project.getOpName(layer.getBlendMode()));
				// The old listener is removed before setChecked, so a recycled row does not fire
				// the previous row's listener with its stale index.
				visibility.setOnCheckedChangeListener(null);
				visibility.setChecked(layer.isVisibility());
				// The listener captures this row's layer index, toggles that layer's visibility
				// and redraws.
				visibility.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
					
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						if(activity == null) return;
						MainActivity a = activity.get();
						if(a == null) return;
						if(!a.hasProject()) return;
						a.getProject().setLayerVisibility(isChecked, index);
						a.mScreen.forceUpdate();
					}
				});
			}
			// Highlights the row of the current layer and clears the background of others, since
			// recycled views keep their last color.
			if(activity.get() != null && activity.get().hasProject() && activity.get().getProject().getCurrentLayerIndex() == index){
				convertView.setBackgroundColor(0xff455a64);
			} else {
				convertView.setBackgroundColor(Color.TRANSPARENT);				
			}
		
	        return convertView;
	    }
	}
		
    /**
     * Keys that dispatchKeyEvent consumes for every action; only their ACTION_DOWN events reach
     * onCustomKey.
     */
    private static final boolean isShortcutKey(int keyCode){
    	switch(keyCode){
    	case KeyEvent.KEYCODE_0:
    	case KeyEvent.KEYCODE_1:
    	case KeyEvent.KEYCODE_2:
    	case KeyEvent.KEYCODE_3:
    	case KeyEvent.KEYCODE_4:
    	case KeyEvent.KEYCODE_5:
    	case KeyEvent.KEYCODE_6:
    	case KeyEvent.KEYCODE_7:
    	case KeyEvent.KEYCODE_8:
    	case KeyEvent.KEYCODE_9:
    	case KeyEvent.KEYCODE_DPAD_UP:
    	case KeyEvent.KEYCODE_DPAD_DOWN:
    	case KeyEvent.KEYCODE_DPAD_LEFT:
    	case KeyEvent.KEYCODE_DPAD_RIGHT:
    	case KeyEvent.KEYCODE_A:
    	case KeyEvent.KEYCODE_C:
    	case KeyEvent.KEYCODE_D:
    	case KeyEvent.KEYCODE_E:
    	case KeyEvent.KEYCODE_F:
    	case KeyEvent.KEYCODE_H:
    	case KeyEvent.KEYCODE_I:
    	case KeyEvent.KEYCODE_J:
    	case KeyEvent.KEYCODE_N:
    	case KeyEvent.KEYCODE_O:
    	case KeyEvent.KEYCODE_P:
    	case KeyEvent.KEYCODE_Q:
    	case KeyEvent.KEYCODE_R:
    	case KeyEvent.KEYCODE_S:
    	case KeyEvent.KEYCODE_T:
    	case KeyEvent.KEYCODE_V:
    	case KeyEvent.KEYCODE_W:
    	case KeyEvent.KEYCODE_X:
    	case KeyEvent.KEYCODE_Y:
    	case KeyEvent.KEYCODE_Z:
    	case KeyEvent.KEYCODE_COMMA:
    	case KeyEvent.KEYCODE_PERIOD:
    	case KeyEvent.KEYCODE_TAB:
    	case KeyEvent.KEYCODE_MINUS:
    	case KeyEvent.KEYCODE_SLASH:
    	case KeyEvent.KEYCODE_PLUS:
    	case KeyEvent.KEYCODE_FORWARD_DEL:
    	case KeyEvent.KEYCODE_INSERT:
    	case KeyEvent.KEYCODE_NUMPAD_0:
    	case KeyEvent.KEYCODE_NUMPAD_1:
    	case KeyEvent.KEYCODE_NUMPAD_2:
    	case KeyEvent.KEYCODE_NUMPAD_3:
    	case KeyEvent.KEYCODE_NUMPAD_4:
    	case KeyEvent.KEYCODE_NUMPAD_5:
    	case KeyEvent.KEYCODE_NUMPAD_6:
    	case KeyEvent.KEYCODE_NUMPAD_7:
    	case KeyEvent.KEYCODE_NUMPAD_8:
    	case KeyEvent.KEYCODE_NUMPAD_9:
    	case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
    	case KeyEvent.KEYCODE_NUMPAD_ADD:
    		return true;
    	}
		return false;
	}
	/**
	 * Keys allowed to auto-repeat when held: scrolling, width and alpha steps, and zoom.
	 * onCustomKey drops repeats of any other key.
	 */
	private static final boolean isRepeatableKey(int keyCode){
		return keyCode == KeyEvent.KEYCODE_DPAD_DOWN
	    		|| keyCode == KeyEvent.KEYCODE_DPAD_UP
	    		|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT
	    		|| keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
	    		|| keyCode == KeyEvent.KEYCODE_F
	    		|| keyCode == KeyEvent.KEYCODE_D
	    		|| keyCode == KeyEvent.KEYCODE_S
	    		|| keyCode == KeyEvent.KEYCODE_A
	    		|| keyCode == KeyEvent.KEYCODE_PLUS // 画面拡大
	    		|| keyCode == KeyEvent.KEYCODE_NUMPAD_ADD
	    		|| keyCode == KeyEvent.KEYCODE_PERIOD
	    		|| keyCode == KeyEvent.KEYCODE_MINUS // 画面縮小
	    		|| keyCode == KeyEvent.KEYCODE_NUMPAD_SUBTRACT
	    		|| keyCode == KeyEvent.KEYCODE_COMMA;
	}
	
	/**
	 * Owns the active Tool, the main and sub colors and the current tool UUID. As the tool's event
	 * listener, begin and end bracket each edit on the project. It reads the activity's private
	 * views and modifier flags through parent.
	 */
	public static class ToolManager implements Tool.OnToolEventListener{
		private Tool mTool;
		private int color1 = Color.BLACK;
		private int color2 = Color.WHITE;
		private String mCurrentToolUUID;
		private boolean drawBrushContour = false;
		private final MainActivity parent;
		
		public ToolManager(MainActivity parent){
			this.parent = parent;
		}
		
		/**
		 * Replaces the active tool. Selecting the same UUID again does nothing. Otherwise the old
		 * tool is cancelled and its config is saved under its UUID, then the src code picks the
		 * new Tool class; an unknown src falls back to the same ToolSpot2 setup as a pen.
		 */
		public void setTool(String uuid, String name, int src, HashMap<String, String> params){
			if(mTool != null){
				if(mTool._UUID_ != null && mTool._UUID_.equals(uuid)) return;
				mTool.cancel();
				parent.mToolPanel.saveTool(mTool._UUID_, mTool.getConfig());
			}
			// Discards any pending project operation left by the old tool; the screen is redrawn
			// only if something was actually cancelled.
			if(parent.hasProject() && parent.getProject().onCancel()){
				parent.mScreen.forceUpdate();
			}
			
			mCurrentToolUUID = uuid;
			switch(src){
			case CustomToolSelectorEditor.VALUE_SRC_PEN:
				mTool = new ToolSpot2(this, uuid, params, 0);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_PENCIL:
				mTool = new ToolSpot2(this, uuid, params, 3);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_AIRBRUSH:
				mTool = new ToolSpot2(this, uuid, params, 1);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_ERASER:
				mTool = new ToolSpot2(this, uuid, params, 2);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_MARKER:
				mTool = new ToolStroke2(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_BRUSH:
				mTool = new ToolMixer2(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_BLUR:
				mTool = new ToolBlur(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_SMUDGE:
				mTool = new ToolSmudge(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_BITMAP_PEN:
				mTool = new ToolBitmapSpot(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_FILTER_PEN:
				mTool = new ToolColorMatrix(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_FILL:
				mTool = new ToolFillPolygon(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_BUCKET:
				mTool = new ToolFillBucket(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_COPY:
				mTool = new ToolCopy(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_SELECT:
				mTool = new ToolRegionEditor(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_TONE:
				mTool = new ToolTonePolygon(this, uuid, params);
				break;
			case CustomToolSelectorEditor.VALUE_SRC_TEXT:
				mTool = new ToolTextRenderer(this, uuid, params);
				break;
			default:
				mTool = new ToolSpot2(this, uuid, params, 0);
			}
			// The new tool takes over the brush-contour flag, which otherwise lives only on the
			// manager.
			mTool.drawBrushContour = drawBrushContour; // 設定を引き継ぐ
			parent.mToolPanel.setFocusItem(uuid);
		}

		@Override
		public boolean begin() {
			if(!parent.hasProject()) return false;
			
			parent.getProject().begin();
			return true;
		}

		@Override
		public boolean end(int startx, int starty, int endx, int endy) {
			if(!parent.hasProject()) return false;
			
			if( parent.getProject().end2(
					startx , starty, endx, endy
					)){
				parent.mScreen.forceUpdate();
			}
			
			return true;
		}

		/**
		 * mTool is set by the default-tool setup in onCreate and never cleared afterwards, so this
		 * relies on onCreate having run.
		 */
		public void cancel(){
			mTool.cancel();
		}
		
		@Override
		public int getColor() {
			return color1;
		}

		@Override
		public int getSubColor() {
			return color2;
		}

		public void drawFeedBack(Canvas canvas, Matrix matrix, Paint paint){
			mTool.drawFeedBack(canvas, matrix, paint);
		}

		public void getPanel(LinearLayout panel){
			mTool.getPanel(panel);
		}

		public void saveTool(Context context){
			parent.mToolPanel.saveTool(mTool._UUID_, mTool.getConfig());
		}

		/**
		 * Passes the touch with the texture and offset to the project along with the active tool,
		 * which does the work.
		 */
		public boolean onTouchEvent(final MotionEvent event, final Bitmap tex, final int x, final int y){
			if(!parent.hasProject()) return false;
			
			
			return parent.getProject().onTouchEvent(event, tex, x, y, mTool);
		}
		
		public int[] getSnapshot(){
			if(!parent.hasProject()) return null;
			return parent.getProject().getSnapshot();			
		}
		
		public Bitmap getRegion(){
			if(!parent.hasProject()) return null;
			return parent.getProject().getRegion();			
		}

		public void checkRegion(){
			if(!parent.hasProject()) return;
			parent.getProject().checkRegion();
		}

		public float getScale() {
			if(!parent.hasProject()) return 1.0F;
			return parent.getProject().getScale();
		}
		

		public void setColor(int c){
			this.color1 = c;
		}
		
		public void setSubColor(int c){
			this.color2 = c;
		}

		/**
		 * Commits an edit without bounds; used by cut and fill around whole-layer bitmap changes.
		 */
		@Override
		public boolean end() {
			if(!parent.hasProject()) return false;
			if(parent.getProject().end2()){
				parent.mScreen.forceUpdate();				
			}
			return true;
		}
		
		public MainActivity getMainActivity(){
			return parent;
		}
		
		public Project getProject(){
			return parent.getProject();
		}
		
		/**
		 * The modifier flags are refreshed from every key event in dispatchKeyEvent, so they
		 * reflect the last key event seen.
		 */
		public boolean isCtrlPressed(){
			return parent.isCtrlPressed;
		}
		
		public boolean isShiftPressed(){
			return parent.isShiftPressed;
		}
		
		public boolean isAltPressed(){
			return parent.isAltPressed;
		}
		
		/**
		 * Forwards a bitmap choice only to a tool that implements
		 * OnExpandedByteMapSelectedListener; any other tool ignores it and false is returned.
		 */
		public boolean onItemSelected(int id, String path, Bitmap bmp, LinearLayout root) {
			if(mTool instanceof Tool.OnExpandedByteMapSelectedListener){
				return ((Tool.OnExpandedByteMapSelectedListener)mTool).onItemSelected(id, path, bmp, root);				
			}
			return false;
		}
		
		/**
		 * Stores the flag so later tools take it over in setTool, and applies it to the current
		 * tool at once.
		 */
		public void setFlagBrushContour(boolean v){
			drawBrushContour = v;
			mTool.drawBrushContour = drawBrushContour;
		}

		/**
		 * Empty or null paths get a toast. A path the project refuses (drawPath returns false, for
		 * example with a tool it does not support) gets another toast.
		 */
		public void drawPath(Path path, int lengthIn, int lengthOut, Bitmap bitmap, int endX, int endY) {
			if(!parent.hasProject()) return;
			
			
			if(path == null || path.isEmpty()){
				Toast.makeText(parent.getApplicationContext(), R.string.mes_missing_path_empty,Toast.LENGTH_SHORT).show();
			} else {
				if(!parent.getProject().drawPath(path, lengthIn, lengthOut, bitmap, endX, endY, mTool)){
					Toast.makeText(parent.getApplicationContext(), R.string.mes_missing_not_support_path,Toast.LENGTH_SHORT).show();	
				}							
			}
		}
		
		/**
		 * Text is applied only when the active tool is the text renderer; otherwise the call is
		 * dropped.
		 */
		public void setText(String text, LinearLayout panel){
			if(mTool instanceof ToolTextRenderer){
				((ToolTextRenderer)mTool).setText(text, panel);
			}
		}
	}
	
	/**
	 * Created by field initializer before onCreate; it touches the activity's views only when its
	 * methods are called.
	 */
	private final ToolManager toolmanager = new ToolManager(this);
	
	/**
	 * The tool and pending project work are cancelled first, so undo acts on committed history
	 * only. A false from undo means nothing was undone, and a toast says so.
	 */
	private void undo(){
		toolmanager.cancel();
		if(hasProject()){
			getProject().onCancel();
			if(!getProject().undo()){
				Toast.makeText(getApplicationContext(), R.string.mes_undo_missing, Toast.LENGTH_SHORT)
				.show();			
			}
		}
		
		mScreen.forceUpdate();
	
	}
	
	/**
	 * Mirror of undo: cancels pending work, then steps forward, with a toast when redo returns
	 * false.
	 */
	private void redo(){
		toolmanager.cancel();
		if(hasProject()){
			getProject().onCancel();
			if(!getProject().redo()){
				Toast.makeText(getApplicationContext(), R.string.mes_redo_missing, Toast.LENGTH_SHORT)
				.show();
			}
		}
		
		mScreen.forceUpdate();
	
	}
	
	/**
	 * Last seen modifier state, written by dispatchKeyEvent and read by onCustomKey and
	 * ToolManager.
	 */
	private boolean isCtrlPressed = false;
	private boolean isAltPressed = false;
	private boolean isShiftPressed = false;
	
	/**
	 * Swaps main and sub colors after cancelling pending work, then updates the color button.
	 */
	private void flipColor(){
		cancel(true);
		int c = toolmanager.color1;
		int s = toolmanager.color2;
		toolmanager.setColor(s);
		toolmanager.setSubColor(c);
		mColorButon.setColor(toolmanager.color1, toolmanager.color2);
	}
	
	/**
	 * Without a project, shows the new-or-import list at once. With one, asks first; the positive
	 * answer (TAG_S_CLOSE_BEFORE_CREATE) purges the project and then shows the same list.
	 */
	private void createProject(){
		cancel(true);
		
		if(! hasProject()){
		    Selector.Builder b = new Selector.Builder();
			String[] items = getResources().getStringArray(R.array.array_project_create);
			b.setTitle(getString(R.string.action_new));
			b.setItems(items);
			b.create().show(getFragmentManager(), TAG_S_CREATE_PROJECT_NEW_OR_IMPORT);
			
		} else {
		    Selector.Builder b = new Selector.Builder();
			b.setTitle(android.R.string.dialog_alert_title);
			b.setMessage(getString(R.string.query_close_project_before_new));
			b.setPositiveText(android.R.string.yes);
			b.setNegativeText(android.R.string.cancel);
			b.create().show(getFragmentManager(), TAG_S_CLOSE_BEFORE_CREATE);				
		}

		
	}
	
	/**
	 * Shows a non-cancelable file picker rooted at "/", opened in the save directory and masked to
	 * rpp files; its result comes back in onFileSelected. An open project must be closed first
	 * through the confirmation dialog.
	 */
	private void openProject(){
		cancel(true);
		
		if(! hasProject()){
			FileSelect fragment = new FileSelect();
			Bundle params = new Bundle();
			params.putString(FileSelect.ROOT_DIRECTORY, "/");
			params.putString(FileSelect.INITIAL_DIRECTORY,  getGlobals().getSaveDirectory());
			params.putString(FileSelect.PREVIOUS, "..");
			params.putString(FileSelect.MASK, "rpp");
			params.putString(FileSelect.TITLE, getString(R.string.action_load));
			fragment.setArguments(params);
			fragment.setCancelable(false);
			fragment.show(getFragmentManager(), TAG_F_PICK_PROJECT);				
		} else {
		    Selector.Builder b = new Selector.Builder();
			b.setTitle(android.R.string.dialog_alert_title);
			b.setMessage(getString(R.string.query_close_project_bewfore_open));
			b.setPositiveText(android.R.string.yes);
			b.setNegativeText(android.R.string.cancel);
			b.create().show(getFragmentManager(), TAG_S_CLOSE_BEFORE_LOAD);				
			
		}

		
	}
	
	/**
	 * Saving needs a project and writable external storage. The picker is pre-filled with a name
	 * made from the current time as yyyyMMdd_HHmmss digits, and its result comes back in
	 * onFileSelected under TAG_F_DROP_PROJECT.
	 */
	private void saveProject(){
		cancel(true);
		if(!hasProject()) return;
		
		// check
		if(! Util.isWriteableExternalStorage()){
			Toast.makeText(
					this,
    				R.string.mes_external_storage_is_not_writable,
    				Toast.LENGTH_SHORT)
    				.show();
    				return;
		}
		
		
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		String filename = df.format(date);
		

		
		FileSelect fragment = new FileSelect();
		Bundle params = new Bundle();
		params.putString(FileSelect.ROOT_DIRECTORY, "/");
		params.putString(FileSelect.INITIAL_DIRECTORY,  getGlobals().getSaveDirectory());
		params.putString(FileSelect.PREVIOUS, "..");
		params.putString(FileSelect.FILE, filename);
		params.putString(FileSelect.MASK, "rpp");
		params.putString(FileSelect.TITLE, getString(R.string.action_save));
		params.putBoolean(FileSelect.ENABLE_FILTER, true);
		
		fragment.setArguments(params);
		fragment.setCancelable(false);
		fragment.show(getFragmentManager(), TAG_F_DROP_PROJECT);
	}
	
	/**
	 * Opens export settings pre-filled with a timestamp name in the same pattern as saving.
	 */
	private void exportProject(){
		cancel(true);
		if(!hasProject()) return;
		
		
		Date date = new Date();
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
		String filename = df.format(date);
		
		ExportSettings.newInstance(filename, 0, false, false).show(getFragmentManager(), TAG_F_SET_EXPORT_SETTINGS);
	}
	
	/**
	 * Temporary save through AsyncSaveDialogFragment, reached from Ctrl+Shift+S or the menu when
	 * the temporary-save icons are enabled.
	 */
	private void pauseProject(){
		cancel(true);
		if(!hasProject()) return;
		AsyncSaveDialogFragment.newInstance(false, null, false)
		.show(getFragmentManager(), "_pause_dialog_");
	}
	
	/**
	 * Offers recovery. When an autosave directory exists, positive means saved data and neutral
	 * means autosave; otherwise only positive is offered. onDialogClicked carries out the choice.
	 */
	private void resumeProject(){
		cancel(true);

	    Selector.Builder b = new Selector.Builder();
		b.setTitle(android.R.string.dialog_alert_title);
		b.setMessage(getString(R.string.query_recovery_project));
		b.setNegativeText(android.R.string.cancel);
		if(getGlobals().getAutosavedDirectiry() != null){
			b.setPositiveText(R.string.recover_save_data);
			b.setNeutralText(R.string.recover_auto_save_data);
		} else {
			b.setPositiveText(android.R.string.yes);
		}

		b.create().show(getFragmentManager(), TAG_S_RESUME_TMP);
	}
	
	/**
	 * Cancels pending work before leaving for the gallery, since the activity pauses; the result
	 * comes back in onActivityResult keyed by requestCode.
	 */
	public void pickImageFromGallery(final int requestCode ){
    	toolmanager.cancel();
    	if(hasProject()){
    		getProject().onCancel();
    	}
    	
		Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);		
		try{
			startActivityForResult(intent, requestCode);
		} catch(ActivityNotFoundException e){
			Toast.makeText(getApplicationContext(), "Activity not found.", Toast.LENGTH_SHORT).show();
		}
		
    }
    
    /**
     * Acts only on RESULT_OK with data. It resolves the content URI to a file path through the
     * MediaStore DATA column, then branches on the request code.
     */
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		if(resultCode != Activity.RESULT_OK) return;
		if(data == null) return;
		
		
		Uri uri =  data.getData();
		String[] columns = {MediaStore.Images.Media.DATA};
		Cursor cursor = getContentResolver().query(uri, columns, null, null, null);
		cursor.moveToFirst();
		String path = cursor.getString(cursor.getColumnIndex(columns[0]));
		cursor.close();
		
		switch(requestCode){
		case RESULT_PICK_FILE_NAME_FOR_IMPORT:
			{
				// The old project is purged before the new one loads from the image, limited by
				// getLimitSize; bindProject(true) then fits it to the screen.
				purgeProject();
				Project p = Project.newProject(path, getLimitSize());
				if (p != null) {
					// ロード成功
					((Globals) getApplication()).setObject(p);
					bindProject(true);
					Toast.makeText(getApplicationContext(), path, Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(getApplicationContext(), "Failed to load image.", Toast.LENGTH_SHORT).show();
				}
			}
			
			break;
		case RESULT_PICK_FILE_NAME_FOR_PASTE:
			{
				// The image is resized to the size limit, then copied to a mutable ARGB_8888
				// bitmap and the source recycled. An OutOfMemoryError leaves bitmap null, which
				// leads to the failure toast.
				Bitmap bitmap = null;
				try{
					Bitmap bitmap0 = Util.getResizedImageFile(path, getLimitSize());
					if(bitmap0 != null){
						bitmap = bitmap0.copy(Bitmap.Config.ARGB_8888, true);
						try{ bitmap0.recycle();} catch(OutOfMemoryError e){}
						bitmap0 = null;
					}
				}  catch(OutOfMemoryError e){
					bitmap = null;
				}
				
				if(bitmap != null){
					// The paste is centered on the middle of the visible canvas in project
					// coordinates. ps shrinks it so it fits on screen and never enlarges it:
					// canvas 800x600, scale 2, bitmap 500x200 gives min(800/1000, 600/400) = 0.8,
					// then min(1, 0.8) = 0.8.
					float px = 0;
					float py = 0;
					float ps = 1;
					Project p = getProject();
					if(p != null){
						px = p.global2LocalX(mScreen.getScaledCanvasWidth() * 0.5F);
						py = p.global2LocalY(mScreen.getScaledCanvasHeight() * 0.5F);
						ps = Math.min(1.0F,
								Math.min(
										mScreen.getScaledCanvasWidth()
										/ (p.getScale() * bitmap.getWidth()),
										mScreen.getScaledCanvasHeight()
										/ (p.getScale() * bitmap.getHeight())
										)
								);
					}
					mScreen.setPasteImage(bitmap, (int) px, (int) py, ps);
				}  else {
					Toast.makeText(getApplicationContext(), "Failed to load image.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case RESULT_PICK_FILE_NAME_FOR_ADD_LAYER:
			{
				Project p = getProject();
				// The layer limit is checked before importLayer runs, so at the limit nothing is
				// imported. Mode 0 here and mode 1 in the tiled case are the only difference.
				if( p != null && canBeAddLayer(p.getLayerCount()) &&  p.importLayer(path, 0)){
					updateLayerList();
					mScreen.forceUpdate();
				} else {
					Toast.makeText(getApplicationContext(), "Failed to import layer.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		case RESULT_PICK_FILE_NAME_FOR_ADD_TILED_LAYER:
			{
				Project p = getProject();
				if(p != null && canBeAddLayer(p.getLayerCount()) && p.importLayer(path, 1)){
					updateLayerList();
					mScreen.forceUpdate();
				} else {
					Toast.makeText(getApplicationContext(), "Failed to import layer.", Toast.LENGTH_SHORT).show();
				}
			}
			break;
		// Tool bitmaps are capped at 512 px. The settings root is null unless the tool settings
		// popup is open, and the tool's listener receives it as given.
		case RESULT_PICK_FILE_NAME_FOR_TOOL_BMP:
			try{
				// Tool bitmaps are limited to 512 px.
				Bitmap bitmap0 = Util.getResizedImageFile(path, 512);
				if(bitmap0 != null){
					toolmanager.onItemSelected(Tool.OnExpandedByteMapSelectedListener.SELECT_EXTERNAL_BITMAP, path, bitmap0.copy(Bitmap.Config.ARGB_8888, true), findToolSettingsRoot());
				}  else {
					Toast.makeText(getApplicationContext(), "Failed to load image.", Toast.LENGTH_SHORT).show();
				}
			}  catch(OutOfMemoryError e){
				Toast.makeText(getApplicationContext(), "Out-of-memory error.", Toast.LENGTH_SHORT).show();
			}
			break;
		}

    }

	/**
	 * Handles one shortcut press. Cancelled events are ignored. Number keys select, store or clear
	 * tool slots; the rest switch on Ctrl+Shift, Ctrl alone, or no Ctrl. Returns whether the key
	 * was handled, although dispatchKeyEvent consumes shortcut keys either way.
	 */
	private boolean onCustomKey(final int keyCode, final KeyEvent event){
		if(event.isCanceled()) return false;
		
        final int repeat = event.getRepeatCount();
        
        // Auto-repeat passes only for repeatable keys with no modifier held: holding D keeps
        // widening the brush, while holding Ctrl+Z undoes once.
        if(repeat != 0 && (isCtrlPressed || isAltPressed || isShiftPressed || !isRepeatableKey(keyCode))){
        	return false;
        }
        
        // 登録ツール: Ctrl+Shift で消去, Ctrl で登録, なしで選択
		switch(keyCode){
		case KeyEvent.KEYCODE_0:
		case KeyEvent.KEYCODE_1:
		case KeyEvent.KEYCODE_2:
		case KeyEvent.KEYCODE_3:
		case KeyEvent.KEYCODE_4:
		case KeyEvent.KEYCODE_5:
		case KeyEvent.KEYCODE_6:
		case KeyEvent.KEYCODE_7:
		case KeyEvent.KEYCODE_8:
		case KeyEvent.KEYCODE_9:
			// Slot index is the key's offset from 0, so KEYCODE_3 gives slot 3. Ctrl+Shift gives
			// mode -1 (clear), Ctrl gives 1 (store), none gives 0 (select).
			registerTool(keyCode - KeyEvent.KEYCODE_0, isCtrlPressed && isShiftPressed ? -1 : (isCtrlPressed ? 1 : 0));
			return true;
        case KeyEvent.KEYCODE_NUMPAD_0:
        case KeyEvent.KEYCODE_NUMPAD_1:
        case KeyEvent.KEYCODE_NUMPAD_2:
        case KeyEvent.KEYCODE_NUMPAD_3:
        case KeyEvent.KEYCODE_NUMPAD_4:
        case KeyEvent.KEYCODE_NUMPAD_5:
        case KeyEvent.KEYCODE_NUMPAD_6:
        case KeyEvent.KEYCODE_NUMPAD_7:
        case KeyEvent.KEYCODE_NUMPAD_8:
        case KeyEvent.KEYCODE_NUMPAD_9:
        	// Numpad digits map to the same slots through their own base key code.
        	registerTool(keyCode - KeyEvent.KEYCODE_NUMPAD_0, isCtrlPressed && isShiftPressed ? -1 : (isCtrlPressed ? 1 : 0));
        	return true;
		}
		
		// Ctrl+Shift is tested before Ctrl alone; otherwise the Ctrl branch would catch these keys
		// too.
		if(isCtrlPressed && isShiftPressed){
			switch(keyCode){
			case KeyEvent.KEYCODE_N:
				addLayer();
				return true;
			case KeyEvent.KEYCODE_O:
				resumeProject();
				return true;
			case KeyEvent.KEYCODE_S:
				pauseProject();
				return true;
			case KeyEvent.KEYCODE_Y:
				undo();
				return true;
			case KeyEvent.KEYCODE_Z:
				redo();
				return true;
			}
		} else if(isCtrlPressed){
			switch(keyCode){
			case KeyEvent.KEYCODE_A:
				deselectRegion();
				return true;
			case KeyEvent.KEYCODE_C:
				copyRegion(false);
				return true;
			case KeyEvent.KEYCODE_E:
				exportProject();
				return true;
			case KeyEvent.KEYCODE_H:
				cancel(true);
				mScreen.flip();
				return true;
			case KeyEvent.KEYCODE_I:
				reverseRegion();
				return true;
			case KeyEvent.KEYCODE_J:
				zoom(-1);
				return true;
			case KeyEvent.KEYCODE_N:
				createProject();
				return true;
			case KeyEvent.KEYCODE_O:
				openProject();
				return true;
			case KeyEvent.KEYCODE_S:
				saveProject();
				return true;
			case KeyEvent.KEYCODE_T:
				// Toggles the selection-mask overlay on the project and redraws; the key is
				// consumed even without a project.
				if(hasProject()){
					Project p = getProject();
					p.drawMask = ! p.drawMask;
					mScreen.forceUpdate();
				}
				return true;
			case KeyEvent.KEYCODE_V:
				funcPaste();
				return true;
			case KeyEvent.KEYCODE_X:
				copyRegion(true);
				return true;
			case KeyEvent.KEYCODE_Y:
				redo();
				return true;
			case KeyEvent.KEYCODE_Z:
				undo();
				return true;
			}
		} else {
			// Reached whenever Ctrl is up, so Shift or Alt alone still lands on these plain
			// bindings.
			switch(keyCode){
	        case KeyEvent.KEYCODE_DPAD_UP:
	        	// Each arrow press shifts the project origin by a twentieth of the canvas side
	        	// through scroll.
	        	scroll(0, 1);
	        	return true;
	        case KeyEvent.KEYCODE_DPAD_DOWN:
	        	scroll(0, -1);
	        	return true;
	        case KeyEvent.KEYCODE_DPAD_LEFT:
	        	scroll(1, 0);
	        	return true;
	        case KeyEvent.KEYCODE_DPAD_RIGHT:
	        	scroll(-1, 0);
	        	return true;
	    	case KeyEvent.KEYCODE_A:
	        	// A and S step the tool's alpha up and down; D and F below step its width the same
	        	// way.
	        	toolmanager.mTool.incrementAlpha(true);
	        	return true;
	    	case KeyEvent.KEYCODE_D:
	        	toolmanager.mTool.incrementWidth(true);
	        	return true;
	    	case KeyEvent.KEYCODE_E:
	    		if(mLayerPanelContent.getVisibility() == View.VISIBLE){
	        		mLayerPanelContent.setVisibility(View.GONE);
	        	} else {
	        		mLayerPanelContent.setVisibility(View.VISIBLE);
	        	}
	    		return true;
	    	case KeyEvent.KEYCODE_F:
	        	toolmanager.mTool.incrementWidth(false);
	        	return true;
	    	case KeyEvent.KEYCODE_P:
	    		mScreen.pickColor(toolmanager.getColor());
	    		return true;
	    	case KeyEvent.KEYCODE_Q:
	        	if(mToolPanel.getVisibility() == View.VISIBLE){
	        		mToolPanel.setVisibility(View.GONE);
	        	} else {
	        		mToolPanel.setVisibility(View.VISIBLE);
	        	}
	        	return true;
	    	case KeyEvent.KEYCODE_S:
	        	toolmanager.mTool.incrementAlpha(false);
	        	return true;
	    	case KeyEvent.KEYCODE_W:
	        	// W toggles: the color popup closes if it is the one showing, otherwise it opens
	        	// and replaces any other popup.
	        	if(TAG_POPUP_WINDOW_COLOR.equals(getPopupWindowTag())){
	        		dismissPopup();
	        	} else {
	        		popupColorWindow();
	        	}
	        	return true;
	    	case KeyEvent.KEYCODE_X:
	    		flipColor();
	    		return true;
	    	case KeyEvent.KEYCODE_COMMA:
	    	case KeyEvent.KEYCODE_MINUS:
	    	case KeyEvent.KEYCODE_NUMPAD_SUBTRACT:
	    		// 画面縮小
	    		zoom(2);
	    		return true;
	    	case KeyEvent.KEYCODE_PERIOD:
	    	case KeyEvent.KEYCODE_PLUS:
	    	case KeyEvent.KEYCODE_NUMPAD_ADD:
	    		// 画面拡大
	    		zoom(1);
	    		return true;
	    	// Tab hides both panels and any popup, leaving only the canvas.
	    	case KeyEvent.KEYCODE_TAB:
	    		mToolPanel.setVisibility(View.GONE);
	    		mLayerPanelContent.setVisibility(View.GONE);
	        	dismissPopup();
	        	return true;
	    	case KeyEvent.KEYCODE_SLASH:
	    		zoom(0);
	    		return true;
	    	case KeyEvent.KEYCODE_FORWARD_DEL:
	    		// Delete clears the whole current layer to transparent; Insert below fills it with
	    		// the main color.
	    		funcFillLayer(Color.TRANSPARENT);
	    		return true;
	    	case KeyEvent.KEYCODE_INSERT:
	    		funcFillLayer(toolmanager.getColor());
	    		return true;
			}
		}
        return false;
    }
	
	/**
	 * Out-of-range indices are ignored. Mode -1 empties the slot, 0 asks the tool panel to select
	 * the stored UUID (a false result shows the invalid toast), and 1 stores the active tool's
	 * UUID.
	 */
	private void registerTool(int index, int mode){
		if(index < 0 || index >= toolRegisterList.length) return;
		
		if(mode == -1){
			toolRegisterList[index] = null;
			Toast.makeText(getApplicationContext(), "Erased the tool [" + index + "].", Toast.LENGTH_SHORT).show();
		} else if(mode == 0){
			if(!mToolPanel.selectTool(toolRegisterList[index])){
				Toast.makeText(getApplicationContext(), "Tool [" + index + "] is invalid.", Toast.LENGTH_SHORT).show();
			}
		} else if(mode == 1){
			toolRegisterList[index] = toolmanager.mCurrentToolUUID;
			Toast.makeText(getApplicationContext(), "Saved the active tool to [" + index + "].", Toast.LENGTH_SHORT).show();
		}
	}
	
    /**
     * Modifier flags are copied to this activity and to Screen before any other handling, so the
     * tool and the screen see the current state. Back, the volume keys when enabled, and shortcut
     * keys are consumed here; everything else goes to the default dispatch.
     */
    @Override
	public boolean dispatchKeyEvent(KeyEvent ev) {
		
	
        isShiftPressed = ev.isShiftPressed();
        isCtrlPressed = ev.isCtrlPressed();
        isAltPressed = ev.isAltPressed();
        mScreen.isShiftPressed = isShiftPressed;
        mScreen.isCtrlPressed = isCtrlPressed;
        mScreen.isAltPressed = isAltPressed;
        
        switch (ev.getKeyCode()) {
        case KeyEvent.KEYCODE_BACK:
            // Back is consumed on every action but acts only on release, so one press opens the
            // finish dialog once.
            if (ev.getAction() != KeyEvent.ACTION_UP) {
                return true;
            }
    		toolmanager.cancel();

    		if(hasProject()){
    			if(getProject().onCancel()){
    				mScreen.forceUpdate();
    			}
    		}
    		
    		
    	    // The finish dialog closes the activity only on the positive answer, handled under
    	    // TAG_S_FINISH.
    	    Selector.Builder b = new Selector.Builder();
			b.setIcon(android.R.drawable.ic_dialog_alert);
			b.setTitle(getString(android.R.string.dialog_alert_title));
			b.setMessage(getString(R.string.query_finish));
			b.setCancelable(true);
			b.setPositiveText(getString(android.R.string.yes));
			b.create().show(getFragmentManager(), TAG_S_FINISH);


            return true;
        case KeyEvent.KEYCODE_VOLUME_UP:
            // With the preference off, the volume keys break out of the switch and reach super
            // through the system-key check below.
            if (!enabledShortcut) {
                break;
            }
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            	redo();
            }
            return true;
        case KeyEvent.KEYCODE_VOLUME_DOWN:
            if (!enabledShortcut) {
                break;
            }
            if (ev.getAction() == KeyEvent.ACTION_DOWN) {
            	undo();
            }
            return true;
		}
        
        // System keys not handled above keep their default behavior.
        if(ev.isSystem()){
        	return super.dispatchKeyEvent(ev);
        }

		// Shortcut keys are consumed on both down and up so the framework does not act on them as
		// well; only down runs the action.
		if ( isShortcutKey(ev.getKeyCode()) ) {
			if(ev.getAction() == KeyEvent.ACTION_DOWN){
				onCustomKey(ev.getKeyCode(), ev);
			};
			return true;
		}
		
		
		return super.dispatchKeyEvent(ev);
	}

	/**
	 * Cancels the tool and any pending project operation. The screen is redrawn only when
	 * something was pending and the caller asked for it.
	 */
	private void cancel(boolean flagUpdate){
		toolmanager.cancel();
		
		if(hasProject() && getProject().onCancel() && flagUpdate ){
			mScreen.forceUpdate();
		}		
	}
	
	// type: -1 画面に合わせる, 1 拡大, 2 縮小, その他 等倍
	private void zoom(int type){
    	// Type -1 fits the project to the screen; 1 and 2 scale by about √2 up or down; any other
    	// value resets to 1.0. Zoom keeps the project's center fixed on screen.
    	cancel(false);
		Project p = getProject();
		if(p != null){
			if(type == -1){
				getProject().fitLocale(mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
			} else {
				float scale = p.getScale();
				int x = p.getX();
				int y = p.getY();
				float newScale = 1.0F;
				
				switch(type){
				case 1:
					// 1.414 and 0.707 are about √2 and 1/√2, so two steps in one direction double
					// or halve the scale.
					newScale = scale * 1.414F;
					break;
				case 2:
					newScale = scale * 0.707F;
					break;
				}
				// The scale actually applied may differ from the one asked for, and the offset
				// below uses the applied value.
				newScale = p.setScale(newScale, mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
				
				
				// The origin moves by half the change in scaled size. Example: width 1000, scale 1
				// to 1.414 gives sub = -0.414, so x moves by -207 while the image grows by 414 px,
				// leaving its center in place.
				float sub = scale - newScale;
	    		x = (int)(x + p.width * sub / 2.0F);
	    		y = (int)(y + p.height * sub / 2.0F);
	    		p.setX(x, mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
				p.setY(y, mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
			}
		}
    	mScreen.forceUpdate();

	}
	
	/**
	 * Moves the project origin by one twentieth of the canvas size per unit, using integer
	 * division: a canvas 810 wide gives steps of 40 px. setX and setY may adjust the position.
	 */
	private void scroll(final int incx, final int incy){
    	cancel(false);
		Project p = getProject();
    	if(p != null){
    		int x = p.getX() + (mScreen.getScaledCanvasWidth() / 20 * incx);
    		int y = p.getY() + (mScreen.getScaledCanvasHeight() / 20 * incy);
    		
    		p.setX(x, mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
    		p.setY(y, mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
    		mScreen.forceUpdate();
    	}
		
	}

	/**
	 * Tags set on popup content views; getPopupWindowTag compares them to tell which popup is
	 * showing, so one can be toggled or not opened twice.
	 */
	private static final String TAG_POPUP_WINDOW_MENU = "tag_popup_window_menu";
	private static final String TAG_POPUP_WINDOW_TOOL = "tag_popup_window_tool";
	private static final String TAG_POPUP_WINDOW_COLOR = "tag_popup_window_color";
	
	/**
	 * The field is cleared even when the window was no longer showing, so later tag checks see no
	 * popup.
	 */
	public void dismissPopup(){
		if( mPopupWindow != null && mPopupWindow.isShowing() ){
			mPopupWindow.dismiss();
		}
		mPopupWindow = null;
	}
	
	
	/**
	 * Returns a tag only while a popup is actually showing, never for one dismissed by an outside
	 * touch.
	 */
	private Object getPopupWindowTag(){
		if( mPopupWindow != null && mPopupWindow.isShowing() ){
			return mPopupWindow.getContentView().getTag();
		}
		return null;
	}
	
	/**
	 * Only one popup exists at a time: the previous one is dismissed before the new one is styled,
	 * made focusable and dismissable by an outside touch, and shown over mScreen.
	 */
	private void popup(PopupWindow window, final int gravity, final int x, final int y){
    	dismissPopup();
    	if(window != null){
    		mPopupWindow = window;
    		mPopupWindow.setBackgroundDrawable(getResources().getDrawable(R.drawable.background_popup_window));
    		mPopupWindow.setOutsideTouchable(true);
    		mPopupWindow.setFocusable(true);
    		mPopupWindow.setAnimationStyle(android.R.style.Animation_Dialog);
    		mPopupWindow.showAtLocation(mScreen, gravity, x, y);
    	}
		
	}
	
	/**
	 * Pause and resume entries are shown only when the temporary-save preference is on. The menu
	 * is anchored top-right, level with the top of the screen view.
	 */
	private void popupOptionMenuWindow(){
    	if(TAG_POPUP_WINDOW_MENU.equals(getPopupWindowTag())) return;
		
    	ViewGroup sub = (ViewGroup)View.inflate(this, R.layout.activity_popup_sub_menu, null);
    	if(enableTemporarySaveIcon){
    		sub.findViewById(R.id.action_pause).setVisibility(View.VISIBLE);
    		sub.findViewById(R.id.action_resume).setVisibility(View.VISIBLE);
    	} else {
    		sub.findViewById(R.id.action_pause).setVisibility(View.GONE);
    		sub.findViewById(R.id.action_resume).setVisibility(View.GONE);
    	}
		
		sub.setTag(TAG_POPUP_WINDOW_MENU);
	
		PopupWindow window = new PopupWindow(this);
		window.setFocusable(true);
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		
		
		window.setContentView(sub);
		
		int[] location = new int[2];
		mScreen.getLocationInWindow(location);
	
		popup(window, Gravity.TOP | Gravity.RIGHT, 0, location[1]);
	}
	
	/**
	 * Opens the color picker seeded with both colors and the last panel state. Choices update the
	 * ToolManager colors, the color button and the screen right away.
	 */
	private void popupColorWindow(){
    	if(TAG_POPUP_WINDOW_COLOR.equals(getPopupWindowTag())) return;
		
    	ColorSelector ct = new ColorSelector(this, null);
    	
    	ct.setTag(TAG_POPUP_WINDOW_COLOR);
    	ct.setColor(toolmanager.getColor());
    	ct.setSubColor(toolmanager.getSubColor());
    	ct.setState(color_panel_state);
    	ct.updateAll();
    	
    	ct.setOnColorSelectedListener(new ColorSelector.OnColorSelectedListener() {
			
			@Override
			public void onStateChabged(int state) {
				color_panel_state = state;
			}
			
			@Override
			public void onColorSelected(int color, int  sub) {
				toolmanager.setColor(color);
				toolmanager.setSubColor(sub);
				mColorButon.setColor(color, sub);
				mColorButon.invalidate();
		    	mScreen.invalidate();        		
			}
		});
		
		PopupWindow window = new PopupWindow(this);
		window.setFocusable(true);
		
		
		// Height is 360dp or the screen height minus 8dp, whichever is smaller: at density 1 with
		// a 600 px screen view that is min(360, 592) = 360 px.
		int height = Math.min(Util.convertDpToPixelInt(360, this), mScreen.getHeight() - Util.convertDpToPixelInt(8, this));
		
		window.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, height);		
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(height);
		
		window.setContentView(ct);
		
		// Placed beside the tool panel when that panel is visible, otherwise centered over the
		// screen.
		if(mToolPanel.getVisibility() == View.VISIBLE){
			int[] location = new int[2];
			mToolPanel.getLocationInWindow(location);
			popup(window, Gravity.NO_GRAVITY, mToolPanel.getRight(), location[1]);
		} else {
			popup(window, Gravity.CENTER, 0, 0);
			
		}
	}
	/**
	 * Color selector panel state kept across popups, so a reopened picker comes back in the same
	 * mode.
	 */
	private int color_panel_state = 0;

	/**
	 * Shows the active tool's settings, forcing the tool panel visible first because the popup
	 * takes its height and position from that panel. The tool fills the root layout with its own
	 * controls.
	 */
	private void popupToolSettingsWindow(){
    	if(TAG_POPUP_WINDOW_TOOL.equals(getPopupWindowTag())) return;
		
    	if(mToolPanel.getVisibility() != View.VISIBLE){
    		mToolPanel.setVisibility(View.VISIBLE);
    	}
    	
		View sub= View.inflate(this, R.layout.activity_popup_tool_settings, null);
		
		sub.setTag(TAG_POPUP_WINDOW_TOOL);
		
	
		PopupWindow window = new PopupWindow(this);
		window.setFocusable(true);
		
		// POPUP INIT
		{
			window.setContentView(sub);
			
			
			{
				ViewGroup root = (ViewGroup) sub.findViewById(R.id.activty_popup_tool_settings_root);
				root.removeAllViews();
				toolmanager.getPanel((LinearLayout) root);
			}
			
			final TextView toolNameView = (TextView) sub.findViewById(R.id.activty_popup_tool_settings_name);
			
			toolNameView.setFocusable(true);
			toolNameView.setLongClickable(true);
			
			// A long press on the name opens a rename Input. The UUID stored in the view's tag
			// travels as params, and onInputFinished uses it to rename that tool.
			toolNameView.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					dismissPopup();
					
					FragmentManager fm = getFragmentManager();					
					
					Input.newInstance(getString(R.string.action_settings), String.valueOf(toolNameView.getText()), 0, String.valueOf(toolNameView.getTag()), true, null)
					.show(fm, TAG_I_SET_TOOL_NAME);
					
					return true;
				}
			});
			
			toolNameView.setText(mToolPanel.getToolName_2(toolmanager.mCurrentToolUUID));
			toolNameView.setTag(toolmanager.mCurrentToolUUID);
		}
		
		
		window.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, mToolPanel.getHeight());		
		window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		window.setHeight(mToolPanel.getHeight());
		
		int[] location = new int[2];
		mToolPanel.getLocationInWindow(location);
	
		popup(window, Gravity.NO_GRAVITY, mToolPanel.getRight(), location[1]);
		
		
	}
	
	  
	/**
	 * Builds the UI, starts the ad banner, wires the layer panel, list and tool panel, and selects
	 * the default tool so ToolManager has a tool before any key or touch arrives.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        
        {
        	// Initializes the Mobile Ads SDK and loads a banner into the layout_ad frame;
        	// onResume, onPause and onDestroy forward lifecycle calls to this view.
        	MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
    	    adView = new AdView(this);
    	    adView.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
    	    adView.setAdSize(AdSize.BANNER);
 	        FrameLayout layout = (FrameLayout)findViewById(R.id.layout_ad);
 	        layout.addView(adView);
    	    adView.loadAd(new AdRequest.Builder().build());
        }

        mScreen = (Screen) findViewById(R.id.screen1);
        mScreen.setListener(this);
        mColorButon = (CustomColorButton) findViewById(R.id.top_sub_bar_color);
        
        mLayerPanelContent = findViewById(R.id.activity_content_layer_panel);
        
        mLeayerBlendModeSpinner = (Spinner) findViewById(R.id.layerpanel_blendmode);
        
        // A project may already exist in Globals, so the controls are synced to its current layer
        // right away.
        if(hasProject()){
        	mLeayerBlendModeSpinner.setSelection(getProject().getLayerBlendMode());
        }
        mLeayerBlendModeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            	// Changing the blend mode cancels pending work; setLayerBlendMode reports whether
            	// anything changed, which decides the redraw.
            	toolmanager.cancel();
            	if(hasProject()){
                	if(getProject().setLayerBlendMode(position)){
                		mScreen.forceUpdate();
                	}           		
            	}
            	updateLayerList();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        
        mLayerAlpfaSeekbar = (SeekBar) findViewById(R.id.layerpanel_alpha);
        if(hasProject()){
        	mLayerAlpfaSeekbar.setProgress(getProject().getLayerAlpha());
        }
        mLayerAlpfaSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				mScreen.forceUpdate();
				updateLayerList();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags write the layer alpha, so setProgress calls from code do not
				// write back. The redraw waits for onStopTrackingTouch.
				if(fromUser && hasProject()){
	            	getProject().setLayerAlpha(progress);
				}
			}
		});
        
        
        
    	mListAdapter = new LayerAdapter(this);
    	
        mList = (ListView) findViewById(R.id.listView1);
        mList.setAdapter(mListAdapter);
         
        mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            	toolmanager.cancel();
            	
            	if(hasProject()){
                	boolean update = getProject().onCancel();
                	// The id comes from LayerAdapter.getItemId and is already the reversed layer
                	// index.
                	getProject().setCurrentLayerIndex((int)id);
                	updateLayerList();
                	if(mLeayerBlendModeSpinner != null){
                		mLeayerBlendModeSpinner.setSelection(getProject().getLayerBlendMode());
                	}
                	if(mLayerAlpfaSeekbar != null){
                		mLayerAlpfaSeekbar.setProgress(getProject().getLayerAlpha());
                	}
                	
        			if(update) mScreen.forceUpdate();            		
            	}
			}
		});
        
        mToolPanel = (CustomToolSelectorEditor) findViewById(R.id.customToolView1);
        mToolPanel.setListener(new CustomToolSelectorEditor.OnCustomToolViewEventListener() {
			@Override
			public void onItemSelected(String uuid, String name, int src, HashMap<String, String> params) {
				mScreen.removePasteImage();
				// Tapping the already active tool opens its settings instead of reselecting it.
				// Any floating paste image is dropped first in both cases.
				if(toolmanager.mCurrentToolUUID != null && toolmanager.mCurrentToolUUID.equals(uuid)){
					// ポップアップを開く
					popupToolSettingsWindow();
				} else {
					toolmanager.setTool(uuid, name, src, params);
				}
				mScreen.invalidate();				
			}
			@Override
			public void onItemDeleted(Object obj) {
			}

		});
        
        
        // Marks a restored instance so onPostResume skips first-start creation and tries the
        // autosave instead.
        if (savedInstanceState != null){
            recreatedActivity = true;
        }
        
        {
        	// Sets a tool before any event can reach ToolManager, whose cancel and key actions use
        	// mTool without a null check.
        	CustomToolSelectorEditor.ToolMetaData tool = CustomToolSelectorEditor.getDefaultTool(getApplicationContext());
    		toolmanager.setTool(tool.tag, tool.name, tool.src, tool.params);
        }
        
        mColorButon = (CustomColorButton) findViewById(R.id.top_sub_bar_color);
        
    }
	
	/**
	 * Screen callbacks: each forwards to the project, or returns a neutral value (0 offset, 1.0
	 * scale, false bounds) when there is none.
	 */
	@Override
	public int setY(final int y, final int width, final int height) {
		if(!hasProject()) return 0;
		return getProject().setY(y, width, height);
	}

	@Override
	public int setX(final int x, final int width, final int height) {
		if(!hasProject()) return 0;
		return getProject().setX(x, width, height);
	}

	@Override
	public float setScale(final float scale, final int width, final int height) {
		if(!hasProject()) return 1.0F;
		return getProject().setScale(scale, width, height);
	}
	
	@Override
	public void onTouchEvent(final MotionEvent e, final Bitmap bitmap, final int x, final int y) {
		toolmanager.onTouchEvent(e, bitmap, x, y);
	}

	/**
	 * Redraws when the project had pending work or the caller forces it, then cancels the tool.
	 * Nothing happens without a project, not even the tool cancel.
	 */
	@Override
	public void onCancel(final boolean forceUpdate) {
    	if(!hasProject()) return;
    	
		if(getProject().onCancel() || forceUpdate){
			mScreen.forceUpdate();
		}
		toolmanager.cancel();
	}

	@Override
	public int getY() {
    	if(!hasProject()) return 0;
    	return getProject().getY();
	}

	@Override
	public int getX() {
    	if(!hasProject()) return 0;
    	return getProject().getX();
	}

	@Override
	public float getScale() {
    	if(!hasProject()) return 1.f;
    	return getProject().getScale();
	}

	@Override
	public int getColor() {
		return toolmanager.getColor();
	}

	@Override
	public void forceUpdate(final Bitmap bitmap, final int x, final int y) {
    	if(!hasProject()) return;
    	getProject().forceUpdate(bitmap, x, y);
	}

	@Override
	public void drawFeedBack(Canvas canvas, Matrix drawMatrix, Paint renderingPaint) {
		if(hasProject()){
			toolmanager.drawFeedBack(canvas, drawMatrix, renderingPaint);			
		}
	}

	@Override
	public boolean getBounds(Rect bounds, final int outerWidth, final int outerHeight) {
    	if(!hasProject()) return false;
    	
		return getProject().getBounds(bounds, outerWidth, outerHeight);
	}

	@Override
	public void drawPath(Path path, int lengthIn, int lengthOut, Bitmap bitmap, int endX, int endY) {
		toolmanager.drawPath(path, lengthIn, lengthOut, bitmap, endX, endY);;
	}

	/**
	 * Lets the project run the drawer, then always redraws.
	 */
	@Override
	public void drawPlugin(final Screen.Drawer drawer) {
		if(hasProject()){
			getProject().drawPlugin2(drawer);
			mScreen.forceUpdate();
		}
	}
	
	/**
	 * A picked color is made fully opaque: 0x80FF0000 becomes 0xFFFF0000, because Color.rgb always
	 * sets alpha to 255.
	 */
	@Override
	public void onPickColor(int color) {
		// アルファ値を除いて設定する
		toolmanager.setColor(Color.rgb(Color.red(color), Color.green(color), Color.blue(color)));
		mColorButon.setColor(toolmanager.color1, toolmanager.color2);
		mScreen.invalidate();
	}
	
	@Override
	protected void onStart() {
		super.onStart();
	}

	/**
	 * Tool preferences are repaired on every stop, before the activity becomes invisible.
	 */
	@Override
	protected void onStop() {
		CustomToolSelectorEditor.repairPreferences(getApplicationContext());
		super.onStop();
	}
	
	private AdView adView;
	  

	/**
	 * Preferences are re-read on every resume, so changes made in the settings screen take effect
	 * on return. Tool slots are reloaded here and saved again in onPause.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		adView.resume();
		Context context = getApplicationContext();
		getGlobals().onResumeActivity();
		
		mScreen.resume();

		// 設定読み込み
	    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);        
	    enabledShortcut = pref.getBoolean(Globals.PREF_KEY_UNDO_REDO_VOLUME, false);
	    
	    disableWorkSizeLimit = pref.getBoolean(Globals.PREF_KEY_DISABLE_WORKSIZE_LIMIT, false);
	    
	    // Brush contour display defaults to on; all the other flags read here default to off.
	    toolmanager.setFlagBrushContour(pref.getBoolean(Globals.PREF_KEY_SHOW_TIP_WIDTH, true));

	    // 設定読み込み
	    enableTemporarySaveIcon = pref.getBoolean(Globals.PREF_KEY_ENABLE_TEMPORARY_SAVE, false);

	    toolRegisterList[0] = pref.getString(Globals.PREFS_TOOL_REGISTER_0, null); 
	    toolRegisterList[9] = pref.getString(Globals.PREFS_TOOL_REGISTER_9, null); 
	    toolRegisterList[8] = pref.getString(Globals.PREFS_TOOL_REGISTER_8, null); 
	    toolRegisterList[7] = pref.getString(Globals.PREFS_TOOL_REGISTER_7, null); 
	    toolRegisterList[6] = pref.getString(Globals.PREFS_TOOL_REGISTER_6, null);
	    toolRegisterList[5] = pref.getString(Globals.PREFS_TOOL_REGISTER_5, null);
	    toolRegisterList[4] = pref.getString(Globals.PREFS_TOOL_REGISTER_4, null);
	    toolRegisterList[3] = pref.getString(Globals.PREFS_TOOL_REGISTER_3, null);
	    toolRegisterList[2] = pref.getString(Globals.PREFS_TOOL_REGISTER_2, null);
	    toolRegisterList[1] = pref.getString(Globals.PREFS_TOOL_REGISTER_1, null); 

	    mColorButon.setColor(toolmanager.color1, toolmanager.color2);
    }
	
	
	/**
	 * Runs after onResume. On a fresh start with no project it builds one sized to the display.
	 * After recreation with no project, and the object not purged on purpose, it reloads the
	 * autosave. Any present project is then bound without refitting.
	 */
	@Override
	protected void onPostResume() {
		
		super.onPostResume();
		
		
		if(!hasProject() && !recreatedActivity){
			// 初回起動時の処理			
			Globals globals = ((Globals) getApplication());
		    Object old = globals.getObject();
			if(old == null){

				// The first canvas is the display size minus 50dp, with each side clamped to
				// 240..1024. A 1080x1920 display at density 3 gives 1080 to 1024 and 1920-150 =
				// 1770 to 1024.
				Display display = getWindowManager().getDefaultDisplay();
				Point size = new Point();
				display.getSize(size);
				
				int width =  size.x;
				int height = size.y - Util.convertDpToPixelInt(50, this);
				
				width = width < 240 ? 240 : width > 1024 ? 1024  : width;
				height = height < 240 ? 240 : height > 1024 ? 1024  : height;


				try {
					Project proj = new Project(width, height, 1);
					proj.setScale(mScreen._CANVAS_SCALE_REVERCE_, mScreen.getScaledCanvasWidth(), mScreen.getScaledCanvasHeight());
					// Centering uses the display size scaled by Screen's canvas factor, the same
					// space the project's setX and setY work in.
					int w = (int)(size.x * mScreen._CANVAS_SCALE_REVERCE_);
					int h = (int)((size.y - Util.convertDpToPixelInt(50, this)) * mScreen._CANVAS_SCALE_REVERCE_);
					int scaledWidth = (int) (proj.width * proj.getScale());
					int scaledHeight = (int) (proj.height * proj.getScale());
					
					proj.setX((w - scaledWidth) / 2, w, h);
					proj.setY((h - scaledHeight) / 2, w, h);
					globals.setObject(proj);
					
					Toast.makeText(getApplicationContext(), proj.width + " * " + proj.height, Toast.LENGTH_SHORT)
							.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		} else if (!hasProject() && recreatedActivity && !getGlobals().objectPurged) {
			// 自動再開
			String file = getGlobals().getAutosavedDirectiry();
			if(file != null){
				AsyncLoadDialogFragment.newInstance(file, false)
				.show(getFragmentManager(), "auto_resume_dialog");
			}
		}
		if(hasProject()){
			bindProject(false);
		}
		
		// Set on every pass, so later resumes never create a first-start project again.
		recreatedActivity = true;
	}

	/**
	 * Tool cancel and project close run before the screen pauses. Slots are written with commit,
	 * which blocks until stored. The tool config is saved before Globals is told of the pause.
	 */
	@Override
	protected void onPause() {
		adView.pause();
		toolmanager.cancel();
		
		closeProject();
		mScreen.pause();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        SharedPreferences.Editor editor = pref.edit();
        editor.putString(Globals.PREFS_TOOL_REGISTER_0, toolRegisterList[0]); 
        editor.putString(Globals.PREFS_TOOL_REGISTER_9, toolRegisterList[9]);
        editor.putString(Globals.PREFS_TOOL_REGISTER_8, toolRegisterList[8]); 
        editor.putString(Globals.PREFS_TOOL_REGISTER_7, toolRegisterList[7]); 
        editor.putString(Globals.PREFS_TOOL_REGISTER_6, toolRegisterList[6]); 
        editor.putString(Globals.PREFS_TOOL_REGISTER_5, toolRegisterList[5]); 
        editor.putString(Globals.PREFS_TOOL_REGISTER_4, toolRegisterList[4]); 
        editor.putString(Globals.PREFS_TOOL_REGISTER_3, toolRegisterList[3]); 
        editor.putString(Globals.PREFS_TOOL_REGISTER_2, toolRegisterList[2]); 
        editor.putString(Globals.PREFS_TOOL_REGISTER_1, toolRegisterList[1]); 
        editor.commit();
        
		toolmanager.saveTool(getApplicationContext());
        getGlobals().onPauseActivity();
		super.onPause();
	}

	/**
	 * Reselects the tool saved by UUID, then colors (defaulting to black and white) and panel
	 * visibility from the saved state.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
        	String uuid = savedInstanceState.getString("_current_tool_uuid_");
        	CustomToolSelectorEditor.ToolMetaData tool = CustomToolSelectorEditor.getTool(getApplicationContext(), uuid);
        	toolmanager.setTool(tool.tag, tool.name, tool.src, tool.params);
    		toolmanager.setColor(savedInstanceState.getInt("_current_tool_color_", Color.BLACK));
    		toolmanager.setSubColor(savedInstanceState.getInt("_current_tool_sub_color_", Color.WHITE));
    		mColorButon.setColor(toolmanager.color1, toolmanager.color2);
    		mToolPanel.setVisibility(savedInstanceState.getInt("_current_panel_state_tool_", View.VISIBLE));
    		mLayerPanelContent.setVisibility(savedInstanceState.getInt("_current_panel_state_layer_", View.VISIBLE));
        }

	}

	/**
	 * Saves the tool UUID, both colors and panel visibility under keys that onRestoreInstanceState
	 * reads back.
	 */
	@Override
	protected void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
    		savedInstanceState.putString("_current_tool_uuid_", toolmanager.mCurrentToolUUID);
    		savedInstanceState.putInt("_current_tool_color_", toolmanager.getColor());
    		savedInstanceState.putInt("_current_tool_sub_color_", toolmanager.getSubColor());
    		savedInstanceState.putInt("_current_panel_state_tool_", mToolPanel.getVisibility());
    		savedInstanceState.putInt("_current_panel_state_layer_", mLayerPanelContent.getVisibility());
        }
	}

	/**
	 * Closes popups and project resources, then detaches every listener and the adapter so views
	 * no longer point back into this activity.
	 */
	@Override
	public void onDestroy() {
		adView.destroy();

		dismissPopup();
		closeProject();
		
		mList.setOnItemClickListener(null);
		mList.setAdapter(null);
		mLeayerBlendModeSpinner.setOnItemSelectedListener(null);
		mLayerAlpfaSeekbar.setOnSeekBarChangeListener(null);
		mScreen.setListener(null);
		mToolPanel.setOnTouchListener(null);
		mToolPanel.setListener(null);
		mListAdapter = null;
		
		super.onDestroy();
	}

	public void OnCancelDialog(){
		Toast.makeText(getApplicationContext(), android.R.string.cancel ,Toast.LENGTH_SHORT).show();
	}

	/**
	 * Purges the old project, then clamps the size: negative becomes 1, and with the limit on
	 * anything above 2048 becomes 2048. Example: 3000 by -5 gives 2048 by 1; 0 is passed through
	 * unchanged.
	 */
	public void onFinishedCreateProject(int width, int height) {
		purgeProject();

		
		if(disableWorkSizeLimit){
			width = width < 0 ? 1 : width;
			height = height < 0 ? 1 : height;
		} else {
			width = width < 0 ? 1 : width > _MAX_CANVAS_SIZE_ ? _MAX_CANVAS_SIZE_ : width;
			height = height < 0 ? 1 : height > _MAX_CANVAS_SIZE_ ? _MAX_CANVAS_SIZE_ : height;
		}
		
		
		try {
			Project project = new Project(width, height, 1);
			((Globals)getApplication()).setObject(project);
			bindProject(true);
			Toast.makeText(getApplicationContext(), project.width + " * " + project.height, Toast.LENGTH_SHORT)
					.show();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A load callback installs the project and fits it only on success; on failure only a toast is
	 * shown.
	 */
	public void OnFileLoaded(boolean success, Project project) {
		if(success){
			purgeProject();
			((Globals)getApplication()).setObject(project);
			bindProject(true);
			Toast.makeText(getApplicationContext(), R.string.mes_load_success, Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getApplicationContext(), R.string.mes_load_missing, Toast.LENGTH_SHORT).show();
		}
		
	}

	/**
	 * A null result counts as failure, like false.
	 */
	public void OnFileSaved(Boolean success) {
		if(success != null && success){
			Toast.makeText(getApplicationContext(), R.string.mes_save_success, Toast.LENGTH_SHORT).show();			
		} else {
			Toast.makeText(getApplicationContext(), R.string.mes_save_missing, Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Finds the name view only while the current popup is the tool settings one; otherwise returns
	 * null.
	 */
	private TextView findToolNameView(){
    	if(mPopupWindow != null &&
    			mPopupWindow.getContentView() != null &&
    			TAG_POPUP_WINDOW_TOOL.equals(mPopupWindow.getContentView().getTag())){
			View view = mPopupWindow.getContentView().findViewById(R.id.activty_popup_tool_settings_name);
			if(view != null && view instanceof TextView){
				return (TextView) view;
			}
    	}
		
		return null;
	}
	
	/**
	 * Returns the tool settings popup's content view when it is a LinearLayout, else null; callers
	 * hand the result to the tool as its panel root.
	 */
	private LinearLayout findToolSettingsRoot(){
    	if(mPopupWindow != null &&
    			mPopupWindow.getContentView() != null &&
    			TAG_POPUP_WINDOW_TOOL.equals(mPopupWindow.getContentView().getTag())){
    		
    		
    		View view = mPopupWindow.getContentView();
			if(view != null && view instanceof LinearLayout){
				return (LinearLayout) view;
			}
    	}
		
		return null;
	}

	/**
	 * Tags are matched by identity. For a layer, id is the layer index passed when the Input was
	 * opened, and an empty name becomes "Layer". For a tool, params carries its UUID and the name
	 * the panel stores is shown back in the open popup.
	 */
	public void onInputFinished(String tag, String text, int id, String params) {
		if(tag == TAG_I_SET_LAYER_NAME){
			if(hasProject() && text != null){
				if(text == null || text.isEmpty()){
					text = "Layer";
				}
        		getProject().setLayerName(text, id);
        		updateLayerList();
        	}
		} else if(tag == TAG_I_SET_TOOL_NAME){
			String name = mToolPanel.setToolName_2(params, text);
        	TextView nameView = findToolNameView();
        	if(nameView != null){
        		nameView.setText(name);
        	}
		} else if(tag == TAG_I_SET_TEXT_TOOL_STRING){
			toolmanager.setText(text, findToolSettingsRoot());
        	
		}
		
	}

    /**
     * Applies both colors from a color dialog and refreshes the button and screen.
     */
    public void onColorSelected(String tag, int color1, int color2, int parent) {
        toolmanager.setColor(color1);
        toolmanager.setSubColor(color2);
        mColorButon.setColor(toolmanager.color1, toolmanager.color2);
        mScreen.invalidate();
    }

	/**
	 * Exports into the public Pictures folder: format 1 writes OpenRaster (.ora), anything else
	 * PNG. An existing file needs confirmation, with its path carried in the dialog params. An
	 * empty name is reported as a failed save.
	 */
	public void onOutputSettingCompleted(String filename, int format) {
		if(filename != null && !filename.isEmpty()){
			// EXPORT
			// check
			if( Util.isWriteableExternalStorage()){
				File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
				
				if(! Util.makeDirectoryTree(dir)){
					Toast.makeText(
							this,
		    				R.string.mes_pictures_folder_not_created,
		    				Toast.LENGTH_SHORT)
		    				.show();
		    				return;
				}
				
				// The extension is added unless the name already ends in exactly ".png": "pic"
				// becomes "pic.png", and "pic.PNG" becomes "pic.PNG.png" because the match is
				// case-sensitive.
				if(format != 1){
					int dotIndex = filename.lastIndexOf(".");
					if(dotIndex == -1){
						filename += ".png";
					} else {
						String ext = filename.substring(dotIndex);
						if(ext.equals(".png")){
							
						} else {
							filename += ".png";
						}
					}
					
					File file = new File(dir, filename);
					String path = file.getAbsolutePath();
					
					if(file.exists()){
						
						Bundle args = new Bundle();
						args.putString(KEY_FILE_PATH, path);
						
				        Selector.Builder b = new Selector.Builder();
						b.setTitle(android.R.string.dialog_alert_title);
						b.setMessage(getString(R.string.query_overwrite_file, filename));
						b.setPositiveText(android.R.string.yes);
						b.setNegativeText(android.R.string.cancel);
						b.setParams(args);
						b.create().show(getFragmentManager(), TAG_S_OVERWRITE_EXPORT);	
					} else {
						AsyncExportDialogFragment.newInstance(path, false)
						.show(getFragmentManager(), "_exporting_dialog_");
					}
					
				}  else {
					// Same suffix rule for OpenRaster: "art" becomes "art.ora", "art.jpg" becomes
					// "art.jpg.ora".
					int dotIndex = filename.lastIndexOf(".");
					if(dotIndex == -1){
						filename += ".ora";
					} else {
						String ext = filename.substring(dotIndex);
						if(ext.equals(".ora")){
							
						} else {
							filename += ".ora";
						}
					}
					
					File file = new File(dir, filename);
					String path = file.getAbsolutePath();
					
					if(file.exists()){
						
						Bundle args = new Bundle();
						args.putString(KEY_FILE_PATH, path);
						
				        Selector.Builder b = new Selector.Builder();
						b.setTitle(android.R.string.dialog_alert_title);
						b.setMessage(getString(R.string.query_overwrite_file, filename));
						b.setPositiveText(android.R.string.yes);
						b.setNegativeText(android.R.string.cancel);
						b.setParams(args);
						b.create().show(getFragmentManager(), TAG_S_OVERWRITE_EXPORT_ORA);	
					} else {
						AsyncExportOpenRaster.newInstance(path, false)
						.show(getFragmentManager(), "_exporting_openraster_dialog_");
					}
				}
				
				
				
			} else {
				Toast.makeText(
						this,
	    				R.string.mes_external_storage_is_not_writable,
	    				Toast.LENGTH_SHORT)
	    				.show();
			}				
			
		} else {
			OnFileSaved(false);
		}
	
	}

	public boolean onItemSelected(int id, String path, Bitmap bmp) {
		return toolmanager.onItemSelected(id, path, bmp, findToolSettingsRoot());
	}

	public void updateScreen() {
		mScreen.forceUpdate();
	}

	/**
	 * Records the chosen path in Globals first. Opening purges the current project and runs the
	 * loader. Saving checks the name, adds .rpp when needed, and confirms before overwriting.
	 */
	public void onFileSelected(String tag, String path) {
		getGlobals().setLastestFilePath(path);
		if(tag == TAG_F_PICK_PROJECT){
			purgeProject();
			System.gc();
			
			
			AsyncLoadDialogFragment.newInstance(path, true)
			.show(getFragmentManager(), "_loading_dialog_");
		} else if(tag == TAG_F_DROP_PROJECT){
			
			// A path ending in "/" names a folder, not a file, and like an empty path it is
			// reported as a failed save.
			if(path == null || path.isEmpty() || path.endsWith("/")){
				OnFileSaved(false);
				return;
			} else {
				
				// ".rpp" is added unless already present: "/x/art" becomes "/x/art.rpp",
				// "/x/art.png" becomes "/x/art.png.rpp".
				int dotIndex = path.lastIndexOf(".");
				if(dotIndex == -1){
					path += ".rpp";
				} else {
					String ext = path.substring(dotIndex);
					if(ext.equals(".rpp")){
						
					} else {
						path += ".rpp";
					}
				}
				
				File file = new File(path);
				
				if(file.exists()){
					Bundle args = new Bundle();
					args.putString(KEY_FILE_PATH, path);
					
			        Selector.Builder b = new Selector.Builder();
					b.setTitle(android.R.string.dialog_alert_title);
					b.setMessage(getString(R.string.query_overwrite_file, file.getName()));
					b.setPositiveText(android.R.string.yes);
					b.setNegativeText(android.R.string.cancel);
					b.setParams(args);
					b.create().show(getFragmentManager(), TAG_S_OVERWRITE_SAVE);					
				} else {
					AsyncSaveDialogFragment.newInstance(true, path, false)
					.show(getFragmentManager(), "_saveing_dialog_");
				}
			}
		}
		
	}
	
	/**
	 * Copies the selection into the internal clipboard, which is cache.png in the app cache
	 * directory and is read back by the paste-from-clipboard choice. Any old file is deleted
	 * first, and cut takes effect only after the PNG has been written.
	 */
	private void copyRegion(final boolean cut){
		cancel(true);
		if(!hasProject()) return;

		try {

			Bitmap region = getProject().copySelectedArea();
			if (region != null) {

				boolean res = false;
				
				FileOutputStream out = null;
				try {
					File dir = this.getApplicationContext().getCacheDir();
					File file = new File(dir, "cache.png");
					if(file.exists()){
						file.delete();
					}
					out = new FileOutputStream(file);
					region.compress(Bitmap.CompressFormat.PNG,
							100, out);
					out.flush();
					res = true;
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (out != null) {
							out.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}


				if (res) {
					if(cut){
						// 切り取り結果を消す処理
						toolmanager.begin();
						Bitmap bmp = getProject().getLayer(-1).getBitmap();
						if (bmp != null && !bmp.isRecycled()) {
							bmp.eraseColor(Color.TRANSPARENT);
						}
						toolmanager.end();
						mScreen.forceUpdate();
					}
					
					
					Toast.makeText(getApplicationContext(), cut ? "Successful to cut." : "Successful to copy.", Toast.LENGTH_SHORT).show();					
				} else {
					Toast.makeText(getApplicationContext(), cut ? "Failed to cut." : "Failed to copy.", Toast.LENGTH_SHORT).show();
				}

			} else {
				Toast.makeText(getApplicationContext(), "Selected area is empty.", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), "Out-of-memory error.", Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Clears the selection; no redraw happens in cancel, since the screen is redrawn here anyway.
	 */
	private void deselectRegion(){
		cancel(false);
		if(! hasProject()){
			return;
		}
		
		getProject().deselectRegion();

		mScreen.forceUpdate();
	
	}
	
	private void reverseRegion(){
		cancel(false);
		if(! hasProject()){
			return;
		}
		
		getProject().reverseRegion();

		mScreen.forceUpdate();
	
	}
	
	/**
	 * Fills the whole current layer with one color between begin and end; Color.TRANSPARENT clears
	 * it.
	 */
	private void funcFillLayer(int color){
		cancel(false);
		Project proj = getProject();
		if(proj != null){
			toolmanager.begin();
			
			Bitmap bitmap = proj.getLayer(-1).getBitmap();
			if(bitmap != null && !bitmap.isRecycled()){
				bitmap.eraseColor(color);
			}
			toolmanager.end();
			mScreen.forceUpdate();
		}
	}
	
	
	/**
	 * Offers gallery or internal clipboard as the paste source; the choice is handled under
	 * TAG_S_SELECT_PASTE_SOURCE.
	 */
	private void funcPaste(){
		cancel(true);
		
		Selector.Builder b = new Selector.Builder();
		String[] items = getResources().getStringArray(R.array.array_paste_from);
		b.setTitle(R.string.paste);
		b.setItems(items);
		b.create().show(getFragmentManager(), TAG_S_SELECT_PASTE_SOURCE);
		
	}
	
	/**
	 * Shows the add-layer choices; the limit is checked per choice in onDialogClicked.
	 */
	private void addLayer(){
		cancel(true);
		
		if(!hasProject()) return;	
		
		FragmentManager fm = getFragmentManager();

    	Selector.Builder b = new Selector.Builder();
		String[] items = getResources().getStringArray(R.array.array_layer_add);
		b.setTitle(getString(R.string.action_add));
		b.setItems(items);
		b.create().show(fm, TAG_S_ADD_LAYER);

	}	

	/**
	 * Dispatches a menu item by view id. Popups are closed and pending work cancelled before any
	 * action.
	 */
	public void onSubMenuItemSelected(View v){
		dismissPopup();
		cancel(true);
		
		
		switch(v.getId()){
		// Opens the filter panel over the canvas, anchored like the options menu.
		case R.id.action_filter:
			{
				cancel(true);
				
				dismissPopup();
				SubFilter sub = new SubFilter(this, toolmanager);
				PopupWindow window = new PopupWindow(this);
				window.setFocusable(true);
				window.setContentView(sub);
				window.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				window.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				window.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				
				int[] location = new int[2];
				mScreen.getLocationInWindow(location);
			
				popup(window, Gravity.TOP | Gravity.RIGHT, 0, location[1]);
			}	
			break;
		case R.id.action_add_tool:
			{
				Selector.Builder b = new Selector.Builder();
				b.setItems(mToolPanel.getToolTemplateList());
				b.create().show(getFragmentManager(), TAG_S_ADD_TOOL);
			}
		break;
		case R.id.action_flip:
			mScreen.flip();
			break;
		case R.id.action_fit_or_reset:
			zoom(-1);			
			break;
		case R.id.action_undo:
			undo();
			break;
		case R.id.action_redo:
			redo();
			break;
		case R.id.action_open:
			openProject();
			break;
		case R.id.action_new:
			createProject();
			break;
		case R.id.action_save:
			saveProject();
			break;
		case R.id.action_export:
			exportProject();
			break;
		case R.id.action_settings:
			try{
				startActivity(new Intent(getApplicationContext(), PrefsActivity.class));
			} catch(ActivityNotFoundException e){
				Toast.makeText(getApplicationContext(), "Activity not found.", Toast.LENGTH_SHORT).show();
			}
			
			break;
		case R.id.action_path:
			funcPath();
			break;
		case R.id.action_pause:
			pauseProject();
			break;
		case R.id.action_resume:
			resumeProject();
			break;
		case R.id.action_purge_history:
			if(hasProject()){
				FragmentManager fm = getFragmentManager();

		    	Selector.Builder b = new Selector.Builder();
				b.setTitle(android.R.string.dialog_alert_title);
				b.setMessage(getString(R.string.query_delete_history));
				b.setPositiveText(android.R.string.yes);
				b.setNegativeText(android.R.string.cancel);
				b.create().show(fm, TAG_S_DELETE_HISTORY);
			}
			break;
		default:
		}
	}
	
	private void funcPath(){
		cancel(true);
		
		Selector.Builder b = new Selector.Builder();
		String[] items = {getString(R.string.bezier_curve), getString(R.string.spline_curve)};
		b.setTitle(getString(R.string.curve));
		b.setItems(items);
		b.create().show(getFragmentManager(), TAG_S_SELECT_CURVE_TOOL);
		
	}
	
	/**
	 * Side-bar buttons: panel toggles, the options menu, the color popup and color picking from
	 * the canvas.
	 */
	public void onSidebarItemSelected(View v){
		switch(v.getId()){
		case R.id.action_close_tool_panel:
        	if(mToolPanel.getVisibility() == View.VISIBLE){
        		mToolPanel.setVisibility(View.GONE);
        	} else {
        		mToolPanel.setVisibility(View.VISIBLE);
        	}
			break;
		case R.id.action_view_layer:
        	if(mLayerPanelContent.getVisibility() == View.VISIBLE){
        		mLayerPanelContent.setVisibility(View.GONE);
        	} else {
        		mLayerPanelContent.setVisibility(View.VISIBLE);
        	}
			break;
		case R.id.sidebar_toggle_menu:
			popupOptionMenuWindow();
			break;
		case R.id.top_sub_bar_color:
			popupColorWindow();
			break;
		case R.id.action_pick_color:
			mScreen.pickColor(toolmanager.getColor());
			break;
		default:
		
		}
	}
	
	/**
	 * Layer panel buttons need a project. Move and delete are offered only when more than one
	 * layer exists, so the last layer cannot be deleted from here.
	 */
	public void onLayerPanelItemSelected(View v){
		if(!hasProject()) return;
		
		cancel(true);
		
		Resources res = getResources();
		FragmentManager fm = getFragmentManager();
		
		switch(v.getId()){
		case R.id.layerpanel_add:
			addLayer();
			break;
		case R.id.layerpanel_move:
			if(getProject().getLayerCount() > 1){
		    	Selector.Builder b = new Selector.Builder();
				String[] items = res.getStringArray(R.array.array_layer_move);
				b.setTitle(getString(R.string.action_move));
				b.setItems(items);
				b.create().show(fm, TAG_S_MOVE_LAYER);			
			}
			break;
		case R.id.layerpanel_delete:
			if(getProject().getLayerCount() > 1){
		    	Selector.Builder b = new Selector.Builder();
		    	
		    	b.setIcon(android.R.drawable.ic_dialog_alert);
		    	b.setTitle(getString(android.R.string.dialog_alert_title));
		    	b.setMessage(getString(R.string.query_delete_layer,
		    			getProject().getLayerName(-1)));
		    	b.setCancelable(true);
		    	b.setPositiveText(getString(android.R.string.yes));
		    	b.setNegativeText(getString(android.R.string.no));
		    	b.create().show(fm, TAG_S_DELETE_LAYER);			
			}

			break;
		case R.id.layerpanel_settings:
	    	Selector.Builder b = new Selector.Builder();
			String[] items = res.getStringArray(R.array.array_layer_settings);
			b.setTitle(getString(R.string.action_settings));
			b.setItems(items);
			b.create().show(fm, TAG_S_LAYER_SETTINGS);			
			
			break;
		default:
		}
	}
	
	/**
	 * Selection panel actions. Blur, expand and shrink catch exceptions and report them as
	 * out-of-memory. Actions that open dialogs or toasts close the popup first.
	 */
	public void onSelectPanelItemSelected(View v){
		toolmanager.cancel();
		Project project = getProject();
		if(project == null) return;
		project.onCancel();
		
		switch(v.getId()){
		case R.id.button1:
			project.addRegion();
			mScreen.forceUpdate();
			break;
		case R.id.action_selection_blur:
			try{
				project.blurRegion();
				mScreen.forceUpdate();								
			} catch(Exception e){
				Toast.makeText(this, "Out-of-memory error.", Toast.LENGTH_SHORT).show();
			}
			break;			
		case R.id.action_selection_copy:
			dismissPopup();
			copyRegion(false);
			break;
		case R.id.action_paste:
			dismissPopup();
			funcPaste();		
			break;
		case R.id.action_selection_cut:
			dismissPopup();
			copyRegion(true);
			break;
		case R.id.action_selection_deselect:
			dismissPopup();
			project.deselectRegion();
			mScreen.forceUpdate();
			break;
		case R.id.action_selection_expand:
			try{
				project.resizeRegion(true);
				mScreen.forceUpdate();								
			} catch(Exception e){
				Toast.makeText(this, "Out-of-memory error.", Toast.LENGTH_SHORT).show();
			}
			break;			
		case R.id.action_selection_inverse:
			project.reverseRegion();
			mScreen.forceUpdate();						
			break;
		case R.id.action_selection_shrink:
			try{
				project.resizeRegion(false);
				mScreen.forceUpdate();								
			} catch(Exception e){
				Toast.makeText(this, "Out-of-memory error.", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
		
		}
		
	}

	/**
	 * Routes every Selector result by tag identity. which is a list index for item dialogs and a
	 * DialogInterface button constant for message dialogs.
	 */
	@Override
	public void onDialogClicked(String tag, Bundle params, int which, boolean isChecked) {
		
		if(tag == TAG_S_SELECT_CURVE_TOOL){
			mScreen.editPath(which);
		} else if(tag == TAG_S_ADD_TOOL){
			mToolPanel.addTool(which);
		} else if(tag == TAG_S_MOVE_LAYER){
			if(!hasProject()) return;
			
			// Menu rows 0 to 3 map to moveCurrentLayer steps 2, 1, -1 and -2.
			switch (which) {
			case 0:
				getProject().moveCurrentLayer(2);
				updateLayerList();
				mScreen.forceUpdate();							
				break;
			case 1:
				getProject().moveCurrentLayer(1);
				updateLayerList();
				mScreen.forceUpdate();							
				break;
			case 2:
				getProject().moveCurrentLayer(-1);
				updateLayerList();
				mScreen.forceUpdate();							
				break;
			case 3:
				getProject().moveCurrentLayer(-2);
				updateLayerList();
				mScreen.forceUpdate();							
				break;
			default:
			}
		} else if(tag == TAG_S_ADD_LAYER){
			if(!hasProject()) return;
			
			switch(which){
			case 0:
				// 新しいレイヤー
				if(canBeAddLayer(getProject().getLayerCount()) &&  getProject().addLayer("Layer" + getProject().getLayerCount())){
					updateLayerList();
				} else {
					Toast.makeText(getApplicationContext(), "Failed to add layer.", Toast.LENGTH_SHORT).show();				
				}
				break;
			case 1:
				// 複製したレイヤー
				if(canBeAddLayer(getProject().getLayerCount()) &&   getProject().addLayer(-1, "Copy of ")){
					updateLayerList();
					mScreen.forceUpdate();							
				} else {
					Toast.makeText(getApplicationContext(), "Failed to copy layer.", Toast.LENGTH_SHORT).show();	
				}
				break;
			case 2:
				// 下のレイヤーと結合する
				if(canBeAddLayer(getProject().getLayerCount()) && getProject().mergeLayer("Merged layer")){
					updateLayerList();
					mScreen.forceUpdate();											
				} else {
					Toast.makeText(getApplicationContext(), "Failed to merge layer.", Toast.LENGTH_SHORT).show();				
				}
				break;
			case 3:
				// 表示されているレイヤーと結合する
				if(canBeAddLayer(getProject().getLayerCount()) && getProject().mergeVisibleLayer("Merged layer")){
					updateLayerList();
					mScreen.forceUpdate();											
				} else {
					Toast.makeText(getApplicationContext(), "Failed to merge layer.", Toast.LENGTH_SHORT).show();				
				}
				break;
			case 4:
				// 画像から
				if(canBeAddLayer(getProject().getLayerCount())){
					pickImageFromGallery(RESULT_PICK_FILE_NAME_FOR_ADD_LAYER);
				} else {
					Toast.makeText(getApplicationContext(), "Failed to import layer.", Toast.LENGTH_SHORT).show();					
				}
				break;
			case 5:
				// 画像からタイル状に
				if(canBeAddLayer(getProject().getLayerCount())){
					pickImageFromGallery(RESULT_PICK_FILE_NAME_FOR_ADD_TILED_LAYER);				
				} else {
					Toast.makeText(getApplicationContext(), "Failed to import layer.", Toast.LENGTH_SHORT).show();					
				}
				break;
			default:
			}
		} else if(tag == TAG_S_LAYER_SETTINGS){
			if(!hasProject()) return;
			switch(which){
			case 0:
				{
					FragmentManager fm = getFragmentManager();
					// Opens a rename Input carrying the current layer index as id, which
					// onInputFinished uses for setLayerName.
					Input.newInstance(getString(R.string.action_settings), getProject().getLayerName(-1), getProject().getCurrentLayerIndex(), null, true, null)
					.show(fm, TAG_I_SET_LAYER_NAME);
				}
				break;
			case 1:
				funcFillLayer(Color.TRANSPARENT);
				break;
			default:
			}
		} else if(tag == TAG_S_DELETE_LAYER){
			if(which != DialogInterface.BUTTON_POSITIVE){
				return;
			}
			if(!hasProject()) return;
			
			// After removal, another layer becomes current, so the blend spinner and alpha bar are
			// synced again.
			getProject().removeCurrentLayer();
			updateLayerList();

			if(mLeayerBlendModeSpinner != null){
				mLeayerBlendModeSpinner.setSelection(getProject().getLayerBlendMode());
			}
			if(mLayerAlpfaSeekbar != null){
				mLayerAlpfaSeekbar.setProgress(getProject().getLayerAlpha());
			}
			mScreen.forceUpdate();			
		} else if(tag == TAG_S_FINISH){
			if(which != DialogInterface.BUTTON_POSITIVE){
				return;
			}
			finish();
		} else if(tag == TAG_S_CLOSE_BEFORE_CREATE){
			if(which != DialogInterface.BUTTON_POSITIVE){
				return;
			}
			purgeProject();
			
		    Selector.Builder b = new Selector.Builder();
			String[] items = getResources().getStringArray(R.array.array_project_create);
			b.setTitle(getString(R.string.action_new));
			b.setItems(items);
			b.create().show(getFragmentManager(), TAG_S_CREATE_PROJECT_NEW_OR_IMPORT);
		} else if(tag == TAG_S_CLOSE_BEFORE_LOAD){
			if(which != DialogInterface.BUTTON_POSITIVE){
				return;
			}
			purgeProject();
			
			FileSelect fragment = new FileSelect();
			Bundle args = new Bundle();
			args.putString(FileSelect.ROOT_DIRECTORY, "/");
			args.putString(FileSelect.INITIAL_DIRECTORY,  getGlobals().getSaveDirectory());
			args.putString(FileSelect.PREVIOUS, "..");
			args.putString(FileSelect.MASK, "rpp");
			args.putString(FileSelect.TITLE, getString(R.string.action_load));
			fragment.setArguments(args);
			fragment.setCancelable(false);
			fragment.show(getFragmentManager(), TAG_F_PICK_PROJECT);
			
		} else if(tag == TAG_S_RESUME_TMP){
			// Neutral loads the autosave directory; positive passes a null path to the loader.
			// Both purge the current project first.
			if(which == DialogInterface.BUTTON_NEUTRAL){
				// オートセーブから
				purgeProject();
				AsyncLoadDialogFragment.newInstance(getGlobals().getAutosavedDirectiry(), false)
				.show(getFragmentManager(), "_resume_dialog_");
			} else if(which == DialogInterface.BUTTON_POSITIVE){
				purgeProject();
				AsyncLoadDialogFragment.newInstance(null, false)
				.show(getFragmentManager(), "_resume_dialog_");
			}
			
		} else if(tag == TAG_S_DELETE_HISTORY){
			if(which != DialogInterface.BUTTON_POSITIVE){
				return;
			}
			if(hasProject()){
				getProject().purgeHistory();
			}
		} else if(tag == TAG_S_OVERWRITE_EXPORT){
			if(which != DialogInterface.BUTTON_POSITIVE){
				return;
			}
			// The confirmed path comes from the params Bundle attached when the overwrite dialog
			// was built.
			AsyncExportDialogFragment.newInstance(params.getString(KEY_FILE_PATH), true)
			.show(getFragmentManager(), "_exporting_dialog_");
		} else if(tag == TAG_S_OVERWRITE_EXPORT_ORA){
			if(which != DialogInterface.BUTTON_POSITIVE){
				return;
			}
			AsyncExportOpenRaster.newInstance(params.getString(KEY_FILE_PATH), true)
			.show(getFragmentManager(), "_exporting_openraster_dialog_");
		} else if(tag == TAG_S_OVERWRITE_SAVE){
			if(which != DialogInterface.BUTTON_POSITIVE){
				return;
			}
			AsyncSaveDialogFragment.newInstance(true, params.getString(KEY_FILE_PATH), true)
			.show(getFragmentManager(), "_saveing_dialog_");
		} else if(tag == TAG_S_CREATE_PROJECT_NEW_OR_IMPORT){
			switch(which){
			case 0:
				FragmentManager fm = getFragmentManager();
				new ProjectCreator().show(fm, "project_creator");
				break;
			case 1:
				pickImageFromGallery(RESULT_PICK_FILE_NAME_FOR_IMPORT);
				break;
			default:
			}
			
			
		} else if(tag == TAG_S_SELECT_PASTE_SOURCE){
			switch (which) {
			case 0:
				pickImageFromGallery(RESULT_PICK_FILE_NAME_FOR_PASTE);
				break;
			case 1:
				// 内部クリップボードから
				File file =  new File(getApplicationContext().getCacheDir(), "cache.png");

				// Reads the clipboard written by copyRegion as a mutable bitmap and places it with
				// the same centering and fit-to-screen scale as a gallery paste.
				if(file.exists() && file.isFile() && file.canRead()){
					BitmapFactory.Options opt = new BitmapFactory.Options();
					opt.inMutable = true;
					Bitmap bitmap = BitmapFactory.decodeFile(
							file.getAbsolutePath(),
							opt);
					if(bitmap != null){
						float px = 0;
						float py = 0;
						float ps = 1;
						Project p = getProject();
						if(p != null){
							px = p.global2LocalX(mScreen.getScaledCanvasWidth() * 0.5F);
							py = p.global2LocalY(mScreen.getScaledCanvasHeight() * 0.5F);
							ps = Math.min(1.0F,
									Math.min(
											mScreen.getScaledCanvasWidth()
											/ (p.getScale() * bitmap.getWidth()),
											mScreen.getScaledCanvasHeight()
											/ (p.getScale() * bitmap.getHeight())
											)
									);
						}
						mScreen.setPasteImage(bitmap, (int) px, (int) py, ps);
					}  else {
						Toast.makeText(getApplicationContext(), "Failed to load image.", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getApplicationContext(), "Clipboard is empty.", Toast.LENGTH_SHORT).show();					
				}
				break;
			default:
			
			}
		}
		
	}

	/**
	 * Any dismissed Selector dialog only shows a cancel toast, whatever its tag.
	 */
	@Override
	public void onDialogCancelled(String tag, Bundle params) {
		Toast.makeText(getApplicationContext(), android.R.string.cancel ,Toast.LENGTH_SHORT).show();
	}
}
