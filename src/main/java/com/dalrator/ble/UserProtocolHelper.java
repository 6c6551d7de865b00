package com.dalrator.ble;

import java.io.ByteArrayOutputStream;

/**
 * Builds the commands the app sends to a UCON. A command is the payload that BLEService.sendData
 * cuts into fragments (see BLEDataHelper); the UCON acts on it once all fragments are in.
 * <pre>
 * command        : type (1 byte) | fields, in this order; numbers big-endian, n = 1-byte length
 * 1 hello        : n | LCD code (the remote's name, see LCDCodeUtils)
 * 2 WLAN config  : security | channel | n | mobile ID | n | SSID | n | passkey
 * 3 remote bin   : remote number | category | bin length (2) | bin
 * 4 remote bin   : remote number | category | checksum (2) | bin length (2) | bin
 * 5 peripheral   : remote number | category | checksum (2) | MAC flag | MAC (6)
 *   bin          :   | name flag | peripheral name (20) | bin length (2) | bin
 * 6 save         : remote number | origin | category | BLE mode | radio type | 8 setting bytes
 *                :   | 3 icons (32 each) | 3 channels (1 each) | n | LCD code
 * 7 save         : as 6, with 3 channels of 2 bytes each
 * 8 save         : as 7, then checksum (2) of the bin sent before, before n | LCD code
 * </pre>
 * The checksum is BLEDataHelper.buildChecksum over the whole bin, 2 bytes. The UCON answers with
 * a notification (length | type | text, see BLEDataHelper) on the characteristic beside the one
 * written, fff2 for fff1:
 * <pre>
 * hello          : type 0, its version, "V1.4.1"; then it ACKs the last fragment
 * remote bin (3, 4, 5) : type 1, the status as digits; "0" taken, "1" checksum wrong, other
 *                  digits failure; then it ACKs the last fragment
 * save (6, 7, 8) : type 2, the status as in type 1, "1" when the checksum is not the bin's
 * WLAN config    : it ACKs the last fragment, then type 64 progress digits: "0" access point
 *                  found, "2" WLAN joined, then its PDSN ("S..."), then "4" registered; a
 *                  failure is a single "1" (no access point), "3" (WLAN refused) or "5" (not
 *                  registered)
 * </pre>
 */
public class UserProtocolHelper {
	public static final int CMD_HELLO = 1;
	public static final int CMD_WLAN_CONFIG = 2;
	public static final int CMD_REMOTE_BIN = 3;
	public static final int CMD_REMOTE_BIN_CHECKSUM = 4;
	public static final int CMD_BLE_PERIPHERAL_BIN = 5;
	public static final int CMD_SAVE_BIN = 6;
	public static final int CMD_SAVE_BIN_WIDE_CHANNELS = 7;
	public static final int CMD_SAVE_BIN_CHECKSUM = 8;

	public static byte[] buildCmdHello(byte[] lcdCode) {
		ByteArrayOutputStream cmd = start(CMD_HELLO);
		putWithLength(cmd, lcdCode);
		return cmd.toByteArray();
	}

	public static byte[] buildCmdWLANConfig(byte security, byte channel, byte[] mobileId, byte[] ssid, byte[] passkey) {
		ByteArrayOutputStream cmd = start(CMD_WLAN_CONFIG);
		cmd.write(security);
		cmd.write(channel);
		putWithLength(cmd, mobileId);
		putWithLength(cmd, ssid);
		putWithLength(cmd, passkey);
		return cmd.toByteArray();
	}

	public static byte[] buildCmdRemoteBin(byte remoteNumber, byte category, int binLength, byte[] bin) {
		ByteArrayOutputStream cmd = start(CMD_REMOTE_BIN);
		cmd.write(remoteNumber);
		cmd.write(category);
		putBin(cmd, binLength, bin);
		return cmd.toByteArray();
	}

	public static byte[] buildCmdRemoteBin(byte remoteNumber, byte category, byte[] checksum, int binLength, byte[] bin) {
		ByteArrayOutputStream cmd = start(CMD_REMOTE_BIN_CHECKSUM);
		cmd.write(remoteNumber);
		cmd.write(category);
		cmd.write(checksum, 0, 2);
		putBin(cmd, binLength, bin);
		return cmd.toByteArray();
	}

