package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reply of the first and second login step. Every key is optional; a missing one leaves null
 * (User stays null when "User" is absent, and after the cached-token shortcut).
 */
public class LoginResult extends Result {
	private String NSEndPoint = null;
	private String Cookie = null;
	public String BrandingProductName = null;
	public UserInfo User = null;

	public static class UserInfo {
		public String FirstName = "";
		public String LastName = "";
	}

	public LoginResult() {
	}

	public LoginResult(JSONObject JsonObj) {
		super(JsonObj);
		String name = "NSEndPoint";
		if (JsonObj.has(name)) {
			try {
				NSEndPoint = JsonObj.getString(name);
			} catch (JSONException e) {}
		}
		name = "Cookie";
		if (JsonObj.has(name)) {
			try {
				Cookie = JsonObj.getString(name);
			} catch (JSONException e) {}
		}
		name = "BrandingProductName";
		if (JsonObj.has(name)) {
			try {
				BrandingProductName = JsonObj.getString(name);
			} catch (JSONException e) {}
		}
		name = "User";
		if (JsonObj.has(name)) {
			try {
				JSONObject u = JsonObj.getJSONObject(name);
				User = new UserInfo();
				if (u.has("FirstName"))
					User.FirstName = u.getString("FirstName");
				if (u.has("LastName"))
					User.LastName = u.getString("LastName");
			} catch (JSONException e) {}
		}
	}

	public String getNSEndPoint() {
		return NSEndPoint;
	}

	public String getCookie() {
		return Cookie;
	}
}
