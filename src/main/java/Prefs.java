/*
 * Holds the program's settings (ImageMagick program paths and flag strings, photo and thumbnail
 * size limits, the web index file name and a raw-rotation switch) and keeps them as "Key: value"
 * lines in a file in the user's home directory. save writes every field under a leading version
 * line. load feeds that file line by line to parseConfigLine, which stops on a bad or unsupported
 * version and skips keys that come before the version line. prefsDialog builds a modal four-tab
 * editor seeded from the current fields. Its Save button checks the inputs and copies them back
 * into the fields in a fixed order, then calls save.
 */
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

/**
 * Fields start at built-in defaults, and load overwrites only the keys present in the file, so any
 * key missing from the file keeps its default.
 */
class Prefs {

    /**
     * Resolved against the user.home property by both save and load, using the same fallback, so
     * both methods touch the same file.
     */
    static final String prefsFileName = ".photopage";
    /**
     * The major version must match exactly on load, while a larger minor version only produces a
     * warning; save writes these as "Version: 1.1".
     */
    static final int majorVersion = 1;
    static final int minorVersion = 1;

    // CONFIGURATION
    //
    String convertPath = "c:\\Program Files\\ImageMagick\\convert.exe";
    String mogrifyPath = "c:\\Program Files\\ImageMagick\\mogrify.exe";

    /**
     * Written as ImageFlags and editable on the Photo Processing tab; thumbFlags below is handled
     * the same way under ThumbFlags.
     */
    String imgFlags = "-unsharp 1 -border 5 -bordercolor black";
    String thumbFlags = "";
    /**
     * The four rotate strings and geom below are written and loaded, but no dialog field shows
     * them, so only the file can change them.
     */
    String rotateArb = "-rotate";
    String rotateCW90 = "-rotate 90";
    String rotateCCW90 = "-rotate -90";
    String rotate180 = "-rotate 180";

    String geom = "-geom";

    // PROCESSING CONSTANTS
    int targetLongDim = 800;
    int targetShortDim = 350;
    int targetMaxFudge = 50;
    /**
     * The three thumbnail limits are edited on the Photo Processing tab and stored under
     * ThumbMaxDim, ThumbMaxDimFudge and ThumbMaxCells.
     */
    int thumbMaxDim = 160;
    int thumbMaxDimFudge = 10;
    int thumbMaxCells = 4;
    /**
     * The dialog refuses an empty name, and the loader ignores an empty value for this key, so
     * neither path sets it to empty.
     */
    String webIndexFile = "index.html";

    // OTHER PREFERENCES
    boolean rotateRaw = true;
    
