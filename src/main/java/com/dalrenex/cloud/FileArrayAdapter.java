/*
 * Binds FileNode items to list rows, showing a folder or file-type icon and, for files only, a
 * size and modified-date line. getView reuses rows through a holder stored as the view's tag. It
 * records each row's position both in that holder, which GetPosition reads back from a view, and
 * in the node, which also keeps a reference to the row's icon view. FormatBytes builds the size
 * text.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;

public class FileArrayAdapter extends ArrayAdapter<FileNode> {
	
	/**
	 * Child views of one row are cached as the row's tag so that recycled rows skip findViewById.
	 * mPosition is rewritten on every bind.
	 */
	private static class FViewHolder {
		public TextView mfileAttr;
		public ImageView micon;
		public int mPosition;
	}
	
	 /**
	  * Returns -1 for a view without a holder tag, otherwise the position its row was last bound
	  * to.
	  */
	 public static int GetPosition(View convertView)
	 {
		 int Result = -1;
		 FViewHolder vHolder = (FViewHolder)convertView.getTag();
		 if (vHolder == null) // not an expected view
			 return Result;
		 Result = vHolder.mPosition;
		 return Result;
	 }
	 
	 
	 @Override
	 public View getView(final int position, View convertView, ViewGroup parent) {
			
			// The base adapter inflates or reuses the row and fills the filename text from the
			// item, so only the icon and the attribute line are set here. A recycled convertView
			// is expected to carry the holder attached at its first bind.
			final View v = super.getView(position, convertView, parent);
			FileNode fn = getItem(position);
			
			TextView fileAttr = null;
			ImageView icon = null;
			FViewHolder vHolder = null;
			if (convertView == null)
			{
				fileAttr = (TextView) v.findViewById(R.id.fileattr);
				icon = ((ImageView) v.findViewById(R.id.fileIcon));
				vHolder = new FViewHolder();
				vHolder.mfileAttr = fileAttr;
				vHolder.micon = icon;
				v.setTag(vHolder);
			}
			else
			{
				vHolder = (FViewHolder)convertView.getTag();
				fileAttr = vHolder.mfileAttr;
				icon = vHolder.micon;
			}
			
			vHolder.mPosition = position;
			
			fn.mIcon = icon;
			
			if (fn.IsFolder)
			{
				icon.setImageResource(R.drawable.tint_folder2);
				// Known Attribute values swap in a specific folder drawable. Any other value keeps
				// the generic folder icon set just above.
				if (fn.Attribute == 3)
					icon.setImageResource(R.drawable.tint_pcfolder);
				else if (fn.Attribute == 5)
					icon.setImageResource(R.drawable.tint_sharefolder);
				else if (fn.Attribute == 2)
					icon.setImageResource(R.drawable.tint_teamfolder);
				else if (fn.Attribute == 4)
					icon.setImageResource(R.drawable.tint_sharerootfolder);
				else if (fn.Attribute == 6)
					icon.setImageResource(R.drawable.tint_folderver);
				else if (fn.Attribute == 7)
					icon.setImageResource(R.drawable.tint_cloudfolder);
				fileAttr.setText("");
				fileAttr.setVisibility(View.GONE);
			}
			else
	        {
	            int FileClass = SuffixMap.staticMap.GetFileClass(fn.Key);
	            icon.setImageResource(FileClass);
	            fn.mFileClass = FileClass;
	            // A thumbnail bitmap, when present, replaces the file-class icon.
	            if (fn.mTB != null)
	            {
	            	icon.setImageBitmap(fn.mTB);
	            }
	            fileAttr.setText(FormatBytes(fn.Size) + " , " + fn.LastModified);
	            fileAttr.setVisibility(View.VISIBLE);
	        }
		
			fn.mPosition = position;
			
			return v;
	 }
	 
	 public FileArrayAdapter(Context context)
	 {
		super(context, R.layout.filerow, R.id.filename);
	 }
     public FileArrayAdapter(Context context, int resource, int textViewResourceId) {
		super(context, resource, textViewResourceId);
	 }

	

    /**
     * Divides by the largest power of 1024 the value reaches and keeps up to two decimals. For
     * example, 1536 fails the GB and MB limits, meets 1024 and gives "1.5 KB". Values below 1,
     * including 0 and negatives, never meet the final limit of 1 and return "0 Bytes".
     */
    public static String FormatBytes(long bytes)
    {
        String[] Suffix = { "GB", "MB", "KB", "Bytes" };
        String Result = "0 Bytes";
        long limit = (long) Math.pow(1024, Suffix.length - 1);
        for (int i = 0; i < Suffix.length; i++)
        {
            String suffix = Suffix[i];
            if (bytes >= limit)
            {
            	DecimalFormat formatter = new DecimalFormat("##.##"); 
				Result = String.format("%s %s", formatter.format((double)bytes / limit), suffix);
                break;
            }
            limit /= 1024;
        }
        return Result;
    }
	
}
