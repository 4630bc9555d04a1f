/*
 * Builds a scaled display image and a thumbnail from an image's raw file by running an external
 * convert program, rotates images in place with mogrify or convert, and reads pixel sizes, dates
 * and technical data through Exif into the Image record. Relative file names are resolved against
 * PhotoPage.curPMD.pmdDir. process reads the raw size, computes target boxes with computeImageSize
 * and computeThumbSize, runs doConvert twice, then calls refreshSize to store the sizes actually
 * produced. Changes are recorded through PhotoPage.setModified, and failures surface as
 * ProcessingException, often after PhotoPage.dialogError has already told the user.
 */
import java.io.File;
import java.io.IOException;
import java.util.StringTokenizer;
import java.util.Vector;

class ImageProcessor {
	/**
	 * Checked exception for every failure here; the no-argument form is thrown where a dialog has
	 * already reported the problem.
	 */
	static class ProcessingException extends Exception {
		public ProcessingException () {
			super ();
		}
		public ProcessingException (String txt) {
			super (txt);
		}
	}

	/**
	 * Reads the pixel sizes of the finished display image and of the thumbnail from their EXIF
	 * data. The display image is handled first, so if the thumbnail step throws, imgXdim and
	 * imgYdim are already updated while the thumbnail sizes keep their old values.
	 */
	static void refreshSize (Image img) throws ProcessingException {
		File imgF = new File (img.imgFile);
		if (!imgF.isAbsolute ())
			imgF = new File (PhotoPage.curPMD.pmdDir, img.imgFile);
		if (!imgF.exists ())
			throw new ProcessingException ("No such file");
		try {
			Exif e = new Exif (imgF);
			if (e.width == null || e.height == null)
				throw new ProcessingException ("No width or height data");
			img.imgXdim = e.width.intValue ();
			img.imgYdim = e.height.intValue ();
			// The thumbnail sizes stored below rely on this same modified flag; no second call is
			// made for them.
			PhotoPage.setModified ();
		} catch (Exif.ExifException ee) {
			throw new ProcessingException ("Missing or bogus EXIF data");
		} catch (IOException ie) {
			throw new ProcessingException ("I/O error reading image size");
		}

		File timgF = new File (img.imgThumbfile);
		if (!timgF.isAbsolute ())
			timgF = new File (PhotoPage.curPMD.pmdDir, img.imgThumbfile);
		if (!timgF.exists ())
			throw new ProcessingException ("No such file");
		try {
			Exif e = new Exif (timgF);
			if (e.width == null || e.height == null)
				throw new ProcessingException ("No width or height data");
			img.imgTXdim = e.width.intValue ();
			img.imgTYdim = e.height.intValue ();
		} catch (Exif.ExifException ee) {
			throw new ProcessingException ("Missing or bogus EXIF data");
		} catch (IOException ie) {
			throw new ProcessingException ("I/O error reading image size");
		}
	}

	/**
	 * Copies the date string and technical data from the raw file's EXIF into the record. With
	 * overwrite false, only fields that are still null are filled, and a null EXIF value never
	 * clears an existing field; for example, with overwrite false an existing imgDate stays as it
	 * is even if the raw file has a different date.
	 */
	static void refreshExif (Image img, boolean overwrite, int tzDelta)
	    throws ProcessingException
	{
		File rF = new File (img.imgRawfile);
		if (!rF.isAbsolute ())
			rF = new File (PhotoPage.curPMD.pmdDir, img.imgRawfile);
		if (!rF.exists ())
			throw new ProcessingException ("No such file");

		try {
			Exif e = new Exif (rF, tzDelta);
			if ((overwrite || img.imgDate == null) &&
			    e.dateString != null) {
				img.imgDate = e.dateString;
				PhotoPage.setModified ();
			}
			if ((overwrite || img.imgTech == null) &&
			    e.techData != null) {
				img.imgTech = e.techData;
				PhotoPage.setModified ();
			}
		} catch (Exif.ExifException ee) {
			throw new ProcessingException ("Missing or bogus EXIF data");
		} catch (IOException ie) {
			throw new ProcessingException ("I/O error reading image size");
		}
	}

