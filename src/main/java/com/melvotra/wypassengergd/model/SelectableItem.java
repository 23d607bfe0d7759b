/*
 * Holds a fixed title and a checked flag that starts false and changes only through setChecked.
 */
package com.melvotra.wypassengergd.model;

public class SelectableItem {
	
	private String title;
	private boolean checked;
	
	public SelectableItem(String title) {
		this.title = title;
		this.checked = false;
	}

	public String getTitle() {
		return title;
	}
	
	public void setChecked(boolean checked) {
		this.checked = checked;
	}

	public boolean isChecked() {
		return checked;
	}

}
