/*
 * Keeps one scheduled command read-only: its fields are private and have only getters, so the
 * class never sets them and their values must be filled from outside, for example by reflection.
 */
package com.dalrator.bean;

import java.io.Serializable;

/**
 * A scheduled IR command, named as the backend's JSON names it.
 */
public class Subscription implements Serializable {
	/**
	 * A fixed serialVersionUID keeps earlier serialized records readable as long as the fields
	 * stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Int fields left unset hold 0, so an unset value cannot be told from a real 0.
	 */
	private int id;
	private String device_pdsn;
	private String remote_no;
	private String remote_name;
	private int category_id;
	private String sub_time;
	private String remote_keys;
	/** The UCON holding the remote, and the BLE peripheral it drives (radio_type 1). */
	private int remote_instance_id;
	private int radio_type;
	private int ble_tag104;
	private String ble_target_mac;
	private String ble_target_name;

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

	public int getRemote_instance_id() {
		return remote_instance_id;
	}

	public int getRadio_type() {
		return radio_type;
	}

	public int getBle_tag104() {
		return ble_tag104;
	}

	public String getBle_target_mac() {
		return ble_target_mac;
	}

	public String getBle_target_name() {
		return ble_target_name;
	}
}
