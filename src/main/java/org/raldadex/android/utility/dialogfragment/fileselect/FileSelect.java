/*
 * Shows a dialog for browsing directories and picking or typing a file name, then reports the
 * directory and name joined as one path to the hosting activity. The fragment's arguments Bundle
 * holds all browsing state. onCreateDialog fills its defaults through initializeArguments, and the
 * row click handler and the text watcher write the current directory and file name back into it.
 * updateView rebuilds the list from the directory stored there, with a first row for going up.
 * setEditTextColor tints the name field according to whether that name is among the listed
 * entries.
 */
package org.raldadex.android.utility.dialogfragment.fileselect;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import dialogfragment.ExportSettings;

import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jp.gr.java_conf.syou.raviolipaint2.MainActivity;

/**
 * ファイルセレクトダイアログです。
 */
public class FileSelect extends DialogFragment implements AdapterView.OnItemClickListener {

	public static final String INITIAL_DIRECTORY = "initialDirectory";
	public static final String ROOT_DIRECTORY = "rootDirectory";
	private static final String DIRECTORY = "directory";
	public static final String PREVIOUS = "previous";
	public static final String FILE = "file";
	public static final String TITLE = "TITLE";
	public static final String ENABLE_FILTER = "enable_filter";
	public static final String MASK = "mask";

	private List<FileInformation> m_fileList = new ArrayList<FileInformation>();
	private ArrayAdapter<String> m_adapter;
	private TextView m_textView;
	private EditText m_editText;
	private String m_mask = null;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final Activity activity = getActivity();

		Bundle b = getArguments();

		// initializeArguments writes its defaults into the arguments Bundle itself and sets
		// m_mask, which updateView needs, so it must run before updateView. Arguments must have
		// been set before the dialog is shown, since a null Bundle would throw here.
		b = initializeArguments();

		m_editText = new EditText(getActivity());

