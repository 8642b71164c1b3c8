/*
 * Adapts a list of FileNode items into rows of the offline items dialog, showing the node's key
 * and cloud path, a type icon, a count badge and a sync progress bar. The base ArrayAdapter
 * inflates the offlinesingle row and fills its localname text; getView then decorates that row
 * from the node's sync fields. Each row's delete button carries its node in the tag, and a click
 * clears the node's offline flag through GladFileMgr and removes it from the parent dialog's list
 * adapter. mParent must be set before a delete click, since the handler reads it without a null
 * check.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalrenex.client.OfflineStatus;

public class OfflineItemArrayAdapter extends ArrayAdapter<FileNode> {
	
	/**
	 * Gives the delete handler access to the sync state, the alert and the list adapter it removes
	 * from.
	 */
	public OfflineItemsDlgFragment mParent = null;
	
	public OfflineItemArrayAdapter(Context context) {
		super(context, R.layout.offlinesingle, R.id.localname);
		
	}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);  
		FileNode fn = this.getItem(position);
		
		TextView fileAttr = (TextView) v.findViewById(R.id.folderpath);
		ImageView icon = (ImageView) v.findViewById(R.id.fileIcon);
		TextView folderPath = (TextView) v.findViewById(R.id.folderpath);
		
		ProgressBar progressSync = (ProgressBar) v.findViewById(R.id.progressBarSync);
		
		// local file display.
		fileAttr.setText(fn.OrigKey);
		folderPath.setText(fn.cloudFullPath);
		
		// Badge
		BadgeView badge;
		// The badge is created once per icon view and kept in its tag, so recycled rows reuse it;
		// hiding it first clears any count left from a previous row.
		if (icon.getTag() != null)
		{
			badge = (BadgeView)icon.getTag();
		}
		else
		{
			badge = new BadgeView(getContext(), icon);
			icon.setTag(badge);
		}
		badge.hide();
		badge.smallFont = true;
			
		// File Type
		int iconResourceId;
		// Folders pick an icon by attribute, falling back to folder2 for other attributes; files
		// take their icon from the suffix of Key.
		if(fn.IsFolder)
		{
			iconResourceId = R.drawable.folder2;
		
			if(fn.Attribute == FileNode.ATTR_LOCAL)
				iconResourceId = R.drawable.pcfolder;
			else if(fn.Attribute == FileNode.ATTR_PEERSHARE)
				iconResourceId = R.drawable.sharefolder;
			else if(fn.Attribute == FileNode.ATTR_SHARE)
				iconResourceId = R.drawable.teamfolder;
			else if(fn.Attribute == FileNode.ATTR_PEERSHAREROOT)
				iconResourceId = R.drawable.sharerootfolder;
			else if(fn.Attribute == FileNode.ATTR_VERSIONED)
				iconResourceId = R.drawable.folderver;
			else if(fn.Attribute == FileNode.ATTR_ATTACHED)
				iconResourceId = R.drawable.folderatta;
		}
		else
		{
			iconResourceId = SuffixMap.staticMap.GetFileClass(fn.Key);
		}
		
		// Up-to-date nodes get the in-sync variant of their icon and no badge or progress changes.
		if (fn.offlineStatus == OfflineStatus.OfflineUptoDate){
			iconResourceId = SuffixMap.staticMap.GetFileClass_Online_And_InSync(iconResourceId);
			icon.setImageResource(iconResourceId);	
		} else {
			icon.setImageResource(iconResourceId);
			if (fn.IsFolder){
				// The badge shows the files still to fetch, e.g. 7 updated and 3 downloaded shows
				// 4; with no surplus it is hidden.
				if (fn.totalUpdatedFiles > fn.totalDownloadFiles)
				{
					badge.setText("" + (fn.totalUpdatedFiles - fn.totalDownloadFiles));
					badge.show();
				}
				else{
					badge.hide();
				}
				
				// Folder progress counts downloaded plus current bytes against the total and is
				// shown only when that sum is positive and not above the total, e.g. 300 plus 200
				// of 1000 gives 50.
				if (fn.downloadSize + fn.currentSize > 0 && fn.totalSize > 0 && (fn.downloadSize + fn.currentSize) <= fn.totalSize && fn.offlineStatus != OfflineStatus.OfflineUptoDate){
					progressSync.setVisibility(View.VISIBLE);
					long percertage = (100 * (fn.downloadSize + fn.currentSize)) / fn.totalSize;
					
					progressSync.setProgress((int)percertage);
				} else {
					progressSync.setVisibility(View.INVISIBLE);
				}				
				
			} else {
				// A file with nothing transferred yet hides the bar; when the total size is 0 the
				// bar is shown but its progress is left unchanged.
				if (fn.offlineStatus == OfflineStatus.OfflineUptoDate || fn.currentSize == 0){
					progressSync.setVisibility(View.INVISIBLE);
				} else {
					progressSync.setVisibility(View.VISIBLE);
					if (fn.totalSize > 0 ){
						// The operands are already long when multiplied by 100, so large
						// sizes cannot overflow, e.g. 1500 of 6000 gives 25. The result is capped
						// at 100.
						long percentage = (100 * fn.currentSize) / fn.totalSize;
						if (percentage > 100)
							percentage = 100;
						progressSync.setProgress((int)percentage);
					}
				}
			}
			if (fn.offlineStatus == OfflineStatus.OfflineUptoDate)
				progressSync.setVisibility(View.INVISIBLE);
		}

		
		// local file context menu.
		ImageButton deleteBtn = (ImageButton)v.findViewById(R.id.delete);
		
		if (deleteBtn != null) {
			// The node is read back from the tag at click time, so a recycled button always
			// deletes the node it was last bound to.
			deleteBtn.setTag(fn);
			// Only nodes marked as offline UI nodes can be deleted from this list.
			if (fn.offlineUINode)
				deleteBtn.setVisibility(View.VISIBLE);
			else
				deleteBtn.setVisibility(View.INVISIBLE);
		}
		
		try{
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					
					// Deletion is refused while a sync runs, and the parent shows its alert
					// instead.
					if (mParent.SyncInProgress){
						mParent.alertSyncInProgress();
						return;
					}
					
					ImageButton button = (ImageButton)v;
					if (button != null){
						FileNode fnDelete = (FileNode)button.getTag();
						if (fnDelete != null){
							// Update local file
							if (GladFileMgr.GFMUpdateItemOfflineFlag(fnDelete.cloudFullPath, 0, true)){
								// update the ui
								mParent.m_listAdapter.remove(fnDelete);
								// The row is removed from the list only when the offline flag
								// update reports success, so a failed update leaves the list
								// unchanged.
								mParent.m_listAdapter.notifyDataSetChanged();
							}
						}
					}				
					
					
				}	
			});			
		}catch(Exception ee){
			
		}
		
		
        return v;
    }		
}
