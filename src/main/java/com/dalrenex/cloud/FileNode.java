/*
 * Holds one cloud file or folder entry: the server metadata (key, size, timestamps, version,
 * attribute, access bits, provider fields) plus the view, thumbnail and offline-progress state
 * that list screens hang on it. Three constructors fill it: plain defaults, a copy of another
 * node, or a parse of a JSON object in which each missing or mistyped field keeps its default. The
 * view, bitmap and progress fields are transient, so a serialized node carries mainly the
 * metadata. toString supplies the row label, and compareTo puts folders first, then orders by time
 * or by key depending on the global MainActivity.SortMode.
 */
package com.dalrenex.cloud;

import android.graphics.Bitmap;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.dalrenex.client.OfflineStatus;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class FileNode implements Serializable,Comparable<FileNode>
{
  /**
   * Fixed stream version for Java serialization; changing it makes previously serialized nodes
   * fail to load with InvalidClassException.
   */
  private static final long serialVersionUID = 168L;
  boolean IsFolder;
  String Key;  
  String LastModified;
  String ETag;
  long Size;
  String IconClass;
  String Context;        
  long Version;
  /**
   * Single-character operation code; constructors default it to 'u', and the JSON constructor
   * keeps only the first character of the LastOp string.
   */
  char LastOp; 
  String OrigKey;
  /**
   * Holds one of the ATTR_ constants below; every constructor except the copy starts it at
   * ATTR_NORMAL.
   */
  int Attribute; 
  String EDTTag;
  /**
   * Bit set built from ACE_READ and ACE_WRITE; new nodes, and parsed nodes without the field, get
   * both bits, value 3.
   */
  int AccessControl;      //access permission
  /**
   * Starts empty with HasAliasLocation false, and the copy constructor resets both rather than
   * taking them from the source node.
   */
  public String AliasLocation;
  public boolean HasAliasLocation;
  String SPID;
  String SPVendorData;
  public String cloudFullPath;
  public String cloudParentFolder;
  
  public final static int ATTR_NORMAL	    = 0;
  public final static int ATTR_MOUNT	    = 1; 
  public final static int ATTR_SHARE		= 2;
  public final static int ATTR_LOCAL		= 3; 
  public final static int ATTR_PEERSHAREROOT = 4;
  public final static int ATTR_PEERSHARE    = 5;
  public final static int ATTR_VERSIONED    = 6;
  public final static int ATTR_ATTACHED		= 7;
  
  public final int ACE_READ = 0x01;
  public final int ACE_WRITE = 0x02;
  int ResId;
  
  
  /**
   * Transient fields are skipped by serialization, and deserialization does not run these
   * constructors, so they come back as null, 0 or false rather than the defaults set below.
   */
  public transient Bitmap mTB; 
  public transient ImageView mIcon;
  public transient int mFileClass;
  public transient View mView;
  public transient boolean mFilePreView;
  /**
   * Not transient, so the last list position travels with a serialized node; -1 means no row has
   * shown the node yet, and FileUploadArrayAdapter.getView overwrites it.
   */
  public int mPosition;
  public transient boolean isCacheItem;
  public transient boolean fileinCache;
  public transient String thumbNailKey;
  public boolean isFavorite;
  
  public transient boolean offlineUINode;
  public transient FileNode parentUINode;
  public int mPageIndex;
  public transient OfflineStatus offlineStatus;
  public transient int offlineListId;
  public transient FileNode parentNode;
  public transient int totalFiles;
  public transient long totalSize;
  public transient long downloadSize;
  public transient long currentSize;
  public transient int totalUpdatedFiles;
  public transient int totalDownloadFiles;
  
  /**
   * Reset to null by the default and JSON constructors; only the copy constructor carries it over.
   */
  String localMD5;
  
  public boolean isIsFolder() {
	return IsFolder;
  }

  public void setIsFolder(boolean isFolder) {
	IsFolder = isFolder;
  }

  public String getKey() {
	return Key;
  }

  public void setKey(String key) {
	Key = key;
  }

  public String getLastModified() {
	return LastModified;
  }

  public void setLastModified(String lastModified) {
	LastModified = lastModified;
  }

  public String getETag() {
	return ETag;
  }

  public void setETag(String eTag) {
	ETag = eTag;
  }

  public long getSize() {
	return Size;
  }

  public void setSize(long size) {
	Size = size;
  }

  public String getIconClass() {
	return IconClass;
  }

  public void setIconClass(String iconClass) {
	IconClass = iconClass;
  }

  public String getContext() {
	return Context;
  }

  public void setContext(String context) {
	Context = context;
  }

  public long getVersion() {
	return Version;
  }

  public void setVersion(long version) {
	Version = version;
  }

  public char getLastOp() {
	return LastOp;
  }

  public void setLastOp(char lastOp) {
	LastOp = lastOp;
  }

  public String getOrigKey() {
	return OrigKey;
  }

  public void setOrigKey(String origKey) {
	OrigKey = origKey;
  }

  public int getAttribute() {
	return Attribute;
  }

  public void setAttribute(int attribute) {
	Attribute = attribute;
  }

  public String getEDTTag() {
	return EDTTag;
  }

  public void setEDTTag(String eDTTag) {
	EDTTag = eDTTag;
  }

  public int getAccessControl() {
	return AccessControl;
  }

  public void setAccessControl(int accessControl) {
	AccessControl = accessControl;
  }

  public String getSPID() {
	return SPID;
  }

  public void setSPID(String sPID) {
	SPID = sPID;
  }

  public String getSPVendorData() {
	return SPVendorData;
  }

  public void setSPVendorData(String sPVendorData) {
	SPVendorData = sPVendorData;
  }

  public String getLocalMD5() {
	return localMD5;
  }

  public void setLocalMD5(String localMD5) {
	this.localMD5 = localMD5;
  }

  /**
   * Sets the defaults the JSON constructor repeats: position -1, page index 1, LastOp 'u',
   * ATTR_NORMAL, read plus write access, and empty EDTTag, alias and provider strings. Key,
   * LastModified, ETag, IconClass, Context and OrigKey stay null and Size stays 0.
   */
  public FileNode()
  {
	  mTB = null;
	  mIcon = null;
	  mFileClass = 0;
	  mView = null;
	  mPosition = -1;
	  isCacheItem = false;
	  fileinCache = false;
	  thumbNailKey = null;
	  mFilePreView = false;
	  cloudFullPath = null;
	  cloudParentFolder = null;
	  isFavorite = false;
	  parentUINode = null;
	  offlineUINode = false;
	  parentNode = null;
	  localMD5 = null;
	  
	  totalFiles = 0;
	  totalUpdatedFiles = 0;
	  totalDownloadFiles = 0;
	  
	  totalSize = 0;
	  downloadSize = 0;
	  currentSize = 0;
	  
	  offlineListId = 0;
	  IsDirty = false;
	  Version = 0;
	  LastOp = 'u';
	  Attribute = ATTR_NORMAL;
	  EDTTag = "";
	  AccessControl = ACE_READ | ACE_WRITE;
	  ResId = 0;
	  mPageIndex = 1;
	  AliasLocation = "";
	  HasAliasLocation = false;
	  SPID = "";
	  SPVendorData = "";
  }
  
  /**
   * Copies the server metadata and most UI and progress state from prev, but leaves thumbNailKey,
   * mFilePreView, offlineUINode, parentNode, ResId, mPageIndex and IsDirty at their defaults and
   * resets both alias fields. Object fields such as mTB, mIcon, mView, offlineStatus and
   * parentUINode are assigned by reference, so both nodes then point to the same bitmap, views and
   * status object.
   */
  public FileNode(FileNode prev)
  {
	  mTB = null;
	  mIcon = null;
	  mFileClass = 0;
	  mView = null;
	  mPosition = -1;
	  isCacheItem = false;
	  fileinCache = false;
	  thumbNailKey = null;
	  mFilePreView = false;
	  cloudFullPath = null;
	  cloudParentFolder = null;
	  isFavorite = false;
	  parentUINode = null;
	  offlineUINode = false;
	  parentNode = null;
	  localMD5 = null;
	  
	  totalFiles = 0;
	  totalUpdatedFiles = 0;
	  totalDownloadFiles = 0;
	  
	  totalSize = 0;
	  downloadSize = 0;
	  currentSize = 0;
	  
	  offlineListId = 0;
	  IsDirty = false;
	  ResId = 0;
	  mPageIndex = 1;
	  IsFolder = prev.IsFolder;
	  Key = prev.Key;      
	  LastModified = prev.LastModified;
	  ETag = prev.ETag;
	  Size = prev.Size;
	  IconClass = prev.IconClass;      
	  Context = prev.Context;         
	  Version = prev.Version;         
	  LastOp = prev.LastOp; 
	  OrigKey = prev.OrigKey;         
	  Attribute = prev.Attribute; 
	  EDTTag = prev.EDTTag;         
	  AccessControl = prev.AccessControl;     
	  AliasLocation = "";
	  HasAliasLocation = false;
	  SPID = prev.SPID;            
	  SPVendorData = prev.SPVendorData;    
	  mTB = prev.mTB;
	  mIcon = prev.mIcon;
	  mFileClass = prev.mFileClass;
	  mView = prev.mView;
	  mPosition = prev.mPosition;
	  isCacheItem = prev.isCacheItem;
	  fileinCache = prev.fileinCache;
	  cloudFullPath = prev.cloudFullPath;
	  cloudParentFolder = prev.cloudParentFolder;
	  isFavorite = prev.isFavorite;
	  offlineListId = prev.offlineListId;
	  offlineStatus = prev.offlineStatus;
	  totalFiles = prev.totalFiles;
	  totalUpdatedFiles = prev.totalUpdatedFiles;
	  totalDownloadFiles = prev.totalDownloadFiles;
	  totalSize = prev.totalSize;
	  downloadSize = prev.downloadSize;
	  currentSize = prev.currentSize;
	  parentUINode = prev.parentUINode;
	  localMD5 = prev.localMD5;
  }
  
  /**
   * Builds a node from a server JSON object. A key that is absent, or whose value cannot be read
   * as the expected type, leaves its field at the default because the JSONException is caught and
   * ignored, so a node whose JSON lacks Key or OrigKey keeps those null.
   */
  public FileNode(JSONObject JsonObj)
  {
	String name;
	mTB = null;
	mIcon = null;
	mFileClass = 0;
	mView = null;
	mPosition = -1;
	isCacheItem = false;
	fileinCache = false;
	thumbNailKey = null;
	mFilePreView = false;
	cloudFullPath = null;
	cloudParentFolder = null;
	isFavorite = false;
	parentUINode = null;
	offlineUINode = false;
	parentNode = null;
	localMD5 = null;
	
	totalFiles = 0;
	totalUpdatedFiles = 0;
	totalDownloadFiles = 0;
	totalSize = 0;
	downloadSize = 0;
	currentSize = 0;
	
	IsDirty = false;
	Version = 0;
    LastOp = 'u';
    Attribute = ATTR_NORMAL;
    EDTTag = "";
    AccessControl = ACE_READ | ACE_WRITE;
    ResId = 0;
    mPageIndex = 1;
    AliasLocation = "";
	HasAliasLocation = false;
    SPID = "";
	SPVendorData = "";
    offlineListId = 0;
    
    // Each block below follows one pattern: test for the key, read it with the typed getter, and
    // on a type error keep the value already set.
    name = "IsFolder";
    if(JsonObj.has(name))
    {
    	try 
    	{
			IsFolder = JsonObj.getBoolean(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "Key";
    if(JsonObj.has(name))
    {
    	try {
			Key = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "LastModified";
    if(JsonObj.has(name))
    {
    	try {
			LastModified = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "ETag";
    if(JsonObj.has(name))
    {
    	try {
			ETag = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "Size";
    if(JsonObj.has(name))
    {
    	try {
			Size = JsonObj.getLong(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "IconClass";
    if(JsonObj.has(name))
    {
    	try {
			IconClass = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "Context";
    if(JsonObj.has(name))
    {
    	try {
			Context = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "Version";
    if(JsonObj.has(name))
    {
    	try {
			Version = JsonObj.getLong(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "LastOp";
    if(JsonObj.has(name))
    {
    	try {
    		String LastOpStr = JsonObj.getString(name);
    		// An empty string keeps the default 'u'; otherwise only the first character is stored,
    		// so "update" would become 'u'.
    		if(LastOpStr != null && LastOpStr.length() > 0)
    			LastOp = LastOpStr.charAt(0);
		} 
    	catch (JSONException e) {
    	}
    }    
    
    name = "OrigKey";
    if(JsonObj.has(name))
    {
    	try {
    		OrigKey = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "Attribute";
    if(JsonObj.has(name))
    {
    	try {
    		Attribute = JsonObj.getInt(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "EDTTag";
    if(JsonObj.has(name))
    {
    	try {
    		EDTTag = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "AccessControl";    
    if(JsonObj.has(name))
    {
    	try {
    		AccessControl = JsonObj.getInt(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "SPID";
    if(JsonObj.has(name))
    {
    	try {
    		SPID = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "SPVendorData";
    if(JsonObj.has(name))
    {
    	try {
    		SPVendorData = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
    
    name = "AliasLocation";
    if(JsonObj.has(name))
    {
    	try {
    		AliasLocation = JsonObj.getString(name);
		} 
    	catch (JSONException e) {
    	}
    }
  }
  
  /**
   * Gives the label list rows display: "null" when Key is unset, "empty" for an empty key, and the
   * key itself otherwise. One fixed key, matched ignoring case, is shown as Context when Context
   * is non-empty, or else as the fixed text below.
   */
  @Override 
  public String toString()
  {
	  if(Key == null)
		  return "null";
	  if(Key.length() == 0)
		  return "empty";  
	  if(Key.equalsIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))
		  if(Context != null && Context.length() > 0)
			  return Context;
		  else
			  return "Files shared with me";
	  
	  return Key;  
  }
  
  
  /**
   * Returns a negative value when this node should be listed before n. A folder and a file are
   * ordered by kind alone; two of the same kind fall through to MainActivity.SortMode, read at
   * call time, so changing it between sorts changes the order.
   */
  @Override
	public int compareTo(FileNode n) {
	    /*
	    folders come before files. 
	    within the same kind, sort by last modified time when SortMode is 2,
	    otherwise by key.
		*/
		
		if(IsFolder && !n.IsFolder)
			return -1;
		else if(!IsFolder && n.IsFolder)
			return 1;
		else if(MainActivity.SortMode == 2)
		{
			//sort by time, the latest file on the top.
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			// d1 is n's time and d2 is this node's; a null, empty or unparseable LastModified
			// stays 0, so in time mode such entries sort below any with a later parsed time.
			long d1 = 0;
			try {
				if(n.LastModified != null && n.LastModified != "")
				{
					Date t1 = formatter.parse(n.LastModified);
					d1 = t1.getTime();
				}
			} catch (Exception e) {
				Log.i("compare", "Exception " + e.getMessage() + "," + LastModified);
			}
			
			long d2 = 0;
			try {
				if(this.LastModified != null && this.LastModified != "")
				{
					Date t1 = formatter.parse(this.LastModified);
					d2 = t1.getTime();
				}
			} catch (Exception e) {
				Log.i("compare", "Exception " + e.getMessage() + "," + LastModified);
			}
			
			// The usual order is inverted so newer entries come first: with this node at 2000 ms
			// and n at 1000 ms, d1 < d2 and the result is -1.
			if (d1 == d2)
				return 0;
			else if(d1 < d2)
				return -1;
			else
				return 1;
			
			
		}
		else
		{
			// Key order is case-sensitive String.compareTo, so "B" sorts before "a"; both keys
			// must be non-null on this path.
			return this.Key.compareTo(n.Key);
		}
		
		
	}
  
  /**
   * Set false by all three constructors; nothing else in this class reads or writes it.
   */
  boolean IsDirty;
}
