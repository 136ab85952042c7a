/*
 * Runs as an applet or, through main, inside a Frame, and lets the user tune nine 0–255 colour
 * weights (one Y, Cb and Cr row each with R, G and B columns) and preview their effect on a sample
 * image. The pipeline is: a sample resource is read and grabbed into src_RGB, then convertRGBtoYBR
 * applies param_ybr and converts back into dst_RGB, then createHistogram and createConvertImage
 * feed PhotoPanel's paint. In standalone mode a 0x8000-byte firmware binary can be loaded into
 * firm_data, its weights read from the offsets in PARAM_POS, and later saved with the edited
 * weights, a timestamp and a quantization table written back. param_ybr is the shared state that
 * the edit panels, labels, reset, load and save all read or overwrite, and every change to it must
 * be followed by updateParameter to refresh the preview.
 */
package application;

import java.applet.Applet;
import java.awt.AlphaComposite;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Label;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import javax.imageio.ImageIO;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import toolutil.EditValuePanel;

//
//		VQ1015ファームウェアの作成ツール
//

public class VQTest extends JApplet {
	
	static final int WINDOW_WIDTH = 512;
	static final int WINDOW_HEIGHT = 416;
	
	/**
	 * Every pixel buffer below is sized from SIZE when the object is built (320 * 240 = 76800), so
	 * changing these later would not resize the arrays.
	 */
	int	IMAGE_WIDTH = 320;
	int IMAGE_HEIGHT = 240;
	int	SIZE = IMAGE_WIDTH * IMAGE_HEIGHT;
	
	/**
	 * readFile rejects any file whose length is not exactly 32768 bytes, which makes 0x7fff the
	 * last valid index into firm_data.
	 */
	static final int FIRM_FILESIZE = 0x8000;
	
	/**
	 * Holds the whole loaded image; writeFile patches it in place and writes it back, which is why
	 * Save is only enabled after a successful load.
	 */
	byte[] firm_data = new byte[FIRM_FILESIZE];
	
	/**
	 * Starts null, so the first chooser opens in its default directory; after a read it holds that
	 * file's path.
	 */
	String FIRM_DIR = null; 
	
	// ファームバージョン
	int	firm_ver = 0;

	// 初期値
	int DEFAULT_PARAM[][] = {{77, 150, 29}, {42, 85, 128}, {128, 107, 21}};
	
	// ファームの係数の位置
	int	PARAM_POS[][] = {{7851, 7852, 7853}, {7854, 7856, 7858}, {7860, 7862, 7864}};
	/**
	 * Offsets into firm_data in the same [row][column] shape as param_ybr; readFile copies this
	 * table or PARAM_POS2 into PARAM_POS.
	 */
	int	PARAM_POS1[][] = {{7851, 7852, 7853}, {7854, 7856, 7858}, {7860, 7862, 7864}};
	int PARAM_POS2[][] = {{7789, 7790, 7791}, {7792, 7794, 7796}, {7798, 7800, 7802}};
	
	/**
	 * Index-matched with SAMPLE_NAME; SelectPhotoEvent finds the chosen name and loads the file at
	 * the same index.
	 */
	String[] SAMPLE_FILE = {"sample01.jpg", "sample02.jpg", "sample03.jpg", "sample04.jpg", "sample05.jpg"};
	String[] SAMPLE_NAME = {"SAMPLE1", "SAMPLE2", "SAMPLE3", "SAMPLE4", "SAMPLE5"};
	/**
	 * Prefix for class-loader resource names, resolved against the classpath root by
	 * readImageFile.
	 */
	static String FILE_DIR = "data/";
	
	/**
	 * Indexed by firm_ver, which readFile sets to 0 or 1.
	 */
	String[]	FIRM_NAME = {"初期型ファーム", "新型ファーム"};
	
	/**
	 * Non-null only when started through main; init relies on this to add the Load and Save
	 * buttons only in standalone mode.
	 */
	static Frame frame = null;
	
	PhotoPanel photo_panel;
	JPanel		value_panel;
	
	ParamEditPanel[][] ybr_value = new ParamEditPanel[3][3];
	Label[] val_label = new Label[3];
	
	JRadioButton[] str_select_button = new JRadioButton[2];
	JRadioButton[] jpeg_mode_button = new JRadioButton[2];
	
	Choice		photo_choice;
	JButton		reset_button;
	JButton[]	file_button = new JButton[2];		
	Label[]		param_label = new Label[2];
	
	/**
	 * Six derived values filled by calcParam from the Y row of param_ybr.
	 */
	int[] calc_param = new int[6];
	
