package com.dalrenex.cloud;

import org.json.JSONObject;

/**
 * The share object of a path, as the share-ACL calls return it. PeerACLResult keeps it; nothing
 * reads its fields, so none are parsed.
 */
public class PeerShare {
	public PeerShare(JSONObject JsonObj) {
	}
}
