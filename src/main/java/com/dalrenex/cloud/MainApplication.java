package com.dalrenex.cloud;

import android.app.Application;

import com.dalrenex.client.WcfClientLibStorage;

/**
 * Holds the signed-in session for every screen. The client is static so it can be read without
 * the application object; it is null until a login.
 */
public class MainApplication extends Application {
	private static WcfClientLibStorage mClient = null;
	private String mUsername = null;
	private String mPassword = null;
	private String mFullName = null;

	public static WcfClientLibStorage getClient() {
		return mClient;
	}

	public void setClient(WcfClientLibStorage client) {
		mClient = client;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public void setPassword(String password) {
		mPassword = password;
	}

	public String getFullName() {
		return mFullName;
	}

	public void setFullName(String fullName) {
		mFullName = fullName;
	}
}
