package com.dalrator.bean;

import java.io.Serializable;

/**
 * A UCON remote or center as the backend keeps it: a remote instance.
 */
public class UCON implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name;
	public String rsn;
	public String pdsn;
	public String remotePdsn;
	public String version;
	public String ipAddress;
	public String macAddress;
	public String mobileId;
	public String userId;
	public String userName;
	public int remoteInstanceType;
	public int remoteInstanceStatus;
	public int style;
}
