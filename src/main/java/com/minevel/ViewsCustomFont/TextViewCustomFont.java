package com.minevel.ViewsCustomFont;

import android.content.Context;
import android.widget.TextView;

import com.minevel.Utilities.UtilitiesClass;

/**
 * A TextView whose font is named as in the screen XML.
 */
public class TextViewCustomFont extends TextView {

	public TextViewCustomFont(Context context) {
		super(context);
	}

	public void setCustomText(String text) {
		setText(text);
	}

	public void setTypeface(String name) {
		setTypeface(UtilitiesClass.fontNamed(name));
	}
}
