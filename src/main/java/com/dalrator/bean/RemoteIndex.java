package com.dalrator.bean;

/**
 * One IR code candidate for a category and brand (or city): the binary named "ykir_" + protocol +
 * "_" + remote.
 */
public class RemoteIndex {
	public int id;
	public int categoryId;
	public String protocol;
	public String remote;
	public int radioType;
	private int subCate;
	private int bleMode;
	private String bleRemoteIndex;
	private String operatorName;
	private String remoteMap;
	private int priority;

	public int getRadioType() {
		return radioType;
	}

	public int getSubCate() {
		return subCate;
	}

	public int getBleMode() {
		return bleMode;
	}

	public String getBleRemoteIndex() {
		return bleRemoteIndex;
	}

	public String getOperatorName() {
		return operatorName;
	}

	public String getRemoteMap() {
		return remoteMap;
	}

	public int getPriority() {
		return priority;
	}
}
