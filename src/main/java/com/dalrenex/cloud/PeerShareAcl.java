/*
 * Holds one user's entry in a share's access list, filled from JSON; a missing key leaves its
 * field as an empty string.
 */
package com.dalrenex.cloud;

import org.json.JSONException;
import org.json.JSONObject;

public class PeerShareAcl {
	public String mUserEmail = "";
	public String mExpiration = "";
	/**
	 * CanWrite is kept as text and not parsed to a boolean.
	 */
	public String mCanWrite = "";
	public String mShareUid = "";
	public PeerShareAcl (){
	}
	
	public String toString()
	{
		return mUserEmail;
	}
	
	public PeerShareAcl(JSONObject JsonObj)
	{
		String name = "UserEmail";
		if (JsonObj.has(name))
		{
			try {
				mUserEmail = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		
		name = "CanWrite";
		if (JsonObj.has(name))
		{
			try {
				mCanWrite = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		

		// The expiration is read from the DisplayExpireTime key.
		name = "DisplayExpireTime";
		if (JsonObj.has(name))
		{
			try {
				mExpiration = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		
		name = "ShareUid";
		if (JsonObj.has(name))
		{
			try {
				mShareUid = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
	}
}
