package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The share object of a path, as the share-ACL calls return it. Missing keys keep the defaults.
 */
public class PeerShare {
	public String mName = "";
	public String mPathLocation = "";
	public boolean mIsDir = false;

	public PeerShare(JSONObject JsonObj) {
		String name = "Name";
		if (JsonObj.has(name)) {
			try {
				mName = JsonObj.getString(name);
			} catch (JSONException e) {}
		}
		name = "PathLocation";
		if (JsonObj.has(name)) {
			try {
				mPathLocation = JsonObj.getString(name);
			} catch (JSONException e) {}
		}
		name = "IsDir";
		if (JsonObj.has(name)) {
			try {
				mIsDir = JsonObj.getBoolean(name);
			} catch (JSONException e) {}
		}
	}
}
