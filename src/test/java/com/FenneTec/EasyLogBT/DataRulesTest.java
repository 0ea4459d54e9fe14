/*
 * Checks two text helpers of the data view: parsing numbers, and turning a count of seconds into a
 * duration string.
 */
package com.FenneTec.EasyLogBT;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@RunWith(RobolectricTestRunner.class)
public class DataRulesTest {

	/**
	 * parseFloat is private and static, so it is called by reflection.
	 */
	private static float parse(String number) {
		return ReflectionHelpers.callStaticMethod(View_Data.class, "parseFloat", ClassParameter.from(String.class, number));
	}

	@Test
	public void parseFloatReadsSignFractionAndExponent() {
		assertEquals(21.5f, parse("21.5"), 0);
		assertEquals(-12.5f, parse("-12.5"), 0);
		assertEquals(-0.5f, parse("-0.5"), 0);
		assertEquals(0.0015f, parse("1.5e-3"), 1e-7);
		assertEquals(2500f, parse("2.5E+3"), 0);
		// A leading space is accepted.
		assertEquals(30f, parse(" 30"), 0);
	}

	@Test
	public void timeStringsSplitSecondsIntoUnits() {
		View_Data view = new View_Data();
		// 3725 s is 1 h, 2 min and 5 s. Units that come out as 0 are left out, except seconds, and
		// each unit ends in a space.
		assertEquals("1hrs 2mins 5s ", view.get_time_string(3725));
		assertEquals("1days 0s ", view.get_time_string(86400));
		assertEquals("2days 3hrs 0s ", view.get_time_string(2 * 86400 + 3 * 3600));
		assertEquals("0s ", view.get_time_string(0));
	}
}
