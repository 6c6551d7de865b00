/*
 * A brand the backend lists, kept as its ID and names.
 */
package com.dalrator.bean;

public class Brand {
	public int id;
	public String name;
	public String nameEn;
	public String pingYinName;
}
