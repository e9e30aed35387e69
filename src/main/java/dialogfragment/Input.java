/*
 * Text-entry dialog built from its arguments: a title, an EditText whose hint is the message and
 * whose content is the initial text, and OK and Cancel buttons. OK sends the fragment tag, the
 * edited text, the id and the params string to MainActivity's onInputFinished. Cancel sends
 * nothing.
 */
package dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import jp.gr.java_conf.syou.raviolipaint2.MainActivity;

/**
 * Text entry. The message is shown as hint and text as initial content; OK reports the text
 * with the fragment's tag, id and params unchanged.
 */
public class Input extends DialogFragment {
	private static final String KEY_TITLE = "title";
	private static final String KEY_MESSAGE = "message";
	private static final String KEY_ID = "id";
	private static final String KEY_PARAMS = "params";
	private static final String KEY_SINGLE_LINE = "single_line";
	private static final String KEY_TEXT = "text";

	public static Input newInstance(String title, String message, int id,
			String params, boolean singleLine, String text) {
		Input fragment = new Input();
		Bundle args = new Bundle();
		args.putString(KEY_TITLE, title);
		args.putString(KEY_MESSAGE, message);
		args.putInt(KEY_ID, id);
		args.putString(KEY_PARAMS, params);
		args.putBoolean(KEY_SINGLE_LINE, singleLine);
		args.putString(KEY_TEXT, text);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The arguments are held in a final local so the OK listener can read the id and params
		// when it runs.
		final Bundle args = getArguments();
		final EditText edit = new EditText(getActivity());
		// A false flag, or no flag at all, gives a multi-line field.
		edit.setSingleLine(args.getBoolean(KEY_SINGLE_LINE));
		edit.setHint(args.getString(KEY_MESSAGE));
		edit.setText(args.getString(KEY_TEXT));
		return new AlertDialog.Builder(getActivity())
				.setTitle(args.getString(KEY_TITLE)).setView(edit)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The tag passed to show is reported as well, so one onInputFinished can
						// tell which dialog answered. The id and params are echoed without being
						// read.
						if (getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).onInputFinished(getTag(),
									edit.getText().toString(), args.getInt(KEY_ID),
									args.getString(KEY_PARAMS));
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
