/*
 * Builds a Swing panel that shows one choice question's options, each as a toggle button beside
 * its statement text, optionally followed by the option's comment, with red separators between
 * options. buildQuestionPanel first reorders the options by the given positions. It then creates
 * per-option buttons and text components and picks which component displays each statement and
 * comment. Finally it lays everything out in a GridBagLayout. The response array seeds the button
 * selection; in review mode (showComment) the buttons are locked and correct options are
 * highlighted.
 */
package app.quiz.ui;

import app.bank.ChoiceOption;
import app.bank.OptionQuestion;
import app.bank.Question;
import app.bank.SelectManyQuestion;
import app.bank.SingleChoicePart;
import app.security.App;
import app.ui.ColoredSeparator;
import app.ui.UiFactory;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;

public class QuestionPanelBuilder
{

	/**
	 * Shared frame used only by main to display the sample panel.
	 */
	static JFrame testFrame = new JFrame("Test");

	/**
	 * q's specific part must be an OptionQuestion, or the cast below throws ClassCastException.
	 * positions, when non-null, lists indices into the full option list in display order. response
	 * holds one flag per option in that same display order.
	 */
	public static JPanel buildQuestionPanel(Question q, boolean showComment, boolean allowMultipleOption,
			boolean[] response, Integer[] positions)
	{
		List<ChoiceOption> opts;
		List<JCheckBox> checkBoxes = new ArrayList<>();
		List<JRadioButton> radioButtons = new ArrayList<>();
		List<Component> commentPanes = new ArrayList<>();
		List<Component> statementPanes = new ArrayList<>();
		List<JEditorPane> jepCommentPaneList = new ArrayList<>();
		List<JEditorPane> jepStatementPaneList = new ArrayList<>();
		List<JTextArea> commentTextAreas = new ArrayList<>();
		List<JTextArea> statementTextAreas = new ArrayList<>();
		List<Object[]> statementTexts = new ArrayList<>();
		List<Object[]> commentTexts = new ArrayList<>();
		Object[] commentText, statementText;
		int customFontSize = 0;
		int correctOptionCount = 0;
		int i;
		OptionQuestion oq = null;
		oq = (OptionQuestion) q.getSpecificPart();
		SelectManyQuestion stm = oq instanceof SelectManyQuestion ? (SelectManyQuestion) oq : null;
		SingleChoicePart scq = oq instanceof SingleChoicePart ? (SingleChoicePart) oq : null;

		//-> extract options as per positions
		List<ChoiceOption> allOptions = oq.getOptions();
		// Example: with options A, B, C and positions {2, 0}, opts becomes C, A; a position
		// outside the option list throws IndexOutOfBoundsException from get.
		if (positions != null)
		{
			opts = new ArrayList<>(allOptions.size());
			for (Integer position : positions)
			{
				opts.add((allOptions.get(position)));
			} // end of for-int
		} else {
			opts = allOptions;
		}
		//<-

		//-> setup onscreen components (radio/checkbox/jtextpanes etc)
		int d1 = 0, d2 = 0;
		// checkBoxes is still empty here, so d1 equals the option count and exactly one check box
		// and one radio button are made per option.
		d1 = opts.size() - checkBoxes.size();
		d2 = opts.size();
		for (int i2 = 0; i2 < d1; i2++)
		{
			JCheckBox checkBox = UiFactory.createCheckBox("");
			checkBoxes.add(checkBox);
			checkBox.setBackground(Color.white);

			JRadioButton radioButton = UiFactory.createRadioButton();
			radioButtons.add(radioButton);
			radioButton.setBackground(Color.white);

		}
		commentPanes.clear();
		statementPanes.clear();
		for (int i3 = 0; i3 < opts.size(); i3++)
		{
			if (opts.get(i3).isCorrect()) correctOptionCount++;

			commentText = new Object[]
			{ false, "" };
			statementText = new Object[]
			{ false, "" };
			// Only plain-text options pass through App.toHtml, whose result is read as a pair: a
			// Boolean flag first, then the String to display. HTML options keep the {false, ""}
			// placeholder because their raw statement and comment are used later.
			if (!opts.get(i3).isHTML())
			{
				statementText = App.toHtml(null, opts.get(i3).getStatement());
				commentText = App.toHtml(null, opts.get(i3).getShortcomment());
			}
			statementTexts.add(statementText);
			commentTexts.add(commentText);
			while (jepCommentPaneList.size() <= i3)
			{
				//comment panes
				JEditorPane jep = UiFactory.createHtmlEditorPane();
				jep.setContentType("text/html");
				jepCommentPaneList.add(jep);

				//statement panes
				JEditorPane jep2 = UiFactory.createHtmlEditorPane();
				jep2.setContentType("text/html");
				jepStatementPaneList.add(jep2);
			} // end of while

			while (commentTextAreas.size() <= i3)
			{
				commentTextAreas.add(UiFactory.createTextArea());
				statementTextAreas.add(UiFactory.createTextArea());
			} // end of while

			if (opts.get(i3).isHTML())
			{
				commentPanes.add(jepCommentPaneList.get(i3));
				statementPanes.add(jepStatementPaneList.get(i3));
			} else {
				// plain text goes to an editor pane only when the conversion flagged it as HTML
				if (Boolean.TRUE.equals(statementText[0])) statementPanes.add(jepStatementPaneList.get(i3));
				else statementPanes.add(statementTextAreas.get(i3));
				if (Boolean.TRUE.equals(commentText[0])) commentPanes.add(jepCommentPaneList.get(i3));
				else commentPanes.add(commentTextAreas.get(i3));
			}
		} // end of for - options

		//<-
		//-> unanswered ...

		JLabel msg = UiFactory.createLabel("");
		if (showComment)
		{
			// Example: response {false, false, false} counts as unanswered just like null. {false,
			// true, false} is passed to q.evaluate together with oq and positions.
			if (response == null) msg.setText("<html><font color=red>Left Unanswered</font><html>");
			else if (response != null)
			{
				// answered only if at least one option is selected
				boolean ok = false;
				for (boolean selected : response)
				{
					if (selected)
					{
						ok = true;
						break;
					}
				}
				if (!ok) msg.setText("<html><font color=red>Left Unanswered</font><html>");
				else {
					if (q.evaluate(oq, response, positions)) msg.setText("<html><font color=green>You answered correctly</font><html>");
					else msg.setText("<html><font color=red>You answered incorrectly</font><html>");
				}
			}
		}
		else msg.setText("");

		if (allowMultipleOption && scq == null)
		{
			// count of correct options (not used further)
			int x = 0;
			for (ChoiceOption opt : opts)
				if (opt.isCorrect()) x++;
		}

		// Selections default to all false when response is missing or its length differs from the
		// option count; e.g. a two-flag response for three options is ignored entirely.
		boolean[] selections = response;
		if (selections == null || selections.length != opts.size()) selections = new boolean[opts.size()];

		// i is the next free grid row and optionIndex the option being laid out. Each option takes
		// one row, its comment one more and each separator one more.
		i = 0;
		int optionIndex = 0;
		JPanel jpl = new JPanel();
		jpl.setLayout(new GridBagLayout());
		jpl.setBackground(Color.MAGENTA);

		for (ChoiceOption opt : opts)
		{
			// Radio buttons are used only when multiple options are allowed and the question is a
			// SingleChoicePart; every other case gets a check box.
			final JToggleButton button = allowMultipleOption && scq != null ? radioButtons.get(optionIndex) : checkBoxes.get(optionIndex);
			button.setSelected(selections[optionIndex]);
			JTextComponent cmp = (JTextComponent) statementPanes.get(optionIndex);
			cmp.setEditable(false);
			// The JEditorPane cast holds because HTML options were always given editor panes
			// above; plain options show the converted text stored in statementTexts.
			if (opt.isHTML())
			{
				((JEditorPane) cmp).setContentType("text/html");
				((JEditorPane) cmp).setText(opt.getStatement());
			} else {
				cmp.setText((String) statementTexts.get(optionIndex)[1]);
			}

			GridBagConstraints gb;
			gb = UiFactory.gridConstraintsCopy(0, i, 1, 1, 0.0, 0.0, GridBagConstraints.NONE);
			gb.anchor = GridBagConstraints.NORTHWEST;
			jpl.add(button, gb);
			jpl.add(cmp, UiFactory.gridConstraintsCopy(1, i, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH));
			i++;

			// In review mode, correct statements turn green and buttons are locked. A non-blank
			// comment is added as a full-width blue row beneath its option.
			if (showComment)
			{
				if (opt.isCorrect()) cmp.setBackground(Color.GREEN);
				else cmp.setBackground(Color.white);

				button.setEnabled(false);
				final String comment = opt.getShortcomment();
				if (comment != null && comment.trim().length() > 0)
				{
					JTextComponent lbl = (JTextComponent) commentPanes.get(optionIndex);
					lbl.setForeground(Color.blue);
					lbl.setEditable(false);

					if (opt.isHTML())
					{
						lbl.setText(comment);
					} else {
						lbl.setText((String) commentTexts.get(optionIndex)[1]);
					}
					jpl.add(lbl, UiFactory.gridConstraintsCopy(0, i, 2, 1, 1.0, 0, GridBagConstraints.BOTH));
					i++;
				}
			}
			else {
				button.setEnabled(true);
				cmp.setBackground(Color.white);
			}
			optionIndex++;
			// Separators go only between options, so none follows the last. Example: two options
			// with a comment on the first fill rows 0 option, 1 comment, 2 separator, 3 option.
			if (optionIndex < opts.size())
			{
				ColoredSeparator separator = new ColoredSeparator();
				separator.setForeground(Color.RED);
				gb = UiFactory.gridConstraintsCopy(0, i, 2, 1, 1.0, 0, GridBagConstraints.HORIZONTAL);

				i++;
				jpl.add(separator, gb);
			}
		} // end for - options


		return jpl;

	}

	/**
	 * Demo: renders a single correct plain-text option with a short comment in review mode with
	 * that option selected. It shows the result in testFrame and revalidates after a five-second
	 * sleep on the calling thread.
	 */
	public static void main(String a[]) throws Exception
	{
		ChoiceQuestionPanel questionRenderPanel = new ChoiceQuestionPanel();
		SelectManyQuestion opo1 = new SelectManyQuestion();
		List<ChoiceOption> cp = new ArrayList<>();
		ChoiceOption op = new ChoiceOption();
		op.setCorrect(true);
		op.setStatement("This is ///code/// this is not code.");
		op.setShortcomment("this is short comment");
		op.setHTML(false);
		cp.add(op);
		opo1.setOptions(cp);
		Question p = new Question("123", 1, "problem stmt", true, "explanation text", true, "", false, null, null, 0, opo1);

		JPanel temp = buildQuestionPanel(p, true, false, new boolean[]
		{ true }, null);
		testFrame.getContentPane().add(temp, BorderLayout.CENTER);

		testFrame.setSize(400, 400);
		testFrame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		testFrame.setVisible(true);
		Thread.currentThread().sleep(5000);
		testFrame.validate();
	}

}
