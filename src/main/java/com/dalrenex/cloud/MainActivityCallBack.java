package com.dalrenex.cloud;

/**
 * What the folder and file pages ask of their host activity.
 */
public interface MainActivityCallBack {
	MainApplication getMainAppcalition();
	void refreshCurrentFragment();
	void OpenFileFragment(String file, long Size);
	void setCurrentDir(String dir);
	void programShowOptionsMenu();
	void showShareDialog();
	void addFileToCurrentFolder();
	void addFolder();
	void UploadToFile(String file);
	void ShareEx(String file, long Size, boolean isFolder);
	void Share(String file, long Size);
	void DeleteFile(String file, long Size);
	void RenameFile(String file);
}
