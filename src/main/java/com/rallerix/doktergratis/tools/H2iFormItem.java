package com.rallerix.doktergratis.tools;

import android.widget.ArrayAdapter;

/**
 * Describes a form item used by the form element helpers (formEditTextElement() etc...)
 */
public class H2iFormItem {
    public String tag;
    public String type; //text, button, radio, checkbox...
    public int subType; //inputType, etc...
    public ArrayAdapter<String> spinnerAdapter; //for a spinner items
    public String mask; //mask for some type of entries (date, phone number, etc...)
	public String value;
	/**
	 * Defaults to one line; formEditTextElement's maxLines argument above 1 makes the box
	 * multi-line.
	 */
	public int maxLines = 1;

}
