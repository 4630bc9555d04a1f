/*
 * Runs the GenAlbum tool on a sample album file made by TestFiles.album and reads back what it
 * writes: index.html at the output root, plus one page per shown photo, per highlight and per
 * contact sheet under html. The second test gives it bad arguments and bad files, and each case
 * ends with exit status 1 and a message in the error text.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class GenAlbumTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesFrontPageImagePagesHighlightsAndContactSheets() throws Exception {
        File pmd = TestFiles.album(tmp.getRoot());
        File out = tmp.newFolder("out");
        String[] r = TestFiles.run("GenAlbum", pmd.getPath(), out.getPath());
        assertEquals(r[2], "0", r[0]);

        String index = TestFiles.read(new File(out, "index.html"));
        assertTrue(index.contains("<title>Summer Trip</title>"));
        assertTrue(index.contains("A week by the <b>sea</b>.<p>Second paragraph."));
        // The loose image gets a section of its own, numbered first.
        assertTrue(index.contains("<h4>Pictures</h4>"));
        // The loose-photo section is numbered first, so Beach is s2. Its highlight slideshow
        // starts at h_b1, and its highlight contact sheet is s2_h_thumb.
        assertTrue(index.contains("Highlights (1 image): choose <a href=\"html/h_b1.html\">"
            + "[slideshow]</a> or <a href=\"html/s2_h_thumb.html\">[thumbnails]</a>"));
        // Beach holds three photos but counts two, because its hidden photo b3 is left out.
        assertTrue(index.contains("All photos (2 images): choose <a href=\"html/b1.html\">"));
        assertTrue(index.contains("<h4><a href=\"html/t1.html\">Town (3 images)</a></h4>"));

        File html = new File(out, "html");
        for (String page : new String[] { "loose", "b1", "b2", "h_b1", "t1", "t2", "t3",
                "s1_thumb", "s1_h_thumb", "s2_thumb", "s2_h_thumb", "s3_thumb", "s3_h_thumb" })
            assertTrue(page, new File(html, page + ".html").exists());
        // Hidden photos get no page; the private one is shown from the command line.
        assertFalse(new File(html, "b3.html").exists());
        // Thirteen files means nothing beyond the pages listed above is written to html.
        assertEquals(13, html.list().length);

        String b1 = TestFiles.read(new File(html, "b1.html"));
        // b1 is Beach's first shown photo, so it links forward to b2 and has no back link; b2, the
        // last one, has no Next link.
        assertTrue(b1.contains("<a href=\"b2.html\">Next Image</a>"));
        assertFalse(b1.contains("Previous Image"));
        assertTrue(b1.contains("src=\"../img/b1.jpg\" width=\"80\" height=\"60\""));
        assertTrue(b1.contains("<a href=\"../raw/b1.jpg\">Raw (large) image</a>"));
        assertTrue(b1.contains("(c) Me"));
        assertTrue(b1.contains("Red <i>sky</i>."));
        // Description text is written as stored, so the > sign is not turned into an entity.
        assertTrue(b1.contains("<p>Sunset > noon"));
        assertFalse(TestFiles.read(new File(html, "b2.html")).contains("Next Image"));
        assertFalse(TestFiles.read(new File(html, "t2.html")).contains("Raw (large) image"));
        String h = TestFiles.read(new File(html, "h_b1.html"));
        assertTrue(h.contains("<a href=\"s2_h_thumb.html\">Thumbnails</a>"));
        assertTrue(h.contains("1 of 1"));
        String sheet = TestFiles.read(new File(html, "s2_h_thumb.html"));
        // The highlight sheet links each thumbnail to its highlight page rather than the ordinary
        // photo page, and it lists only highlighted photos, so b2 is absent.
        assertTrue(sheet.contains("<a href=\"h_b1.html\"><img border=\"0\" src=\"../thumb/b1.jpg\""));
        assertFalse(sheet.contains("b2.html"));
        assertTrue(sheet.contains("<a href=\"../index.html\">Back to Album page</a>"));

        // A section with nothing to show links to no page.
        Files.writeString(pmd.toPath(), TestFiles.read(pmd).replace("<Image basename=\"t",
            "<Image display=\"false\" basename=\"t"));
        // The replace marks every image whose basename starts with t, which is all three Town
        // photos, as not displayed. The second run writes over the same output directory.
        TestFiles.run("GenAlbum", pmd.getPath(), out.getPath());
        assertTrue(TestFiles.read(new File(out, "index.html")).contains("<h4>Town (0 images)</h4>"));
    }

    @Test
    public void reportsUsageMissingFileParseErrorAndUncreatableOutput() throws Exception {
        String[] r = TestFiles.run("GenAlbum");
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("Usage: GenAlbum <pmdfile> [<output rootdir>]"));

        r = TestFiles.run("GenAlbum", new File(tmp.getRoot(), "none.pmd").getPath());
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("unable to access specified .pmd file"));

        File bad = tmp.newFile("bad.pmd");
        // The Image tag is cut off before its end, which the parser rejects.
        Files.writeString(bad.toPath(), "<Album><Title>x</Title><Image basename=\"a\"");
        r = TestFiles.run("GenAlbum", bad.getPath(), tmp.getRoot().getPath());
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("Error: parse exception on file " + bad.getPath()));

        File pmd = TestFiles.album(tmp.getRoot());
        // The directory no does not exist under the temporary root, and the tool does not create
        // it, so making the output directory fails.
        r = TestFiles.run("GenAlbum", pmd.getPath(), new File(tmp.getRoot(), "no/such").getPath());
        assertEquals("1", r[0]);
        assertTrue(r[2].contains("unable to create output directory"));
    }
}
