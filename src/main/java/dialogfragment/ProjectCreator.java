/*
 * Lets the user choose a canvas width and height, either from a spinner of presets or by typing,
 * and hands the result to MainActivity.onFinishedCreateProject when OK is pressed. positionToPoint
 * is the single table of presets. The spinner listener uses it to fill both fields, and the OK
 * handler uses it again to replace a width or height below 1. The swap button exchanges the two
 * typed values.
 */
package dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import jp.gr.java_conf.syou.raviolipaint2.MainActivity;
import jp.gr.java_conf.syou.raviolipaint2.R;
import jp.gr.java_conf.syou.raviolipaint2.Util;

public class ProjectCreator extends DialogFragment {

	/**
	 * Maps a spinner position to a preset size, so position 3 gives 768 by 1024; position 0 and
	 * any unlisted position give 512 by 768.
	 */
	private Point positionToPoint(int pos) {
		final Point point;
		switch (pos) {
		case 1:
			point = new Point(720, 1080);
			break;
		case 2:
			point = new Point(600, 800);
			break;
		case 3:
			point = new Point(768, 1024);
			break;
		case 4:
			point = new Point(800, 800);
			break;
		case 5:
			point = new Point(1024, 1024);
			break;
		case 0:
		default:
			point = new Point(512, 768);
		}
		return point;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Keeps the soft keyboard hidden when the dialog opens; getDialog is already set here
		// because onCreateDialog runs before onCreateView.
		getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View v = factory.inflate(R.layout.dialog_sketch_creator, null, false);
		// Gives the root view focus so that neither EditText holds it when the dialog first
		// appears.
		v.setFocusable(true);
		v.setFocusableInTouchMode(true);
		v.requestFocus();

		final EditText mEditTextWidth = (EditText) v.findViewById(R.id.editText1);
		final EditText mEditTextHeight = (EditText) v.findViewById(R.id.editText2);
		final Spinner spinner = (Spinner) v.findViewById(R.id.spinner1);
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				final Point p = positionToPoint(position);
				mEditTextWidth.setText(String.valueOf(p.x));
				mEditTextHeight.setText(String.valueOf(p.y));
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		final ImageButton button = (ImageButton) v.findViewById(R.id.imageButton1);
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Text that does not parse becomes 0, so swapping fields holding "abc" and "600"
				// leaves them as "600" and "0".
				final int w = Util.parseInt(mEditTextWidth.getText().toString(), 0);
				final int h = Util.parseInt(mEditTextHeight.getText().toString(), 0);
				mEditTextWidth.setText(String.valueOf(h));
				mEditTextHeight.setText(String.valueOf(w));
			}
		});
		return new AlertDialog.Builder(getActivity()).setView(v).setTitle(R.string.action_settings).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				int width = Util.parseInt(mEditTextWidth.getText().toString(), 0);
				int height = Util.parseInt(mEditTextHeight.getText().toString(), 0);
				// Empty, zero or negative entries fall back to the selected preset, so an empty
				// width with preset 2 selected gives 600.
				if (width < 1) {
					width = positionToPoint(spinner.getSelectedItemPosition()).x;
				}
				if (height < 1) {
					height = positionToPoint(spinner.getSelectedItemPosition()).y;
				}
				// Any other host gets no result, and the dialog still closes after the click.
				if (ProjectCreator.this.getActivity() instanceof MainActivity) {
					((MainActivity) ProjectCreator.this.getActivity()).onFinishedCreateProject(width, height);
				}
			}
		})

		.setNegativeButton(android.R.string.cancel, null).create();
	}
}
