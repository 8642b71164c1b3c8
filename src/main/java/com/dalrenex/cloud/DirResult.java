/*
 * Turns a folder-listing reply into a list of FileNode entries, one per element of the "Contents"
 * array, on top of the common Result fields.
 */
package com.dalrenex.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A folder listing. Contents is never null: a missing "Contents" key gives an empty list.
 */
public class DirResult extends Result {
	public ArrayList<FileNode> Contents = new ArrayList<FileNode>();
	public boolean LoadFromCache = false;

	public ArrayList<FileNode> getContents() {
		return Contents;
	}

	public void setContents(ArrayList<FileNode> contents) {
		Contents = contents;
	}

	public DirResult() {
	}

	public DirResult(JSONObject JsonObj) {
		super(JsonObj);
		String name = "Contents";
		if (JsonObj.has(name)) {
			// A bad element ends the loop early; nodes parsed before it stay in Contents, so a
			// reply of three items whose second is malformed yields one.
			try {
				JSONArray array = JsonObj.getJSONArray(name);
				for (int i = 0; i < array.length(); ++i)
					Contents.add(new FileNode(array.getJSONObject(i)));
			} catch (JSONException e) {
			}
		}
	}
}
