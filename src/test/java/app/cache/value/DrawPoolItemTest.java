package app.cache.value;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DrawPoolItemTest
{
	@Test
	public void scaledValueRoundsUpIntoTheNextUnit()
	{
		// 2880 is one unit; 2879 rounds up to 1.00, shown as 1.
		assertEquals("1", new DrawPoolItem().appendScaled(2879).toString());
		// 4320 is one and a half units of 2880, kept at two decimals.
		assertEquals("1.50", new DrawPoolItem().appendScaled(4320).toString());
	}
}
