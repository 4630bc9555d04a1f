import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The real window on the sample album, with ImageMagick set in the preferences as README says.
 */
public class PhotoPageTest {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static File albumDir;

    @BeforeClass
    public static void openAlbum() throws Exception {
        File home = tmp.newFolder("home");
        Files.writeString(new File(home, ".photopage").toPath(), "Version: 1.1\n"
            + "ConvertPath: /usr/bin/convert\nMogrifyPath: /usr/bin/mogrify\nGeomCmd: -geometry\n");
        System.setProperty("user.home", home.getPath());
        albumDir = tmp.newFolder("album");
        PhotoPage.main(new String[] { TestFiles.album(albumDir).getPath() });
    }

    static <T> T onEdt(Callable<T> c) throws Exception {
        FutureTask<T> task = new FutureTask<T>(c);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    static void waitFor(String what, Callable<Boolean> c) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!onEdt(c)) {
            if (System.currentTimeMillis() > end)
                fail("timed out waiting for " + what);
            Thread.sleep(50);
        }
    }

    static void waitForStatus(String status) throws Exception {
        waitFor(status, () -> PhotoPage.statusBarText.getText().equals(status));
    }

    // Showing components of type c in every window, with their text when they are buttons.
    static <T extends Component> List<T> find(Class<T> c, String text) {
        List<T> found = new ArrayList<T>();
        for (Window w : Window.getWindows())
            find(w, c, text, found);
        return found;
    }

    static <T extends Component> void find(Component comp, Class<T> c, String text, List<T> found) {
        if (c.isInstance(comp) && comp.isShowing() && (text == null
                || (comp instanceof AbstractButton && text.equals(((AbstractButton) comp).getText()))))
            found.add(c.cast(comp));
        if (comp instanceof Container)
            for (Component child : ((Container) comp).getComponents())
                find(child, c, text, found);
    }

    static Section section(int n) {
        return (Section) PhotoPage.curPMD.album.sectionList.get(n);
    }

    static void select(Object... path) throws Exception {
        onEdt(() -> { TreeMgr.albumTree.setSelectionPath(new TreePath(path)); return null; });
    }

    // Selects the section in the tree and waits for its photo grid.
    static void showSection(Section sec) throws Exception {
        select(PhotoPage.curPMD.album, sec);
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
        assertEquals("Total photos: 3", TreeMgr.albumTreeModel.getChild(beach, 0).toString());
        assertEquals("Highlight photos: 1", TreeMgr.albumTreeModel.getChild(beach, 1).toString());
        assertEquals("Private photos: 1", TreeMgr.albumTreeModel.getChild(beach, 2).toString());

        showSection(beach);
        for (Object img : beach.mainImageList)
            assertTrue(onEdt(() -> ((Image) img).uiCell.isShowing()));

        select(album);
        assertSame(PanelMgr.albumPanel, onEdt(() -> PhotoPage.splitPane.getRightComponent()));
        assertFalse(PhotoPage.mPhotos.isEnabled());
    }

    @Test
    public void sectionIsRenamedInPlaceAndEditedFromItsPopupMenu() throws Exception {
        Section town = section(2);
        TreePath path = new TreePath(new Object[] { PhotoPage.curPMD.album, town });
        onEdt(() -> {
            TreeMgr.albumTree.startEditingAtPath(path);
            List<JTextField> editor = new ArrayList<JTextField>();
            find(TreeMgr.albumTree, JTextField.class, null, editor);
            editor.get(0).setText("Old Town");
            return TreeMgr.albumTree.stopEditing();
        });
        assertEquals("Old Town", town.secTitle);
        assertTrue(PhotoPage.curPMD.modified);

        onEdt(() -> {
            Rectangle r = TreeMgr.albumTree.getPathBounds(path);
            TreeMgr.albumTree.dispatchEvent(new MouseEvent(TreeMgr.albumTree,
                MouseEvent.MOUSE_PRESSED, 0, InputEvent.BUTTON3_DOWN_MASK, r.x + 5, r.y + 5, 1,
                true, MouseEvent.BUTTON3));
            return null;
        });
        List<AbstractButton> item = onEdt(() -> find(AbstractButton.class, "Properties..."));
        assertEquals(1, item.size());
        SwingUtilities.invokeLater(() -> item.get(0).doClick());
        waitFor("section dialog", () -> !find(JDialog.class, null).isEmpty());
        onEdt(() -> {
            assertEquals("Section Properties", find(JDialog.class, null).get(0).getTitle());
            find(AbstractButton.class, "Highlights").get(0).doClick();
            find(AbstractButton.class, "Ok").get(0).doClick();
            return null;
        });
        assertTrue(town.highlights);
        assertTrue(find(JDialog.class, null).isEmpty());
    }

    @Test
    public void rotatingAPhotoTurnsItsFilesWithMogrify() throws Exception {
        Section beach = section(1);
        showSection(beach);
        Image b1 = (Image) beach.mainImageList.get(0);
        onEdt(() -> {
            beach.displayer.selMgr.clearSelection();
            beach.displayer.selMgr.addToSelection(b1);
            beach.displayer.selMgr.rotate(beach.displayer, 90);
            return null;
        });
        waitForStatus("1 image rotated successfully");
        assertEquals(60, b1.imgXdim);
        assertEquals(80, b1.imgYdim);
        for (String f : new String[] { "img/b1.jpg", "thumb/b1.jpg", "raw/b1.jpg" }) {
            java.awt.image.BufferedImage turned = ImageIO.read(new File(albumDir, f));
            assertTrue(f, turned.getHeight() > turned.getWidth());
        }
    }

    @Test
    public void importCopiesProcessesAndDatesPhotosInANewSection() throws Exception {
        File photo = TestFiles.resource("exif.jpg", tmp.newFolder("camera"));
        PhotoImporter imp = new PhotoImporter(PhotoPage.curPMD);
        SwingUtilities.invokeLater(() -> imp.doImport());
        waitFor("import dialog", () -> imp.iDialog != null && imp.iDialog.isShowing());
        onEdt(() -> {
            imp.fileListModel.addElement(imp.new PhotoPath(photo, 0, null));
            imp.timeField.setText("2");
            return null;
        });
        SwingUtilities.invokeLater(() -> imp.importClicked());
        waitForStatus("1 photos imported successfully");

        Section sec = (Section) PhotoPage.curPMD.album.sectionList.getLast();
        assertEquals("Imported Photos", sec.secTitle);
        assertSame(sec, onEdt(() -> TreeMgr.albumTree.getSelectionPath().getLastPathComponent()));
        Image img = (Image) sec.mainImageList.get(0);
        assertEquals("raw/exif.jpg", img.imgRawfile);
        assertEquals(new java.text.SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aa").format(
            new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss").parse("2002:06:15 15:45:00")),
            img.imgDate);
        assertEquals("Canon PowerShot S40, 1/125 sec. at f/5.6, ISO 100, flash", img.imgTech);
        for (String f : new String[] { img.imgRawfile, img.imgFile, img.imgThumbfile })
            assertTrue(f, new File(albumDir, f).exists());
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
        assertFalse(new File(out, "html/b2.html").exists());
        for (String icon : new String[] { "prev", "next", "home", "thumb" })
            assertEquals(40, ImageIO.read(new File(out, "icons/" + icon + ".gif")).getWidth());
    }

    @Test
    public void packedAlbumHoldsMetadataPagesIconsAndImages() throws Exception {
        File pwa = new File(tmp.getRoot(), "web.pwa");
        // As packAlbumDialog passes them: the web album title, then the directory.
        onEdt(() -> {
            GenerateHTML.packAlbum(PhotoPage.curPMD, pwa.getPath(), "Web Title", "webdir",
                false, false, false);
            return null;
        });
        waitForStatus("Album generation complete");
        try (ZipFile zip = new ZipFile(pwa)) {
            assertEquals("PhotoPage Packed Album Metadata\nwebdir\nWeb Title\n",
                new String(zip.getInputStream(zip.getEntry("metadata.ppg")).readAllBytes()));
            for (String entry : new String[] { "album.pmd", "icons/prev.gif", "icons/thumb.gif",
                    "index.html", "html/b1.html", "html/h_b1.html", "html/s2_thumb.html",
                    "img/b1.jpg", "thumb/b1.jpg", "img/t3.jpg" })
                assertTrue(entry, zip.getEntry(entry) != null);
            assertTrue(zip.getEntry("html/b2.html") == null);
            assertTrue(zip.getEntry("raw/b1.jpg") == null);
        }
    }
}
