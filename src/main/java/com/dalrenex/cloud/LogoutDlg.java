/*
 * Builds its view in code with no layout resource: a centred column with an indeterminate spinner
 * above a fixed caption. It has no buttons or state, so nothing on it needs handling before the
 * login view takes over.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * The "@logout2login" page, shown only while signing out until the login view replaces the screen.
 */
public class LogoutDlg extends Fragment {
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context c = inflater.getContext();
		LinearLayout view = new LinearLayout(c);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setGravity(Gravity.CENTER);
		view.addView(new ProgressBar(c));
		TextView text = new TextView(c);
		text.setText("Signing out...");
		view.addView(text);
		return view;
	}
}
