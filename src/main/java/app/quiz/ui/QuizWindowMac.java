/*
 * Lays out a quiz window for one question as a single column and redraws it when the question or
 * attempt changes. layoutPanels stacks the header, problem, image, options, explanation and note
 * panels from top to bottom inside a scroll pane. refreshView pulls fresh state into each panel,
 * choosing between an attempt and plain browsing. It then queues layout work on the event thread
 * so that sizes settle before scrollRunnable runs.
 */
package app.quiz.ui;

import app.bank.BankManager;
import app.bank.ComparableContent;
import app.bank.OptionQuestion;
import app.bank.SelectManyQuestion;
import app.bank.SingleChoicePart;
import app.ui.NodeKind;
import app.ui.UiFactory;
import study.storage.QuizAttempt;
import study.storage.StudyDataStore;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;

public class QuizWindowMac extends BaseQuizFrame
{

    public QuizWindowMac(JFrame mainJFrame,BankManager bank,StudyDataStore store)
    {
        
        super(mainJFrame,bank,store);
        System.out.println("Created QDMac");
    }

    protected void layoutPanels()
    {
        // One grid column holds rows 0 to 5 in the order added; only the problem and options rows
        // take spare height (weighty 1.0), and only the image row takes spare width.
        outermostPanel.setLayout(new GridBagLayout());
        outermostPanel.setBackground(BaseQuizFrame.backgroundColor);
        GridBagConstraints gridBagConstraints = UiFactory.gridConstraintsCopy(0, 0, 1, 1, 0.0, 0.0,
                                                                              GridBagConstraints.HORIZONTAL);
        gridBagConstraints.anchor      = GridBagConstraints.NORTHWEST;
        GridBagConstraints gridBagConstraints1 = null;
        outermostPanel.add(headerPanel, gridBagConstraints);
        // The problem panel sits beside a 1 by 20 pixel rigid strut, which keeps that row's
        // preferred height at 20 pixels or more even when the problem text is empty.
        JPanel jpanel1 = new JPanel();
        jpanel1.setLayout(new BoxLayout(jpanel1, BoxLayout.X_AXIS));
        jpanel1.add(Box.createRigidArea(new Dimension(1, 20)));
        jpanel1.add(problemPanel);
        gridBagConstraints1 = UiFactory.gridConstraintsCopy(0, 1, 1, 1, 0.0, 1.0,
                                                            GridBagConstraints.BOTH);
        gridBagConstraints1.anchor = GridBagConstraints.NORTHWEST;
        outermostPanel.add(jpanel1, gridBagConstraints1);
        GridBagConstraints img = UiFactory.gridConstraintsCopy(0, 2, 1, 1, 1.0, 0.0,
                                                            GridBagConstraints.BOTH);
        img.anchor = GridBagConstraints.NORTHWEST;
        outermostPanel.add(imagePanel,img);
        imagePanel.setAlignmentX(Component.CENTER_ALIGNMENT);
        // The options, explanation and note constraints are kept in fields instead of locals, so
        // they remain available after layout.
        optionsConstraints = UiFactory.gridConstraintsCopy(0, 3, 1, 1, 0.0, 1.0,
                                                            GridBagConstraints.BOTH);
        optionsConstraints.anchor = GridBagConstraints.NORTHWEST;
        outermostPanel.add(optionsPanel, optionsConstraints);
        explConstraints = UiFactory.gridConstraintsCopy(0, 4, 1, 1, 0.0, 0.0,
                                                    GridBagConstraints.BOTH);
        explConstraints.anchor = GridBagConstraints.NORTHWEST;
        outermostPanel.add(explanationPanel,explConstraints);
        noteConstraints = UiFactory.gridConstraintsCopy(0, 5, 1, 1, 0.0, 0.0,
                                        GridBagConstraints.BOTH);
        noteConstraints.anchor = GridBagConstraints.NORTHWEST;
        outermostPanel.add(notePanel,noteConstraints);
        // The vertical bar is always shown, so the content width does not change when a question
        // grows taller than the view.
        contentScroll.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
        contentScroll.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
        contentScroll.setWheelScrollingEnabled(true);
        contentScroll.setBorder(null);
        contentScroll.setBackground(BaseQuizFrame.backgroundColor);
        contentScroll.getViewport().setBackground(BaseQuizFrame.backgroundColor);
    }
    protected void refreshView()
    {
        updateTitle();
        navigator.refresh();
        headerPanel.refreshHeader();
        problemPanel.refreshProblem();
        // An attempt drives the answer display from its own state; otherwise the question is
        // browsed and answers follow the global showAnswersByDefault flag.
        if(currentTest instanceof QuizAttempt)
        {
            QuizAttempt attempt = (QuizAttempt)currentTest; 
            Object order =  null;
            ComparableContent cc = currentQuestion.getSpecificPart();
            // Both option-based kinds are cast to OptionQuestion to read their option list.
            if((cc instanceof SelectManyQuestion)||(cc instanceof SingleChoicePart))
            {
                OptionQuestion oq =(OptionQuestion)cc;
                // without a stored order the options keep their natural order
                if((attempt.getOptionorder(currentQuestion.getQid())==null)&&
                   (oq.getOptions()!=null))
                {
                    // Builds the identity order so that showQuestion gets an order for every
                    // option question; with 4 options the array is [0, 1, 2, 3], and storing it in
                    // the attempt lets later refreshes reuse it.
                    int opSize = oq.getOptions().size();
                    Integer[] IntegerOrder = new Integer[opSize];
                    for(int z =0;z<opSize;z++)
                        IntegerOrder[z] = new Integer(z);
                        
                    attempt.getOptionordermap().put( currentQuestion.getQid(), IntegerOrder);
                }
            }
            optionsPanel.showQuestion( attempt.isFinished(),attempt.isShownoc(),
                       attempt.getUserresponse( currentQuestion.getQid()),
                       attempt.getOptionorder( currentQuestion.getQid()));
            
            explanationPanel.showExplanation( attempt.isFinished());
            noteObservable.setData( testStore.getNotes(),NodeKind.USERNOTES);
            notePanel.update(noteObservable, Boolean.valueOf( attempt.isFinished() ));
        }
        else
        {
            // Browsing passes no user response and no option order, and the second flag is always
            // true here.
            optionsPanel.showQuestion( MainFrame2.showAnswersByDefault, true,null, null);
            explanationPanel.showExplanation( MainFrame2.showAnswersByDefault);
            
            // Notes are refreshed only when a study store is open.
            if(testStore!=null)
            {
                noteObservable.setData( testStore.getNotes(),NodeKind.USERNOTES);
                notePanel.update(noteObservable, Boolean.valueOf( MainFrame2.showAnswersByDefault ));
            }
        }
        navigationPanel.refreshButtons();
        imagePanel.refreshImages();
        // Runs after the current event has finished, so the panels already hold their new content
        // when they are validated and laid out.
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                headerPanel.validate();
                problemPanel.validate();
                problemPanel.repaint();
                optionsPanel.validate();
                optionsPanel.repaint();
                outermostPanel.validate();
                contentScroll.validate();
                // When the OS name contains mac, a problem panel with non-blank text gets
                // osxMinSize as its minimum size; an empty problem, or any other system, clears
                // the minimum so the panel can shrink.
                if( MainFrame2.osName.toLowerCase().contains( "mac") )
                {
                    if(currentQuestion !=null && currentQuestion.getProblemstatement()!=null
                       && currentQuestion.getProblemstatement().trim().length() >0)
                    {
                        problemPanel.setMinimumSize( BaseQuizFrame.osxMinSize);
                    }
                    else
                    {
                        problemPanel.setMinimumSize( null);
                    }
                     
                }
                else
                {
                        problemPanel.setMinimumSize( null);
                }
                problemPanel.doLayout();
                doLayout();
            }
        });
        getContentPane().validate();
        getContentPane().repaint();
        // Queued after the layout runnable above, and the event thread runs them in that order, so
        // scrollRunnable sees the finished layout.
        SwingUtilities.invokeLater( scrollRunnable);
        // validateTree must be called while holding the component tree lock.
        synchronized(getTreeLock())
        {
            outermostPanel.invalidate();
            validateTree();
            repaint();
        }

    }

}