    /**
     * Rewrites the whole file from the current field values, with no merging with the old
     * contents. If opening fails, it reports the error and writes nothing.
     */
    void save() {
	String homeDir = System.getProperty("user.home");
	// An unset or empty home directory falls back to the filesystem root separator; load applies
	// the same rule.
	if (homeDir == null || homeDir.equals("")) {
	    // play it safe
	    homeDir = File.separator;
	}
	File f = new File(homeDir, prefsFileName);
	PrintWriter p = null;
	try {
	    // FileWriter truncates any existing file, so the old contents are gone once this succeeds.
	    p = new PrintWriter(new FileWriter(f));
	} catch (IOException e) {
	    // Without a main window there is nothing to host a dialog, so the message goes to standard
	    // error instead.
	    if (PhotoPage.mainFrame != null) {
		PhotoPage.dialogError("Unable to open preferences file for writing",
				      f.getPath());
	    } else {
		System.err.println("Unable to open preferences file for writing: " +
				   f.getPath());
	    }
	    return;
	}
	p.println("# PhotoPage Preferences File");
	p.println("#");
	p.println("# NOTE: VERSION LINE MUST PRECEDE ALL OTHER PREFERENCES");
	// Must stay ahead of every key line, because parseConfigLine skips any key read before
	// versionFound is set.
	p.println("Version: " + majorVersion + "." + minorVersion);
	p.println();
	p.println("# Image conversion program and flags");
	p.println("ConvertPath: " + convertPath);
	p.println("MogrifyPath: " + mogrifyPath);
	p.println("ImageFlags: " + imgFlags);
	p.println("ThumbFlags: " + thumbFlags);
	p.println("RotateCmd: " + rotateArb);
	p.println("RotateCW90Cmd: " + rotateCW90);
	p.println("RotateCCW90Cmd: " + rotateCCW90);
	p.println("Rotate180Cmd: " + rotate180);
	p.println("GeomCmd: " + geom);
	p.println();
	p.println("# Image processing constants (for import, reprocess)");
	p.println("TargetLongDim: " + targetLongDim);
	p.println("TargetShortDim: " + targetShortDim);
	p.println("TargetMaxFudge: " + targetMaxFudge);
	p.println("ThumbMaxDim: " + thumbMaxDim);
	p.println("ThumbMaxDimFudge: " + thumbMaxDimFudge);
	p.println("ThumbMaxCells: " + thumbMaxCells);
	p.println();
	p.println("# General preferences");
	// Printed as "true" or "false", which Boolean.valueOf reads back to the same value on load.
	p.println("RotateRaw: " + rotateRaw);
	p.println("WebIndexFile: " + webIndexFile);
	// Closing flushes the buffered lines to the file.
	p.close();
    }
    
    /**
     * Set by a valid version line. Keys are accepted only after it is set.
     */
    private boolean versionFound = false;
    
    /**
     * Silently keeps the current values when the file does not exist. Otherwise it applies lines
     * in file order until parseConfigLine returns false or an exception ends the loop.
     */
    void load() {
	String homeDir = System.getProperty("user.home");
	if (homeDir == null || homeDir.equals("")) {
	    homeDir = File.separator;
	}
	File f = new File(homeDir, prefsFileName);
	if (! f.exists()) {
	    return;
	}
	LineNumberReader lnr = null;
	try {
	    lnr = new LineNumberReader(new FileReader(f));
	    String line;
	    // Reset on each load so a version seen in an earlier load cannot let keys through before
	    // this file's version line.
	    versionFound = false;
	    while ((line = lnr.readLine()) != null) {
		// A false return ends reading. Fields already assigned by earlier lines keep their loaded
		// values, and the same holds when an exception aborts the loop.
		if (! parseConfigLine(line)) {
		    break;
		}
	    }
	} catch (IOException | NumberFormatException e) {
	    // A number that does not parse, in the version or a numeric key, is reported the same way.
	    PhotoPage.dialogError("Warning",
			       "unable to load preferences file " +
			       f.getPath() + "; using defaults.");
	} finally {
	    // Closes the reader on every exit path; a failure while closing is ignored.
	    try { if (lnr != null) lnr.close(); } catch (IOException e) { }
	}
    }

