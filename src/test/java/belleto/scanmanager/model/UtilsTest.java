/*
 * Checks Utils helpers: version comparison, ordering and conversion of IP addresses, telling
 * numbers from option names, and the length prefix as bytes.
 */
package belleto.scanmanager.model;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

class UtilsTest {

	@Test
	void versionsCompareNumerically() {
		// Components compare as numbers, so 10 beats 9 where text order would not, and a missing
		// component counts as 0.
		assertTrue(Utils.compareVersion("1.10", "1.9") > 0);
		assertTrue(Utils.compareVersion("1.9.3", "2.0") < 0);
		assertEquals(0, Utils.compareVersion("1.0", "1.0.0"));
	}

	@Test
	void addressesSortNumerically() {
		final List<String> ips = Arrays.asList("192.168.0.2", "10.0.0.10", "10.0.0.9", "192.168.0.11");
		ips.sort(Utils.getIpComparator());
		assertEquals(Arrays.asList("10.0.0.9", "10.0.0.10", "192.168.0.2", "192.168.0.11"), ips);
		// Each octet takes one byte, most significant first: 10 gives 0x0A and 11 gives 0x0B.
		assertEquals(0x0A00000B, Utils.ipToInt("10.0.0.11"));
	}

	@Test
	void numbersAreToldFromOptionNames() {
		assertTrue(Utils.isNumber("-20"));
		assertTrue(Utils.isNumber("1.5"));
		// A leading minus alone does not make a number; what follows it must be numeric.
		assertFalse(Utils.isNumber("-q"));
		assertFalse(Utils.isNumber("-awb"));
	}

	@Test
	void lengthPrefixIsBigEndianAndReversible() {
		// 65538 is 0x00010002, written high byte first. MAX_VALUE and -1 check that the sign bit
		// survives.
		assertArrayEquals(new byte[] {0, 1, 0, 2}, Utils.toArray(65538));
		for (final int value : new int[] {0, 255, 70000, Integer.MAX_VALUE, -1}) {
			assertEquals(value, Utils.toInt(Utils.toArray(value)));
		}
	}
}
