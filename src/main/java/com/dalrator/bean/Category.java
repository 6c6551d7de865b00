/*
 * A device category that IR codes are listed by: ID and name.
 */
package com.dalrator.bean;

public class Category {
	public int categoryId;
	public String name;
}
