/*
 * Shows a non-cancelable progress dialog while a loader writes the current project's bitmap to a
 * file path in the background. newInstance stores the path and overwrite flag in the arguments.
 * onActivityCreated starts loader 0 with them, onCreateLoader builds the export loader from them
 * and the project held by the application, and onLoadFinished passes the Boolean result to
 * MainActivity before dismissing the dialog. Cancelling destroys the loader and notifies
 * MainActivity instead.
 */
package dialogfragment;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.AsyncTaskLoader;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import jp.gr.java_conf.syou.raviolipaint2.Globals;
import jp.gr.java_conf.syou.raviolipaint2.MainActivity;
import jp.gr.java_conf.syou.raviolipaint2.Project;
import jp.gr.java_conf.syou.raviolipaint2.R;
import jp.gr.java_conf.syou.raviolipaint2.Util;

public class AsyncExportDialogFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Boolean> {

	private static final String KEY_DIALOG_FILENAME = "output_name";
	private static final String KEY_DIALOG_OVERWRITE = "output_overwrite";

	public AsyncExportDialogFragment() {

	}

	public static AsyncExportDialogFragment newInstance(String filepath,
			boolean overwrite) {
		AsyncExportDialogFragment fragment = new AsyncExportDialogFragment();
		// Back presses and outside taps do not cancel the dialog while the export runs.
		fragment.setCancelable(false);
		Bundle args = new Bundle();
		args.putString(KEY_DIALOG_FILENAME, filepath);
		args.putBoolean(KEY_DIALOG_OVERWRITE, overwrite);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader reuses an existing loader with id 0 when the fragment is recreated, so a
		// running export is reconnected rather than restarted.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	@Override
	public Dialog onCreateDialog(Bundle saveInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View pView = inflater.inflate(R.layout.dialog_progress, null, false);

		TextView tv = (TextView) pView.findViewById(R.id.textView1);
		tv.setText(R.string.mes_wait_for_export);

		return new AlertDialog.Builder(getActivity()).setView(pView).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Destroying the loader drops its result, so onLoadFinished and OnFileSaved are not called
		// for this export.
		getLoaderManager().destroyLoader(0);
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).OnCancelDialog();
		}
	}

	public void dismissDialog() {
		// Calls onDismiss directly with the current dialog instead of dismiss(); onLoadFinished
		// uses this after reporting the result.
		this.onDismiss(getDialog());
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<Boolean> loader = null;
		// Without arguments no loader is created and null is returned; if the application is not a
		// Globals, project stays null and the loader reports false.
		if (args != null) {
			String fName = args.getString(KEY_DIALOG_FILENAME);
			boolean overwrite = args.getBoolean(KEY_DIALOG_OVERWRITE, false);
			Application app = getActivity().getApplication();
			Project project = null;
			if (app instanceof Globals) {
				project = ((Globals) app).getObject();
			}
			loader = new ExportProjectAsyncTaskLoaderHelper(app
					.getApplicationContext(), project, fName, overwrite);
		}
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).OnFileSaved(result);
		}
		dismissDialog();
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}

	private static class ExportProjectAsyncTaskLoaderHelper extends
			OnceLoader<Boolean> {
		private String path;
		private Context context;
		private Project sketch;
		private boolean overwrite;

		public ExportProjectAsyncTaskLoaderHelper(Context context,
				Project sketch, String path, boolean overwrite) {
			super(context);
			this.context = context;
			this.sketch = sketch;
			this.path = path;
			this.overwrite = overwrite;
		}

		@Override
		public Boolean loadInBackground() {
			// Any missing input fails with false before the bitmap is fetched; with overwrite
			// false an existing file also fails here, before Util.exportBitmap is called.
			if (context == null || path == null || path.isEmpty()
					|| sketch == null) {
				return false;
			}
			File f = new File(path);
			if (overwrite == false && f.exists()) {
				return false;
			}
			Bitmap bmp = sketch.getBitmap();
			boolean result = false;
			if (bmp != null) {
				result = Util.exportBitmap(context, path, bmp, overwrite);
				// The bitmap is recycled after the write whatever its result.
				bmp.recycle();
			}
			return result;
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Clearing the references lets the context and project be collected once the loader is
			// reset.
			stopLoading();
			path = null;
			context = null;
			sketch = null;
		}
	}
}
