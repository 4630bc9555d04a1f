/*
 * Holds the images of one album section, fills itself from parsed markup, and writes that content
 * out as web pages, a front-page block and its own markup form. The parser calls visit for each
 * tag block inside a section, and each valid Image tag becomes an Image record added through
 * addImage, which also updates this section's counters and the album's image count. The generation
 * methods walk mainImageList in order with the same eligibility test (displayed, and not private
 * unless showPrivate is set), so page counts, "n of total" numbering and prev/next links agree.
 * Photo and contact pages go either to plain files or to zip entries through shared worker
 * methods. Page names built from secNum and image basenames are what tie the links between pages
 * together. The section also acts as a Swing tree node with three fixed text children that report
 * its counts.
 */
import com.quiotix.html.parser.HtmlDocument;
import com.quiotix.html.parser.HtmlFormatter;
import com.quiotix.html.parser.HtmlVisitor;

import java.awt.Toolkit;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

/**
 * The same object is parsed into, edited through the tree, and serialized by writePMD, so a title
 * changed in the tree is the one later output and writePMD use.
 */
public class Section extends HtmlVisitor implements MutableTreeNode {

   /**
    * Number of columns in each contact sheet row; visit also uses it as the upper limit for an
    * image's thumbcells value.
    */
   static final int nContactCols = 4;

   // generated section number, used for html output
   int secNum = 0;
   // section title
   String secTitle = null;
   // section does or does not have highlights
   boolean highlights = true;
   // section does or does not have contact sheet
   boolean contactsheet = true;
   // a count of the images found in this section
   int imageCnt = 0;
   // a count of images marked non-displayable in this section
   int imageNonDisplayCnt = 0;
   // a count of images marked to go into highlights in this section
   int imageHltCnt = 0;
   // a count of images marked private in this section
   int imagePrvCnt = 0;

   // diagnostic "section image display" panel
   PhotoDisplayer displayer = null;

   // main list of Images
   LinkedList mainImageList = new LinkedList(); 

   // parent album tag
   Album parentAlbum = null;

   // Constructor
   public Section(Album parentAlbum,
	   boolean highlights,
	   boolean contactsheet,
	   String secTitle,
	   boolean imagesOnly) {
      super();
      this.parentAlbum = parentAlbum;
      this.secTitle = secTitle;
      this.highlights = highlights;
      this.contactsheet = contactsheet;
      // Set before any visit call so that the tag filter at the top of visit applies from the
      // first block.
      this.parseImagesOnly = imagesOnly;
      // Numbered one past the count of sections already in the album's list when this constructor
      // runs; for example, with two sections listed this gets 3 and its pages are named
      // s3_thumb.html and s3_h_thumb.html.
      secNum = this.parentAlbum.sectionList.size() + 1;
   }
   public Section(Album parentAlbum,
	   boolean highlights,
	   boolean contactsheet,
	   String secTitle) {
      // The title is left null here; a SectionTitle tag or a tree edit can set it later.
      this(parentAlbum, highlights, contactsheet, secTitle, false);
   }
   public Section(Album parentAlbum,
	   boolean highlights,
	   boolean contactsheet) {
      this(parentAlbum, highlights, contactsheet, null);
   }
   public Section(Album parentAlbum) {
      // The default has highlights off and a contact sheet on.
      this(parentAlbum, false, true);
   }

   // TreeNode for section
   //--------------------------------------------------------------

   // an internal class only used to display section info
   // in the tree view of a Album object
   static class DumbTextNode implements MutableTreeNode {
      /**
       * Label text returned by toString, which is what the tree shows for this leaf.
       */
      String data = null;
      TreeNode parent = null;
      public DumbTextNode (String str, TreeNode section) {
         data = str;
	 parent = section;
      }
      public boolean getAllowsChildren () {return false;}
      public boolean isLeaf () {return true;}
      public TreeNode getParent () {return parent;}
      public int getChildCount () {return 0;}
      public TreeNode getChildAt (int index) {return null;}
      public int getIndex (TreeNode node) {return -1;}
      /**
       * A leaf with no children returns no enumeration at all.
       */
      public Enumeration children () {
	 return null;
      }
      public String toString () {return data;}
      // MutableTreeNode methods
      public void setParent (MutableTreeNode r) {}
      /**
       * The mutators are no-ops, so a tree model cannot restructure or relabel these info leaves.
       */
      public void insert (MutableTreeNode r, int i) {}
      public void remove (int i) {}
      public void remove (MutableTreeNode r) {}
      public void removeFromParent () {}
      public void setUserObject (Object o) {}
   }

   /**
    * Slots for the three info leaves, filled and replaced by getChildAt; getIndex and children
    * read whatever getChildAt last stored here.
    */
   DumbTextNode infoNodes [] = {
      // used to describe number of pictures found in this section
      null,
      // used to describe number of highlight pictures found in this section
      null,
      // used to describe number of private pictures found in this section
      null,
   };

   public boolean getAllowsChildren() {return true;}
   public boolean isLeaf() {return false;}
   public TreeNode getParent() {return parentAlbum;}
   /**
    * The child count is fixed at three whatever the counters hold: total, highlight and private
    * counts.
    */
   public int getChildCount() {return 3;}
   /**
    * Only indexes above 2 are rejected here; indexes 0 to 2 each build a fresh leaf.
    */
   public TreeNode getChildAt(int index) {
      if (index > 2)
	 return null;
      switch (index) {
	 case 0:
	    // A new leaf is built on each call so the label reflects the counters at that moment; a
	    // zero count reads "none" rather than "0".
	    infoNodes [index] = new DumbTextNode
	       ("Total photos: "
		+ (imageCnt == 0 ? "none" : "" + imageCnt),
		this);
	    break;
	 case 1:
	    infoNodes [index] = new DumbTextNode
	       ("Highlight photos: "
		+ (imageHltCnt == 0 ? "none" : "" + imageHltCnt),
		this);
	    break;
	 case 2:
	    infoNodes [index] = new DumbTextNode
	       ("Private photos: "
		+ (imagePrvCnt == 0 ? "none" : "" + imagePrvCnt),
		this);
	    break;
	 default: break;
      }
      // The returned node is also stored so getIndex can recognise it later.
      return infoNodes [index];
   }
   /**
    * Matching is by identity against the most recently built leaves, so a leaf from an earlier
    * getChildAt call for the same index now gives -1.
    */
   public int getIndex(TreeNode node) {
      if (node == infoNodes[0])
	 return 0;
      else if (node == infoNodes[1])
	 return 1;
      else if (node == infoNodes[2])
	 return 2;
      else
	 return -1;
   }
   /**
    * The enumeration hands out the infoNodes slots directly; an index that getChildAt has not yet
    * built yields null.
    */
   public Enumeration children() {
      return new Enumeration() {
	 // The count is read once when the enumeration is created.
	 int numElts = Section.this.getChildCount();
	 int nextElt = 0;
	 public boolean hasMoreElements () {return nextElt < numElts;}
	 public Object nextElement () {return infoNodes [nextElt++];}
      };
   }

