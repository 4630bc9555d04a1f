/*
 * Runs the Exif and NavIcons tools through TestFiles.run and checks what they print. In the
 * result, r[0] is the exit status, r[1] the output and r[2] the error text.
 */
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CommandLineToolsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void exifPrintsSizeShiftedDateAndTechnicalData() throws Exception {
        // A big-endian EXIF block: taken 2002:06:15 13:45:00, ISO 100, flash fired.
        File jpg = TestFiles.resource("exif.jpg", tmp.getRoot());
        // The -3 argument moves the taken time back three hours, so 13:45:00 is printed as
        // 10:45:00 in the local 12-hour format.
        String[] r = TestFiles.run("Exif", jpg.getPath(), "-3");
        assertEquals(r[2], "0", r[0]);
        assertEquals("Image dims: 64x48\n"
            + "Date: " + new java.text.SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aa")
                .format(new java.text.SimpleDateFormat("yyyy:MM:dd HH:mm:ss")
                    .parse("2002:06:15 10:45:00")) + "\n"
            + "Tech: Canon PowerShot S40, 1/125 sec. at f/5.6, ISO 100, flash\n", r[1]);
    }

    @Test
    public void navIconsPrintsSignedDecimalBytesEightToALine() throws Exception {
        File f = tmp.newFile("bytes");
        Files.write(f.toPath(), new byte[] { 71, 73, 70, -1, 0, 127, -128, 10, 44 });
        String[] r = TestFiles.run("NavIcons", f.getPath());
        // Nine bytes give one line of eight, each byte followed by a comma and a space, and then a
        // second line holding only 44.
        assertEquals("71, 73, 70, -1, 0, 127, -128, 10, \n44, ", r[1]);
    }
}
