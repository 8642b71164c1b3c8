/*
 * Binds FileNode entries to list rows, caching each row's child views in a ViewHolder stored in
 * the row's tag so that recycled rows skip the lookups. For each row, getView picks a folder icon
 * or a file-class icon and splits a trailing parenthesized machine name off local entries. It
 * rewrites UTC timestamps into local time and shows either a cached thumbnail bitmap or a drawable
 * named after the file extension. Alias entries first copy their favorite and cache flags from the
 * node that GladFileMgr finds at cloudFullPath. The star and share icons get click listeners that
 * update the offline flag through GladFileMgr or call MainActivity's share action. Rendering
 * depends on static MainActivity state such as ViewMode, mThisActivity and the device size.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Rows are inflated from MainActivity.ViewRc, and the item's text goes to R.id.filename. The class
 * registers as a click listener, but its own onClick does nothing; row clicks are handled by the
 * per-icon listeners set in getView.
 */
public class DirArrayAdapter extends ArrayAdapter<FileNode> implements View.OnClickListener {
	
    public String mDir = "";
    public boolean mLocal = false;
    /**
     * Context used to build the BadgeView that is attached to each row's icon.
     */
    public Context mContext = null;
    
    public DirArrayAdapter(Context context, String dir) {
        // ArrayAdapter's own getView inflates this layout and writes the item's toString into
        // R.id.filename. getView below overwrites that text with the name after the machine-name
        // part is removed.
        super(context, MainActivity.ViewRc , R.id.filename);
        mDir = dir;
        mContext = context;
    }
    
    @Override
    public void onClick(View v) {
    }

    /**
     * Child views looked up once per inflated row. mPosition holds the position last bound to the
     * row, so ThumbnailTask can tell whether the row now shows a different item.
     */
    private static class ViewHolder {
        public ImageView micon;
        public ImageView mticon;
        public TextView mfileAttr;
        public TextView mFileName;
        public TextView mPCName;
        public int mPosition;
        public ImageView mficon;
        public ImageView mcicon;
        public ImageView msicon;
    }

