package com.dalrator.bean;

/**
 * A WeChat user registered at the backend.
 */
public class User {
	public String userId;
	public String userName;
}
