import com.quiotix.html.parser.HtmlDocument;
import com.quiotix.html.parser.HtmlFormatter;
import com.quiotix.html.parser.HtmlVisitor;

import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;
import java.util.zip.ZipOutputStream;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public
class Album extends HtmlVisitor implements MutableTreeNode {
    //
    // Data values parsed from the album PMD.
    //
    String albumTitle = null;
    String albumSubtitle = null;
    Image  albumHeadImg = null;
    String albumDescr = null;
    String albumCopyright = null;
    boolean highlights = true;
    boolean contactsheet = true;
    boolean topNav = true;
    boolean bottomNav = true;
    String urlBase = null;
    int    imageCnt = 0;

    //
    // List to store sections of the album.
    //
    LinkedList sectionList = new LinkedList();

    //
    // Progress-indicating Swing components.
    //
    static JProgressBar progressBar = null;
    static JFrame progressFrame = null;

    //
    // Parse the album into an Album object model.
    //
    public
    Album (HtmlDocument tb) {
	tb.accept( this );
    }
    
    //
    // Create album object with no initial info, like for a blank
    // album.
    //
    Album () {
	// A blank album gets a title so the tree has a label to show.
	albumTitle = "Untitled album";
    }

    //
    // Implement javax.swing.MutableTreeNode interface.
    //
    public boolean         getAllowsChildren() { return true; }
    public boolean         isLeaf() { return false; }
    /**
     * The album is always the tree root: it reports no parent and ignores removal or reparenting.
     */
    public TreeNode        getParent() { return null; }
    public int             getChildCount() { return sectionList.size(); }
    /**
     * Children are cast to Section here and in updateSectionIndices, so insert must only receive
     * Section nodes.
     */
    public TreeNode        getChildAt(int n) { return (Section) sectionList.get(n); }
    public int             getIndex(TreeNode n) { return sectionList.indexOf(n); }
    public Enumeration     children() {
	// Each call gets a fresh iterator. Changing sectionList while an enumeration is in use makes
	// its next call throw ConcurrentModificationException.
	return new Enumeration() {
	    ListIterator liter = null;
	    { liter = sectionList.listIterator(0); }
	    public boolean hasMoreElements() { return liter.hasNext(); };
	    public Object nextElement() { return liter.next(); }
	};
    }
    public void            removeFromParent() { /* album can't be removed from parent */ }
    public void            setParent(MutableTreeNode n) { /* album can't have parent set */ }
    public void            setUserObject(Object n) {
	// A null value is ignored and an empty string only beeps, so the title can never be set to
	// empty here.
	if (n == null) return;
	else
	if (n.toString().length() == 0) {
	    Toolkit.getDefaultToolkit().beep();
	}
	else {
	    albumTitle = n.toString();
	    // Any non-empty string becomes the title and the album panel is regenerated.
	    PanelMgr.regenAlbumPanel(PanelMgr.ALBUM_TITLE);
	}
    }
    /**
     * Children are renumbered from 1 after every change, so secNum is always list position plus
     * one.
     */
    public void            insert(MutableTreeNode node, int c) { sectionList.add(c, node); updateSectionIndices(); }
    public void            remove(int c) { sectionList.remove(c); updateSectionIndices(); }
    /**
     * The node must already be a child; otherwise indexOf gives -1 and LinkedList.remove throws
     * IndexOutOfBoundsException.
     */
    public void            remove(MutableTreeNode node) { sectionList.remove(sectionList.indexOf(node)); updateSectionIndices(); }

    //
    // Update the secNum variable of all sections in the list.
    //
    void updateSectionIndices() {
	ListIterator liter = sectionList.listIterator(0);
	int cnt = 1;
	while(liter.hasNext()) {
	    Section sec = (Section) liter.next();
	    sec.secNum = cnt++;
	}
    }

    //
    // Return a string representing this object for JTree display.
    //
    public String toString() {
	// This is null when a parsed PMD had no <Title>, until genFrontPage fills it in.
	return albumTitle;
    }

    //
    // Fields to keep track of where the body is during an html doc
    // scan since we need to treat images found outside of a <Section>
    // specially.
    //
    private boolean inAlbum = false;
    private boolean noDummyYet = true;
    private HtmlDocument.ElementSequence albumTb = null;

