/*
 * Checks the BLEDataHelper byte formats: a fragment header of two 16-bit big-endian values before
 * the payload, ACK parsing into success, next index or a signed error, user-data text after a
 * length and type byte, and a byte-sum checksum written big-endian.
 */
package com.dalrator.ble;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class BLEDataHelperTest {

    @Test
    public void fragmentCarriesIndexAndTotalBeforeThePayload() {
        // 258 is 0x0102 and 300 is 0x012C, so the header is 1, 2, 1, 44, followed by payload 7, 8.
        byte[] fragment = BLEDataHelper.buildFragment(new byte[] {7, 8}, 258, 300);
        assertArrayEquals(new byte[] {1, 2, 1, 44, 7, 8}, fragment);
    }

    @Test
    public void ackIsSuccessNextIndexOrError() {
        // 0,0 is 0; 1,2 is 258 read big-endian; 0xFF,0xFE is -2 as a signed 16-bit value; an empty
        // ACK gives -1.
        assertEquals(0, BLEDataHelper.parseACK(new byte[] {0, 0}));
        assertEquals(258, BLEDataHelper.parseACK(new byte[] {1, 2}));
        assertEquals(-2, BLEDataHelper.parseACK(new byte[] {(byte) 0xFF, (byte) 0xFE}));
        assertEquals(-1, BLEDataHelper.parseACK(new byte[0]));
    }

    @Test
    public void userDataIsTheTextAfterLengthAndType() {
        assertEquals("V1.4.1", BLEDataHelper.parseUserData(new byte[] {6, 0, 'V', '1', '.', '4', '.', '1'}));
        // A length byte of 9 with only two text bytes yields just the text present, "V1".
        assertEquals("V1", BLEDataHelper.parseUserData(new byte[] {9, 0, 'V', '1'}));
    }

    @Test
    public void checksumIsTheByteSumInBigEndian() {
        // Only the first 2 bytes are summed (0xFF + 0xFF = 0x1FE); the trailing 9 is excluded, and
        // the sum is written in 2 bytes as 1, 0xFE.
        assertArrayEquals(new byte[] {1, (byte) 0xFE}, BLEDataHelper.buildChecksum(new byte[] {(byte) 0xFF, (byte) 0xFF, 9}, 2, 2));
    }
}
