package com.dalrenex.cloud;

import org.json.JSONObject;

/**
 * Result of a download; on success Context holds the local cache path.
 */
public class DownloadResult extends Result {
	public DownloadResult() {
	}

	public DownloadResult(JSONObject JsonObj) {
		super(JsonObj);
	}
}