    //
    // Handle an album spec.
    //
    public void visit(HtmlDocument.TagBlock tag) {
	HtmlDocument.Tag topTag = tag.startTag;
	String tagName = topTag.tagName;
	// Until an <Album> tag is being scanned, it is the only tag accepted at top level.
	if (!inAlbum) {
	    //
	    // If this is the first scan entry, the tag must be of the expected
	    // album toplevel element.
	    //
	    if (tagName.equalsIgnoreCase("Album")) {
		inAlbum = true;
		albumTb = tag.body;
		Enumeration e = topTag.attributeList.attributes.elements();
		while( e.hasMoreElements() ) {
		    HtmlDocument.Attribute attr = (HtmlDocument.Attribute) e.nextElement();
		    if (attr.name.equalsIgnoreCase("highlights")) {
			// Only an explicit "false" clears the flag; a missing attribute or any other value
			// keeps the default true.
			if (attr.hasValue && "false".equalsIgnoreCase(dequote(attr.value))) {
			    highlights = false;
			}
		    }
		    else
		    if (attr.name.equalsIgnoreCase("contactsheet")) {
			if (attr.hasValue && "false".equalsIgnoreCase(dequote(attr.value))) {
			    contactsheet = false;
			}
		    }
		    else
		    if (attr.name.equalsIgnoreCase("nav") && attr.hasValue) {
			String navVal = dequote(attr.value);
			// "top" or "bottom" picks one bar. Any other value, including the "both" that writePMD
			// writes, shows both.
			if ("top".equalsIgnoreCase(navVal)) {
			    topNav = true;
			    bottomNav = false;
			}
			else
			if ("bottom".equalsIgnoreCase(navVal)) {
			    topNav = false;
			    bottomNav = true;
			}
			else {
			    topNav = true;
			    bottomNav = true;
			}
		    }
		    else
		    if (attr.name.equalsIgnoreCase("urlBase") && attr.hasValue) {
			urlBase = dequote(attr.value);
		    }
		    else
		    if (attr.name.equalsIgnoreCase("copyright") && attr.hasValue){
			albumCopyright = dequote(attr.value);
		    }
		    else {
			System.err.println("Invalid attribute " + attr.name + " in <Album> tag.");
		    }
		}
		// Recurse with inAlbum set so child tags take the branch below. Because the state is reset
		// afterwards, a second top-level <Album> is parsed into this same object.
		visit(tag.body);
		inAlbum = false;
		albumTb = null;
		return;
	    }

	    //
	    // Top-level tag isn't valid.  Just print an error and ignore it.
	    //
	    System.err.println("Invalid top-level tag " + tagName + " in PMD file, ignoring.");
	    return;
	}
	
	//
	// Through here when we're scanning within the <Album> tag.  Valid
	// tags here are: <Title>, <Subtitle>, <Description>, <HeadImg>,
	// <Section>, <Image>.
	//
	if (tagName.equalsIgnoreCase("Title")) {
	    // Element text is concatenated as is, so markup inside <Title> stays in the title. A
	    // repeated <Title> replaces the earlier one, and <Subtitle> below behaves the same.
	    albumTitle = "";
	    Enumeration e = tag.body.elements();
	    while(e.hasMoreElements()) {
		albumTitle += e.nextElement().toString();
	    }
	}
	else
	if (tagName.equalsIgnoreCase("Subtitle")) {
	    albumSubtitle = "";
	    Enumeration e = tag.body.elements();
	    while(e.hasMoreElements()) {
		albumSubtitle += e.nextElement().toString();
	    }
	}
        else
	if (tagName.equalsIgnoreCase("Description")) {
	    HtmlDocument descrTb = new HtmlDocument( tag.body );
	    ByteArrayOutputStream out = new ByteArrayOutputStream();
	    PrintStream pout = new PrintStream(out);
	    // On a formatting failure, whatever was already written is kept and an error marker is
	    // appended. albumDescr is therefore set even when formatting fails.
	    try {
		descrTb.accept( new HtmlFormatter(pout) );
	    }
	    catch(Exception e) {
		pout.println("<b>Error formatting album description!</b><p>");
		System.err.println("Error formatting album description, continuing");
	    }
	    albumDescr = out.toString();
	}
	else
	if (tagName.equalsIgnoreCase("HeadImg")) {
	    Vector attrList = topTag.attributeList.attributes;
	    String hiFname = null;
	    int hiXsize = -1;
	    int hiYsize = -1;
	    try {
		Enumeration e = attrList.elements();
		while(e.hasMoreElements()) {
		    HtmlDocument.Attribute attr = (HtmlDocument.Attribute) e.nextElement();
		    if (attr.name.equalsIgnoreCase("file") && attr.hasValue) {
			hiFname = dequote(attr.value);
		    }
		    else
		    if (attr.name.equalsIgnoreCase("sizex") && attr.hasValue) {
			hiXsize = Integer.decode(dequote(attr.value)).intValue();
		    }
		    else
		    if (attr.name.equalsIgnoreCase("sizey") && attr.hasValue) {
			hiYsize = Integer.decode(dequote(attr.value)).intValue();
		    }
		    else {
			System.err.println("Invalid attribute " + attr.name + " in <HeadImg> tag.");
		    }
		}
	    }
	    catch(NumberFormatException nfe) {
		System.err.println("Error: invalid image size in HeadImg, ignoring <HeadImg> specification");
		hiFname = null;
	    }
	    // A head image is kept when it has a file name and no size failed to parse. A missing size
	    // stays -1, which writePMD writes for a size that is not known.
	    // Integer.decode also takes hex and leading-zero octal: sizex="0x280" gives 640 and
	    // sizex="010" gives 8. A bad number ends the attribute loop, so attributes after it are
	    // never read.
	    if (hiFname != null) {
		albumHeadImg = new Image();
		albumHeadImg.imgFile = hiFname;
		albumHeadImg.imgXdim = hiXsize;
		albumHeadImg.imgYdim = hiYsize;
	    }
	}
	else
	if (tagName.equalsIgnoreCase("Section")) {
	    //
	    // Section tag.  First scan attributes for possible
	    // highlights=true/false value and pass to Section constructor
	    // and scan.
	    //
	    boolean hlVal = this.highlights;
	    boolean csVal = this.contactsheet;
	    {
		Vector attrList = topTag.attributeList.attributes;
		Enumeration e = attrList.elements();
		while(e.hasMoreElements()) {
		    HtmlDocument.Attribute attr = (HtmlDocument.Attribute) e.nextElement();
		    if (attr.name.equalsIgnoreCase("highlights") && attr.hasValue) {
			// Unlike the album tag, any highlights value other than "true" turns highlights off
			// for this section. The contactsheet check below does the reverse: it stays on unless
			// the value is exactly "false", case ignored.
			if ("true".equalsIgnoreCase(dequote(attr.value))) hlVal = true;
			else hlVal = false;
		    }
		    else
		    if (attr.name.equalsIgnoreCase("contactsheet") && attr.hasValue) {
			if ("false".equalsIgnoreCase(dequote(attr.value))) csVal = false;
			else csVal = true;
		    }
		    else {
			System.err.println("Invalid attribute " + attr.name + " in <Section> tag.");
		    }
		}
	    }
	    Section sec = new Section(this, hlVal, csVal);
	    sectionList.add(sec);
	    sec.visit(tag.body);
	}
	else
	if (tagName.equalsIgnoreCase("Image")) {
	    //
	    // Found an image not inside the section.  So we now create
	    // a dummy section and add it there.
	    //
	    if (noDummyYet) {
		noDummyYet = false;
		Section dummy = new Section(this, highlights, contactsheet, "Pictures", true);
		sectionList.add(dummy);
		// The dummy section is handed the whole album body, not just this tag, so it scans every
		// element under <Album> once. noDummyYet makes any later loose <Image> tag fall through
		// here with no effect.
		dummy.visit(albumTb);
	    }
	}
	else {
	    System.err.println("Invalid tag " + tagName + " under " +
			       "<Album>, ignoring.");
	}
    }

