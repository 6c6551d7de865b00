package com.dalrator.bean;

/**
 * The IR code of a configured remote: its binary is "ykir_" + protocol + "_" + remote.
 */
public class RemoteInfo {
	private String protocol;
	private String remote;

	public String getProtocol() {
		return protocol;
	}

	public String getRemote() {
		return remote;
	}
}
