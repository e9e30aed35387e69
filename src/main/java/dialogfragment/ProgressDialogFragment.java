/*
 * Wraps an inflated progress layout in a non-cancelable alert dialog. Its only button forwards to
 * onCancel, and from there to the CancelListener given to newInstance. A state save marks the
 * dialog as cancelled. When a recreated instance resumes with that flag set, it cancels and
 * dismisses itself.
 */
package dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import jp.gr.java_conf.syou.raviolipaint2.R;

/**
 * プログレスダイアログ
 * 
 */
public class ProgressDialogFragment extends DialogFragment {
	/**
	 * Set only through newInstance, so an instance the framework recreates from saved state has no
	 * listener and its cancellations notify nobody.
	 */
	private CancelListener listener;
	private boolean cancelFlag = false;

	static public interface CancelListener {
		public void canceled(DialogInterface dialog);
	}

	static public ProgressDialogFragment newInstance(CancelListener listener) {
		final ProgressDialogFragment dialog = new ProgressDialogFragment();
		dialog.setCancelable(false);
		dialog.setListener(listener);
		return dialog;
	}

	private void setListener(CancelListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final View v = factory.inflate(R.layout.dialog_progress, null, false);
		if (savedInstanceState != null) {
			cancelFlag = savedInstanceState.getBoolean("cacel_flag", false);
		}

		return new AlertDialog.Builder(getActivity()).setView(v).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				ProgressDialogFragment.this.onCancel(dialog);
			}
		})

		.create();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (cancelFlag) {
			onCancel(getDialog());
			dismiss();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores true every time, so any saved state makes the restored instance cancel itself in
		// onResume.
		outState.putBoolean("cacel_flag", true);
		onCancel(getDialog());
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		super.onCancel(dialog);
		if (listener != null) {
			listener.canceled(dialog);
		}
	}

	// コード内部から呼び出す場合、onCancelを呼ばないこと
	public void dismissDialog() {
		// Calls onDismiss directly instead of going through cancel, so the cancel listener is not
		// told.
		onDismiss(getDialog());
	}
}
