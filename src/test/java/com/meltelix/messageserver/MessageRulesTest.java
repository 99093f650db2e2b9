/*
 * Pins the five strings getMobileNumberStatus2 returns for sample inputs (a leading 0, +44 with a
 * dash, +91, a short number with an explicit code "1", a short 91 number and a blank), all checked
 * against a length of 10 and a default code of 91.
 */
package com.meltelix.messageserver;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

import com.meltelix.messageserver.util.MSUtils;

/**
 * The number rules that pick the national or international senders.
 */
public class MessageRulesTest {

	@Test
	public void numberStatusSplitsCountryCodes() {
		assertArrayEquals(new String[] { "true", "9000012345", "true", null, "91" },
				MSUtils.getMobileNumberStatus2("09000012345", null, 10, "91", false));
		assertArrayEquals(new String[] { "true", "7700900123", "false", "true", "44" },
				MSUtils.getMobileNumberStatus2("+44-7700900123", null, 10, "91", false));
		assertArrayEquals(new String[] { "true", "9000012345", "true", "false", "91" },
				MSUtils.getMobileNumberStatus2("+919000012345", null, 10, "91", false));
		assertArrayEquals(new String[] { "true", "123", "false", "true", "1" },
				MSUtils.getMobileNumberStatus2("123", "1", 10, "91", false));
		// After 91 only five digits remain, fewer than 10, so the first element is false.
		assertArrayEquals(new String[] { "false", "12345", "true", "false", "91" },
				MSUtils.getMobileNumberStatus2("91-12345", null, 10, "91", false));
		// A blank number gives false and empty strings, with no nulls.
		assertArrayEquals(new String[] { "false", "", "false", "false", "" },
				MSUtils.getMobileNumberStatus2(" ", null, 10, "91", false));
	}
}
