/*
 * Plain holder of text fields for one entry: title, description, picture URL, price, tag, link URL
 * and unit. Each field is read and written through a getter and setter, with no checks or
 * conversion.
 */
package com.melvotra.wypassengergd.model;

public class UserInfo {

	private String title;

	private String description;

	private String picUrl;

	/**
	 * price is stored as a String exactly as given; this class does no numeric parsing or
	 * validation.
	 */
	private String price;
	
	private String tag;
	
	private String url;
	
	private String unit;

	public String getUnit() {
		return unit;
	}

	public void setUnit(String unit) {
		this.unit = unit;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public String getPrice() {
		return price;
	}

	public void setPrice(String price) {
		this.price = price;
	}
	

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}
	
}