   // MutableTreeNode methods
   public void setParent(MutableTreeNode r) {}
   public void insert(MutableTreeNode r, int i) {}
   public void remove(int i) {}
   public void remove(MutableTreeNode r) {}
   /**
    * Removal is left to the album, so the section's own parent link stays unchanged.
    */
   public void removeFromParent() {parentAlbum.remove(this);}
   // setting the user object of the tree node sets the section title
   public void setUserObject(Object o) {
      // A null value changes nothing. An empty string beeps and keeps the old title. Any other
      // object's string form becomes the new title.
      if (o == null)
	 // nop
	 return;
      else if (o.toString().length() == 0)
	 Toolkit.getDefaultToolkit().beep();
      else
	 this.secTitle = o.toString();
   }

   // description used for the section title in tree displays
   public String toString() {
      // This may be null until a title is set; genFrontPageBlock replaces a null title with
      // "Untitled section".
      return secTitle;
   }
   //--------------------------------------------------------------

   // when set, only Image tags are parsed and all other tags are skipped
   private boolean parseImagesOnly = false;

   /**
    * Called once per tag block found under a section. Known tags update this section, and unknown
    * ones are reported to stderr and skipped.
    */
   public void visit (HtmlDocument.TagBlock tb) {
      HtmlDocument.Tag st = tb.startTag;
      String tagName = st.tagName;

      // In images-only mode every non-Image block, SectionTitle included, is dropped before any
      // other handling.
      if (parseImagesOnly && !tagName.equalsIgnoreCase("Image")) {
         return;
      }

      if (tagName.equalsIgnoreCase("SectionTitle")) {

	 // The title is reset first so that a second SectionTitle block replaces the earlier one
	 // instead of appending to it.
	 secTitle = "";
	 // join all the body lines into one title
	 for (Enumeration e = tb.body.elements();
	       e.hasMoreElements();
             ) {
	    secTitle = secTitle + e.nextElement().toString();
	 }
	 return;

      } else if (tagName.equalsIgnoreCase("Image")) {

	 // Each attribute is matched by name, case-insensitively; a value-carrying attribute named
	 // without a value falls through every branch to the "Invalid attribute" message.
	 Image imgEntry = new Image();

	 // parse attribute list
	 for (Enumeration e = st.attributeList.attributes.elements();
	       e.hasMoreElements();
             ) {
	    HtmlDocument.Attribute a = (HtmlDocument.Attribute) e.nextElement();
	    // Numeric attributes use Integer.decode, so "0x10" gives 16 and "010" gives 8; a malformed
	    // number throws NumberFormatException out of visit.
	    if (a.name.equalsIgnoreCase("basename") && a.hasValue)
	       imgEntry.imgBasename = Album.dequote (a.value);
	    else if (a.name.equalsIgnoreCase("imgfile") && a.hasValue)
	       imgEntry.imgFile = Album.dequote (a.value);
	    else if (a.name.equalsIgnoreCase("thumbfile") && a.hasValue)
	       imgEntry.imgThumbfile = Album.dequote (a.value);
	    else if (a.name.equalsIgnoreCase("rawfile") && a.hasValue)
	       imgEntry.imgRawfile = Album.dequote (a.value);
	    else if (a.name.equalsIgnoreCase("sizex") && a.hasValue)
	       imgEntry.imgXdim = Integer.decode (Album.dequote (a.value)).intValue();
	    else if (a.name.equalsIgnoreCase("sizey") && a.hasValue)
	       imgEntry.imgYdim = Integer.decode (Album.dequote (a.value)).intValue();
	    else if (a.name.equalsIgnoreCase("tsizex") && a.hasValue)
	       imgEntry.imgTXdim = Integer.decode (Album.dequote (a.value)).intValue();
	    else if (a.name.equalsIgnoreCase("tsizey") && a.hasValue)
	       imgEntry.imgTYdim = Integer.decode (Album.dequote (a.value)).intValue();
	    else if (a.name.equalsIgnoreCase("thumbcells") && a.hasValue) {
	       // No lower bound is applied; values above nContactCols are clamped to it, so
	       // thumbcells="6" becomes 4.
	       imgEntry.imgTcells = Integer.decode (Album.dequote (a.value)).intValue();
	       // Clamping keeps a single thumbnail from spanning more than one contact sheet row.
	       if (imgEntry.imgTcells > Section.nContactCols)
		  imgEntry.imgTcells = Section.nContactCols;
	    } else if (a.name.equalsIgnoreCase("procflags") && a.hasValue) {
	       // A null result from dequote is stored as an empty string so that writePMD can still
	       // write the attribute.
	       imgEntry.imgProcFlags = Album.dequote (a.value);
	       if (imgEntry.imgProcFlags == null)
		  imgEntry.imgProcFlags = "";
	    } else if (a.name.equalsIgnoreCase("tprocflags") && a.hasValue) {
	       imgEntry.imgTProcFlags = Album.dequote (a.value);
	       if (imgEntry.imgTProcFlags == null)
		  imgEntry.imgTProcFlags = "";
	    } else if (a.name.equalsIgnoreCase("tzoffset") && a.hasValue)
	       imgEntry.imgProcTzDelta = Integer.decode (Album.dequote (a.value)).intValue();
	    else if (a.name.equalsIgnoreCase("date") && a.hasValue)
	       imgEntry.imgDate = Album.dequote (a.value);
	    else if (a.name.equalsIgnoreCase("technical") && a.hasValue)
	       imgEntry.imgTech = Album.dequote (a.value);
	    else if (a.name.equalsIgnoreCase("display")) {
	       // The four boolean flags accept a bare name without a value and leave the default
	       // unchanged; only the one literal that flips the default ("false" for display and
	       // linkraw, "true" for highlight and private) has any effect.
	       if (a.hasValue && "false".equalsIgnoreCase (Album.dequote (a.value)))
		  imgEntry.imgDisplay = false;
	    } else if (a.name.equalsIgnoreCase("highlight")) {
	       if (a.hasValue && "true".equalsIgnoreCase (Album.dequote (a.value)))
		  imgEntry.imgHighlight = true;
	    } else if (a.name.equalsIgnoreCase("private")) {
	       if (a.hasValue && "true".equalsIgnoreCase (Album.dequote (a.value)))
		  imgEntry.imgPrivate = true;
	    } else if (a.name.equalsIgnoreCase("linkraw")) {
	       if (a.hasValue && "false".equalsIgnoreCase (Album.dequote (a.value)))
		  imgEntry.imgLinkraw = false;
	    } else if (a.name.equalsIgnoreCase("caption") && a.hasValue)
	       imgEntry.imgCaption = Album.dequote (a.value);
	    else {
	       // Unrecognised attributes are reported but do not stop the image from being added.
	       System.err.println ("Invalid attribute " + a.name
				   + " in <Image> tag, ignoring.");
	    }
	 }

	 // Both basename and imgfile are required because page names and the img src are built from
	 // them; an image missing either is dropped entirely and the counters stay unchanged.
	 if (imgEntry.imgBasename == null || imgEntry.imgFile == null) {
	    // error
	    System.err.println ("Image block found without basename and filename, ignoring");
	 } else {
	    // the HtmlFormatter visitor writes to a PrintStream, so point
	    // one at a ByteArrayOutputStream to collect the description
	    HtmlDocument descrDoc = new HtmlDocument (tb.body);
	    // The formatter's output accumulates in memory and becomes the description string.
	    ByteArrayOutputStream baos = new ByteArrayOutputStream ();
	    PrintStream bos = new PrintStream (baos);
	    try {
	       // The tag's body is wrapped as its own document so that only the description markup is
	       // formatted.
	       descrDoc.accept (new HtmlFormatter (bos));
	    } catch (Exception ex) {
	       // On failure the error marker is appended after whatever partial output was already
	       // written, and the image is still added.
	       bos.println ("<b>Error formatting image description!</b><p>");
	       System.err.println ("Error formatting image description, continuing");
	    }
	    // The bytes become text using the platform default charset.
	    imgEntry.imgDescr = baos.toString();
	    // The image goes through addImage rather than straight into the list so that the section
	    // and album counters stay in step.
	    addImage (imgEntry);
	    return;
	 }
      } else {
	 // invalid tag
	 System.err.println("Invalid tag " + tagName + " under " +
                "<Section>, ignoring.");
      }

   }

