/*
 * Renders one choice question as a vertical list of option rows, each row holding a check box or
 * radio button beside a read-only statement view, with the option's comment added beneath it when
 * answers are shown. Both display and displayPairs pass their input to render, which rebuilds the
 * children from pooled components that only grow, and copies the rendered options into options0.
 * Right-click strike toggling and getSelectionState use that same index order. A static
 * three-state mode can override the caller's showNoc flag, and clicking the mode label cycles it.
 * When the count is shown, actionPerformed unchecks a box that would exceed the number of correct
 * options.
 */
package app.quiz.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.font.TextAttribute;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.text.JTextComponent;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledEditorKit;

import app.bank.BankManager;
import app.bank.ChoiceOption;
import app.bank.OptionQuestion;
import app.bank.Question;
import app.bank.SelectManyQuestion;
import app.bank.SingleChoicePart;
import app.security.App;
import app.ui.ColoredSeparator;
import app.ui.UiFactory;

@SuppressWarnings("rawtypes")
public class ChoiceQuestionPanel extends Box implements ActionListener,MouseListener {
    /**
     * Pool of check boxes, one per option index ever needed; render uses the first optionCount
     * entries by index and never shrinks the list.
     */
    ArrayList checkBoxes = new ArrayList();
    ArrayList radioButtons = new ArrayList();
    ArrayList commentViews = new ArrayList();
    ArrayList statementViews = new ArrayList();
    /**
     * Holds every pooled radio button plus anchorRadio, so selecting anchorRadio deselects all
     * real options.
     */
    ButtonGroup radioGroup = new ButtonGroup();

    JLabel modeLabel = UiFactory.createLabel("");
    JLabel resultLabel = UiFactory.createLabel("");
    Box optionsBox = new Box(BoxLayout.Y_AXIS);
    ArrayList selectors = new ArrayList();
    /**
     * Strike flag per displayed option index, with a fixed 20 entries; render clears all of them
     * and styleOption sets each one, so option indexes must stay below 20.
     */
    boolean[] struck = new boolean[20];
    /**
     * Static, so one setting is shared by every panel: Default keeps the caller's showNoc, Show
     * forces it on and Hide forces it off at the next render.
     */
    static volatile NocMode mode = NocMode.Default;

    private enum NocMode {
        Default, Show, Hide;

        static public NocMode[] all() {
            return values().clone();
        }

        static public NocMode parse(String val) {
            return Enum.valueOf(NocMode.class, val);
        }

        /**
         * Cycles Default to Show to Hide and back to Default; mouseClicked uses it twice to
         * preview the state after next.
         */
        static public NocMode next(NocMode em) {
            if (em == Default)
                return Show;
            if (em == Show)
                return Hide;
            return Default;
        }

        /**
         * Maps true to Hide and false to Show.
         */
        static public NocMode fromFlag(boolean isShowExpln) {
            return isShowExpln ? Hide : Show;
        }
    }

    JLabel spacer = new JLabel("  ");
    Color correctColor = Color.green;
    JRadioButton anchorRadio = new JRadioButton(); // to make sure nothing is
                                                   // selected initially
    
    public void resetBackground() {
    	applyBackground(this);
    }
    
    /**
     * Depth-first: sets the colour on the component, then recurses into each child of any
     * Container.
     */
    public void applyBackground(Component c) {
    	c.setBackground(BaseQuizFrame.backgroundColor);
    	if (c instanceof Container) {
    		Container container = (Container) c;
    		Component[] ar = container.getComponents();
    		for (Component child : ar) {
    			applyBackground(child);
    		}
    	}
    }

    ArrayList commentPanes = new ArrayList();
    ArrayList htmlCommentPanes = new ArrayList();
    ArrayList commentAreas = new ArrayList();
    ArrayList statementAreas = new ArrayList();
    /**
     * These three are reset and recomputed by every render; actionPerformed reads optionCount,
     * correctCount and showNoc from the last render.
     */
    int optionCount = 0;
    int correctCount = 0;
    boolean showNoc = false;

