/*
 * Drives the right-hand panel of the main window from the node selected in the album tree. The
 * Album node shows an HTML summary in a JEditorPane, a Section shows its PhotoDisplayer's panel,
 * and anything else shows a placeholder. The summary is four cached HTML strings (header, title
 * block, description, footer) joined in order; regenAlbumPanel rebuilds only the ones whose flag
 * bits are passed. Links in the summary carry fragment ids that handleAlbumPanelClick turns into
 * edit dialogs. Each dialog changes the Album in PhotoPage.curPMD, rebuilds the affected part and
 * marks the document modified. All state is static.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URL;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.TreeNode;

class PanelMgr
{
  // Bit flags selecting which parts of the album panel get regenerated
  static final int ALBUM_TITLE    = 0x1;
  static final int ALBUM_SUBTITLE = 0x2;
  static final int ALBUM_HEADIMG  = 0x4;
  static final int ALBUM_DESCR    = 0x8;
  static final int ALBUM_PROPS    = 0x10;
  /**
   * The sum of five distinct single bits is 0x1F, so it passes every & test in regenAlbumPanel.
   */
  static final int ALBUM_ALL      = ALBUM_TITLE + ALBUM_SUBTITLE +
                                      ALBUM_HEADIMG + ALBUM_DESCR +
                                      ALBUM_PROPS;
  /**
   * Panel last handed to PhotoPage. For a section that has finished loading, the panel is wrapped
   * in a scroll pane before display, so this is not always the component actually shown.
   */
  static JPanel activePanel       = null;
  static JPanel albumPanel        = null;
  static JPanel blankPanel        = null;
  static JEditorPane albumEditor  = null;
  /**
   * Cached fragments that regenAlbumPanel joins in this order. A null fragment is built whatever
   * flags are passed.
   */
  static String albumHTMLhdr      = null;
  static String albumHTMLtitle    = null;
  static String albumHTMLdescr    = null;
  static String albumHTMLfooter   = null;
  /**
   * Section whose panel is shown or still loading; null while the album summary or the placeholder
   * is shown.
   */
  static Section displayedSection = null;

  /**
   * Shows the placeholder and rebuilds every album HTML part from the current document, replacing
   * fragments cached from an earlier album.
   */
  static void refreshNewPMD() {
    if (blankPanel == null) {
      blankPanel = new JPanel(new BorderLayout());
      blankPanel.add(new JLabel("Please select an album or album section",
        SwingConstants.CENTER), BorderLayout.CENTER);
      blankPanel.setBorder(new EmptyBorder(5, 5, 5, 5));
    }
    activePanel = blankPanel;
    PhotoPage.setRightPanel(activePanel);
    System.gc();
    regenAlbumPanel(ALBUM_ALL);
  }

  /**
   * Section panels are made lazily on first selection and kept on the Section through its
   * displayer, so later selections reuse them.
   */
  static void updatePanel(TreeNode node) {
    if (node instanceof Album) {
      if (albumPanel == null)
        regenAlbumPanel(ALBUM_ALL);
      activePanel = albumPanel;
      PhotoPage.setRightPanel(activePanel);
      displayedSection = null;
      PhotoPage.mPhotos.setEnabled(false);      
    }
    else if (node instanceof Section) {
      final Section section = (Section)node;
      // On the first visit a wait message is shown at once, and the PhotoDisplayer runs on its own
      // thread, keeping image loading off the event thread. PhotoPage.mPhotos stays disabled until
      // a later visit finds the displayer.
      if (section.displayer == null) {
        PhotoPage.mPhotos.setEnabled(false);      
        section.displayer = new PhotoDisplayer(section);
        PhotoPage.setStatusLock("Loading images...");
        section.displayer.panel = new JPanel(new BorderLayout());
        section.displayer.panel.add(new JLabel(
          "Please wait, loading images for section: " + node.toString(),
          SwingConstants.CENTER), 
            BorderLayout.CENTER);
        section.displayer.panel.setBorder(new EmptyBorder(5, 5, 5, 5));
        activePanel = section.displayer.panel;
        PhotoPage.setRightPanel(activePanel);
        displayedSection = section;
        new Thread(section.displayer).start();
      }
      else {
        activePanel = section.displayer.panel;
        // A new scroll pane is built on each revisit. Viewport resizes are passed to the
        // displayer's resize with the viewport's width and height.
        JScrollPane jsp = new JScrollPane(activePanel);
        jsp.getViewport().addComponentListener(new ComponentAdapter() {
          public void componentResized(ComponentEvent e) {
            section.displayer.resize(e.getComponent().getWidth(), 
              e.getComponent().getHeight());
          }
        });
        PhotoPage.setRightPanel(jsp);
        displayedSection = section;
        PhotoPage.mPhotos.setEnabled(true);      
      }
    }
    else {
      // Any other node, null included (instanceof is false for null), gets the placeholder.
      activePanel = blankPanel;
      PhotoPage.setRightPanel(activePanel);
      displayedSection = null;
      PhotoPage.mPhotos.setEnabled(false);      
    }
  }
  
  /**
   * The first call creates the editor and panel and forces changedProps to ALBUM_ALL, since no
   * fragment exists yet. Example: with everything cached, regenAlbumPanel(ALBUM_TITLE) rebuilds
   * only the title block, because 0x1 & 0x7 is nonzero while 0x1 & 0x10 and 0x1 & 0x8 are zero.
   */
  static void regenAlbumPanel(int changedProps) {
    if (albumPanel == null) {
      albumPanel = new JPanel(new BorderLayout());
      albumEditor = new JEditorPane();
      albumEditor.setBorder(new MatteBorder(5, 5, 5, 5, Color.white));
      albumEditor.setEditable(false);
      albumEditor.setContentType("text/html");
      albumEditor.addHyperlinkListener(new HyperlinkListener() {
        public void hyperlinkUpdate(HyperlinkEvent hle) {
          // Only ACTIVATED (click) events act; hover enter and exit are ignored. getDescription
          // yields the raw href, such as "#PPtitle".
          if (hle.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
            handleAlbumPanelClick(hle.getDescription());
        }
      });
      albumPanel.add(new JScrollPane(albumEditor));
      changedProps = ALBUM_ALL;
    }

    StringWriter sw = new StringWriter();
    PrintWriter out = new PrintWriter(sw);

    Album album = PhotoPage.curPMD.album;

    if (albumHTMLhdr == null || (changedProps & ALBUM_PROPS) != 0) {
      albumHTMLhdr  = "<html>\n<head>\n";
      // The base tag makes relative image paths resolve against urlBase or, failing that, the
      // document file's directory. An untitled document's path "Untitled" resolves against the
      // working directory. "." is used if canonicalisation or URL conversion throws.
      if (album.urlBase != null)
        albumHTMLhdr += "<base href=\"" + album.urlBase + "\">\n";
      else {
        try {
          File pmdFile = new File(PhotoPage.curPMD.pmdPath);
          File dir = pmdFile.getCanonicalFile().getParentFile();
          albumHTMLhdr += "<base href=\"" + dir.toURL().toString() +
            "\">\n";
        }
        catch (Exception e) {
          albumHTMLhdr += "<base href=\".\">\n";
        }
      }
      // The plain class makes the title and subtitle links render as black text without underline.
      albumHTMLhdr  += "<style type=\"text/css\">\n" +
                       "  a.plain { text-decoration: none; color: black }\n" +
                       "</style>\n" +
                       "</head>\n<body>\n";
    }

    if (albumHTMLtitle == null || (changedProps & 
      (ALBUM_TITLE + ALBUM_SUBTITLE + ALBUM_HEADIMG)) != 0) {
      albumHTMLtitle = "<table border=\"0\" cellspacing=\"20\">\n"
        + "<tr><td>";
      if (album.albumHeadImg != null) {
        albumHTMLtitle += "<a href=\"#PPimg\"><img src=\"" +
          album.albumHeadImg.imgFile + "\" border=\"0\"";
        // Size attributes are written only when both dimensions are positive; otherwise the image
        // shows at its natural size.
        if (album.albumHeadImg.imgXdim > 0 && album.albumHeadImg.imgYdim > 0)
          albumHTMLtitle += " width=\"" + album.albumHeadImg.imgXdim +
            "\" height=\"" + album.albumHeadImg.imgYdim + "\"";
        albumHTMLtitle += "></a>";
        albumHTMLtitle += "<br><font size=\"-1\"><a href=\"#PPimg\">" +
          "[change image]</a></font>";
      }
      else {
        // With no image, the prompt fills the first cell and an empty cell is opened after it; the
        // closing tag below ends whichever cell is last.
        albumHTMLtitle += "<center><a href=\"#PPimg\">Click to<br>add image"
          + "</a></center></td><td>&nbsp;";
      }
      albumHTMLtitle += "</td>\n";
  
      albumHTMLtitle += "<td><h2>";
  
      // A missing title gets a prompt link. An existing title gets plain-style text plus a small
      // edit link; both point to #PPtitle.
      if (album.albumTitle == null) {
        albumHTMLtitle += "<a href=\"#PPtitle\">Click to add title</a>";
      }
      else {
        albumHTMLtitle += "<a class=\"plain\" href=\"#PPtitle\">"
          + album.albumTitle + "</a> " +
          "<font size=\"-1\"><a href=\"#PPtitle\">" +
          "[edit title]</a></font>";
      }
      albumHTMLtitle += "</h2>\n<p>";
  
      if (album.albumSubtitle == null) {
        albumHTMLtitle += "<a href=\"#PPsubtitle\">Click to add subtitle</a>";
      }
      else {
        albumHTMLtitle += "<a class=\"plain\" href=\"#PPsubtitle\">"
          + album.albumSubtitle + "</a> " +
          "<font size=\"-1\"><a href=\"#PPsubtitle\">" +
          "[edit subtitle]</a></font>";
      }
      albumHTMLtitle += "</td></tr>\n</table>\n<hr>\n<p>";
    }

    if (albumHTMLdescr == null || (changedProps & ALBUM_DESCR) != 0) {
      if (album.albumDescr != null) {
        // The description is inserted verbatim, so any HTML it holds is rendered as markup.
        albumHTMLdescr = album.albumDescr;
      }
      else {
        albumHTMLdescr = "This album has no description\n";
      }
    }

    // The footer holds no album data, so it is built once and no flag rebuilds it.
    if (albumHTMLfooter == null) {
      albumHTMLfooter = "\n<p><font size=\"-1\"><a " +
        "href=\"#PPdescr\">[edit description]</a></font><hr>\n";
      albumHTMLfooter += "</body></html>\n";
    }

    albumEditor.setText(albumHTMLhdr + albumHTMLtitle +
      albumHTMLdescr + albumHTMLfooter);
  }
  
  /**
   * id is the clicked link's href; ids other than the four handled here do nothing.
   */
  static void handleAlbumPanelClick(String id) {
    final Album album = PhotoPage.curPMD.album;

    if (id.equals("#PPtitle")) {
      Object v = JOptionPane.showInputDialog
        (albumPanel, "Enter new album title:",
          "Edit album title", JOptionPane.PLAIN_MESSAGE, null, null,
          album.albumTitle != null ?
          album.albumTitle : "");
      // v is null when the dialog is cancelled. An empty title is refused with a beep, so a set
      // title cannot be cleared. Only this branch calls nodeChanged, telling the tree model to
      // redraw the album node.
      if (v != null) {
        String s = (String) v;
        if (s.equals(""))
          Toolkit.getDefaultToolkit().beep();
        else {
          album.albumTitle = s;
          TreeMgr.albumTreeModel.nodeChanged(album);
          regenAlbumPanel(ALBUM_TITLE);
          PhotoPage.setModified();
        }
      }
    }
    else if (id.equals("#PPsubtitle")) {
      Object v = JOptionPane.showInputDialog
        (albumPanel, "Enter new album subtitle:",
          "Edit album subtitle", JOptionPane.PLAIN_MESSAGE, null, null,
          album.albumSubtitle != null ?
          album.albumSubtitle : "");
      if (v != null) {
        // Unlike the title, an empty subtitle is accepted and clears it to null, which brings back
        // the "Click to add subtitle" prompt.
        if (((String) v).equals(""))
          album.albumSubtitle = null;
        else
          album.albumSubtitle = (String) v;
        regenAlbumPanel(ALBUM_SUBTITLE);
        PhotoPage.setModified();
      }
    }
    else if (id.equals("#PPimg")) {
      // The dialog body is a message, this text field and a Browse button. The button's file
      // chooser fills the field, and Ok reads it.
      final JTextField textField = new JTextField
        (album.albumHeadImg != null ? album.albumHeadImg.imgFile : "");
      String okText = "Ok";
      final JPanel thePanel = albumPanel;
      Object[] optionArray = {
        "Enter URL for new image (can be relative to base album directory):",
        textField, new JButton(new AbstractAction() {
        { putValue(Action.NAME, "Browse..."); 
          putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_B)); }
        public void actionPerformed(ActionEvent ae) {
          JFileChooser chooser = new JFileChooser();
          chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
          chooser.setMultiSelectionEnabled(false);
          chooser.setCurrentDirectory(new File(PhotoPage.curPMD.pmdDir));
          chooser.setFileFilter(new FileFilter() {
            public String getDescription() {
              return "JPG and GIF files (*.jpg,*.gif)";
            } 
            public boolean accept(File f) {
              if (f.isDirectory()) return true;
              String extension = null;
              String filename = f.getName();
              // Directories are accepted so the user can navigate. A file passes only if its
              // lower-cased text after the last dot is jpg, jpeg or gif. Example: "a.JPG" gives
              // "jpg" and passes; ".gif" has its dot at index 0, gets no extension and fails.
              int iPeriodIndex = filename.lastIndexOf('.');
              if (iPeriodIndex > 0 && iPeriodIndex < filename.length()-1)
                extension = filename.substring(iPeriodIndex+1).toLowerCase();
              if (extension != null) {
                if (!extension.equals("jpg") &&
                  !extension.equals("gif") &&
                  !extension.equals("jpeg"))
                  return false;
                else
                  return true;
              }
              else
                return false;
            }
          });
          if (chooser.showOpenDialog(thePanel) == JFileChooser.APPROVE_OPTION) {
            String resFName = chooser.getSelectedFile().getPath();
            try {
              File f = new File(resFName);
              // If the chosen file's URL starts with the document directory's URL, only the rest
              // is kept, giving a relative path. Example: base file:/photos/album/ and
              // file:/photos/album/img/a.jpg yield img/a.jpg. If either conversion throws, the
              // plain file path stays.
              String fURL = f.toURL().toString();
              String base = new File(PhotoPage.curPMD.pmdDir).toURL().toString();
              if (fURL.startsWith(base))
                resFName = fURL.substring(base.length());
              else
                resFName = fURL;
            } catch (Exception e) {
            }
            textField.setText(resFName);
          }
        }
      }) };
      if (JOptionPane.showOptionDialog(thePanel,
        optionArray, "Change image", 
        JOptionPane.YES_NO_OPTION, JOptionPane.PLAIN_MESSAGE, 
        null, new Object[] { okText, "Cancel" }, okText) 
        == JOptionPane.YES_OPTION) {
        String s = textField.getText();
        // An empty entry removes the head image. Otherwise a new Image keeps the text exactly as
        // typed, and its size is measured below.
        if (s != null) {
          if (s.equals("")) {
            album.albumHeadImg = null;
          }
          else {
            album.albumHeadImg = new Image();
            album.albumHeadImg.imgFile = s;
            boolean isHTTP;
            URL imgURL = null;
            File imgFile = null;
            try {
              // Relative entries are prefixed with urlBase when it is set, so the size is measured
              // where the album would load the image; imgFile keeps the unprefixed text.
              if (!s.startsWith("http:") && !s.startsWith("file:") 
                && album.urlBase != null)
                s = album.urlBase + s;
              if (s.startsWith("http:")) {
                isHTTP = true;
                imgURL = new URL(s);
              } 
              else if (s.startsWith("file://")) {
                isHTTP = false;
                imgFile = new File(s.substring(7));
              } 
              else if (s.startsWith("file:")) {
                isHTTP = false;
                imgFile = new File(s.substring(5));
              } 
              else {
                isHTTP = false;
                imgFile = new File(s);
                // Relative plain paths resolve against the document's directory, not the working
                // directory.
                if (!imgFile.isAbsolute()) {
                  imgFile = new File(PhotoPage.curPMD.pmdDir, imgFile.getPath());
                }
              }
              if (isHTTP) {
                // An image that fails to load gives an ImageIcon size of -1, which the
                // positive-size check in regenAlbumPanel then leaves out of the HTML.
                ImageIcon ic = new ImageIcon(imgURL);
                album.albumHeadImg.imgXdim = ic.getIconWidth();
                album.albumHeadImg.imgYdim = ic.getIconHeight();
              } else {
                Exif exif = new Exif(imgFile);
                album.albumHeadImg.imgXdim = exif.width;
                album.albumHeadImg.imgYdim = exif.height;
              }
            } catch (Exception e) {
              // A failure is only printed. The Image stays with whatever sizes were already set,
              // and the panel is still rebuilt and marked modified.
              e.printStackTrace();
            }
          }
          regenAlbumPanel(ALBUM_HEADIMG);
          PhotoPage.setModified();
        }
      }
    }
    else if (id.equals("#PPdescr")) {
      // The dialog is modal. Closing the window disposes it without saving, the same as Cancel.
      final JDialog dialog = new JDialog(PhotoPage.mainFrame, 
        "Edit album description", true);
      dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
      Box mainVBox = Box.createVerticalBox();

      mainVBox.add(Box.createVerticalGlue());
      mainVBox.add(Box.createVerticalStrut(7));
      Box labelBox = Box.createHorizontalBox();
      labelBox.add(Box.createHorizontalStrut(7));
      labelBox.add(new JLabel("Edit album description:"));
      labelBox.add(Box.createHorizontalGlue());
      labelBox.add(Box.createHorizontalStrut(7));
      mainVBox.add(labelBox);
      mainVBox.add(Box.createVerticalStrut(7));
      Box editBox = Box.createHorizontalBox();
      editBox.add(Box.createHorizontalStrut(12));
      final DescriptionEditor editor = new DescriptionEditor();
      if (album.albumDescr != null)
        editor.setText(album.albumDescr);
      editBox.add(editor);
      editBox.add(Box.createHorizontalStrut(7));
      mainVBox.add(editBox);
      mainVBox.add(Box.createVerticalStrut(7));
      Box buttonBox = Box.createHorizontalBox();
      buttonBox.add(Box.createHorizontalStrut(7));
      buttonBox.add(new JButton(new AbstractAction() {
        { putValue(Action.NAME, "Ok");
          putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_O)); }
        public void actionPerformed(ActionEvent ae) {
          // Ok always replaces the description with the editor text, then rebuilds only the
          // description fragment.
          album.albumDescr = editor.getText();
          regenAlbumPanel(ALBUM_DESCR);
          PhotoPage.setModified();
          dialog.dispose();
        }
      }));
      buttonBox.add(Box.createHorizontalGlue());
      buttonBox.add(Box.createHorizontalStrut(5));
      buttonBox.add(new JButton(new AbstractAction() {
        { putValue(Action.NAME, "Cancel");
          putValue(Action.MNEMONIC_KEY, new Integer(KeyEvent.VK_C)); }
        public void actionPerformed(ActionEvent ae) {
          dialog.dispose();
        }
      }));
      buttonBox.add(Box.createHorizontalStrut(7));
      mainVBox.add(buttonBox);
      mainVBox.add(Box.createVerticalStrut(7));
      dialog.getContentPane().add(mainVBox);
      dialog.pack();
      // Because the dialog is modal, this call returns only after Ok, Cancel or closing disposes
      // it.
      dialog.show();
    }
  }
  
}