	Label	name_label = new Label();
	
	Image	src_image = null;		// 元画像データ
	Image	dst_image = null;		// 変換後の画像データ
	
	/**
	 * The current weights: row 0 is Y, row 1 Cb, row 2 Cr, and columns are R, G, B, each kept in
	 * 0..255 by the edit panels' range.
	 */
	int[][]	param_ybr = new int[3][3];
	
	int[] 	src_RGB = new int[SIZE];			// RGBデータ
	int[] 	dst_RGB = new int[SIZE];			// RGBデータ
	
	double[] 	dst_y = new double[SIZE];		// Yデータ
	double[]	dst_r = new double[SIZE];		// Cr/Cbデータ
	double[]	dst_b = new double[SIZE];		// Cr/Cbデータ

	/**
	 * Index 0..2 count red, green and blue levels, and index 3 counts a fixed-weight luminance;
	 * each has 256 bins.
	 */
	int[][]	src_RGBL_lv = new int[4][256];		// RGBLデータ
	int[][]	dst_RGBL_lv = new int[4][256];		// RGBLデータ
	
	/**
	 * A 256 x 128 ARGB pixel buffer that drawHistogram repaints from scratch on every paint.
	 */
	int[] hst_img = new int[256 * 128];
	
	DQTTable	dqt = new DQTTable();
	
	boolean hex_str = false;
	boolean fine_jpeg = false;

	//
	//		メイン処理
	//
	
