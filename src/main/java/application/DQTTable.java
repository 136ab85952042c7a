/*
 * Keeps two 8×8 quantisation tables, DQT_y and DQT_c, and moves them between these arrays and a
 * firmware byte array, the preset copies, or tables scaled from the DQT_Y and DQT_C base tables.
 * Reads, writes, the default check, the default fill and printDQTTable2 visit cells in the
 * diagonal order made by resetDQTIndex and nextDQTIndex. Each pairs the k-th byte or default entry
 * with the k-th cell of that walk. All walks share the idx_ fields, so one walk must finish before
 * another starts.
 */
package application;

class DQTTable {
	// 定数
	final int[] DQT_Y_POS = { 0x47c6, 0x4788 };
	/**
	 * Start offsets of the 64 Y bytes and the 64 C bytes in the firmware array; ver 0 or 1 picks
	 * the entry, and any other ver throws ArrayIndexOutOfBoundsException.
	 */
	final int[] DQT_C_POS = { 0x4807, 0x47c9 };

	// 作業用
	int[][] DQT_y = new int[8][8];
	int[][] DQT_c = new int[8][8];

	/**
	 * Current walk position (column idx_x, row idx_y) and the step (idx_dx, idx_dy) that the next
	 * nextDQTIndex call adds.
	 */
	int idx_x, idx_y;
	int idx_dx, idx_dy;
	int idx_c;

	// 定数
	final int[][] DQT_Y = {
			{ 16, 11, 10, 16, 24, 40, 51, 61 },
			{ 12, 12, 14, 19, 26, 58, 60, 55 },
			{ 14, 13, 16, 24, 40, 57, 69, 56 },
			{ 14, 17, 22, 29, 51, 87, 80, 62 },
			{ 18, 22, 37, 56, 68, 109, 103, 77 },
			{ 24, 35, 55, 64, 81, 104, 113, 92 },
			{ 49, 64, 78, 87, 103, 121, 120, 101 },
			{ 72, 92, 95, 98, 112, 100, 103, 99 }
	};
	/**
	 * Base tables are indexed [row][column] in plain grid order, and setDQTTable scales them cell
	 * by cell without the diagonal walk.
	 */
	final int[][] DQT_C = {
			{ 17, 18, 24, 47, 99, 99, 99, 99 },
			{ 18, 21, 26, 66, 99, 99, 99, 99 },
			{ 24, 26, 56, 99, 99, 99, 99, 99 },
			{ 47, 66, 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99, 99, 99 },
			{ 99, 99, 99, 99, 99, 99, 99, 99 }
	};
	/**
	 * Default entries are listed in walk order, not grid order: entry k belongs to the k-th cell
	 * visited after resetDQTIndex.
	 */
	final int[] DQT_Y_DEFAULT = {
			0x06, 0x04, 0x04, 0x05, 0x04, 0x03, 0x06, 0x05,
			0x04, 0x05, 0x06, 0x06, 0x06, 0x07, 0x09, 0x0F,
			0x09, 0x09, 0x08, 0x08, 0x09, 0x12, 0x0D, 0x0D,
			0x0A, 0x0F, 0x15, 0x13, 0x16, 0x16, 0x15, 0x13,
			0x15, 0x14, 0x18, 0x1B, 0x22, 0x1D, 0x18, 0x19,
			0x20, 0x19, 0x14, 0x15, 0x1E, 0x28, 0x1E, 0x20,
			0x23, 0x24, 0x26, 0x27, 0x26, 0x17, 0x1C, 0x2A,
			0x2D, 0x2A, 0x25, 0x2D, 0x22, 0x25, 0x26, 0x25
	};
	final int[] DQT_C_DEFAULT = {
			0x09, 0x0A, 0x0A, 0x0D, 0x0B, 0x0D, 0x1A, 0x0E,
			0x0E, 0x1A, 0x37, 0x25, 0x1F, 0x25, 0x37, 0x37,
			0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37,
			0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37,
			0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37,
			0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37,
			0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37,
			0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37, 0x37
	};

	// 初期化チェック
	public boolean checkDQTDefault() {
		// Returns false at the first mismatch in either table, and true only when all 128 cells
		// equal their defaults.
		resetDQTIndex();
		for (int lp1 = 0; lp1 < 64; lp1++) {
			if (DQT_y[idx_y][idx_x] != DQT_Y_DEFAULT[lp1])
				return false;
			if (DQT_c[idx_y][idx_x] != DQT_C_DEFAULT[lp1])
				return false;
			nextDQTIndex();
		}
		return true;
	}

	// DQT読み出し
	protected void readDQTTable(byte[] firm_data, int ver) {
		// Copies 64 consecutive bytes from each start offset into the tables along the walk, so
		// firm_data must reach offset+64; writeDQTTable is the exact reverse.
		int addr = DQT_Y_POS[ver];
		int addr2 = DQT_C_POS[ver];
		resetDQTIndex();
		for (int lp1 = 0; lp1 < 64; lp1++) {
			DQT_y[idx_y][idx_x] = firm_data[addr++];
			DQT_c[idx_y][idx_x] = firm_data[addr2++];
			nextDQTIndex();
		}
	}

