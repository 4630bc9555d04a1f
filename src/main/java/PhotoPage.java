/*
 * Builds and runs the Swing main window for editing a photo album metadata (.pmd) file: a split
 * pane with the album tree on the left and a panel on the right, a menu bar, and a status bar. All
 * state lives in static fields shared by main, the menu listeners and the helper methods. main
 * must create the chooser, the empty tree, the status bar and the menu bar before calling
 * refreshNewPMD, because that method reads them. The New, Open, Close and Exit items and the
 * window close all call checkClobber first, which may call doSave; refreshNewPMD then brings the
 * title, the menu states, the tree and the panels in line with curPMD. setModified records unsaved
 * edits, and setStatus and setStatusLock control the status text, the wait cursor and the timer
 * that resets the text to "Ready".
 */
import com.quiotix.html.parser.ParseException;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.ListIterator;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.filechooser.FileFilter;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.BoxLayout;

/**
  * PhotoPage graphical interface
  */
public class PhotoPage {
	/**
	 * Shown in the About dialog.
	 */
	final static String photoPageVersion = "0.3a";

	// Current .pmd file
	static PMDObj curPMD = null;

	// Preferences
	static Prefs prefs = null;

	// Center of the UI...
	static JFrame mainFrame = null;
	/**
	 * The left side holds either the empty tree or the album tree, and the right side holds either
	 * blankCanvas or a panel; refreshNewPMD and setRightPanel swap them.
	 */
	static JSplitPane splitPane = null;
	static JScrollPane treeScrollPane = null;
	/**
	 * These no-album components are built once in main and reused every time curPMD becomes null.
	 */
	static JScrollPane emptyTreeScrollPane = null;
	static JTree emptyTree = null;
	static JPanel blankCanvas = null;

	// ...and extremeties
	static JMenuBar menuBar = null;
	/**
	 * One chooser serves both Open and Save As, so the directory the user last browsed to carries
	 * over between the two.
	 */
	static JFileChooser fileChooser = null;
	static JPanel statusBarPanel = null;
	static JLabel statusBarText = null;
	/**
	 * A one-shot timer that resets the status text to "Ready"; setStatus starts it or stops it.
	 */
	static Timer statusBarTimer = null;
	/**
	 * In milliseconds, so a timed status message stays visible for 7 seconds.
	 */
	final static int statusTimeout = 7000;

	// Menus
	static JMenu mFile = null;
	static JMenu mAlbum = null;
	static JMenu mPhotos = null;
	static JMenu mTools = null;
	static JMenu mHelp = null;

	// File menu
	static JMenuItem miFileNew = null;
	static JMenuItem miFileOpen = null;
	static JMenuItem miFileClose = null;
	static JMenuItem miFileSave = null;
	static JMenuItem miFileSaveAs = null;
	static JMenuItem miFilePrefs = null;
	static JMenuItem miFileQuit = null;

	// Photos menu
	static JMenuItem miPhotosSelAll = null;
	static JMenuItem miPhotosDeselect = null;
	static JMenuItem miPhotosSetHlt = null;
	static JMenuItem miPhotosClrHlt = null;
	static JMenuItem miPhotosSetDisp = null;
	static JMenuItem miPhotosClrDisp = null;
	static JMenuItem miPhotosSetLink = null;
	static JMenuItem miPhotosClrLink = null;
	static JMenuItem miPhotosMove = null;
	static JMenuItem miPhotosProps = null;

	// Album menu
	static JMenuItem miAlbumNewSec = null;
	static JMenuItem miAlbumProps = null;

	// Tools menu
	static JMenuItem miToolsGenerate = null;
	static JMenuItem miToolsImport = null;
	static JMenuItem miToolsRegen = null;
	static JMenuItem miToolsPack = null;

	// Help menu
	static JMenuItem miHelpAbout = null;

	// Main entry point
	public static void main(String args[]) {

		// Check usage
		if(args.length > 1) {
			// Zero arguments start with no album and one argument names a file to load; anything
			// more exits with status 1.
			System.err.println("Usage: PhotoPage [<pmdfile>]");
			System.exit(1);
		}
		// Set UI to default to match OS
		try {
			// If the system look and feel can't be set, the exception is dropped and Swing keeps
			// its default look.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}

		// Initialize mainFrame and associated bits
		fileChooser = new JFileChooser();
		fileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		fileChooser.setMultiSelectionEnabled(false);
		fileChooser.setCurrentDirectory(new File("."));
		// Directories are always accepted so the user can browse through them. A file passes only
		// when the text after its last dot is "pmd" in any letter case: "Trip.PMD" passes, while
		// ".pmd" (dot at index 0) and "trip." (dot at the end) have no extension and are hidden.
		fileChooser.setFileFilter(new FileFilter() {
			public String getDescription() {
				return "Photo album metadata files (*.pmd)";
			}
			public boolean accept(File f) {
				if(!f.isDirectory()) {
					String extension = null;
					String fname = f.getName();
					int i = fname.lastIndexOf('.');
					if(i>0 && i<fname.length()-1) {
						extension = fname.substring(i+1).toLowerCase();
					}
					if(extension != null) {
						if(extension.equals("pmd")) {
							return true;
						}
						return false;
					}
					return false;
				}
				return true;
			}
		});

		// Create empty tree & canvas
		emptyTree = new JTree();
		// The root reports itself as a non-leaf with zero children, so the tree draws a single
		// folder labelled "<no album>" with nothing below it.
		emptyTree.setModel(new DefaultTreeModel(new TreeNode() {
			public boolean getAllowsChildren() { return true; }
			public boolean isLeaf() { return false; }
			public TreeNode getParent() { return null; }
			public int getChildCount() { return 0; }
			public TreeNode getChildAt(int index) { return null; }
			public int getIndex(TreeNode child) { return -1; }
			public Enumeration children() { return null; }
			public String toString() { return "<no album>"; }
		}));
		// With no selection model, clicking the placeholder root selects nothing.
		emptyTree.setSelectionModel(null);
		emptyTree.clearSelection();

		// Create empty tree scrollpane
		emptyTreeScrollPane = new JScrollPane(emptyTree);
		emptyTreeScrollPane.setViewportBorder(
			new MatteBorder(5,5,5,5, Color.white));

		// Populate canvas
		blankCanvas = new JPanel(new BorderLayout());
		blankCanvas.add(new JLabel(
			"No album or .pmd file has been loaded.",
			SwingConstants.CENTER), BorderLayout.CENTER);
		blankCanvas.setBorder(new EmptyBorder(5,5,5,5));

		// Initialize canvas
		splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.setOneTouchExpandable(false);
		splitPane.setContinuousLayout(true);

		// Initialize & populate status bar
		statusBarPanel = new JPanel(new BorderLayout());
		statusBarText = new JLabel();
		statusBarText.setBorder(new EmptyBorder(2,5,2,5));
		statusBarPanel.add(statusBarText, BorderLayout.WEST);
		// Because repeats are off, each restart fires the reset once, statusTimeout after the
		// latest timed message.
		statusBarTimer = new Timer(statusTimeout, new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				setStatus("Ready", false);
			}
		});
		statusBarTimer.setRepeats(false);
		statusBarTimer.setCoalesce(true);
		// The timer stays stopped until a setStatus call with fugit true restarts it.
		statusBarTimer.stop();
		setStatus("Ready", false);

