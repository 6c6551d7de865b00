package com.dalrator.bean;

/**
 * A WeChat user's profile.
 */
public class WeixinUser {
	public String openId;
	public String nickname;
	public String headImgUrl;
}
