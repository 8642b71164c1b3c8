/*
 * Holds the outcome of a server call: a success flag, a reason and two context strings, filled
 * from a JSON object or through setters.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class Result {

	private boolean Success = false;
	
	private String Reason = "";
	private String Context = "";
	private String Context1 = "";
	
	public Result() {
		
	}
	
	/**
	 * Each key is read only if present; a missing key, or one whose value has the wrong type,
	 * leaves the field at its default of false or "".
	 */
	public Result(JSONObject JsonObj) {
		if (JsonObj.has("Success")) {
			try {
				this.Success = JsonObj.getBoolean("Success");
			}
			catch (JSONException j) {}
		}
		if (JsonObj.has("Reason")) {
			try {
				this.Reason = JsonObj.getString("Reason");
			}
			catch (JSONException j) {}
		}
		if (JsonObj.has("Context")) {
			try {
				this.Context = JsonObj.getString("Context");
			}
			catch (JSONException j) {}
		}
		if (JsonObj.has("Context1")) {
			try {
				this.Context1 = JsonObj.getString("Context1");
			}
			catch (JSONException j) {}
		}
	}
	
	public boolean isSuccess() {
		return Success;
	}
	public void setSuccess(boolean success) {
		Success = success;
	}
	public String getReason() {
		return Reason;
	}
	public void setReason(String reason) {
		Reason = reason;
	}
	public String getContext() {
		return Context;
	}
	public void setContext(String context) {
		Context = context;
	}
	public String getContext1() {
		return Context1;
	}
}
