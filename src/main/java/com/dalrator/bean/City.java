package com.dalrator.bean;

/**
 * A city whose set-top boxes have IR codes; code is the city code the remote indexes are listed by.
 */
public class City {
	public String code;
	public String cityName;
	public String pingYinName;
}