   /**
    * The album's count is shared across its sections, so each add here also changes the album
    * total.
    */
   void addImage (Image imgEntry) {
      imageCnt++;
      parentAlbum.imageCnt++;
      mainImageList.add (imgEntry);
      if (! imgEntry.imgDisplay)
	 imageNonDisplayCnt++;
      // A highlight is counted only if it is displayed, whatever the section's highlights
      // setting, as the highlight toggles count it. getImageCount(true, ...) does not check that
      // flag either.
      if (imgEntry.imgHighlight && imgEntry.imgDisplay)
	 imageHltCnt++;
      if (imgEntry.imgPrivate)
	 imagePrvCnt++;
   }

   /**
    * Reverses addImage. The image's display, highlight and private flags must be unchanged since
    * it was added, or the counters drift.
    */
   void removeImage (Image imgEntry) {
      // List removal is by equals, so only the first matching entry is removed, while the counters
      // drop by one regardless.
      imageCnt--;
      parentAlbum.imageCnt--;
      mainImageList.remove (imgEntry);
      if (! imgEntry.imgDisplay)
	 imageNonDisplayCnt--;
      if (imgEntry.imgHighlight && imgEntry.imgDisplay)
	 imageHltCnt--;
      if (imgEntry.imgPrivate)
	 imagePrvCnt--;
   }

   // return the number of pages generated for this section
   int getPageCount(boolean showPrivate) {
      // Counts pages for eligible images: one photo page each, a second highlight page when the
      // image is a highlight and the section has highlights, plus two contact sheets. For example,
      // 3 eligible images with 1 highlight and highlights on gives 3+1+2=6.
      int retVal = 0;
      Image imgEntry;
      ListIterator i = mainImageList.listIterator (0);
      while (i.hasNext()) {
	 imgEntry = (Image) i.next();
	 if (! imgEntry.imgDisplay)
	    continue;
	 if (showPrivate == false && imgEntry.imgPrivate)
	    continue;
	 retVal++;
	 // The two contact sheets added below match genContactPages, which writes both the full and
	 // the highlight sheet whether or not highlights are on.
	 if (imgEntry.imgHighlight && highlights)
	    retVal++;
      }
      // for the contact sheets
      retVal += 2;

      return retVal;
   }

   // return the number of images in this section
   int getImageCount(boolean highlightsOnly, boolean showPrivate) {
      // Uses the same eligibility test as the page generators, so this count is the "total" shown
      // in each photo page's "n of total".
      Image imgEntry;
      int retVal = 0;

      ListIterator i = mainImageList.listIterator (0);
      while (i.hasNext()) {
	 imgEntry = (Image) i.next();
	 if (! imgEntry.imgDisplay)
	    continue;
	 if (showPrivate == false && imgEntry.imgPrivate)
	    continue;
	 if (highlightsOnly && (! imgEntry.imgHighlight))
	    continue;
	 retVal++;
      }

      return retVal;
   }

   // generate the block in a front page for this section
   void genFrontPageBlock(PrintStream outputFile, boolean showPrivate) {
      // Writes one section's entry on the album front page. Which links appear depends on the
      // contactsheet and highlights flags and on whether any image qualifies for a slide show.
      int totalImages = 0, highlightCnt;
      String slideShowFile = null;
      String highlightShowFile = null;
      // These names match the files genContactPage writes, relative to the html directory.
      String thumbFile = "s" + secNum + "_thumb";
      String h_thumbFile = "s" + secNum + "_h_thumb";
      Image imgEntry;

      // This assigns the field itself, so later output, including writePMD, sees "Untitled
      // section" from this point on.
      if (secTitle == null)
	 secTitle = "Untitled section";

      // generate "This section is available in highlights and slideshow"
      // plus contact sheet, that sort of thing

      // find the first eligible slide show image, if one exists
      if (imageCnt - imageNonDisplayCnt > 0) {
	 // The counter check only skips the scan when nothing is displayed; if every displayed image
	 // is private and showPrivate is off, the loop runs to the end and slideShowFile stays null.
	 int slidePos = 0;
	 for (slidePos = 0; slidePos < mainImageList.size(); slidePos++) {
	    imgEntry = (Image) mainImageList.get (slidePos);
	    if (! imgEntry.imgDisplay)
	       continue;
	    if (showPrivate == false && imgEntry.imgPrivate)
	       continue;
	    break;
	 }
	 // slidePos equals the list size only when no eligible image was found.
	 if (slidePos < mainImageList.size()) {
	    imgEntry = (Image) mainImageList.get (slidePos);
	    slideShowFile = imgEntry.imgBasename;
	 }
      }
      // find the first eligible slide show highlight, if one exists
      if (highlights && imageCnt - imageNonDisplayCnt > 0) {
	 // This matches the first page written by the highlight loop of genPhotoPagesInternal, which
	 // applies the same three tests.
	 int slidePos = 0;
	 for (slidePos = 0; slidePos < mainImageList.size(); slidePos++) {
	    imgEntry = (Image) mainImageList.get (slidePos);
	    if (! imgEntry.imgHighlight)
	       continue;
	    if (! imgEntry.imgDisplay)
	       continue;
	    if (showPrivate == false && imgEntry.imgPrivate)
	       continue;
	    break;
	 }
	 if (slidePos < mainImageList.size()) {
	    imgEntry = (Image) mainImageList.get (slidePos);
	    // The "h_" prefix matches the highlight page names written by genPhotoPagesInternal.
	    highlightShowFile = "h_" + imgEntry.imgBasename;
	 }
      }

      // find the number of images
      totalImages = getImageCount(false, showPrivate);
      // find the number of highlights
      highlightCnt = getImageCount(true, showPrivate);

      // With neither contact sheet nor highlights, the heading itself is the link, and the link is
      // left out when no slide show start exists.
      if (! contactsheet && ! highlights) {
	 // We have no highlights and no contact sheet.  This section can be
         // referenced by a single link to its 1st slide show image, if it has one.
	 outputFile.println ("<h4>"
	       + (slideShowFile != null ? "<a href=\"html/" + slideShowFile + ".html\">" : "")
	       + secTitle + " (" + totalImages + " image"
	       + (totalImages != 1 ? "s" : "") + ")"
	       + (slideShowFile != null ? "</a>" : "") + "</h4>");
      } else if (! contactsheet) {
	 // We have highlights but no contact sheet.  This section is
         // referenced by links to its highlight and full slide shows.
	 outputFile.println ("<h4>" + secTitle + "</h4>");
	 outputFile.println ("<ul>");
	 // The highlights flag is always true in this branch; the link still needs an eligible
	 // highlight to start from.
	 if (highlights && highlightShowFile != null)
	    outputFile.println ("  <li>"
		  + "<a href=\"html/" + highlightShowFile + ".html\">"
		  + "Highlights (slideshow, "
		  + highlightCnt + " " + (highlightCnt == 1 ? "image" : "images") + ")"
		  + "</a></li>");
	 if (slideShowFile != null)
	    outputFile.println ("  <li>"
		  + "<a href=\"html/" + slideShowFile + ".html\">"
		  + "All photos (slideshow, "
		  + totalImages + " " + (totalImages == 1 ? "image" : "images") + ")"
		  + "</a></li>");
	 else
	    outputFile.println ("  <li>No photos available for slideshow</li>");
	 outputFile.println ("</ul>");
      } else {
	 // We have a contact sheet and possibly highlights.  This section should
         // have links to the contact sheet and highlight contact sheets.
	 outputFile.println ("<h4>" + secTitle + "</h4>");
	 outputFile.println ("<ul>");
	 // The thumbnail links are written even when the counts are zero, because genContactPages
	 // writes both sheets in any case.
	 if (highlights) {
	    outputFile.print ("  <li>"
		  + "Highlights ("
		  + highlightCnt + " " + (highlightCnt == 1 ? "image" : "images") + "): ");
	    if (highlightShowFile != null)
	       outputFile.print ("choose <a href=\"html/" + highlightShowFile + ".html\">"
		  + "[slideshow]</a> or ");
	    outputFile.println ("<a href=\"html/" + h_thumbFile + ".html\">"
		  + "[thumbnails]</a></li>");
	 }
	 outputFile.print ("  <li>"
	       + "All photos ("
	       + totalImages + " " + (totalImages == 1 ? "image" : "images") + "): ");
	 if (slideShowFile != null)
	    outputFile.print ("choose <a href=\"html/" + slideShowFile + ".html\">"
	       + "[slideshow]</a> or ");
	 // The thumbnails link is written even if there is no slideshow link.
	 outputFile.println ("<a href=\"html/" + thumbFile + ".html\">"
	       + "[thumbnails]</a></li>");
	 outputFile.println ("</ul>");
      }
   }

