/*
 * Shows the files of one asset folder as a grid of 64dp thumbnails in an alert dialog and reports
 * the picked file back to the hosting activity. newInstance stores a caller id and the folder in
 * the fragment arguments. onCreateDialog reads the folder back to build ImageAdapter, which lists
 * the folder once and turns each cell into a folder-relative asset path. On a tap, that path is
 * loaded again and passed with the stored id to MainActivity.onItemSelected, and then the dialog
 * closes.
 */
package dialogfragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.res.AssetManager;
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

import java.io.IOException;

import jp.gr.java_conf.syou.raviolipaint2.MainActivity;
import jp.gr.java_conf.syou.raviolipaint2.R;
import jp.gr.java_conf.syou.raviolipaint2.Util;

public class MapSelectDialogFragment extends DialogFragment {
	/**
	 * newInstance writes these argument keys, and onCreateDialog and the click handler read them
	 * back, so both sides must use the same keys.
	 */
	static private final String KEY_DIALOG_ID = "dialogId";
	static private final String KEY_DIALOG_FOLDER = "folder";
	
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private final String directory;
		/**
		 * Holds the entry names listed once in the constructor; it is null when listing failed,
		 * which getCount reports as zero cells.
		 */
		private final String[] items;

		public ImageAdapter(Context c, String folder) {
			mContext = c;
			if (folder == null) {
				directory = "";
			} else {
				directory = folder;
			}
			AssetManager am = getResources().getAssets();
			String[] tmpFiles = null;
			try {
				tmpFiles = am.list(folder);
			} catch (IOException e) {
				tmpFiles = null;
			}
			this.items = tmpFiles;
		}

		@Override
		public int getCount() {
			if (items == null) {
				return 0;
			}
			return items.length;
		}

		/**
		 * Joins folder and entry, so folder "tips" and entry "a.png" give "tips/a.png"; a position
		 * outside the list gives an empty string.
		 */
		public String getItem(int position) {
			if (items == null || position < 0 || position >= items.length) {
				return "";
			} else {
				return directory + "/" + items[position];
			}
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final ImageView imageView;
			// Reuses a recycled cell when the grid passes one, so the size and scale setup runs
			// only for newly created views.
			if (convertView == null) {
				imageView = new ImageView(mContext);
				int size = Util.convertDpToPixelInt(64, parent.getContext());
				imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
				imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			} else {
				imageView = (ImageView) convertView;
			}
			try {
				Bitmap bitmap = Util.getBitmapFromAsset(parent.getContext(), this.getItem(position), 2);
				imageView.setImageBitmap(bitmap);
				imageView.setColorFilter(Color.WHITE);
			} catch (IOException e) {
				imageView.setImageResource(R.drawable.ic_action_help);
				imageView.setColorFilter(null);
			}
			return imageView;
		}

	}

	static public MapSelectDialogFragment newInstance(int id, String folder) {
		final MapSelectDialogFragment dialog = new MapSelectDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(KEY_DIALOG_ID, id);
		bundle.putString(KEY_DIALOG_FOLDER, folder);
		dialog.setArguments(bundle);
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		LayoutInflater factory = (LayoutInflater) getActivity().getApplicationContext().getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
		final GridView gridView1 = (GridView) factory.inflate(R.layout.dialog_tip_select, null, false);
		// The adapter gets the application context, and a missing folder argument falls back to an
		// empty string.
		gridView1.setAdapter(new ImageAdapter(getActivity().getApplicationContext(), getArguments().getString(KEY_DIALOG_FOLDER, "")));
		gridView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Activity activity = getActivity();
				if (activity != null && activity instanceof MainActivity) {
					final MainActivity instance = (MainActivity) activity;
					final String assetFileName = (String) parent.getItemAtPosition(position);
					try {
						Bitmap bitmap = Util.getBitmapFromAsset(parent.getContext(), assetFileName, 1);
						instance.onItemSelected(getArguments().getInt(KEY_DIALOG_ID, -1), assetFileName, bitmap);
					} catch (IOException e) {
					}
				}
				// Runs whether or not the host is a MainActivity and whether or not the bitmap
				// loaded, so any tap closes the dialog.
				dismiss();
			}
		});

		// 選択されたら対応づけるIDを通知する
		return new AlertDialog.Builder(getActivity()).setView(gridView1).setNegativeButton(android.R.string.cancel, null) // キャンセル
				.create();
	}

}