    JPanel footer = UiFactory.createFocusPanel();
    @SuppressWarnings("unused")
    private static Font altFont = null;

    public ChoiceQuestionPanel() {
        super(BoxLayout.Y_AXIS);

        modeLabel.setAlignmentX(LEFT_ALIGNMENT);
        modeLabel
                .setToolTipText("<html><body>Click here to switch number of correct options display among Default, Show, and Hide.<br> Real exam does show number of correct options that you need to select for each question.</body></html>"); // NLS-1$
        resultLabel.setAlignmentX(LEFT_ALIGNMENT);
        optionsBox.setAlignmentX(LEFT_ALIGNMENT);
        
        setBackground(BaseQuizFrame.backgroundColor);
        optionsBox.setBackground(BaseQuizFrame.backgroundColor);

        radioGroup.add(anchorRadio);
        footer.setOpaque(false);

        modeLabel.addMouseListener(this);
    }

    /**
     * An ActionListener callback to manage the selection of checkboxes when
     * maximum number of valid options are selected
     */
    public void actionPerformed(ActionEvent e) {
        // The limit is only enforced while the count of correct options is being shown.
        if (!showNoc)
            return;
        // Counts checked boxes among the displayed options; with correctCount 2, checking a third
        // gives 3 > 2, so the dialog appears and the box just clicked is unchecked again.
        int a = 0;
        for (int i = 0; i < optionCount; i++)
            if (((JCheckBox) checkBoxes.get(i)).isSelected())
                a++;
        if (a > correctCount) {
            JOptionPane
                    .showMessageDialog(
                            this,
                            "Only " + correctCount + " option(s) can be checked for this question. Please uncheck any other option before checking this one.", "ETS Alert", JOptionPane.INFORMATION_MESSAGE); // NLS-1$
            // update the ui immediately
            ((JCheckBox) e.getSource()).setSelected(false);
        }
    }

    /**
     * Passed as the strike array by display; render replaces any array whose length differs from
     * the option count, so every option starts unstruck either way.
     */
    boolean[] defaultSelections = new boolean[15];

    /**
     * 
     * @param question
     * @param showAnswers
     * @param showNoc
     * @param selections - Only for choice question
     */
    public void display(Question question, boolean showAnswers, boolean showNoc, boolean[] selections,  Integer[] choiceSequence, BankManager bank) {
  		render(question, showAnswers, showNoc, selections, choiceSequence, defaultSelections, bank);
    }

    /**
     * @param question
     * @param showAnswers
     * @param showNoc
     * @param pairs - Option 0, Selected/Unselected , Option 1 Strike/Unstriked
     */
    public void displayPairs(Question question, boolean showAnswers, boolean showNoc, boolean[][] pairs,Integer[] choiceSequence, BankManager bank) {
    	// Each pairs[i] needs at least two entries; for example {{true,false},{false,true}} yields
    	// selections {true,false} and strikes {false,true}.
    	boolean[] selections = new boolean[pairs.length];
    	boolean[] strikes = new boolean[pairs.length]; // false means not struked/cut
    	for (int i = 0; i < pairs.length; i++) {
    		selections[i] = pairs[i][0];
    		strikes[i] = pairs[i][1];
    	}
    	render(question, showAnswers, showNoc, selections, choiceSequence, strikes, bank);
    }

    /**
     * Bank from the latest render, used to expand short comments of HTML options.
     */
    BankManager expander;
    