	/**
	 * macFlag 1 says the MAC names the peripheral; nameFlag 1 says the 20-byte name does.
	 */
	public static byte[] buildCmdBLEPeripheralBin(byte remoteNumber, byte category, byte[] checksum, int binLength, byte[] bin,
			int macFlag, byte[] mac, int nameFlag, byte[] peripheralName) {
		ByteArrayOutputStream cmd = start(CMD_BLE_PERIPHERAL_BIN);
		cmd.write(remoteNumber);
		cmd.write(category);
		cmd.write(checksum, 0, 2);
		cmd.write(macFlag);
		cmd.write(mac, 0, 6);
		cmd.write(nameFlag);
		cmd.write(peripheralName, 0, 20);
		putBin(cmd, binLength, bin);
		return cmd.toByteArray();
	}

	public static byte[] buildCmdSaveBin(byte remoteNumber, byte origin, byte category, byte bleMode, byte radioType,
			byte setting0, byte setting1, byte setting2, byte setting3,
			byte setting4, byte setting5, byte setting6, byte setting7,
			byte[] icon0, byte[] icon1, byte[] icon2, byte[] lcdCode, byte channel1, byte channel2, byte channel3) {
		ByteArrayOutputStream cmd = startSave(CMD_SAVE_BIN, remoteNumber, origin, category, bleMode, radioType,
				new byte[] {setting0, setting1, setting2, setting3, setting4, setting5, setting6, setting7}, icon0, icon1, icon2);
		cmd.write(channel1);
		cmd.write(channel2);
		cmd.write(channel3);
		putWithLength(cmd, lcdCode);
		return cmd.toByteArray();
	}

	public static byte[] buildCmdSaveBin(byte remoteNumber, byte origin, byte category, byte bleMode, byte radioType,
			byte setting0, byte setting1, byte setting2, byte setting3,
			byte setting4, byte setting5, byte setting6, byte setting7,
			byte[] icon0, byte[] icon1, byte[] icon2, byte[] lcdCode, int channel1, int channel2, int channel3) {
		ByteArrayOutputStream cmd = startSave(CMD_SAVE_BIN_WIDE_CHANNELS, remoteNumber, origin, category, bleMode, radioType,
				new byte[] {setting0, setting1, setting2, setting3, setting4, setting5, setting6, setting7}, icon0, icon1, icon2);
		putChannels(cmd, channel1, channel2, channel3);
		putWithLength(cmd, lcdCode);
		return cmd.toByteArray();
	}

	public static byte[] buildCmdSaveBin(byte remoteNumber, byte origin, byte category, byte bleMode, byte radioType,
			byte setting0, byte setting1, byte setting2, byte setting3,
			byte setting4, byte setting5, byte setting6, byte setting7,
			byte[] icon0, byte[] icon1, byte[] icon2, byte[] lcdCode, int channel1, int channel2, int channel3, byte[] checksum) {
		ByteArrayOutputStream cmd = startSave(CMD_SAVE_BIN_CHECKSUM, remoteNumber, origin, category, bleMode, radioType,
				new byte[] {setting0, setting1, setting2, setting3, setting4, setting5, setting6, setting7}, icon0, icon1, icon2);
		putChannels(cmd, channel1, channel2, channel3);
		cmd.write(checksum, 0, 2);
		putWithLength(cmd, lcdCode);
		return cmd.toByteArray();
	}

	private static ByteArrayOutputStream start(int type) {
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(type);
		return cmd;
	}

	private static ByteArrayOutputStream startSave(int type, byte remoteNumber, byte origin, byte category, byte bleMode,
			byte radioType, byte[] settings, byte[] icon0, byte[] icon1, byte[] icon2) {
		ByteArrayOutputStream cmd = start(type);
		cmd.write(remoteNumber);
		cmd.write(origin);
		cmd.write(category);
		cmd.write(bleMode);
		cmd.write(radioType);
		cmd.write(settings, 0, settings.length);
		cmd.write(icon0, 0, 32);
		cmd.write(icon1, 0, 32);
		cmd.write(icon2, 0, 32);
		return cmd;
	}

	private static void putWithLength(ByteArrayOutputStream cmd, byte[] field) {
		cmd.write(field.length);
		cmd.write(field, 0, field.length);
	}

	private static void putBin(ByteArrayOutputStream cmd, int binLength, byte[] bin) {
		cmd.write(binLength >> 8);
		cmd.write(binLength);
		cmd.write(bin, 0, binLength);
	}

	private static void putChannels(ByteArrayOutputStream cmd, int channel1, int channel2, int channel3) {
		for (int channel : new int[] {channel1, channel2, channel3}) {
			cmd.write(channel >> 8);
			cmd.write(channel);
		}
	}
}
