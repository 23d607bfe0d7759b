/*
 * Pairs a form field's key, hint and default value with the EditText that later shows it. type
 * starts at 1 in the constructor and can be changed through setType.
 */
package com.melvotra.wypassengergd.model;

import android.widget.EditText;

public class FormField {

	private String key;
	
	private int type;
	private String hint;
	private String defaultValue;
	
	/**
	 * Null until setInputView is called, so getInputView returns null before a view is attached.
	 */
	private EditText inputView;

	public FormField(String key, String hint, String defaultValue) {
		this.key = key;
		this.hint = hint;
		this.defaultValue = defaultValue;
		this.type = 1;
	}

	public int getType() {
		return type;
	}
	
	public void setType(int type) {
		this.type = type;
	}
	
	public void setInputView(EditText inputView) {
		this.inputView = inputView;
	}

	public EditText getInputView() {
		return inputView;
	}

	public String getHint() {
		return hint;
	}

	public String getDefaultValue() {
		return defaultValue;
	}
}
