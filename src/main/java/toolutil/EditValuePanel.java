/*
 * Shows one numeric setting as a horizontal scroll bar with a name label, a formatted value label
 * and a unit label. The scroll bar holds the value times the scale as an int, and getValue divides
 * it back. Range, scale, decimal count and hex flag all feed the label text through
 * getValueString. When no listener is passed, the panel listens to its own scroll bar, refreshing
 * the label and calling the ScrollEvent callback whenever the int changes.
 */
package toolutil;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.text.DecimalFormat;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.SpringLayout;

public class EditValuePanel extends JPanel implements AdjustmentListener {
	// 部品
	protected JLabel value_name;
	protected JLabel value_label;
	protected JLabel unit;
	protected JScrollBar scroll;
	protected ScrollEvent event = null;

	/**
	 * Last scroll bar int the panel handled; adjustmentValueChanged compares against it to ignore
	 * events that bring no change.
	 */
	protected int value = 0;
	private double value_min = 0;
	private double value_max = 100;
	private double value_scale = 1.0;
	private int float_num = 2;
	private boolean hex_str = false;
	private Dimension dimension = new Dimension(160, 32);

	// コンストラクタ
	public EditValuePanel(AdjustmentListener listener) {
		// A null listener means the panel itself; a non-null one replaces it, and then this class
		// no longer refreshes the label or calls the ScrollEvent when the bar moves.
		if (listener == null)
			listener = this;
		// Components must exist before layoutObject ties constraints to them.
		createObject(listener);
		layoutObject();
		add(value_name);
		add(value_label);
		add(unit);
		add(scroll);

		value_label.setText(getValueString());
		setVisible(true);
	}

	// イベントアクション設定
	public void setEventAction(ScrollEvent ev) {
		event = ev;
	}

	// オブジェクト生成
	protected void createObject(AdjustmentListener listener) {
		this.setPreferredSize(dimension);

		value_name = new JLabel(" ");
		value_label = new JLabel();
		unit = new JLabel();
		// Extent 0 lets the value reach the maximum; the bounds come from the default range and
		// scale, 0 to 100.
		scroll = new JScrollBar(JScrollBar.HORIZONTAL,
				0, 0, (int) (value_min * value_scale), (int) (value_max * value_scale));
		if (listener != null)
			scroll.addAdjustmentListener(listener);
		scroll.setPreferredSize(new Dimension(160, 14));
	}

	// オブジェクト配置
	protected void layoutObject() {
		SpringLayout spring_layout = new SpringLayout();
		this.setLayout(spring_layout);

		spring_layout.putConstraint(SpringLayout.NORTH, value_name, 4, SpringLayout.NORTH, this);
		spring_layout.putConstraint(SpringLayout.WEST, value_name, 4, SpringLayout.WEST, this);
		spring_layout.putConstraint(SpringLayout.NORTH, value_label, 4, SpringLayout.NORTH, this);
		spring_layout.putConstraint(SpringLayout.EAST, value_label, -4, SpringLayout.WEST, unit);
		spring_layout.putConstraint(SpringLayout.NORTH, unit, 4, SpringLayout.NORTH, this);
		spring_layout.putConstraint(SpringLayout.EAST, unit, -4, SpringLayout.EAST, this);
		// Only the scroll bar's top is tied, one pixel below the name label.
		spring_layout.putConstraint(SpringLayout.NORTH, scroll, 1, SpringLayout.SOUTH, value_name);
	}

	// パネルサイズ
	public void setDimension(int w, int h) {
		dimension = new Dimension(w, h);
		// Caps the height at h while letting the width grow.
		this.setMaximumSize(new Dimension(Integer.MAX_VALUE, h));
		this.setPreferredSize(dimension);
	}

	public void setWidth(int width) {
		Dimension dim = new Dimension(width, dimension.height);
		this.setPreferredSize(dim);
		// Unlike setDimension, also widens the scroll bar to match.
		scroll.setPreferredSize(new Dimension(width, 14));
		dimension = dim;
	}

	// フォント
	public void setValueFont(Font font) {
		value_name.setFont(font);
		value_label.setFont(font);
		unit.setFont(font);
	}

	// 値名
	public void setValueName(String name) {
		value_name.setText(name);
	}

	// 単位
	public void setUnitString(String unit_string) {
		unit.setText(unit_string);
	}

	// 値範囲＆スケール設定
	public void setValueRangeAndScale(double value_min, double value_max, double scale) {
		this.value_min = value_min;
		this.value_max = value_max;
		this.value_scale = scale;
		// Range 0 to 10 with scale 10 gives bar bounds 0 to 100. The current int is kept (clamped
		// into the new bounds), so a new scale changes its meaning: an int of 35 reads 3.5 at
		// scale 10 but 35 at scale 1.
		scroll.setValues(scroll.getValue(), 0, (int) (value_min * value_scale), (int) (value_max * value_scale));
		scroll.setMinimum((int) (value_min * value_scale));
		value_label.setText(getValueString());
	}

	// 小数点以下桁数
	public void setFloatNum(int num) {
		float_num = num;
		value_label.setText(getValueString());
	}

	public void setHexStringFlag(boolean flag) {
		hex_str = flag;
		value_label.setText(getValueString());
	}

	// 値設定
	public void setValue(double value) {
		// The scroll bar clamps the int to its bounds; with the panel as its own listener, the
		// adjustment event fires inside scroll.setValue before this.value is set, so the label and
		// callback run for a changed value, and this.value then takes the unclamped product.
		scroll.setValue((int) (value * value_scale));
		this.value = (int) (value * value_scale);
	}

	// 値取得
	public int toInteger() {
		// Raw scaled int, for example 35 for 3.5 at scale 10.
		return scroll.getValue();
	}

	public double getValue() {
		return scroll.getValue() / value_scale;
	}

	// 描画
	@Override
	public void paint(Graphics g) {
		super.paint(g);
	}

	// スクロールバーイベント
	class ScrollAdjustmentEvent implements AdjustmentListener {
		/**
		 * Refreshes and calls back on every adjustment, without the change check that the panel's
		 * own handler makes.
		 */
		@Override
		public void adjustmentValueChanged(AdjustmentEvent e) {
			value_label.setText(getValueString());
			if (event != null)
				event.execEvent();
		}
	}

	/**
	 * Callback run after the value label has been refreshed for a new scroll value.
	 */
	public interface ScrollEvent {
		public void execEvent();
	}

	// スクロールバーイベント
	@Override
	public void adjustmentValueChanged(AdjustmentEvent e) {
		// The callback runs before value is updated, so during execEvent the field still holds the
		// previous int.
		if (value != scroll.getValue()) {
			value_label.setText(getValueString());
			if (event != null)
				event.execEvent();
			value = scroll.getValue();
		}
	}

	// 値の文字列化
	protected String getValueString() {
		if (!hex_str)
			return new DecimalFormat(getValueFormat()).format(getValue());
		else {
			// With decimals, 3.5 becomes Double.toHexString form "0X1.CP1"; without, the value is
			// truncated to an int first, so 255.9 shows as "FF".
			if (float_num > 0)
				return Double.toHexString(getValue()).toUpperCase();
			else
				return Integer.toHexString((int) getValue()).toUpperCase();
		}
	}

	// 値の書式フォーマット
	protected String getValueFormat() {
		// float_num 2 gives "0.00", so 3.456 shows as 3.46; zero or a negative count gives "0", a
		// whole number.
		String format = "0";

		if (float_num > 0) {
			format += ".";
			for (int lp1 = 0; lp1 < float_num; lp1++)
				format += "0";
		}
		return format;
	}

}