    /**
     * Walks the suffixes from GB down, starting uLimit at 1024^3 and dividing it by 1024 each
     * step. The first limit that bytes reaches picks the unit. For 1536, the GB and MB limits
     * fail, the 1024 limit passes, and 1536/1024 gives "1.5 KB". Sizes above a gigabyte stay in
     * GB, so five terabytes print as "5120 GB". At 0 or any negative value, no limit is reached
     * (the last limit is 1) and the method returns "0 Bytes".
     */
    public static String FormatBytes(long bytes)
    {
        String[] Suffix = {"GB", "MB", "KB", "Bytes"};
        // 1024^3 is 1073741824, which fits easily in a long, so the double result of Math.pow
        // converts exactly.
        long uLimit = (long)Math.pow(1024, Suffix.length - 1);
        for (int i = 0; i < Suffix.length; i++)
        {
            String suffix = Suffix[i];
            if (bytes >= uLimit)
            {
            	// The "##.##" pattern keeps at most two decimals and drops trailing zeros, so 2048
            	// bytes prints as "2 KB", not "2.00 KB".
            	DecimalFormat df = new DecimalFormat("##.##");
                return String.format("%s %s", df.format((double) bytes / uLimit), suffix);
            }
            uLimit /= 1024;
        }
        return "0 Bytes";
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	ViewHolder holder = null;
    	
        View rowView = convertView;
        final FileNode fn = getItem(position);
        TextView fileAttr;
        ImageView icon;
        ImageView thumbIcon;
        TextView fileName;
        TextView PCName;
        ImageView CachedIcon;
        ImageView FavStarIcon;
        ImageView SharedIcon;
        // Fresh row: let ArrayAdapter inflate it, find the children once, and keep them in the
        // holder. Recycled rows take the else branch and read the same views back from the tag.
        if (rowView == null) {
            rowView = super.getView(position, convertView, parent);
            
            fileAttr  = (TextView) rowView.findViewById(R.id.fileattr);
            icon = (ImageView) rowView.findViewById(R.id.fileIcon);
            thumbIcon = (ImageView) rowView.findViewById(R.id.thumbIcon);
            fileName = (TextView) rowView.findViewById(R.id.filename);
            PCName = (TextView) rowView.findViewById(R.id.textViewPCName);
            CachedIcon = (ImageView) rowView.findViewById(R.id.cachedIcon);
            FavStarIcon = (ImageView) rowView.findViewById(R.id.favIcon);
            SharedIcon = (ImageView) rowView.findViewById(R.id.shareIcon);
           
            holder = new ViewHolder();
            
            holder.mfileAttr = fileAttr;
            holder.micon = icon;
            holder.mticon = thumbIcon;
            holder.mFileName = fileName;
            holder.mPCName = PCName;
            
            holder.mcicon = CachedIcon;
            holder.mficon = FavStarIcon;
            holder.msicon = SharedIcon;      
            
            // Alias entries show the favorite and cache state of the node they point to. The same
            // sync runs in both branches, so a recycled row also picks up the current flags before
            // the icons are drawn.
            if (fn.HasAliasLocation)
            {
            	Log.i("Alias", "" + fn.cloudFullPath);
            	FileNode cloudNode = GladFileMgr.GFMGetFileNode(fn.cloudFullPath);
            	if (cloudNode != null)
            	{
            		fn.isFavorite = cloudNode.isFavorite;
                    fn.isCacheItem = cloudNode.isCacheItem;
            	}
            	else
            		Log.i("Alias", "not found node:" + fn.cloudFullPath);
            }           
            
            // Storing the holder is what lets the else branch below reuse these views when this
            // row is recycled.
            rowView.setTag(holder);            
        }
        else
        {
        	// Any convertView handed back here was built by the branch above, so its tag always
        	// holds a ViewHolder.
        	holder = (ViewHolder)convertView.getTag();
        	fileAttr  = holder.mfileAttr;
            icon = holder.micon;
            thumbIcon = holder.mticon;
            fileName = holder.mFileName;
            PCName = holder.mPCName;
            
            FavStarIcon = holder.mficon;
            CachedIcon = holder.mcicon;            
            SharedIcon = holder.msicon;  
            if (fn.HasAliasLocation)
            {
            	Log.i("Alias", "-:" + fn.cloudFullPath);
            	FileNode cloudNode = GladFileMgr.GFMGetFileNode(fn.cloudFullPath);
            	if (cloudNode != null)
            	{
            		fn.isFavorite = cloudNode.isFavorite;
                    fn.isCacheItem = cloudNode.isCacheItem;
            	}
            	else{
            		Log.i("Alias", "not found node:" + fn.cloudFullPath);
            	}
            }
        }
        BadgeView badge = null;
        // A recycled row may carry a badge shown for its earlier item, so it is hidden before
        // rebinding.
        if ((badge = (BadgeView)icon.getTag()) != null)
        	badge.hide();
                
        // Recorded on every bind so that a pending ThumbnailTask for the row's old position will
        // not draw over the new item.
        holder.mPosition = position;
        
        int index;
        String fnString = fn.toString(); 
        String pcName = "";
        if (fn.Attribute == FileNode.ATTR_LOCAL)
        {
            // PC folders carry the machine name in trailing parentheses
            index = fnString.lastIndexOf("(");
            // Requiring index >= 1 leaves a name that starts with "(" whole. For "Docs(OFFICE)",
            // index is 4, the shown name becomes "Docs" and pcName becomes "(OFFICE)".
            if (index >= 1)
            {
            	pcName = fnString.substring(index);
            	fnString = fnString.substring(0, index);
            }
        }
        
        fileName.setText(fnString);
        PCName.setText(pcName);
                
        int imgsrc;
                
        // Each icon gets one BadgeView, created on its first bind and kept in the icon's tag.
        // Later binds find it there instead of attaching another.
        if (icon.getTag() != null)
        {
        	badge = (BadgeView)icon.getTag();
        }
        else
        {
        	BadgeView badge_new = new BadgeView(this.mContext, icon);

        	icon.setTag(badge_new);
        }
        
        SuffixMap.staticMap.GetIconClassByDifferentState(fn.isCacheItem, false, false, 0);
        // Folders start with the generic icon, which is replaced only when the attribute matches
        // one of the listed kinds; the first match in the chain wins. Folders hide the thumbnail
        // and the size/date line.
        if (fn.IsFolder)
        {
            imgsrc = R.drawable.tint_folder2;
            if (fn.Attribute == FileNode.ATTR_LOCAL)
            {
                imgsrc = R.drawable.tint_pcfolder;
            }
            else if (fn.Attribute == FileNode.ATTR_PEERSHARE)
            {
                imgsrc = R.drawable.tint_sharefolder;
            }
            else if (fn.Attribute == FileNode.ATTR_SHARE)
            {
                imgsrc = R.drawable.tint_teamfolder;
            }
            else if (fn.Attribute == FileNode.ATTR_PEERSHAREROOT)
            {
                imgsrc = R.drawable.tint_sharerootfolder;                
            }
            else if (fn.Attribute == FileNode.ATTR_VERSIONED)
            {
                imgsrc = R.drawable.tint_folderver;                
            }
            else if (fn.Attribute == FileNode.ATTR_ATTACHED)
            {
                imgsrc = R.drawable.tint_cloudfolder;                
            }
            
            thumbIcon.setVisibility(View.GONE);
            fileAttr.setVisibility(View.GONE);
           
            icon.setImageResource(imgsrc);
            // INVISIBLE rather than GONE keeps the star's space in the row, so folder and file
            // rows stay aligned.
            FavStarIcon.setVisibility(View.INVISIBLE);
        }
        else
        {  	
        	// View mode 0 shows the thumbnail image; every other mode hides it and leaves only the
        	// class icon.
        	if (MainActivity.ViewMode == 0)
        	{
        		thumbIcon.setVisibility(View.VISIBLE);
        		
        	}
        	else
        	{        		
        		thumbIcon.setVisibility(View.GONE);
        	}
        	
            fileAttr.setVisibility(View.VISIBLE);
            FavStarIcon.setVisibility(View.VISIBLE);
            SharedIcon.setVisibility(View.VISIBLE);
            
            // The file-class drawable chosen from the key serves as the row icon and as the last
            // fallback for the thumbnail.
            imgsrc = SuffixMap.staticMap.GetFileClass(fn.Key);   
            try{
            	// Convert UTC timestamps to local time for display
            	if (fn.LastModified.contains("Z"))
            	{
            		Log.i("DateTime", "Before:" + fn.LastModified);
            		// The rewritten value is stored back into the node, so later binds of the same
            		// node find no "Z" and skip this step. If parsing fails, the "Z" has already
            		// been removed, so the raw string stays without it and is not retried.
            		fn.LastModified = fn.LastModified.replace("Z", "");
            		// The parse pattern expects a space between the date and the time. A value
            		// with a "T" separator makes parse throw, and the catch below only logs it.
            		SimpleDateFormat SDF = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            		SDF.setTimeZone(TimeZone.getTimeZone("UTC"));
            		
            		Date result = SDF.parse(fn.LastModified); 
            		SimpleDateFormat DEF = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
            		DEF.setTimeZone(TimeZone.getDefault());
            		
            		fn.LastModified = DEF.format(result);
            		
            		Log.i("DateTime", "After:" + fn.LastModified);
            	}
            }
            catch(Exception ex){
            	Log.i("DateTime", "exception:" + ex.getMessage() + "," + fn.LastModified);
            }
            
            // The attribute line joins the formatted size and the date; a 1536-byte file reads
            // "1.5 KB , " followed by the local time string.
            fileAttr.setText(FormatBytes(fn.Size) + " , " + fn.LastModified);
            // Saves the chosen class drawable on the node so that code holding the FileNode can
            // reuse it.
            fn.mFileClass = imgsrc;
            icon.setImageResource(imgsrc);          
            // With a thumbnail key, a bitmap from MainActivity's cache is preferred. When the
            // cache has none, the extension drawable is used, as it is for files with no key.
            if (fn.thumbNailKey != null)
            {
            	Bitmap bitmap = MainActivity.mThisActivity.GetCachedBitmap(fn.thumbNailKey);
            	Bitmap bitmapNew;
            	if (bitmap != null)
            	{
                    // In preview mode, tall bitmaps are cut to their top 256 pixel rows and
                    // center-cropped to fill the view. Otherwise the whole bitmap is fitted inside
                    // the view.
                    if (fn.mFilePreView)
                    {
                    	if (bitmap.getHeight() > 256)
                    	{
                    		bitmapNew = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), 256);
                    	}                        
                    	else
                    	{
                    		bitmapNew = bitmap;
                    	}
                    	thumbIcon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    	thumbIcon.setImageBitmap(bitmapNew);
                    }                       
                    else
                    {
                    	thumbIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    	thumbIcon.setImageBitmap(bitmap);

                    }                      
            	}
                else
                {
                	// Builds a drawable name from the extension plus "_128"; "report.pdf" looks up
                	// "pdf_128". A key with no dot, or whose only dot is its first character,
                	// gives "_128". getIdentifier returns 0 when nothing matches, and the class
                	// icon is then used.
                	thumbIcon.setScaleType(ImageView.ScaleType.CENTER);
                	String imgFile = "";
                	int extPos = fn.Key.lastIndexOf('.');
                    if (extPos > 0)
                    {
                    	imgFile = fn.Key.substring(extPos + 1);
                    }
                    int scaleX3 = 256;
                    
                    if (scaleX3 < MainActivity.DeviceHeight / 3 && scaleX3 < MainActivity.DeviceWidth / 3)
                        imgFile = imgFile + "_128";
                    else imgFile = imgFile + "_128";
                    
                    int resId = 0;
                    if (MainActivity.PACKAGE_NAME != null)
                    	resId = MainActivity.mThisActivity.getResources().getIdentifier(imgFile, "drawable", MainActivity.PACKAGE_NAME); 
                    if (resId == 0)
                    	resId = imgsrc;
                    
                    thumbIcon.setImageResource(resId);
                    
                }
            }
            else
            {
            	// Same extension lookup as above: the name is the extension plus "_128", and the
            	// class icon is used when the resource is missing or PACKAGE_NAME is null.
            	thumbIcon.setScaleType(ImageView.ScaleType.CENTER);
            	String imgFile = "";
            	int extPos = fn.Key.lastIndexOf('.');
                if (extPos > 0)
                {
                	imgFile = fn.Key.substring(extPos + 1);
                }
                int scaleX3 = 256;
                
                if (scaleX3 < MainActivity.DeviceHeight / 3 && scaleX3 < MainActivity.DeviceWidth / 3)
                    imgFile = imgFile + "_128";
                else imgFile = imgFile + "_128";
                
                int resId = 0;
                if (MainActivity.PACKAGE_NAME != null)
                	resId = MainActivity.mThisActivity.getResources().getIdentifier(imgFile, "drawable", MainActivity.PACKAGE_NAME); 
                if (resId == 0)
                	resId = imgsrc;
                
                thumbIcon.setImageResource(resId);
            }
            