    //
    // Get the number of pages needed for this album as input for the progress indicator.
    // For this we have to recurse down through all child sections.
    //
    int getPageCount(boolean mainOrContact) {
	int pageCnt = 0;
	ListIterator liter = sectionList.listIterator(0);
	while(liter.hasNext()) {
	    Section sec = (Section) liter.next();
	    pageCnt += sec.getPageCount(mainOrContact);
	}
	// One extra page for the album front page, matching the single bumpProgress at the end of
	// genFrontPage.
	pageCnt += 1; // for the album main page
	return pageCnt;
    }
    
    //
    // Get image count, needed for progress indicator.
    //
    int getImageCount(boolean includeHighlights) {
	int imgCnt = 0;
	ListIterator liter = sectionList.listIterator(0);
	while(liter.hasNext()) {
	    Section sec = (Section) liter.next();
	    imgCnt += sec.getImageCount(false, includeHighlights);
	}
	return imgCnt;
    }

    //
    // Generate the "front page" that renders the section descriptions and images.
    //
    void genFrontPage(String filename, boolean sectionNumDirs) throws FileNotFoundException {
	PrintStream out = new PrintStream(new BufferedOutputStream(new FileOutputStream(filename)));
	genFrontPage(out, sectionNumDirs);
	// Closing flushes the buffered stream; without it the page could be left incomplete on disk.
	out.close();
    }
    void genFrontPage(PrintStream out, boolean sectionNumDirs) {
	// A missing title is filled in on the object itself, so later calls see it set.
	if (albumTitle == null) {
	    albumTitle = "Untitled Album";
	}
	out.println("<html>");
	out.println("<head>");
	out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
	out.println("<meta name=\"GENERATOR\" content=\"Sam Porter's PhotoPage\">");
	out.println("<title>" + albumTitle + "</title>");
	out.println("</head>");
	out.println();
	out.println("<body bgcolor=\"#FFFFFF\">");
	out.println();
	out.println("<!-- Album title -->");
	if (albumHeadImg != null) {
	    out.println("<table border=\"0\" cellspacing=\"20\">");
	    out.println("  <tr>");
	    out.println("    <td>");
	    out.print("      <img src=\"" + albumHeadImg.imgFile + "\" border=\"0\"");
	    // Zero sizes pass the parse check but are left out here, so no width or height attribute
	    // is written for them.
	    if (albumHeadImg.imgXdim > 0 && albumHeadImg.imgYdim > 0) {
		out.print(" width=\"" + albumHeadImg.imgXdim + "\" height=\"" + albumHeadImg.imgYdim + "\"");
	    }
	    out.println(">");
	    out.println("    </td>");

	    out.println("    <td>");
	    out.println("      <h2>" + albumTitle + "</h2>");
	    if (albumSubtitle != null) {
		out.println("      <p>");
		out.println("      " + albumSubtitle);
	    }
	    out.println("    </td>");
	    out.println("  </tr>");
	    out.println("</table>");
	}
	else {
	    out.println("<h2>" + albumTitle + "</h2>");
	    if (albumSubtitle != null) {
		out.println("<p>");
		out.println(albumSubtitle);
	    }
	}
	out.println("<hr>");
	out.println();
	if (albumDescr != null) {
	    out.println(albumDescr);
	}
	else {
	    out.println("No description has been provided for this album.");
	}
	out.println("<hr>");

	{
	    ListIterator liter = sectionList.listIterator(0);
	    while(liter.hasNext()) {
		Section sec = (Section) liter.next();
		sec.genFrontPageBlock(out, sectionNumDirs);
		out.println();
		out.println("<p>");
	    }
	}
	
	out.println();
	out.println("<p>");
	out.println();
	out.println("<a href=\"../\">Back to main album page</a>");
	out.println("<p>");

	genHTMLFooter(out);
	bumpProgress();
    }
    