	/**
	 * Regenerates both files with new flags but passes haveExif false, so the stored date,
	 * technical data and imgProcTzDelta stay untouched.
	 */
	static void reprocess (Image img, String procFlags, String tprocFlags)
	    throws ProcessingException
	{
		process (img, procFlags, tprocFlags, false, 0);
	}

	static final boolean diags = false;
	static void process (Image img, String procFlags, String tprocFlags,
	    boolean haveExif, int tzDelta) throws ProcessingException
	{
		int imgXdim = 0;
		int imgYdim = 0;
		File rF = new File (img.imgRawfile);
		if (!rF.isAbsolute ())
			rF = new File (PhotoPage.curPMD.pmdDir, img.imgRawfile);
		if (!rF.exists ())
			throw new ProcessingException (
			    "No raw file for image "+img.imgBasename);

		try {
			Exif e = new Exif (rF, tzDelta);
			if (e.width == null || e.height == null)
				throw new ProcessingException (
				    "No width or height data");
			imgXdim = e.width.intValue ();
			imgYdim = e.height.intValue ();
			// Unlike refreshExif, this copies the values even when they are null, replacing
			// whatever the record held.
			if (haveExif) {
				img.imgDate = e.dateString;
				img.imgTech = e.techData;
				img.imgProcTzDelta = tzDelta;
			}
		} catch (Exif.ExifException ee) {
			throw new ProcessingException (
			    "Missing or bogus EXIF data: "+ee.toString ());
		} catch (IOException ie) {
			throw new ProcessingException (
			    "I/O error reading image size");
		}
		// Both boxes come from the raw file's size, not from any earlier generated file.
		ImageDims dims = computeImageSize (imgXdim, imgYdim);
		ImageDims tdims = computeThumbSize (imgXdim, imgYdim);

		// The option string is the configured geometry option, then "WxH", then the flags; exec
		// later splits it at whitespace, so flags may hold several options.
		doConvert (PhotoPage.prefs.geom+" "+
		    dims.width+"x"+dims.height+" "+procFlags,
		    img.imgRawfile, img.imgFile); 
		// successful generation of final image is prereq for thumb
		doConvert (PhotoPage.prefs.geom+" "+
		    tdims.width+"x"+tdims.height+" "+tprocFlags,
		    img.imgRawfile, img.imgThumbfile); 
		// re-read the dimensions of the generated files
		refreshSize (img);
		// Stored only after both conversions and refreshSize succeed, so a failed run leaves the
		// cell count and the saved flags unchanged.
		img.imgTcells = tdims.ncells;
		/* save processing options used for this image */
		img.imgProcFlags = procFlags;
		img.imgTProcFlags = tprocFlags;
		PhotoPage.setModified ();
	}

	/**
	 * Angles 90, -90 and 180 use dedicated configured commands; any other value, 360 included,
	 * uses rotateArb with the angle appended, or fails after a dialog when rotateArb is not set.
	 * Display image and thumbnail are rotated, and the raw file only when rotateRaw is set and the
	 * file exists.
	 */
	static void rotate (Image img, int deg) throws ProcessingException {
		String cmd = null;
		switch (deg) {
			case 90:
				cmd = PhotoPage.prefs.rotateCW90;
				break;
			case -90:
				cmd = PhotoPage.prefs.rotateCCW90;
				break;
			case 180:
				cmd = PhotoPage.prefs.rotate180;
				break;
			default:
				if (PhotoPage.prefs.rotateArb != null)
					cmd = PhotoPage.prefs.rotateArb+" "+deg;
				else {
					PhotoPage.dialogError ("Rotate image",
					    "arbitrary rotations not "+
					    "supported by configured plug-in");
					throw new ProcessingException ();
				}
		}
		doMogrify (cmd, img.imgFile);
		doMogrify (cmd, img.imgThumbfile);
		// A missing raw file is skipped without the error dialog that doMogrify would show.
		if (PhotoPage.prefs.rotateRaw && img.imgRawfile != null) {
			File imgRaw = new File (img.imgRawfile);
			if (!imgRaw.isAbsolute ())
				imgRaw = new File (PhotoPage.curPMD.pmdDir,
				    img.imgRawfile);
			if (imgRaw.exists ())
				doMogrify (cmd, img.imgRawfile);
		}
		// Quarter turns swap width and height, so a 4000x3000 image becomes 3000x4000; other
		// angles such as 45 change the bounding box, so the sizes are re-read from the files.
		switch (deg) {
			case -90:
			case 90: {
				int tmp = img.imgXdim;
				img.imgXdim = img.imgYdim;
				img.imgYdim = tmp;
				 tmp = img.imgTXdim;
				img.imgTXdim = img.imgTYdim;
				img.imgTYdim = tmp;
			 } break;
			case 180:
			case 360:
				break;
			default:
				refreshSize (img);
		}
	}

