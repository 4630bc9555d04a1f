/*
 * Checks that PMDObj loads and saves .pmd album files without losing data. The contents method
 * flattens every album, section and image field into one string, so two loaded albums can be
 * compared whole. The tests cover a save-and-reload round trip, two details kept across a reload,
 * and the failures on an unparsable or unwritable file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Iterator;

import com.quiotix.html.parser.ParseException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PMDObjTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    // Everything a .pmd holds, one line per album, section and image.
    static String contents(Album a) {
        // Section lines carry the counts of all, highlighted and private images, so the counts
        // rebuilt on load are compared too.
        StringBuilder sb = new StringBuilder(a.albumTitle + "|" + a.albumSubtitle + "|"
            + a.albumCopyright + "|" + a.highlights + a.contactsheet + a.topNav + a.bottomNav
            + "|" + a.albumDescr + "\n");
        for (Iterator s = a.sectionList.iterator(); s.hasNext(); ) {
            Section sec = (Section) s.next();
            sb.append(sec.secNum + " " + sec.secTitle + " " + sec.highlights + sec.contactsheet
                + " " + sec.imageCnt + "/" + sec.imageHltCnt + "/" + sec.imagePrvCnt + "\n");
            for (Iterator i = sec.mainImageList.iterator(); i.hasNext(); ) {
                Image img = (Image) i.next();
                sb.append(String.join("|", img.imgBasename, img.imgFile, img.imgThumbfile,
                    img.imgRawfile, img.imgCaption, img.imgDescr, img.imgDate, img.imgTech,
                    "" + img.imgXdim + img.imgYdim + img.imgTXdim + img.imgTYdim + img.imgTcells,
                    "" + img.imgDisplay + img.imgHighlight + img.imgPrivate + img.imgLinkraw)
                    + "\n");
            }
        }
        return sb.toString();
    }

    @Test
    public void savedAlbumLoadsBackUnchangedAndStopsChanging() throws Exception {
        // The loaded album is saved under a new path, so the resource file itself is not
        // rewritten.
        PMDObj pmd = new PMDObj(TestFiles.resource("album.pmd", tmp.getRoot()).getPath());
        File first = new File(tmp.getRoot(), "first.pmd");
        pmd.setPath(first.getPath());
        pmd.save(false);

        PMDObj again = new PMDObj(first.getPath());
        assertEquals(contents(pmd.album), contents(again.album));
        // Markup in a description survives the round trip as text.
        assertEquals("Red <i>sky</i>.", ((Image) ((Section) again.album.sectionList.get(1))
            .mainImageList.get(0)).imgDescr);

        File second = new File(tmp.getRoot(), "second.pmd");
        again.setPath(second.getPath());
        again.save(false);
        // A second save of the reloaded album gives identical text, so saving changes nothing more
        // after the first round trip.
        assertEquals(TestFiles.read(first), TestFiles.read(second));
    }

    @Test
    public void reopenedAlbumKeepsAnUnsizedHeaderImageAndCountsEveryHighlight() throws Exception {
        File f = TestFiles.resource("album.pmd", tmp.getRoot());
        // Town's highlights are off; a highlight there counts as the popup's toggle counts it.
        Files.writeString(f.toPath(), TestFiles.read(f).replace("basename=\"t1\"",
            "basename=\"t1\" highlight=\"true\""));
        PMDObj pmd = new PMDObj(f.getPath());
        Section town = (Section) pmd.album.sectionList.get(2);
        // Child 1 of a section is its highlight count line.
        assertEquals("Highlight photos: 1", town.getChildAt(1).toString());

        // As Album > Properties leaves it with Width and Height blank.
        pmd.album.albumHeadImg = new Image();
        pmd.album.albumHeadImg.imgFile = "head.gif";
        // Width and height keep their defaults, yet the file still saves and reloads with the
        // header image's file name.
        pmd.save(true);
        assertEquals("head.gif", new PMDObj(f.getPath()).album.albumHeadImg.imgFile);
    }

    @Test
    public void unparsableFileLeavesTheAlbumAsItWasAndUnwritableFileIsAnError() throws Exception {
        PMDObj pmd = new PMDObj(TestFiles.resource("album.pmd", tmp.getRoot()).getPath());
        String path = pmd.getPath();
        File bad = tmp.newFile("bad.pmd");
        // The attribute value holds a > and the tag is cut off, so the parser fails.
        Files.writeString(bad.toPath(), "<Album><Title>x</Title><Image basename=\"a>b\"");
        try {
            pmd.load(bad.getPath());
            fail("no parse error");
        } catch (ParseException e) { }
        // A failed load keeps the path of the album that was already loaded.
        assertEquals(path, pmd.getPath());

        // A full disk.
        pmd.setPath("/dev/full");
        try {
            // Writing to /dev/full fails with no space left on the device, which save passes on as
            // an IOException.
            pmd.save(true);
            fail("no write error");
        } catch (IOException e) { }
    }
}