   // send photo pages to a directory
   void genPhotoPages(String outputDir, String albumFileName,
	 boolean showPrivate, boolean allowRaw)
      throws FileNotFoundException
   {
      // Only FileOutputStream can throw here when isZip is false.
      try {
	 genPhotoPagesInternal(false, outputDir, null, null, albumFileName,
	       showPrivate, allowRaw);
      } catch (FileNotFoundException ex) {
	 // FileNotFoundException is a subclass of IOException, so it has to be caught first to keep
	 // its own rethrow.
	 throw ex;
      } catch (IOException ex) {
	 // no IOExceptions
      }
   }
   // send photo pages to a zip archive
   void genPhotoPagesZip(ZipOutputStream zip, PrintStream zipPs,
	 String albumFileName,
	 boolean showPrivate, boolean allowRaw)
      throws IOException
   {
      // zipPs is expected to write into zip; each page is written through it between putNextEntry
      // and closeEntry.
      genPhotoPagesInternal(true, null, zip, zipPs, albumFileName,
	    showPrivate, allowRaw);
   }

   // Code common to both zip and normal file generation
   void genPhotoPagesInternal(boolean isZip, String outputDir,
	 ZipOutputStream zip, PrintStream zipPs,
	 String albumFileName,
	 boolean showPrivate, boolean allowRaw)
      throws IOException
   {
      // Writes one page per eligible image in list order, then, when highlights is set, one "h_"
      // page per eligible highlight. Each page links only to its neighbours in the same run.
      String imgFileName = null;
      Image thisImg = null, nextImg = null, prevImg = null;
      PrintStream imgFile;
      int counter = 0;
      // An empty section produces no photo pages and also no highlight pages, since this returns
      // before the highlight pass.
      int total = getImageCount (false, showPrivate);

      // The total here also skips the highlight pass.
      if (total <= 0)
	 return;

      {
	 // image generation
	 ListIterator i = mainImageList.listIterator (0);

	 // find first eligible image and start there
	 while (i.hasNext()) {
	    // The iterator is shared with the next-image search below, so each image is read once and
	    // the walk stays one image ahead of thisImg.
	    thisImg = (Image) i.next();
	    if (thisImg.imgDisplay && (showPrivate || ! thisImg.imgPrivate))
	       break;
	    thisImg = null;
	 }

	 // now we're pointed at an image we can display
	 while (thisImg != null) {
	    // find next eligible image
	    nextImg = null;
	    // Looks ahead to the next eligible image; nextImg stays null on the last page, which gives
	    // that page no next link.
	    while (i.hasNext()) {
	       nextImg = (Image) i.next();
	       if (nextImg.imgDisplay && (showPrivate || ! nextImg.imgPrivate))
		  break;
	       nextImg = null;
	    }

	    // write the image file
	    if (isZip) {
	       // In zip mode each page becomes an entry under html/ and zipPs is reused; in file mode
	       // a new stream is opened per page and closed after it.
	       imgFile = zipPs;
	       zip.putNextEntry (new ZipEntry ("html"
		     + "/"
		     + thisImg.imgBasename
		     + ".html"));
	    } else {
	       // outputDir is joined by plain concatenation, so it must already end with a path
	       // separator.
	       imgFileName = outputDir + thisImg.imgBasename + ".html";
	       imgFile = new PrintStream (new BufferedOutputStream
		     (new FileOutputStream (imgFileName)));
	    }
	    // The counter is pre-incremented, so pages are numbered 1 to total; total came from
	    // getImageCount with the same filter, so the last page reads "total of total".
	    genPhotoPageWorker (imgFile,
		  thisImg,
		  (prevImg != null) ? prevImg.imgBasename : null,
		  (nextImg != null) ? nextImg.imgBasename : null,
		  ++counter, total, albumFileName, false, allowRaw);
	    if (isZip) {
	       // Flushing pushes bytes buffered in zipPs into the current entry before the entry is
	       // closed.
	       zipPs.flush();
	       zip.closeEntry();
	    } else
	       imgFile.close();

	    // advance
	    prevImg = thisImg;
	    // Each image written becomes the previous link for the next one.
	    thisImg = nextImg;
	 }
      }

      // Deviate from the overall flow somewhat here, since generation
      // of highlights can be conditionalized.
      if (! highlights)
	 return;

      {
	 // Highlight generation
	 ListIterator i = mainImageList.listIterator (0);
	 // Counters and neighbours restart so that highlight pages carry their own numbering and
	 // links.
	 prevImg = thisImg = nextImg = null;
	 counter = 0;

	 // find number of highlights to include
	 LinkedList useList = new LinkedList ();
	 Image imgEntry;
	 // Collects highlights that are displayed and allowed by showPrivate; useList.size() then
	 // equals getImageCount(true, showPrivate).
	 while (i.hasNext()) {
	    imgEntry = (Image) i.next();
	    if (imgEntry.imgDisplay && imgEntry.imgHighlight
		  && (showPrivate || ! imgEntry.imgPrivate))
	       useList.add (imgEntry);
	 }
	 // No highlight pages are written when no highlight is eligible.
	 total = useList.size();
	 if (total <= 0)
	    return;
	 // From here the walk runs over the filtered list, so prev and next skip non-highlights.
	 i = useList.listIterator (0);

	 // find first eligible highlight and start there
	 while (i.hasNext()) {
	    thisImg = (Image) i.next();
	    if (thisImg.imgDisplay)
	       break;
	    thisImg = null;
	 }

	 // now we're pointed at an image we can display
	 while (thisImg != null) {
	    // find next eligible image
	    nextImg = null;
	    while (i.hasNext()) {
	       nextImg = (Image) i.next();
	       if (nextImg.imgDisplay)
		  break;
	       nextImg = null;
	    }

	    // write the image file
	    if (isZip) {
	       imgFile = zipPs;
	       // Highlight pages are named with the "h_" prefix, and their neighbour links carry the
	       // same prefix.
	       zip.putNextEntry (new ZipEntry ("html"
		     + "/"
		     + "h_"
		     + thisImg.imgBasename
		     + ".html"));
	    } else {
	       imgFileName = outputDir + "h_" + thisImg.imgBasename + ".html";
	       imgFile = new PrintStream (new BufferedOutputStream
		     (new FileOutputStream (imgFileName)));
	    }
	    // The true argument makes the page's thumbnail links point to the highlight contact sheet.
	    genPhotoPageWorker (imgFile,
		  thisImg,
		  (prevImg != null) ? ("h_" + prevImg.imgBasename) : null,
		  (nextImg != null) ? ("h_" + nextImg.imgBasename) : null,
		  ++counter, total, albumFileName, true, allowRaw);
	    if (isZip) {
	       zipPs.flush();
	       zip.closeEntry();
	    } else
	       imgFile.close();

	    // advance
	    prevImg = thisImg;
	    thisImg = nextImg;
	 }
      }
   }

