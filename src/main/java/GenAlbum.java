import com.quiotix.html.parser.HtmlCollector;
import com.quiotix.html.parser.HtmlDocument;
import com.quiotix.html.parser.HtmlParser;
import com.quiotix.html.parser.ParseException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

//
// Command-line driver for Java equivalent of genalbum Perl script
//
//
public class GenAlbum {
    /**
     * The name ends with a separator, so paths built from it end in a separator too: with rootDir
     * "out" this gives "out/html/".
     */
    static final String htmlDirName = "html" + File.separator;
    static final String frontpageFname = "index.html";

    /*
     * main routine
     */
    public static void main(String args[]) {

	File targDir = null;

	String pmdFile = null;
	String rootDir = ".";

	// Parameter processing
	if (args.length < 1 || args.length > 2) {
	    System.err.println("Usage: GenAlbum <pmdfile> [<output rootdir>]");
	    System.exit(1);
	}
	pmdFile = args[0];
	if (args.length == 2) {
	    rootDir = args[1];
	}

	// Verify that pmd file actually exists
	System.out.println("Loading PMD file " + pmdFile + "..."); 
	try {
	    File f = new File(pmdFile);
	    // Any failure in this check, not only a missing file, gives the same message and exit code
	    // 1.
	    if (f.exists() == false) throw new Exception();
	} catch (Exception e) {
	    System.err.println("Error: unable to access specified .pmd file " +
		    pmdFile);
	    System.exit(1);
	}

	// Parse the specified pmd file
	HtmlDocument doc = null;
	try {
	    doc = parseDoc(pmdFile);
	} catch (FileNotFoundException e) {
	    System.err.println("Error: unable to open requested .pmd file " + 
		    pmdFile);
	    System.exit(1);
	} catch (ParseException e) {
	    System.err.println("Error: parse exception on file " + pmdFile);
	    e.printStackTrace();
	    System.exit(1);
	} 

	// try creating root directory ...
	targDir = new File(rootDir + File.separator + htmlDirName);
	// mkdir creates only the last level, so rootDir must already exist or the run stops here.
	if (!(targDir.exists() && targDir.isDirectory())) {
	    if (!targDir.mkdir()) {
		System.err.println("Error: unable to create output directory " +
			targDir.toString());
		System.exit(1);
	    }
	}

	// Build the album from the parsed document
	System.out.println("Parsing PMD file " + pmdFile + "...");
	Album album = new Album(doc); 

	// Call Album.genFrontPage
	System.out.println("Generating album front page...");
	try {
	    // The front page sits in rootDir itself, while every other page goes under html/. The
	    // private flag is always true from the command line.
	    album.genFrontPage(rootDir + File.separator + GenAlbum.frontpageFname, true);
	} catch (FileNotFoundException e) {
	    System.err.println("Error: unable to create front page" + rootDir +
		    File.separator + GenAlbum.frontpageFname + ".");
	    System.exit(1);
	}

	// Call Album.genImagePages
	System.out.print("Generating per-image pages: ");
	// The count given is the total page count less one and less two per section. The GUI path
	// passes the full count.
	Album.initProgress(
	    album.getPageCount(true) - 1 - 2*album.sectionList.size());
	try {
	    album.genImagePages(rootDir + File.separator + htmlDirName, frontpageFname, true, true);
	} catch (FileNotFoundException e) {
	    System.err.println(
		"Error: unable to create HTML pages in requested directory " +
		rootDir + File.separator + htmlDirName + ".");
	    System.exit(1);
	}
	// Progress is closed before the thumbnail pages are written, so those pages are outside the
	// count.
	Album.doneProgress();
	System.out.println();
	// Call Album.genContactPages
	System.out.println("Generating thumbnail pages...");
	try {
	    album.genContactPages(rootDir + File.separator + htmlDirName, frontpageFname, true);
	} catch (FileNotFoundException e) {
	    System.err.println(
		"Error: unable to create HTML pages in requested directory " +
		rootDir + File.separator + htmlDirName + ".");
	    System.exit(1);
	}

	System.out.println("Done.");
    }

    /**
     * Parses the whole file into a document tree and runs an HtmlCollector over it before
     * returning. Errors from opening or parsing reach the caller.
     */
    static HtmlDocument parseDoc(String pmdFile)
	throws FileNotFoundException, ParseException {
	HtmlDocument doc = null;
	InputStream in = new FileInputStream(pmdFile);
	try {
	    HtmlParser p = new HtmlParser(in);
	    doc = p.HtmlDocument();
	    // Look at it ...
	    HtmlCollector htmlc = new HtmlCollector();
	    doc.accept(htmlc);
	} finally {
	    // The file is closed whether or not it parsed. A failure on close is ignored, because the
	    // document is already built or the parse error is on its way.
	    try { in.close(); } catch (Exception e) {} 
	}
	return doc;
    }
}
