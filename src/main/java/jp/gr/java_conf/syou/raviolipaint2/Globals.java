/*
 * Holds the current Project and runs a background autosave thread that onCreate starts.
 * onPauseActivity passes a token through a SynchronousQueue, and the thread then waits a second.
 * While the UI stays hidden and the same project is current, it moves the old data directory to
 * backup and writes metadata plus each layer as PNG into a temporary directory. It then renames
 * that directory to data and clears the project's modified flag. Separately, the last used
 * directory is kept in the default SharedPreferences.
 */
package jp.gr.java_conf.syou.raviolipaint2;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.SynchronousQueue;

import util.Native;

public class Globals extends Application {

	private Project project = null;
	/**
	 * True after purgeObject, or after setObject with null.
	 */
	protected boolean objectPurged = false;
	/**
	 * Starts true. onResumeActivity clears it, which cancels a pending save at its next isCanceled
	 * check.
	 */
	private boolean isActivityUIHidden = true;
	private SynchronousQueue<Boolean> queue = new SynchronousQueue<Boolean>();
	/**
	 * Attempts allowed for each delete, reset or rename step before the save round is dropped.
	 */
	private final int retryMax = 10; // セーブリトライ回数

	public static final String EXTERNAL_FILES_DIRECTORY_AUTOSAVE = "autosave";
	public static final String EXTERNAL_FILES_DIRECTORY_TIP = "tip";
	public static final String EXTERNAL_FILES_DIRECTORY_FONT = "font";
	public static final String DIR_WORKSPACE = "workspace";
	private static final String DIR_AUTOSAVE_BACKUP = "backup";
	private static final String DIR_AUTOSAVE_DATA = "data";
	private static final String DIR_AUTOSAVE_TEMPORARY = "temporary";
	private static final String PREFS_LASTEST_DIRECTORY = "lastest_directory";

	/** Preference key文字列 */
	public static final String PREF_KEY_BACKGROUND = "prefs_background";
	public static final String PREF_KEY_SHOW_FPS = "prefs_show_fps";
	public static final String PREF_KEY_SCALE = "prefs_screen_scale";
	public static final String PREF_KEY_SHOW_TIP_WIDTH = "prefs_show_tip_width";
	public static final String PREF_KEY_ENABLE_TEMPORARY_SAVE = "prefs_enable_temporary_save";
	public static final String PREF_KEY_UNDO_REDO_VOLUME = "prefs_undo_redo_the_volume";
	public static final String PREF_KEY_DISABLE_WORKSIZE_LIMIT = "prefs_disable_worksize_limit";
	public static final String PREFS_TOOL_REGISTER_0 = "prefs_tool_reg_0";
	public static final String PREFS_TOOL_REGISTER_1 = "prefs_tool_reg_1";
	public static final String PREFS_TOOL_REGISTER_2 = "prefs_tool_reg_2";
	public static final String PREFS_TOOL_REGISTER_3 = "prefs_tool_reg_3";
	public static final String PREFS_TOOL_REGISTER_4 = "prefs_tool_reg_4";
	public static final String PREFS_TOOL_REGISTER_5 = "prefs_tool_reg_5";
	public static final String PREFS_TOOL_REGISTER_6 = "prefs_tool_reg_6";
	public static final String PREFS_TOOL_REGISTER_7 = "prefs_tool_reg_7";
	public static final String PREFS_TOOL_REGISTER_8 = "prefs_tool_reg_8";
	public static final String PREFS_TOOL_REGISTER_9 = "prefs_tool_reg_9";

	public boolean hasObject() {
		return project != null;
	}

	public Project getObject() {
		return project;
	}

	public void setObject(Project project) {
		// A different project replaces the old one only after purging it. purgeObject sets
		// objectPurged, and the last line recomputes it from the new value.
		if (this.project != null) {
			if (this.project.equals(project) == false) {
				purgeObject();
			}
		}
		this.project = project;
		objectPurged = (this.project == null);
	}

	public void purgeObject() {
		if (project != null) {
			// 遅延オートセーブ中の場合は、データを間違えて変更しないように
			if (saveing == false) {
				project.deleteAllObject();
			}
		}
		project = null;
		objectPurged = true;
		System.gc();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Native.nativeClassInit();
		start();
	}

	public void onPauseActivity() {
		// オブジェクトは保持したままの可能性がある、オートセーブするかもしれない
		isActivityUIHidden = true;
		// SynchronousQueue.offer succeeds only while the autosave thread is blocked in take, so a
		// request made during a running round is dropped.
		if (project != null && project.modified) {
			queue.offer(true);
		}
	}

