/*
 * List adapter that shows FileNode items in the localfolder row layout. The base ArrayAdapter
 * fills R.id.localname with the item's text, and getView adds the folder path from OrigKey, a
 * folder icon and a delete button that passes the node to mParent.DeleteAttachedFolder. Items
 * whose ETag is "DUMMY" get the icon and button hidden.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class LocalFolderArrayAdapter extends  ArrayAdapter<FileNode>
{
	/**
	 * Must be set before a delete button is clicked, since onClick calls it directly.
	 */
	public AttachedFolders mParent = null;
			
	public LocalFolderArrayAdapter(Context context)
	{
		super(context, R.layout.localfolder, R.id.localname);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View row = super.getView(position, convertView, parent);
		final FileNode fn = getItem(position);
		
		TextView fileAttr = (TextView) row.findViewById(R.id.folderpath);
		ImageView icon  = (ImageView) row.findViewById(R.id.fileIcon);
		icon.setImageResource(R.drawable.tint_pcfolder);
		
		fileAttr.setText(fn.OrigKey);
		
		ImageButton deleteBtn = (ImageButton)row.findViewById(R.id.delete);
		// Calling equals on the literal keeps a null ETag from throwing. Both branches set
		// visibility because recycled rows keep the state of their previous item.
		if ("DUMMY".equals(fn.getETag())){
			if (icon != null)
				icon.setVisibility(View.INVISIBLE);
			if (deleteBtn != null)
				deleteBtn.setVisibility(View.INVISIBLE);
		}
		else{
			if (icon != null)
				icon.setVisibility(View.VISIBLE);
			if (deleteBtn != null)
				deleteBtn.setVisibility(View.VISIBLE);
		}
		try {
			// The listener is replaced on every call, so a recycled row deletes the node for its
			// current position, not its old one.
			deleteBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mParent.DeleteAttachedFolder(fn);
				}
			});
		}
		catch(Exception ex){
			
		}
		return row;
	}
}