    @SuppressWarnings("unchecked")
	private void render(Question question, boolean showAnswers,
            boolean showNoc, boolean[] selections,  Integer[] choiceSequence, boolean[] strikes, BankManager bank) {
    	// The static mode wins over the argument; only Default lets the caller's value through.
    	if (mode == NocMode.Show) {
    		showNoc = true;
    	} else if (mode == NocMode.Hide) {
    		showNoc = false;
    	}
        String originalStatement = null;
        String originalComment = null;
        ArrayList parsedStatements = new ArrayList();
        ArrayList parsedComments = new ArrayList();
        this.expander = bank;
        this.optionCount = 0;
        this.correctCount = 0;
        this.showNoc = showNoc;
        // Drops all children from the previous question; they are re-added in order below.
        removeAll();
        // Selecting the hidden anchor clears any radio button left selected by the previous
        // question.
        anchorRadio.setSelected(true); // clear previous

        // The question's specific part must be an OptionQuestion, or the cast throws.
        OptionQuestion oq = (OptionQuestion) question.getSpecificPart();
        SelectManyQuestion msq = oq instanceof SelectManyQuestion ? (SelectManyQuestion) oq
                : null;
        SingleChoicePart scp = oq instanceof SingleChoicePart ? (SingleChoicePart) oq
                : null;
        List options;
        List fullOptions = oq.getOptions();
        @SuppressWarnings("unused")
		ChoiceOption cno = null;

        // options is the persistent options0 list, emptied and refilled, so mouseClicked later
        // sees the same order as the rendered rows.
        options = options0;
        options.clear();
        List actualOptions;
        // choiceSequence reorders the options and drops indexes past the end; with 3 options, the
        // sequence {2,0,5} renders options 2 then 0.
        if (choiceSequence != null) {
        	actualOptions = new ArrayList(fullOptions.size());
        	for (Integer idx : choiceSequence) {
        		if (idx < fullOptions.size())
        			actualOptions.add(fullOptions.get(idx));
        	}
        } else {
        	actualOptions = fullOptions;
        }
        options.addAll(actualOptions);

        // reset number of items to size of optionsToRender, older could be both
        // more or less
        int a = options.size() - checkBoxes.size();
        this.optionCount = options.size();
        for (int i = 0; i < a; i++) {
            JCheckBox jcb = UiFactory.createCheckBox("");
            jcb.addActionListener(this);
            checkBoxes.add(jcb);
            jcb.setBackground(BaseQuizFrame.backgroundColor);
            
            // same thing for radiobuttons
            JRadioButton jrb = UiFactory.createRadioButton();
            radioButtons.add(jrb);
            radioGroup.add(jrb);
            jrb.setBackground(BaseQuizFrame.backgroundColor);
        }

        commentViews.clear();
        statementViews.clear();
        for (int i = 0; i < options.size(); i++) {
            if (((ChoiceOption) options.get(i)).isCorrect()) {
                correctCount++;
            }
            // Default parsed pair: element 0 is a Boolean that selects an editor pane, element 1
            // the text; HTML options keep this placeholder for the statement.
            Object[] os1 = new Object[] { new Boolean(false), "" };
            Object[] os2 = new Object[] { new Boolean(false), "" };
            // Plain-text options go through App.toHtml; a comment flagged for HTML is wrapped in
            // blue unless it already carries a blue font.
            if (!((ChoiceOption) options.get(i)).isHTML()) {
                 os1 = App.toHtml(originalStatement,
                        ((ChoiceOption) options.get(i)).getStatement());
                 os2 = App.toHtml(originalComment,
                        ((ChoiceOption) options.get(i)).getShortcomment());
                if (Boolean.TRUE.equals(os2[0])) {
                    if (((String) os2[1]).indexOf("color=\"blue\"") == -1) { // NLS-1$
                        os2[1] = "<font color=\"blue\">" + os2[1] + "</font>"; // NLS-1$ //NLS-2$
                    }
                }
            } else {
            	// For HTML options the comment is expanded through the bank; only when expansion
            	// changes it is the blue-wrapped expanded text stored.
            	if (((ChoiceOption) options.get(i)).getShortcomment() != null &&
            			expander != null) {
            		String tmp = ((ChoiceOption) options.get(i)).getShortcomment();
            		String tmp2 = expander.handleExpansion(tmp);
            		if (!tmp2.equals(tmp)) {
            			os2[1] = Boolean.TRUE;
            			os2[1] = "<font color=\"blue\">" + tmp2 + "</font>";
            		}
            	}
            }
            parsedStatements.add(os1);
            parsedComments.add(os2);
            
            // Editor panes are created lazily in pairs per index; only the statement pane gets the
            // mouse listener, so right-click striking works on statements only.
            while (commentPanes.size() <= i) {
                JEditorPane jep = UiFactory.createHtmlEditorPane();
                jep.setContentType("text/html"); // NLS-1$
                jep.setForeground(Color.blue);
                commentPanes.add(jep);
                jep = UiFactory.createHtmlEditorPane();
                jep.setContentType("text/html"); // NLS-1$
                htmlCommentPanes.add(jep);
                jep.addMouseListener(this);
            }
            // Text areas grow the same way, and the statement area also gets the mouse listener
            // for striking.
            while (commentAreas.size() <= i) {
                commentAreas.add(UiFactory.createTextArea());
                JTextArea jta = UiFactory.createTextArea();
                statementAreas.add(jta);
                jta.addMouseListener(this);
            }
            
            
            // HTML options always use editor panes; plain options switch to an editor pane only
            // when toHtml flagged the text for HTML.
            if (((ChoiceOption) options.get(i)).isHTML()) {
                commentViews.add(commentPanes.get(i));
                statementViews.add(htmlCommentPanes.get(i));
            } else {
            	if (Boolean.TRUE.equals(os1[0])) {
                    statementViews.add(htmlCommentPanes.get(i)); // to allow html display if needed due to expansion
                } else {
                    statementViews.add(statementAreas.get(i));
                }
            	if (Boolean.TRUE.equals(os2[0])) {
                    commentViews.add(commentPanes.get(i)); // to allow html display if needed due to expansion
                } else {
                    commentViews.add(commentAreas.get(i));
                }
            }
        }

        // A null selection array, or one with no true entry, counts as unanswered; otherwise
        // Question.evaluate decides between correct and incorrect.
        if (showAnswers) {
        	if (selections == null) {
        		resultLabel.setForeground(Color.RED);
                resultLabel.setText("Left Unanswered");
        	} else if (selections != null) {
        		boolean selectionFound = false;
        		for (boolean b : selections) {
        			if (b) {
        				selectionFound = true;
        				break;
        			}
        		}
        		if (!selectionFound) {
        			resultLabel.setForeground(Color.RED);
                    resultLabel.setText("Left Unanswered");
        		} else if (Question.evaluate(oq, selections,choiceSequence)) {
        			resultLabel.setForeground(Color.GREEN);
                    resultLabel.setText("You answered correctly");
        		} else {
        			resultLabel.setForeground(Color.RED);
        			resultLabel.setText("You answered incorrectly");
        		}
        	}
          } else {
            resultLabel.setText(""); // NLS-1$
        }
        add(resultLabel);
        // Single-choice parts ask for 1 option; other parts count correct options among the
        // displayed ones, so 2 correct gives "select 2 options" and 1 gives "select 1 option".
        if (this.showNoc) {
            if (scp != null) {
                if (showAnswers) {
                    modeLabel.setText("You had to select 1 option");
                } else {
                    modeLabel.setText("Please select 1 option");
                }
            } else {
                int count = 0;
                for (Iterator iterator = options.iterator(); iterator
                        .hasNext();) { // count from the displayed options
                    ChoiceOption chop = (ChoiceOption) iterator.next();
                    if (chop.isCorrect())
                        count++;
                }
                if (showAnswers) {
                    modeLabel.setText("You had to select " + count + " option" + (count == 1 ? "" : "s"));
                } else {
                    modeLabel.setText("Please select " + count + " option" + (count == 1 ? "" : "s"));
                }
            }
        } else {
            // With the count hidden, the number is revealed only once answers are shown.
            if (showAnswers) {
                int count = 0;
                for (Iterator iterator = options.iterator(); iterator
                        .hasNext();) { // count from the displayed options
                    ChoiceOption chop = (ChoiceOption) iterator.next();
                    if (chop.isCorrect())
                        count++;
                }
                modeLabel.setText("You had to select " + count + " correct option" + (count == 1 ? "" : "s"));
            } else {
                modeLabel.setText("Please select all correct options");
            }
        }

        modeLabel.repaint();
        add(modeLabel);
        add(spacer);


        // Row state is cleared before rebuilding; styleOption sets each struck entry again from
        // strikeAr.
        optionsBox.removeAll();
        selectors.clear();
        for (int i = 0; i < struck.length; i++)
            struck[i] = false;
        revalidate();

        // Selections are checked here, after the result label was decided; a null array or a wrong
        // length becomes all false, so the selectors start unselected.
        if (selections == null || selections.length != options.size()) {
            selections = new boolean[options.size()];
        }
        boolean[] strikeAr = strikes;
        if (strikes == null || strikes.length != options.size()) {
            strikeAr = new boolean[options.size()];
        }

        a = 0; // rough index into actual options for rendering
        int gridRow = 0;
        optionsBox.setBackground(Color.MAGENTA);
        for (Iterator iterator = options.iterator(); iterator.hasNext();) { // to
                                                                           // render
            ChoiceOption chop = (ChoiceOption) iterator.next();
            // Check boxes are used unless the count is shown and the part is single-choice, which
            // switches to the grouped radio buttons.
            JToggleButton comp = (JToggleButton) checkBoxes.get(a);
            if (this.showNoc && (scp != null)) {
                comp = (JToggleButton) radioButtons.get(a);
            }
            comp.setSelected(selections[a]);

            JTextComponent jtc = (JTextComponent) statementViews.get(a);
            jtc.setEditable(false);
            styleOption(jtc, a, strikeAr[a], chop, 
            		(Object[]) parsedStatements.get(a));
            
            UiFactory.gridConstraintsCopy(0, gridRow, 1, 1, 0.0, 0.0, GridBagConstraints.NONE).anchor = GridBagConstraints.NORTHWEST;
            JPanel jp = new JPanel();
            jp.setLayout(new BorderLayout());
            jp.add(comp, BorderLayout.WEST);
            comp.revalidate();
            // selectors follows the option order, which getSelectionState relies on to line up
            // with struck.
            selectors.add(comp);
            UiFactory.gridConstraintsCopy(1, gridRow, 1, 1, 1.0, 1.0, GridBagConstraints.BOTH);
            jp.add(jtc, BorderLayout.CENTER);
            gridRow++;

            // With answers shown, correct statements get correctColor, the selector is disabled,
            // and a comment row is added only when the short comment is not blank.
            if (showAnswers) {
                if (chop.isCorrect()) {
                	jtc.setBackground(correctColor);
                } else {
                	jtc.setBackground(BaseQuizFrame.backgroundColor);
                }
                comp.setEnabled(false);
                String comment = chop.getShortcomment();
                if (comment == null || comment.trim().length() <= 0)
                    ;
                else {
                    JTextComponent jtc2 = (JTextComponent) commentViews.get(a);
                    jtc2.setForeground(Color.blue);
                    jtc2.setEditable(false);
                    if (chop.isHTML()) {
                        // HTML comments are set from the option itself, expanded when a bank is
                        // present; plain comments use the text parsed earlier.
                        jtc2.setText(expander != null ? expander.handleExpansion(comment) : comment);
                    } else {
                        jtc2.setText((String)((Object[]) parsedComments.get(a))[1]); // replace with parsed value
                    }
                    UiFactory.gridConstraintsCopy(0, gridRow, 2, 1, 1.0, 0.0, GridBagConstraints.BOTH);
                    jp.add(jtc2, BorderLayout.SOUTH);
                    gridRow++;
                    jp.doLayout();
                    optionsBox.doLayout();
                }
            } else
            {
                comp.setEnabled(true);
                jtc.setBackground(BaseQuizFrame.backgroundColor);
            }
            optionsBox.add(jp);
            jp.doLayout();

            // Separators go only between rows, so none follows the last option.
            a++;
            if (a < options.size()) {
                optionsBox.add(Box.createVerticalStrut(2));

                ColoredSeparator sep = new ColoredSeparator();
                sep.setForeground(dimColor);
                UiFactory.gridConstraintsCopy(0,gridRow , 2, 1, 1.0, 0.0, GridBagConstraints.HORIZONTAL);
                gridRow++;
                optionsBox.add(sep);
                optionsBox.add(Box.createVerticalStrut(2));
            }
            jp.invalidate();
            optionsBox.doLayout();
            jp.doLayout();
            this.doLayout();
        }

        optionsBox.doLayout();
        UiFactory.gridConstraintsCopy(0, gridRow, 1, 1, 1.0, 1.0, GridBagConstraints.VERTICAL);
        // The footer panel goes after every option row.
        optionsBox.add(footer);
        add(optionsBox);
        add(Box.createVerticalGlue());
        optionsBox.invalidate();
        revalidate();
    }

