/*
 * Builds the album's photo import and reprocessing dialogs, and runs the file work on a background
 * thread while a modal progress dialog stays open. doImport collects PhotoPath entries in a list,
 * through addPathsDialog, which walks a lazily loaded FileNode tree of the file system.
 * importClicked checks the form, adds a new "Imported Photos" section, then copies, names and
 * processes each photo on a worker thread. doRegenAll reprocesses every image in the current album
 * the same way. Workers report back only through SwingUtilities.invokeLater, and each stops early
 * when the volatile stopImport or stopProcess flag is set by a Stop button.
 */
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Stack;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

class PhotoImporter {
    /**
     * The album being imported into; its pmdDir is the base that the relative image paths stored
     * later are resolved against.
     */
    PMDObj pmd = null;
    JDialog iDialog = null;
    /**
     * Holds PhotoPath objects, shown by their targetPath; the import worker later reads this model
     * directly as its work list.
     */
    DefaultListModel fileListModel = null;
    JList fileListBox = null;
    JButton fileAddButton = null,
	    fileRemoveButton = null,
	    fileRemoveAllButton = null;
    JTextField destDirField = null;
    JButton browseButton = null;
    JCheckBox copyFilesCB = null,
	      linkFilesCB = null,
	      overwriteCB = null;
    JTextField imageFlagsField = null,
	       thumbFlagsField = null,
	       timeField = null;
    JButton importButton = null,
	     cancelButton = null;

    /**
     * One source photo, with the names derived from its path: the full source path, the relative
     * path kept for the copy under raw, the leading part that was dropped, and a flat base name
     * plus extension used for the processed files.
     */
    protected class PhotoPath {
	final boolean diag = false;
	String fullPath = null;
	String targetPath = null;
	String discardedPath = null;
	String baseName = null;
	String extension = null;

	/**
	 * Worked example with "/" as separator, f = "/p/q/trip/a b.JPG", depth 1, prepend "x/":
	 * targetPath becomes "trip/a b.JPG", then "x/trip/a b.JPG"; discardedPath is "/p/q"; baseName
	 * is "x_trip_a_b" and extension ".jpg".
	 */
	PhotoPath(File f, int depth, String prepend)
	{
	    fullPath = f.getPath();
	    int sepPos = fullPath.lastIndexOf(File.separator);
	    // A path with no separator is kept whole as the target, with nothing discarded.
	    if (sepPos != -1) {
		targetPath = fullPath.substring(sepPos
						+ File.separator.length());
		discardedPath = fullPath.substring(0, sepPos);
	    }
	    else {
		targetPath = fullPath;
		discardedPath = "";
	    }

	    /* keep up to 'depth' parent directories in the target path */
	    for (int i = 0; (i < depth) && (discardedPath != null); ++i) {
		// Each pass moves the last directory of discardedPath to the front of targetPath; the loop
		// ends early when no separator is left, so a depth larger than the path has no further
		// effect.
		int dirPos = discardedPath.lastIndexOf(File.separator);
		if (dirPos == -1)
		    break;
		targetPath = discardedPath.substring(dirPos
						     + File.separator.length())
			     + File.separator + targetPath;
		discardedPath = discardedPath.substring(0, dirPos);
	    }
	    // A file directly under the file system root leaves an empty prefix, which is stored as
	    // null so the raw-directory string comparisons in the worker cannot match it.
	    if ((discardedPath != null) && discardedPath.equals(""))
		discardedPath = null;
	    // The prepend string is expected to end in a separator already; the add dialog's Import
	    // action ensures that before building PhotoPaths.
	    if (prepend != null)
		targetPath = prepend + targetPath;

	    /* flatten the target path into a single file name */
	    baseName = targetPath;
	    int pos;
	    // Replaces every separator, of whatever length, with '_', so the processed images for
	    // photos with the same file name in different kept directories get different base names.
	    while ((pos = baseName.indexOf(File.separator)) != -1) {
		baseName = baseName.substring(0, pos) + "_"
			   + baseName.substring(pos + File.separator.length());
	    }
	    baseName = baseName.replace(' ', '_');
	    // Only the last dot splits the name; the extension is lowercased, and a name without any
	    // dot is given ".jpg".
	    int dotPos = baseName.lastIndexOf('.');
	    if (dotPos != -1) {
		extension = baseName.substring(dotPos).toLowerCase();
		baseName = baseName.substring(0, dotPos);
	    }
	    else {
		extension = ".jpg";
	    }
	}

	/**
	 * JList displays entries through toString, so the list shows the relative target path, not the
	 * full source path.
	 */
	public String toString() { return targetPath; }
    }

    PhotoImporter(PMDObj pmd)
    {
	this.pmd = pmd;
    }

