package com.dalrator.bean;

public class Brand {
	public String name;
	public String nameEn;
	public String pingYinName;
}
