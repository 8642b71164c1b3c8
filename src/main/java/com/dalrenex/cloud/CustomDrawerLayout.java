/*
 * Adds no behaviour of its own: both constructors pass straight to DrawerLayout, so the class can
 * be named as a layout root.
 */
package com.dalrenex.cloud;

import android.content.Context;
import android.support.v4.widget.DrawerLayout;
import android.util.AttributeSet;

/**
 * The main screen's drawer (root of activity_main).
 */
public class CustomDrawerLayout extends DrawerLayout {

	/**
	 * The layout inflater calls this form when it builds the view from XML.
	 */
	public CustomDrawerLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomDrawerLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