    /**
     * Opens the modal import form; the form's buttons drive addPathsDialog and importClicked.
     */
    void doImport()
    {
	// The destination defaults to, and stored names are made relative to, pmd.pmdDir, so an album
	// without a name (one never saved) is refused.
	if ((pmd == null) || (!pmd.hasName())) {
	    PhotoPage.dialogError("Cannot import files into an unsaved "
		+ "album. Please save the album and try again.", null);
	    return;
	}

	// Modal, so show() at the end of this method blocks until the dialog is disposed by Cancel, by
	// the close box, or by importClicked after its checks pass.
	iDialog = new JDialog(PhotoPage.mainFrame, "Import Photos", true);
	iDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	Box mainBox = Box.createVerticalBox();

	mainBox.add(Box.createVerticalStrut(7));

	Box box1 = Box.createHorizontalBox();
	box1.add(Box.createHorizontalStrut(7));
	box1.add(new JLabel("Photos to import:"));
	box1.add(Box.createHorizontalGlue());
	box1.add(Box.createHorizontalStrut(7));
	mainBox.add(box1);

	mainBox.add(Box.createVerticalStrut(3));

	Box box2 = Box.createHorizontalBox();
	box2.add(Box.createHorizontalStrut(7));
	fileListModel = new DefaultListModel();
	fileListBox = new JList(fileListModel);
	fileListBox.setSelectionMode(
	    ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
	// Keeps Remove enabled only while at least one entry is selected; the null check covers
	// selection events that fire before the button is built below.
	fileListBox.addListSelectionListener(new ListSelectionListener() {
	    public void valueChanged(ListSelectionEvent e) {
		if (fileListBox.getSelectedIndex() == -1) {
		    if (fileRemoveButton != null)
			fileRemoveButton.setEnabled(false);
		}
		else {
		    if (fileRemoveButton != null)
			fileRemoveButton.setEnabled(true);
		}
	    }
	});
	box2.add(new JScrollPane(fileListBox));
	box2.add(Box.createHorizontalStrut(5));

	Box box1a = Box.createVerticalBox();
	box1a.add(Box.createVerticalGlue());
	box1a.add(Box.createVerticalStrut(7));
	// Appends whatever the file browser returns; a null result means the browser was cancelled and
	// leaves the list unchanged.
	fileAddButton = new JButton(new AbstractAction() {{
	    putValue(NAME, "Add...");
	    putValue(MNEMONIC_KEY, new Integer('A'));
	}
	public void actionPerformed(ActionEvent e) {
	    Vector v = addPathsDialog();
	    if (v == null)
		return;
	    ListIterator iter = v.listIterator(0);
	    while (iter.hasNext())
		fileListModel.addElement(iter.next());
	    fileRemoveAllButton.setEnabled(true);
	}});
	fileAddButton.setEnabled(true);
	fileAddButton.setMaximumSize(fileAddButton.getPreferredSize());
	box1a.add(fileAddButton);
	box1a.add(Box.createVerticalStrut(7));
	fileRemoveButton = new JButton(new AbstractAction() {{
	    putValue(NAME, "Remove");
	}
	public void actionPerformed(ActionEvent e) {
	    int[] sel = fileListBox.getSelectedIndices();
	    // Indices are removed from highest to lowest so earlier removals don't shift the ones
	    // still pending; for selection [1, 3], index 3 goes first, then 1.
	    for (int i = sel.length - 1; i >= 0; --i) {
		fileListModel.remove(sel[i]);
	    }
	    if (fileListModel.isEmpty())
		fileRemoveAllButton.setEnabled(false);
	    if (fileListBox.getSelectedIndex() == -1)
		fileRemoveButton.setEnabled(false);
	}});
	fileRemoveButton.setEnabled(false);
	fileRemoveButton.setMaximumSize(
				fileRemoveButton.getPreferredSize());
	box1a.add(fileRemoveButton);
	box1a.add(Box.createVerticalStrut(7));
	fileRemoveAllButton = new JButton(new AbstractAction() {{
	    putValue(NAME, "Remove All");
	}
	public void actionPerformed(ActionEvent e) {
	    // Clearing the list also clears the selection, so both remove buttons are disabled
	    // together.
	    fileListModel.removeAllElements();
	    fileRemoveAllButton.setEnabled(false);
	    fileRemoveButton.setEnabled(false);
	}});
	fileRemoveAllButton.setEnabled(false);
	fileRemoveAllButton.setMaximumSize(
				fileRemoveAllButton.getPreferredSize());
	box1a.add(fileRemoveAllButton);
	box2.add(box1a);
	box2.add(Box.createHorizontalStrut(7));
	mainBox.add(box2);

	mainBox.add(Box.createVerticalStrut(7));

	Box box3 = Box.createHorizontalBox();
	box3.add(Box.createHorizontalStrut(7));
	box3.add(new JLabel("Destination for processed images:"));
	box3.add(Box.createHorizontalStrut(5));
	// The destination starts as the album folder; the maximum size keeps the full width but caps
	// the height at the preferred height, so BoxLayout doesn't stretch the field vertically.
	destDirField = new JTextField(pmd.pmdDir, 25);
	Dimension d = destDirField.getPreferredSize();
	Dimension dMax = destDirField.getMaximumSize();
	destDirField.setMaximumSize(new Dimension((int) dMax.getWidth(),
						  (int) d.getHeight()));
	box3.add(destDirField);
	box3.add(Box.createHorizontalStrut(5));
	browseButton = new JButton(new AbstractAction() {{
	    putValue(NAME, "Browse...");
	}
	public void actionPerformed(ActionEvent e) {
	    // Only a directory may be picked, and the chooser opens in the album folder; cancelling
	    // leaves the field as it was.
	    JFileChooser fc = new JFileChooser();
	    fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    fc.setMultiSelectionEnabled(false);
	    fc.setCurrentDirectory(new File(pmd.pmdDir));
	    if (fc.showOpenDialog(PhotoPage.mainFrame)
		!= JFileChooser.APPROVE_OPTION) {
		return;
	    }
	    String absPath = fc.getSelectedFile().getPath();
	    destDirField.setText(absPath);
	}});
	browseButton.setMaximumSize(browseButton.getPreferredSize());
	box3.add(browseButton);
	box3.add(Box.createHorizontalStrut(7));
	mainBox.add(box3);

	mainBox.add(Box.createVerticalStrut(7));

	Box box3a = Box.createHorizontalBox();
	box3a.add(Box.createHorizontalStrut(7));
	box3a.add(new JSeparator());
	box3a.add(Box.createHorizontalStrut(7));
	mainBox.add(box3a);

	mainBox.add(Box.createVerticalStrut(7));

	Box box6 = Box.createHorizontalBox();
	box6.add(Box.createHorizontalStrut(7));
	box6.add(new JLabel("Options:"));
	box6.add(Box.createHorizontalGlue());
	box6.add(Box.createHorizontalStrut(7));
	mainBox.add(box6);

	Box box6a = Box.createHorizontalBox();
	box6a.add(Box.createHorizontalStrut(17));
	// Copying and linking are on by default, overwriting off; importClicked reads all three once,
	// before the worker starts.
	copyFilesCB = new JCheckBox("Copy source files to album directory",
				    true);
	copyFilesCB.setMaximumSize(copyFilesCB.getPreferredSize());
	box6a.add(copyFilesCB);
	box6a.add(Box.createHorizontalGlue());
	box6a.add(Box.createHorizontalStrut(7));
	mainBox.add(box6a);
	Box box6b = Box.createHorizontalBox();
	box6b.add(Box.createHorizontalStrut(17));
	linkFilesCB = new JCheckBox("Link source files on generated web pages "
				  + "(where possible)",
				    true);
	linkFilesCB.setMaximumSize(linkFilesCB.getPreferredSize());
	box6b.add(linkFilesCB);
	box6b.add(Box.createHorizontalGlue());
	box6b.add(Box.createHorizontalStrut(7));
	mainBox.add(box6b);
	Box box6c = Box.createHorizontalBox();
	box6c.add(Box.createHorizontalStrut(17));
	overwriteCB = new JCheckBox("Overwrite existing files", false);
	overwriteCB.setMaximumSize(overwriteCB.getPreferredSize());
	box6c.add(overwriteCB);
	box6c.add(Box.createHorizontalGlue());
	box6c.add(Box.createHorizontalStrut(7));
	mainBox.add(box6c);

	mainBox.add(Box.createVerticalStrut(7));

	Box box6d = Box.createHorizontalBox();
	box6d.add(Box.createHorizontalStrut(7));
	box6d.add(new JSeparator());
	box6d.add(Box.createHorizontalStrut(7));
	mainBox.add(box6d);

	mainBox.add(Box.createVerticalStrut(7));

	Box box6e = Box.createHorizontalBox();
	box6e.add(Box.createHorizontalStrut(7));
	box6e.add(new JLabel("Image processing flags:"));
	box6e.add(Box.createHorizontalGlue());
	box6e.add(Box.createHorizontalStrut(7));
	mainBox.add(box6e);

	mainBox.add(Box.createVerticalStrut(3));

	JLabel labelImages = new JLabel("Images:");
	JLabel labelThumbs = new JLabel("Thumbnails:");
	labelImages.setPreferredSize(labelThumbs.getPreferredSize());
	Box box6f = Box.createHorizontalBox();
	box6f.add(Box.createHorizontalStrut(17));
	box6f.add(labelImages);
	box6f.add(Box.createHorizontalStrut(5));
	// Processing flags start from the saved preferences, shown as an empty field when no
	// preference is stored.
	imageFlagsField = new JTextField(
	    (PhotoPage.prefs.imgFlags == null) ? "" : PhotoPage.prefs.imgFlags,
	    30);
	d = imageFlagsField.getPreferredSize();
	dMax = imageFlagsField.getMaximumSize();
	imageFlagsField.setMaximumSize(new Dimension((int) dMax.getWidth(),
						  (int) d.getHeight()));
	box6f.add(imageFlagsField);
	box6f.add(Box.createHorizontalStrut(7));
	mainBox.add(box6f);

	mainBox.add(Box.createVerticalStrut(3));

	Box box6g = Box.createHorizontalBox();
	box6g.add(Box.createHorizontalStrut(17));
	box6g.add(labelThumbs);
	box6g.add(Box.createHorizontalStrut(5));
	thumbFlagsField = new JTextField(
	    (PhotoPage.prefs.thumbFlags == null) ? ""
		: PhotoPage.prefs.thumbFlags,
	    30);
	d = thumbFlagsField.getPreferredSize();
	dMax = thumbFlagsField.getMaximumSize();
	thumbFlagsField.setMaximumSize(new Dimension((int) dMax.getWidth(),
						  (int) d.getHeight()));
	box6g.add(thumbFlagsField);
	box6g.add(Box.createHorizontalStrut(7));
	mainBox.add(box6g);

	mainBox.add(Box.createVerticalStrut(7));

	Box box6h = Box.createHorizontalBox();
	box6h.add(Box.createHorizontalStrut(7));
	box6h.add(new JSeparator());
	box6h.add(Box.createHorizontalStrut(7));
	mainBox.add(box6h);

	mainBox.add(Box.createVerticalStrut(7));

	Box box7 = Box.createHorizontalBox();
	box7.add(Box.createHorizontalStrut(7));
	box7.add(new JLabel("Time offset to apply to photo timestamps "
			    + "(hours):"));
	box7.add(Box.createHorizontalStrut(5));
	// Whole hours, parsed as an integer in importClicked; text that does not parse stops the
	// import with an error.
	timeField = new JTextField("0", 4);
	timeField.setMaximumSize(timeField.getPreferredSize());
	box7.add(timeField);
	box7.add(Box.createHorizontalGlue());
	box7.add(Box.createHorizontalStrut(7));
	mainBox.add(box7);

	mainBox.add(Box.createVerticalStrut(7));

	Box box7a = Box.createHorizontalBox();
	box7a.add(Box.createHorizontalStrut(7));
	box7a.add(new JSeparator());
	box7a.add(Box.createHorizontalStrut(7));
	mainBox.add(box7a);

	mainBox.add(Box.createVerticalStrut(7));

	Box box5 = Box.createHorizontalBox();
	box5.add(Box.createHorizontalStrut(7));
	// Import hands off to importClicked, which leaves this dialog open when validation fails.
	JButton importButton = new JButton(new AbstractAction() {{
	    putValue(NAME, "Import");
	}
	public void actionPerformed(ActionEvent e) {
	    importClicked();
	}});
	importButton.setMaximumSize(importButton.getPreferredSize());
	box5.add(importButton);
	box5.add(Box.createHorizontalStrut(5));
	box5.add(Box.createHorizontalGlue());
	JButton cancelButton = new JButton(new AbstractAction() {{
	    putValue(NAME, "Cancel");
	}
	public void actionPerformed(ActionEvent e) {
	    iDialog.dispose();
	}});
	cancelButton.setMaximumSize(cancelButton.getPreferredSize());
	box5.add(cancelButton);
	box5.add(Box.createHorizontalStrut(7));
	mainBox.add(box5);

	mainBox.add(Box.createVerticalStrut(7));

	iDialog.getContentPane().add(mainBox);
	iDialog.pack();
	iDialog.show();
    }

    /**
     * Tree node over the file system for the add dialog's JTree; children are listed only when
     * first asked for and then cached, filtered to directories and image files.
     */
    class FileNode implements TreeNode {
	File				file = null;
	Vector				children = null;
	FileNode			parent = null;
	boolean				isDir = false;

	/**
	 * Synthetic top node: with several file system roots it holds them as children and has no
	 * file; with exactly one root it becomes that root; when no roots are reported it uses the
	 * separator path.
	 */
	public FileNode() {
	    File[] roots = File.listRoots();
	    if (roots != null) {
		if (roots.length != 1) {
		    children = new Vector(roots.length);
		    for (int i = 0; i < roots.length; ++i) {
			FileNode newChild = new FileNode(roots[i], this,
							 true);
			children.add(newChild);
		    }
		}
		else {
		    file = roots[0];
		}
	    }
	    else {
		file = new File(File.separator);
	    }
	    parent = null;
	    isDir = true;
	}

	/**
	 * A child node; its children stay null until buildChildren runs.
	 */
	public FileNode(File f, FileNode parent, boolean isDir) {
	    this.file = f;
	    this.parent = parent;
	    children = null;
	    this.isDir = isDir;
	}

	/**
	 * Runs once per node, because children is non-null afterwards; an unreadable directory gets an
	 * empty vector and is never listed again, and files added on disk later are not picked up
	 * while the tree is reused.
	 */
	protected void buildChildren()
	{
	    if (children == null) {
		if ((addDialog != null)
		 && (addDialog.getContentPane() != null)) {
		    addDialog.getContentPane().setCursor(
			Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		}

		String[] childList = file.list();
		children = new Vector((childList != null) ? childList.length
							  : 1);
		if (childList != null) {
		    String ppath = file.getPath();
		    for (int i = 0; i < childList.length; ++i) {
			File newFile = new File(ppath, childList[i]);
			// Directories are always kept; plain files pass only when their extension is one of
			// the accepted image types.
			if (!newFile.isDirectory()) {
			    /* filter content */
			    String tail = null;
			    int dotPos = childList[i].lastIndexOf('.');
			    // The extension must have a dot that is neither first nor last: "a.JPG" yields
			    // "jpg" and is kept, while ".gif" and "b." yield none and are skipped.
			    if ((dotPos > 0)
			     && (dotPos < (childList[i].length() - 1))) {
				tail = childList[i].substring(dotPos + 1)
						   .toLowerCase();
			    }
			    if (tail == null) {
				/* skip some stuff */
				continue;
			    }
			    if (!tail.equals("jpg")
			     && !tail.equals("gif")
			     && !tail.equals("jpeg")) {
				/* skip some more stuff */
				continue;
			    }
			}
			FileNode newChild = new FileNode(newFile, this,
							 newFile.isDirectory());
			children.add(newChild);
		    }
		    // Sorting happens once, when the children are built, so the tree shows directories
		    // first and then names in case-insensitive order.
		    Collections.sort(children, new FileComparator());
		}
		if ((addDialog != null)
		 && (addDialog.getContentPane() != null)) {
		    addDialog.getContentPane().setCursor(
			Cursor.getDefaultCursor());
		}
	    }
	}

	/**
	 * Orders directories before files, then by file name ignoring case.
	 */
	class FileComparator implements Comparator {
	    public int compare(Object o1, Object o2)
	    {
		FileNode f1 = (FileNode) o1;
		FileNode f2 = (FileNode) o2;
		if ((f1.isDir) && !(f2.isDir))
		    return -1;
		if (!(f1.isDir) && (f2.isDir))
		    return 1;
		return f1.file.getName().compareToIgnoreCase(f2.file.getName());
	    }
	}

	public boolean getAllowsChildren() { return isDir; }

	public boolean isLeaf() { return !isDir; }

	public TreeNode getParent() { return parent; }

	/**
	 * A file node reports no children without touching the disk; a directory lists its contents on
	 * this first call.
	 */
	public int getChildCount()
	{
	    if (!isDir)
		return 0;
	    buildChildren();
	    return children.size();
	}

	public TreeNode getChildAt(int childIndex)
	{
	    if (!isDir)
		return null;
	    buildChildren();
	    return (TreeNode) children.get(childIndex);
	}

	/**
	 * Uses Vector.indexOf, which falls back to Object.equals, so only the exact cached child
	 * instance is found; anything else gives -1.
	 */
	public int getIndex(TreeNode node)
	{
	    if (!isDir)
		return 0;
	    buildChildren();
	    return children.indexOf(node);
	}

	/**
	 * Returns null for a file node rather than an empty enumeration.
	 */
	public Enumeration children()
	{
	    if (!isDir)
		return null;
	    buildChildren();
	    return children.elements();
	}

	/**
	 * A file system root has an empty name, so its path is shown instead; the synthetic multi-root
	 * node shows "Root".
	 */
	public String toString() {
	    if (file == null)
		return "Root";
	    String n = file.getName();
	    if ((n == null) || n.equals(""))
		return file.getPath();
	    return file.getName();
	}
    }

    /**
     * Builds the tree once; addPathsDialog reuses it on later calls, so expanded branches and
     * cached directory listings carry over between dialogs.
     */
    protected void createBrowseTree()
    {
	browseTree = new JTree();
	browseTree.putClientProperty("JTree.lineStyle", "Angled");
	browseTree.setEditable(false);
	rootNode = new FileNode();
	browseTreeModel = new DefaultTreeModel(rootNode);
	browseTree.setModel(browseTreeModel);
	browseTree.getSelectionModel().setSelectionMode(
				TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
	browseTree.setSelectionPath(null);
    }

    /* The following code allows the user to add arbitrary elements from the
     * file system tree to the list of files to be imported.
     */

    JDialog addDialog = null;
    /**
     * Result of the last add dialog: stays null unless Import is pressed with a selection, and is
     * read after the modal dialog closes.
     */
    Vector addedPaths = null;
    JTree browseTree = null;
    DefaultTreeModel browseTreeModel = null;
    FileNode rootNode = null;
    JComboBox dirDepthCombo = null;
    JTextField prependField = null;

    /**
     * Shows the modal browser and returns the chosen photos as PhotoPath objects once it is
     * closed, or null if nothing was imported.
     */
    protected Vector addPathsDialog()
    {
	// Cleared first so a result from an earlier dialog can't be returned when this one is
	// cancelled.
	addedPaths = null;
	if (browseTree == null)
	    createBrowseTree();
	browseTree.setSelectionPath(null);

	addDialog = new JDialog(PhotoPage.mainFrame, "Select photos to add",
				true);
	addDialog.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);

	Box mainBox = Box.createVerticalBox();

	mainBox.add(Box.createVerticalStrut(7));

	Box box1 = Box.createHorizontalBox();
	box1.add(Box.createHorizontalStrut(7));
	box1.add(new JLabel("Select photos to import:"));
	box1.add(Box.createHorizontalGlue());
	box1.add(Box.createHorizontalStrut(7));
	mainBox.add(box1);

	Box box2 = Box.createHorizontalBox();
	box2.add(Box.createHorizontalStrut(12));
	box2.add(new JLabel("(note: selecting a directory imports all its "
			    + "files)"));
	box2.add(Box.createHorizontalGlue());
	box2.add(Box.createHorizontalStrut(7));
	mainBox.add(box2);

	mainBox.add(Box.createVerticalStrut(3));

	Box box3 = Box.createHorizontalBox();
	box3.add(Box.createHorizontalStrut(7));
	box3.add(new JScrollPane(browseTree));
	box3.add(Box.createHorizontalStrut(7));
	mainBox.add(box3);

	mainBox.add(Box.createVerticalStrut(7));

	Box box4 = Box.createHorizontalBox();
	box4.add(Box.createHorizontalStrut(7));
	box4.add(new JLabel("Preserve directory structure:"));
	box4.add(Box.createHorizontalStrut(5));
	// The selected index is used directly as the directory depth, so these labels must stay in
	// order from 0 to 5.
	String[] dirLevelStrings = new String[] {
	    "0 levels (files only)", "1 level", "2 levels", "3 levels",
	    "4 levels", "5 levels"
	};
	dirDepthCombo = new JComboBox(dirLevelStrings);
	dirDepthCombo.setSelectedIndex(0);
	dirDepthCombo.setMaximumSize(dirDepthCombo.getPreferredSize());
	box4.add(dirDepthCombo);
	box4.add(Box.createHorizontalGlue());
	box4.add(Box.createHorizontalStrut(7));
	mainBox.add(box4);

	mainBox.add(Box.createVerticalStrut(7));

	Box box5 = Box.createHorizontalBox();
	box5.add(Box.createHorizontalStrut(7));
	box5.add(new JLabel("Prepend path:"));
	box5.add(Box.createHorizontalStrut(5));
	// Text put in front of each target path; the Import action normalises its separators and adds
	// a trailing one.
	prependField = new JTextField("", 18);
	prependField.setMaximumSize(prependField.getPreferredSize());
	box5.add(prependField);
	box5.add(Box.createHorizontalGlue());
	box5.add(Box.createHorizontalStrut(7));
	mainBox.add(box5);

	mainBox.add(Box.createVerticalStrut(14));

	Box box6 = Box.createHorizontalBox();
	box6.add(Box.createHorizontalStrut(7));
	box6.add(new JButton(new AbstractAction() {{
	    putValue(NAME, "Import");
	}
	public void actionPerformed(ActionEvent e) {
	    // Pressing Import with no selection just closes the dialog, leaving addedPaths null.
	    TreePath[] selPaths = browseTree.getSelectionPaths();
	    if (selPaths == null) {
		addDialog.dispose();
		return;
	    }
	    addedPaths = new Vector();
	    // A negative index, meaning no selection, is treated as depth 0.
	    int dd = dirDepthCombo.getSelectedIndex();
	    if (dd < 0)
		dd = 0;
	    // Example on a "/" system: "trip\2024x" becomes "trip/2024x/"; on a "\" system every '/'
	    // is turned into '\'. An empty string is left unchanged.
	    String pPrepend = prependField.getText();
	    if (pPrepend == null) {
		pPrepend = "";
	    }
	    else if (pPrepend.length() > 0) {
		char sep = File.separator.charAt(0);
		pPrepend = pPrepend.replace('\\', '/');
		if (sep != '/')
		    pPrepend = pPrepend.replace('/', sep);
		if (pPrepend.charAt(pPrepend.length() - 1) != sep)
		    pPrepend = pPrepend + File.separator;
	    }

	    /* traverse the selected paths, expanding directories onto
	     * the stack and adding each file to our import list. */
	    addDialog.getContentPane().setCursor(
				Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    // Selections are pushed in reverse so that popping handles them in selection order;
	    // nothing removes duplicates, so a folder and a file inside it that are both selected add
	    // that file twice.
	    Stack<FileNode> traversalStack = new Stack<FileNode>();
	    for (int i = selPaths.length - 1; i >= 0; --i) {
	        traversalStack.push((FileNode)
				    selPaths[i].getLastPathComponent());
	    }
	    while (!traversalStack.empty()) {
	        FileNode n = traversalStack.pop();
		// The multi-root node has no file of its own; its roots are walked instead.
		if (n.file == null) {
		    for (int j = n.children.size() - 1; j >= 0; --j)
			traversalStack.push((FileNode) n.children.get(j));
		    continue;
		}
	        if (n.isDir) {
	            // A directory that can't be listed is skipped silently.
	            String[] fileList = n.file.list();
		    if (fileList == null)
			continue;
		    String ppath = n.file.getPath();
		    // Entries go on in reverse so they come off in the order list() returned, which is not
		    // sorted here, unlike the tree.
		    for (int j = fileList.length - 1; j >= 0; --j) {
		        File newFile = new File(ppath, fileList[j]);
			if (!newFile.isDirectory()) {
			    /* filter content */
			    String tail = null;
			    int dotPos = fileList[j].lastIndexOf('.');
			    if ((dotPos > 0)
			         && (dotPos < (fileList[j].length() - 1))) {
			        tail = fileList[j].substring(dotPos + 1)
						  .toLowerCase();
			    }
			    if (tail == null) {
			        /* skip some stuff */
				continue;
			    }
			    if (!tail.equals("jpg")
			     && !tail.equals("gif")
			     && !tail.equals("jpeg")) {
			        /* skip some more stuff */
				continue;
			    }
			}
			// Fresh nodes are created for the walk, separate from the tree's cached ones, and
			// nested directories are expanded fully, at every depth.
			traversalStack.push(new FileNode(newFile, n,
							 newFile.isDirectory()));
		    }
		}
	        else {
		    // Each accepted file becomes a PhotoPath built with the same depth and prepend
		    // setting.
		    PhotoPath pPath = new PhotoPath(n.file, dd, pPrepend);
		    addedPaths.add(pPath);
		}
	    }
	    addDialog.getContentPane().setCursor(Cursor.getDefaultCursor());
	    addDialog.dispose();
	}}));
	box6.add(Box.createHorizontalStrut(5));
	box6.add(Box.createHorizontalGlue());
	box6.add(new JButton(new AbstractAction() {{
	    putValue(NAME, "Cancel");
	}
	public void actionPerformed(ActionEvent e) {
	    addDialog.dispose();
	}}));
	box6.add(Box.createHorizontalStrut(7));
	mainBox.add(box6);

	mainBox.add(Box.createVerticalStrut(7));

	addDialog.getContentPane().add(mainBox);
	addDialog.pack();
	addDialog.show();

	// Reached only after the modal dialog is disposed, so addedPaths holds whatever the Import
	// action stored.
	return addedPaths;
    }

    /**
     * Shared by importClicked and doRegenAll, and kept in fields so their worker and Stop actions
     * can reach the dialog they built.
     */
    JProgressBar progressBar = null;
    JDialog progressFrame = null;
    // Set by Stop on the GUI thread and read by the worker, hence volatile.
    volatile boolean stopImport = false;

    /**
     * Validates the form on the GUI thread, creates the target section and the progress dialog,
     * then starts the worker; any check that fails returns with the import dialog still open.
     */
    protected void importClicked()
    {
	String destDirS = destDirField.getText();
	boolean copyFiles = copyFilesCB.isSelected();
	boolean linkFiles = linkFilesCB.isSelected();
	boolean overwrite = overwriteCB.isSelected();
	String imgFlags = imageFlagsField.getText();
	String thumbFlags = thumbFlagsField.getText();
	String timeS = timeField.getText();

	// The offset must be a whole number; any parse failure reports the error and keeps the form
	// open.
	int timeDelta;
	try {
	    Integer i = new Integer(timeS);
	    timeDelta = i.intValue();
	}
	catch (Exception e) {
	    PhotoPage.dialogError("Bad value for time offset",
				  "must be an integer");
	    return;
	}
	File tmpFile;
	String tmpPrefix;
	try {
	    // The destination is made canonical before it is checked, so a relative or symlinked path
	    // is compared in its resolved form.
	    tmpFile = new File(destDirS).getCanonicalFile();
	    if (!tmpFile.exists() || !tmpFile.isDirectory())
		throw new IOException();
	    // Stored names are relative to the album's folder, so they lead through the destination;
	    // for the album's own folder this is empty.
	    tmpPrefix = new File(pmd.pmdDir).getCanonicalFile().toPath()
			.relativize(tmpFile.toPath()).toString()
			.replace(File.separatorChar, '/');
	}
	catch (IOException e) {
	    PhotoPage.dialogError("Bad value for destination directory",
				  "nonexistent or not a directory");
	    return;
	}
	final File destDirFile = tmpFile;
	// Prefix for every stored name: album "/alb" with destination "/alb/out" gives "out/" and
	// images under "out/img/"; the album folder itself gives ""; a folder beside it gives
	// "../other/".
	final String destPrefix = tmpPrefix.equals("") ? "" : tmpPrefix + "/";
	// Checked last, after the other fields, so an empty list is reported only once the other
	// fields are valid.
	final int nFiles = fileListModel.size();
	if (nFiles < 1) {
	    PhotoPage.dialogError("You must select at least one file for "
				  + "importing", null);
	    return;
	}

	/* phew, finally! now we can import the pictures */
	iDialog.dispose();
	// The section is inserted and selected before any photo is processed, so it stays in the album
	// even if the import later fails or is stopped.
	PhotoPage.setStatusLock("Importing photos...");
	Section newSec = new Section(pmd.album, pmd.album.highlights,
				     pmd.album.contactsheet, "Imported Photos");
	TreeMgr.albumTreeModel.insertNodeInto(newSec, pmd.album,
					      pmd.album.getChildCount());
	TreeMgr.albumTree.expandPath(new TreePath(pmd.album));
	PhotoPage.setModified();
	TreeMgr.albumTree.setSelectionPath(new TreePath(
			    new Object[] { PhotoPage.curPMD.album, newSec }));

	/* set up progress display */
	progressFrame = new JDialog(PhotoPage.mainFrame, "Importing Photos",
				    true);
	progressFrame.setResizable(false);
	progressFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	Box mainBox = Box.createVerticalBox();
	mainBox.add(Box.createVerticalStrut(7));
	Box box1 = Box.createHorizontalBox();
	box1.add(Box.createHorizontalStrut(7));
	box1.add(new JLabel("Photo import progress:"));
	box1.add(Box.createHorizontalStrut(7));
	box1.add(Box.createHorizontalGlue());
	mainBox.add(box1);
	mainBox.add(Box.createVerticalStrut(3));
	Box box2 = Box.createHorizontalBox();
	box2.add(Box.createHorizontalStrut(7));
	progressBar = new JProgressBar(0, nFiles);
	progressBar.setValue(0);
	progressBar.setStringPainted(true);
	box2.add(progressBar);
	box2.add(Box.createHorizontalStrut(7));
	box2.add(Box.createHorizontalGlue());
	mainBox.add(box2);
	mainBox.add(Box.createVerticalStrut(7));
	Box box3 = Box.createHorizontalBox();
	box3.add(Box.createHorizontalStrut(7));
	box3.add(Box.createHorizontalGlue());
	// Only asks the worker to stop; the worker checks the flag between steps, so the photo in
	// progress finishes its current step first.
	JButton stopButton = new JButton(new AbstractAction() {{
	    putValue(NAME, "Stop");
	}
	public void actionPerformed(ActionEvent e) {
	    progressFrame.getContentPane().setCursor(
			Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    progressBar.setString("stopping...");
	    stopImport = true;
	}});
	stopButton.setMaximumSize(stopButton.getPreferredSize());
	box3.add(stopButton);
	box3.add(Box.createHorizontalGlue());
	box3.add(Box.createHorizontalStrut(7));
	mainBox.add(box3);
	mainBox.add(Box.createVerticalStrut(7));
	progressFrame.getContentPane().add(mainBox);
	progressFrame.pack();

	/* ok, run real import in worker thread */
	stopImport = false;
	// The thread is started before the blocking modal show() below, so it runs while the dialog is
	// up; each worker return path disposes the dialog through invokeLater.
	new Thread(new Runnable() {
		public void run() {
		    final boolean diag = false;
		    File rawDirF = null, canonRawDirF = null,
			 imgDirF = null, thumbDirF = null;

		    // All three output folders go under the chosen destination, matching the destPrefix +
		    // "raw/", "img/" and "thumb/" names stored in each Image.
		    rawDirF = new File(destDirFile, "raw");
		    imgDirF = new File(destDirFile, "img");
		    thumbDirF = new File(destDirFile, "thumb");

		    try {
			/* set up output dirs */
			canonRawDirF = rawDirF.getCanonicalFile();
			if (!canonRawDirF.exists()) {
			    if (!canonRawDirF.mkdir()) {
				throw new Exception("can't create raw dir");
			    }
			}
			else if (!canonRawDirF.isDirectory()) {
			    if (!overwrite) {
				throw new Exception("raw directory "
						+ "exists as a file");
			    }
			    if (!canonRawDirF.delete()) {
				throw new Exception("can't remove existing "
						+ "raw dir");
			    }
			    if (!canonRawDirF.mkdir()) {
				throw new Exception("can't create raw dir");
			    }
			}
			if (!imgDirF.exists()) {
			    if (!imgDirF.mkdir())
				throw new Exception("can't create img dir");
			}
			else if (!imgDirF.isDirectory()) {
			    if (!overwrite) {
				throw new Exception("img directory "
						+ "exists as a file");
			    }
			    if (!imgDirF.delete()) {
				throw new Exception("can't remove existing "
						+ "img dir");
			    }
			    if (!imgDirF.mkdir())
				throw new Exception("can't create img dir");
			}
			if (!thumbDirF.exists()) {
			    if (!thumbDirF.mkdir()) {
				throw new Exception("can't create thumb dir");
			    }
			}
			else if (!thumbDirF.isDirectory()) {
			    if (!overwrite) {
				throw new Exception("thumb directory "
						+ "exists as a file");
			    }
			    if (!thumbDirF.delete()) {
				throw new Exception("can't remove existing "
						+ "thumb dir");
			    }
			    if (!thumbDirF.mkdir()) {
				throw new Exception("can't create thumb dir");
			    }
			}
		    }
		    catch (final Exception e) {
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
			        progressFrame.dispose();
				PhotoPage.setStatus("Photo import failed",
						    true);
				PhotoPage.dialogError(
						"Photo import",
						"failed to create output "
						+ "directories");
			    }
			});
			return;
		    }

		    // Photos are handled in list order; the loop also stops as soon as stopImport is set.
		    Enumeration photoEnum = fileListModel.elements();
		    int filesDone = 0;
		    while (photoEnum.hasMoreElements() && !stopImport) {
			final PhotoPath photo = (PhotoPath) photoEnum.nextElement();
			boolean haveCopy = false;

			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				PhotoPage.setStatusLock("Importing photos...");
			    }
			});

			/* copy raw file to album directory, if necessary */
			File sourceF = new File(photo.fullPath);
			File destF = null;
			// Nothing is copied when the dropped part of the source path equals the canonical raw
			// folder; such a file is treated as already in place and marked as copied at the next
			// check.
			if (copyFiles && !canonRawDirF.getPath().equals(
							photo.discardedPath)) {
			    try {
				// The copy keeps the target path, including any kept directories and prepend,
				// under the raw folder.
				destF = new File(canonRawDirF,photo.targetPath);
				if (!overwrite && destF.exists()) {
				    /* argh, can't copy file */
				    SwingUtilities.invokeLater(new Runnable() {
					public void run() {
					    progressFrame.dispose();
					    PhotoPage.setStatus("Photo import "
						+ "failed", true);
					    PhotoPage.dialogError(
						"Import failed",
						"file " + photo.targetPath
						+ " already exists "
						+ "in album "
						+ "directory; "
						+ "cannot copy."
					    );
					}
				    });
				    return;
				}
				// Creates the intermediate directories from the kept path components; the
				// existing-file check above runs first, so without overwrite an existing copy
				// stops the whole import.
				destF.getParentFile().mkdirs();
				// Both files are closed on the error paths too.
				try (FileInputStream fis =
						new FileInputStream(sourceF);
				     FileOutputStream fos =
						new FileOutputStream(destF)) {
				    // Copies in 64 KiB blocks until read returns -1; a zero-length read writes
				    // nothing and loops again.
				    byte[] buf = new byte[65536];
				    int nRead = 0;
				    do {
					nRead = fis.read(buf);
					if (nRead > 0)
					    fos.write(buf, 0, nRead);
				    } while (nRead >= 0);
				}
				haveCopy = true;
				sourceF = destF;
			    }
			    catch (Exception e) {
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					progressFrame.dispose();
					PhotoPage.setStatus("Photo import "
							    + "failed", true);
					PhotoPage.dialogError(
					    "Photo import",
					    "failed to copy file "
					    + photo.fullPath
					);
				    }
				});
				return;
			    }
			}
			if (!haveCopy && canonRawDirF.getPath().equals(
								photo.discardedPath)) {
			    haveCopy = true;
			}
			// stopImport is checked between steps so that a stop request takes effect before the
			// next costly step rather than only at the next photo.
			if (stopImport)
			    break;