    /**
     * Render either the JTextArea or JEditorPane depending on type
     * @param display - component showing the option statement
     * @param a - index of the option
     * @param isStruck - Strikeup status is passed on 
     * @param option
     * @param parsedOption - parsed statement out of option
     */
	private void styleOption(JTextComponent display, int a, boolean isStruck,
			ChoiceOption option, Object[] parsedOption) {	
        // HTML statements are struck with s/del tags; plain statements use the tags only when
        // parsed as HTML, and otherwise switch to a strike-through font.
        if (option.isHTML()) {
             if (isStruck) {
                struck[a] = true;
                ((JEditorPane)display).setContentType("text/html"); // NLS-1$
                ((JEditorPane)display).setText(("<s><del>" + option.getStatement() + "</del></s>"));
            } else{
            	struck[a] = false;
            	((JEditorPane)display).setContentType("text/html"); // NLS-1$
                ((JEditorPane)display).setText(option.getStatement());
            }
        } else {
            if (isStruck) {
                struck[a] = true;
                if (((Boolean)parsedOption[0])) {
                    display.setText(("<s><del>" + parsedOption[1] + "</del></s>"));
                } else {
                	// The fonts are created once, from the first display component styled, and are
                	// then shared by all panels through the static fields.
                	if (normalFont == null) {
                		normalFont = display.getFont();
                		Map map = new HashMap();
                    	map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                    	strikeFont = normalFont.deriveFont(map);
                	}
                    display.setFont(strikeFont);
                    display.setText((String)parsedOption[1]);
                }
            } else {
            	struck[a] = false;
                if (!((Boolean)parsedOption[0])) {
                	if (normalFont == null) {
                		normalFont = display.getFont();
                		Map map = new HashMap();
                    	map.put(TextAttribute.STRIKETHROUGH, TextAttribute.STRIKETHROUGH_ON);
                    	strikeFont = normalFont.deriveFont(map);
                	}
                	// Plain statements shown as text get normalFont back, which undoes an earlier
                	// strike on a reused text area.
                	display.setFont(normalFont); // to handle unstruck case
                }
                display.setText((String)parsedOption[1]);
            }
        }
	}

