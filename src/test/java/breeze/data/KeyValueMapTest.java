/*
 * Checks KeyValueMap's typed getters: how they convert strings and numbers, and when they fall
 * back to the default they are given.
 */
package breeze.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class KeyValueMapTest {

	@Test
	public void typedGettersConvertStringsAndNumbers() {
		KeyValueMap map = new KeyValueMap();
		map.put("length", "12345678901");
		map.put("count", " 7");
		map.put("price", "9.5");
		map.put("num", 3.9);
		map.put("flag", "true");
		// 12345678901 is beyond int range, yet it still reads whole as a long.
		assertEquals(12345678901L, map.getLong("length", 0));
		// The leading space in " 7" is tolerated.
		assertEquals(7, map.getInt("count", 0));
		assertEquals(9.5, map.getDouble("price", 0), 0);
		// A double read as an int is truncated, so 3.9 gives 3, while getString keeps its text
		// "3.9".
		assertEquals(3, map.getInt("num", 0));
		assertEquals("3.9", map.getString("num", ""));
		assertTrue(map.getBoolean("flag", false));
	}

	@Test
	public void missingNullAndUnparsableValuesGiveTheDefault() {
		KeyValueMap map = new KeyValueMap();
		// JSONObject.NULL counts as absent, so getString gives the default, not the text "null".
		map.put("null", JSONObject.NULL);
		map.put("word", "abc");
		assertEquals("d", map.getString("null", "d"));
		assertEquals("d", map.getString("missing", "d"));
		assertEquals(-1, map.getInt("word", -1));
		assertEquals(-1L, map.getLong("null", -1));
		assertFalse(map.getBoolean("word", false));
	}
}
