package com.dalrator.bean.jnibean;

/**
 * The bytes that the native decoder gives a BLE central to write to a peripheral for one key or
 * for the connection acknowledgement.
 */
public class JNIBCCommands {
	public byte[] commands;
}
