package com.dalrator.bean;

/**
 * The text of a WeChat share.
 */
public class WXShareWording {
	public String title;
	public String description;
}
