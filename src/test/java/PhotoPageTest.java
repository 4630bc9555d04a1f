/*
 * Drives the full PhotoPage window on the sample album. The tests cover tree selection and
 * renaming, the photo grid's mouse selection and popup menu, the photo properties dialog, and
 * deleting, rotating and reprocessing through ImageMagick. They also cover importing from a folder
 * and writing HTML and packed albums. Mouse and key events are built by hand and dispatched on the
 * event thread, and each test then checks the album objects, the tree model's count lines, the
 * status line and the files under albumDir.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.Test;

/**
 * The real window on the sample album, with ImageMagick set in the preferences as README says.
 */
public class PhotoPageTest extends WindowDriver {
    /**
     * Sections come in album order: 0 is Pictures, the section of the loose photo, 1 is Beach and
     * 2 is Town.
     */
    static Section section(int n) {
        return (Section) PhotoPage.curPMD.album.sectionList.get(n);
    }

    /**
     * The path lists nodes from the root down, as TreePath expects.
     */
    static void select(Object... path) throws Exception {
        onEdt(() -> { TreeMgr.albumTree.setSelectionPath(new TreePath(path)); return null; });
    }

    // Selects the section in the tree and waits for its photo grid.
    static void showSection(Section sec) throws Exception {
        select(PhotoPage.curPMD.album, sec);
        // The grid counts as shown once the Photos menu is enabled and the right pane's scroll
        // view is this section's panel.
        waitFor("photo grid", () -> PhotoPage.mPhotos.isEnabled()
            && PhotoPage.splitPane.getRightComponent() instanceof JScrollPane
            && ((JScrollPane) PhotoPage.splitPane.getRightComponent()).getViewport().getView()
                == sec.displayer.panel);
    }

    @Test
    public void treeShowsTheAlbumAndSelectionSwapsTheRightPanel() throws Exception {
        Album album = PhotoPage.curPMD.album;
        Section beach = section(1);
        assertSame(album, TreeMgr.albumTreeModel.getRoot());
        assertEquals("Beach", TreeMgr.albumTreeModel.getChild(album, 1).toString());
        // A section's first three children are its count lines: total, highlighted and private
        // photos.
        assertEquals("Total photos: 3", TreeMgr.albumTreeModel.getChild(beach, 0).toString());
        assertEquals("Highlight photos: 1", TreeMgr.albumTreeModel.getChild(beach, 1).toString());
        assertEquals("Private photos: 1", TreeMgr.albumTreeModel.getChild(beach, 2).toString());

        showSection(beach);
        // Every photo's cell is on screen once the grid is up.
        for (Object img : beach.mainImageList)
            assertTrue(onEdt(() -> ((Image) img).uiCell.isShowing()));

        // Selecting the album puts back the album panel and disables the Photos menu.
        select(album);
        assertSame(PanelMgr.albumPanel, onEdt(() -> PhotoPage.splitPane.getRightComponent()));
        assertFalse(PhotoPage.mPhotos.isEnabled());
    }

    @Test
    public void sectionIsRenamedInPlaceAndEditedFromItsPopupMenu() throws Exception {
        Section town = section(2);
        TreePath path = new TreePath(new Object[] { PhotoPage.curPMD.album, town });
        // The flag is cleared so the assertion below shows that the rename itself marks the album
        // modified.
        PhotoPage.curPMD.modified = false;
        onEdt(() -> {
            // Editing can start because TreeMgr makes the tree editable. The editor's text field
            // is found inside the tree, and stopEditing commits through the model's
            // valueForPathChanged.
            TreeMgr.albumTree.startEditingAtPath(path);
            List<JTextField> editor = new ArrayList<JTextField>();
            find(TreeMgr.albumTree, JTextField.class, null, editor);
            editor.get(0).setText("Old Town");
            return TreeMgr.albumTree.stopEditing();
        });
        assertEquals("Old Town", town.secTitle);
        // The name changed, so the model set the album modified.
        assertTrue(PhotoPage.curPMD.modified);

        onEdt(() -> {
            // A right-button press just inside the section's row, marked as a popup trigger, makes
            // TreeMgr's listener show the Properties menu.
            Rectangle r = TreeMgr.albumTree.getPathBounds(path);
            TreeMgr.albumTree.dispatchEvent(new MouseEvent(TreeMgr.albumTree,
                MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1,
                true, MouseEvent.BUTTON3));
            return null;
        });
        openDialog(find(AbstractButton.class, "Properties...").get(0), "Highlights");
        click("Highlights");
        // Ok applies the toggled Highlights box and closes the section dialog.
        click("Ok");
        assertTrue(town.highlights);
        assertTrue(find(JDialog.class, null).isEmpty());
    }

