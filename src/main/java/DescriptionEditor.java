import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.border.EmptyBorder;

//####################################################################
//#                                                                  #
//# Handy composite component to enter description markup with WYSIWYG.
//# Based on Sun JEditorPane.                                        #
//#                                                                  #
//####################################################################

public
class DescriptionEditor extends JPanel {
    //
    // Edit component.
    //
    JEditorPane editorPane = null;

    //
    // Radio buttons for HTML/text mode selection and state.
    //
    JRadioButton rbHtml = null;
    JRadioButton rbText = null;
    ButtonGroup buttonGroup = null;
    
    //
    // Current mode (rich text vs. raw).
    //
    boolean htmlMode = true;

    //
    // Constructor, call with initial text.
    //
    public
    DescriptionEditor(String text, int xsize, int ysize) {
	super( new BorderLayout() );
	
	{
	    Box h = Box.createHorizontalBox();

	    //
	    // The editor pane itself, wrapped in a scroll pane.
	    //
	    editorPane = new JEditorPane();
	    editorPane.setBorder( new EmptyBorder(5, 7, 5, 7) );
	    editorPane.setEditable(true);
	    // htmlMode starts true, so the pane opens as text/html and the HTML button is preselected.
	    editorPane.setContentType(htmlMode ? "text/html" : "text/plain");
	    JScrollPane scrollPane = new JScrollPane( editorPane );
	    scrollPane.setPreferredSize(new Dimension(xsize, ysize));
	    add(scrollPane);
	    
	    //
	    // HTML/Raw mode selection buttons.
	    //
	    h.add( new JLabel("Edit mode: ") );
	    h.add( Box.createHorizontalStrut(5) );
	    rbHtml = new JRadioButton("HTML", htmlMode);
	    rbHtml.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    setMode(true);
		}
	    });
	    rbText = new JRadioButton("Raw", !htmlMode);
	    rbText.addActionListener( new ActionListener() {
		public void actionPerformed(ActionEvent ev) {
		    setMode(false);
		}
	    });
	    // The group keeps exactly one of the two mode buttons selected.
	    buttonGroup = new ButtonGroup();
	    buttonGroup.add( rbHtml );
	    buttonGroup.add( rbText );
	    h.add( rbHtml );
	    h.add( rbText );
	    
	    h.add( Box.createHorizontalGlue() );
	    h.add( Box.createHorizontalStrut(7) );
	    add(h, BorderLayout.SOUTH);
	}

	//
	// Set initial text.
	//
	editorPane.setText(text);
	editorPane.requestFocus();
    }
    
    // Call this constructor to have a default size.
    public DescriptionEditor(String text) { this(text, 500, 250); }
    // Call this constructor to get empty text.
    public DescriptionEditor() { this(500, 250); }
    // Call this constructor for empty text and sizing.
    public DescriptionEditor(int xs, int ys) {
    	this("<html><head></head><body><p></p></body></html>", xs, ys);
	// Start with an empty paragraph and put the caret inside it.
	editorPane.setCaretPosition(1);
    }

    //
    // Set new text, working with current mode to make sure it looks right.
    //
    public void setText(String text) {
	// Surrounding whitespace is dropped in both modes, and text must not be null.
	String realText = text.trim();
	if (htmlMode) {
	    // In HTML mode the text is wrapped in a single paragraph, the same shape getText strips
	    // off again.
	    String htmlEtc = "<html><head></head><body><p>" + realText + "</p></body></html>";
	    editorPane.setText(htmlEtc);
	    editorPane.setCaretPosition(editorPane.getCaretPosition() - 1); // dirty hack
	}
	else {
	    editorPane.setText(realText);
	}
	editorPane.requestFocus();
    }
    public String getText() {
	if (htmlMode) {
	    String html = editorPane.getText();
	    // Everything between the first <p> and the last </p> is returned, so <p>a</p><p>b</p>
	    // gives a</p><p>b. If either paragraph tag is missing, the body contents are used instead.
	    int startPara = html.indexOf("<p>");
	    int endPara = html.lastIndexOf("</p>");
	    if (startPara != -1 && endPara != -1) {
		return html.substring(startPara + "<p>".length(), endPara).trim();
	    }
	    int startBody = html.indexOf("<body>");
	    int endBody = html.lastIndexOf("</body>");
	    if (startBody != -1 && endBody != -1) {
		return html.substring(startBody + "<body>".length(), endBody).trim();
	    }
	    else {
		// With no body tags either, the raw pane text is returned unchanged after the error
		// dialog.
		PhotoPage.dialogError("Assertion failure in DescriptionEditor.getText()",
				      "description may be corrupted");
		return html;
	    }
	}
	else {
	    return editorPane.getText().trim();
	}
    }

    //
    // Set mode to this.
    //
    public void setMode(boolean newHtmlMode) {
	// Order matters here. The text is read while htmlMode still matches the current content,
	// because setContentType replaces the document. htmlMode is then updated before setText, so
	// the text is wrapped for the new mode.
	if (htmlMode == newHtmlMode) return;
	String curText = getText();
	editorPane.setContentType(newHtmlMode ? "text/html" : "text/plain");
	htmlMode = newHtmlMode;
	setText(curText);
    }
}