			/* allocate Image for photo */
			Image tmpImg = new Image();
			tmpImg.imgBasename = photo.baseName;
			tmpImg.imgFile = destPrefix + "img/" + photo.baseName
						+ photo.extension;
			tmpImg.imgThumbfile = destPrefix + "thumb/" + photo.baseName
						    + photo.extension;
			// A copied file is stored by its path under raw, written with '/' separators, and may
			// be linked on web pages; on a "\" system, "trip\a.jpg" becomes "out/raw/trip/a.jpg".
			if (haveCopy) {
			    tmpImg.imgRawfile = photo.targetPath;
			    int pos = 0;
			    // A '/' separator needs no conversion; replacing it by itself would never end.
			    while (File.separatorChar != '/' && (pos = tmpImg.imgRawfile.indexOf(
						    File.separator)) != -1) {
				tmpImg.imgRawfile =
				    tmpImg.imgRawfile.substring(0, pos) +'/'
				    + tmpImg.imgRawfile.substring(pos + 1)
				                       .substring(
						    File.separator.length() - 1);
			    }
			    tmpImg.imgRawfile = destPrefix + "raw/" + tmpImg.imgRawfile;
			    tmpImg.imgLinkraw = linkFiles;
			}
			else {
			    // An uncopied file is stored by its full original path and is never linked,
			    // whatever the link option says.
			    tmpImg.imgRawfile = photo.fullPath;
			    tmpImg.imgLinkraw = false;
			}
			if (stopImport)
			    break;


