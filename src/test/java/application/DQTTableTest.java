/*
 * Checks DQTTable through its fields: the cell walk driven by resetDQTIndex and nextDQTIndex, a
 * write-then-read round trip through a firmware-sized buffer for layouts 0 and 1, and how
 * checkDQTDefault compares against the default tables.
 */
package application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DQTTableTest {

	// JPEG のジグザグ順（行 * 8 + 列）
	static final int[] ZIGZAG = {
			0, 1, 8, 16, 9, 2, 3, 10, 17, 24, 32, 25, 18, 11, 4, 5,
			12, 19, 26, 33, 40, 48, 41, 34, 27, 20, 13, 6, 7, 14, 21, 28,
			35, 42, 49, 56, 57, 50, 43, 36, 29, 22, 15, 23, 30, 37, 44, 51,
			58, 59, 52, 45, 38, 31, 39, 46, 53, 60, 61, 54, 47, 55, 62, 63
	};

	@Test
	public void walkFollowsJpegZigzag() {
		DQTTable dqt = new DQTTable();
		dqt.resetDQTIndex();
		int[] visited = new int[64];
		for (int i = 0; i < 64; i++) {
			// The position is read before stepping, so the first recorded cell is the one set by
			// resetDQTIndex, which must be 0.
			visited[i] = dqt.idx_y * 8 + dqt.idx_x;
			dqt.nextDQTIndex();
		}
		assertArrayEquals(ZIGZAG, visited);
	}

	@Test
	public void writeThenReadGivesTableBackForBothLayouts() {
		for (int ver = 0; ver < 2; ver++) {
			DQTTable src = new DQTTable();
			src.setDQTTable(92);
			byte[] firm = new byte[VQTest.FIRM_FILESIZE];
			// Writing and reading both go through the same fresh zeroed buffer, so the tables only
			// match if both directions use the same offsets for that layout.
			src.writeDQTTable(firm, ver);

			DQTTable dst = new DQTTable();
			dst.readDQTTable(firm, ver);
			for (int i = 0; i < 8; i++) {
				assertArrayEquals("Y ver " + ver, src.DQT_y[i], dst.DQT_y[i]);
				assertArrayEquals("C ver " + ver, src.DQT_c[i], dst.DQT_c[i]);
			}
		}
	}

	@Test
	public void checkDefaultFailsOnOneDifferentEntry() {
		DQTTable dqt = new DQTTable();
		dqt.setDQTTableDefault();
		assertTrue(dqt.checkDQTDefault());

		// Changing one Y cell, and then one C cell after a fresh default, shows that a single
		// differing entry in either table fails the check.
		dqt.DQT_y[7][7]++;
		assertFalse(dqt.checkDQTDefault());

		dqt.setDQTTableDefault();
		dqt.DQT_c[0][5]++;
		assertFalse(dqt.checkDQTDefault());
	}
}
