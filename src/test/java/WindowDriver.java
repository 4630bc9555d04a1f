import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/**
 * Drives the real PhotoPage window from a test: opening it on the sample album before the test
 * class runs, reading it on the event thread, waiting for it and finding what it shows.
 */
public class WindowDriver {
    @ClassRule public static TemporaryFolder tmp = new TemporaryFolder();
    static File albumDir;

    @BeforeClass
    public static void openAlbum() throws Exception {
        albumDir = start(tmp.getRoot());
    }

    // Starts PhotoPage on the sample album, with ImageMagick set in ~/.photopage as README says.
    static File start(File root) throws Exception {
        File home = new File(root, "home");
        home.mkdirs();
        Files.writeString(new File(home, ".photopage").toPath(), "Version: 1.1\n"
            + "ConvertPath: /usr/bin/convert\nMogrifyPath: /usr/bin/mogrify\nGeomCmd: -geometry\n");
        System.setProperty("user.home", home.getPath());
        // A space and a dot in the folder's name, which ImageMagick runs and saved names must bear.
        File albumDir = new File(root, "my album.2024");
        albumDir.mkdirs();
        PhotoPage.main(new String[] { TestFiles.album(albumDir).getPath() });
        return albumDir;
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
                fail("timed out waiting for " + what + "; status: "
                    + PhotoPage.statusBarText.getText());
            Thread.sleep(50);
        }
    }

    static void waitForStatus(String status) throws Exception {
        waitFor(status, () -> PhotoPage.statusBarText.getText().equals(status));
    }

    // Starts a menu item or button that opens a modal dialog, and waits for a button of it.
    static void openDialog(AbstractButton opener, String buttonInDialog) throws Exception {
        SwingUtilities.invokeLater(() -> opener.doClick());
        waitFor(buttonInDialog, () -> !find(AbstractButton.class, buttonInDialog).isEmpty());
    }

    static void click(String button) throws Exception {
        onEdt(() -> { find(AbstractButton.class, button).get(0).doClick(); return null; });
    }

    // Showing components of type c in every window; buttons only with the given text.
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
}
