/*
 * A fill tool that paints a closed region (oval, freehand outline or rectangle) traced by touch
 * onto a bitmap. Touch events grow the shared path. On release, the static drawPath builds a Paint
 * from the colour, an optional tile bitmap, an optional linear gradient and a blend mode, draws
 * onto the bitmap and reports the changed bounds in minMax. Each fill is wrapped in manager.begin
 * and manager.end. The settings panel, config map and constructor all read and write the same
 * option fields, and the inherited cancelled flag makes each gesture finish at most once.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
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

import java.util.HashMap;

public class ToolFillPolygon extends Tool implements CustomSeekbar.OnCustomSeekBarChangeListener, CompoundButton.OnCheckedChangeListener,Tool.OnExpandedByteMapSelectedListener{
	/**
	 * Options shared by the panel, getConfig and the constructor; the constructor keeps style,
	 * blendmode and fillMode in 0..2, both alpha values in 1..100 (percent) and angle in 0..180
	 * degrees.
	 */
	private boolean gradient=false;
	private int style=0;
	private int blendmode=0;
	private int alpha=100;
	private int alpha_stop=50;
	private int angle=0;
	private Bitmap tile=null;
	/**
	 * 0 fills with colour, 1 draws the tile's own pixels, 2 uses the tile's alpha as a mask for
	 * the colour; modes 1 and 2 only take effect while tile is non-null.
	 */
	private int fillMode=0;
	/**
	 * Outline of the current gesture, built by onTouchEvent and copied out by getFeedBack for
	 * preview.
	 */
	Path path=new Path();
	/**
	 * ox, oy hold the ACTION_DOWN point that anchors the oval and rectangle shapes.
	 */
	private float x,y,ox,oy;
	/**
	 * File the tile was loaded from, stored in the config; kept null whenever there is no tile.
	 */
	private String imagePath;


	/**
	 * Returns start and end points {x0,y0,x1,y1} for a gradient whose axis is the rectangle's y
	 * axis turned by angle, spanning the corners' extent along that axis. Example: angle 0 and
	 * rect (10,20)-(30,60) give cx=20, cy=40, projections -20,-20,20,20, so the result is
	 * (20,20)-(20,60), a top-to-bottom ramp; results are truncated to int.
	 */
	public static int[] getGradientMap(float x0,float y0,float x1,float y1,int angle){
		int[] ret=new int[4];
		float cx=(x1-x0);
		float cy=(y1-y0);
		float rad=(float)(Math.PI*angle/180);
		float sin=(float) Math.sin(-rad);
		float cos=(float) Math.cos(-rad);
		float _x0,_x1,_x2,_x3;
		_x0=sin*(x0-cx)+cos*(y0-cy);
		_x1=sin*(x1-cx)+cos*(y0-cy);
		_x2=sin*(x1-cx)+cos*(y1-cy);
		_x3=sin*(x0-cx)+cos*(y1-cy);
		float max_x=Math.max(_x3,Math.max(_x2, Math.max(_x1, _x0)));
		float min_x=Math.min(_x3,Math.min(_x2, Math.min(_x1, _x0)));
		sin=(float) Math.sin(rad);
		cos=(float) Math.cos(rad);
		// rotate the points (0,min_x) and (0,max_x) back by the angle
		ret[0]=(int)(cos*0.0F-sin*min_x+cx);
		ret[1]=(int)(min_x*cos+sin*0.0F+cy);
		ret[2]=(int)(cos*0.0F-sin*max_x+cx);
		ret[3]=(int)(sin*0.0F+cos*max_x+cy);

		return ret;
	}

	/**
	 * Empty paths return at once and leave minMax as the caller set it; otherwise minMax gets the
	 * path bounds, with right and bottom rounded and widened by one pixel so anti-aliased edges
	 * fall inside.
	 */
	public static void drawPath(Path path,Bitmap bitmap,Bitmap tile,int fillmode,boolean gradient,int color,int subColor,int alpha,int alpha_stop,int angle,int blendmode,int[] minMax){
		if(path.isEmpty()){
			return;
		}
		RectF rectS=new RectF();
		path.computeBounds(rectS,true);
		minMax[0]=(int)rectS.left;
		minMax[1]=(int)rectS.top;
		minMax[2]=(int)(rectS.right+0.5)+1;
		minMax[3]=(int)(rectS.bottom+0.5)+1;


		// Alpha percentages become 0..255 by alpha*2.55 rounded: 50 gives 128, 100 gives 255.
		Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setStyle(Paint.Style.FILL);
		paint.setAlpha(0xFF);
		Shader shader=null;
		// Tile as mask: SRC_IN keeps the colour (or the colour-to-subColor gradient) only where
		// the tile has coverage. Without a gradient, a two-stop gradient with equal colours serves
		// as a solid colour, because ComposeShader needs two shaders.
		if(tile!=null && fillmode==2){
			if(gradient){
				int trgb=Color.argb(Util.limit((int)(alpha*2.55+0.5),0,255),Color.red(color),Color.green(color),Color.blue(color));
				int rgb=Color.argb(Util.limit((int)(alpha_stop*2.55+0.5),0,255),Color.red(subColor),Color.green(subColor),Color.blue(subColor));
				int[] map=getGradientMap(rectS.left,rectS.top,rectS.right,rectS.bottom,angle);
				Shader shaderA=new BitmapShader(tile,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				Shader shaderB=new LinearGradient(map[0], map[1], map[2], map[3], trgb,rgb, Shader.TileMode.CLAMP);
				shader=new ComposeShader(shaderA,shaderB,PorterDuff.Mode.SRC_IN);
			} else{
				int trgb=Color.argb(Util.limit((int)(alpha*2.55+0.5),0,255),Color.red(color),Color.green(color),Color.blue(color));
				Shader shaderA=new BitmapShader(tile,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				Shader shaderB=new LinearGradient(rectS.left, rectS.top, rectS.right, rectS.bottom, trgb,trgb, Shader.TileMode.CLAMP);
				shader=new ComposeShader(shaderA,shaderB,PorterDuff.Mode.SRC_IN);
			}
		}else if(tile!=null && fillmode==1){
			if(gradient){
				int trgb=Color.argb(Util.limit((int)(alpha*2.55+0.5),0,255),0xFF,0xFF,0xFF);
				int rgb=Color.argb(Util.limit((int)(alpha_stop*2.55+0.5),0,255),0xFF,0xFF,0xFF);
				int[] map=getGradientMap(rectS.left,rectS.top,rectS.right,rectS.bottom,angle);
				Shader shaderA=new BitmapShader(tile,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				Shader shaderB=new LinearGradient(map[0], map[1], map[2], map[3], trgb,rgb, Shader.TileMode.CLAMP);
				shader=new ComposeShader(shaderA,shaderB,PorterDuff.Mode.MULTIPLY);
			} else{
				shader=new BitmapShader(tile,Shader.TileMode.REPEAT,Shader.TileMode.REPEAT);
				paint.setAlpha(Util.limit((int)(alpha*2.55+0.5),0,255));
			}

		} else if(gradient){
			int trgb=Color.argb(Util.limit((int)(alpha*2.55+0.5),0,255),Color.red(color),Color.green(color),Color.blue(color));
			int rgb=Color.argb(Util.limit((int)(alpha_stop*2.55+0.5),0,255),Color.red(subColor),Color.green(subColor),Color.blue(subColor));
			int[] map=getGradientMap(rectS.left,rectS.top,rectS.right,rectS.bottom,angle);

			shader=new LinearGradient(map[0], map[1], map[2], map[3], trgb,rgb, Shader.TileMode.CLAMP);
		} else{
			paint.setColor(color);
			paint.setAlpha(Util.limit((int)(alpha*2.55+0.5),0,255));
		}
		if(shader!=null){
			paint.setShader(shader);
		}

		// The default mode paints normally, eraser erases where the path covers, and lock alpha
		// paints only over existing pixels. Any other value paints normally.
		switch(blendmode){
		case BRENDMODE_DEFAULT:paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));break;
		case BRENDMODE_ERASER:paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));break;
		case BRENDMODE_LOCK_ALPHA:paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));break;
		default:paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
		}



		// The canvas wraps the caller's bitmap, so the fill lands directly in it; the bitmap must
		// be mutable.
		Canvas canvas=new Canvas(bitmap);
		canvas.drawPath(path, paint);

	}

	@Override
	public boolean onTouchEvent(MotionEvent evt,Bitmap bitmap,int[] minMax) {
		x=evt.getX();
		y=evt.getY();
		minMax[0]=0;minMax[1]=0;
		minMax[2]=0;minMax[3]=0;
		switch(style){
		case REGION_STYLE_OVAL:
			switch(evt.getAction()){
			case MotionEvent.ACTION_DOWN:
				cancelled=false;
				path.reset();
				ox=x;oy=y;
				break;
			case MotionEvent.ACTION_MOVE:
				if(cancelled){
					return true;
				}
				// The oval is rebuilt from the anchor to the current point on every move, so the
				// path always holds one shape.
				super.getRegionPath(path,ox, oy, x, y, REGION_STYLE_OVAL);
				break;
			case MotionEvent.ACTION_UP:
				if(cancelled){
					return true;
				}

				manager.begin();
				drawPath(path,bitmap,tile,fillMode,gradient,manager.getColor(),manager.getSubColor(),alpha,alpha_stop,angle,blendmode,minMax);
				manager.end(minMax[0], minMax[1], minMax[2], minMax[3]);
				cancelled=true;
				break;
			}
			break;
		case REGION_STYLE_FREE:
			switch(evt.getAction()){
			case MotionEvent.ACTION_DOWN:
				cancelled=false;
				path.reset();
				path.moveTo(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				if(cancelled){
					return true;
				}
				path.lineTo(x,y);
				break;
			case MotionEvent.ACTION_UP:
				if(cancelled){
					return true;
				}
				manager.begin();
				// Closing joins the last touch point back to the first so the freehand outline
				// encloses an area.
				path.close();
				drawPath(path,bitmap,tile,fillMode,gradient,manager.getColor(),manager.getSubColor(),alpha,alpha_stop,angle,blendmode,minMax);
				manager.end(minMax[0], minMax[1], minMax[2], minMax[3]);
				cancelled=true;
				break;
			}
			break;
		// Any style other than oval or free draws a rectangle.
		default:
			switch(evt.getAction()){
			case MotionEvent.ACTION_DOWN:
				cancelled=false;
				path.reset();
				ox=x;oy=y;
				break;
			case MotionEvent.ACTION_MOVE:
				if(cancelled){
					return true;
				}
				super.getRegionPath(path,ox, oy, x, y, REGION_STYLE_RECT);
				break;
			case MotionEvent.ACTION_UP:
				if(cancelled){
					return true;
				}
				manager.begin();
				drawPath(path,bitmap,tile,fillMode,gradient,manager.getColor(),manager.getSubColor(),alpha,alpha_stop,angle,blendmode,minMax);
				manager.end(minMax[0], minMax[1], minMax[2], minMax[3]);
				cancelled=true;
				break;
			}
		}

		return true;
	}
	@Override
	public boolean drawPath(Path path,int lengthIn,int lengthOut,Bitmap bitmap,int[] minMax){
		if(path==null || path.isEmpty()) return false;
		manager.begin();
		path.setFillType(Path.FillType.WINDING);
		path.close();
		drawPath(path,bitmap,tile,fillMode,gradient,manager.getColor(),manager.getSubColor(),alpha,alpha_stop,angle,blendmode,minMax);
		manager.end(minMax[0], minMax[1], minMax[2], minMax[3]);
		return true;
	}

	@Override
	void cancel(){
		cancelled=true;
	}

	@Override
	boolean getFeedBack(Path path){
		path.reset();
		if(!cancelled){
			path.addPath(this.path);
		}
		return !cancelled;
	}

	@Override
	void getPanel(LinearLayout container){
		final ToolFillPolygon q=this;
		Context context=container.getContext();
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View v = inflater.inflate(R.layout.dialog_tool_fill,container,true);
		final CheckBox cG=(CheckBox) v.findViewById(R.id.tool_arg_gradient);
		cG.setChecked(gradient);
		cG.setOnCheckedChangeListener(this);
		final CustomSeekbar sD=(CustomSeekbar)v.findViewById(R.id.tool_arg_density);
		sD.setProgress(alpha);
		final CustomSeekbar sDS=(CustomSeekbar)v.findViewById(R.id.tool_arg_density_stop);
		sDS.setProgress(alpha_stop);
		final CustomSeekbar sA=(CustomSeekbar)v.findViewById(R.id.tool_arg_angle);
		sA.setProgress(angle);
		sD.setListener(this);
		sDS.setListener(this);
		sA.setListener(this);

		final Spinner spS=((Spinner) v.findViewById(R.id.tool_arg_style));
		// Out-of-range saved values fall back to the first entry.
		spS.setSelection(style>2?0:style);
		spS.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Changing the style cancels a gesture in progress through the activity, so a path
				// begun in one shape is not finished in another.
				if(!q.cancelled){
					q.manager.getMainActivity().onCancel(false);
					q.cancelled=true;
				}
				q.style=position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});

		final Spinner spM=(Spinner) v.findViewById(R.id.tool_blendmode);
		spM.setSelection(blendmode<=2?blendmode:0);
		spM.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
				// Blend mode changes cancel a gesture in progress the same way before taking
				// effect.
				if(!q.cancelled){
					q.manager.getMainActivity().onCancel(false);
					q.cancelled=true;
				}
				q.blendmode=position;
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {}
		});
		final ImageButton imgT=(ImageButton)v.findViewById(R.id.tool_arg_bitmap_tile);
		imgT.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				Context context=view.getContext();
				if(context instanceof MainActivity){
					MainActivity activity=(MainActivity) context;
					if(activity!=null){
						// The picked image comes back through onItemSelected with
						// SELECT_EXTERNAL_BITMAP.
						activity.pickImageFromGallery(MainActivity.RESULT_PICK_FILE_NAME_FOR_TOOL_BMP);
					}
				}

			}
		});
		if(tile!=null){
			// The thumbnail divisor is the larger of ceil(width/50) and ceil(height/50), so it
			// fits in 50x50: a 120x40 tile gives t=3 and a 40x13 thumbnail.
			int t=(tile.getWidth()%50==0?tile.getWidth()/50:tile.getWidth()/50+1);
			t=Math.max(t,(tile.getHeight()%50==0?tile.getHeight()/50:tile.getHeight()/50+1));
			try{
				imgT.setImageBitmap(Bitmap.createScaledBitmap(tile, tile.getWidth()/t, tile.getHeight()/t, true));
			}catch(java.lang.OutOfMemoryError e){
				imgT.setImageBitmap(null);
			}
		}
		final ImageButton dT=(ImageButton)v.findViewById(R.id.tool_action_discard_bitmap_tile);
		dT.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				// Dropping the tile makes later fills ignore fillMode, and getConfig then stores a
				// null path.
				imgT.setImageBitmap(null);
				q.tile=null;
				q.imagePath=null;
			}
		});
		final RadioGroup rg=(RadioGroup)v.findViewById(R.id.radioGroup1);
		rg .check(fillMode==2?R.id.radio2:(fillMode==1?R.id.radio1:R.id.radio0));
		rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener(){
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch(checkedId){
				case R.id.radio0:q.fillMode=0;break;
				case R.id.radio1:q.fillMode=1;break;
				case R.id.radio2:q.fillMode=2;break;
				// Unknown radio ids fall back to a plain colour fill.
				default:q.fillMode=0;
				}

			}});

		v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener(){
			@Override
			public void onViewAttachedToWindow(View v) {

			}

			@Override
			public void onViewDetachedFromWindow(View v) {
				v.removeOnAttachStateChangeListener(this);
				cG.setOnCheckedChangeListener(null);
				spS.setOnItemSelectedListener(null);
				spM.setOnItemSelectedListener(null);
				sD.setListener(null);
				sDS.setListener(null);
				sA.setListener(null);
				imgT.setImageBitmap(null);
				imgT.setOnClickListener(null);
				dT.setOnClickListener(null);
				rg.setOnCheckedChangeListener(null);
			}
		});
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if(button.getId()==R.id.tool_arg_gradient){
			gradient=isChecked;
		}
	}

	@Override
	public void onProgressChanged(CustomSeekbar seekBar,int progress){
		switch(seekBar.getId()){
		case R.id.tool_arg_density:
			alpha=progress;
			break;
		case R.id.tool_arg_density_stop:
			alpha_stop=progress;
			break;
		case R.id.tool_arg_angle:
			angle=progress;
			break;
		}
	}

	@Override
	HashMap<String,String> getConfig(){
		HashMap<String,String> ret=new HashMap<String,String>();
		ret.put("region_style", String.valueOf(style));
		ret.put("blend_mode", String.valueOf(blendmode));
		ret.put("alpha", String.valueOf(alpha));
		ret.put("alpha_stop", String.valueOf(alpha_stop));
		ret.put("angle", String.valueOf(angle));
		ret.put("gradient", String.valueOf(gradient));
		ret.put("fill_mode", String.valueOf(fillMode));
		ret.put("external_image_path", imagePath);
		return ret;
	}

	/**
	 * A null or empty config keeps the field defaults. Boolean.valueOf gives false for a missing
	 * gradient entry.
	 */
	public ToolFillPolygon(MainActivity.ToolManager manager,String uuid, HashMap<String,String> config){
		super(manager,uuid);
		path.setFillType(Path.FillType.WINDING);
		if(config!=null && !config.isEmpty()){
			style=Util.limitString(config.get("region_style"), 0, 0, 2);
			blendmode=Util.limitString(config.get("blend_mode"), 0, 0, 2);
			alpha=Util.limitString(config.get("alpha"), 100, 1, 100);
			alpha_stop=Util.limitString(config.get("alpha_stop"), 50, 1, 100);
			angle=Util.limitString(config.get("angle"), 0, 0, 180);
			fillMode=Util.limitString(config.get("fill_mode"), 0, 0, 2);
			gradient=Boolean.valueOf(config.get("gradient"));
			tile=null;
			imagePath=config.get("external_image_path");
			// The tile is reloaded through Util.getResizedImageFile with 512. If it fails or runs
			// out of memory, the path is dropped so it is not saved again.
			if(imagePath!=null){
				try{
					tile=Util.getResizedImageFile(imagePath,512);
				}catch(OutOfMemoryError e){}
				if(tile==null){
					imagePath=null;
				}
			}
		}
	}

	@Override
	void incrementWidth(boolean isDown) {
	}
	@Override
	void incrementAlpha(boolean isDown) {
		// Density moves in steps of 10 and is clamped to 1..100, so 5 stepped down becomes 1.
		int d=isDown? -0x0a : 0x0a;
		alpha=Util.limit(alpha+d,1,100);
	}

	@Override
	public boolean onItemSelected(int tag,String path,Bitmap bitmap,LinearLayout container) {
		if(tag==SELECT_EXTERNAL_BITMAP){
			if(bitmap!=null){
				tile=bitmap;
				imagePath=path;
			}else{
				tile=null;
				imagePath=null;
			}
			if(container!=null){
				ImageButton imgT=(ImageButton) container.findViewById(R.id.tool_arg_bitmap_tile);
				if(imgT!=null){
					if(tile!=null){
						int t=(tile.getWidth()%50==0?tile.getWidth()/50:tile.getWidth()/50+1);
						t=Math.max(t,(tile.getHeight()%50==0?tile.getHeight()/50:tile.getHeight()/50+1));
						try{
							imgT.setImageBitmap(Bitmap.createScaledBitmap(tile, tile.getWidth()/t, tile.getHeight()/t, true));
						}catch(java.lang.OutOfMemoryError e){
							imgT.setImageBitmap(null);
						}
					} else{
						imgT.setImageBitmap(null);
					}
				}
			}
		}
		return true;
	}

}
