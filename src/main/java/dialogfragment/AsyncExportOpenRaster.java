/*
 * Runs an OpenRaster export of the current project through a loader behind a non-cancelable
 * progress dialog. The path and overwrite flag travel in the fragment arguments under the keys
 * path and overwrite. onActivityCreated starts loader 0, onCreateLoader builds the helper from
 * those arguments and the application's project, and onLoadFinished hands the Boolean result to
 * MainActivity and dismisses the dialog.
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
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jp.gr.java_conf.syou.raviolipaint2.Globals;
import jp.gr.java_conf.syou.raviolipaint2.MainActivity;
import jp.gr.java_conf.syou.raviolipaint2.Project;
import jp.gr.java_conf.syou.raviolipaint2.R;

import util.OpenRasterComposer;

/**
 * Follows the same flow as AsyncExportDialogFragment, but writes the project as an OpenRaster file
 * and registers it with the media scanner.
 */
public class AsyncExportOpenRaster extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Boolean> {

	public AsyncExportOpenRaster() {
	}

	/**
	 * OpenRasterで出力するDialogFragmentを生成する
	 * 
	 * @param filepath
	 * @param overwrite
	 * @return
	 */
	public static AsyncExportOpenRaster newInstance(String filepath,
			boolean overwrite) {
		AsyncExportOpenRaster aer = new AsyncExportOpenRaster();
		// Back presses and outside taps do not cancel the dialog while the export runs.
		aer.setCancelable(false);
		Bundle args = new Bundle();
		args.putString("path", filepath);
		args.putBoolean("overwrite", overwrite);
		aer.setArguments(args);
		return aer;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Reuses the loader with id 0 if one survives recreation, so the export is not started
		// twice.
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
		// Destroying loader 0 discards its pending result, so OnFileSaved is not called for a
		// cancelled export.
		getLoaderManager().destroyLoader(0);
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).OnCancelDialog();
		}
	}

	public void dismissDialog() {
		// Triggers onDismiss with the current dialog rather than calling dismiss().
		this.onDismiss(getDialog());
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		AsyncTaskLoader<Boolean> loader = null;
		// Null arguments yield a null loader; an application that is not a Globals leaves project
		// null, which makes loadInBackground return false without writing.
		if (args != null) {
			String filepath = args.getString("path");
			boolean overwrite = args.getBoolean("overwrite", false);
			Application app = getActivity().getApplication();
			Project project = null;
			if (app instanceof Globals) {
				project = ((Globals) app).getObject();
			}
			// The helper takes its arguments in the order context, path, project, overwrite,
			// unlike the bitmap export helper, which takes the project before the path.
			loader = new ExportProjectAsyncTaskLoaderHelper(getActivity()
					.getApplicationContext(), filepath, project, overwrite);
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
		private Project project;
		private boolean overwrite;

		public ExportProjectAsyncTaskLoaderHelper(Context context,
				String filepath, Project project, boolean overwrite) {
			super(context);
			path = filepath;
			this.overwrite = overwrite;
			this.project = project;
			this.context = context;
		}

		@Override
		public Boolean loadInBackground() {
			// Only the project is checked here; path and overwrite are passed unchecked to
			// OpenRasterComposer.compose.
			if (project == null) {
				return false;
			}
			// OpenRasterで出力する
			boolean result = OpenRasterComposer.compose(project, path,
					overwrite);
			// The file is registered with the media scanner only after a successful write. A null
			// context skips registration, but the write result is still returned.
			if (result && context != null) {
				// scanFile runs asynchronously with no completion callback, so the result returned
				// below does not wait for the scan.
				MediaScannerConnection.scanFile(context, new String[] { path },
						new String[] { "image/openraster" }, null);
			}
			return result;
		}

		@Override
		protected void onReset() {
			super.onReset();
			// Stops loading and drops the context, path and project so they are not held after
			// reset.
			stopLoading();
			context = null;
			path = null;
			project = null;
		}
	}
}
