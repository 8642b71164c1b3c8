/*
 * Exposes the cloud drive to Android's document picker as a single root whose document ids are
 * cloud paths, with the root id standing for the empty path. Listings come from AsyncDir and
 * single entries from GladFileMgr. Opening a document downloads it, or maps it to a local copy,
 * through AsyncDownloadFile and OfflineManager. It then returns a descriptor whose close is
 * reported to CloseListener. Opening takes a per-file LockMgr lock, and queryDocument touches
 * files there. Child listings, single-document queries, opens and deletes first check that a login
 * token and endpoint are stored.
 */
package com.dalrenex.cloud;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsContract.Root;
import android.provider.DocumentsProvider;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.dalrenex.client.OfflineManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

public class GladDocumentProvider extends DocumentsProvider {
	/**
	 * Root id, which is also the document id of the root folder; it maps to the empty cloud path.
	 */
	private static final String ROOT = "GladNameSpaceRoot";	
	private static final String Title = "Dalrenex Cloud";
	private static final String Summary = "Cloud Drive Root";

	private static final String[] DEFAULT_ROOT_PROJECTION = new String[] {
		Root.COLUMN_ROOT_ID,
		Root.COLUMN_MIME_TYPES,
		Root.COLUMN_FLAGS,
		Root.COLUMN_ICON,
		Root.COLUMN_TITLE,
		Root.COLUMN_SUMMARY,
		Root.COLUMN_DOCUMENT_ID,
		Root.COLUMN_AVAILABLE_BYTES,       
	};

	private static final String[] DEFAULT_DOCUMENT_PROJECTION = new String[] {
		Document.COLUMN_DOCUMENT_ID,
		Document.COLUMN_MIME_TYPE,
		Document.COLUMN_DISPLAY_NAME,
		Document.COLUMN_LAST_MODIFIED,
		Document.COLUMN_FLAGS,
		Document.COLUMN_SIZE,
	};

	/**
	 * Strips a leading root id and the separator after it before asking LockMgr for the lock, so
	 * "GladNameSpaceRoot/a.txt" gives "a.txt". Returns what GrabFileLock returns; openDocument
	 * refuses to open when it is false.
	 */
	boolean LockFile(String uri) {

		if (uri.startsWith(ROOT)) {
			uri = uri.substring(ROOT.length() + 1);
		} else if (uri.startsWith("/" + ROOT)) {
			uri = uri.substring(ROOT.length() + 1);
		}

		return LockMgr.mLockMgr.GrabFileLock(uri);
	}
	
	/**
	 * Strips the root prefix the same way as LockFile, then marks the file in LockMgr.
	 */
	void TouchFile(String uri) {

		if (uri.startsWith(ROOT)) {
			uri = uri.substring(ROOT.length() + 1);
		} else if (uri.startsWith("/" + ROOT)) {
			uri = uri.substring(ROOT.length() + 1);
		}

		LockMgr.mLockMgr.Touch(uri);
	}

	/**
	 * Nothing is set up here; settings and the client are read on each call.
	 */
	@Override
	public boolean onCreate() {
		return true;
	}

	/**
	 * True only when both the "ltoken" and "lendpoint" settings are non-empty; the settings are
	 * opened and closed on every check.
	 */
	private boolean HasApplication() {		
		GladSettings gs = new GladSettings();
		String token = gs.GetSetting("ltoken");
		String Uri = gs.GetSetting("lendpoint");
		gs.Close();
		return (token != null && !token.isEmpty() && Uri != null && !Uri.isEmpty());
	}