    //
    // Generate image pages.  Consists of doing it for every section.
    //
    void genImagePages(String filename, String baseUrl, boolean sectionNumDirs, boolean armorImgFilenames) throws FileNotFoundException {
	File f = new File( filename );
	// Writing pages into a directory requires it to exist already. The ZIP variants below write no
	// files and make no such check.
	if (!f.exists() || !f.isDirectory()) {
	    throw new FileNotFoundException("HTML directory doesn't exist");
	}

	ListIterator liter = sectionList.listIterator(0);
	while(liter.hasNext()) {
	    Section sec = (Section) liter.next();
	    sec.genPhotoPages(filename, baseUrl, sectionNumDirs, armorImgFilenames);
	}
    }
    
    //
    // Generate image pages for ZIP archive.
    //
    void genImagePagesZip(ZipOutputStream zfile, PrintStream pstream, String baseUrl, boolean sectionNumDirs, boolean armorImgFilenames) throws IOException {
	ListIterator liter = sectionList.listIterator(0);
	while(liter.hasNext()) {
	    Section sec = (Section) liter.next();
	    sec.genPhotoPagesZip(zfile, pstream, baseUrl, sectionNumDirs, armorImgFilenames);
	}
    }
    
    //
    // Generate contact sheet pages for all sections.
    //
    void genContactPages(String filename, String baseUrl, boolean sectionNumDirs) throws FileNotFoundException {
	File f = new File( filename );
	if (!f.exists() || !f.isDirectory()) {
	    throw new FileNotFoundException("HTML directory doesn't exist");
	}

	ListIterator liter = sectionList.listIterator(0);
	while(liter.hasNext()) {
	    Section sec = (Section) liter.next();
	    sec.genContactPages(filename, baseUrl, sectionNumDirs);
	}
    }
    
