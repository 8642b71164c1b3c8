/*
 * Holds one entry of a folder's change history read from a JSON object, with one optional key per
 * field; the adapter shows these fields in a list row.
 */
package com.dalrenex.cloud;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GladFileChange {
	public String mResolvedFileName = null;
	public String mResolvedUserId = null;
	public String mUserEmail = null;
	public String mAction = null;
	public String mTrace = null;
	public String mTime = null;
	public long mChangeId = 0;
	public String mAbbrevName = null;
	public String mAbbrevColor = null;
			
	/**
	 * Each key is read only if present. An absent key, or one that getString or getLong rejects,
	 * leaves the field at null or 0. The time comes from the "TraceTime" key.
	 */
	public GladFileChange(JSONObject JsonObj) {
		String name = "ResolvedFileName";
		if (JsonObj.has(name)) {
			try {
				mResolvedFileName = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		
		name = "ResolvedUserId";	
		if (JsonObj.has(name)) {
			try {
				mResolvedUserId = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}

		name = "UserEmail";		
		if (JsonObj.has(name)) {
			try {
				mUserEmail = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}

		name = "Action";
		if (JsonObj.has(name)) {
			try {
				mAction = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		
		name = "Trace";
		if (JsonObj.has(name)) {
			try {
				mTrace = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		
		name = "TraceTime";
		if (JsonObj.has(name)) {
			try {
				mTime = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
			
		name = "AbbrevName";
		if (JsonObj.has(name)) {
			try {
				mAbbrevName = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		
		name = "AbbrevColor";
		if (JsonObj.has(name)) {
			try {
				mAbbrevColor = JsonObj.getString(name);
				
			} catch (JSONException e) {
			}
		}
		
		name = "ChangeId";
		if (JsonObj.has(name)) {
			try {
				mChangeId = JsonObj.getLong(name);
				
			} catch (JSONException e) {
			}
		}
		
	}
	
	/**
	 * Returns the last path segment of mResolvedFileName, so "docs/a.txt" gives "a.txt";
	 * ArrayAdapter shows this text in the row's name field.
	 */
	@Override
	public String toString(){
		File file = new File(mResolvedFileName);
		return file.getName();		
	}
}
