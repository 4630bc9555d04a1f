import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.filechooser.FileFilter;

//
// This file contains routines that wrap invocations of operations
// on an album metadata db to provide a GUI interface for the various
// options. 
// 
//

class GenerateHTML {

    // Note that the app's top-level code needs to set up the prefs, as the
    // web index file name is taken from them.

    /* constants for wrappers around GenAlbum */
    final static String htmlDirName = "html" + File.separator;

    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    // The gen functions: portions of genalbum, wrapped for use from the app

    // Given a top-level directory and an album to write out, ask for various
    // options and then call appropriate functions in Album to write out
    // all the images and pages.
    // This code blocks until the OK and Cancel button are pressed in the
    // dialog box, but it does not block while pages are being generated.

    static void generateWithDialog(PMDObj p) {

	String albumBaseDir = p.pmdDir;

	final JTextField tfBaseDir = new JTextField(albumBaseDir);
	Action af = new AbstractAction() {
			{ 
			  putValue(AbstractAction.NAME, "Browse...");
			  putValue(AbstractAction.MNEMONIC_KEY, 
					new Integer(KeyEvent.VK_B)); 
			}
			public void actionPerformed(ActionEvent e) {
			    JFileChooser chooser = new JFileChooser();
			    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
			    chooser.setMultiSelectionEnabled(false);
			    // Browsing starts in the directory of PhotoPage.curPMD, not of the album passed
			    // in.
			    chooser.setCurrentDirectory(
				new File(PhotoPage.curPMD.pmdDir));
			    int ret = 
				chooser.showOpenDialog(PhotoPage.mainFrame);
			    if (ret == JFileChooser.APPROVE_OPTION) {
				String fname = 
					chooser.getSelectedFile().getPath();
				tfBaseDir.setText(fname);
			    }
			}
		    };
	JButton jbut = new JButton(af);
	jbut.setMaximumSize(jbut.getPreferredSize());
	JCheckBox cbPrivate = new JCheckBox("Include private photos", true);
	JCheckBox cbLinkRaw = new JCheckBox("Link original image files ", true);

	// Do the dialog, then call the code to actually generate the HTML
	String [] options = { "Ok", "Cancel" };
	Object [] params = { 
	    "Select output directory for album web pages:",
	    tfBaseDir,
	    jbut, // browse button
	    cbPrivate, cbLinkRaw };

	int op = JOptionPane.showOptionDialog(PhotoPage.mainFrame,
	    params, "Generate web pages",
	    JOptionPane.YES_NO_OPTION,
	    JOptionPane.PLAIN_MESSAGE,
	    null,
	    options, options[0]);
	// Ok is index 0 and Cancel index 1. Closing the dialog returns -1, which falls to default, so
	// nothing is generated.
	switch (op) {
	    case 0: { // Ok - get the data, call generateGUI
		String targetDir = tfBaseDir.getText();
		boolean linkRaw = cbLinkRaw.isSelected();
		boolean includePrivate = cbPrivate.isSelected();
		// The directory text is not checked here; generateGUI creates or rejects the output
		// directories.
		generateGUI(p.album, targetDir, includePrivate, linkRaw);
	    } break; 

	    case 1: // Cancel
	    default:
		break;
	}
    }

    // Do the work of setting up the threads for generating the album's pages
    // and supporting images
    // Takes a base directory name to use, which will be checked to ensure
    // that dirName/html and dirName/icons both exist before attempting to do
    // any work.

