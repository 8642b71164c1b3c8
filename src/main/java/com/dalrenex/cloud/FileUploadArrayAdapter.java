/*
 * Feeds FileNode rows into a list with checkboxes and keeps a list of selected nodes next to the
 * adapter's items. Selection is matched by OrigKey ignoring case, so a different FileNode object
 * with the same OrigKey counts as selected; toggle, add and remove all go through findNode.
 * getView reads that selection to tick the checkbox and tint each file row, and getInfoLine sums
 * folders, files and selections for a summary line.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class FileUploadArrayAdapter extends ArrayAdapter<FileNode> 
{
	/**
	 * Snapshot of counts built by getInfoLine; it does not follow later list changes.
	 */
	public class InfoLine
	{
		public int CountFile;
		public int CountFolder;
		public int CountSelected;
	}
	
	/**
	 * Entries are compared through findNode, so each stored node needs a non-null OrigKey.
	 */
	public ArrayList<FileNode> selectedNodes = new ArrayList<FileNode>();
	
	public String currentDir = null;
	public FileUploadArrayAdapter(Context context) 
	{
	    // ArrayAdapter writes each item's toString, the node's key or label, into R.id.filename of
	    // the row layout.
	    super(context, R.layout.filerowselected, R.id.filename);
	} 
	
	public int totalSelectedNode() {
	    return this.selectedNodes.size();
	}
	
	/**
	 * CountSelected is the size of the selection list, which is kept apart from the items and can
	 * hold nodes not currently shown.
	 */
	public InfoLine getInfoLine()
	{
		int countFolder = 0;
		int countFile = 0;
		int countSelected = totalSelectedNode();
		for(int i = 0;i < getCount();i++)
		{
			FileNode fn = this.getItem(i);
			if(fn.IsFolder)
				countFolder++;
			else
				countFile++;
		}
		
		InfoLine infoLine = new InfoLine();
		infoLine.CountFile = countFile;
		infoLine.CountFolder = countFolder;
		infoLine.CountSelected = countSelected;
		
		return infoLine;
	}
	
	public void toggleSelectedNode(FileNode fn)
	{
		int foundIndex = findNode(fn);
		if(foundIndex >= 0)
			this.selectedNodes.remove(foundIndex);
		else
			this.selectedNodes.add(fn);
	}
	
	/**
	 * Adds only when no node with the same OrigKey is already selected, so repeated calls leave
	 * one entry.
	 */
	public void addSelectedNode(FileNode fn) {
	    int foundIndex = findNode(fn);
	    if(foundIndex < 0)
	    	this.selectedNodes.add(fn);
	}
	
	public void removeSelectedNode(FileNode fn) 
	{
	    int foundIndex = findNode(fn);
	    if(foundIndex >= 0)
	    {
	    	this.selectedNodes.remove(foundIndex);
	    }	    
	}
	
	/**
	 * Linear scan returning the first index whose OrigKey equals fn.OrigKey ignoring case, or -1;
	 * getView runs it for each file row it draws.
	 */
	public int findNode(FileNode fn) 
	{	   	    		
		int foundIndex = -1;
		for(int i = 0;i < this.selectedNodes.size();i++)
		{
			FileNode currentNode = this.selectedNodes.get(i);
			if ( currentNode.OrigKey.equalsIgnoreCase(fn.OrigKey) ) 
			{
				foundIndex = i;
				break;
		    };
		}
	    
		return foundIndex;	    
	}
	 
	 @Override
	 public View getView(int position, View convertView, ViewGroup parent) 
	 {		
	        View v = super.getView(position, convertView, parent);
	        FileNode fn = this.getItem(position);
	        // The tag and the mIcon link tie row view and node together; with a recycled
	        // convertView the same view may later be stored on another node.
	        v.setTag(fn.OrigKey);
	        
	        TextView fileAttr = (TextView) v.findViewById(R.id.fileattr); 	        
	        
	        ImageView fileIcon = (ImageView) v.findViewById(R.id.fileIcon);
	        CheckBox checkBoxSelected = (CheckBox)v.findViewById(R.id.checkBoxSelected);
	        fn.mIcon = fileIcon;
	        if (fn.IsFolder) 
	        {
	        	fileIcon.setImageResource(R.drawable.ic_action_folder_tabs); 
	        	fileAttr.setText("");      
	        	checkBoxSelected.setVisibility(CheckBox.GONE);
	        	// Folders get no checkbox and keep their current background while the view is in
	        	// the selected state.
	        	if(!v.isSelected())
	        		v.setBackgroundResource(R.color.white);
	        } 
	        else 
	        {
	        	int FileClass = SuffixMap.staticMap.GetFileClass(fn.Key);
	        	fileIcon.setImageResource(FileClass);
	        	fn.mFileClass = FileClass;
	        	// A loaded thumbnail replaces the class icon set just above.
	        	if(fn.mTB!=null) {
	        		fileIcon.setImageBitmap(fn.mTB);
	        	}
	            fileAttr.setText(FormatBytes(fn.Size)+" , "+fn.LastModified);
	            
	            //reflect selection state
	            int foundIndex = findNode(fn);
	            checkBoxSelected.setChecked(foundIndex >= 0);
	            checkBoxSelected.setVisibility(CheckBox.VISIBLE);
	            if(foundIndex >= 0)
	            {
	            	v.setBackgroundResource(R.color.selectblue);
	            }
	            else
	            {
	            	v.setBackgroundResource(R.color.white);
	            }
	        }
	        
	        fn.mPosition = position;
	        
	        return v;
	     }	
	
	 /**
	  * Picks the largest unit the value reaches, dividing by 1024 per step, and prints at most two
	  * decimals with trailing zeros dropped: 1536 gives "1.5 KB", 2048 gives "2 KB", 500 gives
	  * "500 Bytes". Zero and negative values reach no unit and give "0 Bytes".
	  */
	 public static String FormatBytes(long bytes) {
	     final String[] units = new String[] { "GB", "MB","KB", "Bytes" };
		String ret = "0 Bytes";
	      // Loop
	      long unit = (long) Math.pow(1024, units.length - 1);
	      for (int i = 0; i < units.length; ++i, unit /= 1024) {
	          final String label = units[i];
	          if (bytes >= unit) {
	              DecimalFormat twod = new DecimalFormat("##.##");
	              ret = (String.format("%s %s", twod.format((double)bytes / unit), label));
	              break;
	          }
	      }
	      return ret;
	  }

}