	private void applyStrike(JTextComponent jtc, boolean dummyFlag,
			boolean isStruck) {
		// Only affects editor panes, by setting strike-through in the kit's input attributes;
		// other text components are left unchanged.
		if (jtc instanceof JEditorPane) {
			StyleConstants.setStrikeThrough(((StyledEditorKit) ((JEditorPane) jtc)
					.getEditorKit()).getInputAttributes(), isStruck);
		}
	}

    /***
     * @return A boolean array of selection along with strikes. Attribute 0 is
     *         to determine selection (true/false). Attribute 1 is strike status
     */
    public boolean[][] getSelectionState() {
        // One row per selector: index 0 is the selected state and index 1 the strike flag from
        // struck; for example, two options with the second struck give {{s0,false},{s1,true}}.
        boolean[][] ret = new boolean[selectors.size()][];
        int i = 0;
        for (Iterator iterator = selectors.iterator(); iterator.hasNext();) {
            JToggleButton ab = (JToggleButton) iterator.next();
            if (ret[i] == null) {
                ret[i] = new boolean[2];
            }
            ret[i++][0] = ab.isSelected();
        }
        for (int j = 0; j < selectors.size(); j++) {
            ret[j][1] = struck[j];
        }
        return ret;
    }

    static JFrame jf = new JFrame("Test");

