/*
 * Adapter for the ShareAcls list. Each row shows an entry's text, its expiration and read mode, a
 * delete button that calls back to mParent, and a round avatar with the email's first letter.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

public class ShareAclArrayAdapter extends ArrayAdapter<PeerShareAcl>{

	/**
	 * The delete click calls DeleteShareAcl on this, so it has to be set before rows are clicked.
	 */
	public ShareAcls mParent = null;
	
	public ShareAclArrayAdapter(Context context) {
		// The base class fills R.id.shareemail with each item's toString.
		super(context, R.layout.shareacl, R.id.shareemail);		
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = super.getView(position, convertView, parent);
		 final PeerShareAcl acl = getItem(position);
		 TextView sharePath = (TextView) v.findViewById(R.id.sharepath);
		 // Any mCanWrite other than "false", in any letter case, shows as ReadWrite.
		 if (acl.mCanWrite.compareToIgnoreCase("false") == 0)
		   sharePath.setText("Expired in:" + acl.mExpiration + "     ReadOnly");
		 else
		   sharePath.setText("Expired in:" + acl.mExpiration + "     ReadWrite");
		 
		 try
		 {
			 ImageButton deleteBtn = (ImageButton) v.findViewById(R.id.delete);
			 // The listener is replaced on every call, so a recycled row deletes the item it now
			 // shows.
			 deleteBtn.setOnClickListener(new View.OnClickListener() {
                 @Override
                 public void onClick(View v) {
               	    mParent.DeleteShareAcl(acl);
                 }
             });	
		 }
		 catch (Exception ex) {}
		 ColorGenerator generator = ColorGenerator.MATERIAL;
		 // The color is keyed on the email, so the same email gets the same color wherever it
		 // appears.
		 int color = generator.getColor(acl.mUserEmail);
         TextDrawable.IBuilder builder = TextDrawable.builder()
		       	    .beginConfig()
		       	    .withBorder(0)
		       	    .endConfig()
		       	     .round();
         String FirstChar = acl.mUserEmail.substring(0, 1);
         TextDrawable nameClip = builder.build(FirstChar.toUpperCase(), color);	           

         ImageView image = (ImageView) v.findViewById(R.id.fileIcon);
         if (image != null)
        	image.setImageDrawable(nameClip);
		 return v;
	}
	
}
