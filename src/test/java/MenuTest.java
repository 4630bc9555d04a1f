/*
 * Drives the real PhotoPage window through its File, Album and Help menus, the album panel's links
 * and the preferences dialog, using WindowDriver's onEdt, find, openDialog, click and waitFor.
 * Each test then reads the result back from PhotoPage's static fields, the album objects, the tree
 * model and the files written to the album directory.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The File, Album and Help menus and the album panel, in the real window. The File menu test
 * ends on a new album, so the tests run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends WindowDriver {
    // Answers the open file chooser with a file of the album directory.
    static void choose(String name) throws Exception {
        // Setting the file and approving it closes the chooser as if the user had picked that
        // name.
        onEdt(() -> {
            PhotoPage.fileChooser.setSelectedFile(new File(albumDir, name));
            PhotoPage.fileChooser.approveSelection();
            return null;
        });
    }

    static void typeInto(String oldText, String newText) throws Exception {
        onEdt(() -> {
            // Every text field holding exactly oldText is changed, so an empty oldText fills every
            // blank field at once.
            for (JTextField f : find(JTextField.class, null))
                if (f.getText().equals(oldText))
                    f.setText(newText);
            return null;
        });
    }

    @Test
    public void fileMenuSavesAsAndAsksBeforeDroppingChanges() throws Exception {
        File copy = new File(albumDir, "copy.pmd");
        openDialog(PhotoPage.miFileSaveAs, "Save");
        // The name is given without an extension, yet the album is saved as copy.pmd, which the
        // status line and the title then show.
        choose("copy");
        waitForStatus("Saved " + copy.getPath());
        assertTrue(TestFiles.read(copy).contains("<SectionTitle>Beach</SectionTitle>"));
        assertEquals("PhotoPage - copy.pmd", PhotoPage.mainFrame.getTitle());
        assertFalse(PhotoPage.curPMD.modified);

        // The new section makes the album modified again, so the later Close asks about saving.
        onEdt(() -> { PhotoPage.miAlbumNewSec.doClick(); return null; });
        assertEquals("New Section", PhotoPage.curPMD.album.sectionList.getLast().toString());
        assertTrue(PhotoPage.curPMD.modified);
        assertTrue(PhotoPage.miFileSave.isEnabled());

        saveAsAlbumRefusingOverwrite();
        assertEquals(copy.getPath(), PhotoPage.curPMD.getPath());

        // Cancel on the save question keeps the album open. No then drops the unsaved section,
        // closes the album and swaps the tree for the empty pane.
        openDialog(PhotoPage.miFileClose, "Cancel");
        click("Cancel");
        waitFor("close cancelled", () -> find(JLabel.class, null).stream()
            .noneMatch(l -> String.valueOf(l.getText()).startsWith("Do you want to save")));
        assertTrue(PhotoPage.curPMD != null);
        openDialog(PhotoPage.miFileClose, "No");
        click("No");
        waitFor("album closed", () -> PhotoPage.curPMD == null);
        assertEquals("PhotoPage - no album", PhotoPage.mainFrame.getTitle());
        assertSame(PhotoPage.emptyTreeScrollPane, PhotoPage.splitPane.getLeftComponent());

        openDialog(PhotoPage.miFileOpen, "Open");
        choose("copy.pmd");
        waitForStatus("Loaded " + copy.getPath());
        // There are three sections, not four: copy.pmd was saved before New Section was added, and
        // No discarded that change.
        assertEquals(3, PhotoPage.curPMD.album.getChildCount());
        assertSame(PhotoPage.curPMD.album, TreeMgr.albumTreeModel.getRoot());

        // The reopened album is unmodified, so New replaces it without asking; otherwise doClick
        // inside onEdt would be held by a question.
        onEdt(() -> { PhotoPage.miFileNew.doClick(); return null; });
        assertEquals("Untitled album", TreeMgr.albumTreeModel.getRoot().toString());
        onEdt(() -> { PhotoPage.miAlbumNewSec.doClick(); return null; });
        // The new album has never been saved, so refusing the overwrite leaves it without a name.
        saveAsAlbumRefusingOverwrite();
        assertFalse(PhotoPage.curPMD.hasName());
    }

    // Save As onto the existing album.pmd, answering No when asked to overwrite it.
    static void saveAsAlbumRefusingOverwrite() throws Exception {
        openDialog(PhotoPage.miFileSaveAs, "Save");
        choose("album");
        waitFor("overwrite question", () -> !find(JLabel.class, null).stream()
            .filter(l -> "File exists. Overwrite?".equals(l.getText())).findAny().isEmpty());
        click("No");
        // The test waits both for the question to go and for the status line, so no state is read
        // before the refusal has been handled.
        waitFor("save cancelled", () -> find(JLabel.class, null).stream()
            .noneMatch(l -> "File exists. Overwrite?".equals(l.getText()))
            && PhotoPage.statusBarText.getText().equals("Save cancelled"));
    }

    @Test
    public void albumPropertiesAndPanelLinksEditTheAlbum() throws Exception {
        Album album = PhotoPage.curPMD.album;
        openDialog(PhotoPage.miAlbumProps, "Ok");
        // A header image size that is not a number is refused before anything changes.
        typeInto("", "x");
        openDialog(find(javax.swing.AbstractButton.class, "Ok").get(0), "OK");
        click("OK");
        // Nothing was applied: urlBase and albumHeadImg are still null.
        assertTrue(album.urlBase == null && album.albumHeadImg == null);
        typeInto("x", "");
        // Each click toggles a check box. With the recursive box set, Ok gives every section the
        // album's contact sheet setting, which is off.
        click("Top");
        click("Thumbnails");
        click("Apply settings recursively to all sections");
        click("Ok");
        assertTrue(album.topNav && !album.bottomNav && !album.contactsheet);
        for (Iterator i = album.sectionList.iterator(); i.hasNext(); )
            assertFalse(((Section) i.next()).contactsheet);
        assertTrue(PhotoPage.curPMD.modified);

        link("#PPtitle");
        typeInto("Summer Trip", "Autumn");
        click("OK");
        waitFor("new title", () -> "Autumn".equals(album.albumTitle));
        // The tree root shows the album title, so the rename appears there too.
        assertEquals("Autumn", TreeMgr.albumTreeModel.getRoot().toString());

        link("#PPimg");
        typeInto("", "img/b1.jpg");
        click("Ok");
        waitFor("header image", () -> album.albumHeadImg != null);
        // The size is read from img/b1.jpg, which is 80 by 60.
        assertEquals(80, album.albumHeadImg.imgXdim);
        assertEquals(60, album.albumHeadImg.imgYdim);

        link("#PPdescr");
        click("Raw");
        onEdt(() -> {
            // The leading space and the trailing newline are trimmed before the text is stored, as
            // the next assertions show.
            find(DescriptionEditor.class, null).get(0).editorPane.setText(" Plain <b>words</b>\n");
            return null;
        });
        click("Ok");
        assertEquals("Plain <b>words</b>", album.albumDescr);
        assertTrue(PanelMgr.albumEditor.getText().contains("words"));
    }

    // Follows a link of the album panel, which opens a dialog.
    static void link(String href) throws Exception {
        // This is posted with invokeLater rather than onEdt, so the test thread can go on waiting
        // while the opened dialog is up.
        SwingUtilities.invokeLater(() -> PanelMgr.albumEditor.fireHyperlinkUpdate(
            new HyperlinkEvent(PanelMgr.albumEditor, HyperlinkEvent.EventType.ACTIVATED, null, href)));
        waitFor(href, () -> !find(JTextField.class, null).isEmpty()
            || !find(DescriptionEditor.class, null).isEmpty());
    }

    @Test
    public void preferencesAreCheckedOnSaveAndWrittenToTheHomeFile() throws Exception {
        openDialog(PhotoPage.miFilePrefs, "Save preferences");
        // There are four tabs: index 1 holds the web index file and index 3 the convert path.
        JTabbedPane tabs = onEdt(() -> find(JTabbedPane.class, null).get(0));
        assertEquals(4, tabs.getTabCount());
        onEdt(() -> { tabs.setSelectedIndex(1); return null; });
        typeInto("index.html", "home.html");
        onEdt(() -> { tabs.setSelectedIndex(3); return null; });
        typeInto("/usr/bin/convert", "");
        // invokeLater leaves the test free to wait for the error dialog that the refused save
        // opens.
        SwingUtilities.invokeLater(() -> find(javax.swing.AbstractButton.class, "Save preferences")
            .get(0).doClick());
        waitFor("error", () -> !find(javax.swing.AbstractButton.class, "OK").isEmpty());
        click("OK");
        File prefsFile = new File(System.getProperty("user.home"), ".photopage");
        // A refused save writes nothing, so the home.html change is not in the file.
        assertFalse(TestFiles.read(prefsFile).contains("WebIndexFile"));

        typeInto("", "/usr/bin/convert");
        click("Save preferences");
        String saved = TestFiles.read(prefsFile);
        assertTrue(saved.contains("WebIndexFile: home.html"));
        assertTrue(saved.contains("ConvertPath: /usr/bin/convert"));
        // A fresh Prefs reads the file back, and geom keeps its -geometry value.
        Prefs loaded = new Prefs();
        loaded.load();
        assertEquals("home.html", loaded.webIndexFile);
        assertEquals("-geometry", loaded.geom);

        // A file that does not parse is warned about and leaves the defaults.
        java.nio.file.Files.writeString(prefsFile.toPath(), "Version: 1.x\n");
        // load shows a warning dialog here, so it runs later on the event thread while the test
        // waits for its OK button.
        SwingUtilities.invokeLater(() -> new Prefs().load());
        waitFor("warning", () -> !find(javax.swing.AbstractButton.class, "OK").isEmpty());
        click("OK");
    }

    @Test
    public void helpAboutShowsTheVersion() throws Exception {
        openDialog(PhotoPage.miHelpAbout, "Ok");
        assertTrue(find(JLabel.class, null).stream()
            .anyMatch(l -> "Version 0.3a".equals(l.getText())));
        click("Ok");
    }
}
