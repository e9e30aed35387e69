/*
 * Wraps a File so that a list of entries can be sorted with directories before files, and names
 * within each group compared in lower case under the US locale.
 */
package org.raldadex.android.utility.dialogfragment.fileselect;

import java.io.File;
import java.util.Locale;

/**
 * フォルダ構造表示のためのクラスです。
 */
class FileInformation implements Comparable<FileInformation> {

	private File m_file;

	/**
	 * コンストラクタ
	 *
	 * @param file
	 *            ファイル
	 */
	public FileInformation(File file) {
		m_file = file;
	}

	/**
	 * Example: a directory "zeta" sorts before a file "alpha", and the files "Beta" and "alpha"
	 * order as alpha, then Beta.
	 */
	@Override
	public int compareTo(FileInformation f) {
		int retval = 0;
		if (this.m_file.isDirectory() == true
				&& f.m_file.isDirectory() == false) {
			retval = -1;
		} else if (this.m_file.isDirectory() == false
				&& f.m_file.isDirectory() == true) {
			retval = 1;
		} else {
			retval = this.m_file.getName().toLowerCase(Locale.US)
				.compareTo(f.m_file.getName().toLowerCase(Locale.US));
		}
		return retval;
	}

	public File getFile() {
		return m_file;
	}
}
