/*
 * Shows a progress dialog while a loader reads a project on a background thread, then passes the
 * result to the hosting MainActivity and closes itself. newInstance stores the path and archive
 * flag in the arguments, onActivityCreated starts loader 0 with them, and onCreateLoader hands
 * them to LoadLoader. A plain load resumes from the given directory, or from the pause directory
 * when the path is null. An archive load first checks that the zip holds the project XML, then
 * empties a fixed "archive" folder in the workspace, unpacks into it and resumes from there.
 * onLoadFinished reports success as project != null.
 */
package dialogfragment;

import android.app.AlertDialog;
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
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import jp.gr.java_conf.syou.raviolipaint2.Globals;
import jp.gr.java_conf.syou.raviolipaint2.MainActivity;
import jp.gr.java_conf.syou.raviolipaint2.Project;
import jp.gr.java_conf.syou.raviolipaint2.R;
import jp.gr.java_conf.syou.raviolipaint2.Util;

/**
 * A progress dialog that loads a project in a loader: from a project directory (null = the pause
 * directory), or from a .rpp archive unpacked into the workspace first. Reports to MainActivity.
 */
public class AsyncLoadDialogFragment extends DialogFragment implements
		LoaderManager.LoaderCallbacks<Project> {

	/**
	 * LoadLoader reads these keys from the same Bundle that newInstance fills, so both sides must
	 * use the same names.
	 */
	private static final String KEY_PATH = "path";
	private static final String KEY_FROM_ARCHIVE = "from_archive";

	public static AsyncLoadDialogFragment newInstance(String path, boolean fromArchive) {
		AsyncLoadDialogFragment fragment = new AsyncLoadDialogFragment();
		// Back presses and outside taps do not cancel the dialog, so a load normally ends in
		// onLoadFinished.
		fragment.setCancelable(false);
		Bundle args = new Bundle();
		args.putString(KEY_PATH, path);
		args.putBoolean(KEY_FROM_ARCHIVE, fromArchive);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// initLoader with id 0 reconnects to a loader that already exists under that id instead of
		// starting a second load. onCancel destroys loader 0 by the same id.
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
		// Destroying loader 0 drops its pending result, so onLoadFinished does not report a load
		// the user has cancelled.
		getLoaderManager().destroyLoader(0);
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).OnCancelDialog();
		}
	}

	public void dismissDialog() {
		this.onDismiss(getDialog());
	}

	@Override
	public Loader<Project> onCreateLoader(int id, Bundle args) {
		// The loader gets the application context, so it can outlive the activity without holding
		// a reference to it.
		return new LoadLoader(getActivity().getApplicationContext(), args);
	}

	@Override
	public void onLoadFinished(Loader<Project> loader, Project project) {
		// A null project stands for failure, so the flag and the project always agree.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).OnFileLoaded(project != null, project);
		}
		dismissDialog();
	}

	@Override
	public void onLoaderReset(Loader<Project> loader) {
	}

	private static class LoadLoader extends OnceLoader<Project> {
		private final Bundle args;

		public LoadLoader(Context context, Bundle args) {
			super(context);
			this.args = args;
		}

		@Override
		public Project loadInBackground() {
			String path = args.getString(KEY_PATH);
			if (!args.getBoolean(KEY_FROM_ARCHIVE)) {
				// With a null path the pause directory is used, and that is null itself when
				// external storage is unavailable. Project.resume receives that value as it is.
				return Project.resume(path != null ? new File(path)
						: AsyncSaveDialogFragment.getPauseDirectory(getContext()));
			}
			File workspace = getContext().getExternalFilesDir(Globals.DIR_WORKSPACE);
			// The zip is checked before anything is deleted, so an archive without the project XML
			// leaves the previous "archive" folder untouched.
			if (workspace == null || !Util.isContainedInZip(path, Project._XMLNAME_)) {
				return null;
			}
			// Every archive load reuses this folder and replaces its contents.
			File dir = new File(workspace, "archive");
			return unzip(path, dir) ? Project.resume(dir) : null;
		}

		/**
		 * Unpacks the archive's files flat into an emptied dir.
		 */
		private static boolean unzip(String zipfile, File dir) {
			// The folder is deleted recursively and recreated, so files of an earlier archive
			// never mix with the new ones. If either step fails, the method returns false before
			// the zip is opened.
			if (!Util.deleteFile(dir, true) || !Util.makeDirectoryTree(dir)) {
				return false;
			}
			byte[] buffer = new byte[8192];
			try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipfile))) {
				for (ZipEntry ze = zis.getNextEntry(); ze != null; ze = zis.getNextEntry()) {
					if (ze.isDirectory()) {
						continue;
					}
					// Only the last component of each entry name is kept, so every file lands
					// directly in dir. Entries whose final names match are written to the same
					// file.
					try (FileOutputStream out = new FileOutputStream(new File(dir,
							new File(ze.getName()).getName()))) {
						// The loop stops when read returns -1 at the end of the current entry,
						// then moves on to the next entry.
						for (int n; (n = zis.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
						}
					}
				}
				return true;
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
	}
}
