/*
 * Callback through which a download reports its total and current byte counts.
 */
package com.dalrenex.cloud;

public interface DownloadStatusCallBack {
	void OnDownLoadStatusChanged(final Integer TotalSize,final Integer CurrentSize);
}
