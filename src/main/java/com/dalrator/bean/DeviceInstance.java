package com.dalrator.bean;

/**
 * A UCON center registered at the backend under its PDSN, with its WLAN and BLE firmware versions.
 */
public class DeviceInstance {
	private String pdsn;
	private String version;
	private String comVersion;

	public String getPdsn() {
		return pdsn;
	}

	public String getVersion() {
		return version;
	}

	public String getComVersion() {
		return comVersion;
	}
}
