package com.dalrator.bean.jnibean;

/**
 * The lowest and highest temperature, in degrees Celsius, that the native decoder allows in a mode.
 */
public class JNITemperatureRange {
	public int tempMin;
	public int tempMax;
}
