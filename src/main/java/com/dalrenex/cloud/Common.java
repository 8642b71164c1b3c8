package com.dalrenex.cloud;

public class Common {
	/**
	 * Key of the home storage service entry in a root listing; the folder page hides it.
	 */
	public static final String HomeStorageServiceString = "8385B36F-5304-4722-83D6-C1ECC8EC7410";
}
