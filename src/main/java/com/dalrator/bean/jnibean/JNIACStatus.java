package com.dalrator.bean.jnibean;

/**
 * The air conditioner state that the native decoder encodes into an IR pattern: power (0 off,
 * 1 on), mode, temperature in degrees Celsius, wind speed and swing, as the decoder numbers them.
 */
public class JNIACStatus {
	public int acPower;
	public int acMode;
	public int acTemp;
	public int acWindSpeed;
	public int acSwing;
}