	// DQT設定
	protected void writeDQTTable(byte[] firm_data, int ver) {
		int addr = DQT_Y_POS[ver];
		int addr2 = DQT_C_POS[ver];
		resetDQTIndex();
		for (int lp1 = 0; lp1 < 64; lp1++) {
			// The cast keeps only the low 8 bits of each cell.
			firm_data[addr++] = (byte) DQT_y[idx_y][idx_x];
			firm_data[addr2++] = (byte) DQT_c[idx_y][idx_x];
			nextDQTIndex();
		}
	}

	// DQTテーブル作成
	protected void setDQTTable(int level) {
		// Y/C
		for (int lp1 = 0; lp1 < 8; lp1++) {
			for (int lp2 = 0; lp2 < 8; lp2++) {
				// Scales by (100 - level) / 50 and rounds half up: level 75 turns 16 into 16*25/50
				// + 0.5 = 8.5, stored as 8, while level 50 keeps the base values.
				DQT_y[lp1][lp2] = (int) ((float) DQT_Y[lp1][lp2] * (100 - level) / 50.0f + 0.5f);
				// At level 100 or above the product is 0 or negative, so the cell is raised to 1.
				if (DQT_y[lp1][lp2] <= 0)
					DQT_y[lp1][lp2] = 0x01;
				DQT_c[lp1][lp2] = (int) ((float) DQT_C[lp1][lp2] * (100 - level) / 50.0f + 0.5f);
				if (DQT_c[lp1][lp2] <= 0)
					DQT_c[lp1][lp2] = 0x01;
			}
		}
	}

	// DQTテーブル作成(初期値)
	protected void setDQTTableDefault() {
		resetDQTIndex();
		for (int lp1 = 0; lp1 < 64; lp1++) {
			DQT_y[idx_y][idx_x] = DQT_Y_DEFAULT[lp1];
			DQT_c[idx_y][idx_x] = DQT_C_DEFAULT[lp1];
			nextDQTIndex();
		}
	}

	// DQTテーブル表示
	protected void printDQTTable() {
		String s;
		System.out.println("Y");
		for (int lp1 = 0; lp1 < 8; lp1++) {
			for (int lp2 = 0; lp2 < 8; lp2++) {
				// Indexes [lp2][lp1], so each printed line lists one column of the table, in hex.
				s = Integer.toHexString(DQT_y[lp2][lp1]).toUpperCase();
				System.out.print(s + ",");
			}
			System.out.println();
		}
		System.out.println("C");
		for (int lp1 = 0; lp1 < 8; lp1++) {
			for (int lp2 = 0; lp2 < 8; lp2++) {
				s = Integer.toHexString(DQT_c[lp2][lp1]).toUpperCase();
				System.out.print(s + ",");
			}
			System.out.println();
		}
	}

	/**
	 * Prints the Y and then the C table in walk order, eight hex values per line, without labels.
	 */
	protected void printDQTTable2() {
		String s;
		resetDQTIndex();
		for (int lp1 = 0; lp1 < 64; lp1++) {
			if ((lp1 % 8) == 0)
				System.out.println();
			s = Integer.toHexString(DQT_y[idx_y][idx_x]).toUpperCase();
			System.out.print(s + ",");
			nextDQTIndex();
		}
		System.out.println();
		resetDQTIndex();
		for (int lp1 = 0; lp1 < 64; lp1++) {
			if ((lp1 % 8) == 0)
				System.out.println();
			s = Integer.toHexString(DQT_c[idx_y][idx_x]).toUpperCase();
			System.out.print(s + ",");
			nextDQTIndex();
		}
	}

	/**
	 * Starts at cell (0,0) with step (+1,-1), so the first nextDQTIndex call sees the top edge and
	 * turns right.
	 */
	protected void resetDQTIndex() {
		idx_c = 0;
		idx_x = 0;
		idx_y = 0;
		idx_dx = 1;
		idx_dy = -1;
	}

	/**
	 * Advances one cell along the diagonal path, turning at each edge; from reset it visits (x,y)
	 * (0,0),(1,0),(0,1),(0,2),(1,1),(2,0),(3,0). Top and left edges are checked first, then the
	 * bottom and right edges, whose settings overwrite the earlier ones at corners.
	 */
	protected void nextDQTIndex() {
		if (idx_y == 0) {
			if (idx_dy != 0) {
				idx_dx = 1;
				idx_dy = 0;
			} else {
				idx_dx = -1;
				idx_dy = 1;
			}
		} else if (idx_x == 0) {
			if (idx_dx != 0) {
				idx_dx = 0;
				idx_dy = 1;
			} else {
				idx_dx = 1;
				idx_dy = -1;
			}
		}
		if (idx_y == 7) {
			if (idx_dy != 0) {
				idx_dx = 1;
				idx_dy = 0;
			} else {
				idx_dx = 1;
				idx_dy = -1;
			}
		}
		if (idx_x == 7) {
			if (idx_dx != 0 && idx_y != 0) {
				idx_dx = 0;
				idx_dy = 1;
			} else {
				idx_dx = -1;
				idx_dy = 1;
			}
		}
		// From the last cell (7,7) one more call sets idx_y to 8, so every walk stops after 64
		// steps and restarts with resetDQTIndex.
		idx_x += idx_dx;
		idx_y += idx_dy;
	}
}
