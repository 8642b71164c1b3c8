package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A command queued by the server for this device. Cmd and CmdId are "" when absent, so "no
 * command" reads as an empty Cmd.
 */
public class NodeRequestResult extends Result {
	private String Cmd = "";
	private String CmdId = "";

	public NodeRequestResult() {
	}

	public NodeRequestResult(JSONObject JsonObj) {
		super(JsonObj);
		if (JsonObj.has("Cmd")) {
			try {
				Cmd = JsonObj.getString("Cmd");
			} catch (JSONException e) {}
		}
		if (JsonObj.has("CmdId")) {
			try {
				CmdId = JsonObj.getString("CmdId");
			} catch (JSONException e) {}
		}
	}

	public String getCmd() {
		return Cmd;
	}

	public String getCmdId() {
		return CmdId;
	}
}
