/*
 * Turns the current path into a row of pager pages: one for the root and one per slash-separated
 * segment, so the user can page back through the ancestors. currentDir drives everything. getCount
 * and getPageTitle derive from it, getItem builds each page's fragment from its path prefix, and
 * getItemPosition keeps ancestor pages while the others are rebuilt after notifyDataSetChanged.
 * Directory pages are tracked by position in mPageReferenceMap, which getItem fills and
 * destroyItem clears, so RefreshCurrentFrame can reach the deepest page. saveState and
 * restoreState carry currentDir across recreation.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

	/**
	 * Path of the deepest page, with segments joined by "/"; null and "" both leave only the root
	 * page.
	 */
	String currentDir = null;
	
	/**
	 * Only DirListFragment pages, keyed by pager position; other page types never appear here.
	 */
	private Map<Integer, DirListFragment> mPageReferenceMap = new HashMap<Integer, DirListFragment>();

	/**
	 * The object the pager last passed to setPrimaryItem, read by RefreshPrimaryItem.
	 */
	Object PrimaryItem = null;
	
	public SectionsPagerAdapter(FragmentManager fm) {
		super(fm);
	}

	public String getCurrentDir() {
		return currentDir;
	}

	/**
	 * Notifies first so the pager re-queries the count and positions, then sends the deepest
	 * page's title to the activity; e.g. "a/b" gives position 2 and title "b".
	 */
	public void setCurrentDir(String currentDir) {
		this.currentDir = currentDir;
		this.notifyDataSetChanged();
		int pos = getCurrentPosition(currentDir);
		String s = (String)getPageTitle(pos);
			
		MainActivity.mThisActivity.setPageTitle(s);
	}
	
	/**
	 * Same steps as setCurrentDir, except that the title is computed before notifyDataSetChanged.
	 */
	public void setCurrentDirNoRefresh(String currentDir) {
		this.currentDir = currentDir;
		
		int pos = getCurrentPosition(currentDir);
		String s = (String)getPageTitle(pos);
		this.notifyDataSetChanged();
		MainActivity.mThisActivity.setPageTitle(s);
	}
	
	/**
	 * Returns the slash count plus one, which is both the segment count and the deepest page
	 * index: "a/b/c" has 2 slashes and gives 3, "a/" gives 2, and null or "" gives 0 for the root.
	 */
	public static int getCurrentPosition(String currentDir) {
		//currentDir = "a/b/c"
		int pos = 0;
		if (currentDir == null) return 0;
		if (currentDir.length() == 0) return 0;
		for (int i = 0 ; i < currentDir.length() ; i++) {
			if (currentDir.charAt(i) == '/')
				pos++; 
		}
		return pos + 1;
	}
	
	/**
	 * Changes only the field, without notifying the pager or setting a title. "a/b/c" becomes
	 * "a/b", "abc" becomes "", and null or "" becomes null.
	 */
	public void setCurrentDirToParentOf(String mChildDir) {
		if (null == mChildDir) {
			this.currentDir = null;
			return;
		}
		if (mChildDir.length() == 0) {
			this.currentDir = null;
			return;
		}
		int index = mChildDir.lastIndexOf('/');
		if (index < 0) { //e.g. xxx
			this.currentDir = "";
			return;
		}
		//index >= 0
		this.currentDir = mChildDir.substring(0, index);
	}
	 
	/**
	 * Pages whose dir is currentDir or one of its ancestors keep their place. Others get
	 * POSITION_NONE, so the pager rebuilds them. Root pages, with a null or "" dir, report position 0.
	 */
	@Override
	public int getItemPosition(Object object) {
		// A page that is not a DirListFragment fails the cast and falls into the catch, so file
		// and dialog pages always get POSITION_NONE and are rebuilt.
		try {
		  DirListFragment df = (DirListFragment)object;
		  String dfDir = df.getCurrentDir();
		  Log.i("dir", "getItemPosition : " + dfDir);
		  if (dfDir == null) return 0;
		  
		  if (dfDir.length() == 0) return 0;
		  
		  if (this.currentDir != null) {
			  // The "/" suffix keeps similar names apart: with currentDir "a/bx/c", page "a/bx"
			  // stays, but page "a/b" is rebuilt because "a/bx/c" does not start with "a/b/".
			  if (this.currentDir.equals(dfDir) || this.currentDir.startsWith(dfDir + "/"))
					  return POSITION_UNCHANGED;
		  }
		  return POSITION_NONE;
		}
		catch (Exception e) {}
		return POSITION_NONE;
    }
	
	@Override
	public Fragment getItem(int i) {
		Fragment f = null;
		String subDir = null;
		int slashCount = 0;
		Log.i("Aapter", "pos: " + i + "," + this.currentDir);
		// getCount returns 1 for a null currentDir, so this branch only runs with a path. Page i
		// takes the prefix up to its i-th slash once a trailing "/" is ensured: for "a/b/c" and
		// i=2, "a/b/c/" has its second slash at index 3, giving "a/b".
		if (i != 0) {
		  String dir = this.currentDir;
		  if (!(dir.endsWith("/")))
		    dir += "/";

		  for (int j = 0; j < dir.length(); j++)
		  {
		    if (dir.charAt(j) == '/')
		      slashCount++;

		    if (slashCount == i) {
		      subDir = dir.substring(0, j);
		      break;
		    }
		  }
		}
		else
		{
		  subDir = "";
		}
		
		// Checks run in this order and the first match wins, and each marker matches anywhere in
		// the prefix, including an ancestor segment. A "_***" anywhere makes a file page, which
		// gets the whole currentDir rather than its prefix.
		if (-1 != subDir.lastIndexOf("_***"))
          {//it's a file
            // Create fragment
          FileFragment newFragment = new FileFragment();
          Bundle args = new Bundle();
          args.putString("currentDir", subDir);
          newFragment.setArguments(args);
          newFragment.SetFile(this.currentDir);
          f = newFragment;
        
          }
		else if (subDir.contains("@taskman")) 
		  {
			  TaskManagerUI newFragment = new TaskManagerUI();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@attachedfolders")) 
		  {
			  AttachedFolders newFragment = new AttachedFolders();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@offlinemgr")) 
		  {
			  OfflineItemsDlgFragment newFragment = new OfflineItemsDlgFragment();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@addfolder")) 
		  {
			  CreateFolderDlg newFragment = new CreateFolderDlg();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@logout2login")) 
		  {
			  LogoutDlg newFragment = new LogoutDlg();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@addfile")) 
		  {
			  ChoseFileUploadDlg newFragment = new ChoseFileUploadDlg();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@sharedlg")) 
		  {
			  ShareUser newFragment = new ShareUser();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@chosefile")) 
		  {
			  ChoseFileDlg newFragment = new ChoseFileDlg();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-chosefile: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@ShareAcls")) 
		  {
			  ShareAcls newFragment = new ShareAcls();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@webapp")) 
		  {
			  WebApplication newFragment = new WebApplication();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  // Start runs as soon as the fragment is built, before the pager attaches it.
			  newFragment.Start();
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@shareacct")) 
		  {
			  ShareAccount newFragment = new ShareAccount();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else if (subDir.contains("@shareprotect")) 
		  {
			  ShareProtect newFragment = new ShareProtect();
			  Bundle args = new Bundle();
			  args.putString("currentDir", subDir);
			  newFragment.setArguments(args);
			  f = newFragment;
			  Log.i("Aapter", "add-taskman: " + i + "," + this.currentDir + "," + subDir);
		  }
		else
		{
		// Create fragment
		  DirListFragment newFragment = new DirListFragment();
		  Bundle args = new Bundle();
		  args.putString("currentDir", subDir);
		  newFragment.setArguments(args);
		  f = newFragment;
		  // Registering the page lets getFragment and RefreshCurrentFrame find it by position.
		  mPageReferenceMap.put(i, (DirListFragment)f);
		}		
        return f;
	}
	
	/**
	 * Returns null for a position that holds no live directory page.
	 */
	public DirListFragment getFragment(int key)
    {
      DirListFragment fragment = null;
      try {
        fragment = this.mPageReferenceMap.get(Integer.valueOf(key));
      }
      catch (Exception e) {}
      return fragment;
    }
	 
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) 
	{
		 super.destroyItem(container, position, object);
        // Dropping the entry stops getFragment from returning the destroyed page.
        mPageReferenceMap.remove(Integer.valueOf(position));
	}

	@Override
	public int getCount() {
		// one page for the root plus one per path segment
		if (currentDir == null) {
			Log.i("Aapter", "getCount,null: ");
			return 1;
		}
		// e.g. "a/b/c" gives 3, so there are 4 pages: root, "a", "a/b" and "a/b/c".
		int i = getCurrentPosition(this.currentDir);
		Log.i("Aapter", "getCount: " + this.currentDir + "," + i);
		return i + 1;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		//translate position to text
		if (position == 0) {
			// The root title comes from the ProductName setting, with " Drive" appended unless the
			// name already contains "Drive"; without that setting, MainActivity.productName is
			// used.
			SharedPreferences prefs = MainActivity.mThisActivity.getSharedPreferences(    "dalrenex", Context.MODE_PRIVATE);
			String str = "";
			if (prefs == null) {
			} else {
				String prefUsername = prefs.getString("username", "");
				if (prefUsername == null) {
				} else {
					if (prefUsername.length() > 0) {
						String s = " (" + prefUsername + ")";
					}
				}
			}
			GladSettings gs = new GladSettings();
			String ProductName = gs.GetSetting("ProductName");
			gs.Close();
			if (ProductName != null) {
				if(ProductName.contains("Drive")){
					return ProductName + str;
				} else {
					return (ProductName + " Drive" + str);
				}
			}
			return MainActivity.productName + str;
		}
		if (currentDir == null)
			return "";
		// split drops trailing empty strings, so a position above the segment count yields ""; for
		// "a/b/c", position 2 gives "b".
		String[] dirs = currentDir.split("/");
		if (position > dirs.length)
			return "";
		String t = dirs[position - 1];
		// A segment containing "_***" is shown only up to its last "_***", e.g. "report_***x"
		// shows as "report". Segments equal, ignoring case, to one of three fixed identifiers show
		// a fixed title instead, whether or not they carry that suffix.
		int index = t.lastIndexOf("_***");
		if (index == -1) {
			if (t.equalsIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))
				t = "Files shared with me";
			else if (t.equalsIgnoreCase("ACBCC443-8F37-42EE-B2F2-7B9F222E4602"))
				t = "Recent";
			else if (t.equalsIgnoreCase("4A1ADDAD-93CF-4F43-A7F3-D1036A522665"))
				t = "Search Result";
			return t;
		}
		String Title = t.substring(0, index);
		if (Title.equalsIgnoreCase("69A884C0-9F3B-4736-AF57-CCA7C3CDC1B8"))
		{
			Title = "Files shared with me";
		}
		else if (Title.equalsIgnoreCase("ACBCC443-8F37-42EE-B2F2-7B9F222E4602"))
		{
			Title = "Recent";
		}
		else if (Title.equalsIgnoreCase("4A1ADDAD-93CF-4F43-A7F3-D1036A522665"))
		{
			Title = "Search Result";
		}
		return Title;
	}
	
	public Parcelable saveState(){
		// The superclass state is a Bundle, and currentDir is added to it; when the superclass
		// returns null, the path is not saved.
		Bundle state = (Bundle) super.saveState();
		if (state != null){
			state.putString("currentDir", this.currentDir);
		}
		Log.i("Aapter", "saveState: " + this.currentDir);
		return state;
	}
	
	public void restoreState(Parcelable state, ClassLoader loader) {
	    super.restoreState(state, loader);
	    Log.i("Aapter", "restore-1: " + this.currentDir);
	    if (state != null) {
	      Bundle bundle = (Bundle)state;
	      bundle.setClassLoader(loader);
	      this.currentDir = bundle.getString("currentDir");
	      Log.i("Aapter", "restore-2: " + this.currentDir);
	    }
	    // Notifying here makes getCount and the page positions follow the restored path.
	    notifyDataSetChanged();
	}
	
	 @Override
	 public void setPrimaryItem(ViewGroup container, int position, Object object) 
	 {
		 super.setPrimaryItem(container, position, object);
		 this.PrimaryItem = object;
	 }
	 
	 public void RefreshCurrentFrame()
	 {
		 try 
		 {
           String mCurrentDir = getCurrentDir();
           // The deepest page sits at getCurrentPosition; e.g. "a/b" is at position 2.
           int pos = getCurrentPosition(mCurrentDir);
           // The page's own fragment, as the pager shows it; a page that is not a directory page
           // has none, and the refresh is skipped.
           DirListFragment dirFrag = getFragment(pos);
           if (dirFrag != null) 
           {
              try 
              {
           	    // A failure to show the progress view is ignored so that RefreshDir still runs.
           	    dirFrag.setListShown(false);
              }
              catch (Exception exg) {}
           	  dirFrag.RefreshDir();
           }
		 }
		 catch (Exception ex) 
		 {}
	 }
	 
	 /**
	  * Refreshes whichever page the pager last made primary. If that page is not a
	  * DirListFragment, the cast throws and the catch ends the call without a refresh.
	  */
	 public void RefreshPrimaryItem()
	 {
		 if (this.PrimaryItem != null)
		 {
			 try
			 {
				  DirListFragment dirFrag = (DirListFragment)PrimaryItem;
				  if (dirFrag != null) 
				  {
					 try {
					     dirFrag.setListShown(false);
					      }
				     catch (Exception exg) {}
					 dirFrag.RefreshDir();
					}
			 }
			 catch (Exception ex) {
				 
			 }
		 }
	 }
}
