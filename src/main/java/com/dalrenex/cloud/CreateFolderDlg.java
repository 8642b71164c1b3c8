package com.dalrenex.cloud;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

/**
 * The "@addfolder" page: a name field with OK and Cancel, built in code. Both buttons go back to
 * the folder the user came from; OK then creates the folder there.
 */
public class CreateFolderDlg extends Fragment {
	EditText mName;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Context c = inflater.getContext();
		LinearLayout view = new LinearLayout(c);
		view.setOrientation(LinearLayout.VERTICAL);
		view.setPadding(32, 32, 32, 32);

		mName = new EditText(c);
		mName.setHint("Folder name");
		mName.setSingleLine(true);
		view.addView(mName);

		LinearLayout buttons = new LinearLayout(c);
		Button ok = new Button(c);
		ok.setText(R.string.ok);
		buttons.addView(ok);
		Button cancel = new Button(c);
		cancel.setText(R.string.cancel);
		buttons.addView(cancel);
		view.addView(buttons);

		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String name = mName.getText().toString();
				if (name.length() == 0) {
					MainActivity.mThisActivity.msbox("Create Folder", "Name is required");
					return;
				}
				HideKeyboard();
				// RestoreUI first: CreateFolder builds the path from the adapter's current dir.
				MainActivity.mThisActivity.RestoreUI();
				MainActivity.mThisActivity.CreateFolder(name);
			}
		});
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HideKeyboard();
				MainActivity.mThisActivity.RestoreUI();
			}
		});
		return view;
	}

	void HideKeyboard() {
		InputMethodManager imm = (InputMethodManager)mName.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null)
			imm.hideSoftInputFromWindow(mName.getWindowToken(), 0);
	}
}
