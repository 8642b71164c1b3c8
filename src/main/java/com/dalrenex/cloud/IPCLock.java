package com.dalrenex.cloud;

/**
 * A named lock shared by the app's components. GladFileMgr only creates it; nothing takes it yet.
 */
public class IPCLock {
	private final String mName;

	public IPCLock(String Name) {
		mName = Name;
	}
}
