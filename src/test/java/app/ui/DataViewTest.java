package app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;

import org.junit.Test;

import app.bank.DesignComponent;

public class DataViewTest {

	private static Component named(DataView view, String name) {
		for (Component c : view.getComponents()) {
			if (name.equals(c.getName()) && c.isVisible()) {
				return c;
			}
		}
		return null;
	}

	/** drags c by (dx, dy) */
	private static void drag(Component c, int dx, int dy) {
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED, 0, 0, 2, 2, 1, false));
		c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_RELEASED, 0, 0, 2 + dx, 2 + dy, 1, false));
	}

	@Test
	public void piecesDroppedOnTargetsAreTheAnswers() {
		DataView view = new DataView(400, 200, null, Arrays.asList(
				new DesignComponent("NonRes", "Non Reusable", "MOVABLE", 0, 0, 10, 10, true, false, false),
				new DesignComponent("E", "TargetE", "TARGET", 20, 1, 10, 150, false, true, false),
				new DesignComponent("F", "", "TEXTFIELD", 10, 1, 200, 10, false, false, false)));
		Component piece = named(view, "NonRes");
		drag(piece, 5, 145);
		assertEquals(Collections.singletonMap("E", "Non Reusable"), view.getAnswers());
		assertFalse(piece.isVisible());

		drag(named(view, "NonRes"), 300, -140); // off the target, onto nothing
		assertEquals(new HashMap(), view.getAnswers());
		assertTrue(piece.isVisible());

		HashMap given = new HashMap();
		given.put("E", new String[] { "Non Reusable", "Other" });
		given.put("F", "42");
		view.setAnswers(given);
		HashMap expected = new HashMap();
		expected.put("E", "Non Reusable");
		expected.put("F", "42");
		assertEquals(expected, view.getAnswers());
	}

	@Test
	public void inputPanelTakesTheAnswersOfItsOwnFieldsOnly() {
		InputPanel input = new InputPanel(Arrays.asList(
				new DesignComponent("NonRes", "Non Reusable", "MOVABLE", 0, 0, 10, 10, true, false, false),
				new DesignComponent("E", "TargetE", "TARGET", 20, 1, 10, 150, false, true, false),
				new DesignComponent("F", "", "TEXTFIELD", 10, 1, 200, 10, false, false, false)));
		HashMap given = new HashMap();
		given.put("E", "NonRes");
		given.put("F", new String[] { "42", "forty-two" });
		given.put("G", new String[] { "of another question" });
		input.setValues(given);
		HashMap values = input.getValues();
		assertEquals("NonRes", values.get("E"));
		assertEquals(Arrays.asList("42", "forty-two"), Arrays.asList((String[]) values.get("F")));
		assertEquals(2, values.size());
	}
}