	public void onResumeActivity() {
		isActivityUIHidden = false;
	}

	/**
	 * volatile because the autosave thread writes it while other threads read it in purgeObject.
	 */
	private volatile boolean saveing = false;
	private String lastestDirectory = null;

	/**
	 * autosave処理をキャンセルするかを返す。
	 * 
	 * @param autoSave_object
	 *            保存対象のオブジェクト
	 * @return trueでキャンセル
	 */
	private boolean isCanceled(Project autoSave_object) {
		// True when there is no object, when the UI has become visible, or when the current
		// project is no longer the one being saved.
		return (autoSave_object == null)
				|| !(isActivityUIHidden && autoSave_object.equals(project));
	}

	/**
	 * オートセーブ先のディレクトリ。既に保存されている前提。
	 * 存在していないときはnull。保存場所を作成するにはSDカードが必要。
	 * 
	 * @return オートセーブ先
	 */
	public String getAutosavedDirectiry() {
		if (!android.os.Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED)) {
			return null;
		}

		File autoSaveParentFile = getExternalFilesDir(EXTERNAL_FILES_DIRECTORY_AUTOSAVE);
		File autosave;

		// data is preferred. backup is what remains when a round moved data away but failed before
		// the new data was renamed in.
		autosave = new File(autoSaveParentFile, DIR_AUTOSAVE_DATA);
		if (autosave.exists() && autosave.isDirectory()) {
			return autosave.getAbsolutePath();
		}
		autosave = new File(autoSaveParentFile, DIR_AUTOSAVE_BACKUP);
		if (autosave.exists() && autosave.isDirectory()) {
			return autosave.getAbsolutePath();
		}
		return null;
	}

	/**
	 * On Pause/Stopにおこるデータ保存。
	 */
	private void start() {
		// オートセーブスレッド
		Thread autoSave_thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					// Cleared before blocking, so saveing is true only from taking a request until
					// the round ends, whether it completes or exits through continue.
					saveing = false;
					try {
						queue.take();
					} catch (Exception e) {
						continue;
					}
					saveing = true;

					if (!android.os.Environment.getExternalStorageState()
							.equals(android.os.Environment.MEDIA_MOUNTED)) {
						continue;
					}

					File autoSaveParentFile = getExternalFilesDir(EXTERNAL_FILES_DIRECTORY_AUTOSAVE);
					if (autoSaveParentFile.canWrite() == false) {
						continue;
					}

					Project autoSave_object = project;
					if (autoSave_object == null || !autoSave_object.modified) {
						continue; // キャンセル
					}

					try {
						// The one-second wait gives a quick resume the chance to cancel. An
						// interrupt is only logged, and the save goes on.
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}

					// データ表示されていない場合は処理しない
					if (isCanceled(autoSave_object)) {
						continue;
					}

					File autoSaveData_File = new File(autoSaveParentFile,
							DIR_AUTOSAVE_DATA);
					File autoSaveBackup_File = new File(autoSaveParentFile,
							DIR_AUTOSAVE_BACKUP);

					// データを backup へ移動
					if (autoSaveData_File.exists()) {
						boolean ok = false;
						// backupは存在してもファイルのみのディレクトリの可能性がある
						for (int i = 0; i < retryMax; i++) {
							if (ok = Util.deleteFile(autoSaveBackup_File, true))
								break;
						}
						if (ok == false)
							continue;
						ok = false;
						for (int i = 0; i < retryMax; i++) {
							if (ok = autoSaveData_File
									.renameTo(new File(autoSaveParentFile,
											DIR_AUTOSAVE_BACKUP)))
								break;
						}
						if (ok == false)
							continue;
					}

					File autoSaveTemp_File = new File(autoSaveParentFile,
							DIR_AUTOSAVE_TEMPORARY);
					// tempディレクトリ初期化
					boolean ok = false;
					for (int i = 0; i < retryMax; i++) {
						if (ok = resetDirectory(autoSaveTemp_File))
							break;
					}
					// Checked again so a resumed UI stops the round before any file is written.
					if (ok == false || isCanceled(autoSave_object))
						continue;

					// 設定ファイルの書き出し
					FileOutputStream fos = null;
					ok = false;
					// ok becomes true only when write, flush and close all succeed.
					try {
						byte[] metaData = autoSave_object.buildMetaDate();
						fos = new FileOutputStream(new File(autoSaveTemp_File,
								Project._XMLNAME_));
						fos.write(metaData, 0, metaData.length);
						fos.flush();
						fos.close();
						ok = true;
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
					if (ok == false)
						continue;

					// raw 保存中...
					int layerCount = autoSave_object.getLayerCount();

					for (int i = 0; i < layerCount; i++) {
						// Cancellation is checked before each layer and the loop stops at the
						// first failed layer. With zero layers, ok stays true from the metadata
						// write.
						if (isCanceled(autoSave_object) || !ok) { // キャンセルの場合あり
							ok = false;
							break;
						}

						ok = saveLayer(autoSaveTemp_File, autoSave_object, i);
					}

					if (!ok) {
						continue; // 失敗
					}

					// 保存成功
					ok = false;
					// temporary becomes data only after every layer is written, so data is never
					// replaced by a partial save. modified is cleared last, so any failure leaves
					// the project marked for the next pause.
					for (int i = 0; i < retryMax; i++) {
						if (ok = autoSaveTemp_File.renameTo(new File(
								autoSaveParentFile, DIR_AUTOSAVE_DATA)))
							break;
					}
					if (ok == false)
						continue;

					// 編集された事を取り消す
					autoSave_object.modified = false;
				}
			}
		});
		autoSave_thread.start();
	}

	/**
	 * 指定されたパスを作成
	 * 
	 * @param file
	 *            作成対象のパス
	 * @return trueで成功
	 */
	private static boolean resetDirectory(File file) {
		// Returns whether the step for the case found succeeded. A same-named plain file is
		// replaced by a new directory, an existing directory is emptied, and a missing one is
		// created.
		if (file.exists() && file.isFile()) {
			file.delete(); // ディレクトリと同じ名前のファイルを破棄
			return file.mkdir();
		} else if (file.exists()) {
			return Util.deleteFile(file, false); // ファイルの中身のみ破棄
		} else {
			return file.mkdir();
		}
	}

	/**
	 * 指定されたレイヤーを保存。
	 * 
	 * @param path
	 *            ディレクトリのパス。
	 * @param project
	 *            保存対象。
	 * @param layerPos
	 *            保存レイヤーの位置。
	 * @return 保存成否
	 */
	private boolean saveLayer(File path, Project project, int layerPos) {
		boolean result = false;
		// Out-of-range positions fail without creating a file.
		if (layerPos < 0 || project.getLayerCount() <= layerPos) {
			return result;
		}

		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(
					new File(path, Project.getLayerBinName(layerPos)));
			boolean compressed = project.getLayer(layerPos).getBitmap()
					.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			// The result is compress's own return value, kept only if flush and close did not
			// throw.
			result = compressed;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return result;
	}

	public void setLastestFilePath(String path) {
		// Null or empty forgets the directory. A directory path is kept whole, and anything else,
		// even a missing path, keeps its parent: a/b/c.png gives a/b. The result is written to
		// preferences each time.
		if (path == null || path.isEmpty()) {
			lastestDirectory = null;
		} else {
			File f = new File(path);
			if (f.isDirectory()) {
				lastestDirectory = f.getAbsolutePath();
			} else {
				f = new File(path);
				lastestDirectory = f.getParent();
			}
		}
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(PREFS_LASTEST_DIRECTORY, lastestDirectory);
		editor.commit();
	}

	public String getSaveDirectory() {
		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		// Preferences are read only when nothing is cached in memory. The cached path is returned
		// only while it is an existing, readable directory; otherwise getSaveDir decides.
		if (lastestDirectory == null) {
			lastestDirectory = pref.getString(PREFS_LASTEST_DIRECTORY, null);
		}
		File file = null;
		if (lastestDirectory != null && !lastestDirectory.isEmpty()
				&& (file = new File(lastestDirectory)).exists()
				&& file.isDirectory() && file.canRead()) {
			return file.getAbsolutePath();
		} else {
			return getSaveDir();
		}
	}

	private static String getSaveDir() {
		String state = android.os.Environment.getExternalStorageState();
		if (state.equals(android.os.Environment.MEDIA_MOUNTED)) {
			// With storage mounted this is the public Downloads directory; otherwise an empty
			// string.
			return android.os.Environment.getExternalStoragePublicDirectory(
					android.os.Environment.DIRECTORY_DOWNLOADS)
					.getAbsolutePath();
		} else {
			return "";
		}
	}
}