		// Create menu bar
		menuBar = createMenuBar();

		// Create main frame
		mainFrame = new JFrame("PhotoPage");
		// The window is not closed automatically; windowClosing decides, so unsaved changes can be
		// saved first or the close can be cancelled.
		mainFrame.setDefaultCloseOperation(
			WindowConstants.DO_NOTHING_ON_CLOSE);
		mainFrame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent winEvt) {
				if(!checkClobber()) {
					// checkClobber returned false (a cancelled prompt or a failed save), so the
					// window stays open and the album stays loaded.
					mainFrame.show();
					return;
				}
				System.exit(0);
			}
		});
		mainFrame.getContentPane().setLayout(new BorderLayout());
		mainFrame.getContentPane().add(splitPane, BorderLayout.CENTER);
		mainFrame.getContentPane().add(statusBarPanel, BorderLayout.SOUTH);
		mainFrame.setJMenuBar(menuBar);

		// Initialize UI
		splitPane.setLeftComponent(emptyTreeScrollPane);
		splitPane.setRightComponent(blankCanvas);
		// refreshNewPMD with a null curPMD puts the window in the no-album state; it needs the
		// menu items, which is why createMenuBar runs earlier.
		curPMD = null;
		refreshNewPMD();
		mainFrame.setSize(700,500);
		mainFrame.setVisible(true);
		// A proportional divider location is computed from the split pane's current size, so it is
		// set after the frame has been sized and shown.
		splitPane.setDividerLocation(0.3);

		// Load preferences file
		prefs = new Prefs();
		prefs.load();

		// Load command line argument if present
		if(args.length == 1) {
			// The lock shows a wait cursor while the file loads; the setStatus call after the load
			// clears it.
			setStatusLock("Loading PMD file " + args[0] + "...");
			Thread.yield();
			try {
				curPMD = new PMDObj(args[0]);
			} catch(FileNotFoundException fnf) {
				dialogError("Error opening PMD file " + args[0],
					"File not found");
				// At startup any load failure ends the program with status 1 once the error dialog
				// is dismissed.
				System.exit(1);
			} catch(IOException ioe) {
				dialogError("Error opening PMD file " + args[0],
					"Unable to read file");
				System.exit(1);
			} catch(ParseException pe) {
				dialogError("Error opening PMD file " + args[0],
					"Parse error while reading file");
				System.exit(1);
			}
			// Rebuilds the tree and panels for the loaded album. Passing true as fugit clears the
			// wait cursor and starts the reset timer.
			refreshNewPMD();
			setStatus("Loaded " + args[0], true);
		}
	}

	// Create menu bar
	static JMenuBar createMenuBar() {

		// Album, Photos and Tools start disabled because no album is loaded yet; refreshNewPMD
		// enables Album and Tools once curPMD is set.
		final JMenuBar mb = new JMenuBar();

		// Create menus
		mFile = new JMenu("File");
		mFile.setMnemonic('F');
		mAlbum = new JMenu("Album");
		mAlbum.setMnemonic('A');
		mAlbum.setEnabled(false);
		mPhotos = new JMenu("Photos");
		mPhotos.setMnemonic('P');
		mPhotos.setEnabled(false);
		mTools = new JMenu("Tools");
		mTools.setMnemonic('T');
		mTools.setEnabled(false);
		mHelp = new JMenu("Help");
		mHelp.setMnemonic('H');

		// File menu items
		// Create, populate File menu
		miFileNew = new JMenuItem("New album", KeyEvent.VK_N);
		miFileNew.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				// Overwrite...?
				if(!checkClobber())
					return;

				// OK, let's do this
				curPMD = PMDObj.createNew();
				// The album from createNew replaces curPMD only after checkClobber has allowed the
				// old one to be discarded.
				refreshNewPMD();
				setStatus("Created new album", true);
			}
		});
		miFileNew.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_N, InputEvent.CTRL_MASK));
		mFile.add(miFileNew);
		miFileOpen = new JMenuItem("Open...", KeyEvent.VK_O);
		miFileOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				// Overwrite...?
				PMDObj fCurPMD = null;
				if(!checkClobber())
					return;

				// Get filename
				if(fileChooser.showOpenDialog(mainFrame) !=
						JFileChooser.APPROVE_OPTION)
					return;
				// The user cancelled the chooser, so nothing changes, even if checkClobber has
				// just saved the old album.
				String path = fileChooser.getSelectedFile().getPath();

				// Load selected file 
				setStatusLock("Loading PMD file " + path + "...");
				try {
					fCurPMD = new PMDObj(path);
				} catch(FileNotFoundException fnf) {
					dialogError("Error opening PMD file " + path,
						"File not found");
					fCurPMD = null;
				} catch(IOException ioe) {
					dialogError("Error opening PMD file " + path,
						"Unable to read file");
					fCurPMD = null;
				} catch(ParseException pe) {
					dialogError("Error opening PMD file " + path,
						"Parse error while reading file");
					fCurPMD = null;
				}

				// Check for success
				if(fCurPMD != null) {
					curPMD = fCurPMD;
					refreshNewPMD();
					// In both branches setStatus clears the wait cursor set by setStatusLock.
					setStatus("Loaded " + path, true);
				} else
					setStatus("Failed to load PMD file", true);
			}
		});
		miFileOpen.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_O, InputEvent.CTRL_MASK));
		mFile.add(miFileOpen);
		miFileClose = new JMenuItem("Close", KeyEvent.VK_C);
		miFileClose.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				// Overwrite...?
				if(!checkClobber())
					return;

				// OK, close
				curPMD = null;
				refreshNewPMD();
			}
		});
		// Close, Save and Save As stay disabled until refreshNewPMD finds an album loaded.
		miFileClose.setEnabled(false);
		mFile.add(miFileClose);
		mFile.addSeparator();
		miFileSave = new JMenuItem("Save", KeyEvent.VK_S);
		miFileSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Passing false saves over the album's existing file; doSave still asks for a name
				// if the album is untitled.
				doSave(false);
			}
		});
		miFileSave.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_S, InputEvent.CTRL_MASK));
		miFileSave.setEnabled(false);
		mFile.add(miFileSave);
		miFileSaveAs = new JMenuItem("Save As...", KeyEvent.VK_A);
		miFileSaveAs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				doSave(true);
			}
		});
		miFileSaveAs.setEnabled(false);
		mFile.add(miFileSaveAs);
		mFile.addSeparator();
		miFilePrefs = new JMenuItem("Preferences...", KeyEvent.VK_P);
		miFilePrefs.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				prefs.prefsDialog();
			}
		});
		mFile.add(miFilePrefs);
		mFile.addSeparator();
		miFileQuit = new JMenuItem("Exit", 'x');
		miFileQuit.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				// Overwrite...?
				if(!checkClobber())
					return;

				// OK, quit
				System.exit(0);
			}
		});
		mFile.add(miFileQuit);

		// Photos menu items
		miPhotosSelAll = new JMenuItem("Select all", KeyEvent.VK_S);
		miPhotosSelAll.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// Does nothing when no section is displayed or the displayed section has no
				// displayer. The accelerator is Ctrl+A, while S is only the mnemonic.
				if(PanelMgr.displayedSection != null &&
						PanelMgr.displayedSection.displayer != null) {
					PanelMgr.displayedSection.displayer.selectAll();
				}
			}
		});
		miPhotosSelAll.setAccelerator(KeyStroke.getKeyStroke(
			KeyEvent.VK_A, InputEvent.CTRL_MASK));
		miPhotosSelAll.setEnabled(true);
		mPhotos.add(miPhotosSelAll);

		miPhotosDeselect = new JMenuItem("Deselect", KeyEvent.VK_D);
		miPhotosDeselect.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if(PanelMgr.displayedSection != null &&
						PanelMgr.displayedSection.displayer != null &&
						PanelMgr.displayedSection.displayer.selMgr != null) {
					PanelMgr.displayedSection.displayer.selMgr.clearSelection();
				}
			}
		});
		mPhotos.add(miPhotosDeselect);

		mPhotos.addSeparator();

		// Album menu items
		miAlbumNewSec = new JMenuItem("New section", KeyEvent.VK_N);
		miAlbumNewSec.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// The new section takes the album's current highlight and thumbnail defaults. It
				// is added through the tree model as the album's last child, so the tree view
				// shows it, and the album node is then expanded to reveal it. curPMD must be
				// non-null, which holds because refreshNewPMD enables the Album menu only when an
				// album is loaded.
				Section newSection = new Section(curPMD.album,
					curPMD.album.highlights, curPMD.album.contactsheet,
					"New Section");
				TreeMgr.albumTreeModel.insertNodeInto(
					newSection, curPMD.album,
					curPMD.album.getChildCount());
				TreeMgr.albumTree.expandPath(
					new TreePath(curPMD.album));
				setModified();
			}
		});
		mAlbum.add(miAlbumNewSec);
		miAlbumProps = new JMenuItem("Properties...", KeyEvent.VK_P);
		miAlbumProps.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				albumProperties();
			}
		});
		mAlbum.add(miAlbumProps);

		// Tools menu items
		miToolsImport = new JMenuItem("Import photos...", KeyEvent.VK_I);
		miToolsImport.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				// A new importer is created for the current album on each use.
				PhotoImporter imp = new PhotoImporter(curPMD);
				imp.doImport();
			}
		});
		mTools.add(miToolsImport);
		miToolsRegen = new JMenuItem("Reprocess all photos...", KeyEvent.VK_R);
		miToolsRegen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				PhotoImporter imp = new PhotoImporter(curPMD);
				imp.doRegenAll();
			}
		});
		mTools.add(miToolsRegen);
		mTools.addSeparator();
		miToolsGenerate = new JMenuItem("Generate web pages...", KeyEvent.VK_G);
		miToolsGenerate.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				GenerateHTML.generateWithDialog(curPMD);
			}
		});
		mTools.add(miToolsGenerate);
		miToolsPack = new JMenuItem("Pack album for web...", KeyEvent.VK_P);
		miToolsPack.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				GenerateHTML.packAlbumDialog(curPMD);
			}
		});
		mTools.add(miToolsPack);

		// Help menu items
		miHelpAbout = new JMenuItem("About", KeyEvent.VK_A);
		miHelpAbout.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {

				// The dialog is modal, so show() at the end blocks until the Ok button or the
				// window close disposes it.
				final JDialog aboutBox = new JDialog(mainFrame,
					"About PhotoPage", true);
				aboutBox.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

				JPanel aboutPanel = new JPanel();
				aboutPanel.setLayout(new BoxLayout(aboutPanel,
					BoxLayout.Y_AXIS));

				JLabel appName = new JLabel("PhotoPage",
					SwingConstants.CENTER);
				appName.setAlignmentX(Component.CENTER_ALIGNMENT);
				aboutPanel.add(appName);

				aboutPanel.add(Box.createVerticalStrut(10));
				JLabel appVersion = new JLabel("Version " + 
					photoPageVersion,
					SwingConstants.CENTER);
				appVersion.setAlignmentX(Component.CENTER_ALIGNMENT);
				aboutPanel.add(appVersion);

				aboutPanel.add(Box.createVerticalStrut(20));
				JLabel appOnline = new JLabel("Online:",
					SwingConstants.CENTER);
				appOnline.setAlignmentX(Component.CENTER_ALIGNMENT);
				aboutPanel.add(appOnline);

				aboutPanel.add(Box.createVerticalStrut(5));
				JLabel appURL = new JLabel(
					"http://www.photopage.example/PhotoPage/",
					SwingConstants.CENTER);
				appURL.setAlignmentX(Component.CENTER_ALIGNMENT);
				aboutPanel.add(appURL);

				aboutPanel.add(Box.createVerticalStrut(20));
				JLabel appCopyright = new JLabel(
					"Copyright (c) 2001-2002 Jane Doe. All rights reserved.",
					SwingConstants.CENTER);
				appCopyright.setAlignmentX(Component.CENTER_ALIGNMENT);
				aboutPanel.add(appCopyright);

				aboutPanel.add(Box.createVerticalStrut(20));
				// The instance initializer sets the action's NAME, which becomes the button label;
				// the action only disposes the dialog.
				JButton okButton = new JButton(new AbstractAction() {
					{
						putValue(AbstractAction.NAME, "Ok");
					}
					public void actionPerformed(ActionEvent ae) {
						aboutBox.dispose();
					}
				});
				okButton.setAlignmentX(Component.CENTER_ALIGNMENT);
				aboutPanel.add(okButton);

				aboutPanel.setBorder(new EmptyBorder(10, 10, 10, 10));
				aboutBox.getContentPane().add(aboutPanel);
				aboutBox.pack();
				aboutBox.show();

			}
		});
		mHelp.add(miHelpAbout);

		// Populate menubar
		mb.add(mFile);
		mb.add(mAlbum);
		mb.add(mPhotos);
		mb.add(mTools);
		mb.add(mHelp);
		return mb;
	}

	// Check if current file is modified and if so, prompt for save
	// Return TRUE if we're in a clean state, otherwise FALSE
	static boolean checkClobber() {
		// An unmodified album, or no album at all, counts as a clean state, and no prompt appears.
		if(curPMD != null && curPMD.modified) {
			int result = JOptionPane.showConfirmDialog(mainFrame,
				"Do you want to save the changes you made to " +
				curPMD.pmdName + "?",
				"Warning: Unsaved Changes",
				JOptionPane.YES_NO_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE);
			// Yes returns doSave's result, so a cancelled or failed save also cancels whatever
			// action called this. No discards the changes. Cancel, or closing the prompt, returns
			// false.
			if(result == JOptionPane.YES_OPTION)
				return doSave(false);
			else if(result == JOptionPane.NO_OPTION) {
				return true;
			} else
				return false;
		}
		return true;
	}

	// Attempt to save curPMD.
	// If saveToOther is FALSE, and the file is named, then
	// we don't prompt for a new name.
	static boolean doSave(boolean saveToOther) {
		// This stays null unless a new name is chosen; the failure paths below use a non-null
		// value as the sign that the old path must be restored.
		String saveFilename = null;
		boolean wasUntitled = false;

		// Sanity check
		if(curPMD == null) {
			dialogError("Fatal internal error",
				"attempt to save non-existent PMD file");
			return false;
		}

		// Get save name if we haven't got one
		if(!curPMD.hasName()) {
			// An album with no name always goes through the chooser, even for a plain Save.
			saveToOther = true;
		}
		if(saveToOther) {
			// Remember the old path and untitled state so any cancel or failure below can put them
			// back; otherwise curPMD would keep pointing at a file that was never written.
			saveFilename = curPMD.getPath();
			wasUntitled = curPMD.untitled;
			// A cancel here returns before the path changes, so there is nothing to restore.
			if(fileChooser.showSaveDialog(mainFrame) !=
					JFileChooser.APPROVE_OPTION)
				return false;
			String savePath = fileChooser.getSelectedFile().getPath();
			String saveName = fileChooser.getSelectedFile().getName();
			String extension = null;
			// The extension is taken after the last dot of the file's own name. A dot in first place
			// or last place doesn't count, so "trip" and "trip." both get ".pmd" appended, while
			// "trip.xml" is kept as is.
			int i = saveName.lastIndexOf('.');
			if(i>0 && i<saveName.length()-1) {
				extension = saveName.substring(i+1).toLowerCase();
			}
			if(extension == null) {
				savePath += ".pmd";
			}
			// save writes to curPMD's own path, so the new path has to be set before the save
			// loop.
			curPMD.setPath(savePath);
		}

		// Save
		setStatusLock("Saving PMD file " + curPMD.getPath() + "...");
		// A plain Save may overwrite its own file. Save As first tries without overwriting, so an
		// existing file causes FileExistsException; if the user confirms, the loop runs again with
		// overwriting allowed.
		boolean tryOverwrite = !saveToOther;
		boolean trySaveAgain = false;
		do {
			try {
				trySaveAgain = false;
				curPMD.save(tryOverwrite);
			} catch(PMDObj.FileExistsException fee) {
				if(JOptionPane.showConfirmDialog(mainFrame,
						"File exists. Overwrite?",
						"Warning: file exists",
						JOptionPane.YES_NO_OPTION,
						JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
					tryOverwrite = true;
					trySaveAgain = true;
				} else {
					if(saveFilename != null)
						curPMD.setPath(saveFilename);
					// Declining the overwrite puts back the old path and untitled flag, so the
					// album is unchanged apart from its status message.
					curPMD.untitled = wasUntitled;
					setStatus("Save cancelled", true);
					return false;
				}
			} catch(IOException ioe) {
				dialogError("I/O error while trying to save PMD file", null);
				if(saveFilename != null)
					curPMD.setPath(saveFilename);
				curPMD.untitled = wasUntitled;
				setStatus("Save failed", true);
				return false;
			} catch(Exception ge) {
				dialogError("Unknown exception while trying to save PMD file", null);
				if(saveFilename != null)
					curPMD.setPath(saveFilename);
				curPMD.untitled = wasUntitled;
				setStatus("Save failed", true);
				return false;
			}
		} while(trySaveAgain);

		// Clearing the flag and disabling Save leaves setModified ready to act again on the next
		// edit.
		curPMD.modified = false;
		miFileSave.setEnabled(false);

		// The title is rebuilt without the " (modified)" suffix that setModified appends.
		mainFrame.setTitle("PhotoPage - " + curPMD.getName());
		setStatus("Saved " + curPMD.getPath(), true); 
		return true;
	}

	// Restore the initial screen, e.g., after opening up a new PMD file
	static void refreshNewPMD() {
		// Clear tree & panel displays
		splitPane.setLeftComponent(null);
		splitPane.setRightComponent(null);

		// If no album loaded, leave and set up a no-album state
		if(curPMD == null) {
			splitPane.setLeftComponent(emptyTreeScrollPane);
			splitPane.setRightComponent(blankCanvas);
			splitPane.setDividerLocation(0.3);

			// Reset form state
			mainFrame.setTitle("PhotoPage - no album");
			// Passing false stops the timer, so this message stays until another status call
			// replaces it.
			setStatus("No album loaded", false);
			miFileNew.setEnabled(true);
			miFileOpen.setEnabled(true);
			miFileClose.setEnabled(false);
			miFileSave.setEnabled(false);
			miFileSaveAs.setEnabled(false);
			mAlbum.setEnabled(false);
			mPhotos.setEnabled(false);
			mTools.setEnabled(false);
			return;
		}

		// Load new populated tree
		mainFrame.setTitle("PhotoPage - " + curPMD.getName() +
			(curPMD.modified ? " (modified)" : ""));
		miFileNew.setEnabled(true);
		miFileOpen.setEnabled(true);
		miFileClose.setEnabled(true);
		// Save is enabled only for an album with unsaved changes; Save As is always enabled once
		// an album is loaded.
		if(curPMD.modified)
			miFileSave.setEnabled(true);
		else
			miFileSave.setEnabled(false);
		miFileSaveAs.setEnabled(true);
		mAlbum.setEnabled(true);
		mTools.setEnabled(true);

		// Set up tree
		TreeMgr.refreshNewPMD();
		// A new scroll pane wraps TreeMgr.albumTree after TreeMgr.refreshNewPMD has run, so it
		// shows the tree that call leaves in place.
		treeScrollPane = new JScrollPane(TreeMgr.albumTree);
		treeScrollPane.setViewportBorder(new MatteBorder(5,5,5,5, Color.white));
		splitPane.setLeftComponent(treeScrollPane);
		splitPane.setDividerLocation(0.3);

		// Set up panels
		PanelMgr.refreshNewPMD();
		// The divider is reset again after the panel manager runs, because installing a right-hand
		// component can re-lay out the split pane and move it.
		splitPane.setDividerLocation(0.3);
	}

	// Replace the right-hand panel without changing the divider location
	static void setRightPanel(Component comp) {
		// The location is read before the swap and written back afterwards, so a divider the user
		// has dragged stays where it is. refreshNewPMD, by contrast, always resets it to 30%.
		int divider = splitPane.getDividerLocation();
		splitPane.setRightComponent(comp);
		splitPane.setDividerLocation(divider);
	}

	// Edit main album properties
	public static void albumProperties() {

		// Load album
		final Album album = curPMD.album;

		// Create UI
		final JDialog dialog = new JDialog(mainFrame, "Album Properties", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		Box mainPanel = Box.createVerticalBox();
		mainPanel.add(Box.createVerticalGlue());
		mainPanel.add(Box.createVerticalStrut(7));

		Box titleBox = Box.createHorizontalBox();
		titleBox.add(Box.createHorizontalStrut(7));
		// A null title is shown as empty text. On Ok, empty text is stored back as null, so
		// opening and confirming the dialog without edits changes nothing.
		final JTextField titleField = new JTextField((album.albumTitle!=null) ?
				album.albumTitle : "", 20);
		titleBox.add(new JLabel("Title: "));
		titleBox.add(Box.createHorizontalStrut(5));
		titleBox.add(titleField);
		titleBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(titleBox);

		mainPanel.add(Box.createVerticalStrut(7));

		Box subtitleBox = Box.createHorizontalBox();
		subtitleBox.add(Box.createHorizontalStrut(7));
		final JTextField subtitleField = new JTextField((album.albumSubtitle!=null) ?
				album.albumSubtitle : "");
		subtitleBox.add(new JLabel("Subtitle: "));
		subtitleBox.add(Box.createHorizontalStrut(5));
		subtitleBox.add(subtitleField);
		subtitleBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(subtitleBox);

		mainPanel.add(Box.createVerticalStrut(7));

		Box copyrightBox = Box.createHorizontalBox();
		copyrightBox.add(Box.createHorizontalStrut(7));
		final JTextField copyrightField = new JTextField((album.albumCopyright != null) ?
				album.albumCopyright : "");
		copyrightBox.add(new JLabel("Album copyright: "));
		copyrightBox.add(Box.createHorizontalStrut(5));
		copyrightBox.add(copyrightField);
		copyrightBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(copyrightBox);

		mainPanel.add(Box.createVerticalStrut(7));

		final Box urlBaseBox = Box.createHorizontalBox();
		urlBaseBox.add(Box.createHorizontalStrut(7));
		final JTextField urlBaseField = new JTextField((album.urlBase != null) ?
			album.urlBase : "");
		urlBaseBox.add(new JLabel("Album base URL: "));
		urlBaseBox.add(Box.createHorizontalStrut(5));
		urlBaseBox.add(urlBaseField);
		urlBaseBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(urlBaseBox);

		mainPanel.add(Box.createVerticalStrut(7));

		mainPanel.add(Box.createVerticalStrut(7));
		Box tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(7));
		tempBox.add(new JSeparator());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);
		mainPanel.add(Box.createVerticalStrut(7));

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(7));
		tempBox.add(new JLabel("Header image:"));
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);
		mainPanel.add(Box.createVerticalStrut(7));

		Box headimgBox = Box.createHorizontalBox();
		headimgBox.add(Box.createHorizontalStrut(22));
		// The URL field shows the header image's file name, or is blank when there is no header
		// image or no file name.
		final JTextField headimgField = new JTextField(
			(album.albumHeadImg != null && album.albumHeadImg.imgFile != null) ?
			album.albumHeadImg.imgFile : "", 25);
		headimgBox.add(new JLabel("URL: "));
		headimgBox.add(Box.createHorizontalStrut(5));
		headimgBox.add(headimgField);
		headimgBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(headimgBox);
		mainPanel.add(Box.createVerticalStrut(7));

		Box headimgdimBox = Box.createHorizontalBox();
		headimgdimBox.add(Box.createHorizontalStrut(22));
		// Dimensions of 0 or less are shown blank, and a blank field is read back as -1 on Ok.
		final JTextField headdimXField = new JTextField(
			(album.albumHeadImg != null && album.albumHeadImg.imgXdim > 0) ?
			("" + album.albumHeadImg.imgXdim) : "", 4);
		final JTextField headdimYField = new JTextField(
			(album.albumHeadImg != null && album.albumHeadImg.imgYdim > 0) ?
			("" + album.albumHeadImg.imgYdim) : "", 4);
		headimgdimBox.add(new JLabel("Width: "));
		headimgdimBox.add(Box.createHorizontalStrut(5));
		headimgdimBox.add(headdimXField);
		headimgdimBox.add(Box.createHorizontalStrut(15));
		headimgdimBox.add(new JLabel("Height: "));
		headimgdimBox.add(Box.createHorizontalStrut(5));
		headimgdimBox.add(headdimYField);
		headimgdimBox.add(Box.createHorizontalGlue());
		headimgdimBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(headimgdimBox);

		mainPanel.add(Box.createVerticalStrut(7));
		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(7));
		tempBox.add(new JSeparator());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);
		mainPanel.add(Box.createVerticalStrut(7));

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(7));
		tempBox.add(new JLabel("Section defaults (overridden by section properties):"));
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);
		mainPanel.add(Box.createVerticalStrut(7));

		// The checkboxes start from the album's defaults, and the recursive option starts
		// unchecked each time the dialog opens.
		final JCheckBox highlightsBox = new JCheckBox("Highlights",
			album.highlights);
		final JCheckBox thumbnailsBox = new JCheckBox("Thumbnails",
			album.contactsheet);
		final JCheckBox recursiveBox = new JCheckBox(
			"Apply settings recursively to all sections");

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(22));
		tempBox.add(highlightsBox);
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(22));
		tempBox.add(thumbnailsBox);
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(7));
		tempBox.add(recursiveBox);
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);

		mainPanel.add(Box.createVerticalStrut(7));

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(7));
		tempBox.add(new JSeparator());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);
		mainPanel.add(Box.createVerticalStrut(7));

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(7));
		tempBox.add(new JLabel("Slideshow navigation buttons:"));
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);
		mainPanel.add(Box.createVerticalStrut(7));

		// At most one radio matches the current flags; if neither topNav nor bottomNav is set,
		// none is selected and Ok leaves the navigation flags as they are.
		final JRadioButton topRadio = new JRadioButton("Top", album.topNav &&
			!album.bottomNav);
		final JRadioButton bottomRadio = new JRadioButton("Bottom", album.bottomNav &&
			!album.topNav);
		final JRadioButton bothRadio = new JRadioButton("Both", album.topNav &&
			album.bottomNav);

		Box topDiv = Box.createHorizontalBox();
		topDiv.add(Box.createHorizontalStrut(22));
		topDiv.add(topRadio);
		topDiv.add(Box.createHorizontalGlue());
		topDiv.add(Box.createHorizontalStrut(7));
		mainPanel.add(topDiv);

		Box bottomDiv = Box.createHorizontalBox();
		bottomDiv.add(Box.createHorizontalStrut(22));
		bottomDiv.add(bottomRadio);
		bottomDiv.add(Box.createHorizontalGlue());
		bottomDiv.add(Box.createHorizontalStrut(7));
		mainPanel.add(bottomDiv);

		Box bothDiv = Box.createHorizontalBox();
		bothDiv.add(Box.createHorizontalStrut(22));
		bothDiv.add(bothRadio);
		bothDiv.add(Box.createHorizontalGlue());
		bothDiv.add(Box.createHorizontalStrut(7));
		mainPanel.add(bothDiv);

		// The group lets only one of the three radios be selected at a time.
		ButtonGroup bGroup = new ButtonGroup();
		bGroup.add(topRadio);
		bGroup.add(bottomRadio);
		bGroup.add(bothRadio);

		mainPanel.add(Box.createVerticalStrut(7));
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalStrut(7));
		buttonBox.add(new JButton(new AbstractAction() {
			{
				putValue(AbstractAction.NAME, "Ok");
				putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
			}
			public void actionPerformed(ActionEvent ae) {

				String dimXText = headdimXField.getText();
				String dimYText = headdimYField.getText();
				// An empty dimension field means -1. The dialog shows any value of 0 or less as
				// blank, so blank round-trips. They are read first, so a value that is not a
				// number keeps the dialog open with nothing changed.
				int dimX, dimY;
				try {
					dimX = dimXText.equals("") ? -1 : Integer.parseInt(dimXText);
					dimY = dimYText.equals("") ? -1 : Integer.parseInt(dimYText);
				} catch(NumberFormatException nfe) {
					dialogError("Invalid value for header image size", null);
					return;
				}

				// Bit flags telling the album panel which parts to regenerate
				int regenFlag = 0;

				// See what changed
				String titleText = titleField.getText();
				// Each field is compared with its stored value, with null counting as "". Only
				// real differences are written, flagged for regeneration and marked as modified;
				// for example, changing both title and subtitle makes regenFlag ALBUM_TITLE |
				// ALBUM_SUBTITLE.
				if(!titleText.equals((album.albumTitle!=null) ?
						album.albumTitle : "")) {
					album.albumTitle = titleText.equals("") ? null : titleText;
					// nodeChanged makes the tree redraw the album node's label with the new title.
					TreeMgr.albumTreeModel.nodeChanged(album);
					regenFlag |= PanelMgr.ALBUM_TITLE;
					setModified();
				}

				String subtitleText = subtitleField.getText();
				if(!subtitleText.equals((album.albumSubtitle!=null) ?
						album.albumSubtitle : "")) {
					album.albumSubtitle = subtitleText.equals("") ? null :
							subtitleText;
					regenFlag |= PanelMgr.ALBUM_SUBTITLE;
					setModified();
				}

				String copyrightText = copyrightField.getText();
				if(!copyrightText.equals((album.albumCopyright != null) ?
						album.albumCopyright : "")) {
					album.albumCopyright = copyrightText.equals("") ? null :
							copyrightText;
					setModified();
				}

				String urlBaseText = urlBaseField.getText();
				if(!urlBaseText.equals((album.urlBase != null) ?
						album.urlBase : "")) {
					album.urlBase = urlBaseText.equals("") ? null :
						urlBaseText;
					// A trailing slash is always added: "site/photos" becomes "site/photos/".
					// Because the stored value then ends in "/", reopening the dialog and pressing
					// Ok does not count as a change.
					if(album.urlBase != null && !album.urlBase.endsWith("/")) {
						album.urlBase = album.urlBase + "/";
					}
					// A base URL change asks for the whole album panel to be regenerated.
					regenFlag |= PanelMgr.ALBUM_ALL;
					setModified();
				}

				String headimgText = headimgField.getText();
				// A new Image is created when a name is typed and there was none; the image is
				// removed when the field is cleared; a fresh Image replaces the old one when the
				// name differs. An unchanged name keeps the existing Image.
				if(album.albumHeadImg == null && !headimgText.equals("")) {
					album.albumHeadImg = new Image();
					album.albumHeadImg.imgFile = headimgText;
					setModified();
					regenFlag |= PanelMgr.ALBUM_HEADIMG;
				} else if(album.albumHeadImg != null &&
						headimgText.equals("")) {
					album.albumHeadImg = null;
					setModified();
					regenFlag |= PanelMgr.ALBUM_HEADIMG;
				} else if(album.albumHeadImg != null &&
						!headimgText.equals("") &&
						!album.albumHeadImg.imgFile.equals(headimgText)) {
					album.albumHeadImg = new Image();
					album.albumHeadImg.imgFile = headimgText;
					setModified();
					regenFlag |= PanelMgr.ALBUM_HEADIMG;
				}

				// The parsed dimensions go to whichever Image exists now, including one just
				// created above. Each differing value marks the album modified and flags the
				// header image.
				if(album.albumHeadImg != null) {
					if(album.albumHeadImg.imgXdim != dimX) {
						album.albumHeadImg.imgXdim = dimX;
						setModified();
						regenFlag |= PanelMgr.ALBUM_HEADIMG;
					}
					if(album.albumHeadImg.imgYdim != dimY) {
						album.albumHeadImg.imgYdim = dimY;
						setModified();
						regenFlag |= PanelMgr.ALBUM_HEADIMG;
					}
				}

				// Each branch writes the flags and marks the album modified only when they differ
				// from the chosen option. Navigation changes set no regeneration flag.
				if(bothRadio.isSelected()) {
					if(!(album.topNav && album.bottomNav)) {
						album.topNav = true;
						album.bottomNav = true;
						setModified();
					}
				} else if(topRadio.isSelected()) {
					if(!(album.topNav && !album.bottomNav)) {
						album.topNav = true;
						album.bottomNav = false;
						setModified();
					}
				} else if(bottomRadio.isSelected()) {
					if(!(album.topNav == false && album.bottomNav)) {
						album.bottomNav = true;
						album.topNav = false;
						setModified();
					}
				}

				// XOR is true only when the stored flag and the checkbox differ, so an unchanged
				// box causes no write.
				if(album.highlights ^ highlightsBox.isSelected()) {
					album.highlights = highlightsBox.isSelected();
					setModified();
				}
				if(album.contactsheet ^ thumbnailsBox.isSelected()) {
					album.contactsheet = thumbnailsBox.isSelected();
					setModified();
				}
				// Copies the album's flags, already updated above, to each entry of
				// album.sectionList. Only sections whose flags differ are marked as changes.
				if(recursiveBox.isSelected()) {
					ListIterator li = album.sectionList.listIterator(0);
					while(li.hasNext()) {
						Section s = (Section)li.next();
						if(s.highlights ^ album.highlights) {
							s.highlights = album.highlights;
							setModified();
						}
						if(s.contactsheet ^ album.contactsheet) {
							s.contactsheet = album.contactsheet;
							setModified();
						}
					}
				}

				// Regenerate the panel display if appropriate
				if(regenFlag != 0) {
					PanelMgr.regenAlbumPanel(regenFlag);
				}

				// OK, close dialog
				dialog.dispose();
			}
		}));
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(Box.createHorizontalStrut(5));
		buttonBox.add(new JButton(new AbstractAction() {
			{
				putValue(AbstractAction.NAME, "Cancel");
				putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
			}
			public void actionPerformed(ActionEvent ae) {
				// Cancel discards every edit in the dialog, since nothing is written before Ok.
				dialog.dispose();
			}
		}));
		buttonBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(buttonBox);
		mainPanel.add(Box.createVerticalStrut(7));
		mainPanel.add(Box.createVerticalGlue());

		dialog.getContentPane().add(mainPanel);
		dialog.pack();
		// The dialog is modal, so this call blocks until Ok or Cancel disposes it.
		dialog.show();

	}

	// Edit properties of a given section
	public static void sectionProperties(Section secToEdit) {

		// Section to edit
		final Section section = secToEdit;

		// Create UI
		final JDialog dialog = new JDialog(mainFrame, "Section Properties", true);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		Box mainPanel = Box.createVerticalBox();
		mainPanel.add(Box.createVerticalGlue());

		mainPanel.add(Box.createVerticalStrut(7));
		Box titleBox = Box.createHorizontalBox();
		titleBox.add(Box.createHorizontalStrut(7));
		final JTextField titleField = new JTextField((section.secTitle!=null) ?
				section.secTitle : "", 20);
		titleBox.add(new JLabel("Title: "));
		titleBox.add(Box.createHorizontalStrut(5));
		titleBox.add(titleField);
		titleBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(titleBox);

		mainPanel.add(Box.createVerticalStrut(7));

		Box tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(7));
		tempBox.add(new JLabel("Section defaults:"));
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);
		mainPanel.add(Box.createVerticalStrut(7));

		final JCheckBox highlightsBox = new JCheckBox("Highlights",
			section.highlights);
		final JCheckBox thumbnailsBox = new JCheckBox("Thumbnails",
			section.contactsheet);

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(22));
		tempBox.add(highlightsBox);
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);

		tempBox = Box.createHorizontalBox();
		tempBox.add(Box.createHorizontalStrut(22));
		tempBox.add(thumbnailsBox);
		tempBox.add(Box.createHorizontalGlue());
		tempBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(tempBox);

		mainPanel.add(Box.createVerticalStrut(7));
		Box buttonBox = Box.createHorizontalBox();
		buttonBox.add(Box.createHorizontalStrut(7));
		buttonBox.add(new JButton(new AbstractAction() {
			{
				putValue(AbstractAction.NAME, "Ok");
				putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_O));
			}
			public void actionPerformed(ActionEvent ae) {

				// See what changed
				String titleText = titleField.getText();
				// Null and empty titles count as the same, and an empty field is stored as null.
				if(!titleText.equals((section.secTitle!=null) ?
						section.secTitle : "")) {
					section.secTitle = titleText.equals("") ? null : titleText;
					// nodeChanged makes the tree redraw the section's label; no panel regeneration
					// is requested here.
					TreeMgr.albumTreeModel.nodeChanged(section);
					setModified();
				}
				// XOR detects a checkbox that differs from the stored flag, and only then is the
				// album marked modified.
				if(section.highlights ^ highlightsBox.isSelected()) {
					section.highlights = highlightsBox.isSelected();
					setModified();
				}
				if(section.contactsheet ^ thumbnailsBox.isSelected()) {
					section.contactsheet = thumbnailsBox.isSelected();
					setModified();
				}

				// OK, close dialog
				dialog.dispose();
			}
		}));
		buttonBox.add(Box.createHorizontalGlue());
		buttonBox.add(Box.createHorizontalStrut(5));
		buttonBox.add(new JButton(new AbstractAction() {
			{
				putValue(AbstractAction.NAME, "Cancel");
				putValue(AbstractAction.MNEMONIC_KEY, new Integer(KeyEvent.VK_C));
			}
			public void actionPerformed(ActionEvent ae) {
				dialog.dispose();
			}
		}));
		buttonBox.add(Box.createHorizontalStrut(7));
		mainPanel.add(buttonBox);
		mainPanel.add(Box.createVerticalStrut(7));
		mainPanel.add(Box.createVerticalGlue());

		dialog.getContentPane().add(mainPanel);
		dialog.pack();
		dialog.show();

	}

	// Set album to modified state
	public static void setModified() {
		// Only the first change after a load or save acts: it enables Save and appends "
		// (modified)" to the title once. Later calls do nothing until doSave clears the flag.
		// curPMD must be non-null.
		if(!curPMD.modified) {
			curPMD.modified = true;
			miFileSave.setEnabled(true);
			mainFrame.setTitle(mainFrame.getTitle() + " (modified)");
		}
	}

	// Status bar control
	static boolean locked = false;
	/**
	 * Every call replaces the text and, if the lock is set, restores the default cursor. With
	 * fugit true the timer restarts, so the text returns to "Ready" 7 seconds later; with fugit
	 * false the timer stops and the text stays.
	 */
	public static void setStatus(String statusText, boolean fugit) {
		statusBarText.setText(statusText);
		statusBarPanel.repaint();
		if(locked) {
			mainFrame.getContentPane().setCursor(Cursor.getDefaultCursor());
			locked = false;
		}
		if(fugit)
			statusBarTimer.restart();
		else
			statusBarTimer.stop();
	}
	static void setStatusLock(String statusText) {
		// setStatus clears the lock, so the lock flag and the wait cursor must be set after it,
		// not before.
		setStatus(statusText, false);
		locked = true;
		mainFrame.getContentPane().setCursor(
			Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
	}

	// Error dialogs
	static void dialogError(String message, String reason) {
		// A non-null reason is appended after a colon, giving for example "Error opening PMD file
		// a.pmd: File not found"; with a null reason only the message is shown.
		String finalMessage = message;
		if(reason != null)
			finalMessage += ": " + reason;
		JOptionPane.showMessageDialog(mainFrame, finalMessage,
			"Error",
			JOptionPane.ERROR_MESSAGE);
	}

}