		// When the key is absent getBoolean returns false, so no input filter is applied.
		if (b.getBoolean(ENABLE_FILTER)) {
			InputFilter[] filters = {new ExportSettings.FilenameInputFilter()};
			m_editText.setFilters(filters);
		}
		m_editText.setSingleLine(true);
		m_editText.setText(b.getString(FILE));
		m_editText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Do nothing.
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				// Do nothing.
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Keeps the FILE key in step with what is typed, because the OK button and
				// setEditTextColor read the name from the Bundle, not from the field.
				FileSelect.this.getArguments().putString(FILE, s.toString());
				setEditTextColor();
			}
		});
		// Current directory
		m_textView = new TextView(activity);
		m_textView.setBackgroundColor(Color.DKGRAY);
		m_textView.setTextColor(Color.WHITE);

		// File list
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				0);
		// A height of 0 with weight 1 lets the list take whatever vertical space the path label
		// and the name field leave.
		params.weight = 1;

		ListView listView = new ListView(activity);
		listView.setLayoutParams(params);
		m_adapter = new ArrayAdapter<String>(activity,
				android.R.layout.simple_list_item_1);
		// updateView, called next, writes into both m_adapter and m_textView, so both must exist
		// before it runs.
		listView.setAdapter(m_adapter);

		// Fill File List
		updateView();
		listView.setOnItemClickListener(this);

		LinearLayout ll = new LinearLayout(activity);
		ll.setOrientation(LinearLayout.VERTICAL);
		ll.addView(listView);
		ll.addView(m_textView);
		ll.addView(m_editText);

		// On OK the result is the stored directory, a separator and the stored name, for example
		// "/sdcard" and "a.png" give "/sdcard/a.png". It is passed on together with this
		// fragment's tag.
		return new AlertDialog.Builder(activity).setView(ll)
				.setTitle(b.getString(TITLE)).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String p = FileSelect.this.getArguments().getString(DIRECTORY);
						String f = FileSelect.this.getArguments().getString(FILE);
						String s = p + File.separator + f;
						// The host must be MainActivity or this cast throws ClassCastException.
						// When the fragment is no longer attached, getActivity returns null and
						// the callback is skipped.
						MainActivity listener = (MainActivity) getActivity();
						if (listener != null) {
							listener.onFileSelected(FileSelect.this.getTag(), s);
						}
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Do nothing.
					}
				}).create();
	}

	/**
	 * リスト行タップ時のリスナ
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Row 0 is always the PREVIOUS entry that updateView adds first, so row n maps to
		// m_fileList index n - 1.
		Bundle b = getArguments();
		String p = b.getString(DIRECTORY);

		// 前へのボタンを押したか
		if (position == 0) {
			// ボタンを押した場合

			// ルートディレクトリではない場合のみ
			if (p.length() > b.getString(ROOT_DIRECTORY).length()) {
				// １つ前のディレクトリを取得
				p = p.substring(0, p.lastIndexOf(File.separator));
				// Going up cuts the path at its last separator, for example "/sdcard/Pictures"
				// becomes "/sdcard". The length check stops this once the path is no longer than
				// ROOT_DIRECTORY.
				b.putString(DIRECTORY, p);
				updateView();
				setEditTextColor();
			}
		} else {
			// ボタンを押していない場合

			// アイテム取得
			FileInformation item = m_fileList.get(position - 1);
			// The name is joined to the current directory and checked again on disk to decide
			// between entering a folder and choosing a file.
			String n = item.getFile().getName();
			String pn = p + File.separator + n;

			// 選択したアイテムがディレクトリか
			if (new File(pn).isDirectory() == true) {
				// フォルダの場合
				b.putString(DIRECTORY, pn);
				updateView();
				setEditTextColor();
			} else {
				// ファイルの場合
				b.putString(FILE, n);
				// setText also fires afterTextChanged, which stores the same name and recolours
				// the field again.
				m_editText.setText(n);
				setEditTextColor();
			}
		}
	}

	/**
	 * 入力された引数をチェックして、未指定の引数にはデフォルトを適用します。
	 *
	 * @return 引数の入ったBundle
	 */
	private Bundle initializeArguments() {
		// Each default builds on the one before it: a missing root becomes the separator, a
		// missing initial directory becomes the root, and a missing current directory becomes the
		// initial directory, so this order must be kept. Values already in the Bundle, such as a
		// directory reached by browsing, are left as they are.
		final Bundle b = getArguments();
		if (b.getString(ROOT_DIRECTORY) == null) {
			b.putString(ROOT_DIRECTORY, File.separator);
		}
		if (b.getString(INITIAL_DIRECTORY) == null) {
			b.putString(INITIAL_DIRECTORY, b.getString(ROOT_DIRECTORY));
		}
		if (b.getString(DIRECTORY) == null) {
			b.putString(DIRECTORY, b.getString(INITIAL_DIRECTORY));
		}
		if (b.getString(PREVIOUS) == null) {
			b.putString(PREVIOUS, "..");
		}
		if (b.getString(FILE) == null) {
			b.putString(FILE, "");
		}
		if (b.getString(TITLE) == null) {
			b.putString(TITLE, "");
		}
		// MASK has no default. A null or empty mask lists every regular file.
		m_mask = b.getString(MASK);
		return b;
	}

	/**
	 * ここでファイルリストを構成します。
	 */
	private void updateView() {
		// ArrayAdapterのアイテムを削除
		m_adapter.clear();

		// 前へを追加
		Bundle b = getArguments();
		// The PREVIOUS label takes row 0 even at the root, where clicking it changes nothing.
		m_adapter.add(b.getString(PREVIOUS));

		// カレントのパスを更新
		String p = b.getString(DIRECTORY);
		// An empty or missing directory falls back to the filesystem root.
		if (p == null || p.equals("")) {
			p = File.separator;
		}

		// 一覧をクリア
		m_fileList.clear();

		// ディレクトリだけ取得
		File[] files = new File(p).listFiles(getDirFileFilter());
		// 一覧に追加
		if (files != null) {
			// listFiles returns null when the path is not a directory or cannot be read, and then
			// nothing is added.
			for (File file : files) {
				m_fileList.add(new FileInformation(file));
			}
		}

		// ファイルだけ取得
		if (m_mask == null || m_mask.isEmpty()) {
			files = new File(p).listFiles(getNotDirFileFilter());
		} else {
			// The mask goes into the regular expression as written, so "png" matches "a.png" but
			// neither ".png" nor "a.png.bak". Matching is case-sensitive.
			String filter = ".+\\." + m_mask + "$";
			files = new File(p).listFiles(getFileRegexFilter(filter));
		}
		// 一覧に追加
		if (files != null) {
			for (File file : files) {
				m_fileList.add(new FileInformation(file));
			}
		}

		// 一覧が存在するか
		if (m_fileList.isEmpty() == false) {
			// ソート
			Collections.sort(m_fileList);

			// 一覧を提供
			for (FileInformation item : m_fileList) {
				// m_fileList was just sorted with directories first, so its index i matches
				// adapter row i + 1, which onItemClick relies on. A trailing separator marks the
				// directories.
				File file = item.getFile();
				if (file.isDirectory() == true) {
					// ディレクトリに見えるようにする
					m_adapter.add(file.getName() + File.separator);
				} else {
					// ファイル
					m_adapter.add(file.getName());
				}
			}
		}

		// パスを表示
		m_textView.setText(p + File.separator);
	}

	/**
	 * The field takes 0xFFFFBB33 when the stored name equals the name of any listed entry,
	 * directories included, 0xFFE5E5E5 when it equals none, and white when the name is empty.
	 */
	private void setEditTextColor() {
		String f = getArguments().getString(FILE);
		if (f != null && !f.isEmpty()) {
			boolean exist = false;
			for (FileInformation item : m_fileList) {
				if (f.equals(item.getFile().getName())) {
					exist = true;
					break;
				}
			}
			m_editText.setTextColor(exist ? 0xFFFFBB33 : 0xFFE5E5E5);
		} else {
			m_editText.setTextColor(Color.WHITE);
		}
	}

	private static FileFilter getDirFileFilter() {
		return new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}
		};
	}

	/**
	 * isFile excludes directories, so the two listFiles calls in updateView do not overlap.
	 */
	private static FileFilter getNotDirFileFilter() {
		return new FileFilter() {

			@Override
			public boolean accept(File pathname) {
				return pathname.isFile();
			}
		};
	}

	/**
	 * String.matches requires the whole file name to fit the pattern, not just part of it.
	 */
	private static FilenameFilter getFileRegexFilter(String pattern) {
		final String p = pattern;
		return new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				return filename.matches(p);
			}
		};
	}
}
