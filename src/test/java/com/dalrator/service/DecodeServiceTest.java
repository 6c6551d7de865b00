/*
 * Checks DecodeService, bound the way a local client binds it, on IR files written to a temporary
 * folder. The AC test opens a file and shows that power, mode and temperature each change the
 * decoded output. It then asks which modes, temperatures, wind speeds and swings the file
 * supports, and checks that after closing the queries answer null or -1. The TV test does the same
 * for keys on a TV file.
 */
package com.dalrator.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.dalrator.bean.jnibean.JNIACStatus;
import com.dalrator.bean.jnibean.JNITemperatureRange;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DecodeServiceTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Creates the service through Robolectric, then takes the instance from the LocalBinder that
     * onBind returns; each call gives a fresh service.
     */
    private DecodeService bind() {
        DecodeService service = Robolectric.buildService(DecodeService.class).create().get();
        return ((DecodeService.LocalBinder) service.onBind(new Intent())).getServerInstance();
    }

    /**
     * Ints are cast to byte so values above 0x7f, such as 0xbf, can be listed as written.
     */
    private String irFile(String name, int... bytes) throws IOException {
        byte[] data = new byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            data[i] = (byte) bytes[i];
        }
        File file = folder.newFile(name);
        Files.write(file.toPath(), data);
        return file.getAbsolutePath();
    }

    private static JNIACStatus status(int power, int mode, int temp) {
        JNIACStatus status = new JNIACStatus();
        status.acPower = power;
        status.acMode = mode;
        status.acTemp = temp;
        return status;
    }

    @Test
    public void acFileIsOpenedControlledAskedForRangeAndModesAndClosed() throws Exception {
        DecodeService decode = bind();
        // the file offers modes 0 and 1 only (bit mask in its first byte)
        assertEquals(0, decode.acLibOpen(irFile("ykir_ac_1", 0x03, 0x52, 0x17, 0x88, 0x30, 0x41, 0x29, 0x0c, 0x5e)));

        int[] on26 = decode.acLibControl(status(1, 0, 26), 0);
        assertNotNull(on26);
        assertFalse(Arrays.equals(on26, decode.acLibControl(status(1, 0, 27), 0)));
        assertFalse(Arrays.equals(on26, decode.acLibControl(status(0, 0, 26), 0)));
        assertFalse(Arrays.equals(on26, decode.acLibControl(status(1, 1, 26), 0)));
        // A second argument of 10 gives the first ten values of the same answer.
        assertArrayEquals(Arrays.copyOf(on26, 10), decode.acLibControl(status(1, 0, 26), 10));

        assertEquals(0x03, decode.acGetSupportedMode());
        JNITemperatureRange range = decode.acGetTemperatureRange(1);
        assertTrue(range.tempMin >= 16 && range.tempMin < range.tempMax && range.tempMax <= 30);
        // Mode 2 is outside mask 0x03, so it has no temperature range, and its swing query below
        // answers -1.
        assertNull(decode.acGetTemperatureRange(2));
        assertTrue(decode.acGetSupportedWindSpeed(0) > 0);
        assertEquals(-1, decode.acGetSupportedSwing(2));

        decode.acLibClose();
        assertNull(decode.acLibControl(status(1, 0, 26), 0));
        assertEquals(-1, decode.acGetSupportedMode());
        assertNull(decode.acGetTemperatureRange(1));

        // a file that is not there is not opened, and the caller hears so
        assertEquals(-1, decode.acLibOpen(new File(folder.getRoot(), "ykir_ac_2").getPath()));
    }

    @Test
    public void tvFileIsOpenedControlledAndClosed() throws Exception {
        DecodeService decode = bind();
        // address 0x40 0xbf, then the codes of keys 0 to 2
        decode.tvLibOpen(irFile("ykir_tv_1", 0x40, 0xbf, 0x12, 0x1a, 0x0b));

        int[] power = decode.tvLibControl(0);
        assertNotNull(power);
        assertFalse(Arrays.equals(power, decode.tvLibControl(1)));
        // The file holds codes for keys 0 to 2 only, so key 3 answers null.
        assertNull(decode.tvLibControl(3));

        decode.tvLibClose();
        assertNull(decode.tvLibControl(0));
    }
}