	public static void main(String[] args){
		
		// アプレット初期化
		frame = new Frame("VQ1015 ENTRY Firmware Tester Ver1.03");
		// Closing the window ends the process, since no browser owns the applet here.
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e){
				System.exit(0);
			}
		});
		
		// Reproduces the applet life cycle by hand: init runs before pack so the preferred size
		// set there decides the frame size.
		Applet applet = new VQTest();
		frame.add(applet);
		applet.init();
		frame.pack();
		frame.setResizable(false);
		frame.setVisible(true);
		applet.start();
		
	}

	//
	//		コンポーネントの構築
	//

	public void init(){
		
		// frame.pack reads this preferred size; setSize covers the case where the applet is hosted
		// without main.
		setPreferredSize(new Dimension(WINDOW_WIDTH, WINDOW_HEIGHT));
		setSize(WINDOW_WIDTH, WINDOW_HEIGHT);
		
		// With a null layout, the two panels appear only where their setBounds calls place them.
		getContentPane().setLayout(null);
		
		// If the system look and feel cannot be set, the exception is dropped and Swing's default
		// is kept.
		try {
			String lf = UIManager.getSystemLookAndFeelClassName();
			UIManager.setLookAndFeel(lf);
			SwingUtilities.updateComponentTreeUI(this);
		} catch (Exception e) {}

		// 画像表示部
		
		initParameter();
		
		// Covers the left 320 pixels; the image is painted at y = 32, under the sample chooser.
		photo_panel = new PhotoPanel();
		photo_panel.setBounds(0, 0, IMAGE_WIDTH, WINDOW_HEIGHT);
		add(photo_panel);
		
		photo_panel.add(new JLabel("画像選択："));
		
		photo_choice = new Choice();
		for (int i = 0; i < 5; i++){
			photo_choice.add(SAMPLE_NAME[i]);
		}
		photo_choice.addItemListener(new SelectPhotoEvent());
		photo_panel.add(photo_choice);
		
		// パラメータ表示部
		
		value_panel = new JPanel();
		value_panel.setBounds(IMAGE_WIDTH, 0, 180, WINDOW_HEIGHT);
		
		BoxLayout box_layout = new BoxLayout(value_panel, BoxLayout.Y_AXIS);
		value_panel.setLayout(box_layout);
		
		add(value_panel);
		
		// 輝度パラメータ
		
		value_panel.add(Box.createRigidArea(new Dimension(16, 20)));

		// Each label is built before its three edit panels; the edit index maps to [num / 3][num %
		// 3], so index 4 is the Cb row's G weight.
		createValueLabel(0);
		createValueEditPanel(0, "Ｒ");
		createValueEditPanel(1, "Ｇ");
		createValueEditPanel(2, "Ｂ");
		
		// 色差パラメータ
		
		value_panel.add(Box.createRigidArea(new Dimension(16, 20)));
		
		createValueLabel(1);
		createValueEditPanel(3, "Ｒ");
		createValueEditPanel(4, "Ｇ");
		createValueEditPanel(5, "Ｂ");

		// 色差パラメータ

		value_panel.add(Box.createRigidArea(new Dimension(16, 20)));
		
		createValueLabel(2);
		createValueEditPanel(6, "Ｒ");
		createValueEditPanel(7, "Ｇ");
		createValueEditPanel(8, "Ｂ");
		
		// 数値表記（１０進／１６進）
		
		value_panel.add(Box.createRigidArea(new Dimension(16, 10)));

		JPanel panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		panel.add(new JLabel("数値表記："));
		
		str_select_button[0] = new JRadioButton("10進", true);
		str_select_button[1] = new JRadioButton("16進");
		
		ButtonGroup bg = new ButtonGroup();
		
		for (int i = 0; i < 2; i++){
			str_select_button[i].addChangeListener(new ChangeStrEvent());
			panel.add(str_select_button[i]);
			bg.add(str_select_button[i]);
		}
		
		value_panel.add(panel);
		
		// All nine panels exist by this point, since the loops above created them.
		for (int i = 0; i < 9; i++){
			ybr_value[i / 3][i % 3].setHexStringFlag(hex_str);
		}
		
		// ＪＰＥＧモード
		
		value_panel.add(Box.createRigidArea(new Dimension(16, 4)));

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		panel.add(new JLabel("画質："));
		
		jpeg_mode_button[0] = new JRadioButton("ノーマル", true);
		jpeg_mode_button[1] = new JRadioButton("ファイン");
		
		ButtonGroup bg2 = new ButtonGroup();
		
		for (int i = 0; i < 2; i++){
			jpeg_mode_button[i].addChangeListener(new ChangeJpegModeEvent());
			panel.add(jpeg_mode_button[i]);
			bg2.add(jpeg_mode_button[i]);
		}
		
		value_panel.add(panel);
		
		// リセットボタン
		
		value_panel.add(Box.createRigidArea(new Dimension(16, 10)));

		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		reset_button = new JButton("Reset");
		reset_button.addActionListener(new ResetParameter());
		panel.add(reset_button);
		
		// ファイル操作ボタン

		if (frame != null) {
			file_button[0] = new JButton("Load");
			file_button[0].addActionListener(new FileReadWrite());
			panel.add(file_button[0]);

			file_button[1] = new JButton("Save");
			file_button[1].addActionListener(new FileReadWrite());
			// Stays disabled until readFile succeeds, because saving needs a loaded firm_data to
			// patch.
			file_button[1].setEnabled(false);
			panel.add(file_button[1]);
		}
		
		value_panel.add(panel);
		
		// ファーム種別表示
		panel = new JPanel();
		panel.setLayout(new BoxLayout(panel, BoxLayout.X_AXIS));
		
		panel.add(name_label);
		
		value_panel.add(panel);
				
		value_panel.add(Box.createRigidArea(new Dimension(16, 32)));
		
		// サンプル画像読み込みと画像変換
		
		src_image = readImageFile(FILE_DIR + SAMPLE_FILE[0]);
		
		// The initial preview follows the same order as updateParameter, with the source histogram
		// built once per image.
		createRGB(src_image, src_RGB);
		createHistogram(src_RGB, src_RGBL_lv);
		
		calcParam();
		convertRGBtoYBR();
		createHistogram(dst_RGB, dst_RGBL_lv);
		
		dst_image = createConvertImage();
	}

	//
	//		YBRパラメータ用ラベル作成
	//

	protected void createValueLabel(int num) {
		
		// Builds the label via setLabelStr, which reads param_ybr, so initParameter must already
		// have run.
		Font font = new Font("Monospaced", Font.PLAIN, 12);
		
		val_label[num] = new Label();
		val_label[num].setAlignment(Label.LEFT);
		val_label[num].setFont(font);
		val_label[num].setMaximumSize(new Dimension(Integer.MAX_VALUE, 12));
		setLabelStr(num);
		
		value_panel.add(val_label[num]);
	}

	//
	//		YBRパラメータ編集用パネル作成
	//

	protected void createValueEditPanel(int num, String str) {
		
		Font font = new Font("Monospaced", Font.PLAIN, 12);
		
		// The listener gets the same index as the panel, so each edit writes back into the
		// matching param_ybr cell.
		ybr_value[num / 3][num % 3] = new ParamEditPanel(new EditValueEvent(num), num);
		ybr_value[num / 3][num % 3].setValueName(str);
		// The range 0..255 with step 1 matches the single unsigned byte each weight takes in
		// firm_data.
		ybr_value[num / 3][num % 3].setValueRangeAndScale(0.0, 255.0, 1.0);
		ybr_value[num / 3][num % 3].setFloatNum(0);
		ybr_value[num / 3][num % 3].setValue(DEFAULT_PARAM[num / 3][num % 3]);
		ybr_value[num / 3][num % 3].setDimension(160, 16);
		ybr_value[num / 3][num % 3].setValueFont(font);
		
		value_panel.add(ybr_value[num / 3][num % 3]);
	}

	//
	//		YBRパラメータの更新
	//

	protected void updateParameter() {
		
		// Rebuilds the whole chain after any weight change; the source image and its histogram
		// stay as they are.
		calcParam();
		convertRGBtoYBR();
		createHistogram(dst_RGB, dst_RGBL_lv);
		
		dst_image = createConvertImage();
		
		repaint();
	}

	//
	//		ラベル文字列の作成
	//

	protected void setLabelStr(int num) {
		
		// The signs printed here match convertRGBtoYBR; with the defaults the sums are Y = 77 +
		// 150 + 29 = 256, Cb = -42 - 85 + 128 = 1 and Cr = 128 - 107 - 21 = 0.
		switch(num) {
			
			case 0:
				String str = "Y  = " + getValueString(param_ybr[num][0]) + " + " +
									   getValueString(param_ybr[num][1]) + " + " +
									   getValueString(param_ybr[num][2]) + " = ";
				str += getValueString(param_ybr[num][0] + param_ybr[num][1] + param_ybr[num][2]);
				val_label[0].setText(str);
				break;
			case 1:
				str = "Cb = -" + getValueString(param_ybr[num][0]) + " - " +
								 getValueString(param_ybr[num][1]) + " + " +
								 getValueString(param_ybr[num][2]) + " = ";
				str += getValueString(-param_ybr[num][0] - param_ybr[num][1] + param_ybr[num][2]);
				val_label[1].setText(str);
				break;
			case 2:
				str = "Cr = " + getValueString(param_ybr[num][0]) + " - " +
								getValueString(param_ybr[num][1]) + " - " +
								getValueString(param_ybr[num][2]) + " = ";
				str += getValueString(param_ybr[num][0] - param_ybr[num][1] - param_ybr[num][2]);
				val_label[2].setText(str);
				break;
		}
	}

	//
	//		YBRパラメータからＩＣ内部用パラメータを算出
	//

	protected void calcParam() {
		
		int div;
		
		// ＢＲパラメータ作成
		
		div = (param_ybr[0][0] + param_ybr[0][1]);
		// Stops a division by zero when both weights are 0; div becomes 1 instead.
		if (div < 1) div = 1;
		calc_param[0] = -(param_ybr[0][0] * 256 / div) / 2;
		calc_param[1] = -(param_ybr[0][1] * 256 / div) / 2;
		calc_param[2] = ((256 - param_ybr[0][2]) * 256 / div) / 2;

		// With defaults div = 179, giving [3] = 256 / 2 = 128, [4] = -(214) / 2 = -107 and [5] =
		// -(41) / 2 = -20, because integer division truncates toward zero.
		div = (param_ybr[0][1] + param_ybr[0][2]);
		if (div < 1) div = 1;
		calc_param[3] = ((256 - param_ybr[0][0]) * 256 / div) / 2;
		calc_param[4] = -(param_ybr[0][1] * 256 / div) / 2;
		calc_param[5] = -(param_ybr[0][2] * 256 / div) / 2;

		if (param_label[0] != null) {
			param_label[0].setText(" " + calc_param[0] + " , " + calc_param[1] + " , " + calc_param[2]);
		}

		if (param_label[1] != null) {
			param_label[1].setText(" " + calc_param[3] + " , " + calc_param[4] + " , " + calc_param[5]);
		}
	}

	//
	//		数値の文字列表現
	//

	protected String getValueString(int val) {
		
		if (!hex_str) {
			return Integer.toString(val);
		} else {
			// Negative sums show as 32-bit two's complement in hex, so -1 displays as FFFFFFFF and
			// 256 as 100.
			return Integer.toHexString(val).toUpperCase();
		}
	}

	//
	//		YBRパラメータのリセット処理
	//

	class ResetParameter implements ActionListener {
		/**
		 * Restores DEFAULT_PARAM, which readFile overwrites with the loaded weights, so after a
		 * load Reset returns to that firmware's values and not to the built-in ones.
		 */
		public void actionPerformed(ActionEvent e) {
			for (int i = 0; i < 3; i++){
				for (int j = 0; j < 3; j++){
					ybr_value[i][j].setValue(DEFAULT_PARAM[i][j]);
					param_ybr[i][j] = DEFAULT_PARAM[i][j];
				}
				setLabelStr(i);
			}
			updateParameter();
		}
	}

	//
	//		ファイル操作ボタンのイベントリスナー
	//

	class FileReadWrite implements ActionListener {
		/**
		 * Both buttons share this class; the Load command takes the first branch and any other
		 * command takes the save branch.
		 */
		public void actionPerformed(ActionEvent e) {
			
			FileFilter filter = new FileNameExtensionFilter("VQ1015ファーム", "bin");
			
			if (e.getActionCommand() == "Load") {
				JFileChooser fc = new JFileChooser(FIRM_DIR);
				fc.addChoosableFileFilter(filter);
				int selected = fc.showOpenDialog(frame);
				if (selected == JFileChooser.APPROVE_OPTION) {
					if (readFile(fc.getSelectedFile())) {
						file_button[1].setEnabled(true);
					}
				}
			} else {
				JFileChooser fc = new JFileChooser(FIRM_DIR);
				fc.addChoosableFileFilter(filter);
				int selected = fc.showSaveDialog(frame);
				if (selected == JFileChooser.APPROVE_OPTION) {
					// A failed save shows a dialog, but a failed load only leaves Save disabled,
					// with no message.
					if (!writeFile(fc.getSelectedFile())) {
						JOptionPane.showMessageDialog(frame, "ファームを保存できませんでした", "Save", JOptionPane.ERROR_MESSAGE);
					}
				}
			}
		}
		
		public boolean readFile(File file) {

			// The length check comes first, so a wrong-sized file is rejected before anything is
			// read or changed.
			if (file.length() != FIRM_FILESIZE) {
				return false;
			}

			// ファイルを読み込んでデータを変数に格納させる
			try{
				FileInputStream fs = new FileInputStream(file);
				fs.read(firm_data);
				fs.close();
				
				// Remembered so the next chooser opens at the loaded file.
				FIRM_DIR = file.getPath();
			}
			catch(FileNotFoundException e){
				return false;
			}
			catch(IOException e){
				return false;
			}

			// ファームバージョンの識別
			firm_ver = 0;

			// The last byte of the image picks the layout: 0xaa selects PARAM_POS2, and any other
			// value selects PARAM_POS1 with firm_ver 0, so the offsets match the table's.
			if ((firm_data[0x7fff] & 0xff) != 0xaa) {
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						PARAM_POS[i][j] = PARAM_POS1[i][j];
					}
				}
			} else {
				firm_ver = 1;
				for (int i = 0; i < 3; i++) {
					for (int j = 0; j < 3; j++) {
						PARAM_POS[i][j] = PARAM_POS2[i][j];
					}
				}
			}
			
			// Must follow the version check, because firm_ver indexes FIRM_NAME.
			name_label.setText(FIRM_NAME[firm_ver]);
			
			// YBRパラメータを格納する
			
			for (int i = 0; i < 3; i++){
				for (int j = 0; j < 3; j++){
					// Masking turns the signed byte into 0..255, so a stored byte of -128 becomes
					// weight 128.
					param_ybr[i][j] = firm_data[PARAM_POS[i][j]] & 0xff;
					ybr_value[i][j].setValue(param_ybr[i][j]);
					DEFAULT_PARAM[i][j] = param_ybr[i][j];
				}
				setLabelStr(i);
			}
			// Runs once after all nine weights and labels are in place, so the preview reflects
			// the loaded firmware.
			updateParameter();
			
			// 量子化テーブルを読み込む
			
			dqt.readDQTTable(firm_data, firm_ver);
			// Selecting a radio button fires ChangeJpegModeEvent, so fine_jpeg follows whether the
			// loaded table is the default one.
			if (dqt.checkDQTDefault()) {
				jpeg_mode_button[0].setSelected(true);
				jpeg_mode_button[1].setSelected(false);
			} else {
				jpeg_mode_button[0].setSelected(false);
				jpeg_mode_button[1].setSelected(true);
			}
			
			return true;
		}
		
		public boolean writeFile(File file) {

			// YBRパラメータをバイナリに埋め込む
			
			for (int i = 0; i < 3; i++){
				for (int j = 0; j < 3; j++){
					// The cast keeps the low 8 bits, which is the whole value for weights in
					// 0..255.
					firm_data[PARAM_POS[i][j]] = (byte)param_ybr[i][j];
				}
			}
			
			// 現在日時をコピーする

			SimpleDateFormat df = new SimpleDateFormat ("yyyy:MM:dd HH:mm:ss");
			// The pattern yields exactly 4+1+2+1+2+1+2+1+2+1+2 = 19 ASCII characters, copied to
			// firm_data[0x1003] through firm_data[0x1015].
			String date_str = df.format(Calendar.getInstance().getTime());
			byte[] date_byte;
			try {
				date_byte = date_str.getBytes("US-ASCII");
				for (int i = 0; i < 19; i++) {
					firm_data[0x1003 + i] = date_byte[i];
				}
			} catch (UnsupportedEncodingException e1) {
			}
			
			// 量子化係数を作成
			
			if (!fine_jpeg) {
				// The table is chosen by fine_jpeg and written per firm_ver, so a load must set
				// both before a save.
				dqt.setDQTTableDefault();
			} else {
				dqt.setDQTTable(92);
			}
			dqt.writeDQTTable(firm_data, firm_ver);
			
			// ファイルに書き出し
			try{
				// firm_data has already been patched above, so a failed write still leaves the
				// edited weights, date and table in memory.
				FileOutputStream fs = new FileOutputStream(file);
				fs.write(firm_data);
				fs.close();
			} catch(FileNotFoundException e){
				return false;
			} catch(IOException e){
				return false;
			}

			return true;
		}
	}

	//
	//		サンプル写真の選択イベント
	//		
	
	class SelectPhotoEvent implements ItemListener {
		/**
		 * Only the source side changes here; the current param_ybr is reused, so calcParam is not
		 * needed.
		 */
		public void itemStateChanged(ItemEvent e) {
			for (int i = 0; i < 5; i++){
				String str = photo_choice.getSelectedItem();
				if (str.equals(SAMPLE_NAME[i])) {
					src_image = readImageFile(FILE_DIR + SAMPLE_FILE[i]);
					createRGB(src_image, src_RGB);
					createHistogram(src_RGB, src_RGBL_lv);

					convertRGBtoYBR();
					createHistogram(dst_RGB, dst_RGBL_lv);
					dst_image = createConvertImage();
					repaint();
				}
			}
		}
	}

	//
	//		YBRパラメータの入力イベントリスナー
	//
	
	class EditValueEvent implements AdjustmentListener {
		
		private int	num = 0;
		
		public EditValueEvent(int num){
			this.num = num;
		}
		
		public void adjustmentValueChanged(AdjustmentEvent e) {

			// Stores the new value, forwards the event so the panel updates its own display, then
			// rebuilds only the affected row's label.
			param_ybr[num / 3][num % 3] = e.getValue();
			ybr_value[num / 3][num % 3].adjustmentValueChanged(e);
			setLabelStr(num / 3);
			updateParameter();
		}
	}
	
	//
	//		数値表記のイベントリスナー
	//
	
	class ChangeStrEvent implements ChangeListener {
		public void stateChanged(ChangeEvent e) {

			JRadioButton button = (JRadioButton)e.getSource();

			// ChangeEvent also fires on rollover and press; this check acts only for the button
			// that has just become selected.
			if (button.isSelected()) {
				hex_str = false;
				if (button.equals(str_select_button[1])) {
					hex_str = true;
				}
				for (int i = 0; i < 9; i++){
					ybr_value[i / 3][i % 3].setHexStringFlag(hex_str);
				}
				for (int i = 0; i < 3; i++){
					setLabelStr(i);
				}
				
				repaint();
			}
		}
	}
	
	//
	//		ＪＰＥＧモードのイベントリスナー
	//
	
	class ChangeJpegModeEvent implements ChangeListener {
		public void stateChanged(ChangeEvent e) {
			
			JRadioButton button = (JRadioButton)e.getSource();
			
			// fine_jpeg is read only by writeFile, so switching modes does not change the preview.
			if (button.isSelected()) {
				if (button.equals(jpeg_mode_button[0])) {
					fine_jpeg = false;
				}
				if (button.equals(jpeg_mode_button[1])) {
					fine_jpeg = true;
				}
			}
		}
	}
	
	//
	//		設定値の初期化
	//

	protected void initParameter() {

		// Copies the values cell by cell, so later edits to param_ybr leave DEFAULT_PARAM
		// untouched.
		for (int i = 0; i < 9; i++) {
			param_ybr[i / 3][i % 3] = DEFAULT_PARAM[i / 3][i % 3];
		}
	}

	//
	//		画像読み込み
	//
	
	public Image readImageFile(String filename) {
		
		Image	img = null;
		
		try{
			// The name is looked up on the classpath; a read IOException is printed and null is
			// returned.
			URL url = getClass().getClassLoader().getResource(filename);
			img = ImageIO.read(url);
		}
		catch(IOException e){
			e.printStackTrace() ; 
		}
		
		return img;
	}

	//
	//		画像読み込み
	//
	
	public Image readImageURL(String url_str) {
		
		URL url = null ; 
		
		try{ 
			url = new URL(url_str) ; 
		}catch( MalformedURLException e){
			// Returns null for a malformed string; otherwise loading is left to Applet.getImage.
			return null;
		}
		
		return getImage(url);
	}
	
	//
	//		ヒストグラム作成
	//
	
	protected void createHistogram(int[] rgb, int[][] histogram) {
		
		// The histogram arrays are reused, so all four channels are zeroed before counting.
		for(int i = 0; i < 256; i++) {
			histogram[0][i] = 0;
			histogram[1][i] = 0;
			histogram[2][i] = 0;
			histogram[3][i] = 0;
		}
		
		for (int i = 0; i < SIZE; i++){
			Color pixel = new Color(rgb[i]);
			histogram[0][pixel.getRed()]++;
			histogram[1][pixel.getGreen()]++;
			histogram[2][pixel.getBlue()]++;
			
			// Uses fixed weights that sum to 256, independent of the edited ones; white gives 255
			// * 256 / 256 = 255, and the clamp only caps the result.
			int y = pixel.getRed() * 77 + pixel.getGreen() * 150 + pixel.getBlue() * 29;
			y /= 256;
			if (y > 255) {
				y = 255;
			}
			histogram[3][y]++;
		}
	}

	//
	//		ヒストグラム描画
	//
	
	protected void drawHistogram(Graphics2D g, int[][] level) {
		
		// 表示枠
		
		g.setColor(new Color(64, 64, 64));
		// Dark frame behind the graph; the 256 x 128 image drawn at (32, 280) sits inside it.
		g.fillRect(4, 276, 312, 138);
		
		for (int i = 0; i < 256 * 128; i++) {
			hst_img[i] = 0xff404040;
		}
		
		// Only the R, G and B channels are drawn, OR-ed into the gray background, so overlaps mix:
		// red over the background gives 0xffff4040.
		for (int i = 0; i < 256; i++) {
			drawHstLine(i, level[0][i], 0xffff0000);
			drawHstLine(i, level[1][i], 0xff00ff00);
			drawHstLine(i, level[2][i], 0xff0000ff);
		}
		
		Image img = createImage(new MemoryImageSource(256, 128, hst_img, 0, 256));
		g.drawImage(img, 32, 280, null);
	}
	
	protected void drawHstLine(int x, int y, int rgb) {
		
		// A count of 5120 maps to 127 rows, so 2560 gives 63; bars grow upward from the bottom
		// row, 127.
		int cnt = y * 127 / 5120;
		if (cnt > 127) {
			cnt = 127;
		}
		
		for (int i = 0; i < cnt; i++) {
			hst_img[x + (127 - i) * 256] |= rgb;
		}
	}
	
	protected void drawHistogramSub(Graphics2D g, int x, int y, int[] val, Color col) {
		
		g.setColor(new Color(16, 16, 16));
		g.drawRect(x, y, 130, 66);

		// Draws half-transparent, and the composite is reset to opaque SRC at the end so later
		// drawing is unaffected.
		AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5F);
		g.setComposite(ac);
		
		g.setColor(col);

		for (int i = 0; i < 128; i++) {
			// Each of the 128 columns merges two adjacent bins, and 5120 counts fill the 64-pixel
			// height.
			int cnt = val[i * 2] + val[i * 2 + 1];
			cnt = (cnt * 64) / 5120;
			if (cnt > 64) {
				cnt = 64;
			}
			g.drawLine(x + i + 1, y + 65, x + i + 1, y + 65 - cnt);
		}
		
		ac = AlphaComposite.getInstance(AlphaComposite.SRC, 1.0f);
		g.setComposite(ac);
	}

	//
	//		ＲＧＢデータの作成
	//
	
	protected void createRGB(Image	img, int[] rgb) {
		
		// Grabs the top-left 320 x 240 region into rgb with one row per IMAGE_WIDTH entries; an
		// interruption is ignored.
		PixelGrabber grab = new PixelGrabber(img, 0, 0, IMAGE_WIDTH, IMAGE_HEIGHT, rgb, 0, IMAGE_WIDTH);
		
		try {
			grab.grabPixels();
		} catch (InterruptedException ex) {}
	}
	
	// RGBからＹＢＲに変換
	
	protected void convertRGBtoYBR() {

		for (int i = 0; i < SIZE; i++) {
			Color src_color = new Color(src_RGB[i]);
			
			// The weights act as fixed point scaled by 256; with defaults, a white pixel gives y =
			// 65280, cb = 255 and cr = 0.
			int y = param_ybr[0][0] * src_color.getRed() + 
					param_ybr[0][1] * src_color.getGreen() +
					param_ybr[0][2] * src_color.getBlue();
			
			int cb = -param_ybr[1][0] * src_color.getRed() -
						param_ybr[1][1] * src_color.getGreen() +
						param_ybr[1][2] * src_color.getBlue();
			
			int cr = param_ybr[2][0] * src_color.getRed() -
						param_ybr[2][1] * src_color.getGreen() -
						param_ybr[2][2] * src_color.getBlue();
			
			// For that white pixel, r = 16711680 / 65536 = 255, g = 16689240 / 65536 = 254 and b =
			// 16827450 / 65536 = 256, which the clamp below brings to 255.
			int r = 256 * y + 359 * cr;
			int g = 256 * y - 88 * cb - 183 * cr;
			int b = 256 * y + 454 * cb;

			// Integer division truncates toward zero, so small negative sums already become 0
			// before the clamp.
			r /= 65536;
			g /= 65536;
			b /= 65536;
			
			if (r > 255) r = 255;
			if (r < 0) r = 0;
			
			if (g > 255) g = 255;
			if (g < 0) g = 0;
			
			if (b > 255) b = 255;
			if (b < 0) b = 0;

			Color dst_color = new Color(r, g, b);
			
			dst_RGB[i] = dst_color.getRGB();
		}
	}
	
	// ＲＧＢデフォルト変換
	
	protected void convertRGB() {

		for (int i = 0; i < SIZE; i++) {
			Color color = new Color(src_RGB[i]);
			
			Color dst = color.brighter();
			
			dst_RGB[i] = dst.getRGB();
		}
	}
	
	//
	//		変換されたデータからの画像作成
	//
	
	protected Image createConvertImage() {

		// Builds a new Image from dst_RGB on every call, so it must run after convertRGBtoYBR.
		return createImage(new MemoryImageSource(IMAGE_WIDTH , IMAGE_HEIGHT, dst_RGB, 0, IMAGE_WIDTH));
	}
	
	// 輝度・色差パラメータ用パネル
	
	class ParamEditPanel extends EditValuePanel {
		
		protected int	num = 0;
		
		/**
		 * num is the flat 0..8 index, the same one given to the EditValueEvent listener.
		 */
		public ParamEditPanel(AdjustmentListener listener, int num) {
			super(listener);
			
			this.num = num;
		}

		/**
		 * Replaces the base panel's layout: the name sits at the left, the 120-pixel scroll bar
		 * just to its right, and the value label against the right edge.
		 */
		protected void layoutObject() {
			
			SpringLayout spring_layout = new SpringLayout();
			setLayout(spring_layout);
			spring_layout.putConstraint(SpringLayout.WEST, value_name, 4, SpringLayout.WEST, this);
			spring_layout.putConstraint(SpringLayout.WEST, scroll, 2, SpringLayout.EAST, value_name);
			spring_layout.putConstraint(SpringLayout.EAST, value_label, 0, SpringLayout.EAST, this);
			
			scroll.setPreferredSize(new Dimension(120, 14));
		}
	}

	//
	//		画像表示パネル
	//
	
	class PhotoPanel extends JPanel implements MouseListener{
		
		/**
		 * True only while the mouse is pressed over the panel: pressing shows the original image,
		 * and releasing or leaving shows the converted one.
		 */
		boolean	show_org = false;
		
		public PhotoPanel(){
			addMouseListener(this);
		}
		
		/**
		 * Each image is paired with its own histogram, so the histogram always matches what is
		 * shown.
		 */
		public void paint(Graphics g) {
			super.paint(g);

			if (show_org) {
				
				if (src_image != null) {
					g.drawImage(src_image, 0, 32, null);
					drawHistogram((Graphics2D)g, src_RGBL_lv);
				}
			} else {
				
				if (dst_image != null) {
					g.drawImage(dst_image, 0, 32, null);
					drawHistogram((Graphics2D)g, dst_RGBL_lv);
				}
			}
		}

		public void mouseClicked(MouseEvent e) {}

		public void mouseEntered(MouseEvent e) {}

		public void mouseExited(MouseEvent e){
			show_org = false;
			repaint();
		}

		public void mousePressed(MouseEvent e){
			show_org = true;
			repaint();
		}

		public void mouseReleased(MouseEvent e){
			show_org = false;
			repaint();
		}
	}
}
