/*
 * Dialog with a grid of the files in the app's external tip folder, each drawn as a 64-pixel
 * thumbnail by ImageAdapter. The title shows the folder path. A tap reloads the chosen file at 100
 * pixels and, when it decodes, sends the dialog id, the path and the bitmap to MainActivity's
 * onItemSelected. The dialog closes on every tap, whether or not the file decoded.
 */
package dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import java.io.File;
import java.util.Arrays;

import jp.gr.java_conf.syou.raviolipaint2.Globals;
import jp.gr.java_conf.syou.raviolipaint2.MainActivity;
import jp.gr.java_conf.syou.raviolipaint2.R;
import jp.gr.java_conf.syou.raviolipaint2.Util;

/**
 * Grid of the image files in the app's external "tip" folder; reports the picked file's path and
 * its image (at most 100 px, as the tools reload it).
 */
public class ExternalMapSelectDialogFragment extends DialogFragment {
	/**
	 * Lets MainActivity tell which request this dialog answers.
	 */
	static private final String KEY_DIALOG_ID = "dialogId";

	private static class ImageAdapter extends BaseAdapter {
		private final File[] items;

		public ImageAdapter(File dir) {
			// A null dir, or a listing that fails, leaves items null; getCount then returns 0 and
			// the grid stays empty. The sort puts the files in path order.
			File[] files = dir == null ? null : dir.listFiles();
			if (files != null) {
				Arrays.sort(files);
			}
			items = files;
		}

		@Override
		public int getCount() {
			return items == null ? 0 : items.length;
		}

		@Override
		public String getItem(int position) {
			// The absolute path is the item, and onItemClick casts it back to String.
			return items[position].getAbsolutePath();
		}

		@Override
		public long getItemId(int position) {
			// Ids are not used, so every item returns 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageView imageView;
			// New views are sized to 64 dp squares. Recycled views already carry their layout and
			// are only re-bound.
			if (convertView == null) {
				imageView = new ImageView(parent.getContext());
				int size = Util.convertDpToPixelInt(64, parent.getContext());
				imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView = (ImageView) convertView;
			}
			// The file is decoded again each time a cell is bound. A file that does not decode,
			// such as a non-image, shows the help icon instead.
			Bitmap bitmap = Util.getResizedImageFile(getItem(position), 64);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				// A colour filter given as an int uses SRC_ATOP, so every opaque pixel turns white
				// and only the image's alpha shape remains visible.
				imageView.setColorFilter(Color.WHITE);
			} else {
				imageView.setImageResource(R.drawable.ic_action_help);
				// The filter is cleared because a recycled view may still carry the white tint of
				// a thumbnail.
				imageView.setColorFilter(null);
			}
			return imageView;
		}
	}

	static public ExternalMapSelectDialogFragment newInstance(int id) {
		final ExternalMapSelectDialogFragment dialog = new ExternalMapSelectDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_DIALOG_ID, id);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final GridView gridView1 = (GridView) factory.inflate(R.layout.dialog_tip_select, null, false);
		File dir = getActivity().getExternalFilesDir(Globals.EXTERNAL_FILES_DIRECTORY_TIP);
		gridView1.setAdapter(new ImageAdapter(dir));
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Activity activity = getActivity();
				if (activity instanceof MainActivity) {
					String path = (String) parent.getItemAtPosition(position);
					// A file that fails to decode at 100 px sends nothing, but the dialog still
					// closes below.
					Bitmap bitmap = Util.getResizedImageFile(path, 100);
					if (bitmap != null) {
						((MainActivity) activity).onItemSelected(getArguments().getInt(KEY_DIALOG_ID, -1), path, bitmap);
					}
				}
				dismiss();
			}
		});
		// The title shows the folder, so an empty grid tells where to put tip images.
		return new AlertDialog.Builder(getActivity()).setTitle(dir == null ? null : dir.getAbsolutePath())
				.setView(gridView1).setNegativeButton(android.R.string.cancel, null).create();
	}
}
