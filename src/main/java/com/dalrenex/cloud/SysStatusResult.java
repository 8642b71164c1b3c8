/*
 * Copies a status reply from a JSON object into public fields: a config change version, a polling
 * interval, a list of file changes and a caller id. Each key is optional; a missing key or one of
 * the wrong type is skipped, leaving null or the 5000 default.
 */
package com.dalrenex.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SysStatusResult extends Result {
	public String mLastConfigChangeVer = null;
	public int mPollingInterval = 5000;
	public ArrayList<GladFileChange> mFileChanges = null;
	public String mCallerId = null;
	
	public SysStatusResult(){
		
	}
	public SysStatusResult(JSONObject JsonObj){
		super(JsonObj);
		String name = "DChangeVer";
		if(JsonObj.has(name)){
			try{
				mLastConfigChangeVer = JsonObj.getString(name);
			}catch(JSONException e){}
		}
		
		name = "PollingInterval";
		if(JsonObj.has(name)){
			try{
				mPollingInterval = JsonObj.getInt(name);
			}catch(JSONException e){}
		}

		name = "FileChanges";
		if(JsonObj.has(name)){
			try{
				// The list is created before parsing, so a bad element at index 3 keeps entries
				// 0–2 and drops the rest.
				mFileChanges = new ArrayList<GladFileChange>();				
				JSONArray array = JsonObj.getJSONArray(name);	
				if(array != null){										
					for (int i= 0;i<array.length(); i++) 
					{
						GladFileChange node = new GladFileChange(array.getJSONObject(i));
						mFileChanges.add(node);						
					}
				}				
			}catch(JSONException e){}			
		}	
		name="CallerId";
		if(JsonObj.has(name)){
			try{
				mCallerId = JsonObj.getString(name);
			}catch(JSONException e){}
		}	
	}
}