    // A press on the photo's cell, or on its caption, as the mouse gives it.
    static void dispatchPress(Image img, boolean onCaption, int modifiers, int button) {
        // The press lands at the centre of the label or of the caption, and it is flagged as a
        // popup trigger only for the right button.
        Rectangle r = onCaption ? img.uiCaption.getBounds() : img.uiLabel.getBounds();
        img.uiCell.dispatchEvent(new MouseEvent(img.uiCell, MouseEvent.MOUSE_PRESSED, 0,
            modifiers, r.x + r.width / 2, r.y + r.height / 2, 1,
            button == MouseEvent.BUTTON3, button));
    }

    static void press(Image img, int modifiers, int button) throws Exception {
        onEdt(() -> { dispatchPress(img, false, modifiers, button); return null; });
    }

    static List selection(Section sec) {
        // This is a copy, so later selection changes don't alter a list already taken.
        return new ArrayList(sec.displayer.selMgr.curSelection);
    }

    @Test
    public void gridSelectsByClickRangeAndToggleAndEditsCaptions() throws Exception {
        Section beach = section(1);
        showSection(beach);
        List imgs = beach.mainImageList;
        Image b1 = (Image) imgs.get(0), b2 = (Image) imgs.get(1), b3 = (Image) imgs.get(2);
        // A plain click selects b1 alone, Shift extends the selection to the range b1 to b3, and
        // Ctrl toggles b2 out.
        press(b1, 0, MouseEvent.BUTTON1);
        assertEquals(List.of(b1), selection(beach));
        press(b3, InputEvent.SHIFT_DOWN_MASK, MouseEvent.BUTTON1);
        assertEquals(List.of(b1, b2, b3), selection(beach));
        press(b2, InputEvent.CTRL_DOWN_MASK, MouseEvent.BUTTON1);
        assertEquals(List.of(b1, b3), selection(beach));
        onEdt(() -> {
            // A press at (1, 1) on the grid panel, away from the cells, clears the selection.
            beach.displayer.panel.dispatchEvent(new MouseEvent(beach.displayer.panel,
                MouseEvent.MOUSE_PRESSED, 0, 0, 1, 1, 1, false, MouseEvent.BUTTON1));
            return null;
        });
        assertTrue(selection(beach).isEmpty());
        // Ctrl+A pressed while the tree has the focus reaches the menu's Select all.
        onEdt(() -> SwingUtilities.processKeyBindings(new KeyEvent(TreeMgr.albumTree,
            KeyEvent.KEY_PRESSED, 0, InputEvent.CTRL_DOWN_MASK, KeyEvent.VK_A,
            KeyEvent.CHAR_UNDEFINED)));
        // TreeMgr unbinds Ctrl+A from the tree, so Select all picks all three photos while the
        // tree keeps its single selected row.
        assertEquals(3, selection(beach).size());
        assertEquals(1, TreeMgr.albumTree.getSelectionCount());
        onEdt(() -> { PhotoPage.miPhotosDeselect.doClick(); return null; });
        assertTrue(selection(beach).isEmpty());

        // A press on the caption opens the caption dialog, so it is posted with invokeLater and
        // the test waits for the dialog's field.
        SwingUtilities.invokeLater(() -> dispatchPress(b3, true, 0, MouseEvent.BUTTON1));
        waitFor("caption dialog", () -> !find(JTextField.class, null).isEmpty());
        onEdt(() -> { find(JTextField.class, null).get(0).setText("Waves"); return null; });
        click("OK");
        waitFor("new caption", () -> "Waves".equals(b3.imgCaption));
        // The new caption reaches both the image data and the label in the grid.
        assertEquals("Waves", b3.uiCaption.getText());
    }

