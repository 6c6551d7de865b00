package com.dalrator.bean;

import java.io.Serializable;

/**
 * A scheduled IR command, named as the backend's JSON names it.
 */
public class Subscription implements Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String device_pdsn;
	private String remote_no;
	private String remote_name;
	private int category_id;
	private String sub_time;
	private String remote_keys;

	public int getId() {
		return id;
	}

	public String getDevice_pdsn() {
		return device_pdsn;
	}

	public String getRemote_no() {
		return remote_no;
	}

	public String getRemote_name() {
		return remote_name;
	}

	public int getCategory_id() {
		return category_id;
	}

	public String getSub_time() {
		return sub_time;
	}

	public String getRemote_keys() {
		return remote_keys;
	}
}