	/**
	 * Always returns one root row, even without a token, which is only logged. Missing settings
	 * fall back to the fixed title and an empty summary. A settings failure keeps whichever values
	 * were read before it.
	 */
	@Override
	public Cursor queryRoots(String[] projection) throws FileNotFoundException {
		android.util.Log.w("GladProvider", "Query Roots");
		final MatrixCursor result = new MatrixCursor(resolveRootProjection(projection));
		
		GladSettings gs = new GladSettings();
		String prod = Title;
		String UserName = "";
		String Token = null;
		
		try {
			prod = gs.GetSetting("ProductName");
			if (prod == null) prod = Title;
			
			UserName = gs.GetSetting("UserName");
			if (UserName == null) UserName = "";
			
			Token = gs.GetSetting("ltoken");
		} catch (Exception ex) {
			
		}
		
		gs.Close();
		
		if (Token == null || Token.isEmpty()) {
			android.util.Log.w("GladProvider", "Query Roots:no application");
		} else {
			android.util.Log.w("GladProvider", "Query Roots:has application");
		}

		final MatrixCursor.RowBuilder row = result.newRow();
		row.add(Root.COLUMN_ROOT_ID, ROOT);
		row.add(Root.COLUMN_FLAGS, Root.FLAG_SUPPORTS_CREATE);
		row.add(Root.COLUMN_TITLE, prod);
		row.add(Root.COLUMN_SUMMARY, UserName);
		// The root's document id is its root id, which queryChildDocuments lists as the root path.
		row.add(Root.COLUMN_DOCUMENT_ID, ROOT);
		row.add(Root.COLUMN_MIME_TYPES, getChildMimeTypes());
		// Free space is reported as a fixed 1,000,000 bytes.
		row.add(Root.COLUMN_AVAILABLE_BYTES, 1000*1000);
		row.add(Root.COLUMN_ICON, R.drawable.ic_launcher);                
		return result;
	}