    @Test
    public void popupTogglesFlagsAndMovesTheSelection() throws Exception {
        Section beach = section(1);
        showSection(beach);
        Image b1 = (Image) beach.mainImageList.get(0), b2 = (Image) beach.mainImageList.get(1);
        // The test starts from an empty selection, so nothing selected earlier carries into the
        // popup's actions.
        onEdt(() -> { beach.displayer.selMgr.clearSelection(); return null; });
        press(b2, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        click("Toggle highlight");
        assertTrue(b2.imgHighlight);
        // The highlight count goes from 1 to 2, so the tree's count line follows the toggle.
        assertEquals("Highlight photos: 2", TreeMgr.albumTreeModel.getChild(beach, 1).toString());

        press(b1, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        click("Move selected before");
        // The order becomes b2, b1 both in mainImageList and in the grid's imgVec, which are kept
        // in step.
        assertEquals(List.of(b2, b1), beach.mainImageList.subList(0, 2));
        assertEquals(List.of(b2, b1), beach.displayer.imgVec.subList(0, 2));
    }

    @Test
    public void propertiesDialogEditsAPhotoAndStepsToTheNext() throws Exception {
        Section town = section(2);
        showSection(town);
        Image t1 = (Image) town.mainImageList.get(0), t2 = (Image) town.mainImageList.get(1);
        onEdt(() -> { town.displayer.selMgr.clearSelection(); return null; });
        press(t1, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        click("Properties...");
        PhotoDisplayer.PhotoPropDialog dialog =
            onEdt(() -> find(PhotoDisplayer.PhotoPropDialog.class, null).get(0));
        onEdt(() -> { dialog.captionText.setText("Market"); return null; });
        click("Private");
        // Next >> applies the edits to t1 before moving the same dialog on to t2.
        click("Next >>");
        assertEquals("Market", t1.imgCaption);
        assertTrue(t1.imgPrivate);
        // Town's private count is updated as soon as the flag is applied.
        assertEquals(1, town.imagePrvCnt);
        assertSame(t2, dialog.img);

        click("View larger image");
        // The larger view is a dialog titled with the photo's basename.
        waitFor("larger image", () -> find(JDialog.class, null).stream()
            .anyMatch(d -> d.getTitle().equals("t2")));
        click("Close");
        click("Ok");
        assertFalse(dialog.isShowing());
    }

    @Test
    public void deleteFromDiskDropsThePhotoAndItsFiles() throws Exception {
        Section pictures = section(0);
        showSection(pictures);
        Image loose = (Image) pictures.mainImageList.get(0);
        // A right-click on the only photo of Pictures, then Delete from Disk, which asks for
        // confirmation first.
        press(loose, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        openDialog(find(AbstractButton.class, "Delete from Disk").get(0), "Yes");
        click("Yes");
        waitFor("deletion", () -> pictures.mainImageList.isEmpty());
        assertFalse(new File(albumDir, "img/loose.jpg").exists());
        assertFalse(new File(albumDir, "thumb/loose.jpg").exists());
        // With no photos left, the total line reads none instead of 0.
        assertEquals("Total photos: none", TreeMgr.albumTreeModel.getChild(pictures, 0).toString());
    }

    @Test
    public void rotatingAndReprocessingRunImageMagickOnTheSelection() throws Exception {
        Section beach = section(1);
        showSection(beach);
        Image b3 = (Image) beach.mainImageList.get(2);
        // The size before rotating, kept to compare once the photo has turned.
        int width = b3.imgXdim, height = b3.imgYdim;
        onEdt(() -> { beach.displayer.selMgr.clearSelection(); return null; });
        press(b3, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        onEdt(() -> {
            ((javax.swing.JMenu) find(AbstractButton.class, "Rotate").get(0)).getItem(0).doClick();
            return null;
        });
        waitForStatus("1 image rotated successfully");
        assertEquals(height, b3.imgXdim);
        assertEquals(width, b3.imgYdim);
        // Each of the three files is taller than wide after the turn, so every copy is rotated on
        // disk, not just the size in the album data.
        for (String f : new String[] { "img/b3.jpg", "thumb/b3.jpg", "raw/b3.jpg" }) {
            java.awt.image.BufferedImage turned = ImageIO.read(new File(albumDir, f));
            assertTrue(f, turned.getHeight() > turned.getWidth());
        }

        // The whole section is turned, and then reprocessed, while the selection changes.
        Image first = (Image) beach.mainImageList.get(0);
        int firstWidth = first.imgXdim;
        // Select all followed by a right-click on b3 aims the next rotation at all three photos.
        onEdt(() -> { beach.displayer.selectAll(); return null; });
        press(b3, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        onEdt(() -> {
            ((javax.swing.JMenu) find(AbstractButton.class, "Rotate").get(0)).getItem(1).doClick();
            // The selection is cleared in the same event-thread turn, yet three images are still
            // rotated, so the work uses the photos chosen when the item was clicked.
            beach.displayer.selMgr.clearSelection();
            return null;
        });
        waitForStatus("3 images rotated successfully");
        // One quarter turn moves the first photo's old width to its height.
        assertEquals(firstWidth, first.imgYdim);
        onEdt(() -> { beach.displayer.selectAll(); return null; });
        press(b3, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        openDialog(find(AbstractButton.class, "Reprocess...").get(0), "Reprocess Images");
        // Closing the Reprocess dialog with its window control leaves the status line untouched,
        // so no work started.
        closeWindowOf("Reprocess Images");
        assertEquals("Unchanged", PhotoPage.statusBarText.getText());
        press(b3, InputEvent.BUTTON3_DOWN_MASK, MouseEvent.BUTTON3);
        openDialog(find(AbstractButton.class, "Reprocess...").get(0), "Reprocess Images");
        // The field holding the preferences' default image flags is found by its text and changed.
        onEdt(() -> { find(JTextField.class, null).stream().filter(f -> f.getText()
            .equals(PhotoPage.prefs.imgFlags)).findAny().get().setText("-border 2"); return null; });
        click("Reprocess Images");
        // The selection is cleared again right after starting, yet all three images are processed.
        onEdt(() -> { beach.displayer.selMgr.clearSelection(); return null; });
        waitForStatus("3 images processed successfully");
        // The flags used are stored on the image.
        assertEquals("-border 2", b3.imgProcFlags);
    }

    // Closes the dialog that holds the button with its window control, as a user can, after
    // setting a status line that any work started would replace.
    static void closeWindowOf(String button) throws Exception {
        onEdt(() -> {
            PhotoPage.setStatus("Unchanged", false);
            Window w = SwingUtilities.getWindowAncestor(find(AbstractButton.class, button).get(0));
            w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
            return null;
        });
        // Whatever the dialog's owner does once it is gone has run by the next turn.
        onEdt(() -> null);
    }

    @Test
    public void reprocessAllRedoesEveryImageFromItsRawFile() throws Exception {
        // Closing the dialog with its window control cancels, as Cancel does.
        openDialog(PhotoPage.miToolsRegen, "Reprocess Album");
        closeWindowOf("Reprocess Album");
        assertEquals("Unchanged", PhotoPage.statusBarText.getText());
        openDialog(PhotoPage.miToolsRegen, "Reprocess Album");
        click("Reprocess Album");
        waitForStatus("Regeneration completed successfully");
        // The default flags add a 5 pixel border round the 80x60 raw file.
        Image t1 = (Image) section(2).mainImageList.get(0);
        // 90 = 5 + 80 + 5 and 70 = 5 + 60 + 5, so both the stored width and the file's real height
        // show the border.
        assertEquals(90, t1.imgXdim);
        assertEquals(70, ImageIO.read(new File(albumDir, "img/t1.jpg")).getHeight());
        // Each image records the flags it was made with.
        assertEquals(PhotoPage.prefs.imgFlags, t1.imgProcFlags);
    }

    @Test
    public void importCopiesProcessesAndDatesPhotosInANewSection() throws Exception {
        File camera = tmp.newFolder("camera");
        // The camera folder holds one file, a copy of the exif.jpg sample.
        TestFiles.resource("exif.jpg", camera);
        PhotoImporter imp = new PhotoImporter(PhotoPage.curPMD);
        // doImport shows a dialog, so it runs later on the event thread while the test waits for
        // iDialog.
        SwingUtilities.invokeLater(() -> imp.doImport());
        waitFor("import dialog", () -> imp.iDialog != null && imp.iDialog.isShowing());
        SwingUtilities.invokeLater(() -> find(AbstractButton.class, "Add...").get(0).doClick());
        waitFor("file picker", () -> imp.addDialog != null && imp.addDialog.isShowing());
        onEdt(() -> {
            // The camera folder in the picker's tree, one level kept under the prepended "trip".
            List<Object> path = new ArrayList<Object>(List.of(imp.rootNode));
            // Each name in the folder's absolute path picks the child FileNode of that name,
            // walking from rootNode down to the camera folder.
            for (java.nio.file.Path name : camera.toPath()) {
                PhotoImporter.FileNode dir = (PhotoImporter.FileNode) path.get(path.size() - 1);
                for (int i = 0; i < dir.getChildCount(); i++)
                    if (((PhotoImporter.FileNode) dir.getChildAt(i)).file.getName()
                            .equals(name.toString()))
                        path.add(dir.getChildAt(i));
            }
            imp.browseTree.setSelectionPath(new TreePath(path.toArray()));
            // Index 1 of dirDepthCombo keeps the camera folder's name in the new basename, as
            // trip_camera_exif below shows.
            imp.dirDepthCombo.setSelectedIndex(1);
            imp.prependField.setText("trip");
            List<AbstractButton> add = new ArrayList<AbstractButton>();
            // The search is limited to addDialog, since the import dialog has an Import button of
            // its own.
            find(imp.addDialog, AbstractButton.class, "Import", add);
            add.get(0).doClick();
            return null;
        });
        waitFor("photo listed", () -> imp.fileListModel.size() == 1);
        // The destination is made under the album directory, so the stored paths come out relative
        // to it.
        File dest = new File(albumDir, "photos2024");
        dest.mkdir();
        onEdt(() -> {
            // This is a time shift of 2 hours: the EXIF time 13:45:00 is stored as 15:45:00.
            imp.timeField.setText("2");
            imp.destDirField.setText(dest.getPath());
            return null;
        });
        SwingUtilities.invokeLater(() -> find(AbstractButton.class, "Import").get(0).doClick());
        waitForStatus("1 photos imported successfully");

        Section sec = (Section) PhotoPage.curPMD.album.sectionList.getLast();
        assertEquals("Imported Photos", sec.secTitle);
        // The new section is added last and selected in the tree.
        assertSame(sec, onEdt(() -> TreeMgr.albumTree.getSelectionPath().getLastPathComponent()));
        Image img = (Image) sec.mainImageList.get(0);
        // The basename joins the prefix, the kept folder and the file name without its extension:
        // trip, camera, exif.
        assertEquals("trip_camera_exif", img.imgBasename);
        // The raw copy keeps the folders trip/camera, while the processed image takes the joined
        // basename.
        assertEquals("photos2024/raw/trip/camera/exif.jpg", img.imgRawfile);
        assertEquals("photos2024/img/trip_camera_exif.jpg", img.imgFile);
        assertEquals(new java.text.SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aa").format(
            new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2002:06:15 15:45:00")),
            img.imgDate);
        assertEquals("Canon PowerShot S40, 1/125 sec. at f/5.6, ISO 100, flash", img.imgTech);
        for (String f : new String[] { img.imgRawfile, img.imgFile, img.imgThumbfile })
            assertTrue(f, new File(albumDir, f).exists());
        // Both the processed image and its thumbnail were measured.
        assertTrue(img.imgXdim > 0 && img.imgTXdim > 0);
    }

    @Test
    public void generateWritesPagesAndIcons() throws Exception {
        File out = tmp.newFolder("web");
        onEdt(() -> {
            GenerateHTML.generateGUI(PhotoPage.curPMD.album, out.getPath(), false, true);
            return null;
        });
        waitForStatus("HTML generation complete");
        assertTrue(TestFiles.read(new File(out, "index.html")).contains("<h2>Summer Trip</h2>"));
        assertTrue(new File(out, "html/b1.html").exists());
        // Unlike the GenAlbum tool run from the command line, this run writes no page for b2.
        assertFalse(new File(out, "html/b2.html").exists());
        // Each of the four navigation icons is written 40 pixels wide.
        for (String icon : new String[] { "prev", "next", "home", "thumb" })
            assertEquals(40, ImageIO.read(new File(out, "icons/" + icon + ".gif")).getWidth());

        // A front page that cannot be written fails, and the progress window goes away.
        new File(out, "index.html").delete();
        // A directory where index.html should be makes writing the front page fail.
        new File(out, "index.html").mkdir();
        onEdt(() -> {
            GenerateHTML.generateGUI(PhotoPage.curPMD.album, out.getPath(), false, true);
            return null;
        });
        waitFor("error", () -> !find(AbstractButton.class, "OK").isEmpty());
        click("OK");
        assertEquals("HTML generation failed", PhotoPage.statusBarText.getText());
        assertTrue(find(JFrame.class, null).stream()
            .noneMatch(f -> f.getTitle().equals("HTML Generation")));
    }

    @Test
    public void packedAlbumHoldsMetadataPagesIconsAndImages() throws Exception {
        // Pack first shows a notice with Continue, then a file chooser for the packed file.
        openDialog(PhotoPage.miToolsPack, "Continue");
        click("Continue");
        waitFor("file chooser", () -> !find(JFileChooser.class, null).isEmpty());
        onEdt(() -> {
            JFileChooser chooser = find(JFileChooser.class, null).get(0);
            // The name garden becomes garden.pwa, the extension being added by the tool.
            chooser.setSelectedFile(new File(albumDir, "garden"));
            chooser.approveSelection();
            return null;
        });
        waitForStatus("Album generation complete");
        File pwa = new File(albumDir, "garden.pwa");
        try (ZipFile zip = new ZipFile(pwa)) {
            // metadata.ppg starts with a fixed header line, then holds the album name without its
            // space and the title line.
            assertEquals("PhotoPage Packed Album Metadata\nSummerTrip\nSummer Trip (June 2026)\n",
                new String(zip.getInputStream(zip.getEntry("metadata.ppg")).readAllBytes()));
            for (String entry : new String[] { "album.pmd", "icons/prev.gif", "icons/thumb.gif",
                    "index.html", "html/b1.html", "html/h_b1.html", "html/s2_thumb.html",
                    "img/b1.jpg", "thumb/b1.jpg", "img/t3.jpg" })
                assertTrue(entry, zip.getEntry(entry) != null);
            // b2's page and the raw copies are left out of the pack.
            assertTrue(zip.getEntry("html/b2.html") == null);
            assertTrue(zip.getEntry("raw/b1.jpg") == null);
        }
    }
}
