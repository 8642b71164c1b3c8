package com.dalrenex.cloud;

import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

/**
 * Called (on the main looper) when a descriptor from GladDocumentProvider.openDocument closes. A
 * descriptor opened for writing sends its local file up to the document's cloud path.
 */
public class CloseListener implements ParcelFileDescriptor.OnCloseListener
{
	private static final String ROOT = "GladNameSpaceRoot";
	String mDocId;
	String mLocalPath;
	String mMode;

	public CloseListener(String docId, String localPath, String mode)
	{
		mDocId = docId;
		mLocalPath = localPath;
		mMode = mode;
	}

	@Override
	public void onClose(IOException e)
	{
		Log.w("GladProvider", "onClose:" + mDocId + "," + mMode + "," + (e == null ? "" : e.getMessage()));
		// Nothing to send for reads, nor when the writer died before closing cleanly.
		if (mMode == null || mMode.indexOf('w') == -1 || e != null)
			return;
		// The same id to path mapping as GladDocumentProvider's LockFile/TouchFile.
		String uri = mDocId;
		if (uri.startsWith(ROOT) || uri.startsWith("/" + ROOT))
			uri = uri.substring(ROOT.length() + 1);
		// UploadFile runs the transfer on the AsyncTask pool and returns at once.
		AsyncUpload.UploadFile(uri, mLocalPath);
		LockMgr.mLockMgr.Touch(uri);
	}
}
