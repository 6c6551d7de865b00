package com.dalrator.bean;

/**
 * A WeChat sign-in's tokens.
 */
public class OAuth2 {
	public String accessToken;
	public String refreshToken;
	public String openId;
}
