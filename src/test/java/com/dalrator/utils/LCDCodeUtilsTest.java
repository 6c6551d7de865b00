/*
 * Checks how LCDCodeUtils turns a name into bytes for an LCD and which icons it picks per
 * category, as well as StringUtils' Chinese check for passkeys.
 */
package com.dalrator.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dalrator.bean.LCDIcon;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LCDCodeUtilsTest {
	private final LCDCodeUtils lcd = new LCDCodeUtils(RuntimeEnvironment.getApplication());

	@Test
	public void quickNamesFitInEnglishAndChinese() {
		for (String name : new String[] {"Living room", "Dining room", "Study", "Bedroom"}) {
			assertArrayEquals(name.getBytes(StandardCharsets.US_ASCII), lcd.buildLCDCode(name));
		}
		// Each Chinese character takes two bytes, 0x80 and then a number: 客厅 gives 0x80 0 0x80 1,
		// four bytes in all.
		assertArrayEquals(new byte[] {(byte) 0x80, 0, (byte) 0x80, 1}, lcd.buildLCDCode("客厅"));
		for (String name : new String[] {"餐厅", "书房", "卧室"}) {
			assertEquals(4, lcd.buildLCDCode(name).length);
		}
	}

	@Test
	public void nameTooLongIsNullAndUnshowableIsEmpty() {
		// The limit is 16 bytes: 16 ASCII characters or 8 Chinese ones fit, and one more character
		// in either gives null.
		assertEquals(16, lcd.buildLCDCode("Master bedroom 2").length);
		assertNull(lcd.buildLCDCode("Master bedroom 21"));
		assertEquals(16, lcd.buildLCDCode("主卧客厅餐厅书房").length);
		assertNull(lcd.buildLCDCode("主卧客厅餐厅书房X"));
		// The snowman and the outer spaces are dropped, leaving TV; a name with nothing showable
		// gives an empty array, not null.
		assertArrayEquals("TV".getBytes(StandardCharsets.US_ASCII), lcd.buildLCDCode(" T\u2603V "));
		assertEquals(0, lcd.buildLCDCode("\u2603\u9F98").length);
	}

	@Test
	public void eachCategoryGetsThreeIconsOfOneShapeEach() {
		List<LCDIcon> ac = lcd.buildLCDIcon(Constants.CATEGORY.CATEGORY_AC);
		List<LCDIcon> tv = lcd.buildLCDIcon(Constants.CATEGORY.CATEGORY_TV);
		assertEquals(3, ac.size());
		for (LCDIcon icon : ac) {
			assertEquals(32, icon.getmIconContent().length);
		}
		assertNotEquals(ac.get(0).getmIconIndex(), tv.get(0).getmIconIndex());
		// The second icon has the same content for AC and TV, while the first differs in index.
		assertArrayEquals(ac.get(1).getmIconContent(), tv.get(1).getmIconContent());
	}

	@Test
	public void passkeyWithChineseIsTold() {
		assertTrue(StringUtils.containChineseChar("pass密码"));
		assertFalse(StringUtils.containChineseChar("pass1234"));
	}
}
