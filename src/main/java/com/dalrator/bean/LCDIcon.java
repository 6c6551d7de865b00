package com.dalrator.bean;

/**
 * An icon for a UCON remote's LCD: its number and its 32 bytes of dots (see LCDCodeUtils).
 */
public class LCDIcon {
	private int mIconIndex;
	private byte[] mIconContent;

	public LCDIcon(int iconIndex, byte[] iconContent) {
		mIconIndex = iconIndex;
		mIconContent = iconContent;
	}

	public int getmIconIndex() {
		return mIconIndex;
	}

	public byte[] getmIconContent() {
		return mIconContent;
	}
}