    /**
     * Builds a three-option question in which only the first option is correct, shows it in a
     * frame after a two-second pause, and renders it with answers and the count shown. The
     * one-element selection array is evaluated for the result label, then replaced by all false
     * for the three selectors.
     */
    public static void demo(String[] args) throws Exception {
        ChoiceQuestionPanel cqp = new ChoiceQuestionPanel();
        SelectManyQuestion smq = new SelectManyQuestion();
        ArrayList ops = new ArrayList();
        ChoiceOption co = new ChoiceOption();
        co.setCorrect(true);
        co
                .setStatement("This is ///code/// this is not code."); // NLS-1$
        co
                .setShortcomment("This is ///option comment code/// this is not code\r\nanother licen\r\nand another///code///cide\r\nasdfjhadskjfh."); // NLS-1$
        co.setHTML(false);
        ops.add(co);
        co = new ChoiceOption();

        co.setCorrect(false);
        co.setStatement("<b>This is plain text1.</b>"); // NLS-1$
        co.setShortcomment("This is plain commment1"); // NLS-1$
        co.setHTML(true);
        ops.add(co);
        co = new ChoiceOption();
        co.setCorrect(false);
        co.setStatement("This is plain text2."); // NLS-1$
        co.setShortcomment("This is plain commment2"); // NLS-1$
        co.setHTML(false);
        ops.add(co);
        smq.setOptions(ops);
        Question question = new Question("123", 1, "problem stmt", false,
                "explanation text", true, "", false, null, null, 0, smq); // NLS-1$ //NLS-2$ //NLS-3$

       jf.getContentPane().add(cqp, BorderLayout.CENTER);
       jf.setSize(400,400);
       jf.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
       jf.setVisible(true);
       Thread.currentThread().sleep(2000);
        cqp.display(question, true, true, new boolean[] { true }, null,null);
        jf.validate();
    }

