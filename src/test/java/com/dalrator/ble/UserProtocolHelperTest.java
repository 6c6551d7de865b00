package com.dalrator.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalrator.stub.UCONDevice;
import com.dalrator.stub.UCONDevice.Command;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/**
 * Each command, as the UCON device stand-in reads it back.
 */
public class UserProtocolHelperTest {
	private static final byte[] NAME = "Study".getBytes(StandardCharsets.US_ASCII);
	private static final byte[] BIN = {1, 2, 3, (byte) 0xFF};
	/**
	 * The sum of BIN over 4 bytes, in 2 bytes: 1 + 2 + 3 + 255 = 261 = 0x105, the checksum the
	 * decoded commands report.
	 */
	private static final byte[] CHECKSUM = BLEDataHelper.buildChecksum(BIN, BIN.length, 2);

	@Test
	public void helloAndWLANConfigCarryNameAndNetwork() {
		Command hello = UCONDevice.decode(UserProtocolHelper.buildCmdHello(NAME));
		assertEquals(UserProtocolHelper.CMD_HELLO, hello.type);
		assertArrayEquals(NAME, hello.lcdCode);

		// Security 3 and channel 11 are passed as bytes; the mobile id, SSID and key as raw bytes
		// that decode back to the same text.
		Command wlan = UCONDevice.decode(UserProtocolHelper.buildCmdWLANConfig((byte) 3, (byte) 11,
				"mobile-1".getBytes(), "home".getBytes(), "secret12".getBytes()));
		assertEquals(UserProtocolHelper.CMD_WLAN_CONFIG, wlan.type);
		assertEquals(3, wlan.security);
		assertEquals(11, wlan.channel);
		assertEquals("mobile-1", wlan.mobileId);
		assertEquals("home", wlan.ssid);
		assertEquals("secret12", wlan.passkey);
	}

	@Test
	public void remoteBinsCarryTheChecksumAndPeripheralWhenGiven() {
		Command plain = UCONDevice.decode(UserProtocolHelper.buildCmdRemoteBin((byte) 2, (byte) 67, BIN.length, BIN));
		assertEquals(UserProtocolHelper.CMD_REMOTE_BIN, plain.type);
		assertEquals(2, plain.remoteNumber);
		assertEquals(67, plain.category);
		// Without a checksum argument the command is the plain remote-bin type and the decoded
		// checksum is -1.
		assertEquals(-1, plain.checksum);
		assertArrayEquals(BIN, plain.bin);

		Command checked = UCONDevice.decode(UserProtocolHelper.buildCmdRemoteBin((byte) 2, (byte) 67, CHECKSUM, BIN.length, BIN));
		assertEquals(UserProtocolHelper.CMD_REMOTE_BIN_CHECKSUM, checked.type);
		assertEquals(0x105, checked.checksum);
		assertArrayEquals(BIN, checked.bin);

		byte[] mac = {(byte) 0xAA, (byte) 0xBB, (byte) 0xCC, (byte) 0xDD, (byte) 0xEE, (byte) 0xFF};
		// MAC flag 1 with a six-byte MAC, name flag 0 with 20 zero name bytes, plus the checksum
		// and bin.
		Command peripheral = UCONDevice.decode(UserProtocolHelper.buildCmdBLEPeripheralBin((byte) 1, (byte) 10, CHECKSUM,
				BIN.length, BIN, 1, mac, 0, new byte[20]));
		assertEquals(UserProtocolHelper.CMD_BLE_PERIPHERAL_BIN, peripheral.type);
		assertEquals(1, peripheral.macFlag);
		assertArrayEquals(mac, peripheral.mac);
		assertEquals(0, peripheral.nameFlag);
		assertArrayEquals(new byte[20], peripheral.peripheralName);
		assertEquals(0x105, peripheral.checksum);
		assertArrayEquals(BIN, peripheral.bin);
	}

	@Test
	public void saveCarriesChannelsInTheWidthTheVersionTakes() {
		byte[] icon = new byte[32];
		// Only the first icon is marked, so the check shows it lands in icons[0].
		icon[0] = 1;
		// The channels here are bytes: (byte) 0xFFFF keeps the low byte 0xFF, which decodes
		// unsigned as 0xFF beside 12 and 0xFF, and the narrow save type is chosen.
		Command narrow = UCONDevice.decode(UserProtocolHelper.buildCmdSaveBin((byte) 2, (byte) 1, (byte) 3, (byte) 0, (byte) 1,
				(byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				icon, new byte[32], new byte[32], NAME, (byte) 0xFFFF, (byte) 12, (byte) 0xFFFF));
		assertEquals(UserProtocolHelper.CMD_SAVE_BIN, narrow.type);
		assertEquals(2, narrow.remoteNumber);
		assertEquals(3, narrow.category);
		assertEquals(1, narrow.radioType);
		assertArrayEquals(new byte[] {1, 8, 0, 0, 0, 0, 0, 0}, narrow.settings);
		assertArrayEquals(icon, narrow.icons[0]);
		assertArrayEquals(new int[] {0xFF, 12, 0xFF}, narrow.channels);
		assertArrayEquals(NAME, narrow.lcdCode);

		// int channels keep values above one byte, such as 0xFFFF and 300, select the wide-channel
		// type and carry no checksum (-1).
		Command wide = UCONDevice.decode(UserProtocolHelper.buildCmdSaveBin((byte) 2, (byte) 1, (byte) 3, (byte) 0, (byte) 1,
				(byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				icon, icon, icon, NAME, 0xFFFF, 300, 12));
		assertEquals(UserProtocolHelper.CMD_SAVE_BIN_WIDE_CHANNELS, wide.type);
		assertArrayEquals(new int[] {0xFFFF, 300, 12}, wide.channels);
		assertEquals(-1, wide.checksum);

		// Adding CHECKSUM to the int-channel call selects the checksum save type, keeping the wide
		// channels and reporting 0x105.
		Command checked = UCONDevice.decode(UserProtocolHelper.buildCmdSaveBin((byte) 2, (byte) 1, (byte) 3, (byte) 0, (byte) 1,
				(byte) 1, (byte) 8, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0, (byte) 0,
				icon, icon, icon, NAME, 0xFFFF, 300, 12, CHECKSUM));
		assertEquals(UserProtocolHelper.CMD_SAVE_BIN_CHECKSUM, checked.type);
		assertArrayEquals(new int[] {0xFFFF, 300, 12}, checked.channels);
		assertEquals(0x105, checked.checksum);
		assertArrayEquals(NAME, checked.lcdCode);
	}
}
