package com.dalrenex.cloud;

import java.util.ArrayList;

/**
 * Receives the choice made in the file pickers; RequestCode is the id the picker was opened with.
 */
public interface ChoseFileCallBack {
	void OnFileChosed(int RequestCode, String chosenFile);
	void OnFilesChosed(int RequestCode, ArrayList<FileNode> files);
}