            // The scale type and image source change during the bind, so layout is requested again
            // for the thumbnail.
            thumbIcon.requestLayout();
        }
            
        if (MainActivity.mThisActivity.mUploadAction)
        	SharedIcon.setVisibility(View.GONE);

        // Saturation 1 leaves the star's colors as drawn, and saturation 0 renders it in gray. A
        // filter is set on every bind so a recycled star never keeps its old item's look.
        if (fn.isFavorite)
        { 
        	ColorMatrix matrix = new ColorMatrix();
        	matrix.setSaturation(1);
        	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        	FavStarIcon.setColorFilter(filter);
        }
        else
        {
        	ColorMatrix matrix = new ColorMatrix();
        	matrix.setSaturation(0); //Remove colour
        	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
        	FavStarIcon.setColorFilter(filter);
        }
        
        // The anonymous listener below needs a final reference to the star view.
        final ImageView fav = FavStarIcon;
        try{
        	// A new listener is set on each bind, replacing the recycled row's old one, so a click
        	// always acts on the FileNode now shown.
        	FavStarIcon.setOnClickListener(new View.OnClickListener() {
            	
                public void onClick(View v) {                
                	Log.i("Row", "click Fav:" + fn.cloudFullPath);
                	// For an alias, the parent directory of cloudFullPath is passed to
                	// AsyncDir.Dir before the flag changes; "/a/b/c.txt" gives "/a/b". A path with
                	// no "/" skips this call.
                	if (fn.HasAliasLocation)
                	{
                		int index = fn.cloudFullPath.lastIndexOf('/');
                		if (index != -1)
                		{
                			String dir = fn.cloudFullPath.substring(0, index);
                			AsyncDir.Dir(dir);
                		}
                	}
                	
                	if (fn.isFavorite == false)
                	{
                		// The flag value is 1 to mark a favorite and 0 to clear it. The star color
                		// and fn.isFavorite change only when GladFileMgr reports success, so a
                		// failed update leaves both as they were.
                		if (GladFileMgr.GFMUpdateItemOfflineFlag(fn.cloudFullPath, 1, true))
                		{
                			ColorMatrix matrix = new ColorMatrix();
                        	matrix.setSaturation(1);
                        	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        	fav.setColorFilter(filter);
                        	fn.isFavorite = true;
                		}
                	}
                	else
                	{
                		if (GladFileMgr.GFMUpdateItemOfflineFlag(fn.cloudFullPath, 0, true))
                		{
                			ColorMatrix matrix = new ColorMatrix();
                        	matrix.setSaturation(0); //Remove colour
                        	ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
                        	fav.setColorFilter(filter); 
                        	fn.isFavorite = false;
                		}
                	}
               }
            });
        }
        catch(Exception ex)
        {
        }
        
        try{
        	SharedIcon.setOnClickListener(new View.OnClickListener() {
            	
                public void onClick(View v) {                
                	Log.i("Row", "click share:" + fn.cloudFullPath);
                	String Container = "";
                    // The container is the part of cloudFullPath before the last "/":
                    // "/docs/a.txt" gives "/docs". It stays empty when the path has no slash.
                    int index = fn.cloudFullPath.lastIndexOf('/');
                    if (index != -1)
                    	Container = fn.cloudFullPath.substring(0, index);  
                                        
                	MainActivity.mThisActivity.ShareFileFolder(fn.cloudFullPath, fn.IsFolder, Container, fn.Size);
                
				}
            });
        }
        catch(Exception ex)
        {
        }
        
        // Runs after the listener is attached and after any earlier visibility choice, so every
        // row leaves getView with the share icon hidden.
        SharedIcon.setVisibility(View.GONE);
        
        if (fn.fileinCache == false)
        {
        	// INVISIBLE keeps the icon's slot so the row layout does not shift between cached and
        	// uncached files.
        	CachedIcon.setVisibility(View.INVISIBLE);  
        }
        else CachedIcon.setVisibility(View.VISIBLE); // a recycled row may have hidden it
        
        return rowView;
    }   
    
    
    /**
     * Holds the row position and holder captured when the task is made. onPostExecute runs on the
     * UI thread and compares that position with holder.mPosition, which getView rewrites whenever
     * the row is rebound.
     */
    private static class ThumbnailTask extends AsyncTask<FileNode, Integer, Bitmap> {

        private int mPosition;
        private ViewHolder mHolder;

        public ThumbnailTask(int position, ViewHolder holder) {
            mPosition = position;
            mHolder = holder;
        }

        @Override
        protected Bitmap doInBackground(FileNode... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            // Only apply if the row has not been recycled for another item
            if (mHolder.mPosition == mPosition) {
                mHolder.mticon.setScaleType(ImageView.ScaleType.CENTER_CROP);
                mHolder.mticon.setImageBitmap(result);
            }
        }
        
    }    
}
