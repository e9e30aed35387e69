package jp.gr.java_conf.syou.raviolipaint2;

import android.content.Context;
import android.widget.ImageButton;

/**
 * A tool button of the tool selector; setState marks the active tool.
 */
public class CustomImageButton extends ImageButton {

	public CustomImageButton(Context context) {
		super(context);
	}

	public void setState(boolean active) {
		setSelected(active);
	}
}
