import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 * Plain record for one photo. Fields are package-private and are set and read directly by other
 * classes.
 */
public class Image {
    String imgBasename = null;	// Image basename without extension
    String imgFile = null;	// Image filename, with extension etc parameters
    String imgThumbfile = null;	// Thumbnail image filename, with extension etc
    /**
     * Like imgFile and imgThumbfile, this is resolved against the album file's directory when
     * packing.
     */
    String imgRawfile = null;	// Raw image file 
    /**
     * Dimensions start at -1 and thumbnail cell width at 1 until they are set.
     */
    int imgXdim = -1;		// x and y dimensions of image
    int imgYdim = -1;		
    int imgTXdim= -1;		// x and y dimensions of thumbnail
    int imgTYdim= -1;		
    int imgTcells= 1;		// Cells wide in thumbnail structure
    String imgDate = null;	// Date image taken
    String imgTech = null;	// Technical specs of image
    String imgCaption = null;	// English caption for image
    String imgDescr = null;	// Photographer's description of image
    boolean imgDisplay = true;	// Flag for display of image
    boolean imgHighlight = false;	// Flag for highlight image
    boolean imgPrivate = false;	// Flag for private image
    boolean imgLinkraw = true;	// Flag for linking the raw image file
    String imgProcFlags = null;
    String imgTProcFlags= null;
    int imgProcTzDelta = 0;	

    /**
     * UI fields start null and are separate from the photo's data fields.
     */
    PhotoDisplayer.PhotoCell uiCell = null;
    ImageIcon uiOrigIcon = null;		// Original file
    ImageIcon uiDispIcon = null;		// Icon to be displayed
    ImageIcon uiStashIcon = null;
    JLabel uiLabel = null;		
    JLabel uiCaption = null;
}
