package com.dalrator.bean;

/**
 * The latest UCON center firmware: WLAN and BLE versions.
 */
public class Version {
	public String devWlanVer;
	public String devBleVer;
}
