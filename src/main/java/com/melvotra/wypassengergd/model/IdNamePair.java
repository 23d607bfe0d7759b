/*
 * Holds a numeric id and a name, both set only in the constructor and read back through getters.
 */
package com.melvotra.wypassengergd.model;

public class IdNamePair {

	private long id;
	
	private String name;
	
	public IdNamePair(long id, String name) {
		this.id = id;
		this.name = name;
	}

	public long getId() {
		return id;
	}
	
	public String getName() {
		return name;
	}
	
	
}
