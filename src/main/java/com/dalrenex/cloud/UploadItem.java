package com.dalrenex.cloud;

/**
 * A local file and the cloud path it is uploaded to.
 */
public class UploadItem {
	public String CloudFilePath = null;
	public String LocalFilePath = null;
}