    /**
     * Returns false only for a version line that lacks a dot or has the wrong major version. Every
     * other line returns true, including lines that are ignored with a warning.
     */
    protected boolean parseConfigLine(String line) {
	// return true if parsing should continue, false if error
	if (line == null || line.equals("")) {
	    return true;
	}
	// Trimming after the null and empty check turns whitespace-only lines into "", which the next
	// test skips along with "#" comments.
	line = line.trim();
	if (line.equals("") || line.startsWith("#")) {
	    return true;
	}
	String tok, val;
	// Splits at the first colon, so values may contain colons. For example, "ConvertPath:
	// c:\Program Files\ImageMagick\convert.exe" gives the key "ConvertPath" and the value
	// "c:\Program Files\ImageMagick\convert.exe". Lines with no colon are skipped without a
	// warning.
	int idx = line.indexOf(':');
	if (idx == -1) {
	    return true;
	}
	// Keys are matched case-insensitively but are not trimmed, so "Version : 1.1" yields "version
	// " and matches nothing.
	tok = line.substring(0, idx).toLowerCase();
	val = line.substring(idx + 1).trim();
	if (tok.equals("version")) {
	    // For "1.1" the dot is at index 1, giving major 1 and minor 1. For "1.1.2" the minor part
	    // "1.2" makes parseInt throw, and load catches that.
	    idx = val.indexOf('.');
	    if (idx == -1) {
		PhotoPage.dialogError("Load preferences file",
				   "bad version number; using defaults");
		return false;
	    }
	    int major = Integer.parseInt(val.substring(0, idx));
	    int minor = Integer.parseInt(val.substring(idx + 1));
	    // A different major version returns false, which makes load stop reading at once.
	    if (major != majorVersion) {
		PhotoPage.dialogError("Load preferences",
				   "Unsupported major version" +
				   " (expecting " + majorVersion +
				   ", found " + major + ")" +
				   ", using defaults");
		return false;
	    }
	    // A smaller minor version is accepted silently; a larger one only prints a warning.
	    if (minor > minorVersion) {
		System.err.println("Warning: preferences file minor" +
				   " version " + minor + " is larger than" +
				   " expected (" + minorVersion + "). Some" +
				   " preferences may not be used");
	    }
	    versionFound = true;
	    return true;
	} else {
	    // Keys ahead of the version line print a warning and are skipped, but reading continues.
	    if (! versionFound) {
		System.err.println("Warning: skipping preference token \"" +
				   tok + "\" found before version ID");
		return true;
	    }
	}
	// An empty value becomes null. String keys accept the null, but numeric keys, rotateraw and
	// webindexfile require a non-null value. For those keys an empty value falls through to the
	// unrecognized-token warning and the field is unchanged.
	if (val.equals("")) {
	    val = null;
	}
	if (tok.equals("convertpath")) {
	    convertPath = val;
	} else if (tok.equals("mogrifypath")) {
	    mogrifyPath = val;
	} else if (tok.equals("imageflags")) {
	    imgFlags = val;
	} else if (tok.equals("thumbflags")) {
	    thumbFlags = val;
	} else if (tok.equals("rotatecmd")) {
	    rotateArb = val;
	} else if (tok.equals("rotatecw90cmd")) {
	    rotateCW90 = val;
	} else if (tok.equals("rotateccw90cmd")) {
	    rotateCCW90 = val;
	} else if (tok.equals("rotate180cmd")) {
	    rotate180 = val;
	} else if (tok.equals("geomcmd")) {
	    geom = val;
	} else if (tok.equals("targetlongdim") && val != null) {
	    targetLongDim = Integer.parseInt(val);
	} else if (tok.equals("targetshortdim") && val != null) {
	    targetShortDim = Integer.parseInt(val);
	} else if (tok.equals("targetwidth") && val != null) {
	    targetLongDim = Integer.parseInt(val);
	} else if (tok.equals("targetheight") && val != null) {
	    targetShortDim = Integer.parseInt(val);
	} else if (tok.equals("targetmaxfudge") && val != null) {
	    targetMaxFudge = Integer.parseInt(val);
	} else if (tok.equals("thumbmaxdim") && val != null) {
	    thumbMaxDim = Integer.parseInt(val);
	} else if (tok.equals("thumbmaxdimfudge") && val != null) {
	    thumbMaxDimFudge = Integer.parseInt(val);
	} else if (tok.equals("thumbmaxcells") && val != null) {
	    thumbMaxCells = Integer.parseInt(val);
	} else if (tok.equals("rotateraw") && val != null) {
	    // Boolean.valueOf gives true only for "true" in any letter case; any other text sets
	    // false.
	    rotateRaw = Boolean.valueOf(val).booleanValue();
	} else if (tok.equals("webindexfile") && val != null) {
	    webIndexFile = val;
	} else {
	    System.err.println("Warning: unrecognized token '" + tok +
			       "' in preferences file; ignoring");
	}
	return true;
    }