	/**
	 * width and height form the target box; ncells is the number of thumbnail cells the image
	 * spans, 1 for display images.
	 */
	protected static class ImageDims {
		int width;
		int height;
		int ncells;
	};
	/**
	 * Uses one integer divisor for both sides: each side's ceiling ratio to its target, and the
	 * smaller of the two. For 4000x1000 with targets 800 and 600, longScale is 5 and shortScale 2,
	 * giving 2000x500, so only one side is sure to fit its target. A zero dimension gives a scale
	 * of 0 and an ArithmeticException.
	 */
	static ImageDims computeImageSize (int iXdim, int iYdim) {
		ImageDims dims = new ImageDims ();
		boolean wide = true;
		int longDim, shortDim;
		/* Figure out target dimensions that fill up a
		   likely frame/browser geometry. */
		dims.ncells = 1;

		if (iXdim >= iYdim) {
			longDim = iXdim;
			shortDim = iYdim;
			wide = true;
		} else {
			longDim = iYdim;
			shortDim = iXdim;
			wide = false;
		}
		int longScale = (longDim + PhotoPage.prefs.targetLongDim - 1) /
		    PhotoPage.prefs.targetLongDim;
		int shortScale = (shortDim + PhotoPage.prefs.targetShortDim - 1) /
		    PhotoPage.prefs.targetShortDim;
		int scale = longScale < shortScale ? longScale : shortScale;
		// create scaled final image
		dims.width = iXdim / scale;
		dims.height = iYdim / scale;
		return dims;
	}

	/**
	 * Wide and square images get tcells = (4x+3y)/(6y), which rounds 2x/3y, so it is at least 1:
	 * 3000x2000 gives 1 and 6000x2000 gives 2, capped by thumbMaxCells. Tall images use one cell,
	 * and a 1.5 times larger box when height exceeds 9/4 of width, as with 800x2000. The result is
	 * a square box sized from the long side only.
	 */
	static ImageDims computeThumbSize (int iXdim, int iYdim) {
		ImageDims tdims = new ImageDims ();
		int longDim;
		/*
		 * A wide image spans tcells thumbnail cells,
		 * a tall one uses a single cell.
		 */
		int tcells = 1;
		int tdim = PhotoPage.prefs.thumbMaxDim;
		if (iXdim < iYdim) {
			longDim = iYdim;
			// very tall images get a larger thumbnail
			if (9*iXdim < 4*iYdim)
				tdim = 3*tdim/2;
		} else {
			// number of cells from the ratio of long to short
			tcells = (4*iXdim + 3*iYdim)/ (6*iYdim);
			if (tcells > PhotoPage.prefs.thumbMaxCells)
				tcells = PhotoPage.prefs.thumbMaxCells;
			longDim = iXdim;
			tdim =  tcells*tdim;
		}
		// A ceiling divisor, so longDim/scale never exceeds tdim; a long side at or below tdim
		// gives scale 1 and the original size.
		int scale = (longDim + tdim - 1) / tdim;
		int tXdim, tYdim;
		// When the integer divisor overshoots, the full box is used instead: with tdim 100 and
		// fudge 10, a long side of 101 gives scale 2 and 50 pixels, 50 short, so the box becomes
		// 100; a long side of 1050 gives 95, within the fudge, and stays 95.
		if (tdim-longDim/scale > PhotoPage.prefs.thumbMaxDimFudge &&
		    scale > 1) {
			tXdim = tdim;
			tYdim = tdim;
		} else {
			tXdim = longDim/scale;
			tYdim = longDim/scale;
		}
		tdims.width = tXdim;
		tdims.height = tYdim;
		tdims.ncells = tcells;
		return tdims;
	}

