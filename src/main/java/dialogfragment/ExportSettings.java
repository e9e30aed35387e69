/*
 * Dialog for the export name and format: a single-line name field that strips characters not
 * allowed in file names, plus an OpenRaster check box. OK sends the typed name and format 1
 * (checked) or 0 to MainActivity. Cancel sends nothing.
 */
package dialogfragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import jp.gr.java_conf.syou.raviolipaint2.MainActivity;

/**
 * Asks for the export file name and format (0 = PNG, 1 = OpenRaster).
 */
public class ExportSettings extends DialogFragment {
	private static final String KEY_FILENAME = "filename";
	private static final String KEY_FORMAT = "format";

	/**
	 * Drops characters that cannot be part of a file name.
	 */
	public static class FilenameInputFilter implements InputFilter {
		@Override
		public CharSequence filter(CharSequence source, int start, int end,
				Spanned dest, int dstart, int dend) {
			// Only the inserted range start..end is examined. Characters below 0x20 and any of \ /
			// : * ? " < > | are left out. For example, typing "a/b" keeps "ab".
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (c >= 0x20 && "\\/:*?\"<>|".indexOf(c) < 0) {
					sb.append(c);
				}
			}
			// By the InputFilter contract, returning null accepts the source unchanged and keeps
			// its spans. A string is returned only when something was removed, as in "a/b": 3
			// characters in, 2 kept, so "ab" replaces it.
			return sb.length() == end - start ? null : sb.toString();
		}
	}

	/**
	 * The two flags have no use yet; the only caller passes false.
	 */
	public static ExportSettings newInstance(String filename, int format,
			boolean b1, boolean b2) {
		ExportSettings fragment = new ExportSettings();
		Bundle args = new Bundle();
		args.putString(KEY_FILENAME, filename);
		args.putInt(KEY_FORMAT, format);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final EditText name = new EditText(getActivity());
		name.setFilters(new InputFilter[] { new FilenameInputFilter() });
		name.setSingleLine(true);
		name.setText(getArguments().getString(KEY_FILENAME));
		final CheckBox ora = new CheckBox(getActivity());
		ora.setText("OpenRaster (.ora)");
		// Only format 1 ticks the box, and OK reports just 1 or 0. A format of 2, for example,
		// comes back as 0.
		ora.setChecked(getArguments().getInt(KEY_FORMAT) == 1);
		LinearLayout ll = new LinearLayout(getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(name);
		ll.addView(ora);
		return new AlertDialog.Builder(getActivity()).setView(ll)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The name goes out exactly as typed, with no extension added and no check
						// that it is empty.
						if (getActivity() instanceof MainActivity) {
							((MainActivity) getActivity()).onOutputSettingCompleted(
									name.getText().toString(), ora.isChecked() ? 1 : 0);
						}
					}
				}).setNegativeButton(android.R.string.cancel, null).create();
	}
}
