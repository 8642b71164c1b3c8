package com.dalrenex.client;

/**
 * Sync state of an item kept for offline use.
 */
public enum OfflineStatus {
	OfflineUnknown,
	OfflineUptoDate
}
