/*
 * Plain mutable holder for one listed item's id, title, summary, author, cover URL and two flags.
 * Each field is set and read through its own unchecked setter and getter, so it stays at its Java
 * default (0, null or false) until it is set.
 */
package com.melvotra.wypassengergd.model;

public class ContentItem {

	private long id;

	private String title;

	private String summary;

	private String author;

	private String coverUrl;

	private boolean favorite;
	
	/**
	 * visible and favorite are independent flags; nothing in this class ties them to each other or
	 * to the other fields.
	 */
	private boolean visible;

	
	public void setId(long id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}
		
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isVisible() {
		return visible;
	}
	

	public long getId() {
		return id;
	}

	public void setSummary(String summary) {
		this.summary = summary;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public String getTitle() {
		return title;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public String getSummary() {
		return summary;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}

	public String getAuthor() {
		return author;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public boolean isFavorite() {
		return favorite;
	}
	
}