    static void generateGUI(final Album album, final String outDir, 
	    final boolean includePrivate, final boolean linkRawGate) {

	// Ensure base directories are OK
	final String frontpageFname = PhotoPage.prefs.webIndexFile;
	File targ = new File(
		outDir + File.separator + htmlDirName);
	File icon = new File(
		outDir + File.separator + "icons" + File.separator);
	// Only the last level is created, so outDir must already exist. Both directories are checked
	// before any thread starts.
	if (!(targ.exists() && targ.isDirectory())) {
	    if (!targ.mkdir()) {
		PhotoPage.dialogError("Generate web pages", 
			"unable to create output HTML directory " +
			targ.toString());
		return;
	    }
	}
	if (!(icon.exists() && icon.isDirectory())) {
	    if (!icon.mkdir()) {
		PhotoPage.dialogError("Generate web pages",
			"unable to create output icons directory " + 
			icon.toString());
		return;
	    }
	}
	// Progress reporting is driven from the generating thread

	Album.initProgress(album.getPageCount(includePrivate));
	PhotoPage.setStatusLock("Generating HTML for album in " + 
		outDir + "...");
	// All work runs off the event thread, and every UI update is posted with invokeLater. Each
	// failure posts its message and returns, so no later step runs.
	new Thread(new Runnable() {
	    public void run() {
		try {
		    // Icons are written first; if they fail, no pages are written.
		    NavIcons.writeOut(outDir + File.separator + "icons");
		} catch (IOException e) {
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    Album.doneProgress();
			    PhotoPage.setStatus("HTML generation failed", 
				    true);
			    PhotoPage.dialogError("Generate HTML",
				"unable to create icon files");
			}});
		    return;
		}
		try {
		    album.genFrontPage(outDir + File.separator + 
			frontpageFname, includePrivate);

		} catch (FileNotFoundException e) {
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    Album.doneProgress();
			    PhotoPage.setStatus("HTML generation failed", 
				    true);
			    PhotoPage.dialogError("Generate HTML",
				"unable to create front page " + outDir +
				File.separator + frontpageFname);
			}});
		    return;
		}

		try {
		    album.genImagePages(
			outDir + File.separator + htmlDirName,
			frontpageFname, includePrivate, linkRawGate);
		    // Thumbnail pages are written only after all image pages succeed, and they share the
		    // same failure message.
		    album.genContactPages(
			outDir + File.separator + htmlDirName,
			frontpageFname, includePrivate);
		} catch (FileNotFoundException e) {
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    Album.doneProgress();
			    PhotoPage.setStatus("HTML generation failed", 
				    true);
			    PhotoPage.dialogError("Generate HTML", 
				"unable to create HTML pages in requested " +
				"directory " + outDir + File.separator + 
				htmlDirName);
			}});
		    return;
		}
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			Album.doneProgress();
			PhotoPage.setStatus("HTML generation complete", 
			    true);
		    }});
	    }}).start();
    }

    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////
    ///////////////////////////////////////////////////////////////////////

    // Pack-related code

    static void packAlbumDialog(PMDObj p) {

	final Album a = p.album;
	// Title plus subtitle in parentheses, e.g. "Trip" and "Day 1" give "Trip (Day 1)".
	String pmdName = (!(a.albumTitle == null || a.albumTitle.equals(""))) ?
	    a.albumTitle :  "Untitled Album";
	if ((!(a.albumSubtitle == null || a.albumSubtitle.equals("")))) {
	    pmdName += " (" + a.albumSubtitle + ")";
	}
	final JTextField tfTitle = new JTextField(pmdName);
	Box bxTitle = Box.createHorizontalBox();
	bxTitle.add(new JLabel("Web album title: "));
	bxTitle.add(Box.createHorizontalStrut(5));
	bxTitle.add(tfTitle);

	String guessDir = "";
	// The directory guess uses the title alone, without the subtitle.
	pmdName = (!(a.albumTitle == null || a.albumTitle.equals(""))) ?
		a.albumTitle : "Untitled Album";
	// Try to convert the album title to a package name
	boolean leadspaceok = false;
	// Skips everything before the first letter, then keeps only letters and digits: "2004 My
	// Trip!" gives "MyTrip". A title with no letters gives an empty guess, which Continue rejects
	// until the user types one.
	for (int i = 0; i < pmdName.length(); i++) {
	    char ch = pmdName.charAt(i);
	    if (leadspaceok || Character.isLetter(ch)) {
		leadspaceok = true;
		if (Character.isLetterOrDigit(ch))
		    guessDir += ch;
	    }
	}
	final JTextField tfDir = new JTextField(guessDir);
	Box bxDir = Box.createHorizontalBox();
	bxDir.add(new JLabel("Destination directory on web server: "));
	bxDir.add(Box.createHorizontalStrut(5));
	bxDir.add(tfDir);

	final JCheckBox cbIncludePrivate = 
	    new JCheckBox("Include private photos", false);
	Box bxPrivate = Box.createHorizontalBox();
	bxPrivate.add(Box.createHorizontalStrut(7));
	bxPrivate.add(cbIncludePrivate);

	final JCheckBox cbIncludeRaw = 
		new JCheckBox("Include original image files", false);
	Box bxIncludeRaw = Box.createHorizontalBox();
	bxIncludeRaw.add(Box.createHorizontalStrut(7));
	bxIncludeRaw.add(cbIncludeRaw);

	final JCheckBox cbLinkRaw = 
	    new JCheckBox("Link original image files", true);
	// Linking is offered only while including originals is checked.
	cbLinkRaw.setEnabled(false);
	Box bxLinkRaw = Box.createHorizontalBox();
	bxLinkRaw.add(Box.createHorizontalStrut(14));
	bxLinkRaw.add(cbLinkRaw);
	cbIncludeRaw.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    if (cbIncludeRaw.isSelected()) {
			cbLinkRaw.setEnabled(true);
		    } else {
			cbLinkRaw.setEnabled(false);
		    }
		}
	    });
	

	String [] options = { "Continue", "Cancel" };
	Object [] params = { 
	    bxTitle, 
	    bxDir,
	    "Options:",
	    bxPrivate,
	    bxIncludeRaw,
	    bxLinkRaw
	};

	int op = JOptionPane.showOptionDialog(PhotoPage.mainFrame,
	    params, "Pack album options",
	    JOptionPane.YES_NO_OPTION,
	    JOptionPane.PLAIN_MESSAGE,
	    null,
	    options, options[0]);

	switch (op) {
	    case 0: { // Continue - get the data, call pack function
		final String atitle = tfTitle.getText();
		final String dtitle = tfDir.getText();
		if (atitle== null || atitle.equals("")) {
		    PhotoPage.dialogError("Error", "Album title may not be empty");
		    return;
		}
		if (dtitle == null || dtitle.equals("")) {
		    PhotoPage.dialogError("Error", "Directory name may not be empty");
		    return;
		}

		boolean includeraw = cbIncludeRaw.isSelected();
		boolean linkraw = cbLinkRaw.isSelected();
		boolean includePrivate = cbIncludePrivate.isSelected();
		// The link box defaults to checked even while disabled, so it is cleared here when
		// originals are excluded.
		if (!includeraw) linkraw = false;

		// Ask for a filename to write out
		JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		chooser.setCurrentDirectory(PhotoPage.fileChooser.getCurrentDirectory());
		chooser.setFileFilter(new FileFilter() {
			public String getDescription() {
			    return "Packed web photo albums (*.pwa)";
			}
			// Accepts folders and names ending in ".pwa" in any case. A name like ".pwa", with the
			// dot first, is not accepted.
			public boolean accept(File f) {
			    if (f.isDirectory()) {
				return true;
			    }
			    String ext = null;
			    String s = f.getName();
			    int i = s.lastIndexOf('.');
			    if (i > 0 && i < s.length() - 1) {
				ext = s.substring(i+1).toLowerCase();
			    }
			    if (ext != null) {
				if (ext.equals("pwa")) {
				    return true;
			        }
				return false;
			    } else {
				return false;
			    }
			}});
		int ret = 
		    chooser.showSaveDialog(PhotoPage.mainFrame);
		if (ret == JFileChooser.APPROVE_OPTION) {
		    String fname = chooser.getSelectedFile().getPath();
		    String ext = null;
		    String orig = chooser.getSelectedFile().getName();
		    int i = orig.lastIndexOf('.');
		    if (i > 0 && i < orig.length() - 1) {
			ext = orig.substring(i+1).toLowerCase();
		    }
		    // The suffix is added only when the file's own name has no extension: "album" becomes
		    // "album.pwa", "album.zip" stays as is, and "album." becomes "album..pwa".
		    if (ext == null) {
			fname = fname + ".pwa";
		    }
		    packAlbum(p, fname, atitle, dtitle, includePrivate,
			linkraw, includeraw);
		}
	    } break;
	    case 1: // Cancel
	    default:
		break;
	}
    }

    // The following actually creates a packed album

    static void packAlbum(final PMDObj curPMD, final String targFname,
	    final String albumTitle, final String targetDirName, 
	    final boolean includePrivate, final boolean linkRaw,
	    final boolean includeRaw) { // whether to incl raws at all

	final Album album = curPMD.album;
	File f = new File(targFname);
	if (f.exists()) {
	    int ret = JOptionPane.showConfirmDialog(PhotoPage.mainFrame,
		    "Target packed file " + targFname + " exists. Overwrite?",
		    "Warning: File exists",
		    JOptionPane.YES_NO_CANCEL_OPTION,
		    JOptionPane.WARNING_MESSAGE);
	    // Only Yes goes on. No, Cancel and closing the dialog all leave the existing file
	    // untouched.
	    if (ret != JOptionPane.YES_OPTION)
		return;
	}

	final ZipOutputStream zipOut;
	try {
	    // Opening the stream empties an existing file at once.
	    zipOut = new ZipOutputStream(
		    new FileOutputStream(targFname));
	} catch (IOException e) {
	    PhotoPage.dialogError("Generate packed album",
		    "unable to create file" + targFname);
	    return;
	}

	// Init progress
	Album.initProgress(
	    album.getPageCount(includePrivate) +
	    album.getImageCount(includePrivate)*(includeRaw? 3 : 2)
	    + 2 + 4,
	    "Packing Album",
	    "Packing album...");
	PhotoPage.setStatusLock("Generating packed album " + targFname + "...");

	// Perform action
	new Thread(new Runnable() {
	    public void run() {
		String pmdName;
		try {
		    // Text goes through a buffer in front of the zip stream. It must be flushed before
		    // each closeEntry, or its bytes land in the next entry.
		    PrintStream out = new PrintStream(
			new BufferedOutputStream(zipOut));

		    // Write metadata file
		    zipOut.putNextEntry(new ZipEntry("metadata.ppg"));
		    out.println("PhotoPage Packed Album Metadata");
		    // Metadata is three lines: the fixed header, the targetDirName argument, then
		    // albumTitle or "Untitled Album".
		    out.println(targetDirName); // destination directory on server
						// (package name-style)
		    out.println((!(albumTitle == null || albumTitle.equals("")))? 
			albumTitle : "Untitled Album");
		    out.flush();
		    zipOut.closeEntry();
		    Album.bumpProgress();

		    // Write out PMD file
		    pmdName = (!(curPMD.pmdName == null||curPMD.pmdName.equals(""))) ?
			curPMD.pmdName : "album.pmd";
		    // Falls back to "album.pmd" when the PMD has no name.
		    zipOut.putNextEntry(new ZipEntry(pmdName));
		    album.writePMD(out);
		    out.flush();
		    zipOut.closeEntry();
		    Album.bumpProgress();

		    // Write out icons
		    NavIcons.writeOutZip(zipOut);

		    // Account for the four icon steps in the progress count
		    Album.bumpProgress();
		    Album.bumpProgress();
		    Album.bumpProgress();
		    Album.bumpProgress();

		    // Write out frontpage
		    zipOut.putNextEntry(
			new ZipEntry(PhotoPage.prefs.webIndexFile));
		    album.genFrontPage(out, includePrivate);
		    out.flush();
		    zipOut.closeEntry();
		    Album.bumpProgress();

		    // Write image pages & thumbnail index pages
		    album.genContactPagesZip(zipOut, out,
			PhotoPage.prefs.webIndexFile, includePrivate);
		    album.genImagePagesZip(zipOut, out, 
			PhotoPage.prefs.webIndexFile, 
			includePrivate, linkRaw);

		    // Write out images
		    ListIterator sectIter = album.sectionList.listIterator(0);
		    while (sectIter.hasNext()) {
			Section s = (Section)sectIter.next();
			ListIterator imgIter = 
			    s.mainImageList.listIterator(0);
			while (imgIter.hasNext()) {
			    final Image img = (Image)imgIter.next();

			    // Verify that all required image files
			    // can be accessed 
			    File rootDir = 
				(new File(curPMD.pmdPath)).getCanonicalFile().getParentFile(); 
			    File fImg = new File(rootDir, img.imgFile);
			    File fTImg = new File(rootDir, img.imgThumbfile);
			    // When originals are excluded this stays null, and the check below only looks at
			    // it when includeRaw is set.
			    File fRImg = (includeRaw) ?
				new File(rootDir, img.imgRawfile):
				null;
			    // Every file for this image is checked before any of its entries are written.
			    // Images already copied stay in the archive.
			    if (!(fImg.exists() &&fTImg.exists() &&
				    ((!includeRaw) || fRImg.exists()))) {
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					Album.doneProgress();
					PhotoPage.dialogError(
					    "Packed album generation failed",
					    "cannot pack album because image " +
						img.imgBasename +
						" cannot be accessed locally");
					PhotoPage.setStatus("Album packing failed", true);
				    }});
				return;
			    }
			    // Entry names are the image's stored relative names, so the archive keeps the same
			    // layout as the album directory.
			    copyinFile(fImg, zipOut, img.imgFile);
			    Album.bumpProgress();
			    copyinFile(fTImg, zipOut, img.imgThumbfile);
			    Album.bumpProgress();
			    if (includeRaw) {
				copyinFile(fRImg, zipOut, img.imgRawfile);
				Album.bumpProgress();
			    }
			}
		    }

		    // The buffer is flushed before finish, so the last entry is complete before the zip
		    // directory is written.
		    out.flush();
		    zipOut.finish();
		    zipOut.close();
		    out.close();
		} catch (IOException e) {
		    try { zipOut.close(); } catch (IOException ce) { }
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    Album.doneProgress();
			    PhotoPage.dialogError("Generate packed album",
				"Album generation failed with exception " +
				e.toString());
			    PhotoPage.setStatus(
				"Album generation failed", 
				true);
			    return;
			}});
		    // XXX clean up intermediate zip file
		    return;
		}
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			Album.doneProgress();
			PhotoPage.setStatus("Album generation complete",
			    true);
		    }});
	    }}).start();
    }
    
    /**
     * Copies one file into a new entry named outBaseName and closes that entry. The caller must
     * not have another entry open.
     */
    protected static void copyinFile(File f, ZipOutputStream zipOut, 
	    String outBaseName) throws IOException {

	boolean verbose = false;
	// The file is copied in 64 KiB reads.
	byte[] buf = new byte[65536];
	FileInputStream fis = new FileInputStream(f);
	try {
	    zipOut.putNextEntry(new ZipEntry(outBaseName));

	    while (true) {
		int len = fis.read(buf);
		if (len > 0) {
		    zipOut.write(buf, 0, len);
		}
		if (verbose) {
		    System.err.println("copy " + len + " bytes");
		}
		// Only -1 ends the loop; a read of 0 just loops again.
		if (len < 0)
		    break;
	    }
	} finally {
	    fis.close();
	}
	zipOut.closeEntry();
    }
}
