/*
 * Exercises the VQTest colour tool through its fields and Swing components. Sliders feed
 * param_ybr, which drives the row labels and recomputes dst_RGB from src_RGB. Each test starts
 * from a freshly initialised app and one temp file. Firmware images are built with the default
 * quantization tables, nine coefficients at given offsets and a layout marker byte, then loaded
 * and saved through FileReadWrite. For the save error case, the test polls the open windows to
 * find the dialogs that the action shows.
 */
package application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class VQTestTest {

	// 量子化テーブルの位置（初期型, 新型）
	static final int[] Y_POS = { 0x47c6, 0x4788 };
	/**
	 * The index matches ver in firmware(). In both layouts the chroma table starts 0x41 bytes
	 * after the luma table (0x4807 - 0x47c6 = 0x47c9 - 0x4788 = 65).
	 */
	static final int[] C_POS = { 0x4807, 0x47c9 };

	VQTest app;
	File file;

	@Before
	public void setUp() throws Exception {
		app = new VQTest();
		app.init();
		// firmware() writes into this one file, so each call replaces the image from the previous
		// call; tearDown deletes it.
		file = File.createTempFile("firm", ".bin");
	}

	@After
	public void tearDown() {
		file.delete();
	}

	// ファームイメージを作ってファイルに書く
	File firmware(int last, int[][] pos, int[][] coef, boolean default_table) throws Exception {
		byte[] firm = new byte[VQTest.FIRM_FILESIZE];
		// Only the marker 0xaa in the last byte (0x7fff) selects the new layout, index 1; the
		// tests pass 0x00 for the early layout.
		int ver = (last == 0xaa) ? 1 : 0;
		DQTTable dqt = new DQTTable();
		for (int i = 0; i < 64; i++) {
			firm[Y_POS[ver] + i] = (byte) dqt.DQT_Y_DEFAULT[i];
			firm[C_POS[ver] + i] = (byte) dqt.DQT_C_DEFAULT[i];
		}
		if (!default_table) {
			// Adding 1 to the last chroma byte makes the table differ from the default, which the
			// load test expects to turn on fine_jpeg and select the second JPEG mode button.
			firm[C_POS[ver] + 63]++;
		}
		for (int i = 0; i < 9; i++) {
			// i / 3 and i % 3 walk the 3x3 grid row by row; for example, i = 5 is row 1, column 2.
			// The byte cast keeps the low 8 bits, so 200 is stored as -56 and must be read back
			// unsigned.
			firm[pos[i / 3][i % 3]] = (byte) coef[i / 3][i % 3];
		}
		firm[0x7fff] = (byte) last;
		Files.write(file.toPath(), firm);
		return file;
	}

	String label(int row) {
		return app.val_label[row].getText();
	}

	String slider(int i, int j) {
		// Component 1 of the slider panel is the label that shows the value text.
		return ((JLabel) app.ybr_value[i][j].getComponent(1)).getText();
	}

	int[][] params() {
		int[][] copy = new int[3][];
		for (int i = 0; i < 3; i++) {
			// The rows are cloned so that later slider changes can't alter the snapshot compared
			// with deepEquals.
			copy[i] = app.param_ybr[i].clone();
		}
		return copy;
	}

	@Test
	public void startConvertsSampleAndShowsDefaults() {
		assertNotNull(app.dst_image);
		// Masking drops the alpha byte, so only the colour must be nonzero.
		assertNotEquals(0, app.src_RGB[0] & 0xffffff);
		assertEquals(app.SIZE, Arrays.stream(app.src_RGBL_lv[3]).sum());
		assertEquals(app.SIZE, Arrays.stream(app.dst_RGBL_lv[3]).sum());
		// With the default coefficients, the Y row sums to 77 + 150 + 29 = 256, and Cb gives -42 -
		// 85 + 128 = 1.
		assertEquals("Y  = 77 + 150 + 29 = 256", label(0));
		assertEquals("Cb = -42 - 85 + 128 = 1", label(1));
		assertEquals("Cr = 128 - 107 - 21 = 0", label(2));
		assertNull(app.file_button[0]);
		assertNull(app.file_button[1]);
	}

	@Test
	public void sliderReachesParameterLabelAndImage() {
		int before = app.dst_RGB[0];
		// setValue must reach param_ybr, the label and dst_RGB synchronously, because the asserts
		// follow without waiting.
		app.ybr_value[0][0].setValue(200);
		assertEquals(200, app.param_ybr[0][0]);
		assertEquals("Y  = 200 + 150 + 29 = 379", label(0));
		assertNotEquals(before, app.dst_RGB[0]);
	}

	@Test
	public void notationSwitchesHexAndBack() {
		app.str_select_button[1].setSelected(true);
		// In hex, 77, 150, 29 and 256 become 4D, 96, 1D and 100, and the slider shows 150 as 96.
		assertEquals("Y  = 4D + 96 + 1D = 100", label(0));
		assertEquals("96", slider(0, 1));

		// 選択されていないボタンの状態変化（ロールオーバー）では表記は変わらない
		app.str_select_button[0].getModel().setRollover(true);
		// Cb is now -43 - 85 + 128 = 0, which hex mode must still show as -2B - 55 + 80.
		app.ybr_value[1][0].setValue(43);
		assertEquals("Cb = -2B - 55 + 80 = 0", label(1));

		app.str_select_button[0].setSelected(true);
		assertEquals("Y  = 77 + 150 + 29 = 256", label(0));
		assertEquals("150", slider(0, 1));
	}

	@Test
	public void resetRestoresDefaults() {
		app.ybr_value[0][0].setValue(10);
		app.ybr_value[2][2].setValue(99);
		// doClick runs the reset listener on this thread before returning.
		app.reset_button.doClick();
		for (int i = 0; i < 9; i++) {
			// Each value is checked in both param_ybr and its slider, so reset must update both.
			assertEquals(app.DEFAULT_PARAM[i / 3][i % 3], app.param_ybr[i / 3][i % 3]);
			assertEquals(app.DEFAULT_PARAM[i / 3][i % 3], app.ybr_value[i / 3][i % 3].toInteger());
		}
		assertEquals("Y  = 77 + 150 + 29 = 256", label(0));
		assertEquals("Cr = 128 - 107 - 21 = 0", label(2));
	}

	@Test
	public void choosingSampleLoadsAndConvertsIt() {
		int src = app.src_RGB[0];
		int dst = app.dst_RGB[0];
		app.photo_choice.select(1);
		// Calling select does not notify the listeners here, so each ItemListener is called
		// directly with a SELECTED event to run the load path.
		for (ItemListener l : app.photo_choice.getItemListeners()) {
			l.itemStateChanged(new ItemEvent(app.photo_choice, ItemEvent.ITEM_STATE_CHANGED, "SAMPLE2", ItemEvent.SELECTED));
		}
		assertNotEquals(src, app.src_RGB[0]);
		assertNotEquals(dst, app.dst_RGB[0]);
		// Summing a histogram channel to SIZE means each pixel was counted exactly once.
		assertEquals(app.SIZE, Arrays.stream(app.dst_RGBL_lv[0]).sum());
	}

	@Test
	public void holdingMouseShowsOriginal() {
		// A zero Y red weight makes the converted first pixel differ from the original, so the two
		// images can be told apart.
		app.ybr_value[0][0].setValue(0);
		VQTest.PhotoPanel panel = app.photo_panel;
		panel.setSize(320, 416);
		int src = shownPixel(panel);
		// A press shows the original, and a release shows the converted image again. The second
		// press ends with an exit and no release, which must also restore the converted image.
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 50, 1, false));
		int org = shownPixel(panel);
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 50, 1, false));
		int released = shownPixel(panel);
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_PRESSED, 0, 0, 10, 50, 1, false));
		panel.dispatchEvent(new MouseEvent(panel, MouseEvent.MOUSE_EXITED, 0, 0, 400, 50, 0, false));
		int exited = shownPixel(panel);

		assertEquals(app.src_RGB[0] & 0xffffff, org);
		assertEquals(app.dst_RGB[0] & 0xffffff, src);
		assertNotEquals(src, org);
		assertEquals(src, released);
		assertEquals(src, exited);
	}

	int shownPixel(VQTest.PhotoPanel panel) {
		BufferedImage img = new BufferedImage(320, 416, BufferedImage.TYPE_INT_RGB);
		panel.paint(img.getGraphics());
		// Panel point (0, 32) is where image pixel 0 appears; masking drops the alpha byte.
		return img.getRGB(0, 32) & 0xffffff;
	}

	@Test
	public void loadReadsBothLayoutsAndRejectsOtherSizes() throws Exception {
		// FileReadWrite is an inner class, so it is created on app.
		VQTest.FileReadWrite rw = app.new FileReadWrite();
		int[][] coef1 = { { 70, 140, 40 }, { 40, 80, 120 }, { 120, 100, 20 } };
		assertTrue(rw.readFile(firmware(0x00, app.PARAM_POS1, coef1, true)));
		assertEquals("初期型ファーム", app.name_label.getText());
		assertTrue(Arrays.deepEquals(coef1, params()));
		assertEquals(140, app.ybr_value[0][1].toInteger());
		assertEquals("Y  = 70 + 140 + 40 = 250", label(0));
		// Default tables in the image select the first JPEG mode button.
		assertTrue(app.jpeg_mode_button[0].isSelected());

		int[][] coef2 = { { 60, 170, 26 }, { 30, 90, 200 }, { 130, 110, 25 } };
		assertTrue(rw.readFile(firmware(0xaa, app.PARAM_POS2, coef2, false)));
		assertEquals("新型ファーム", app.name_label.getText());
		assertTrue(Arrays.deepEquals(coef2, params()));
		assertTrue(app.jpeg_mode_button[1].isSelected());
		assertTrue(app.fine_jpeg);

		File small = File.createTempFile("small", ".bin");
		Files.write(small.toPath(), new byte[100]);
		// A 100-byte file is rejected, and the name label and coefficients from the last good load
		// stay as they were.
		assertFalse(rw.readFile(small));
		small.delete();
		assertEquals("新型ファーム", app.name_label.getText());
		assertTrue(Arrays.deepEquals(coef2, params()));

		app.ybr_value[0][0].setValue(1);
		// After a firmware load, reset returns to the loaded coefficients, not to DEFAULT_PARAM.
		app.reset_button.doClick();
		assertTrue(Arrays.deepEquals(coef2, params()));
	}

	@Test
	public void saveWritesCoefficientsDateAndTable() throws Exception {
		VQTest.FileReadWrite rw = app.new FileReadWrite();
		int[][] coef = { { 60, 170, 26 }, { 30, 90, 200 }, { 130, 110, 25 } };
		rw.readFile(firmware(0xaa, app.PARAM_POS2, coef, true));
		app.ybr_value[1][2].setValue(180);
		app.jpeg_mode_button[1].setSelected(true);
		// The time is taken before writing, so the saved stamp must lie within five seconds of it.
		long now = System.currentTimeMillis();
		assertTrue(rw.writeFile(file));

		byte[] firm = Files.readAllBytes(file.toPath());
		assertEquals(VQTest.FIRM_FILESIZE, firm.length);
		coef[1][2] = 180;
		for (int i = 0; i < 9; i++) {
			assertEquals(coef[i / 3][i % 3], firm[app.PARAM_POS2[i / 3][i % 3]] & 0xff);
		}
		SimpleDateFormat df = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
		df.setLenient(false);
		// The 19 ASCII bytes from 0x1003 hold the save time as yyyy:MM:dd HH:mm:ss; non-lenient
		// parsing rejects out-of-range fields.
		String date = new String(firm, 0x1003, 19, "US-ASCII");
		assertTrue(date, Math.abs(df.parse(date).getTime() - now) < 5000);

		DQTTable dqt = new DQTTable();
		for (int i = 0; i < 64; i++) {
			int cell = DQTTableTest.ZIGZAG[i];
			// In the second mode, each DQT_Y and DQT_C cell is stored in zigzag order as the value
			// times 8 / 50, rounded; for example, 16 gives round(2.56) = 3.
			assertEquals(Math.round(dqt.DQT_Y[cell / 8][cell % 8] * 8 / 50.0), firm[Y_POS[1] + i]);
			assertEquals(Math.round(dqt.DQT_C[cell / 8][cell % 8] * 8 / 50.0), firm[C_POS[1] + i]);
		}

		// In the first mode, the default tables must be written byte for byte.
		app.jpeg_mode_button[0].setSelected(true);
		assertTrue(rw.writeFile(file));
		firm = Files.readAllBytes(file.toPath());
		for (int i = 0; i < 64; i++) {
			assertEquals(dqt.DQT_Y_DEFAULT[i], firm[Y_POS[1] + i]);
			assertEquals(dqt.DQT_C_DEFAULT[i], firm[C_POS[1] + i]);
		}

		// 書き込めない場所を選ぶとエラーを表示する
		File bad = new File(file, "firm.bin");
		// The Save action runs later on the event thread because it blocks on a modal chooser. The
		// test thread finds the chooser and approves a path inside the temp file, which is a plain
		// file, so the save fails and an error pane must appear.
		SwingUtilities.invokeLater(() -> rw.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "Save")));
		JFileChooser fc = shownDialog(JFileChooser.class);
		SwingUtilities.invokeAndWait(() -> { fc.setSelectedFile(bad); fc.approveSelection(); });
		JOptionPane pane = shownDialog(JOptionPane.class);
		assertEquals(JOptionPane.ERROR_MESSAGE, pane.getMessageType());
		// Disposing the pane's window ends the modal error dialog.
		SwingUtilities.invokeAndWait(() -> SwingUtilities.getWindowAncestor(pane).dispose());
	}

	// 表示中のダイアログの中身を待って取り出す
	<T> T shownDialog(Class<T> type) throws Exception {
		// Polls up to 50 times at 100 ms, about five seconds. Only the first content-pane
		// component of each showing JDialog is checked.
		for (int n = 0; n < 50; n++) {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
					return type.cast(((JDialog) w).getContentPane().getComponent(0));
				}
			}
			Thread.sleep(100);
		}
		// fail throws, so the null return below is never reached.
		fail(type.getSimpleName() + " not shown");
		return null;
	}

	@Test
	public void conversionClampsAndHistogramCountsEachChannel() {
		// Every pixel is opaque black except pixel 1, which is white, and pixel 2, which is pure
		// red.
		Arrays.fill(app.src_RGB, 0xff000000);
		app.src_RGB[1] = 0xffffffff;
		app.src_RGB[2] = 0xffff0000;
		app.convertRGBtoYBR();
		assertEquals(0x000000, app.dst_RGB[0] & 0xffffff);
		// Black stays 0, and white comes out as 0xfffeff, green 254, under the default
		// coefficients.
		assertEquals(0xfffeff, app.dst_RGB[1] & 0xffffff);

		app.createHistogram(app.src_RGB, app.src_RGBL_lv);
		int[][] h = app.src_RGBL_lv;
		// Red level 255 counts the white and the red pixel, while green and blue each count only
		// the white one.
		assertEquals(2, h[0][255]);
		assertEquals(1, h[1][255]);
		assertEquals(1, h[2][255]);
		// Channel 3 puts the SIZE - 2 black pixels at level 0, white at 255 and pure red at 76.
		assertEquals(app.SIZE - 2, h[3][0]);
		assertEquals(1, h[3][255]);
		assertEquals(1, h[3][76]);
	}
}
