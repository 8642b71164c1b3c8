package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of a call that creates an object, here a share; Guid is null when absent.
 */
public class GuidResult extends Result {
	private String Guid = null;

	public GuidResult() {
	}

	public GuidResult(JSONObject JsonObj) {
		super(JsonObj);
		if (JsonObj.has("Guid")) {
			try {
				Guid = JsonObj.getString("Guid");
			} catch (JSONException e) {}
		}
	}

	public String getGuid() {
		return Guid;
	}
}
