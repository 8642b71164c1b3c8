/*
 * Parses a server reply whose "Changes" array becomes a list of GladFileChange items, after the
 * base Result reads its own fields.
 */
package com.dalrenex.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FolderChangeResult extends Result {
	public ArrayList<GladFileChange> getContents() {
		return Contents;
	}

	public void setContents(ArrayList<GladFileChange> contents) {
		Contents = contents;
	}

	public ArrayList<GladFileChange> Contents;
	public boolean LoadFromCache = false;

	public FolderChangeResult() {
	}
	
	public FolderChangeResult(JSONObject JsonObj) {
		super(JsonObj);
		
		String name = "Changes";
		// Contents is empty, not null, when "Changes" is missing; a JSON error stops parsing and
		// keeps the items read so far. The no-argument constructor leaves Contents null.
		Contents = new ArrayList<GladFileChange>();
		
		if (JsonObj.has(name)) {
			try {
				JSONArray array = JsonObj.getJSONArray(name);
				if (array != null) {
					for (int i = 0; i < array.length(); ++i) {
						JSONObject jobj = array.getJSONObject(i);
						GladFileChange node = new GladFileChange(jobj);
						Contents.add(node);
					}		
				}
			} catch (JSONException e) {
			}
		}
	}	
}