    /**
     * Backing list for the rendered options, reused by every render and read by mouseClicked by
     * row index.
     */
    ArrayList options0 = new ArrayList();

	private Color dimColor = new Color(108, 108, 108);
	
	@Override
	public void mouseClicked(MouseEvent e) {
		// The mode only changes after a Yes in the dialog, and because render reads it, the change
		// shows on the next question.
		if (e.getSource() == modeLabel) {
			if (JOptionPane.showConfirmDialog(this,
					("Switching \"Show Number of correct options\" from \""
							+ mode + "\" to \"" + NocMode.next(mode)
							+ "\"" + "\r\n Click again to change it to \""
							+ NocMode.next(NocMode.next(mode))
							+ "\"\r\n" + "Takes affect from the next question.")

					, "ETS Alert", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
				mode = NocMode.next(mode);
			}
		} else if (e.getButton() == MouseEvent.BUTTON3) {// Right Click
			Object src = e.getSource();
			if (src instanceof JTextComponent) {
				JTextComponent source = (JTextComponent) src;
				int index = statementViews.indexOf(source);
				if (index > -1) { // should always be the case
					struck[index] = !struck[index];
					// The statement is parsed again here; for HTML options styleOption ignores
					// this parsed pair.
					Object[] orig = App.toHtml((String)null,
							((ChoiceOption) options0.get(index)).getStatement());
					styleOption((JTextComponent) statementViews.get(index),
							index, struck[index],
							(ChoiceOption) options0.get(index),
							orig);
				}
			}
		}
	
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
	}

	@Override
	public void mouseExited(MouseEvent e) {
	}
	/**
	 * Static and created lazily by styleOption, so every panel shares the same normal and strike
	 * fonts.
	 */
	private static Font normalFont;
	private static Font strikeFont;
}// ChoiceQuestionPanel
