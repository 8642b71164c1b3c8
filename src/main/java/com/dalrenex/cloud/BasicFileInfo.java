package com.dalrenex.cloud;

import org.json.JSONObject;

/**
 * Reply of the file information call.
 */
public class BasicFileInfo extends Result {
	public BasicFileInfo() {
	}

	public BasicFileInfo(JSONObject JsonObj) {
		super(JsonObj);
	}
}
