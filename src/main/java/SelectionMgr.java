import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.util.ListIterator;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

//
// Manages the current selection set
//
class SelectionMgr
{
    Vector curSelection;				// current selection set
    Image lastSelection;				// last selected image

    public SelectionMgr() 
    {
	// Initial capacity is 20, and the vector grows in steps of 20.
	curSelection = new Vector(20, 20);
	lastSelection = null;
    }

    //
    // Check if image is currently selected
    // (linear search - could be replaced by hashmap lookup for efficiency)
    //
    // XXXX may need to refine to ensure that object identity (i.e. reference address)
    //      is used for Image comparison, rather than value-based identity
    //
    boolean isSelected(Image img) 
    {
	if (curSelection == null) {
	    return false;
	}
	return curSelection.contains(img);
    }
    
    //
    // Add image to current selection
    //
    void addToSelection(Image img) 
    {
	// Duplicates are ignored, and lastSelection changes only when an image is newly added.
	if (isSelected(img)) {
	    return;
	}
	curSelection.add(img);
	lastSelection = img;
	
	// Images without a uiCell are added to the set without any visual change.
	if (img.uiCell != null) {
	    img.uiCell.select();
	}
    }
    
    //
    // Remove image from current selection
    //
    void removeFromSelection(Image img) 
    {
	removeFromSelection(img, true);
    }

    /**
     * When remonly is true the image is taken out of curSelection; when false the caller is
     * expected to remove it, as clearSelection does through its iterator. Either way, an image
     * that is not selected is left alone.
     */
    void removeFromSelection(Image img, boolean remonly) 
    {
	if (remonly) {
	    // remove from curSelection and deselect it if it was previously selected
	    // (return immediately if it wasn't selected there)
	    if (!curSelection.remove(img)) {
		return;
	    }
	} else if (!isSelected(img)) {
	    // only deselect, leaving curSelection untouched
	    // (return immediately if it isn't selected)
	    return;
	}
	
	if (lastSelection == img) {
	    lastSelection = null;
	}
	// As in addToSelection, an image without a uiCell has nothing to deselect.
	if (img.uiCell != null) {
	    img.uiCell.deselect();
	}
    }
    
    //
    // Clear current selection
    //
    void clearSelection() 
    {
	// Items are removed through the iterator rather than through removeFromSelection(img, true),
	// because removing from curSelection directly while iterating it would throw
	// ConcurrentModificationException.
	ListIterator it = curSelection.listIterator(0);
	
	while (it.hasNext()) {
	    // Passing false only deselects the cell and clears lastSelection if needed; the vector
	    // entry is removed on the next line.
	    removeFromSelection((Image) it.next(), false);
	    it.remove();
	}
	lastSelection = null;
    }
    
    //
    // Abandon current selection without deselecting
    //
    void abandonSelection() 
    {
	curSelection.removeAllElements();
	lastSelection = null;
    }

    //
    // Accessors
    //
    int selSize() 
    {
	return curSelection.size();
    }
    
    ListIterator getIter() 
    {
	return curSelection.listIterator(0);
    }
    
    Image getLastSelected() 
    {
	return lastSelection;
    }
    
    void setLastSelected(Image img)
    {
	lastSelection = img;
    }
    