	/**
	 * Lists a folder by its cloud path, with the root id turned into the empty path. A null or
	 * unsuccessful listing raises FileNotFoundException. An error while adding rows ends the loop
	 * and returns the rows added so far.
	 */
	@Override
	public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) throws FileNotFoundException {
		final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));		
		android.util.Log.w("GladProvider", "queryChildDocuments:" + parentDocumentId);
		
		if (!HasApplication()) {
			android.util.Log.w("GladProvider", "queryChildDocuments:" + parentDocumentId + ",not application");
			throw new FileNotFoundException("Client is not runing");
		}
		
		if (parentDocumentId.compareTo(ROOT) == 0) {
			parentDocumentId = "";
		}
		
		DirResult r = AsyncDir.Dir(parentDocumentId);			
		if (r == null) {
			android.util.Log.w("GladProvider", "queryChildDocuments:failed to list dir");
			throw new FileNotFoundException();
		}		
		if (!r.isSuccess()) {
			android.util.Log.w("GladProvider", "queryChildDocuments:failed to list dir:" + r.getReason());
			throw new FileNotFoundException();
		}				
		
		try {
			for (int i = 0; i < r.Contents.size(); ++i) {
				includeFile(result,  parentDocumentId, r.Contents.get(i));			
			}
		} catch (Exception ex) {
				
		}

		return result;
	}

	@Override
	public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
		// The root is the empty path, so its children's ids are their bare names.
		if (parentDocumentId.compareTo(ROOT) == 0) {
			parentDocumentId = "";
		}
		// Parent "docs" and name "a.txt" give "docs/a.txt"; at the root the id is just "a.txt".
		String newId = (parentDocumentId.isEmpty() ? "" : parentDocumentId + "/") + displayName;
		android.util.Log.w("GladProvider", "createDocument:" + newId + "," + mimeType);
		
		FileNode existing = GladFileMgr.GFMGetFileNode(newId);
		if (existing != null) {
			throw new FileNotFoundException(newId + " already exists");
		}else if (mimeType.contains("/directory")) {
			AsyncMD.CreateDir(newId);
			AsyncDir.SyncedDir(parentDocumentId);
		} else {
			String uri = newId;
			if (uri.startsWith(ROOT)) {
				uri = uri.substring(ROOT.length() + 1);
			} else if (uri.startsWith("/" + ROOT)) {
				uri = uri.substring(ROOT.length() + 1);
			}
			
			GladFileMgr.GFMInsertFileItem(uri, 0, 1, 0, true, 0, 0L, 0L);
		}
		return newId;
	}

	/**
	 * Deletes the file on the server, then resyncs its folder's listing so the entry goes away.
	 */
	@Override
	public void deleteDocument(String documentId) throws FileNotFoundException {
		if (!HasApplication()) {
			throw new FileNotFoundException("Client is not runing");
		}
		Result r = AsyncDir.getClient().JsonDeleteFile(documentId);
		if (r == null || !r.isSuccess()) {
			throw new FileNotFoundException(documentId + ": " + (r == null ? "" : r.getReason()));
		}
		// The parent path is everything before the last '/': "docs/a.txt" resyncs "docs", and
		// "a.txt" resyncs the root as "".
		int index = documentId.lastIndexOf('/');
		AsyncDir.SyncedDir(index == -1 ? "" : documentId.substring(0, index));
	}

	@Override
	public Cursor queryDocument(String DocId, String[] projection) throws FileNotFoundException {

		android.util.Log.w("GladProvider", "queryDocument:" + DocId);

		if (!HasApplication()) {
			android.util.Log.w("GladProvider", "queryDocument:" + DocId + ",not application");
			throw new FileNotFoundException("Client is not runing");
		}

		final MatrixCursor result = new MatrixCursor(resolveDocumentProjection(projection));

		// Both root ids get a synthetic folder row with id ROOT, size 0 and the current time as
		// its modified date.
		if (DocId.compareTo("GladCloudRoot") == 0 || DocId.compareTo(ROOT) == 0) {
			FileNode fn = new FileNode();			
			fn.Key = ROOT;
			fn.Size = 0L;
			fn.IsFolder = true;			            
            fn.LastModified = new Date().toGMTString();            
            includeFile(result, "", fn);
		} else {
		
			FileNode existing = GladFileMgr.GFMGetFileNode(DocId);
			if (existing == null) {
				android.util.Log.w("GladProvider", "queryDocument:" + DocId + ",failed to get file info");
				throw new FileNotFoundException();
			}
			
            // The id is split at its last '/' so includeFile rebuilds the same id: "docs/a.txt"
            // gives container "docs" and name "a.txt".
            int index = DocId.lastIndexOf('/');
            FileNode fn = new FileNode();
            String Container;
            
            if (index == -1) {
            	fn.Key = DocId;
            	Container = "";
            } else {
            	fn.Key = DocId.substring(index + 1);
            	Container = DocId.substring(0, index);
            	
            	android.util.Log.w("GladProvider", "queryDocument:" + DocId + "," + Container + "," + fn.Key);
            }

            fn.Size = existing.getSize();
            fn.LastModified = existing.getLastModified();
            fn.setIsFolder(existing.isIsFolder());
            
            // Files are touched in LockMgr on every query; folders are not.
            if (existing.IsFolder == false) {
            	TouchFile(DocId);
            }
                        
            includeFile(result, Container, fn);

		}

		return result;
	}

	@Override
	public String renameDocument(String documentId, String displayName) {
		android.util.Log.w("GladProvider", "renameDocument:" + documentId + "," + displayName);
		return null;
	}

	@Override
	public ParcelFileDescriptor openDocument(String DocId, String mode, CancellationSignal signal) throws FileNotFoundException {

		android.util.Log.w("GladProvider", "+++openDocument:" + DocId + "," + mode);
		
		if (mode == null) {
			mode = "r";
		}

		if (!HasApplication()) {
			android.util.Log.w("GladProvider", "openDocument:" + DocId + ",not application");
			throw new FileNotFoundException("Client is not runing");
		}

		final String f = DocId;

		// The lock is taken before any download, and a refused lock fails the open. The outer
		// catch releases it on any later failure; on success it stays held here.
		if (!LockFile(f)) {
			throw new FileNotFoundException();
		}

		try {				
			String localFilePath = null;

			// Write mode creates a missing entry and maps the id to its offline path without
			// downloading, unless the mode keeps an existing file's content ("rw", "wa"). Read
			// mode downloads first.
			boolean keep = mode != null && mode.indexOf('t') == -1 && !mode.equals("w");
			if (mode != null && mode.indexOf('w') != -1) {
				FileNode existing = GladFileMgr.GFMGetFileNode(DocId);								
				if (existing == null) {					
					GladFileMgr.GFMInsertFileItem(DocId, 0, 1, 0, true, 0, 0L, 0L);												
				}
				
				localFilePath = OfflineManager.getLocalFilePathByCloudFullPath(DocId);												
				if (existing != null && keep) {
					localFilePath = AsyncDownloadFile.DownloadFile(DocId);
					if (localFilePath == null) {
						throw new FileNotFoundException();
					}
				}
				
			} else {

				// Read mode needs a local copy, so the file is downloaded first; a null path means
				// the download failed.
				localFilePath = AsyncDownloadFile.DownloadFile(DocId);
				if (localFilePath == null) {
					throw new FileNotFoundException();
				}
			}
			
			final Handler handler = new Handler(getContext().getMainLooper());
			ParcelFileDescriptor pfd = null;
			
			try {
				// A missing local file is created empty so ParcelFileDescriptor.open has something
				// to open, as happens for a new entry in write mode.
				File ff = new File(localFilePath);
				if (!ff.exists())
					ff.createNewFile();
				
				android.util.Log.w("GladProvider", "openDocument:" + DocId + "," + mode + "," + localFilePath + "," + ff.length());
				
				if (mode != null && mode.indexOf('w') != -1) {					
					// "w", "wt" and "rwt" truncate the local copy; "rw" and "wa" open it as the mode
					// asks. CloseListener gets the cloud id, local path and mode on the main looper
					// when the descriptor is closed.
					pfd = ParcelFileDescriptor.open(ff, keep ? ParcelFileDescriptor.parseMode(mode) : ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_TRUNCATE, handler, new CloseListener(f, localFilePath, mode));
				} else {
					// Read mode still opens the local copy read-write, with the same
					// CloseListener.
					pfd = ParcelFileDescriptor.open(ff, ParcelFileDescriptor.MODE_READ_WRITE, handler, new CloseListener(f, localFilePath, mode));
				}
			} catch (IOException ex) {
				throw new FileNotFoundException();
			}			

			return pfd;
		} catch (Exception ex) {
			// Any failure, including the FileNotFoundExceptions above, is logged and rethrown as a
			// plain FileNotFoundException.
			android.util.Log.w("GladProvider", "openDocument:" + DocId + "," + ex.getMessage() + "," + mode);
			LockMgr.mLockMgr.ReleaseFileLock(f); // nothing was opened, so the lock taken above goes
			throw new FileNotFoundException();
		}
	}

	/**
	 * Joins the advertised types with a newline after each, as COLUMN_MIME_TYPES expects. HashSet
	 * order is not fixed, so their order may vary.
	 */
	private String getChildMimeTypes() {
		Set<String> mimeTypes = new HashSet<String>();
		mimeTypes.add("application/*");
		mimeTypes.add("image/*");
		mimeTypes.add("text/*");
		mimeTypes.add("application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		StringBuilder mimeTypesString = new StringBuilder();
		for (String mimeType : mimeTypes) {
			mimeTypesString.append(mimeType).append("\n");
		}
		return mimeTypesString.toString();
	}

	/**
	 * A null projection means all the default columns.
	 */
	private static String[] resolveRootProjection(String[] projection) {
		return projection != null ? projection : DEFAULT_ROOT_PROJECTION;
	}

	private static String[] resolveDocumentProjection(String[] projection) {
		return projection != null ? projection : DEFAULT_DOCUMENT_PROJECTION;
	}

	/**
	 * Adds one row for fn under the Container path. Folders allow creating children and get the
	 * directory MIME type. Files allow write and delete and take their type from the extension
	 * after the last '.': "report.pdf" gives "pdf", which MimeTypeMap maps to "application/pdf".
	 */
	private void includeFile(MatrixCursor result, String Container, FileNode fn) throws FileNotFoundException {
	
		int flags = 0;

		// Used for files without an extension, or with one getMimeTypeFromExtension does not know.
		String mimeType = "text/log";
		if (fn.IsFolder) {
			flags |= Document.FLAG_DIR_SUPPORTS_CREATE;			
			mimeType = Document.MIME_TYPE_DIR;
		} else {
			flags |= Document.FLAG_SUPPORTS_WRITE | Document.FLAG_SUPPORTS_DELETE;	
			
			try {
				int index = fn.Key.lastIndexOf('.');
				if (index != -1) {
					String extension = fn.Key.substring(index + 1);
					String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
					if (type != null)
						mimeType = type;
				}
				
			} catch (Exception ex) {
				android.util.Log.w("GladProvider", "include file:" + fn.Key + ", excep:" + ex.getMessage());
			}		
		}

		String displayName = fn.Key;

		final MatrixCursor.RowBuilder row = result.newRow();
		// At the root the id is the bare name; otherwise it is Container + "/" + name, matching
		// what queryDocument splits apart.
		if (Container.compareTo("") == 0) {
			row.add(Document.COLUMN_DOCUMENT_ID, fn.Key);
		} else {
			row.add(Document.COLUMN_DOCUMENT_ID, Container + "/" + fn.Key);
		}
		row.add(Document.COLUMN_DISPLAY_NAME, displayName);
		row.add(Document.COLUMN_SIZE, fn.Size);
		row.add(Document.COLUMN_MIME_TYPE, mimeType);
		row.add(Document.COLUMN_LAST_MODIFIED, fn.LastModified);
		row.add(Document.COLUMN_FLAGS, flags);	
		// RowBuilder.add skips columns absent from the cursor's projection, so the icon appears
		// only when the caller asks for it.
		row.add(Document.COLUMN_ICON, SuffixMap.staticMap.GetFileClass(fn.Key));				
	}
}
