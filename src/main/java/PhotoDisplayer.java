/*
 * Shows the images of one section as a grid of thumbnail cells in the right-hand panel, and lets
 * the user select, caption, flag, reorder and edit them. reload starts a background thread that
 * runs createDisplayer, which loads each thumbnail through loadImage into imgVec and then calls
 * updateLayout. updateLayout works out the cell width and column count from the thumbnail sizes
 * and builds a new panel. It hands that panel to the event thread, which installs it only if the
 * section is still the displayed one. The mouse handlers share the possibleDragReselect and
 * dragged flags to tell a click from a drag. The popup menu and PhotoPropDialog change image flags
 * and keep the section's counters and tree nodes in step.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.border.LineBorder;

/**
 * Implements Runnable so that reload can run the slow thumbnail loading on its own thread. It
 * listens to mouse events on the panel background and on every cell that updateLayout creates.
 */
class PhotoDisplayer
   implements Runnable,
   MouseListener, MouseMotionListener
{

   /**
    * Section whose mainImageList supplies the images; its highlight, private and non-display
    * counters and its tree nodes are updated by the flag toggles.
    */
   Section				assocSec = null;
   /**
    * Rebuilt by every updateLayout and reload; mousePressed compares the event source with it to
    * detect presses on the empty background.
    */
   JPanel				panel = null;
   /**
    * Holds the current selection; reload replaces it with a fresh instance, so earlier selections
    * do not carry over.
    */
   SelectionMgr			selMgr = null;
   /**
    * Display-order list of Image objects that already have loaded icons. The move actions edit it
    * the same way as assocSec.mainImageList. Its indices drive shift-click range selection and the
    * dialog's Prev/Next buttons.
    */
   Vector				imgVec = null;
   /**
    * Placeholder drawn once in the constructor and returned by loadImage when neither the URL nor
    * the local file gives a LOADING or COMPLETE image.
    */
   ImageIcon				brokenLink = null;
   /**
    * Viewport size used for layout. It stays -1 until updateLayout first derives it from the split
    * pane; after that, resize updates it.
    */
   int				width = -1;
   int				height = -1;
   /**
    * Horizontal pixels left over after fitting whole columns; resize uses it to decide whether the
    * current column count still fits.
    */
   int				sparePixelsX = -1;
   /**
    * Width of one cell including horizontal gap and both borders; recomputed on every layout.
    */
   int				uiCellWidth = -1;
   int				maxDim = 0;
   /**
    * Set by a plain press on a cell that is already selected, so that the release can narrow the
    * selection to that cell unless a drag happened in between.
    */
   boolean				possibleDragReselect = false;
   boolean				dragged = false;

   /**
    * Width of the line border around each thumbnail label; also part of MARGIN and of the cell
    * width.
    */
   static final int			BORDER = 2;

   // image margin in pixels
   static final int			MARGIN = BORDER + 3;

   // horizontal gap between cells in pixels
   static final int			HORIZ_GAP = 6;

   // vertical gap between rows in pixels
   static final int			VERT_GAP = 6;

   // vertical gap between image and caption
   static final int			CAPTION_GAP = 3;

   /**
    * Wraps another icon and draws a red X across its full area; used for images whose imgDisplay
    * flag is false. The wrapped icon is painted first so the cross stays on top.
    */
   static class CrossedIcon extends ImageIcon
   {

      ImageIcon				origIcon;
      int				w;
      int				h;
			private final PhotoDisplayer displayer;


      public CrossedIcon(PhotoDisplayer displayer, ImageIcon origIcon)
      {
	 super(origIcon.getImage());
	 this.displayer = displayer;
	 this.origIcon = origIcon;
	 // The size is captured once from the wrapped icon, so the cross spans the thumbnail as it was
	 // when the wrapper was built.
	 w = origIcon.getIconWidth();
	 h = origIcon.getIconHeight();
      }

      public void paintIcon(Component c, Graphics g, int x, int y)
      {
	 origIcon.paintIcon(c, g, x, y);
	 g.setColor(Color.red);
	 // Subtracting 1 keeps the lines inside the icon; for example, a 160x120 icon at (0,0) gets
	 // lines from (0,0) to (159,119) and from (0,119) to (159,0).
	 g.drawLine(x, y, x + w - 1, y + h - 1);
	 g.drawLine(x, y + h - 1, x + w - 1, y);
      }

   }

   /**
    * Wraps an icon and stamps a 20x20 yellow square with a blue H in its bottom-right corner,
    * marking highlighted images.
    */
   static class HIcon extends ImageIcon
   {

      ImageIcon				origIcon;
      int				w;
      int				h;
			private final PhotoDisplayer displayer;


      public HIcon(PhotoDisplayer displayer, ImageIcon origIcon)
      {
	 super(origIcon.getImage());
	 this.displayer = displayer;
	 this.origIcon = origIcon;
	 w = origIcon.getIconWidth();
	 h = origIcon.getIconHeight();
      }

      public void paintIcon(Component c, Graphics g, int x, int y)
      {
	 origIcon.paintIcon(c, g, x, y);
	 g.setColor(Color.yellow);
	 g.fillRect(x + w - 20, y + h - 20, 20, 20);
	 g.setColor(Color.blue);
	 // The font is decoded on every paint. The letter is placed using its own width and ascent so
	 // that it sits near the middle of the square.
	 Font f = Font.decode("Helvetica-BOLD-18");
	 FontMetrics fm = g.getFontMetrics(f);
	 int cw = fm.charWidth('H');
	 int ca = fm.getAscent();
	 g.setFont(f);
	 // The horizontal centre is 10 pixels left of the right edge; with w=160 and cw=12 the letter
	 // starts at x+144. The baseline at y+h-12 plus half the ascent puts the letter's body around
	 // 12 pixels above the bottom.
	 g.drawString("H", x + w - 10 - cw/2,
		      y + h - 12 + ca/2);
      }

   }

   /**
    * Like HIcon, but uses a red square with a yellow P in the bottom-left corner to mark private
    * images. PhotoCell and regenIcon wrap HIcon inside PIcon, so an image with both flags shows
    * both badges, one in each corner.
    */
   static class PIcon extends ImageIcon
   {

      ImageIcon				origIcon;
      int				w;
      int				h;
			private final PhotoDisplayer displayer;


      public PIcon(PhotoDisplayer displayer, ImageIcon origIcon)
      {
	 super(origIcon.getImage());
	 this.displayer = displayer;
	 this.origIcon = origIcon;
	 w = origIcon.getIconWidth();
	 h = origIcon.getIconHeight();
      }

      public void paintIcon(Component c, Graphics g, int x, int y)
      {
	 origIcon.paintIcon(c, g, x, y);
	 g.setColor(Color.red);
	 g.fillRect(x, y + h - 20, 20, 20);
	 g.setColor(Color.yellow);
	 Font f = Font.decode("Helvetica-BOLD-18");
	 FontMetrics fm = g.getFontMetrics(f);
	 int cw = fm.charWidth('P');
	 int ca = fm.getAscent();
	 g.setFont(f);
	 // x+10 is the horizontal centre of the 20-pixel square at the left edge.
	 g.drawString("P", x + 10 - cw/2, y + h - 12 + ca/2);
      }

   }

   /**
    * One grid cell: the thumbnail label in the centre and the caption label below it. Both labels
    * and the cell itself are stored back on the Image (uiLabel, uiCaption, uiCell), so regenIcon,
    * the caption editor and the dialog can update them in place.
    */
   static class PhotoCell extends JPanel
   {

      Image				assocImg = null;
			private final PhotoDisplayer displayer;


      /**
       * cw is the uiCellWidth computed by updateLayout.
       */
      public PhotoCell(PhotoDisplayer displayer, Image img, int cw, PhotoDisplayer imgAreaSrc)
      {
	 super(new BorderLayout());
	 this.displayer = displayer;

	 assocImg = img;
	 // Back-link used by regenIcon to reach this cell's background and its select().
	 img.uiCell = this;

	 setBackground(Color.white);
	 setBorder(new EtchedBorder());

	 LineBorder lineBorder = null;

	 // The display icon is always rebuilt from the original. The wrapping order is highlight, then
	 // private, then cross, so the cross is painted last and covers both badges.
	 img.uiDispIcon = img.uiOrigIcon;

	 if (img.imgHighlight)
	    img.uiDispIcon = new HIcon(displayer, img.uiDispIcon);

	 if (img.imgPrivate)
	    img.uiDispIcon = new PIcon(displayer, img.uiDispIcon);

	 if (img.imgDisplay == false)
	    img.uiDispIcon = new CrossedIcon(displayer, img.uiDispIcon);

	 // Unselected look: a white border that matches the white cell background.
	 if (lineBorder == null)
	    lineBorder = new LineBorder(Color.white, BORDER);

	 img.uiLabel = new JLabel(img.uiDispIcon);
	 img.uiLabel.setBorder(lineBorder);

	 // A null caption shows placeholder text. The placeholder is never written back into
	 // imgCaption.
	 if (img.imgCaption != null)
	    img.uiCaption = new JLabel(img.imgCaption, JLabel.CENTER);
	 else
	    img.uiCaption = new JLabel("<no caption>", JLabel.CENTER);

	 // Cells are recreated on every layout, so the selected appearance has to be applied again
	 // from selMgr.
	 if (displayer.selMgr.isSelected(img))
	    select();

	 add(img.uiLabel, BorderLayout.CENTER);
	 add(img.uiCaption, BorderLayout.SOUTH);

	 // Thumbnails that span several cells get a multiple of the cell width: cw=170 and imgTcells=2
	 // give w=340, and the height is 170 plus the caption height plus 3. Setting all four sizes
	 // pins the cell so the box layout does not stretch it.
	 int w = cw * img.imgTcells;
	 int h =  cw +
	    (int) img.uiCaption.getPreferredSize().getHeight() + CAPTION_GAP;

	 Dimension d = new Dimension(w, h);

	 setSize(d);
	 setMaximumSize(d);
	 setPreferredSize(d);
	 setMinimumSize(d);

      }

      /**
       * Inverts the colours: black background, white caption text, a black border round the image
       * and a thin white outer line.
       */
      void select()
      {
	 assocImg.uiCaption.setForeground(Color.white);
	 setBackground(Color.black);
	 assocImg.uiLabel.setBorder(new LineBorder(Color.black, BORDER));
	 setBorder(new LineBorder(Color.white));
      }

      /**
       * Restores the same look the constructor builds for an unselected cell.
       */
      void deselect()
      {
	 assocImg.uiCaption.setForeground(Color.black);
	 setBackground(Color.white);
	 assocImg.uiLabel.setBorder(new LineBorder(Color.white, BORDER));
	 setBorder(new EtchedBorder());
      }

   }


   /**
    * Only prepares state; images are loaded later, when run or createDisplayer is called.
    */
   public PhotoDisplayer(Section sec)
   {

      assocSec = sec;
      selMgr = new SelectionMgr();
      // Initial capacity comes from the section's image count, so loading does not make the vector
      // grow repeatedly.
      imgVec = new Vector(sec.imageCnt);

      BufferedImage tmpImg;
      Graphics2D g2d;

      // Draws a 160x120 light grey box with a black outline and both diagonals, used as the
      // broken-image placeholder.
      tmpImg = new BufferedImage(160, 120, BufferedImage.TYPE_INT_RGB);
      g2d = (Graphics2D) tmpImg.getGraphics();
      g2d.setColor(Color.lightGray);
      g2d.fillRect(0, 0, 159, 119);
      g2d.setColor(Color.black);
      g2d.drawRect(0, 0, 159, 119);
      g2d.drawLine(0, 0, 159, 119);
      g2d.drawLine(0, 119, 159, 0);
      brokenLink = new ImageIcon(tmpImg);

   } // PhotoDisplayer(...)

   /**
    * Thread entry point used by reload.
    */
   public void run()
   {
      createDisplayer();
   }

   /**
    * Loads every image of the section in list order and posts a progress message before each load,
    * then lays out the grid with status messages shown.
    */
   void createDisplayer()
   {

      int counter = 0;
      ListIterator itr = assocSec.mainImageList.listIterator(0);

      while (itr.hasNext())
      {
	 Image img;
	 // status is final so the anonymous Runnable can capture it. Each pass builds its own text,
	 // for example 'Loading images for "Trip": 3/10...'.
	 final String status;
	 img = (Image) itr.next();
	 counter++;
	 status = "Loading images for \"" +
	    assocSec.toString() + "\": " +
	    counter + "/" + assocSec.imageCnt + "...";
	 // Status updates go through invokeLater because this loop runs on the loader thread, not the
	 // event thread.
	 SwingUtilities.invokeLater(new Runnable() {
	       public void run() { PhotoPage.setStatusLock(status); }
	    });
	 img.uiOrigIcon = loadImage(img);
	 imgVec.add(img);
      }

      updateLayout();

   } // createDisplayer()

   /**
    * Loads one image, appends it at the end and lays out again without status messages, scrolling
    * down so the new cell comes into view.
    */
   void addNewImage(Image img)
   {
      img.uiOrigIcon = loadImage(img);
      imgVec.add(img);
      updateLayout(false, true);
   }

   /**
    * Default relayout: shows status messages and does not scroll.
    */
   void updateLayout()
   {
      updateLayout(true, false);
   }

   /**
    * Works out the cell size and column count, builds a new panel made of horizontal row boxes
    * inside one vertical box, and then, on the event thread, wraps it in a new scroll pane. The
    * scroll pane is installed only if this section is still the displayed one.
    */
   void updateLayout(final boolean displayStatus, final boolean scrollDown)
   {
      if (displayStatus)
	 SwingUtilities.invokeLater(new Runnable() {
	       public void run()
	       {
		  PhotoPage.setStatusLock("Laying out images...");
	       }});
      
      // On the first layout, or when a stored size is not positive, the size comes from the split
      // pane: its width minus the left component and the divider, less 20 pixels, and the left
      // component's height less 18.
      if (width <= 0 || height <= 0) {
	 width = PhotoPage.splitPane.getWidth() -
	    PhotoPage.splitPane.getLeftComponent().getWidth() -
	    PhotoPage.splitPane.getDividerSize() -20;
	 height = PhotoPage.splitPane.getLeftComponent().getHeight() -18;
      }
      
      // Finds the widest width per cell and the tallest height. Widths are divided by imgTcells,
      // so a two-cell thumbnail 320 pixels wide counts as 160. Dimensions that are not positive
      // are skipped.
      int maxTXdim = 0;
      int maxTYdim = 0;
      Enumeration eitr = imgVec.elements();
      
      while (eitr.hasMoreElements())
      {
	 Image elem = (Image) eitr.nextElement();
	 if (elem.imgTXdim > 0)
	    if ((elem.imgTXdim / elem.imgTcells) > maxTXdim)
	       maxTXdim = elem.imgTXdim / elem.imgTcells;
	 if (elem.imgTYdim > 0)
	    if (elem.imgTYdim > maxTYdim)
	       maxTYdim = elem.imgTYdim;
      }

      // use the tallest height if it exceeds the widest width by at most half
      if (maxTYdim > maxTXdim &&
	  maxTYdim - maxTXdim <= maxTXdim / 2)
	 maxDim = maxTYdim;
      else
	 maxDim = maxTXdim;

      // With widths of 160 and heights of 120, maxDim is 160. A height of 200 is 40 above 160,
      // within half of 160, so maxDim becomes 200. A height of 300 is 140 above, so maxDim stays
      // 160. A maxDim of 160 gives a cell width of 160+6+4=170.
      uiCellWidth = maxDim + HORIZ_GAP + BORDER*2;

      // Whole columns must fit inside the two margins: a width of 800 gives (800-10)/170 = 4
      // columns. At least one column is kept even when the viewport is narrower than one cell.
      int cols = (width - MARGIN*2) / uiCellWidth;
      if (cols < 1)
	 cols = 1;

      // In that example the leftover is 790-680 = 110 pixels. It is negative when the single
      // forced column does not fit.
      sparePixelsX = width - MARGIN*2 - uiCellWidth * cols;

      // Listeners go on both the panel and each cell, so a press on the background is reported
      // with the panel as source and clears the selection.
      panel = new JPanel(new BorderLayout());
      panel.addMouseListener(this);
      panel.addMouseMotionListener(this);
      panel.setBackground(Color.white);
      Box box = Box.createVerticalBox();
      box.add(Box.createVerticalStrut(MARGIN));
      int curCol = 0;
      Box horBox = null;
      
      eitr = imgVec.elements();
      while (eitr.hasMoreElements())
      {
	 Image elem = (Image) eitr.nextElement();
	 // A new row starts before the first image and each time the running column count reaches
	 // cols. curCol grows by imgTcells, so a wide image can push a row past cols: with cols=4 and
	 // widths 1,1,1,2, all four images share one row that spans 5 columns.
	 if (curCol >= cols || curCol == 0)
	 {
	    if (horBox != null)
	    {
	       // Closes a finished row with the right margin and then glue, which keeps the cells
	       // left-aligned.
	       horBox.add(Box.createHorizontalStrut(MARGIN));
	       horBox.add(Box.createHorizontalGlue());
	       box.add(horBox);
	    }
	    curCol = 0;
	    horBox = Box.createHorizontalBox();
	    horBox.add(Box.createHorizontalStrut(MARGIN));
	 }
	 PhotoCell cell = new PhotoCell(this, elem, uiCellWidth, this);
	 cell.addMouseListener(this);
	 cell.addMouseMotionListener(this);
	 horBox.add(cell);
	 curCol += elem.imgTcells;
      }

      // Closes the last row. With no images, horBox stays null and the panel holds only the top
      // margin strut.
      if (horBox != null)
      {
	 horBox.add(Box.createHorizontalGlue());
			horBox.add(Box.createHorizontalStrut(MARGIN));
	 box.add(horBox);
	 box.add(Box.createVerticalGlue());
	 box.add(Box.createVerticalStrut(MARGIN));
      }

      panel.add(box, BorderLayout.CENTER);

      // Swing work is deferred to the event thread. The section check drops the result if the user
      // switched to another section while the layout was being built.
      SwingUtilities.invokeLater(new Runnable() {
	 public void run()
	 {
	    if (PanelMgr.displayedSection == assocSec) {
	       PanelMgr.activePanel = panel;
	       JScrollPane scrollPane = new JScrollPane(PanelMgr.activePanel);
	       // Each viewport resize goes to resize, which either just records the new size or runs a
	       // full layout again.
	       scrollPane.getViewport().addComponentListener(new ComponentAdapter() {
	       public void componentResized(ComponentEvent ev) {
		  resize(ev.getComponent().getWidth(),
			 ev.getComponent().getHeight());
	       }
	       });
	       PhotoPage.setRightPanel(scrollPane);
	       // Scrolls down so the bottom of the panel shows: deltaY is the preferred height minus
	       // the visible height, with a floor of 0. A panel 1500 pixels tall in a 600-pixel
	       // viewport moves the view down by 900.
	       if (scrollDown) {
		  Point viewPos = scrollPane.getViewport().getViewPosition();
		  Dimension viewSize = scrollPane.getViewport().getExtentSize();
		  int deltaY = (int) ( panel.getPreferredSize().getHeight() -
				  viewSize.getHeight() );
		  if (deltaY < 0) deltaY = 0;
		  viewPos.translate(0, deltaY);
		  scrollPane.getViewport().setViewPosition(viewPos);
	       }
	       // Re-enables the photos menu that reload disabled.
	       PhotoPage.mPhotos.setEnabled(true);
	    }
	    // Replaces the layout status message whether or not the panel was installed.
	    if (displayStatus)
	       PhotoPage.setStatus("Ready", false);
	 }});

   } // updateLayout(...)

   /**
    * Avoids a relayout while the same number of columns still fits. newSpare is the leftover width
    * after the change. The layout is kept when newSpare is at most one cell width and not
    * negative. When the leftover was already zero or below (a single forced column), a negative
    * newSpare is also accepted. With spare 110 and cell 170: widening by 50 gives 160 and keeps
    * the layout; widening by 70 gives 180, which leaves room for another column, so it lays out
    * again; narrowing by 120 gives -10, which also lays out again.
    */
   void resize(int width, int height)
   {

      int newSpare = sparePixelsX + (width - this.width);
      if (newSpare <= uiCellWidth &&
	  (sparePixelsX <= 0 || newSpare >= 0))
      {
	 this.width = width;
	 this.height = height;
	 this.sparePixelsX = newSpare;
      }
      else
      {
	 this.width = width;
	 this.height = height;
	 updateLayout();
      }

   }

   /**
    * First tries the album's URL base plus the thumbnail file name. Next it tries the thumbnail
    * next to the current project file, and finally it falls back to brokenLink. An icon counts as
    * usable only when its load status is LOADING or COMPLETE. Any exception in either attempt
    * counts as a failure.
    */
   ImageIcon loadImage(Image img)
   {

      ImageIcon icon = null;

      try
      {
	 // When there is no URL base, the network attempt is skipped and icon stays null.
	 if (assocSec.parentAlbum.urlBase != null)
	 {
	    String urlString = assocSec.parentAlbum.urlBase + img.imgThumbfile;
	    icon = new ImageIcon(new URL(urlString));
	 }
      }
      catch (Exception ex) { icon = null; }

      int status = 0;

      if (icon != null)
	 status = icon.getImageLoadStatus();

      if (icon == null || (status != MediaTracker.LOADING &&
			   status != MediaTracker.COMPLETE))
      {
	 try
	 {
	    // The thumbnail path is resolved against the canonical parent directory of
	    // PhotoPage.curPMD.pmdPath.
	    File parentDir =
	       (new File(PhotoPage.curPMD.pmdPath))
	       .getCanonicalFile().getParentFile();
	    File f = new File(parentDir, img.imgThumbfile);
	    icon = new ImageIcon(f.toString());
	 }
	 catch (Exception ex) { icon = null; }
      }

      status = 0;

      if (icon != null)
	 status = icon.getImageLoadStatus();

      if (icon == null ||
	  (status != MediaTracker.LOADING &&
	   status != MediaTracker.COMPLETE))
      {
	 // One more check after flushing the image's cached data: if its status then reports LOADING
	 // or COMPLETE, that icon is returned instead of the placeholder.
	 if (icon != null)
	 {
	    icon.getImage().flush();
	    status = icon.getImageLoadStatus();
	    if (status == MediaTracker.LOADING ||
		status == MediaTracker.COMPLETE)
	       return icon;
	 }
	 icon = brokenLink;
      }

      return icon;

   } // loadImage(...)

   /**
    * Drops the UI objects held by each image, resets the selection and image list, and shows a
    * wait panel if this section is on screen. It then disables the photos menu and starts a thread
    * running createDisplayer. updateLayout enables the menu again once the new panel is installed.
    */
   void reload()
   {

      if (imgVec != null)
      {
	 Enumeration eitr = imgVec.elements();
	 while (eitr.hasMoreElements())
	 {
	    Image elem = (Image) eitr.nextElement();
	    // Clearing the icons and labels on each image releases the old thumbnails before the
	    // System.gc call below.
	    elem.uiOrigIcon = null;
	    elem.uiDispIcon = null;
	    elem.uiLabel    = null;
	    elem.uiCaption  = null;
	 }
      }

      selMgr = new SelectionMgr();
      imgVec = new Vector(assocSec.imageCnt);

      System.gc();

      PhotoPage.setStatusLock("Loading images...");

      if (PanelMgr.displayedSection == assocSec)
      {
	 panel = new JPanel(new BorderLayout());
	 panel.add(new JLabel("Please wait, "+
			      "loading images for section: "+
			      assocSec.toString(),
			      JLabel.CENTER),
		   BorderLayout.CENTER);
	 panel.setBorder(new EmptyBorder(5, 5, 5, 5));
	 PanelMgr.activePanel = panel;
	 PhotoPage.setRightPanel(PanelMgr.activePanel);
      }

      PhotoPage.mPhotos.setEnabled(false);

      (new Thread(this)).start();

   }

   /**
    * Adds each image in imgVec to the selection, in display order.
    */
   public void selectAll()
   {

      ListIterator itr = imgVec.listIterator(0);
      while (itr.hasNext())
	 if (selMgr != null)
	    selMgr.addToSelection((Image) itr.next());

   } // selectAll()

   public void mouseClicked(MouseEvent ev) { }

   public void mouseEntered(MouseEvent ev) { }

   public void mouseExited(MouseEvent ev) { }

   /**
    * A press on the background clears the selection. A press on a cell's caption opens a caption
    * editor. Anywhere else on a cell, the right button shows the popup menu. A single click
    * changes the selection according to Shift and Ctrl, and a higher click count opens the
    * properties dialog.
    */
   public void mousePressed(MouseEvent ev)
   {
      if (ev.getComponent() == panel)
      {
	 selMgr.clearSelection();
      }
      else if (ev.getComponent() instanceof PhotoCell)
      {
	 Image img = ((PhotoCell) ev.getComponent()).assocImg;
	 // getComponentAt with the cell-relative event coordinates finds which child of the cell was
	 // hit.
	 if (ev.getComponent().getComponentAt(ev.getX(), ev.getY()) ==
	     img.uiCaption)
	 {
	    Object result = JOptionPane.showInputDialog(PhotoPage.mainFrame,
			         "Enter new caption:", "Edit image caption",
			         JOptionPane.PLAIN_MESSAGE, null, null,
			         (img.imgCaption != null ? img.imgCaption : ""));
	    if (result != null)
	    {
	       String caption = (String) result;
	       // An empty entry stores null, which shows the placeholder. Cancel returns null and
	       // changes nothing.
	       img.imgCaption = (caption.equals("") ? null : caption);
	       PhotoPage.setModified();
	       img.uiCaption.setText((img.imgCaption == null ?
				      "<no caption>" : img.imgCaption));
	    }
	 }
	 else
	 {
	    // Either the platform popup trigger or the third mouse button opens the menu on press.
	    if (ev.isPopupTrigger() || (ev.getModifiers() & InputEvent.BUTTON3_MASK) != 0)
	    {
	       photoRightClick(img, ev);
	    }
	    else if (ev.getClickCount() == 1)
	    {
	       if (ev.isShiftDown())
	       {
		  // Shift-click adds the range from the entry after the last selected image up to the
		  // clicked one, in imgVec order. With last=2 and clicked=5, the iterator starts at 3 and
		  // adds 3, 4 and 5. With last=5 and clicked=2, it adds 2, 3 and 4. If the last selected
		  // image is not in imgVec, indexOf gives -1 and a forward range starts at index 0. The
		  // clicked image then becomes the new anchor.
		  int sel1 = imgVec.indexOf(selMgr.getLastSelected());
		  int sel2 = imgVec.indexOf(img);

		  if (sel2 > sel1)
		  {

		     ListIterator itr = imgVec.listIterator(++sel1);
		     while (sel1++ <= sel2 && itr.hasNext())
			selMgr.addToSelection((Image) itr.next());

		  }
		  else if (sel2 < sel1)
		  {

		     ListIterator itr = imgVec.listIterator(sel2);
		     while (sel2++ < sel1)
			selMgr.addToSelection((Image) itr.next());

		  }

		  selMgr.setLastSelected(img);
	       }
	       else if (ev.isControlDown())
	       {
		  // Ctrl-click toggles only the clicked image.
		  if (selMgr.isSelected(img))
		     selMgr.removeFromSelection(img);
		  else
		     selMgr.addToSelection(img);
	       }
	       else
	       {
		  // A plain press on an image that is already selected keeps the whole selection so it can
		  // be dragged; mouseReleased narrows it to this image if no drag followed.
		  if (selMgr.isSelected(img))
		  {
		     possibleDragReselect = true;
		  }
		  else
		  {
		     selMgr.clearSelection();
		     selMgr.addToSelection(img);
		  }
	       }
	    }
	    else
	    {
	       photoProperties(img);
	    }
	 }
      }
   }

   /**
    * Completes what mousePressed began. If the press marked a possible reselect and no drag
    * occurred, the selection becomes just this cell. Whichever way a release on a cell ends,
    * dragged is false afterwards, ready for the next press.
    */
   public void mouseReleased(MouseEvent ev)
   {
      if (ev.getComponent() instanceof PhotoCell)
      {
	 Image img = ((PhotoCell) ev.getComponent()).assocImg;
	 if (possibleDragReselect)
	 {
	    possibleDragReselect = false;
	    if (!dragged)
	    {
	       selMgr.clearSelection();
	       selMgr.addToSelection(img);
	       return;
	    }
	 }
	 if (dragged)
	 {
	    dragged = false;
	 }
      }
      else dragged = false;
   }

   public void mouseDragged(MouseEvent ev)
   {
      // Only drags that start on a cell count. Swing sends drag events to the component where the
      // press occurred.
      if (!(ev.getComponent() instanceof PhotoCell)) return;
      if (!dragged)
      {
	 dragged = true;
      }
   }

   public void mouseMoved(MouseEvent ev) { }

   /**
    * Rebuilds the display icon from uiOrigIcon after a flag or thumbnail change, using the same
    * wrapping order as PhotoCell. It then resets the cell to unselected colours and applies the
    * selected look again if selMgr still holds the image. The image needs its cell, label and
    * caption, which exist only after a layout.
    */
   void regenIcon(Image img)
   {
      img.uiDispIcon = img.uiOrigIcon;
      LineBorder lineBorder = null;
      if (img.imgHighlight)
         img.uiDispIcon = new HIcon(this, img.uiDispIcon);
      if (img.imgPrivate)
	 img.uiDispIcon = new PIcon(this, img.uiDispIcon);
      if (!img.imgDisplay)
	 img.uiDispIcon = new CrossedIcon(this, img.uiDispIcon);
      if (lineBorder == null)
      {
	 lineBorder = new LineBorder(Color.white, BORDER);
	 img.uiCell.setBackground(Color.white);
	 img.uiCaption.setForeground(Color.black);
      }
      img.uiLabel.setIcon(img.uiDispIcon);
      img.uiLabel.setBorder(lineBorder);
      if (selMgr.isSelected(img)) img.uiCell.select();
   }

   /**
    * Flushes the old thumbnail so that loadImage reads it again, then rebuilds the display icon in
    * place without laying out again.
    */
   void reloadIcon(Image img)
   {
      if (img.uiOrigIcon != null)
	 img.uiOrigIcon.getImage().flush();
      img.uiOrigIcon = loadImage(img);
      img.uiDispIcon = null;
      regenIcon(img);
   }

   /**
    * Builds a context menu based on the selection. If the clicked image is the only selected one,
    * the menu offers single-image toggles. If it belongs to a larger selection, the menu offers
    * set and clear actions for the whole selection. If it is not selected, the menu offers moving
    * the selection before or after it. Properties always appears.
    */
   void photoRightClick(final Image img, MouseEvent ev)
   {

      JPopupMenu cmenu;

      boolean imgSelected = false;
      boolean singleSelected = false;

      // With nothing selected, the clicked image is selected first, so the menu then acts on that
      // one image.
      if (selMgr.selSize() == 0)
         selMgr.addToSelection(img);

      if (selMgr.isSelected(img))
	 imgSelected = true;

      if (imgSelected && (selMgr.selSize() == 1))
	 singleSelected = true;

      cmenu = new JPopupMenu();

      if (singleSelected)
      {
	 JMenuItem toggleHltItem = new JMenuItem("Toggle highlight");
	 toggleHltItem.setMnemonic(KeyEvent.VK_H);
	 toggleHltItem.setEnabled(true);
	 toggleHltItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       // The highlight count covers only displayed images, so a hidden image changes its flag
	       // without touching imageHltCnt. The section node and its three info nodes are refreshed
	       // so the tree shows the new counts.
	       img.imgHighlight = !img.imgHighlight;
	       if (img.imgHighlight)
	       {
		  if (img.imgDisplay)
		    assocSec.imageHltCnt++;
	       }
	       else
	       {
		  if (img.imgDisplay)
		     assocSec.imageHltCnt--;
	       }
	       TreeMgr.albumTreeModel.nodeChanged(assocSec);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[0]);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[1]);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[2]);
	       regenIcon(img);
	       PhotoPage.setModified();
	    }});
	 cmenu.add(toggleHltItem);
      }
      else if (imgSelected)
      {
	 JMenuItem setHltItem = new JMenuItem("Set highlight flags");
	 setHltItem.setMnemonic(KeyEvent.VK_S);
	 setHltItem.setEnabled(true);
	 setHltItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       selMgr.setHighlight(PhotoDisplayer.this, true);
	    }});
	 cmenu.add(setHltItem);
	 JMenuItem clearHltItem = new JMenuItem("Clear highlight flags");
	 clearHltItem.setMnemonic(KeyEvent.VK_C);
	 clearHltItem.setEnabled(true);
	 clearHltItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       selMgr.setHighlight(PhotoDisplayer.this, false);
	    }});
	 cmenu.add(clearHltItem);
	 cmenu.addSeparator();
      }

      if (singleSelected)
      {
	 JMenuItem togglePrivItem = new JMenuItem("Toggle private");
	 togglePrivItem.setMnemonic(KeyEvent.VK_V);
	 togglePrivItem.setEnabled(true);
	 togglePrivItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       // The private count changes whatever the display state is.
	       img.imgPrivate = !img.imgPrivate;
	       if (img.imgPrivate)
		   assocSec.imagePrvCnt++;
	       else
		   assocSec.imagePrvCnt--;
	       TreeMgr.albumTreeModel.nodeChanged(assocSec);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[0]);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[1]);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[2]);
	       regenIcon(img);
	       PhotoPage.setModified();
	    }});
	 cmenu.add(togglePrivItem);
      }
      else if (imgSelected)
      {
	 JMenuItem markPrivItem = new JMenuItem("Mark as private");
	 markPrivItem.setMnemonic(KeyEvent.VK_V);
	 markPrivItem.setEnabled(true);
	 markPrivItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       selMgr.setPrivate(PhotoDisplayer.this, true);
	    }});
	 cmenu.add(markPrivItem);
	 JMenuItem unmarkPrivItem = new JMenuItem("Mark as non-private");
	 unmarkPrivItem.setMnemonic(KeyEvent.VK_N);
	 unmarkPrivItem.setEnabled(true);
	 unmarkPrivItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       selMgr.setPrivate(PhotoDisplayer.this, false);
	    }});
	 cmenu.add(unmarkPrivItem);
	 cmenu.addSeparator();
      }

      if (singleSelected)
      {
	 JMenuItem hideShowItem = null;
	 if (img.imgDisplay)
	 {
	    hideShowItem = new JMenuItem("Hide image");
	    hideShowItem.setMnemonic(KeyEvent.VK_D);
	 }
	 else
	 {
	    hideShowItem = new JMenuItem("Show image");
	    hideShowItem.setMnemonic(KeyEvent.VK_W);
	 }
	 hideShowItem.setEnabled(true);
	 hideShowItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       // Hiding a highlighted image takes it out of the highlight count and showing it puts it
	       // back, so imageHltCnt keeps counting only displayed highlighted images.
	       img.imgDisplay = !img.imgDisplay;
	       if (img.imgDisplay)
	       {
		  assocSec.imageNonDisplayCnt--;
		  if (img.imgHighlight)
		     assocSec.imageHltCnt++;
	       }
	       else
	       {
		  assocSec.imageNonDisplayCnt++;
		  if (img.imgHighlight)
		     assocSec.imageHltCnt--;
	       }
	       TreeMgr.albumTreeModel.nodeChanged(assocSec);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[0]);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[1]);
	       TreeMgr.albumTreeModel.nodeChanged(assocSec.infoNodes[2]);
	       regenIcon(img);
	       PhotoPage.setModified();
	    }});
	 cmenu.add(hideShowItem);
	 cmenu.addSeparator();
      }
      else if (imgSelected)
      {
	 JMenuItem showImagesItem = new JMenuItem("Show images");
	 showImagesItem.setMnemonic(KeyEvent.VK_W);
	 showImagesItem.setEnabled(true);
	 showImagesItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               selMgr.setDisplayed(PhotoDisplayer.this, true);
            }});
         cmenu.add(showImagesItem);
	 JMenuItem hideImagesItem = new JMenuItem("Hide images");
	 hideImagesItem.setMnemonic(KeyEvent.VK_D);
	 hideImagesItem.setEnabled(true);
	 hideImagesItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {
               selMgr.setDisplayed(PhotoDisplayer.this, false);
            }});
         cmenu.add(hideImagesItem);
         cmenu.addSeparator();
      }

      // Offered only when the target is unselected, so the target never moves itself.
      if (!imgSelected)
      {

         JMenuItem moveBeforeItem = new JMenuItem("Move selected before");
         moveBeforeItem.setMnemonic(KeyEvent.VK_B);
         moveBeforeItem.setEnabled(!imgSelected);
         moveBeforeItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {

               // Every selected image is removed from both lists first. The target's new position
               // is found next, and the selection is then inserted at that point in
               // selection-iterator order. Example: A B C D E with B and D selected and target E;
               // after removal the list is A C E with E at index 2, and the insertions give A C B
               // D E.
               ListIterator itr = selMgr.getIter();
               while (itr.hasNext())
               {
                  Image elem = (Image) itr.next();
                  assocSec.mainImageList.remove(elem);
                  imgVec.remove(elem);
               }

               int pos1 = assocSec.mainImageList.indexOf(img);
               int pos2 = imgVec.indexOf(img);

               ListIterator itr2 = selMgr.getIter();
               while (itr2.hasNext())
               {
                  Image elem = (Image) itr2.next();
                  assocSec.mainImageList.add(pos1, elem);
                  imgVec.add(pos2, elem);
		  pos1++;
		  pos2++;
               }
               // A full relayout is needed because the cell order changed. Both lists are edited
               // with the same steps, so they change the same way.
               updateLayout();
	       PhotoPage.setModified();
            }});

         cmenu.add(moveBeforeItem);

      }

      if (!imgSelected)
      {

	 JMenuItem moveAfterItem = new JMenuItem("Move selected after");
         moveAfterItem.setMnemonic(KeyEvent.VK_A);
         moveAfterItem.setEnabled(!imgSelected);
         moveAfterItem.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent ev)
            {

               // Same as moving before, but the insertions start one past the target. Example: A B
               // C D E with A and C selected and target D; removal leaves B D E with D at index 1,
               // and inserting from index 2 gives B D A C E.
               ListIterator itr = selMgr.getIter();
               while (itr.hasNext())
               {
                  Image elem = (Image) itr.next();
                  assocSec.mainImageList.remove(elem);
                  imgVec.remove(elem);
               }

               int pos1 = assocSec.mainImageList.indexOf(img);
               int pos2 = imgVec.indexOf(img);

               ListIterator itr2 = selMgr.getIter();
               while (itr2.hasNext())
               {
                  Image elem = (Image) itr2.next();
                  assocSec.mainImageList.add(pos1 + 1, elem);
                  imgVec.add(pos2 + 1, elem);
		  pos1++;
		  pos2++;
               }
               updateLayout();
	       PhotoPage.setModified();
            }});

         cmenu.add(moveAfterItem);

      }

      // Whole-selection actions are delegated to selMgr, with this displayer passed in.
      if (imgSelected)
      {

	 JMenuItem reprocessItem = new JMenuItem("Reprocess...");
	 reprocessItem.setMnemonic(KeyEvent.VK_O);
	 reprocessItem.setEnabled(imgSelected);
	 reprocessItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       selMgr.reprocess(PhotoDisplayer.this);
	    }});
	 cmenu.add(reprocessItem);

	 JMenu rotateMenu = new JMenu("Rotate");
	 rotateMenu.setEnabled(true);
	 rotateMenu.setMnemonic(KeyEvent.VK_R);
	 JMenuItem item = new JMenuItem("90" + "\u00B0" + " CW");
	 item.addActionListener(new ActionListener() {
	       public void actionPerformed(ActionEvent ev)
	       {
		  selMgr.rotate(PhotoDisplayer.this, 90);
	       }});
	 rotateMenu.add(item);
	 item = new JMenuItem("90" + "\u00B0" + " CCW");
	 item.addActionListener(new ActionListener() {
	       public void actionPerformed(ActionEvent ev)
	       {
		  selMgr.rotate(PhotoDisplayer.this, -90);
	       }});
	 rotateMenu.add(item);
	 item = new JMenuItem("180" + "\u00B0");
	 item.addActionListener(new ActionListener() {
	       public void actionPerformed(ActionEvent ev)
	       {
		  selMgr.rotate(PhotoDisplayer.this, 180);
	       }});
	 rotateMenu.add(item);
	 cmenu.add(rotateMenu);

	 cmenu.addSeparator();

	 JMenuItem deleteItem = new JMenuItem("Delete from Disk");
	 deleteItem.setMnemonic(KeyEvent.VK_K);
	 deleteItem.setEnabled(true);
	 deleteItem.addActionListener(new ActionListener() {
	    public void actionPerformed(ActionEvent ev)
	    {
	       selMgr.deleteFromDisk(PhotoDisplayer.this);
	    }});
	 cmenu.add(deleteItem);

      }

      cmenu.addSeparator();

      // Properties always opens for the clicked image, even when that image is not selected.
      JMenuItem propsItem = new JMenuItem("Properties...");
      propsItem.setMnemonic(KeyEvent.VK_P);
      propsItem.addActionListener(new ActionListener() {
	 public void actionPerformed(ActionEvent ev)
	 {
	    photoProperties(img);
	 }});
      cmenu.add(propsItem);

      cmenu.show(ev.getComponent(), ev.getX(), ev.getY());

   } // photoRightClick(...)

   /**
    * Opens a non-modal properties dialog, so several can be open at the same time.
    */
   void photoProperties(Image img)
   {
      new PhotoPropDialog(this, img).show();
   }

   /**
    * Non-modal editor for one image's flags, caption, date, technical data and description.
    * Changes are written back only by doResultProcessing, which the Ok, Prev and Next buttons
    * call; Cancel and closing the window discard them. Prev and Next step through the displayer's
    * imgVec and refill the same widgets through updateImage.
    */
   static class PhotoPropDialog extends JDialog {

      /**
       * Spacing in pixels: the outer margin, the gap after row labels, the gap between rows and
       * the gap between stacked text lines.
       */
      static final int			DLG_MARGIN = 7;
      static final int			HSEP = 5;
      static final int			VSEP = 7;
      static final int			TEXTSEP = 3;

      /**
       * The image currently shown. updateImage replaces it, and doResultProcessing writes to it.
       */
      Image				img = null;

      JButton				prevButton = null;
      JButton				okButton = null;
      JButton				nextButton = null;
      JButton				viewButton = null;
      JButton				viewRawButton = null;
      JLabel				imageLabel = null;
      JLabel				nameLabel = null;
      JLabel				fileLabel = null;
      JLabel				thumbLabel = null;
      JLabel				rawLabel = null;
      JCheckBox				hltChk = null;
      JCheckBox				dispChk = null;
      JCheckBox				privChk = null;
      JCheckBox				linkChk = null;
      JTextField			captionText = null;
      JTextField			dateText = null;
      JTextField			techText = null;
      DescriptionEditor			dEditor = null;
			private final PhotoDisplayer displayer;


      public PhotoPropDialog(PhotoDisplayer displayer, Image img)
      {
	 // The false argument makes the dialog non-modal.
	 super(PhotoPage.mainFrame,
	       "Properties for " + img.imgBasename, false);

	 this.displayer = displayer;
	 setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	 this.img = img;

	 Box mainBox, box1, box2, box3;

	 // Main vertical box
	 mainBox = Box.createVerticalBox();
	 mainBox.add(Box.createVerticalGlue());

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 // BEGIN: image icon and labels row #1

	 box1 = Box.createHorizontalBox();

	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));

	 // Shows the original thumbnail, without the highlight, private or hidden overlays.
	 imageLabel = new JLabel(this.img.uiOrigIcon);
	 box1.add(imageLabel);

	 box1.add(Box.createHorizontalStrut(10));

	 // BEGIN: vertical box for various labels

	 box2 = Box.createVerticalBox();
	 box3 = Box.createHorizontalBox();

	 Box box5 = Box.createVerticalBox();

	 box5.add(new JLabel("Image name: "));
	 box5.add(Box.createVerticalStrut(TEXTSEP));
	 box5.add(new JLabel("Image file: "));
	 box5.add(Box.createVerticalStrut(TEXTSEP));
	 box5.add(new JLabel("Thumbnail:"));
	 box5.add(Box.createVerticalStrut(TEXTSEP));
	 box5.add(new JLabel("Raw file: "));

	 box3.add(box5);

	 box3.add(Box.createHorizontalStrut(10));

	 box5 = Box.createVerticalBox();

	 nameLabel = new JLabel(this.img.imgBasename);
	 box5.add(nameLabel);
	 box5.add(Box.createVerticalStrut(TEXTSEP));
	 fileLabel = new JLabel(this.img.imgFile + " (" +
				this.img.imgXdim + "x" +
				this.img.imgYdim + ")");
	 box5.add(fileLabel);
	 box5.add(Box.createVerticalStrut(TEXTSEP));
	 thumbLabel = new JLabel(this.img.imgThumbfile + " (" +
			   this.img.imgTXdim + "x" +
			   this.img.imgTYdim + ", " +
			   this.img.imgTcells + " cell" +
			   (this.img.imgTcells > 1 ? "s" : "") + ")");
	 box5.add(thumbLabel);
	 box5.add(Box.createVerticalStrut(TEXTSEP));
	 rawLabel = new JLabel(this.img.imgRawfile);
	 box5.add(rawLabel);

	 box3.add(box5);

	 box2.add(box3);

	 box2.add(Box.createVerticalStrut(VSEP));

	 // BEGIN: row #1.1
	
	 viewButton = new JButton(new AbstractAction() {
	    {
	       putValue(NAME, "View larger image");
	       putValue(MNEMONIC_KEY, new Integer('V'));
	    }
	    // Loads the full-size imgFile, trying the URL first and then the local file, as loadImage
	    // does, and shows it in a resizable scroll pane. There is no placeholder here: when
	    // neither source gives a LOADING or COMPLETE image, an error dialog is shown instead.
	    public void actionPerformed(ActionEvent ev)
	    {
	       final JDialog dlg = new JDialog(PhotoPage.mainFrame,
			       PhotoPropDialog.this.img.imgBasename, false);
	       dlg.setResizable(true);
	       dlg.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

	       ImageIcon icon = null;

	       try
	       {
		  if (displayer.assocSec.parentAlbum.urlBase != null)
		  {
		     String urlString =
			displayer.assocSec.parentAlbum.urlBase +
			PhotoPropDialog.this.img.imgFile;
		     icon = new ImageIcon(new URL(urlString));
		  }
	       }
	       catch (Exception ex) { icon = null; }

	       int status = 0;

	       if (icon != null)
		  status = icon.getImageLoadStatus();

	       if (icon == null || (status != MediaTracker.LOADING &&
				    status != MediaTracker.COMPLETE))
	       {
		  try
		  {
		     File parentDir =
			(new File(PhotoPage.curPMD.pmdPath))
			.getCanonicalFile().getParentFile();
		     File f = new File(parentDir, PhotoPropDialog.this.img.imgFile);
		     icon = new ImageIcon(f.toString());
		  }
		  catch (Exception ex) { icon = null; }
	       }

	       status = 0;

	       if (icon != null)
		  status = icon.getImageLoadStatus();

	       if (icon != null && (status == MediaTracker.LOADING ||
				    status == MediaTracker.COMPLETE)) {
		  dlg.getContentPane().setLayout(new BorderLayout());
		  dlg.getContentPane().add(new JScrollPane(new JLabel(icon)),
				     BorderLayout.CENTER);
		  JButton button = new JButton(new AbstractAction() {
		     {
			putValue(NAME, "Close");
			putValue(MNEMONIC_KEY, new Integer('C'));
		     }
		     public void actionPerformed(ActionEvent ev)
		     {
			dlg.dispose();
		     }});
		  button.setMaximumSize(button.getPreferredSize());
		  dlg.getContentPane().add(button, BorderLayout.SOUTH);
		  dlg.pack();
		  dlg.show();
	       } else {
		   PhotoPage.dialogError("Unable to load requested image",
					 null);
	       }
	    }});
	 Box horBox = Box.createHorizontalBox();
	 horBox.add(viewButton);
	 horBox.add(Box.createHorizontalGlue());
	 box2.add(horBox);

	 // END: row #1.1

	 box1.add(box2);

	 // END: vertical box for various labels

	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));

	 mainBox.add(box1);

	 // END: image icon and labels row #1

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 // BEGIN: row #2

	 box1 = Box.createHorizontalBox();
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));

	 hltChk = new JCheckBox("Highlight", this.img.imgHighlight);
	 box1.add(hltChk);

	 box1.add(Box.createHorizontalStrut(10));
	 box1.add(Box.createHorizontalGlue());

	 privChk = new JCheckBox("Private", this.img.imgPrivate);
	 box1.add(privChk);

	 box1.add(Box.createHorizontalStrut(10));
	 box1.add(Box.createHorizontalGlue());

	 dispChk = new JCheckBox("Display", this.img.imgDisplay);
	 box1.add(dispChk);

	 box1.add(Box.createHorizontalStrut(10));
	 box1.add(Box.createHorizontalGlue());

	 linkChk = new JCheckBox("Link raw file", this.img.imgLinkraw);
	 box1.add(linkChk);

	 box1.add(Box.createHorizontalGlue());
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));

	 mainBox.add(box1);

	 // END: row #2

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 // BEGIN: caption row

	 box1 = Box.createHorizontalBox();
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 box1.add(new JLabel("Caption: "));

	 box1.add(Box.createHorizontalStrut(HSEP));

	 captionText = new JTextField ((this.img.imgCaption == null ?
					"" : this.img.imgCaption));
	 box1.add(captionText);

	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 mainBox.add(box1);

	 // END: caption row

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 // BEGIN: date row

	 box1 = Box.createHorizontalBox();
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 box1.add(new JLabel("Date: "));

	 box1.add(Box.createHorizontalStrut(HSEP));

	 dateText = new JTextField ((this.img.imgDate == null ?
				     "" : this.img.imgDate));
	 box1.add(dateText);

	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 mainBox.add(box1);

	 // END: date row

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 // BEGIN: technical data row

	 box1 = Box.createHorizontalBox();
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 box1.add(new JLabel("Technical data: "));

	 box1.add(Box.createHorizontalStrut(HSEP));

	 techText = new JTextField ((this.img.imgTech == null ?
				     "" : this.img.imgTech));
	 box1.add(techText);

	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 mainBox.add(box1);

	 // END: technical data row

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 // BEGIN: description frame row 1

	 box1 = Box.createHorizontalBox();
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 box1.add(new JLabel("Description:"));
	 box1.add(Box.createHorizontalGlue());
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 mainBox.add(box1);

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 // END: description frame row 1

	 // BEGIN: description frame row 2

	 box1 = Box.createHorizontalBox();
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN + 5));

	 dEditor = new DescriptionEditor(500, 150);
	 if (this.img.imgDescr != null)
	    dEditor.setText(this.img.imgDescr);
	 box1.add(dEditor);

	 box1.add(Box.createHorizontalStrut(DLG_MARGIN + 5));
	 mainBox.add(box1);

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 // END: description frame row 2

	 // BEGIN: Prev, OK, Cancel, Next

	 box1 = Box.createHorizontalBox();
	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));

	 prevButton = new JButton(new AbstractAction() {
	    {   
	       putValue(NAME, "<< Prev");
	       putValue(MNEMONIC_KEY, new Integer('P'));
	       // Disabled on the first image. This initializer block runs when the action is created,
	       // using the image passed to the constructor.
	       setEnabled(displayer.imgVec.indexOf(img) > 0);
	    }
	    public void actionPerformed(ActionEvent ev)
	    {
	       // Pending edits are saved before switching, so moving to another image commits changes
	       // to the current one.
	       doResultProcessing();
	       // The index is looked up again at click time, so the step follows imgVec as it is now.
	       updateImage((Image)
		     (displayer.imgVec.elementAt
		      (displayer.imgVec.indexOf(PhotoPropDialog.this.img) - 1)));
	    }});
	 box1.add(prevButton);

	 box1.add(Box.createHorizontalGlue());
	 box1.add(Box.createHorizontalStrut(5));

	 okButton = new JButton(new AbstractAction() {
	       {
		  putValue(NAME, "Ok");
		  putValue(MNEMONIC_KEY, new Integer('O'));
	       }
	
	       public void actionPerformed(ActionEvent ev)
	       {
		  doResultProcessing();
		  dispose();
	       }});
	 box1.add(okButton);

	 box1.add(Box.createHorizontalGlue());
	 box1.add(Box.createHorizontalStrut(5));

	 JButton cancelButton = new JButton(new AbstractAction() {
	       {
		  putValue(NAME, "Cancel");
		  putValue(MNEMONIC_KEY, new Integer('C'));
	       }
	       public void actionPerformed(ActionEvent ev)
	       {
		  dispose();
	       }
	    });
	 box1.add(cancelButton);

	 box1.add(Box.createHorizontalGlue());
	 box1.add(Box.createHorizontalStrut(5));

	 nextButton = new JButton(new AbstractAction() {
	       {
		  putValue(NAME, "Next >>");
		  putValue(MNEMONIC_KEY, new Integer('N'));
		  // Disabled on the last image: with 10 images, index 9 is not below 9.
		  setEnabled(displayer.imgVec.indexOf(img) <
				displayer.imgVec.size() - 1);
	       }
	
	       public void actionPerformed(ActionEvent ev)
	       {
		  doResultProcessing();
		  updateImage((Image)
		     (displayer.imgVec.elementAt
		      (displayer.imgVec.indexOf(PhotoPropDialog.this.img) + 1)));
	       }});
	 box1.add(nextButton);

	 box1.add(Box.createHorizontalStrut(DLG_MARGIN));
	 mainBox.add(box1);

	 mainBox.add(Box.createVerticalStrut(VSEP));

	 mainBox.add(Box.createVerticalGlue());


	 // END: Prev, OK, Cancel, Next


	 getContentPane().add(mainBox);

	 pack();

      }

      /**
       * Switches the dialog to another image. It refills every widget from that image's fields,
       * recomputes whether Prev and Next are enabled, and repacks because label widths may change.
       */
      void updateImage(Image img)
      {
	 this.img = img;

	 setTitle("Properties for " + this.img.imgBasename);

	 imageLabel.setIcon(this.img.uiOrigIcon);
	 nameLabel.setText(this.img.imgBasename);
	 fileLabel.setText(this.img.imgFile + " (" +
			   this.img.imgXdim + "x" +
			   this.img.imgYdim + ")");
	 thumbLabel.setText(this.img.imgThumbfile + " (" +
			   this.img.imgTXdim + "x" +
			   this.img.imgTYdim + ", " +
			   this.img.imgTcells + " cell" +
			   (this.img.imgTcells > 1 ? "s" : "") + ")");
	 rawLabel.setText(this.img.imgRawfile);
	 hltChk.setSelected(this.img.imgHighlight);
	 privChk.setSelected(this.img.imgPrivate);
	 dispChk.setSelected(this.img.imgDisplay);
	 linkChk.setSelected(this.img.imgLinkraw);
	 captionText.setText((this.img.imgCaption == null ?
				    "" : this.img.imgCaption));
	 dateText.setText((this.img.imgDate == null ?
				    "" : this.img.imgDate));
	 techText.setText((this.img.imgTech == null ?
				    "" : this.img.imgTech));
	 dEditor.setText((this.img.imgDescr == null ?
			  "" : this.img.imgDescr));
	 prevButton.setEnabled(displayer.imgVec.indexOf(this.img) > 0);
	 nextButton.setEnabled(displayer.imgVec.indexOf(this.img) <
			                        displayer.imgVec.size() - 1);
	 pack();

      }

      /**
       * Compares each widget with the image's stored value and applies only real changes, marking
       * the page modified for each. Flag changes keep the section's highlight, private and
       * non-display counters consistent and refresh its tree nodes. Any of the three visual flags
       * sets recalc, so the icon is rebuilt once at the end.
       */
      void doResultProcessing()
      {
	 boolean recalc = false;

	 // XOR is true only when the checkbox differs from the stored flag. As with the popup toggle,
	 // only displayed images are counted.
	 if (img.imgHighlight ^ hltChk.isSelected())
	 {
	    img.imgHighlight = hltChk.isSelected();
	    if (img.imgHighlight)
	    {
	       if (img.imgDisplay)
		  displayer.assocSec.imageHltCnt++;
	    }
	    else
	    {
	       if (img.imgDisplay)
		  displayer.assocSec.imageHltCnt--;
	    }
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[0]);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[1]);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[2]);
	    PhotoPage.setModified();
	    recalc = true;
	 }

	 if (img.imgPrivate ^ privChk.isSelected())
	 {
	    img.imgPrivate = privChk.isSelected();
	    if (img.imgPrivate)
	       displayer.assocSec.imagePrvCnt++;
	    else
	       displayer.assocSec.imagePrvCnt--;
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[0]);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[1]);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[2]);
	    PhotoPage.setModified();
	    recalc = true;
	 }

	 // Display is handled after highlight, so a hidden image that gets both boxes ticked is
	 // counted once. Highlight adds nothing while the image is hidden, and showing it then adds
	 // one because it is now highlighted.
	 if (img.imgDisplay ^ dispChk.isSelected())
	 {
	    img.imgDisplay = dispChk.isSelected();
	    if (img.imgDisplay)
	    {
	       displayer.assocSec.imageNonDisplayCnt--;
	       if (img.imgHighlight)
		  displayer.assocSec.imageHltCnt++;
	    }
	    else
	    {
	       displayer.assocSec.imageNonDisplayCnt++;
	       if (img.imgHighlight)
		  displayer.assocSec.imageHltCnt--;
	    }
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[0]);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[1]);
	    TreeMgr.albumTreeModel.nodeChanged(displayer.assocSec.infoNodes[2]);
	    PhotoPage.setModified();
	    recalc = true;
	 }

	 // Link-raw has no badge on the thumbnail, so it does not set recalc.
	 if (img.imgLinkraw ^ linkChk.isSelected())
	 {
	    img.imgLinkraw = linkChk.isSelected();
	    PhotoPage.setModified();
	 }

	 if (recalc)
	    displayer.regenIcon(img);

	 // Each text field is compared with the stored value, with null read as empty, and an empty
	 // field stores null. Only the caption has a label in the grid that needs updating.
	 String caption = captionText.getText();
	 if (!caption.equals((img.imgCaption == null ? "" : img.imgCaption)))
	 {
	    img.imgCaption = (caption.equals("") ? null : caption);
	    img.uiCaption.setText((img.imgCaption == null ?
				   "<no caption>" : img.imgCaption));
	    PhotoPage.setModified();
	 }

	 String date = dateText.getText();
	 if (!date.equals((img.imgDate == null ? "" : img.imgDate)))
	 {
	    img.imgDate = (date.equals("") ? null : date);
	    PhotoPage.setModified();
	 }

	 String tech = techText.getText();
	 if (!tech.equals((img.imgTech == null ? "" : img.imgTech)))
	 {
	    img.imgTech = tech.equals("") ? null : tech;
	    PhotoPage.setModified();
	 }

	 String descr = dEditor.getText();
	 if (!descr.equals(img.imgDescr == null ? "" : img.imgDescr))
	 {
	    img.imgDescr = descr.equals("") ? null : descr;
	    PhotoPage.setModified();
	 }

      }

   } // class PhotoPropDialog

} // class PhotoDisplayer