    //
    // Set highlighting on all images in selection set
    //
    void setHighlight(PhotoDisplayer pd, boolean val) 
    {
	ListIterator it = getIter();

	while (it.hasNext()) {
	    Image img = (Image) it.next();
	    // The XOR skips images already at the requested value, so the counts are only adjusted on
	    // a real change and are never counted twice.
	    if (img.imgHighlight ^ val) {
		img.imgHighlight = val;
		if (img.imgHighlight) {
		    // imageHltCnt counts only images that are both highlighted and displayed; setDisplayed
		    // keeps the same rule.
		    if (img.imgDisplay) {
			pd.assocSec.imageHltCnt++;
		    }
		} else {
		    if (img.imgDisplay) {
			pd.assocSec.imageHltCnt--;
		    }
		}
		// to update node label with correct number of highlighted images
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec);
		// The three info nodes are refreshed as well as the section node, so every label that
		// shows a count is redrawn.
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[0]);
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[1]);
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[2]);
		
		pd.regenIcon(img);
		PhotoPage.setModified();
	    }
	}
    }
	
    //
    // Set privacy on all images in selection set
    //
    void setPrivate(PhotoDisplayer pd, boolean val) 
    {
	ListIterator it = getIter();

	while (it.hasNext()) {
	    Image img = (Image) it.next();
	    if (img.imgPrivate ^ val) {
		img.imgPrivate = val;
		if (img.imgPrivate) {
		    // Unlike imageHltCnt, imagePrvCnt counts private images whether or not they are
		    // displayed.
		    pd.assocSec.imagePrvCnt++;
		} else {
		    pd.assocSec.imagePrvCnt--;
		}
		// to update node label with correct number of private images
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec);
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[0]);
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[1]);
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[2]);

		pd.regenIcon(img);
		PhotoPage.setModified();
	    }
	}
    }
    
    //
    // Set displayed flag on all images in selection set
    //
    void setDisplayed(PhotoDisplayer pd, boolean val) 
    {
	ListIterator it = getIter();

	while (it.hasNext()) {
	    Image img = (Image) it.next();
	    if (img.imgDisplay ^ val) {
		img.imgDisplay = val;
		// Showing an image that is already highlighted adds it back into imageHltCnt, and hiding
		// one takes it out. For example, hiding 2 highlighted images out of 5 highlighted drops
		// the count to 3.
		if (img.imgDisplay) {
		    pd.assocSec.imageNonDisplayCnt--;
		    if (img.imgHighlight) {
			pd.assocSec.imageHltCnt++;
		    }
		} else {
		    pd.assocSec.imageNonDisplayCnt++;
		    if (img.imgHighlight) {
			pd.assocSec.imageHltCnt--;
		    }
		}
		// to update node label with correct numbers of non-displayed
		// and highlighted images
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec);
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[0]);
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[1]);
		TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[2]);

		pd.regenIcon(img);
		PhotoPage.setModified();
	    }
	}
    }
    
    //
    // Rotate images in selection set
    //
    void rotate(final PhotoDisplayer pd, final int deg) 
    {   
	PhotoPage.setStatusLock("Rotating images...");
	// The worker walks a copy, since the selection may change on the GUI thread meanwhile.
	final ListIterator iter = new Vector(curSelection).listIterator(0);
	final int nImages = selSize();
	
	// process images in a separate thread to allow GUI to remain responsive
	new Thread(
	    new Runnable() {
		public void run() {
		    // Numbering starts at 1, so the status reads "1 of N". imageNum is a final copy so
		    // each queued status message keeps its own number.
		    int nextNum = 1;
		    while (iter.hasNext()) {
			final Image img = (Image) iter.next();
			final int imageNum = nextNum++;

			SwingUtilities.invokeLater(
			    new Runnable() {
				public void run() {
				    PhotoPage.setStatusLock(
					"Rotating image " + imageNum + " of " + 
					    nImages + "...");
				}
			    }
			);

			try {
			    ImageProcessor.rotate(img, deg);
			} catch (ImageProcessor.ProcessingException e) {
			    SwingUtilities.invokeLater(
				new Runnable() {
				    public void run() {
					PhotoPage.dialogError(
					    "Image processing", 
					    "error while rotating image " +
						img.imgBasename);
					PhotoPage.setStatus("Image "
						+ "rotation failed", true);
				    }
				}
			    );
			    // On the first failure the worker stops. Later images are not rotated and the
			    // success message is not shown.
			    return;
			}

			SwingUtilities.invokeLater(
			    new Runnable() {
				public void run() {
				    pd.reloadIcon(img);
				    // The layout is only rebuilt when the new thumbnail is larger than pd.maxDim
				    // in either direction.
				    if (img.imgTXdim > pd.maxDim ||
					    img.imgTYdim > pd.maxDim)
				    {
					pd.updateLayout();
				    }
				    PhotoPage.setModified();
				}
			    }
			);
		    }
		    // This is queued after every per-image update, so it appears last on the event thread.
		    SwingUtilities.invokeLater(
			new Runnable() {
			    public void run() {
				PhotoPage.setStatus(
				    nImages + (nImages > 1 ? " images" : 
					" image") + " rotated " +
					    "successfully", true);
			    }
			}
		    );
		}
	    }
	).start();
    }

    // Displays reprocessing dialog and, unless the user cancels, reprocesses
    // the original source files for all selected images
    void reprocess(final PhotoDisplayer pd) 
    {
	final boolean multiImage = selSize() > 1;
	
	final JDialog dialog = new JDialog(PhotoPage.mainFrame, "Reprocess " +
	    (multiImage ? "Images" : "Image"), true);
	dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	
	// cleared only by the Reprocess button, so closing the window cancels as Cancel does
	class CancelClass {
	    boolean cancelled;
	    
	    CancelClass() {
		cancelled = true;
	    }
	}
	
	final CancelClass cancelFlag = new CancelClass();
	
	Box topBox = Box.createVerticalBox();
	topBox.add(Box.createVerticalGlue());
	topBox.add(Box.createVerticalStrut(7));
	
	Box box = Box.createHorizontalBox();
	box.add(Box.createHorizontalStrut(7));
	Box vbox = Box.createVerticalBox();
	vbox.add(new JLabel((multiImage ? "Images" : "Image") + " will be " +
	    "reprocessed from the raw source " + (multiImage ? "files" : 
	    "file") + " using"));
	vbox.add(new JLabel("ImageMagick according to the flags specified " +
	    "below."));
	vbox.add(Box.createVerticalStrut(7));
	vbox.add(new JLabel("Do not specify flags that will alter the image " +
	    "dimensions,"));
	vbox.add(new JLabel("as undefined behavior will result."));
	box.add(vbox);
	box.add(Box.createHorizontalStrut(7));
	topBox.add(box);
	topBox.add(Box.createVerticalStrut(7));

	box = Box.createHorizontalBox();
	box.add(Box.createHorizontalStrut(7));
	final JTextField imgfld = new JTextField(PhotoPage.prefs.imgFlags ==
	    null ? "" : PhotoPage.prefs.imgFlags, 30);
	box.add(new JLabel("Image flags: "));
	box.add(Box.createHorizontalStrut(5));
	box.add(imgfld);
	box.add(Box.createHorizontalStrut(7));
	topBox.add(box);
	topBox.add(Box.createVerticalStrut(7));

	box = Box.createHorizontalBox();
	box.add(Box.createHorizontalStrut(7));
	final JTextField thumbfld = new JTextField(PhotoPage.prefs.thumbFlags 
	    == null ? "" : PhotoPage.prefs.thumbFlags, 30);
	box.add(new JLabel("Thumbnail flags: "));
	box.add(Box.createHorizontalStrut(5));
	box.add(thumbfld);
	box.add(Box.createHorizontalStrut(7));
	topBox.add(box);
	topBox.add(Box.createVerticalStrut(7));

	box = Box.createHorizontalBox();
	box.add(Box.createHorizontalStrut(7));
	vbox = Box.createVerticalBox();
	vbox.add(new JLabel("Warning: this operation is irreversible!"));
	box.add(vbox);
	box.add(Box.createHorizontalGlue());
	box.add(Box.createHorizontalStrut(7));
	topBox.add(box);
	topBox.add(Box.createVerticalStrut(7));

	box = Box.createHorizontalBox();
	box.add(Box.createHorizontalStrut(7));
	box.add(new JButton(new AbstractAction("Reprocess " +
	    (multiImage ? "Images" : "Image")) {
	    {
		putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_R));
	    }
	    public void actionPerformed(ActionEvent ev) {
		cancelFlag.cancelled = false;
		dialog.dispose();
	    }
	}));
	box.add(Box.createHorizontalGlue());
	box.add(Box.createHorizontalStrut(5));
	box.add(new JButton(new AbstractAction("Cancel") {
	    {
		putValue(MNEMONIC_KEY, Integer.valueOf(KeyEvent.VK_C));
	    }
	    public void actionPerformed(ActionEvent ev) {
		cancelFlag.cancelled = true;
		dialog.dispose();
	    }
	}));
	box.add(Box.createHorizontalStrut(7));
	topBox.add(box);
	topBox.add(Box.createVerticalStrut(7));
	topBox.add(Box.createVerticalGlue());
	dialog.getContentPane().add(topBox);
	
	dialog.pack();
	// The dialog is modal, so show() blocks until a button or the window close disposes it. The
	// flag is read only after that.
	dialog.show();
	if (cancelFlag.cancelled) {
	    return;
	}
	
	// The flags are read after the dialog has closed. The text fields keep their contents after
	// dispose.
	final String imgFlags = imgfld.getText();
	final String thumbFlags = thumbfld.getText();
	PhotoPage.setStatusLock("Processing images...");
	// The worker walks a copy, since the selection may change on the GUI thread meanwhile.
	final ListIterator iter = new Vector(curSelection).listIterator(0);
	final int nImages = selSize();
	
	// process images in a separate thread to allow GUI to remain responsive
	new Thread(
	    new Runnable() {
		public void run() {
		    int nextNum = 1;
		    while (iter.hasNext()) {
			final Image img = (Image) iter.next();
			final int imageNum = nextNum++;

			SwingUtilities.invokeLater(
			    new Runnable() {
				public void run() {
				    PhotoPage.setStatusLock(
					"Processing image " + imageNum + 
					    " of " + nImages + "...");
				}
			    }
			);

			try {
			    ImageProcessor.reprocess(img, imgFlags, thumbFlags);
			} catch (final ImageProcessor.ProcessingException e) {
			    SwingUtilities.invokeLater(
				new Runnable() {
				    public void run() {
					PhotoPage.dialogError(
					    "Error while processing image " +
						img.imgBasename, e.toString());
					PhotoPage.setStatus("Image " +
					    "processing failed", true);
				    }
				}
			    );
			    // As in rotate, a failure ends the whole batch.
			    return;
			}

			SwingUtilities.invokeLater(
			    new Runnable() {
				public void run() {
				    pd.reloadIcon(img);
				    if (img.imgTXdim > pd.maxDim ||
					img.imgTYdim > pd.maxDim)
				    {
					pd.updateLayout();
				    }
				    PhotoPage.setModified();
				}
			    }
			);
		    }
		    SwingUtilities.invokeLater(
			new Runnable() {
			    public void run() {
				PhotoPage.setStatus(
				    nImages + (nImages > 1 ? " images" : 
					" image") + " processed " +
					    "successfully", true);
			    }
			}
		    );
		}
	    }
	).start();
    }
    
    // 
    // Delete selection set of images from disk
    //
    void deleteFromDisk(PhotoDisplayer pd) 
    {
	int nImages = selSize();
	if (JOptionPane.showConfirmDialog(PhotoPage.mainFrame, "Warning: you are about to permanently delete " + nImages + (nImages > 1 ? " photos" : " photo") + " from disk. Are you sure you wish to continue?", "Confirm file deletion", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION)
	{
	    return;
	}

	PhotoPage.setStatusLock("Deleting images...");
	ListIterator it = getIter();
	while (it.hasNext()) {
	    Image img = (Image) it.next();
	    boolean success = true;

	    try {
		// Relative paths for the image and the thumbnail are resolved against the current pmdDir.
		File sourceFile = new File(img.imgFile);
		if (!sourceFile.isAbsolute()) {    // relative to pmdDir
		    sourceFile = new File(PhotoPage.curPMD.pmdDir, img.imgFile);
		}
		File thumbFile = new File(img.imgThumbfile);
		if (!thumbFile.isAbsolute()) {    // relative to pmdDir
		    thumbFile = new File(PhotoPage.curPMD.pmdDir, img.imgThumbfile);
		}
		// &= does not short-circuit, so the thumbnail delete is still attempted when the source
		// delete fails.
		success &= sourceFile.delete();
		success &= thumbFile.delete();
	    } catch (Exception e) {
		success = false;
	    }

	    if (!success) {
		PhotoPage.dialogError("Image deletion", "Unable to delete image " + img.imgBasename);
		// Images that were already deleted stay removed from the section. The failed image and any
		// after it remain in the section and in imgVec.
		break;
	    }

	    pd.assocSec.removeImage(img);
	    pd.imgVec.remove(img);
	}

	// to update GUI labels
	TreeMgr.albumTreeModel.nodeChanged(pd.assocSec);
	TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[0]);
	TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[1]);
	TreeMgr.albumTreeModel.nodeChanged(pd.assocSec.infoNodes[2]);

	// The set is emptied and its cells deselected, including those a failed deletion left.
	clearSelection();

	pd.updateLayout();
	PhotoPage.setModified();
    }
}