			/* check that output filenames don't already exist
			 * (relative to PMD directory) */
			if (!overwrite) {
			    File imgFile = new File(pmd.pmdDir,
						    tmpImg.imgFile);
			    File thumbFile = new File(pmd.pmdDir,
						      tmpImg.imgThumbfile);
			    if (imgFile.exists() || thumbFile.exists()) {
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() {
					progressFrame.dispose();
					PhotoPage.setStatus("Photo import "
							    + "failed", true);
					PhotoPage.dialogError(
					    "Import failed",
					    "processed file for photo "
					    + photo.fullPath
					    + " already exists"
					);
				    }
				});
				return;
			    }
			}
			if (stopImport)
			    break;

			/* generate image and thumbnail */
			try {
			    // Writes the image and thumbnail using the form's flags and hour offset; the true
			    // value sits where doRegenAll passes its re-extract EXIF option.
			    ImageProcessor.process(tmpImg, imgFlags,
						   thumbFlags, true,
						   timeDelta);
			}
			catch (ImageProcessor.ProcessingException e) {
			    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
			            progressFrame.dispose();
				    PhotoPage.setStatus("Photo import failed",
					true);
				    PhotoPage.dialogError(
						"Photo import",
						"failed while processing "
						+ "photo "
						+ photo.fullPath);
				}
			    });
			    return;
			}
			if (stopImport)
			    break;

			/* finally we've got everything. attach the Image to
			   the Section */
			newSec.addImage(tmpImg);

			// The Image is attached on the worker thread, and the section's tree nodes are told to
			// repaint later on the GUI thread.
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				TreeMgr.albumTreeModel.
					nodeChanged(newSec);
				TreeMgr.albumTreeModel.
					nodeChanged(newSec.infoNodes[0]);
				TreeMgr.albumTreeModel.
					nodeChanged(newSec.infoNodes[1]);
				TreeMgr.albumTreeModel.
					nodeChanged(newSec.infoNodes[2]);
			    }
			});

			/* redo the layout */
			newSec.displayer.addNewImage(tmpImg);
			// A stop here leaves the photo already attached to the section, only without its
			// progress step.
			if (stopImport)
			    break;

			/* update progress display */
			++filesDone;
			// A final copy is needed because the anonymous Runnable can capture only final locals.
			final int filesDoneFinal = filesDone;
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				progressBar.setValue(filesDoneFinal);
			    }
			});
		    }
		    // Reached after any break on stopImport, and also when the flag is set just as the
		    // last photo finishes.
		    if (stopImport) {
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
			        progressFrame.dispose();
			        PhotoPage.dialogError("Warning",
					      "photo import interrupted "
					      + "at user request");
				PhotoPage.setStatus("Photo import interrupted",
						    true);
			    }
			});
			return;
		    }
		    // The success message reports the size of the list taken at start, not a running
		    // count.
		    SwingUtilities.invokeLater(new Runnable() {
			public void run() {
			    progressFrame.dispose();
			    PhotoPage.setStatus(nFiles + " photos "
						+ "imported successfully",
						true);
			}
		    });
		}
	    }).start();
	// Blocks until one of the worker's callbacks disposes the dialog.
	progressFrame.show();
    }

    /**
     * Stop flag for doRegenAll, kept separate from stopImport and written from the GUI thread.
     */
    volatile boolean stopProcess = false;

    /**
     * Asks for options in a modal dialog and, if confirmed, reprocesses the image and thumbnail of
     * every image in every section of the current album on a worker thread, one at a time.
     */
    void doRegenAll()
    {
	final JDialog dlg = new JDialog(PhotoPage.mainFrame,
				  "Reprocess All Images", true);
	dlg.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	// Anonymous actions can only capture final locals, so this holder carries the cancel state out
	// of the dialog. Only Reprocess Album clears it, so closing the window cancels as Cancel does.
	class CancelClass {
	    boolean cancelled = true;
	}
	final CancelClass cancelFlag = new CancelClass();

	Box mainBox = Box.createVerticalBox();

	mainBox.add(Box.createVerticalGlue());

	mainBox.add(Box.createVerticalStrut(7));

	Box box1 = Box.createHorizontalBox();
	box1.add(Box.createHorizontalStrut(7));
	box1.add(new JLabel("All images in the album will be reprocessed from "
			    + "the raw source files."));
	box1.add(Box.createHorizontalGlue());
	box1.add(Box.createHorizontalStrut(7));
	mainBox.add(box1);

	mainBox.add(Box.createVerticalStrut(7));

	Box box1a = Box.createHorizontalBox();
	box1a.add(Box.createHorizontalStrut(7));
	box1a.add(new JSeparator());
	box1a.add(Box.createHorizontalStrut(7));
	mainBox.add(box1a);

	mainBox.add(Box.createVerticalStrut(7));

	Box box1b = Box.createHorizontalBox();
	box1b.add(Box.createHorizontalStrut(7));
	box1b.add(new JLabel("Options:"));
	box1b.add(Box.createHorizontalGlue());
	box1b.add(Box.createHorizontalStrut(7));
	mainBox.add(box1b);
	mainBox.add(Box.createVerticalStrut(3));
	Box box1b1 = Box.createHorizontalBox();
	box1b1.add(Box.createHorizontalStrut(17));
	// When set, every image uses the dialog's flags and offset; when clear, each image keeps its
	// saved flags, and takes the dialog's only where none is saved.
	JCheckBox overrideCB = new JCheckBox("Override saved processing flags",
					     false);
	overrideCB.setMaximumSize(overrideCB.getPreferredSize());
	box1b1.add(overrideCB);
	box1b1.add(Box.createHorizontalGlue());
	box1b1.add(Box.createHorizontalStrut(7));
	mainBox.add(box1b1);
	Box box1b2 = Box.createHorizontalBox();
	box1b2.add(Box.createHorizontalStrut(17));
	JCheckBox redoEXIFCB = new JCheckBox("Re-extract EXIF data", false);
	redoEXIFCB.setMaximumSize(redoEXIFCB.getPreferredSize());
	box1b2.add(redoEXIFCB);
	box1b2.add(Box.createHorizontalGlue());
	box1b2.add(Box.createHorizontalStrut(7));
	mainBox.add(box1b2);

	mainBox.add(Box.createVerticalStrut(7));

	Box box1c = Box.createHorizontalBox();
	box1c.add(Box.createHorizontalStrut(7));
	box1c.add(new JSeparator());
	box1c.add(Box.createHorizontalStrut(7));
	mainBox.add(box1c);

	mainBox.add(Box.createVerticalStrut(7));

	Box box1d = Box.createHorizontalBox();
	box1d.add(Box.createHorizontalStrut(7));
	box1d.add(new JLabel("Processing flags:"));
	box1d.add(Box.createHorizontalGlue());
	box1d.add(Box.createHorizontalStrut(7));
	mainBox.add(box1d);

	mainBox.add(Box.createVerticalStrut(7));

	JLabel labelImages = new JLabel("Images:");
	JLabel labelThumbs = new JLabel("Thumbnails:");
	JLabel labelTZDelta = new JLabel("Time zone offset:");
	labelImages.setPreferredSize(labelTZDelta.getPreferredSize());
	labelThumbs.setPreferredSize(labelTZDelta.getPreferredSize());

	Box box2 = Box.createHorizontalBox();
	box2.add(Box.createHorizontalStrut(17));
	box2.add(labelImages);
	box2.add(Box.createHorizontalStrut(5));
	JTextField imageFlagsField = new JTextField(
	    (PhotoPage.prefs.imgFlags == null) ? "" : PhotoPage.prefs.imgFlags,
	    30);
	Dimension d = imageFlagsField.getPreferredSize();
	Dimension dMax = imageFlagsField.getMaximumSize();
	imageFlagsField.setMaximumSize(new Dimension((int) dMax.getWidth(),
						  (int) d.getHeight()));
	box2.add(imageFlagsField);
	box2.add(Box.createHorizontalStrut(7));
	mainBox.add(box2);

	mainBox.add(Box.createVerticalStrut(3));

	Box box3 = Box.createHorizontalBox();
	box3.add(Box.createHorizontalStrut(17));
	box3.add(labelThumbs);
	box3.add(Box.createHorizontalStrut(5));
	JTextField thumbFlagsField = new JTextField(
	    (PhotoPage.prefs.thumbFlags == null) ? ""
		: PhotoPage.prefs.thumbFlags,
	    30);
	d = thumbFlagsField.getPreferredSize();
	dMax = thumbFlagsField.getMaximumSize();
	thumbFlagsField.setMaximumSize(new Dimension((int) dMax.getWidth(),
						  (int) d.getHeight()));
	box3.add(thumbFlagsField);
	box3.add(Box.createHorizontalStrut(7));
	mainBox.add(box3);

	mainBox.add(Box.createVerticalStrut(3));

	Box box3a = Box.createHorizontalBox();
	box3a.add(Box.createHorizontalStrut(17));
	box3a.add(labelTZDelta);
	box3a.add(Box.createHorizontalStrut(5));
	// Offset read as an integer, like the import dialog's time field.
	JTextField tzDeltaField = new JTextField("0", 10);
	d = tzDeltaField.getPreferredSize();
	dMax = tzDeltaField.getMaximumSize();
	tzDeltaField.setMaximumSize(new Dimension((int) dMax.getWidth(),
						  (int) d.getHeight()));
	box3a.add(tzDeltaField);
	box3a.add(Box.createHorizontalStrut(7));
	mainBox.add(box3a);

	mainBox.add(Box.createVerticalStrut(7));

	Box box4 = Box.createHorizontalBox();
	box4.add(Box.createHorizontalStrut(7));
	box4.add(new JSeparator());
	box4.add(Box.createHorizontalStrut(7));
	mainBox.add(box4);

	mainBox.add(Box.createVerticalStrut(7));

	Box box5 = Box.createHorizontalBox();
	box5.add(Box.createHorizontalStrut(7));
	Box box5a = Box.createVerticalBox();
	box5a.add(new JLabel("Warning: this operation is irreversible!"));
	box5.add(box5a);
	box5.add(Box.createHorizontalGlue());
	box5.add(Box.createHorizontalStrut(7));
	mainBox.add(box5);

	mainBox.add(Box.createVerticalStrut(7));

	Box box6 = Box.createHorizontalBox();
	box6.add(Box.createHorizontalStrut(7));
	box6.add(new JButton(new AbstractAction() {{
	    putValue(NAME, "Reprocess Album");
	    putValue(MNEMONIC_KEY, new Integer('R'));
	}
	public void actionPerformed(ActionEvent e) {
	    cancelFlag.cancelled = false;
	    dlg.dispose();
	}}));
	box6.add(Box.createHorizontalGlue());
	box6.add(Box.createHorizontalStrut(5));
	box6.add(new JButton(new AbstractAction() {{
	    putValue(NAME, "Cancel");
	    putValue(MNEMONIC_KEY, new Integer('C'));
	}
	public void actionPerformed(ActionEvent e) {
	    cancelFlag.cancelled = true;
	    dlg.dispose();
	}}));
	box6.add(Box.createHorizontalStrut(7));
	mainBox.add(box6);

	mainBox.add(Box.createVerticalStrut(7));

	mainBox.add(Box.createVerticalGlue());

	dlg.getContentPane().add(mainBox);
	dlg.pack();
	// Blocks until either button or the close box disposes the dialog; the values are read only
	// afterwards.
	dlg.show();

	if (cancelFlag.cancelled)
	    return;

	String imgFlags = imageFlagsField.getText();
	String thumbFlags = thumbFlagsField.getText();
	boolean override = overrideCB.isSelected();
	boolean redoEXIF = redoEXIFCB.isSelected();

	// A bad offset ends the operation after the confirm dialog has closed, so nothing has been
	// reprocessed yet.
	String tzS = tzDeltaField.getText();
	int tzDelta;
	try {
	    Integer i = new Integer(tzS);
	    tzDelta = i.intValue();
	}
	catch (Exception e) {
	    PhotoPage.dialogError("Bad value for time offset",
				  "must be an integer");
	    return;
	}

        // The progress bar's maximum is the number of images across all sections, counted before
        // the worker starts.
        int totalPics = 0;
	stopProcess = false;

	ListIterator secIter = PhotoPage.curPMD.album.sectionList.listIterator(0);
	while (secIter.hasNext()) {
	    Section section = (Section) secIter.next();
	    totalPics += section.mainImageList.size();
	}
	PhotoPage.setStatusLock("Reprocessing images...");

	/* set up progress display */
	progressFrame = new JDialog(PhotoPage.mainFrame, "Reprocessing Photos",
				    true);
	progressFrame.setResizable(false);
	progressFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	Box progMainBox = Box.createVerticalBox();
	progMainBox.add(Box.createVerticalStrut(7));
	Box progBox1 = Box.createHorizontalBox();
	progBox1.add(Box.createHorizontalStrut(7));
	progBox1.add(new JLabel("Reprocessing progress:"));
	progBox1.add(Box.createHorizontalStrut(7));
	progBox1.add(Box.createHorizontalGlue());
	progMainBox.add(progBox1);
	progMainBox.add(Box.createVerticalStrut(3));
	Box progBox2 = Box.createHorizontalBox();
	progBox2.add(Box.createHorizontalStrut(7));
	// A new bar and dialog replace any left from an earlier import or run, since the same fields
	// are used.
	progressBar = new JProgressBar(0, totalPics);
	progressBar.setValue(0);
	progressBar.setStringPainted(true);
	progBox2.add(progressBar);
	progBox2.add(Box.createHorizontalStrut(7));
	progBox2.add(Box.createHorizontalGlue());
	progMainBox.add(progBox2);
	progMainBox.add(Box.createVerticalStrut(7));
	Box progBox3 = Box.createHorizontalBox();
	progBox3.add(Box.createHorizontalStrut(7));
	progBox3.add(Box.createHorizontalGlue());
	JButton stopButton = new JButton(new AbstractAction() {{
	    putValue(NAME, "Stop");
	}
	public void actionPerformed(ActionEvent e) {
	    progressFrame.getContentPane().setCursor(
			Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	    progressBar.setString("stopping...");
	    stopProcess = true;
	}});
	stopButton.setMaximumSize(stopButton.getPreferredSize());
	progBox3.add(stopButton);
	progBox3.add(Box.createHorizontalGlue());
	progBox3.add(Box.createHorizontalStrut(7));
	progMainBox.add(progBox3);
	progMainBox.add(Box.createVerticalStrut(7));
	progressFrame.getContentPane().add(progMainBox);
	progressFrame.pack();

	/* ok, run real process in worker thread */
	new Thread(new Runnable() {
	    // Walks the sections and their images in list order, stopping at the first error; i counts
	    // finished images for the progress bar.
	    public void run() {
		int i = 0;

		ListIterator secIter =
			PhotoPage.curPMD.album.sectionList.listIterator(0);
		while (secIter.hasNext()) {
		    Section section = (Section) secIter.next();
		    final PhotoDisplayer pd = section.displayer;
		    ListIterator iter = section.mainImageList.listIterator(0);
		    while (iter.hasNext()) {
			final Image img = (Image) iter.next();
			try {
			    // Stored names that are relative are resolved against the album folder, absolute
			    // ones used as they are; only their parent folders are needed here.
			    File tmpImgF = new File(img.imgFile);
			    File tmpThumbF = new File(img.imgThumbfile);
			    File outImgDirF, outThumbDirF;
			    if (tmpImgF.isAbsolute())
				outImgDirF = tmpImgF.getParentFile();
			    else
				outImgDirF = new File(PhotoPage.curPMD.pmdDir,
						      img.imgFile)
						 .getParentFile();
			    if (tmpThumbF.isAbsolute())
				outThumbDirF = tmpThumbF.getParentFile();
			    else
				outThumbDirF = new File(PhotoPage.curPMD
							            .pmdDir,
						        img.imgThumbfile)
						 .getParentFile();
			    // mkdir creates only the last folder, so if a folder above it is also missing this
			    // fails and the run stops with an error.
			    if (!outImgDirF.exists()) {
				if (!outImgDirF.mkdir()) {
				    throw new Exception("can't create img "
						      + "dir");
				}
			    }
			    else if (!outImgDirF.isDirectory()) {
				throw new Exception("img directory "
						    + "exists as a file");
			    }
			    if (!outThumbDirF.exists()) {
				if (!outThumbDirF.mkdir()) {
				    throw new Exception("can't create thumb "
						      + "dir");
				}
			    }
			    else if (!outThumbDirF.isDirectory()) {
				throw new Exception("thumb directory "
						    + "exists as a file");
			    }
			}
			catch (final Exception e) {
			    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    progressFrame.dispose();
				    PhotoPage.dialogError("Error while "
							  + "creating output "
							  + "directories",
							  e.toString());
				    PhotoPage.setStatus("Album reprocessing "
							+ "failed", true);
				}
			    });
			    return;
			}
			try {
			    // Example: with override clear, an image with saved flags keeps them, and one with
			    // none takes the dialog flags; the time offset is taken from the dialog only when
			    // override is set.
			    String procImgFlags =
				(override || (img.imgProcFlags == null))
					? imgFlags : img.imgProcFlags;
			    String procThumbFlags =
				(override || (img.imgTProcFlags == null))
					? thumbFlags : img.imgTProcFlags;
			    int procTZDelta =
				(override) ? tzDelta : img.imgProcTzDelta;
			    ImageProcessor.process(img, procImgFlags, 
						procThumbFlags, redoEXIF,
						procTZDelta);
			}
			catch (final ImageProcessor.ProcessingException e) {
			    SwingUtilities.invokeLater(new Runnable() {
				public void run() {
				    progressFrame.dispose();
				    PhotoPage.dialogError("Error while "
							  + "processing image "
							  + img.imgBasename,
							  e.toString());
				    PhotoPage.setStatus("Album reprocessing "
							+ "failed", true);
				}
			    });
			    return;
			}
			// The icon is reloaded for every image, but a full relayout waits unless the new
			// thumbnail is larger than the displayer's maxDim in either direction.
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				if (pd != null) {
				    pd.reloadIcon(img);
				    if ((img.imgTXdim > pd.maxDim)
				     || (img.imgTYdim > pd.maxDim)) {
				        pd.updateLayout(false, false);
				    }
				}
				PhotoPage.setModified();
			    }
			});
			// Checked after the update is queued, so an image processed before Stop was seen still
			// gets its icon refreshed.
			if (stopProcess)
			    break;
			++i;
			final int ii = i;
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				progressBar.setValue(ii);
			    }
			});
		    }
		    // The inner loop's break lands here, ending the walk over the remaining sections too.
		    if (stopProcess) {
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				progressFrame.dispose();
				PhotoPage.dialogError("Warning", "reprocessing "
						      + "interrupted at user "
						      + "request");
				PhotoPage.setStatus("Reprocessing interrupted",
						    true);
			    }
			});
			return;
		    }
		    // Each finished section gets one full relayout, covering the size changes that were
		    // not laid out image by image.
		    if (pd != null) {
			SwingUtilities.invokeLater(new Runnable() {
			    public void run() {
				pd.updateLayout(false, false);
			    }
			});
		    }
		}
		// Reached only after every section was processed with no error and no stop request.
		SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
		        progressFrame.dispose();
			PhotoPage.setStatus("Regeneration completed "
					    + "successfully", true);
	            }
		});
	    }
	}).start();
	// Blocks until the worker disposes the dialog, since the close box is disabled.
	progressFrame.show();
    }
}
