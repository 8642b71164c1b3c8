/*
 * Tracks the remote file locks this client holds and keeps them alive. The singleton's constructor
 * starts a background thread that every 120 seconds scans mLockTable under mlock. Entries
 * untouched for 10 minutes are removed and unlocked remotely, and the rest whose last refresh is
 * at least 2 minutes old are locked again through JsonDistributedLockFileEx. Network calls run
 * after mlock is released. GrabFileLock reuses a tracked entry or locks remotely and records a new
 * one, ReleaseFileLock drops the entry and unlocks remotely, and Touch postpones the purge.
 */
package com.dalrenex.cloud;

import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class LockMgr {
	/**
	 * Built when the class loads; each LockMgr started this way runs a thread that loops for the
	 * life of the process.
	 */
	public static LockMgr mLockMgr = new LockMgr();
	class LockObj
	{
		public String mPath = "";
		long mLastRefreshTime = System.currentTimeMillis();
		long mLastTouchTime = System.currentTimeMillis();

		public LockObj(String Path){
			mPath = Path;
		}
		
		public void Touch(){
			mLastTouchTime = System.currentTimeMillis();
		}
		
		public void OnRefreshed(){
			mLastRefreshTime = System.currentTimeMillis();
		}
		
		public boolean NeedsRefresh(){
			long cur = System.currentTimeMillis();
			// Refreshed at t=0 ms, this returns true from t=120000 ms.
			if (cur >= mLastRefreshTime + 120 * 1000){
				//need to refresh every 2 minutes
				return true;
			}
			return false;
		}
		
		public boolean NeedsPurged(){
			long cur = System.currentTimeMillis();
			// Touched at t=0 ms, the entry is purged from t=600000 ms.
			if (cur >= mLastTouchTime + 10 * 60 * 1000){
				//purge after 10 minutes without a touch
				return true;
			}
			return false;
		}
	};
	
	private Map<String, LockObj> mLockTable = new HashMap<String, LockObj>();
	ReentrantLock mlock = new ReentrantLock();
	Thread mRefreshThread = null;
	
	public LockMgr(){
		mRefreshThread = new Thread(new Runnable(){
			@Override
			public void run()
			{
				while(true){
					ArrayList<LockObj> PendingRefreshLocks = new ArrayList<LockObj>();
					ArrayList<LockObj> PendingDeleteLocks = new ArrayList<LockObj>();
					try{
						// An interrupt skips the rest of the sleep and the scan runs at once.
						Thread.sleep(120 * 1000);
					}catch(Exception ex){}
					
					Log.i("LockMgr", "process lock queue");
					// Only the table walk is done under mlock; work is copied to the two lists so
					// GrabFileLock and Touch never wait on network calls.
					mlock.lock();
					 
					Iterator<LockObj> it = mLockTable.values().iterator();
					while (it.hasNext()) {
						LockObj value = it.next();
						// Purging is checked first, so an expired entry is unlocked and not
						// refreshed.
						if (value.NeedsPurged()){
							it.remove();
							PendingDeleteLocks.add(value);
						}else if (value.NeedsRefresh()){
							PendingRefreshLocks.add(value);
						}
					}
					mlock.unlock();
					
					for (LockObj value: PendingRefreshLocks){
						try{
							Log.i("LockMgr", "process lock queue: refresh lock:" + value.mPath);
							// Failures are ignored; the entry stays in the table and is tried
							// again on the next pass.
							AsyncDir.getClient().JsonDistributedLockFileEx(value.mPath, true);					
						}catch(Exception ex){}
					}
					
					for (LockObj value: PendingDeleteLocks){
						try{
							Log.i("LockMgr", "process lock queue: release lock:" + value.mPath);
							// The entry is already out of the table, so a failed unlock is not
							// retried.
							AsyncDir.getClient().JsonDistributedUnLockFileEx(value.mPath);
						}catch(Exception ex){}
					}
				}
			}
		});
		
		mRefreshThread.start();
	}
	
	/**
	 * Does no locking of its own; callers hold mlock.
	 */
	LockObj GetLock(String Path){
		if (mLockTable.containsKey(Path) == true)
			return mLockTable.get(Path);
		return null;
	}
	
	/**
	 * Returns true when the path is already tracked, when the remote lock succeeds, or when it
	 * fails without both a reason and a context. Returns false, after showing a toast, on a null
	 * result or a lock held elsewhere.
	 */
	public boolean GrabFileLock(String Path){
		Log.i("LockMgr", "GrabFileLock:" + Path);
		//First, look up the exist locks
		mlock.lock();
		LockObj lock = GetLock(Path);
		if (lock != null)
			lock.Touch(); // under mlock, so the refresh thread cannot purge it after this lookup
		mlock.unlock();
		
		if (lock != null){
			//already locked
			Log.i("LockMgr", "GrabFileLock, alreay locked:" + Path);
		}
		else{
			//perform the real lock, wait for result
			Result r = AsyncLockFile.LockFile(Path);
			if (r == null){
				Log.i("LockMgr", "GrabFileLock, failed to lock:" + Path);
				
				Toast toast = Toast.makeText(MainActivity.mThisActivity, "Failed to lock file, null response", Toast.LENGTH_LONG);
				toast.show();
				
				return false;
			}
			else if (r.isSuccess() == false){
				//check whether it is because of lock
				if (r.getReason() != null && !r.getReason().isEmpty() && r.getContext() != null && !r.getContext().isEmpty()){
					Log.i("LockMgr", "GrabFileLock, locked by others:" + Path + "," + r.getReason() + "," + r.getContext());

					Toast toast = Toast.makeText(MainActivity.mThisActivity, "Failed to lock file, file is locked by: " + r.getReason() + " from: " + r.getContext(), Toast.LENGTH_LONG);
					toast.show();
					return false;
				}
				else{
					//carry on anyway
				}
			}

			Log.i("LockMgr", "GrabFileLock, locked:" + Path);

			mlock.lock();
			// Checked again because another thread may have added this path during the remote
			// call; then the existing entry is renewed, not replaced.
			lock = GetLock(Path);
			if (lock != null){
				lock.Touch();
				lock.OnRefreshed();
			}
			else{
				// A new entry starts with both its touch and refresh times set to now.
				lock = new LockObj(Path);
				mLockTable.put(Path, lock);
			}
			mlock.unlock();
			
		}
		return true;
	}
	
	public void ReleaseFileLock(String Path){
		Log.i("LockMgr", "ReleaseFileLock:" + Path);
		mlock.lock();
		LockObj lock = GetLock(Path);
		if (lock != null){
			Log.i("LockMgr", "ReleaseFileLock, has lock:" + Path);
			mLockTable.remove(Path);
		}
		mlock.unlock();
		
		//if the path is not locked, no further unlock
		if (lock != null){
			// Only paths that were tracked are unlocked remotely.
			AsyncUnlockFile.UnlockFile(Path);
		}
	}
	
	/**
	 * Pushes back the 10-minute purge for a tracked path; an untracked path is ignored.
	 */
	public void Touch(String Path){
		Log.i("LockMgr", "Touch:" + Path);
		mlock.lock();
		LockObj lock = GetLock(Path);
		if (lock != null){
			lock.Touch();
		}
		mlock.unlock();
	}
}
