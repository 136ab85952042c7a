/*
 * Checks that EditValuePanel shows its value with the set scale, decimals and hex mode, and runs
 * its event action only when the value changes.
 */
package toolutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class EditValuePanelTest {

	@Test
	public void scaledValueTextAndEventOnChangeOnly() {
		EditValuePanel panel = new EditValuePanel(null);
		int[] calls = { 0 };
		panel.setEventAction(() -> calls[0]++);
		panel.setValueRangeAndScale(0.0, 10.0, 100.0);

		panel.setValue(2.5);
		assertEquals(2.5, panel.getValue(), 0.0);
		// With the default decimals, 2.5 shows as 2.50.
		assertEquals("2.50", panel.value_label.getText());
		assertEquals(1, calls[0]);

		panel.setValue(2.5);
		// Setting the same value again fires no event.
		assertEquals(1, calls[0]);

		panel.setFloatNum(0);
		panel.setHexStringFlag(true);
		panel.setValue(10);
		// With no decimals and hex on, 10 shows as A, and the change fires the second event.
		assertEquals("A", panel.value_label.getText());
		assertEquals(2, calls[0]);
	}
}
