/*
 * Keeps one configured remote as plain public fields; being Serializable, the whole record can be
 * written and read back with Java serialization.
 */
package com.dalrator.bean;

import java.io.Serializable;

/**
 * An IR remote configured into a UCON.
 */
public class Remote implements Serializable {
	private static final long serialVersionUID = 1L;

	public int remoteId;
	public String name;
	public String pdsn;
	public String remotePdsn;
	public String rsn;
	public String macAddress;
	/**
	 * An Integer rather than an int, so unlike the other number fields it can be null.
	 */
	public Integer categoryId;
	public String categoryName;
	public int brandId;
	public String brandName;
	public String cityCode;
	public String remoteCode;
	public int remoteInstanceId;
	public int remoteIndexId;
	public String remoteIndexName;
	public int remoteNumber;
	public int createType;
	public int subCate;
	public String binaryVersion;
	public int bleTag104;
	public String bleTargetMac;
	public String bleTargetName;
	public int radioType;
}