    //
    // Generate contact sheet pages for ZIP archive.
    //
    void genContactPagesZip(ZipOutputStream zfile, PrintStream pstream, String baseUrl, boolean sectionNumDirs) throws IOException {
	ListIterator liter = sectionList.listIterator(0);
	while(liter.hasNext()) {
	    Section sec = (Section) liter.next();
	    sec.genContactPagesZip(zfile, pstream, baseUrl, sectionNumDirs);
	}
    }
    
    //
    // Write out the PMD for this album, including all of its sections.
    //
    void writePMD(PrintStream out) {
	out.print("<Album highlights=\"" + (highlights ? "true" : "false") + "\" " +
		  "contactsheet=\"" + (contactsheet ? "true" : "false") + "\" " +
		  "nav=\"" + ((topNav && bottomNav) ? "both" : (topNav ? "top" : "bottom")) + "\"");
	if (urlBase != null) {
	    out.println();
	    out.print("       urlBase=\"" + urlBase + "\"");
	}
	if (albumCopyright != null) {
	    out.println();
	    out.print("       copyright=\"" + albumCopyright + "\"");
	}
	out.println(">");
	if (albumTitle != null) {
	    out.println("  <Title>" + albumTitle + "</Title>");
	}
	else {
	    out.println("  <Title>Untitled Album</Title>");
	}
	if (albumSubtitle != null) {
	    out.println("  <Subtitle>" + albumSubtitle + "</Subtitle>");
	}
	if (albumHeadImg != null) {
	    out.println("  <HeadImg file=\"" + albumHeadImg.imgFile + "\"");
	    out.println("           sizex=\"" + albumHeadImg.imgXdim + "\"");
	    out.println("           sizey=\"" + albumHeadImg.imgYdim + "\">");
	    out.println("  </HeadImg>");
	}
	out.println();
	out.println("  <Description>");
	if (albumDescr != null) {
	    // The description is written as its formatted HTML, so a reparse reads it back as the body
	    // of <Description>.
	    out.println( albumDescr );
	}
	else {
	    out.println("     No description available.");
	}
	out.println("  </Description>");
	out.println();
	out.println("  <!-- Begin Images section -->");
	out.println();
 
       {
	   ListIterator liter = sectionList.listIterator(0);
	   while(liter.hasNext()) {
	       Section sec = (Section) liter.next();
	       sec.writePMD(out);
	   }
       }
	
       out.println("</Album>");
    }
    
    //
    // Progress management routines.
    //
    // Max and current progress counter values.
    private static int progCntMax = 0;
    private static int progCntCur = 0;
    private static int progCntLen = 0;

    //
    // Initialize the progress indicator, displaying a window called "HTML Generation"
    // and bearing the caption "HTML generation progress".
    //
    static void initProgress(int pcm) {
	initProgress(pcm, "HTML Generation", "HTML generation progress:");
    }