    /**
     * Builds and shows a modal editor. Fields change only when Save is pressed, and each input is
     * copied in the order its check runs.
     */
    void prefsDialog() {
	// GUI
	//
	final JDialog dialog = new JDialog(PhotoPage.mainFrame, "Edit Preferences", true);
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	final Box v = Box.createVerticalBox();
	JTabbedPane tabs = new JTabbedPane();
	tabs.setBorder(new EmptyBorder(7, 7, 7, 7));

	// general
	final Box generalTab = Box.createVerticalBox();
	generalTab.add(Box.createVerticalStrut(5));
	// Each row follows the same pattern: a strut, the widgets, glue, and a strut. The glue pushes
	// the widgets to the left edge.
	final Box rotateRawBox = Box.createHorizontalBox();
	rotateRawBox.add(Box.createHorizontalStrut(5));
	final JCheckBox rotateRawCheck = new JCheckBox("Rotate raw (source) files along with " +
						       "processed files and thumbnails", rotateRaw);
	rotateRawBox.add(rotateRawCheck);
	rotateRawBox.add(Box.createHorizontalGlue());
	rotateRawBox.add(Box.createHorizontalStrut(5));
	generalTab.add(rotateRawBox);
	generalTab.add(Box.createGlue());
	generalTab.add(Box.createVerticalStrut(5));

	// web
	final Box webTab = Box.createVerticalBox();
	webTab.add(Box.createVerticalStrut(5));
	final Box webIndexBox = Box.createHorizontalBox();
	webIndexBox.add(Box.createHorizontalStrut(5));
	webIndexBox.add(new JLabel("Name of web index file:"));
	webIndexBox.add(Box.createHorizontalStrut(5));
	final JTextField webIndexFileField = new JTextField(webIndexFile, 15);
	// Capping the maximum at the preferred size stops BoxLayout from stretching the field across
	// the row; every text field below does the same.
	webIndexFileField.setMaximumSize(webIndexFileField.getPreferredSize());
	webIndexBox.add(webIndexFileField);
	webIndexBox.add(Box.createHorizontalGlue());
	webIndexBox.add(Box.createHorizontalStrut(5));
	webTab.add(webIndexBox);
	webTab.add(Box.createVerticalStrut(5));

	// photos
	final Box photosTab = Box.createVerticalBox();
	photosTab.add(Box.createVerticalStrut(5));
	final Box flagsHeaderBox = Box.createHorizontalBox();
	flagsHeaderBox.add(Box.createHorizontalStrut(5));
	flagsHeaderBox.add(new JLabel("Default photo processing flags:"));
	flagsHeaderBox.add(Box.createHorizontalGlue());
	flagsHeaderBox.add(Box.createHorizontalStrut(5));
	photosTab.add(flagsHeaderBox);
	photosTab.add(Box.createVerticalStrut(3));
	final JLabel imgFlagsLabel = new JLabel("Regular images:");
	final JLabel thumbFlagsLabel = new JLabel("Thumbnails:");
	// Both labels get the same width so the two flag fields start at the same horizontal position.
	thumbFlagsLabel.setPreferredSize(imgFlagsLabel.getPreferredSize());
	final Box imgFlagsBox = Box.createHorizontalBox();
	imgFlagsBox.add(Box.createHorizontalStrut(15));
	imgFlagsBox.add(imgFlagsLabel);
	imgFlagsBox.add(Box.createHorizontalStrut(5));
	final JTextField imgFlagsField = new JTextField(imgFlags, 30);
	imgFlagsField.setMaximumSize(imgFlagsField.getPreferredSize());
	imgFlagsBox.add(imgFlagsField);
	imgFlagsBox.add(Box.createHorizontalGlue());
	imgFlagsBox.add(Box.createHorizontalStrut(5));
	photosTab.add(imgFlagsBox);
	photosTab.add(Box.createVerticalStrut(3));
	final Box thumbFlagsBox = Box.createHorizontalBox();
	thumbFlagsBox.add(Box.createHorizontalStrut(15));
	thumbFlagsBox.add(thumbFlagsLabel);
	thumbFlagsBox.add(Box.createHorizontalStrut(5));
	final JTextField thumbFlagsField = new JTextField(thumbFlags, 30);
	thumbFlagsField.setMaximumSize(thumbFlagsField.getPreferredSize());
	thumbFlagsBox.add(thumbFlagsField);
	thumbFlagsBox.add(Box.createHorizontalGlue());
	thumbFlagsBox.add(Box.createHorizontalStrut(5));
	photosTab.add(thumbFlagsBox);
	photosTab.add(Box.createVerticalStrut(7));
	final Box separatorFlagsBox = Box.createHorizontalBox();
	separatorFlagsBox.add(Box.createHorizontalStrut(5));
	separatorFlagsBox.add(new JSeparator());
	separatorFlagsBox.add(Box.createHorizontalStrut(5));
	photosTab.add(separatorFlagsBox);
	photosTab.add(Box.createVerticalStrut(7));
	final Box reductionBox = Box.createHorizontalBox();
	reductionBox.add(Box.createHorizontalStrut(5));
	reductionBox.add(new JLabel("Reduction limits for processed photos:"));
	reductionBox.add(Box.createHorizontalGlue());
	reductionBox.add(Box.createHorizontalStrut(5));
	photosTab.add(reductionBox);
	photosTab.add(Box.createVerticalStrut(3));
	final Box longDimBox = Box.createHorizontalBox();
	longDimBox.add(Box.createHorizontalStrut(15));
	final JLabel longDimLabel = new JLabel("Long dimension (pixels):");
	JLabel shortDimLabel = new JLabel("Short dimension (pixels):");
	// Gives the long-dimension label the short-dimension label's width so the two number fields
	// line up.
	longDimLabel.setPreferredSize(shortDimLabel.getPreferredSize());
	longDimBox.add(longDimLabel);
	longDimBox.add(Box.createHorizontalStrut(5));
	final JTextField longDimField
	    = new JTextField("" + targetLongDim, 5);
	longDimField.setMaximumSize(longDimField.getPreferredSize());
	longDimBox.add(longDimField);
	longDimBox.add(Box.createHorizontalGlue());
	longDimBox.add(Box.createHorizontalStrut(5));
	photosTab.add(longDimBox);
	photosTab.add(Box.createVerticalStrut(3));
	final Box shortDimBox = Box.createHorizontalBox();
	shortDimBox.add(Box.createHorizontalStrut(15));
	shortDimBox.add(shortDimLabel);
	shortDimBox.add(Box.createHorizontalStrut(5));
	final JTextField shortDimField
	    = new JTextField("" + targetShortDim, 5);
	shortDimField.setMaximumSize(shortDimField.getPreferredSize());
	shortDimBox.add(shortDimField);
	shortDimBox.add(Box.createHorizontalGlue());
	shortDimBox.add(Box.createHorizontalStrut(5));
	photosTab.add(shortDimBox);
	photosTab.add(Box.createVerticalStrut(3));
	final Box noteBox = Box.createHorizontalBox();
	noteBox.add(Box.createHorizontalStrut(15));
	noteBox.add(new JLabel("Note: photo is reduced until one dimension"
			       + " is less than or equal to its limit"));
	noteBox.add(Box.createHorizontalGlue());
	noteBox.add(Box.createHorizontalStrut(5));
	photosTab.add(noteBox);
	photosTab.add(Box.createVerticalStrut(7));
	final Box separatorBox = Box.createHorizontalBox();
	separatorBox.add(Box.createHorizontalStrut(5));
	separatorBox.add(new JSeparator());
	separatorBox.add(Box.createHorizontalStrut(5));
	photosTab.add(separatorBox);
	photosTab.add(Box.createVerticalStrut(7));
	final Box thumbHeaderBox = Box.createHorizontalBox();
	thumbHeaderBox.add(Box.createHorizontalStrut(5));
	thumbHeaderBox.add(new JLabel("Thumbnail generation:"));
	thumbHeaderBox.add(Box.createHorizontalGlue());
	thumbHeaderBox.add(Box.createHorizontalStrut(5));
	photosTab.add(thumbHeaderBox);
	photosTab.add(Box.createVerticalStrut(3));
	final Box thumbSizeBox = Box.createHorizontalBox();
	final JLabel thumbSizeLabel = new JLabel("Maximum thumbnail edge dimension (pixels):");
	final JLabel thumbSizeFudgeLabel = new JLabel("Maximum allowed edge deviation (pixels):");
	final JLabel thumbSizeCellsLabel = new JLabel("Maximum number of cells for panoramic thumbnail:");
	// All three thumbnail labels take the cells label's preferred width so their fields align in
	// one column.
	thumbSizeLabel.setPreferredSize(thumbSizeCellsLabel.getPreferredSize());
	thumbSizeFudgeLabel.setPreferredSize(thumbSizeCellsLabel.getPreferredSize());
	thumbSizeCellsLabel.setPreferredSize(thumbSizeCellsLabel.getPreferredSize());
	thumbSizeBox.add(Box.createHorizontalStrut(15));
	thumbSizeBox.add(thumbSizeLabel);
	thumbSizeBox.add(Box.createHorizontalStrut(5));
	final JTextField thumbSizeField = new JTextField("" + thumbMaxDim, 5);
	thumbSizeField.setMaximumSize(thumbSizeField.getPreferredSize());
	thumbSizeBox.add(thumbSizeField);
	thumbSizeBox.add(Box.createHorizontalGlue());
	thumbSizeBox.add(Box.createHorizontalStrut(5));
	photosTab.add(thumbSizeBox);
	photosTab.add(Box.createVerticalStrut(3));
	final Box thumbFudgeBox = Box.createHorizontalBox();
	thumbFudgeBox.add(Box.createHorizontalStrut(15));
	thumbFudgeBox.add(thumbSizeFudgeLabel);
	thumbFudgeBox.add(Box.createHorizontalStrut(5));
	final JTextField thumbFudgeField = new JTextField("" + thumbMaxDimFudge, 5);
	thumbFudgeField.setMaximumSize(thumbFudgeField.getPreferredSize());
	thumbFudgeBox.add(thumbFudgeField);
	thumbFudgeBox.add(Box.createHorizontalGlue());
	thumbFudgeBox.add(Box.createHorizontalStrut(5));
	photosTab.add(thumbFudgeBox);
	photosTab.add(Box.createVerticalStrut(3));
	final Box thumbCellsBox = Box.createHorizontalBox();
	thumbCellsBox.add(Box.createHorizontalStrut(15));
	thumbCellsBox.add(thumbSizeCellsLabel);
	thumbCellsBox.add(Box.createHorizontalStrut(5));
	final JTextField thumbCellsField = new JTextField("" + thumbMaxCells, 5);
	thumbCellsField.setMaximumSize(thumbCellsField.getPreferredSize());
	thumbCellsBox.add(thumbCellsField);
	thumbCellsBox.add(Box.createHorizontalGlue());
	thumbCellsBox.add(Box.createHorizontalStrut(5));
	photosTab.add(thumbCellsBox);
	photosTab.add(Box.createVerticalStrut(5));
	
	// image magick
	final Box magickTab = Box.createVerticalBox();
	magickTab.add(Box.createVerticalStrut(5));
	final Box execHeaderBox = Box.createHorizontalBox();
	execHeaderBox.add(Box.createHorizontalStrut(5));
	execHeaderBox.add(new JLabel("Paths to ImageMagick programs:"));
	execHeaderBox.add(Box.createHorizontalGlue());
	execHeaderBox.add(Box.createHorizontalStrut(5));
	magickTab.add(execHeaderBox);
	magickTab.add(Box.createVerticalStrut(3));
	final JLabel convertLabel = new JLabel("Convert:");
	final JLabel mogrifyLabel = new JLabel("Mogrify:");
	mogrifyLabel.setPreferredSize(convertLabel.getPreferredSize());
	final Box convertBox = Box.createHorizontalBox();
	convertBox.add(Box.createHorizontalStrut(15));
	convertBox.add(convertLabel);
	convertBox.add(Box.createHorizontalStrut(5));
	final JTextField convertPathField = new JTextField(convertPath, 25);
	convertPathField.setMaximumSize(convertPathField.getPreferredSize());
	convertBox.add(convertPathField);
	convertBox.add(Box.createHorizontalGlue());
	convertBox.add(Box.createHorizontalStrut(5));
	magickTab.add(convertBox);
	magickTab.add(Box.createVerticalStrut(3));
	final Box mogrifyBox = Box.createHorizontalBox();
	mogrifyBox.add(Box.createHorizontalStrut(15));
	mogrifyBox.add(mogrifyLabel);
	mogrifyBox.add(Box.createHorizontalStrut(5));
	final JTextField mogrifyPathField = new JTextField(mogrifyPath, 25);
	mogrifyPathField.setMaximumSize(mogrifyPathField.getPreferredSize());
	mogrifyBox.add(mogrifyPathField);
	mogrifyBox.add(Box.createHorizontalGlue());
	mogrifyBox.add(Box.createHorizontalStrut(5));
	magickTab.add(mogrifyBox);
	
	// pad areas
	//
	photosTab.add(Box.createVerticalStrut(5));
	// Measures each tab's preferred height and pads the shorter tabs with struts up to the
	// tallest. For example, heights of 40, 30, 300 and 90 give a maximum of 300, so the general
	// tab gets a 260-pixel strut. This padding happens before pack sizes the dialog.
	int t1 = (int) generalTab.getPreferredSize().getHeight();
	int t2 = (int) webTab.getPreferredSize().getHeight();
	int t3 = (int) photosTab.getPreferredSize().getHeight();
	int t4 = (int) magickTab.getPreferredSize().getHeight();
	int maxHeight = t1;
	maxHeight = (t2>maxHeight ? t2 : maxHeight);
	maxHeight = (t3>maxHeight ? t3 : maxHeight);
	maxHeight = (t4>maxHeight ? t4 : maxHeight);
	if (t1 < maxHeight) {
	    generalTab.add(Box.createVerticalStrut(maxHeight-t1));
	}
	if (t2 < maxHeight) {
	    webTab.add(Box.createVerticalStrut(maxHeight-t2));
	}
	if (t3 < maxHeight) {
	    photosTab.add(Box.createVerticalStrut(maxHeight-t3));
	}
	if (t4 < maxHeight) {
	    magickTab.add(Box.createVerticalStrut(maxHeight-t4));
	}
	// Glue after the padding absorbs any extra height if the dialog ends up taller than preferred.
	generalTab.add(Box.createVerticalGlue());
	webTab.add(Box.createVerticalGlue());
	photosTab.add(Box.createVerticalGlue());
	magickTab.add(Box.createVerticalGlue());
	
	// add tabs
	//
	tabs.addTab("General", generalTab);
	tabs.addTab("Web Pages", webTab);
	tabs.addTab("Photo Processing", photosTab);
	tabs.addTab("ImageMagick", magickTab);
	v.add(tabs);

	// save/cancel
	//
	final Box bottomBox = Box.createHorizontalBox();
	bottomBox.add(Box.createHorizontalStrut(7));
	// Checks and copies inputs in a fixed order. The first invalid input shows an error and
	// returns with the dialog still open. Inputs copied before it stay changed in memory but are
	// not written until a later successful Save.
	final JButton saveButton = new JButton(new AbstractAction() {
	    {
		putValue(Action.NAME, "Save preferences");
	    }
	    public void actionPerformed(ActionEvent e) {
		rotateRaw = rotateRawCheck.isSelected();
		String s = webIndexFileField.getText();
		if (s == null || s.equals("")) {
		    PhotoPage.dialogError("Web index file must be specified",
				       null);
		    return;
		}
		webIndexFile = s;
		
		// The flag strings may be empty; only a null result is replaced with "".
		s = imgFlagsField.getText();
		if (s == null) {
		    s = "";
		}
		imgFlags = s;
		
		s = thumbFlagsField.getText();
		if (s == null) {
		    s = "";
		}
		thumbFlags = s;
		
		s = convertPathField.getText();
		if (s == null || s.equals("")) {
		    PhotoPage.dialogError("Path to convert program must be specified",
				       null);
		    return;
		}
		convertPath = s;

		s = mogrifyPathField.getText();
		if (s == null || s.equals("")) {
		    PhotoPage.dialogError("Path to mogrify program must be specified",
				       null);
		    return;
		}
		mogrifyPath = s;

		// Empty text is turned into a NumberFormatException so one catch handles both cases. Any
		// value parseInt accepts is stored, including zero or negative numbers.
		s = longDimField.getText();
		try {
		    if (s == null || s.equals("")) {
			throw new NumberFormatException();
		    }
		    targetLongDim = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
		    PhotoPage.dialogError("Invalid value for long dimension reduction limit",
				       null);
		    return;
		}

		s = shortDimField.getText();
		try {
		    if (s == null || s.equals("")) {
			throw new NumberFormatException();
		    }
		    targetShortDim = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
		    PhotoPage.dialogError("Invalid value for short dimension reduction limit",
				       null);
		    return;
		}

		s = thumbSizeField.getText();
		try {
		    if (s == null || s.equals("")) {
			throw new NumberFormatException();
		    }
		    thumbMaxDim = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
		    PhotoPage.dialogError("Invalid value for thumbnail max edge dimension",
				       null);
		    return;
		}

		s = thumbFudgeField.getText();
		try {
		    if (s == null || s.equals("")) {
			throw new NumberFormatException();
		    }
		    thumbMaxDimFudge = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
		    PhotoPage.dialogError("Invalid value for thumbnail allowed deviation",
				       null);
		    return;
		}

		s = thumbCellsField.getText();
		try {
		    if (s == null || s.equals("")) {
			throw new NumberFormatException();
		    }
		    thumbMaxCells = Integer.parseInt(s);
		} catch (NumberFormatException ex) {
		    PhotoPage.dialogError("Invalid value for thumbnail maximum cells",
				       null);
		    return;
		}
		
		// Writes the file only after every check has passed, then closes the dialog.
		save();
		dialog.dispose();
	    }
	});
	saveButton.setMaximumSize(saveButton.getPreferredSize());
	bottomBox.add(saveButton);
	bottomBox.add(Box.createHorizontalStrut(5));
	bottomBox.add(Box.createHorizontalGlue());
	// Cancel only disposes the dialog. It undoes nothing a failed Save attempt already copied into
	// the fields.
	final JButton cancelButton = new JButton(new AbstractAction() {
	    {
		putValue(Action.NAME, "Cancel");
	    }
	    public void actionPerformed(ActionEvent e) {
		dialog.dispose();
	    }
	});
	cancelButton.setMaximumSize(cancelButton.getPreferredSize());
	bottomBox.add(cancelButton);
	bottomBox.add(Box.createHorizontalStrut(7));
	v.add(bottomBox);
	v.add(Box.createVerticalStrut(7));

	dialog.getContentPane().add(v);
	// pack sizes the dialog from the preferred sizes, including the tab padding added above.
	dialog.pack();
	// Because the dialog is modal, this call returns only after Save or Cancel disposes it.
	dialog.show();
    }
    
}
