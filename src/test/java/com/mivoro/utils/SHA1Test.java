/*
 * Checks that SHA1.getSHA1 gives the digest as forty lower-case hex digits, with every byte, zero
 * bytes included, written as two digits.
 */
package com.mivoro.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SHA1Test {

	@Test
	public void hashesSaltedIdAsFortyLowerCaseHexDigits() throws Exception {
		// The login calls send SHA1.getSHA1(id + "SALT_PLACEHOLDER"); this digest starts with a
		// zero byte half and has 0x00 bytes inside, which must stay as two digits each.
		assertEquals("0242400026a1639411442063dc180a676c186f68", SHA1.getSHA1("6" + "SALT_PLACEHOLDER"));
		assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", SHA1.getSHA1("abc"));
	}
}
