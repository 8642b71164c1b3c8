package com.dalrenex.cloud;

import java.util.Comparator;

/**
 * The default listing order: folders first, then by Key (case-sensitive), as FileNode.compareTo
 * orders outside the by-date mode.
 */
public class FileNodeComparator implements Comparator<FileNode> {
	@Override
	public int compare(FileNode a, FileNode b) {
		if (a.IsFolder != b.IsFolder)
			return a.IsFolder ? -1 : 1;
		return a.Key.compareTo(b.Key);
	}
}
