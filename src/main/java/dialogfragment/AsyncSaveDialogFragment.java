/*
 * Shows a progress dialog while a loader writes the current project on a background thread, then
 * reports the Boolean result to MainActivity and closes itself. newInstance stores the archive
 * flag, path and overwrite flag; onActivityCreated starts loader 0, and onCreateLoader takes the
 * project from the Globals application. SaveLoader writes a zip through Project.saveZip, or writes
 * into a directory through Project.pause, which defaults to the pause directory that the load
 * dialog also resumes from. The resulting Boolean is passed unchanged to OnFileSaved.
 */
package dialogfragment;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import jp.gr.java_conf.syou.raviolipaint2.Globals;
import jp.gr.java_conf.syou.raviolipaint2.MainActivity;
import jp.gr.java_conf.syou.raviolipaint2.Project;
import jp.gr.java_conf.syou.raviolipaint2.R;

/**
 * A progress dialog that saves the current project in a loader: as a .rpp archive, or (not to
 * archive) unpacked into a directory, by default the pause directory. Reports to MainActivity.
 */
public class AsyncSaveDialogFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Boolean> {

	/**
	 * SaveLoader reads these keys from the Bundle that newInstance fills.
	 */
	private static final String KEY_TO_ARCHIVE = "to_archive";
	private static final String KEY_PATH = "path";
	private static final String KEY_OVERWRITE = "overwrite";

	public static AsyncSaveDialogFragment newInstance(boolean toArchive,
			String path, boolean overwrite) {
		AsyncSaveDialogFragment fragment = new AsyncSaveDialogFragment();
		// Back presses and outside taps do not cancel the dialog, so a save normally ends in
		// onLoadFinished.
		fragment.setCancelable(false);
		Bundle args = new Bundle();
		args.putBoolean(KEY_TO_ARCHIVE, toArchive);
		args.putString(KEY_PATH, path);
		args.putBoolean(KEY_OVERWRITE, overwrite);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The directory the temporary save (pause) writes and resume reads; null without external
	 * storage.
	 */
	public static File getPauseDirectory(Context context) {
		File workspace = context.getExternalFilesDir(Globals.DIR_WORKSPACE);
		return workspace == null ? null : new File(workspace, "pause");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// An existing loader with id 0 is reused rather than restarted. onCancel destroys loader 0
		// by the same id.
		getLoaderManager().initLoader(0, getArguments(), this);
	}

	@Override
	public Dialog onCreateDialog(Bundle saveInstanceState) {
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getApplicationContext().getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
		View pView = inflater.inflate(R.layout.dialog_progress, null, false);
		TextView tv = (TextView) pView.findViewById(R.id.textView1);
		tv.setText(R.string.mes_progress);
		return new AlertDialog.Builder(getActivity()).setView(pView).create();
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// Destroying the loader drops its pending result, so OnFileSaved is not called after a
		// cancel.
		getLoaderManager().destroyLoader(0);
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).OnCancelDialog();
		}
	}

	public void dismissDialog() {
		this.onDismiss(getDialog());
	}

	@Override
	public Loader<Boolean> onCreateLoader(int id, Bundle args) {
		// The project is read once, on the UI thread, when the loader is created. If the
		// application is not a Globals, the project stays null and the save reports false without
		// writing anything.
		Application app = getActivity().getApplication();
		Project project = null;
		if (app instanceof Globals) {
			project = ((Globals) app).getObject();
		}
		// The loader keeps the application context, not the activity.
		return new SaveLoader(app.getApplicationContext(), project, args);
	}

	@Override
	public void onLoadFinished(Loader<Boolean> loader, Boolean result) {
		// A Boolean false covers both a missing project and a failed write.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).OnFileSaved(result);
		}
		dismissDialog();
	}

	@Override
	public void onLoaderReset(Loader<Boolean> loader) {
	}

	private static class SaveLoader extends OnceLoader<Boolean> {
		private final Project project;
		private final Bundle args;

		public SaveLoader(Context context, Project project, Bundle args) {
			super(context);
			this.project = project;
			this.args = args;
		}

		@Override
		public Boolean loadInBackground() {
			// With no project there is nothing to write, so the loader returns false at once.
			if (project == null) {
				return false;
			}
			String path = args.getString(KEY_PATH);
			if (args.getBoolean(KEY_TO_ARCHIVE)) {
				// Only the archive branch reads the overwrite flag; the directory branch ignores
				// it.
				return project.saveZip(getContext(), path, args.getBoolean(KEY_OVERWRITE));
			}
			// A null path selects the pause directory. That directory is null when external
			// storage is unavailable, and pause receives the null as it is.
			return project.pause(path != null ? new File(path) : getPauseDirectory(getContext()));
		}
	}
}
