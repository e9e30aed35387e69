/*
 * Implements a fill-bucket tool. When a touch is released, it finds the closed region around the
 * touch point in the background and fills that region's outline into a project layer. The search
 * runs on either the merged layers or the bitmap passed in. The fill uses the colour, tile,
 * gradient and blend settings held in this object's fields. The constructor loads those fields
 * from a string map, the panel widgets and the listener callbacks update them, and getConfig
 * writes them back under the same keys. The cancelled flag is shared: a touch-down clears it, and
 * cancel() or a blend-mode change sets it, which stops the next release from starting a fill.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Path;
import android.graphics.Region;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;

import asynctask.AsyncClosedRegion;
import asynctask.AsyncClosedRegionListener;

import java.util.HashMap;

public class ToolFillBucket extends Tool implements CustomSeekbar.OnCustomSeekBarChangeListener,CompoundButton.OnCheckedChangeListener, Tool.OnExpandedByteMapSelectedListener{

	/**
	 * These two constants are passed unchanged to every AsyncClosedRegion search.
	 */
	private static final boolean hasAlpha	= true	;
	private static final int compareMode	= 1	;
	private boolean view = true;
	private int expantion = 0;
	private int thrshld = 20;
	private boolean gradient = false;
	private int angle = 0;
	private int blendmode = 0;
	private int alpha_stop = 50;
	private int alpha = 100;
	private int fillMode = 0 ;
	private Bitmap tile = null;
	private String imagePath;

	public ToolFillBucket(MainActivity.ToolManager toolManager, String uuid, HashMap<String,String> config) {
		super(toolManager, uuid);

		// A null or empty map keeps every field default. Boolean.valueOf gives false for a missing
		// key, so an absent "bucket_mode" turns view mode off, even though its field starts as
		// true.
		if(config != null && !config.isEmpty()){
			blendmode = Util.limitString(config.get("blend_mode"), 0, 0, 2 );
			alpha = Util.limitString(config.get("alpha"), 100, 1, 100 );
			alpha_stop = Util.limitString(config.get("alpha_stop"), 50, 1, 100 );
			angle = Util.limitString(config.get("angle"), 0, 0, 180);
			expantion = Util.limitString(config.get("expantion"), 0, 0, 10);
			thrshld = Util.limitString(config.get("thrshld"), 20, 0, 100);
			fillMode = Util.limitString(config.get("fill_mode"), 0, 0, 2);
			view = Boolean.valueOf( config.get("bucket_mode") );
			gradient = Boolean.valueOf( config.get("gradient") );

			tile = null;
			imagePath = config.get( "external_image_path" );
			if( imagePath != null ){
				try{
					// The tile is loaded at a size bound of 512. Running out of memory is
					// swallowed and leaves tile null.
					tile = Util.getResizedImageFile(imagePath, 512);
				} catch (OutOfMemoryError e) {
				}
				// A path whose image failed to load is dropped, so getConfig does not save it
				// again.
				if(tile == null){
					imagePath = null;
				}
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event, Bitmap bitmap, int[] updateRect) {
		// Clears updateRect on every event, so this tool reports no updated area.
		updateRect[0]=updateRect[1]=updateRect[2]=updateRect[3]=0;

		// A new gesture re-arms the tool. A cancel during the gesture blocks the fill on release.
		if(event.getAction()==MotionEvent.ACTION_DOWN){
			cancelled = false;
		}

		if(event.getAction()==MotionEvent.ACTION_UP && !cancelled){
			AsyncClosedRegion closedRegion = null;

			if(view){
				MainActivity act = manager.getMainActivity();
				if(act != null){
					Project project = act.getProject();
					if(project !=null){
						// In view mode the region is searched on the merged image of all layers.
						// Otherwise it is searched on bitmap. In both cases the fill goes to
						// getLayer(-1).
						try{
							// A failure while merging layers is only printed, which leaves
							// closedRegion null and skips the fill.
							Bitmap bmp = project.getMergedLayers();
							// The threshold percentage becomes a fraction here, so the default 20
							// is passed as 0.2. Touch coordinates are truncated to whole pixels.
							closedRegion = new AsyncClosedRegion(
									manager.getMainActivity(), bmp, (int)event.getX(), (int)event.getY(), thrshld*0.01, compareMode, hasAlpha, expantion);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}else{
				closedRegion = new AsyncClosedRegion(manager.getMainActivity(), bitmap, (int)event.getX(), (int)event.getY(), thrshld*0.01, compareMode, hasAlpha, expantion);

			}

			if(closedRegion != null){
				closedRegion.setListener(new AsyncClosedRegionListener(){

					@Override
					public void cancelRegion() {
					}

					@Override
					public void completeRegion(Region rgn) {
						// A null region means nothing was found, so begin/end are not called and
						// nothing is recorded.
						if( rgn == null ) return;

						int[] data = new int[4];

						MainActivity act = manager.getMainActivity();
						if( act != null ){
							// begin() and end() bracket the drawing. If project is null, data
							// stays all zeros and end receives an empty rectangle.
							manager.begin();

							Project project = act.getProject();
					        if(project != null){
					        	Bitmap bmp = project.getLayer(-1).getBitmap();
						    	// The region is clipped to the canvas, so its boundary path cannot
						    	// reach beyond the project's width and height.
						    	rgn.op(0,0,project.width,project.height, Region.Op.INTERSECT);
								// drawPath writes the changed rectangle into data, which is then
								// handed to manager.end.
								ToolFillPolygon.drawPath(rgn.getBoundaryPath()
										, bmp
										, tile, fillMode, gradient, manager.getColor(), manager.getSubColor(), alpha, alpha_stop, angle, blendmode
										, data);
					        }
							manager.end(data[0],data[1],data[2],data[3]);
							act.updateScreen();
						}
					}

				});
				closedRegion.execute();
			}
		}

		// The event is always reported as consumed, whatever its action.
		return true;
	}

	@Override
	void cancel() {
		cancelled = true;
	}

	@Override
	void getPanel(final LinearLayout panel) {
		final LayoutInflater inflater = (LayoutInflater) panel.getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		final View layout = inflater.inflate( R.layout.dialog_tool_bucket, panel, true );

		final CheckBox cG = (CheckBox) layout.findViewById(R.id.tool_arg_gradient);
		cG.setChecked(gradient);
		cG.setOnCheckedChangeListener(this);

		final CheckBox cV = (CheckBox)layout.findViewById( R.id.tool_arg_view );
		cV.setChecked( view );
		cV.setOnCheckedChangeListener(this);

		final CustomSeekbar sD = (CustomSeekbar)layout.findViewById(R.id.tool_arg_density);
		sD.setProgress(alpha);
		final CustomSeekbar sDS = (CustomSeekbar)layout.findViewById(R.id.tool_arg_density_stop);
		sDS.setProgress(alpha_stop);

		final CustomSeekbar sT = (CustomSeekbar)layout.findViewById(R.id.tool_arg_threshold);
		sT.setProgress(thrshld);
		final CustomSeekbar sA = (CustomSeekbar)layout.findViewById(R.id.tool_arg_angle);
		sA.setProgress(angle);
		final CustomSeekbar sE = (CustomSeekbar)layout.findViewById(R.id.tool_arg_expansion);
		sE.setProgress(expantion);

		sD.setListener(this);
		sDS.setListener(this);
		sT.setListener(this);
		sA.setListener(this);
		sE.setListener(this);

		final Spinner spB = (Spinner)layout.findViewById(R.id.tool_blendmode);
		//３つ以内しか受け付け無い
		spB.setSelection( blendmode < 3 ? blendmode : 0 );
		spB.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1, int pos,
					long id) {
				//イベント通知
				if( !cancelled ){
					manager.getMainActivity().onCancel(false);
					cancelled = true;
				}
				blendmode = pos;
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {}
		} );

		final ImageButton imgT = (ImageButton)layout.findViewById(R.id.tool_arg_bitmap_tile);
		imgT.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				Context context = v.getContext();
				if (context instanceof MainActivity){
					MainActivity act = (MainActivity)context;
					if(act != null){
						act.pickImageFromGallery(MainActivity.RESULT_PICK_FILE_NAME_FOR_TOOL_BMP);
					}
				}
			}
		});
		if (tile != null) {
			// The scale divisor is the larger side's count of 50-pixel steps, rounded up. For
			// example, a 512×300 tile gives max(11, 6) = 11, so the preview is 46×27.
			int divide = Math.max(
					tile.getWidth()%50 ==0 ? tile.getWidth()/50 : tile.getWidth()/50 + 1,
							tile.getHeight()%50 ==0 ? tile.getHeight()/50 : tile.getHeight()/50 + 1
					);
			try {
				imgT.setImageBitmap(Bitmap.createScaledBitmap(tile, tile.getWidth() / divide, tile.getHeight() / divide, true));
			} catch (OutOfMemoryError e) {
				// If the scaled preview runs out of memory, the button is left without an image,
				// but the tile itself is kept.
				imgT.setImageBitmap(null);
			}
		}

		final ImageButton dT = (ImageButton)layout.findViewById(R.id.tool_action_discard_bitmap_tile);
		dT.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Discarding clears both the tile and its path, so getConfig then stores a null
				// path.
				imgT.setImageBitmap(null);
				tile = null;
				imagePath = null;
			}
		});

        final RadioGroup rg = (RadioGroup)layout.findViewById(R.id.radioGroup1);
        rg.check(fillMode==2 ? R.id.radio2: fillMode==1 ? R.id.radio1: R.id.radio0);
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int id) {
				switch(id) {
				case R.id.radio0:
					fillMode = 0;
					break;
				case R.id.radio1:
					fillMode = 1;
					break;
				case R.id.radio2:
					fillMode = 2;
					break;
				// An unknown id falls back to mode 0.
				default:
					fillMode = 0;
					break;
				}
			}
        });

        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){

			@Override
			public void onViewAttachedToWindow(View v) {}
			@Override
			public void onViewDetachedFromWindow(View v) {
				// Every listener set above is removed when the panel leaves the window, so widgets
				// from an old panel can no longer change this tool's fields.
				layout.removeOnAttachStateChangeListener(this);
				cG.setOnCheckedChangeListener(null);
				cV.setOnCheckedChangeListener(null);
				spB.setOnItemSelectedListener(null);
				sD.setListener(null);
				sDS.setListener(null);
				sA.setListener(null);
				sT.setListener(null);
				sE.setListener(null);
				imgT.setImageBitmap(null);
				imgT.setOnClickListener(null);
				dT.setOnClickListener(null);
				rg.setOnCheckedChangeListener(null);
			}
				
        });
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// The gradient and view checkboxes share this listener and are told apart by id. Any other
		// id is ignored.
		switch(buttonView.getId()){
		case R.id.tool_arg_view:
			view = isChecked;
			break;
		case R.id.tool_arg_gradient:
			gradient = isChecked;
			break;
		}
	}

	@Override
	public void onProgressChanged(CustomSeekbar seekBar, int progress) {
		// All five seek bars share this listener, and each id writes one field. Progress is stored
		// as given, with no limits applied here.
		switch(seekBar.getId()){
		case R.id.tool_arg_angle:
			angle = progress;
			break;
		case R.id.tool_arg_density:
			alpha = progress;
			break;
		case R.id.tool_arg_density_stop:
			alpha_stop = progress;
			break;
		case R.id.tool_arg_expansion:
			expantion = progress;
			break;
		case R.id.tool_arg_threshold:
			thrshld = progress;
			break;
		}
	}

	@Override
	void incrementAlpha(boolean next) {
		// next lowers alpha by 10, and otherwise it is raised by 10. The result passes through
		// Util.limit with bounds 1 and 100, so 100 with next becomes 90.
		final int mag = next ? -10:10;
		alpha = Util.limit(alpha+mag, 1, 100);
	}

	@Override
	void incrementWidth(boolean next) {
		//UNUSED
		return;
	}

	@Override
	HashMap<String, String> getConfig() {
		// The keys match those the constructor reads. external_image_path may be stored as null,
		// and the constructor then loads no tile.
		HashMap<String, String> config = new HashMap<String, String>();

		config.put("blend_mode", String.valueOf(blendmode));
		config.put("alpha", String.valueOf(alpha));
		config.put("alpha_stop", String.valueOf(alpha_stop));
		config.put("angle", String.valueOf(angle));
		config.put("expantion", String.valueOf(expantion));
		config.put("thrshld", String.valueOf(thrshld));
		config.put("gradient", String.valueOf(gradient));
		config.put("bucket_mode", String.valueOf(view));
		config.put("fill_mode", String.valueOf(fillMode));
		config.put("external_image_path", imagePath);

		return config;
	}

	@Override
	boolean getFeedBack(Path shape) {
		// No preview shape is drawn for this tool.
		return false;
	}

	@Override
	public boolean onItemSelected(int reqCode, String path, Bitmap bitmap,
			LinearLayout panel) {
		// Only an external bitmap is handled here. Other codes return true and change nothing.
		if(  reqCode != SELECT_EXTERNAL_BITMAP ){
			return true;
		}

		// A null bitmap clears any current tile and its path, rather than keeping the old one.
		if(bitmap != null){
			this.tile = bitmap;
			this.imagePath = path;
		}else{
			this.tile = null;
			this.imagePath = null;
		}

		// The preview is refreshed only when a panel is supplied and contains the tile button. It
		// uses the same 50-pixel divisor as getPanel.
		if(panel != null){
			final ImageButton imgT = (ImageButton)panel.findViewById(R.id.tool_arg_bitmap_tile);
			if (imgT != null) {
				if (tile != null) {
					int divide = Math.max(
							tile.getWidth()%50 ==0 ? tile.getWidth()/50 : tile.getWidth()/50 + 1,
							tile.getHeight()%50 ==0 ? tile.getHeight()/50 : tile.getHeight()/50 + 1
							);
					try {
						imgT.setImageBitmap(Bitmap.createScaledBitmap(tile, tile.getWidth() / divide, tile.getHeight() / divide, true));
					} catch (OutOfMemoryError e) {
						imgT.setImageBitmap(null);
					}
				}else{
					imgT.setImageBitmap(null);
				}
			}
		}

		return true;
	}

}