   void genContactPages(String outputDir, String albumFileName, boolean showPrivate)
      throws FileNotFoundException
   {
      // The full sheet is written first, then the highlight-only sheet; both are written even when
      // the section has highlights off.
      genContactPage(outputDir, albumFileName, false, showPrivate);
      genContactPage(outputDir, albumFileName, true, showPrivate);
   }
   void genContactPagesZip(ZipOutputStream zip, PrintStream zipPs,
	 String albumFileName, boolean showPrivate)
      throws IOException
   {
      genContactPageZip(zip, zipPs, albumFileName, false, showPrivate);
      genContactPageZip(zip, zipPs, albumFileName, true, showPrivate);
   }
   void genContactPage(String outputDir, String albumFileName,
	 boolean highlightsOnly, boolean showPrivate)
      throws FileNotFoundException
   {
      // outputDir is concatenated directly, so it needs its trailing separator; for secNum 2 this
      // gives s2_thumb.html or s2_h_thumb.html.
      String tFileName = outputDir
	 + "s" + secNum + (highlightsOnly ? ("_h") : "")
	 + "_thumb.html";
      // The stream is closed after the worker returns, which also flushes its buffer.
      PrintStream tFile = new PrintStream
	 (new BufferedOutputStream (new FileOutputStream (tFileName)));
      genContactPageWorker (tFile, albumFileName, highlightsOnly, showPrivate);
      tFile.close();
   }
   void genContactPageZip(ZipOutputStream zip, PrintStream zipPs,
	 String albumFileName,
	 boolean highlightsOnly, boolean showPrivate)
      throws IOException
   {
      // The entry sits under html/ beside the photo pages, so the relative links between them work
      // the same in both output modes.
      zip.putNextEntry (new ZipEntry ("html"
	    + "/"
	    + "s" + secNum + (highlightsOnly ? ("_h") : "")
	    + "_thumb.html"));
      genContactPageWorker (zipPs, albumFileName, highlightsOnly, showPrivate);
      // The flush comes before closeEntry so that buffered output lands in this entry.
      zipPs.flush();
      zip.closeEntry();
   }
   void genContactPageWorker (PrintStream tFile, String albumFileName,
	 boolean highlightsOnly, boolean showPrivate)
   {
      // A first pass over the eligible images measures the table before a second pass writes it.
      Image imgEntry;
      // spanMax is the widest per-cell thumbnail width, found as imgTXdim divided by imgTcells.
      // spanMaxBefore is the largest number of cells any thumbnail needed beyond the columns left
      // in its row.
      int spanMax = 0, spanMaxBefore = 0;
      int totalCellsBefore = 0;
      {
	 int skipColumns;
	 ListIterator i = mainImageList.listIterator (0);
	 while (i.hasNext()) {
	    imgEntry = (Image) i.next();
	    if (! imgEntry.imgDisplay)
	       continue;
	    if (highlightsOnly && (! imgEntry.imgHighlight))
	       continue;
	    if (showPrivate == false && imgEntry.imgPrivate)
	       continue;

	    // scan for maximum size, span of rows; a thumbnail without a width still takes its cells
	    if (imgEntry.imgTXdim > 0 && (imgEntry.imgTXdim / imgEntry.imgTcells) > spanMax)
	       spanMax = (imgEntry.imgTXdim / imgEntry.imgTcells);
	    // Gives the columns left in the current row; for example, with 4 columns and 3 cells used,
	    // 1 column is left.
	    skipColumns = Section.nContactCols - totalCellsBefore % Section.nContactCols;
	    // For instance, a 2-cell thumbnail with 1 column left overruns by 1, which raises
	    // spanMaxBefore to 1.
	    if (imgEntry.imgTcells - skipColumns > spanMaxBefore)
	       spanMaxBefore = imgEntry.imgTcells - skipColumns;
	    // A thumbnail that does not fit only advances to the end of the row, so the next one
	    // starts a fresh row; this mirrors the counting in the output loop below.
	    if (skipColumns < imgEntry.imgTcells) {
	       totalCellsBefore += skipColumns;
	    } else {
	       totalCellsBefore += imgEntry.imgTcells;
	    }
	 }
      }

      // This uses the same filter as both layout loops, so the heading count matches the number of
      // cells written.
      int contactImageCnt = getImageCount (highlightsOnly, showPrivate);

      // generate head
      tFile.println ("<head>");
      tFile.println ("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
      tFile.println ("<meta name=\"GENERATOR\" content=\"Jane Example's PhotoPage\">");
      // The title joins the album title, the section title and "Highlight " as far as each is
      // present, for example "Trip: Day 1: Highlight Thumbnails".
      tFile.println ("<title>"
	    + ((parentAlbum.albumTitle != null)
	    ? (parentAlbum.albumTitle + ": ") : "")
	    + ((secTitle != null) ? (secTitle + ": ") : "")
	    + ((highlightsOnly) ? "Highlight " : "")
	    + "Thumbnails"
	    + "</title>");
      tFile.println ("</head>");
      tFile.println ();
      tFile.println ("<body bgcolor=\"#FFFFFF\">");

      // header
      tFile.print ("<h2>");
      if (parentAlbum.albumTitle != null)
	 tFile.println (parentAlbum.albumTitle + ": ");
      tFile.println (((secTitle != null) ? secTitle
	       + "</h2>"
	       : "Untitled</h2>"));

      tFile.println ();
      tFile.println ("<p>" + ((highlightsOnly) ? "Highlight " : "")
	    + "Thumbnails: " + contactImageCnt + " images");

      // possibly link to slide show pages
      String slideShowFile = null;
      // Finds the first image the slide show would start from, using this sheet's own filter, so
      // that on the highlight sheet it is the first eligible highlight.
      if (imageCnt - imageNonDisplayCnt > 0) {
	 int slidePos;
	 for (slidePos = 0; slidePos < mainImageList.size(); slidePos++) {
	    imgEntry = (Image) mainImageList.get (slidePos);
	    if (! imgEntry.imgDisplay)
	       continue;
	    if (highlightsOnly && ! imgEntry.imgHighlight)
	       continue;
	    if (showPrivate == false && imgEntry.imgPrivate)
	       continue;
	    break;
	 }
	 if (slidePos < mainImageList.size())
	    slideShowFile = ((Image) mainImageList.get (slidePos)).imgBasename;
      }
      // The highlight sheet links to the "h_" page so that the slide show stays within the
      // highlights.
      if (highlightsOnly && slideShowFile != null)
	 slideShowFile = "h_" + slideShowFile;
      if (slideShowFile != null)
	 tFile.println ("<p><a href=\"" + slideShowFile + ".html\">View as slide show</a><br>");

      // The album page lives one directory above the html pages.
      tFile.println ("<a href=\"../" + albumFileName + "\">"
	       + "Back to Album page</a>");

      tFile.println ("<hr>");
      tFile.println ();
      tFile.println ("<!-- Begin images -->");
      tFile.println ();
      // totalCells tracks the used columns with the same advance rule as the first pass.
      int totalCells = 0, skipColumns;
      // generate thumbnails
      tFile.println ("<table border=\"1\" cellpadding=\"7\">");
      ListIterator i = mainImageList.listIterator (0);
      while (i.hasNext()) {
	 
	 imgEntry = (Image) i.next();

	 if (! imgEntry.imgDisplay)
	    continue;
	 if (highlightsOnly && (! imgEntry.imgHighlight))
	    continue;
	 if (showPrivate == false && imgEntry.imgPrivate)
	    continue;

	 // A new row opens whenever the used columns reach a multiple of nContactCols, including the
	 // very first cell.
	 if (totalCells % Section.nContactCols == 0)
	    tFile.println ("  <tr>");
	 // A multi-cell thumbnail gets colspan and a width of spanMax times its cell count; for
	 // example, spanMax 120 and 2 cells gives width 240.
	 if (imgEntry.imgTcells > 1)
	    tFile.println ("    <td width=\"" + (spanMax * imgEntry.imgTcells) + "\" colspan=\""
		  + imgEntry.imgTcells + "\" align=\"center\""
		  + " valign=\"center\">");
	 else
	    tFile.println ("    <td width=\"" + spanMax + "\" align=\"center\""
		  + " valign=\"center\">");
	 // The link targets the photo page in the same directory; on the highlight sheet it targets
	 // the "h_" page.
	 tFile.print ("      <a href=\""
	       + (highlightsOnly ? "h_" : "")
	       + imgEntry.imgBasename + ".html\">");
	 tFile.println ("<img border=\"0\" src=\"../" + imgEntry.imgThumbfile
	       + "\" width=\"" + imgEntry.imgTXdim
	       + "\" height=\"" + imgEntry.imgTYdim + "\"></a>");
	 if (imgEntry.imgCaption != null) {
	    tFile.print ("<br><a href=\""
		  + (highlightsOnly ? "h_" : "")
		  + imgEntry.imgBasename + ".html\">");
	    tFile.print ("<font size=\"-1\">");
	    tFile.print (imgEntry.imgCaption);
	    tFile.println ("</font></a>");
	 }
	 tFile.println ("    </td>");
	 // Same advance as in the first pass: for example, with totalCells 2 and a 3-cell thumbnail, 2
	 // columns are left, so totalCells jumps to 4 and the row closes.
	 skipColumns = Section.nContactCols - totalCells % Section.nContactCols;
	 if (skipColumns < imgEntry.imgTcells) {
	    totalCells += skipColumns;
	 } else {
	    totalCells += imgEntry.imgTcells;
	 }
	 // After each full row, spanMaxBefore empty cells of width spanMax are written before the row
	 // is closed.
	 if (totalCells % Section.nContactCols == 0) {
	    // spacers
	    for (skipColumns = 0; skipColumns < spanMaxBefore; skipColumns++)
	       tFile.println ("    <td width=\"" + spanMax + "\"></td>");
	    tFile.println ("  </tr>");
	 }
      }

      tFile.println ("</table>");
      tFile.println ();
      tFile.println ("<p>");
      tFile.println ("<a href=\"../" + albumFileName + "\">"
	    + "Back to Album page</a>");
      tFile.println ("<p>");

      // footer
      Album.genHTMLFooter (tFile);

      // Called once per contact sheet, just as genPhotoPageWorker calls it once per photo page.
      Album.bumpProgress();
   }

   void genPhotoPageWorker (PrintStream imgFile,
	 Image imgEntry, String prevBasename, String nextBasename,
	 int counter, int total,
	 String albumFileName,
	 boolean highlightsOnly, boolean allowRaw)
   {
      // header
      imgFile.println ("<head>");
      imgFile.println ("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1252\">");
      imgFile.println ("<meta name=\"GENERATOR\" content=\"Jane Example's PhotoPage\">");
      imgFile.println ("<title>"
	    + ((parentAlbum.albumTitle != null)
	       ? (parentAlbum.albumTitle + ": ")
	       : "")
	    + imgEntry.imgBasename
	    + "</title>");
      imgFile.println ("</head>");
      imgFile.println ();
      imgFile.println ("<body bgcolor=\"#FFFFFF\">");
      imgFile.println ();

      // prevBasename and nextBasename might be null; no wrapping links are made
      if (parentAlbum.topNav) {
	 // A null prevBasename or nextBasename leaves that navigation cell empty, so the first and
	 // last pages show no previous or next button.
	 imgFile.println ("<!-- Navigation -->");
	 imgFile.println ();
	 imgFile.println ("<div align=\"center\">");
	 imgFile.println ("  <center>");
	 imgFile.println ("  <table border=\"0\" width=\"100%\">");
	 imgFile.println ("    <tr>");

	 imgFile.print ("      <td width=\"25%\" align=\"center\">");
	 if (prevBasename != null) {
	    // previous button
	    imgFile.print ("<a href=\""
		  + prevBasename
		  + ".html\">");
	    imgFile.println ("<img border=\"0\" src=\"../icons/prev.gif\" width=\"40\" height=\"38\""
		  + " alt=\"Previous Image\"></a><br>");
	 }
	 imgFile.println ("</td>");

	 imgFile.print ("      <td width=\"25%\" align=\"center\">");
	 // link back to the album page
	 imgFile.println ("<a href=\"../" + albumFileName + "\">"
	       + "<img border=\"0\" src=\"../icons/home.gif\""
	       + " width=\"40\" height=\"38\""
	       + " alt=\"Album Page\"></a><br>");

	 // The thumbnail link goes to the full or highlight contact sheet of this section, whichever
	 // matches the page set being written.
	 imgFile.print ("      <td width=\"25%\" align=\"center\">");
	 // Add thumbnail
	 imgFile.println ("<a href=\"s" + secNum + (highlightsOnly ? "_h" : "")
	       + "_thumb.html" + "\">"
	       + "<img border=\"0\" src=\"../icons/thumb.gif\""
	       + " width=\"40\" height=\"38\""
	       + " alt=\"Thumbnails\"></a><br>");

	 imgFile.print ("      <td width=\"25%\" align=\"center\">");
	 if (nextBasename != null) {
	    // next button
	    imgFile.print ("<a href=\""
		  + nextBasename
		  + ".html\">");
	    imgFile.println ("<img border=\"0\" src=\"../icons/next.gif\" width=\"40\""
		  + " height=\"38\" alt=\"Next Image\"></a><br>");
	 }
	 imgFile.println ("</td>");

	 imgFile.println ("    </tr>");
	 imgFile.println ("  </table>");
	 imgFile.println ("  </center>");
	 imgFile.println ("</div>");
      }

      imgFile.println ("<!-- Image -->");
      imgFile.println ();
      imgFile.println ("<div align=\"center\">");
      imgFile.println ("  <center>");
      imgFile.print ("  <table border=\"0\" ");
      // The width attribute is written only for a positive dimension, so an image with no known
      // size lets the browser size the table.
      if (imgEntry.imgXdim > 0)
	 imgFile.print ("width=\"" + imgEntry.imgXdim + "\" ");
      imgFile.println ("cellspacing=\"0\" cellpadding=\"0\">");
      imgFile.println ("    <tr>");
      imgFile.print ("      <td ");
      int nCols = 1;
      if (imgEntry.imgLinkraw && allowRaw)
	 nCols++;
      if (parentAlbum.albumCopyright != null)
	 nCols++;
      // With a single footer cell the image cell needs no colspan.
      if (nCols > 1)
	 imgFile.print ("colspan=\"" + nCols + "\" ");
      // The image path is relative to the parent directory, just like the thumbnail src on the
      // contact sheet.
      imgFile.print (
	   "width=\"100%\" align=\"center\"><img border=\"0\""
	 + " src=\"../" + imgEntry.imgFile
	 + "\"");
      if (imgEntry.imgXdim > 0)
	 imgFile.print (" width=\"" + imgEntry.imgXdim + "\"");
      if (imgEntry.imgYdim > 0)
	 imgFile.print (" height=\"" + imgEntry.imgYdim + "\"");
      imgFile.println ("></td>");
      imgFile.println ("    </tr>");
      imgFile.println ("    <tr>");
      // The raw link needs both the image's own linkraw flag and the caller's allowRaw, and each
      // combination has its own footer layout that matches nCols.
      if (imgEntry.imgLinkraw && allowRaw) {
	 if (parentAlbum.albumCopyright != null) {
	    imgFile.println ("      <td width=\"33%\" align=\"left\">"
		  + "<font size=\"-2\">" + parentAlbum.albumCopyright + "</font>"
		  + "</td>");
	    imgFile.println ("      <td width=\"33%\" align=\"center\">"
		  + "<font size=\"-1\">"
		  + counter + " of " + total
		  + "</font></td>");
	    imgFile.println ("      <td width=\"33%\" align=\"right\">"
		  + "<font size=\"-1\">"
		  + "<a href=\"../" + imgEntry.imgRawfile + "\">Raw (large) image</a>"
		  + "</font></td>");
	 } else {
	    imgFile.println ("      <td width=\"50%\" align=\"left\">"
		  + "<font size=\"-1\">"
		  + counter + " of " + total
		  + "</font></td>");
	    imgFile.println ("      <td width=\"50%\" align=\"right\">"
		  + "<font size=\"-1\">"
		  + "<a href=\"../" + imgEntry.imgRawfile + "\">Raw (large) image</a>"
		  + "</font></td>");
	 }
      } else if (parentAlbum.albumCopyright != null) {
	 imgFile.println ("      <td width=\"50%\" align=\"left\">"
	       + "<font size=\"-1\">"
	       + counter + " of " + total
	       + "</font></td>");
	 imgFile.println ("      <td width=\"50%\" align=\"right\">"
	       + "<font size=\"-2\">"
	       + parentAlbum.albumCopyright
	       + "</font></td>");
      } else {
	 imgFile.println ("      <td width=\"100%\" align=\"left\">"
	       + "<font size=\"-1\">"
	       + counter + " of " + total
	       + "</font></td>");
      }
      imgFile.println ("    </tr>");
      imgFile.println ("  </table>");
      imgFile.println ("  </center>");
      imgFile.println ("</div>");
      imgFile.println ();
      imgFile.println ("<!-- Caption -->");
      imgFile.println ();

      // interior caption
      imgFile.println ("<div align=\"center\">");
      imgFile.println ("  <center>");
      // A missing caption writes nothing here; a missing description also skips its table.
      if (imgEntry.imgCaption != null) {
	 imgFile.print ("    <p>");
	 imgFile.print (imgEntry.imgCaption);
	 imgFile.println ("    </p>");
      }
      // imgDescr is set for every image that came through visit, even when it is empty, so this
      // block is usually written.
      if (imgEntry.imgDescr != null) {
	 // The empty paragraph keeps space above the description when there is no caption.
	 if (imgEntry.imgCaption == null)
	    imgFile.println ("    <p> </p>");
	 imgFile.println ("    <table align=\"center\" border=\"0\" width=\"75%\">");
	 imgFile.println ("      <tr><td align=\"left\" width=\"100%\">");
	 imgFile.println (imgEntry.imgDescr);
	 imgFile.println ("      </td></tr>");
	 imgFile.println ("    </table>");
      }
      imgFile.println ("  </center>");
      imgFile.println ("</div>");

      // small technical caption
      if (imgEntry.imgDate != null || imgEntry.imgTech != null) {
	 // The date and technical lines are written only for fields that are present.
	 imgFile.println ("<div align=\"center\">");
	 imgFile.println ("  <center>");
	 if (imgEntry.imgDate != null)
	    imgFile.println ("    <p><font size=\"-1\">"
		  + imgEntry.imgDate + "</font></p>");
	 if (imgEntry.imgTech != null)
	    imgFile.println ("    <p><font size=\"-1\">"
		  + "<i>Technical data: " + imgEntry.imgTech + "</i>"
		  + "</font></p>");
	 imgFile.println ("  </center>");
	 imgFile.println ("</div>");
      }

      imgFile.println ();

      // The bottom navigation repeats the top one with text labels, and is controlled separately
      // by the album's bottomNav flag.
      if (parentAlbum.bottomNav) {
	 // bottom navigation
	 imgFile.println ("<!-- Navigation -->");
	 imgFile.println ();
	 imgFile.println ("<div align=\"center\">");
	 imgFile.println ("  <center>");

	 imgFile.println ("  <table border=\"0\" width=\"100%\">");

	 // the next-previous matrix
	 imgFile.println ("    <tr>");
	 imgFile.print ("      <td width=\"25%\" align=\"center\">");
	 // As at the top, a missing neighbour leaves this cell empty.
	 if (prevBasename != null) {
	    // previous button
	    imgFile.print ("<a href=\""
		  + prevBasename
		  + ".html\">");
	    imgFile.println ("<img border=\"0\" src=\"../icons/prev.gif\" width=\"40\" height=\"38\"></a><br>");
	    imgFile.print ("        <font size=\"-1\">");
	    imgFile.print ("<a href=\""
		  + prevBasename
		  + ".html\">Previous Image</a>"
		  + "</font>");
	 }
	 imgFile.println ("</td>");
	 imgFile.print ("      <td width=\"25%\" align=\"center\">");
	 // link back to the album page
	 imgFile.println ("<a href=\"../" + albumFileName + "\">"
	       + "<img border=\"0\" src=\"../icons/home.gif\""
	       + " width=\"40\" height=\"38\"></a><br>");
	 imgFile.println ("        <font size=\"-1\">"
	       + "<a href=\"../" + albumFileName + "\">Album page</a>"
	       + "</font></td>");
	 imgFile.print ("      <td width=\"25%\" align=\"center\">");
	 // Add thumbnail
	 imgFile.println ("<a href=\"s" + secNum + (highlightsOnly ? "_h" : "")
	       + "_thumb.html" + "\">"
	       + "<img border=\"0\" src=\"../icons/thumb.gif\""
	       + " width=\"40\" height=\"38\"></a><br>");
	 imgFile.println ("        <font size=\"-1\"><a href=\"s"
	       // Add thumbnails
	       + secNum + (highlightsOnly ? "_h" : "")
	       + "_thumb.html" + "\">Thumbnails</a>"
	       + "</font></td>");
	 imgFile.print ("      <td width=\"25%\" align=\"center\">");
	 if (nextBasename != null) {
	    // next button
	    imgFile.print ("<a href=\""
		  + nextBasename
		  + ".html\">");
	    imgFile.println ("<img border=\"0\" src=\"../icons/next.gif\""
		  + " width=\"40\" height=\"38\"></a><br>");
	    imgFile.print ("        <font size=\"-1\">");
	    imgFile.print ("<a href=\""
		  + nextBasename
		  + ".html\">Next Image</a>"
		  + "</font>");
	 }
	 imgFile.println ("</td>");
	 imgFile.println ("    </tr>");

	 imgFile.println ("  </table>");
	 imgFile.println ("  </center>");
	 imgFile.println ("</div>");
      }

      // footer
      imgFile.println ("<p>");
      // The footer and progress step end every photo page in the same way as the contact sheets.
      Album.genHTMLFooter (imgFile);

      // This runs once per page, so a section adds getPageCount(showPrivate) steps when all its
      // pages are generated.
      Album.bumpProgress();
   }

   void writePMD (PrintStream outputFile) {

      // Writes the section back in the tag and attribute form that visit reads, with each image's
      // description placed as its tag body.
      outputFile.println ("  <Section"
	    + " highlights=\"" + highlights + "\""
	    + " contactsheet=\"" + contactsheet + "\">");
      // A null title is written as "Untitled section", so a reload gets that text as its title.
      outputFile.println ("  <SectionTitle>"
	    + ((secTitle != null) ? secTitle : "Untitled section")
	    + "</SectionTitle>");

      Image imgEntry;
      ListIterator i = mainImageList.listIterator (0);
      // code for each image in block
      while (i.hasNext()) {
	 imgEntry = (Image) i.next();
	 // Every attribute name here is one that visit recognises; file names and dimensions are
	 // written even when null or zero.
	 outputFile.println ("    <Image basename=\""
	       + imgEntry.imgBasename + "\"");
	 outputFile.println ("           rawfile=\""
	       + imgEntry.imgRawfile
	       + "\"");
	 outputFile.println ("           imgfile=\""
	       + imgEntry.imgFile
	       + "\"");
	 outputFile.println ("           thumbfile=\""
	       + imgEntry.imgThumbfile
	       + "\"");
	 outputFile.println ("           sizex=\""
	       + imgEntry.imgXdim + "\"");
	 outputFile.println ("           sizey=\""
	       + imgEntry.imgYdim + "\"");
	 outputFile.println ("           tsizex=\""
	       + imgEntry.imgTXdim + "\"");
	 outputFile.println ("           tsizey=\""
	       + imgEntry.imgTYdim + "\"");
	 outputFile.println ("           thumbcells=\""
	       + imgEntry.imgTcells + "\"");
	 // Double quotes become single quotes so that the value cannot end the quoted attribute early;
	 // for example, a"b is written as a'b.
	 if (imgEntry.imgProcFlags != null)
	    outputFile.println ("           procflags=\""
		  + imgEntry.imgProcFlags.replace ('"', '\'') + "\"");
	 if (imgEntry.imgTProcFlags != null)
	    outputFile.println ("           tprocflags=\""
		  + imgEntry.imgTProcFlags.replace ('"', '\'') + "\"");
	 outputFile.println ("           tzoffset=\""
	       + imgEntry.imgProcTzDelta + "\"");
	 // A missing date or technical value is written as an empty quoted string.
	 outputFile.println ("           date=\""
	       + ((imgEntry.imgDate != null)
		  ? imgEntry.imgDate : "")
	       + "\"");
	 outputFile.println ("           technical=\""
	       + ((imgEntry.imgTech != null)
		  ? imgEntry.imgTech : "")
	       + "\"");
	 outputFile.println ("           display=\""
	       + imgEntry.imgDisplay + "\"");
	 outputFile.println ("           highlight=\""
	       + imgEntry.imgHighlight + "\"");
	 outputFile.println ("           private=\""
	       + imgEntry.imgPrivate + "\"");
	 outputFile.println ("           linkraw=\""
	       + imgEntry.imgLinkraw + "\"");
	 // The caption gets the same quote replacement, so a reload reads back the replaced text and
	 // not the original quotes.
	 outputFile.println ("           caption=\""
	       + ((imgEntry.imgCaption != null) ? imgEntry.imgCaption.replace ('"', '\'') : "")
	       + "\">");
	 // A description made only of whitespace is dropped, so it does not come back on reload.
	 if (imgEntry.imgDescr != null && ! imgEntry.imgDescr.trim().equals ("")) {
	    // don't want to print a newline if the image description is empty
	    outputFile.println (imgEntry.imgDescr);
	 }
	 outputFile.println ("    </Image>");
	 // A blank line separates images, with none after the last one.
	 if (i.hasNext())
	    outputFile.println();
      }
      outputFile.println ("  </Section>");
      outputFile.println ();
   }
}