	/**
	 * Rewrites a file in place with cmd, preferring mogrify and falling back to convert through a
	 * temporary file. Exceptions from exec or from creating the temporary file are swallowed,
	 * which leaves retval nonzero and ends in the exception below.
	 */
	static void doMogrify (String cmd, String file)
	    throws ProcessingException {
		File F = new File (file);
		if (!F.isAbsolute ())
			F = new File (PhotoPage.curPMD.pmdDir, file);
		if (!F.exists ()) {
			PhotoPage.dialogError ("Process image", 
			    "image file "+F.toString ()+" nonexistent.");
			throw new ProcessingException ();
		}
		if (PhotoPage.prefs.mogrifyPath == null &&
		    PhotoPage.prefs.convertPath == null) {
			PhotoPage.dialogError ("Process image", 
			    "convert and mogrify commands are undefined "+
			     "or unavailable");
			throw new ProcessingException ();
		}

		int retval = -1;
		File tF = null;
		try {
			if (PhotoPage.prefs.mogrifyPath != null)
			retval = exec (PhotoPage.prefs.mogrifyPath, cmd,
			    F.toString (), null);
			else {
				// Without mogrify, convert writes to a temporary file beside the image, so the
				// rename below stays on one file system. That file replaces the original only on
				// exit status 0, so a failed run leaves the image as it was.
				tF = File.createTempFile ("photopage",
				    ".jpg", F.getParentFile ());
				retval = exec (PhotoPage.prefs.convertPath, cmd,
				    F.toString (), tF.toString ());
				// if successful, overwrite original image
				if (retval == 0) {
					// The original is removed first because File.renameTo may refuse to replace an
					// existing file on some platforms.
					F.delete ();
					if (!tF.renameTo (F))
						retval = -1;
				}
			}
		} catch (Exception e) {
		}
		// A temporary file that a failed run left behind is removed, unless it now holds the only
		// copy of the image.
		if (tF != null && F.exists ())
			tF.delete ();
		// Covers a nonzero exit status as well as the -1 left by a caught exception or a failed
		// rename; no dialog is shown for these cases.
		if (retval != 0)
			throw new ProcessingException ();
	}

	/**
	 * Only the source must exist; the destination is created or overwritten by convert. If exec
	 * throws, retval stays -1 and the message reads "convert.exe error -1".
	 */
	static void doConvert (String opts, String src, String dst)
	    throws ProcessingException {
		File F = new File (src);
		if (!F.isAbsolute ())
			F = new File (PhotoPage.curPMD.pmdDir, src);
		File dF = new File (dst);
		if (!dF.isAbsolute ())
			dF = new File (PhotoPage.curPMD.pmdDir, dst);
		if (!F.exists ()) {
			PhotoPage.dialogError ("Process image", 
			    "image file "+F.toString ()+" nonexistent.");
			throw new ProcessingException ();
		}
		if (PhotoPage.prefs.convertPath == null) {
			PhotoPage.dialogError ("Process image", 
			    "convert command is undefined or unavailable");
			throw new ProcessingException ();
		}

		int retval = -1;
		try {
			retval = exec (PhotoPage.prefs.convertPath, opts,
			    F.toString (), dF.toString ());
		} catch (Exception e) {
		}
		if (retval != 0)
			throw new ProcessingException (
			    "convert.exe error "+retval);
	}

	/**
	 * Runs the program on one or two files and waits for its exit status. The options are split at
	 * spaces, while each file name stays one argument, so it needs no quoting.
	 */
	static int exec (String prog, String opts, String file, String file2)
	    throws Exception {
		Vector args = new Vector ();
		args.add (prog);
		// StringTokenizer splits at any whitespace, so options "-rotate 90" with file "a b.jpg"
		// give the arguments prog, "-rotate", "90", "a b.jpg"; waitFor blocks until the program
		// exits.
		StringTokenizer st = new StringTokenizer (opts);
		while (st.hasMoreTokens ())
			args.add (st.nextToken ());
		args.add (file);
		if (file2 != null)
			args.add (file2);
		return Runtime.getRuntime ().exec (
		    (String []) args.toArray (new String [0])).waitFor ();
	}
};
