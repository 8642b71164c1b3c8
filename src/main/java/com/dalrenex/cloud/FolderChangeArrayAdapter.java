/*
 * Fills each row of a file-change list. ArrayAdapter puts the item's toString, the last segment of
 * its resolved file name, into R.id.localname. getView then sets the full path, action, user
 * email, time and abbreviation. It also adds a round badge showing the abbreviation in upper case
 * on a color picked from the user's email.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class FolderChangeArrayAdapter extends ArrayAdapter<GladFileChange> {
	public AttachedFolders mParent = null;
		
	public FolderChangeArrayAdapter(Context context) {
		super(context, R.layout.folderchange, R.id.localname);
	}
	
	@Override  
	public View getView(int position, View convertView, ViewGroup parent) {
		// The base class inflates or reuses the row, so the lookups below only change text and
		// images.
		View v = super.getView(position, convertView, parent);
		GladFileChange change = getItem(position);

		TextView fullPath = (TextView) v.findViewById(R.id.fullpath);
		fullPath.setText(change.mResolvedFileName);
		
		TextView action = (TextView) v.findViewById(R.id.faction);
		action.setText(change.mAction);
		
		TextView fuser = (TextView) v.findViewById(R.id.fuser);
		fuser.setText(change.mUserEmail);
		
		TextView ftime = (TextView) v.findViewById(R.id.ftime);
		ftime.setText(change.mTime);
		
		TextView aname = (TextView) v.findViewById(R.id.abbrevname);
		aname.setText(change.mAbbrevName);
		
		ColorGenerator generator = ColorGenerator.MATERIAL;		
		int color = generator.getColor(change.mUserEmail);		
		
		TextDrawable.IBuilder builder = TextDrawable.builder().beginConfig().withBorder(0).endConfig().round();

		// mAbbrevName stays null when the JSON has no AbbrevName; the badge is then blank.
		TextDrawable nameClip = builder.build(change.mAbbrevName != null ? change.mAbbrevName.toUpperCase() : "", color);
		ImageView image = (ImageView) v.findViewById(R.id.contact_clip);
		image.setImageDrawable(nameClip);

		return v;
	}
}
