/*
 * Builds a share's ACL result from a JSON object, reading the guid, the public URI fields, the
 * share object and the list of per-user ACL entries. Every key is optional; an absent or wrongly
 * typed value leaves its field at the default.
 */
package com.dalrenex.cloud;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PeerACLResult extends Result {
	String mGuid = null;
	PeerShare mShare = null;
	ArrayList<PeerShareAcl> mAcls = null;
	public String mPublicUri = null;
	public boolean mPublicUriEnabled = false;
	public boolean mHasPublicUri = false;
	/**
	 * Leaves every field at its default, including a null ACL list.
	 */
	public PeerACLResult ()
	{	
	}
	
	public PeerACLResult(JSONObject JsonObj)
	{
		super(JsonObj);
		String name = "Guid";
		if (JsonObj.has(name))
		{
			try {
				mGuid = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		name = "PublicUriEnabled";
		
		if (JsonObj.has(name))
		{
			try {
				mPublicUriEnabled = JsonObj.getBoolean(name);
			} catch (JSONException e) {
			}
		}
		
		name = "HasPublicUri";
		if (JsonObj.has(name))
		{
			try {
				mHasPublicUri = JsonObj.getBoolean(name);
			} catch (JSONException e) {
			}
		}
		
		name = "PublicUri";
		if (JsonObj.has(name))
		{
			try {
				mPublicUri = JsonObj.getString(name);
			} catch (JSONException e) {
			}
		}
		
		name = "ShareObject";
		if (JsonObj.has(name))
		{
			try {
				mShare = new PeerShare(JsonObj.getJSONObject(name));
			} catch (JSONException e) {
			}
		}

		name = "ACLList";
		// The list is created before the key check, so after this constructor it is never null. A
		// bad entry stops the loop but keeps the entries already added.
		mAcls = new ArrayList<PeerShareAcl>();
		if (JsonObj.has(name))
		{
			try {
				JSONArray array = JsonObj.getJSONArray(name);
				if (array != null)
				{
					for (int i = 0; i < array.length(); i++)
					{
						PeerShareAcl node = new PeerShareAcl(array.getJSONObject(i));
						mAcls.add(node);						
					}
				}
			} catch (JSONException e) {
			}
		}
	}	
	
	public String getGuid()
	{
		return mGuid;
	}
	
	public void setGuid(String g)
	{
		mGuid = g;
	}
	
	public PeerShare getShareObject()
	{
		return this.mShare;
	}
	
	ArrayList<PeerShareAcl> getShareAcls()
	{
		return mAcls;
	}
}