    //
    // Initialize progress components with customizable strings.
    //
    static void initProgress(int pcm, String title, String caption) {
	// Whether a window or the console counter is used depends only on PhotoPage.curPMD being
	// non-null.
	if (PhotoPage.curPMD != null) {
	    progCntCur = 0;
	    {
		progressFrame = new JFrame(title);
		progressFrame.setResizable(false);
		progressFrame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);

		//
		// Create the actual progress bar in here.  Note
		// that we pass model-coordinates for the progress bar,
		// so that 0 <= pc < pcm.  This is because the max part
		// of the model bounds are inclusive.
		//
		Box v = Box.createVerticalBox();
		v.add( Box.createVerticalStrut(7) );
		{
		    Box h = Box.createHorizontalBox();
		    h.add( Box.createHorizontalStrut(7) );
		    h.add( new JLabel(caption) );
		    h.add( Box.createHorizontalStrut(7) );
		    h.add( Box.createHorizontalGlue() );
		    v.add( h );
		}
		v.add( Box.createVerticalStrut(3) );
		{
		    Box h = Box.createHorizontalBox();
		    h.add( Box.createHorizontalStrut(7) );
		    // Example: pcm = 10 gives a bar range of 0..9, and pcm of 0 or less gives 0..0.
		    progressBar = new JProgressBar(0,(pcm >= 1 ? pcm-1 : 0));
		    progressBar.setValue( 0 );
		    progressBar.setStringPainted(true);
		    h.add( progressBar );
		    h.add( Box.createHorizontalStrut(7) );
		    h.add( Box.createHorizontalGlue() );
		    v.add( h );
		}
		v.add( Box.createVerticalStrut(7) );
		
		progressFrame.getContentPane().add(v);
		progressFrame.pack();
		progressFrame.show();
	    }
	}
	else {
	    //
	    // Display a progress text indicator
	    //
	    progCntMax = pcm;
	    // Starting at -1 lets the bumpProgress call below print 0 of the total right away.
	    progCntCur = -1;
	    // The counter is zero-padded to the width of the maximum, so pcm = 120 gives a width of 3
	    // and output like 007/120.
	    progCntLen = (progCntMax + "").length();
	    bumpProgress();
	}
    }

    //
    // Bump the progress indicator.
    //
    static void bumpProgress() {
	progCntCur += 1;
	// After doneProgress clears progressFrame, further bumps go to the console counter.
	if (progressFrame == null) {
	    //
	    // Update textual progress indicator.
	    //
	    String curText = progCntCur + "";
	    while(curText.length() < progCntLen) {
		curText = "0" + curText; // perform padding
	    }
	    String progText = curText + "/" + progCntMax;
	    System.out.print(progText);
	    for(int x=0; x < progText.length(); ++x) {
		// Back the cursor over the text just printed so the next update overwrites it on the same
		// console line.
		System.out.print("\b"); // backspace
	    }
	}
	else {
	    //
	    // Update visual progress indicator.
	    //
	    final int val = progCntCur;
	    SwingUtilities.invokeLater(new Runnable() {
		public void run() {
		    progressBar.setValue( val );
		}
	    });
	}
    }
    
    //
    // Call this when progress is done.  Gets rid of the progress popup.
    //
    static void doneProgress() {
	if (progressFrame != null) {
	    progressFrame.dispose();
	    // Clearing the frame sends any later bumpProgress call to the console path.
	    progressFrame = null;
	}
    }

    //
    // Remove the quotes from a quoted string as in XML/HTML.
    //
    static String dequote(String str) {
	// At most one quote is stripped from each end, so a quoted abc gives abc and abc" gives abc.
	// Unquoted input comes back unchanged, while an empty string, a lone quote or two quotes give
	// null.
	if (str.length() == 0) return null; // watch out for empty strings
	
	int first = 0;
	int last = str.length();
	if (str.charAt(first) == '"') ++first;
	if (str.charAt(last-1) == '"') --last;
	if (first == 0 && last == str.length()) return str;
	else return ((last > first) ? str.substring(first, last) : null);
    }

    //
    // Print out the standard HTML footer stuff.
    //
    static void genHTMLFooter(PrintStream out) {
	Date now = new Date();
	out.println("<hr><font size=\"-2\">Generated by <a href=\"http://photopage.example/PhotoPage/\">PhotoPage</a> on " + now.toString() + "</font>" );
	out.println("</body>");
	out.println("</html>");
   }
}
