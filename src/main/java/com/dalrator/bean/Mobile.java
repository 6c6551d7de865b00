package com.dalrator.bean;

/**
 * This phone as the backend knows it. conversationID is its push registration ID.
 */
public class Mobile {
	public String mobileID;
	public int appType;
	public String appVersion;
	public int pushType;
	public String conversationID;
}
