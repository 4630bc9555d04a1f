import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

// Extracts information from the EXIF tags in a JPEG file.
//
//   This class reads a JPEG file and extracts some information from
//   the EXIF portion of the file, if any.  This information is made
//   available through member fields, for instance:
//
//     dateString      Date picture was taken, as a string
//     techData        Summary of the technical data, as a string
//
//   Possible args to constructor:
//
//      - string containing filename
//      - file object

public class Exif
{
	 /**
	  * When true, unparsable dates and a missing EXIF directory are reported on standard error.
	  */
	 protected   boolean
		 diags = true;

	 public	Integer
		 width = null,
		 height = null;

	 public String
		 manufacturer = null,
		 device = null;

	 public Date
		 date = null;

	 public Integer
		 lensMinFU = null,
		 lensMaxFU = null,
		 lensFUperMM = null;
	 public String
		 lens = null;
	 public Boolean
		 lensZoom = null;

	 public Integer
		 exposure_n = null,
		 exposure_d = null,
		 iso = null;
	 public Double
		 fstop = null,
		 exposureBias = null,
		 maxAperture = null,
		 subjectDistance = null;
	 public Boolean
		 flash = null;
	 public Double
		 flashBias = null;
	 public String
		 flashType = null;

	 public Double
		 focalLength = null,
		 focalplaneX = null,
		 focalplaneY = null;		 
	 public Integer
		 focalplaneResUnit = null,
		 exifWidth = null,
		 exifHeight = null;
	 public Double
			 focalLength35 = null;
	 
	 public String
		 techData = null,
		 dateString = null;

	 /**
	  * Carries the Exif instance that was being filled when parsing failed.
	  */
	 static class ExifException extends IOException
	 {
         private final Exif owner;

         public ExifException(Exif owner)
			 {
                 this.owner = owner;
			 }
         public ExifException(Exif owner, String msg)
			 {
                 super(msg);
				 this.owner = owner;
			 }
	 }

	 public Exif()
	 {
	 }
     public Exif(String path)
			 throws IOException
     {
		 this(path, 0);
     }
     public Exif(String path, int delta)
			 throws IOException
     {
		 this();
		 read(path, delta);
     }
     public Exif(File file)
			 throws IOException
     {
		 this(file, 0);
     }
     public Exif(File file, int delta)
			 throws IOException
     {
		 this();
		 read(file, delta);
     }

     public void read(String path)
			 throws IOException
     {
		 read(path, 0);
     }
     public void read(File file)
			 throws IOException
     {
		 read(file, 0);
     }
     public void read(String path, int delta)
			 throws IOException
     {
		 InputStream si =
			 new BufferedInputStream(new FileInputStream(new File(path)));
		 try
			 {
				 read(si, delta);
			 }
		 finally
			 {
				 si.close();
			 }
     }
     public void read(File file, int delta)
			 throws IOException
     {
		 InputStream si =
			 new BufferedInputStream(new FileInputStream(file));
		 try
			 {
				 read(si, delta);
			 }
		 finally
			 {
				 si.close();
			 }
     }

     public void read(InputStream si)
			 throws IOException
     {
		 read(si, 0);
     }
     /**
      * Fields are not reset, so values from an earlier read on the same instance stay unless this
      * file overwrites them. Parsing stops at the start of scan data or at end of image.
      */
     public void read(InputStream si, int delta)
			 throws IOException
     {
		 int marker;
		 // Getting the JPEG SOI marker
		 marker = readFirstMarker(si);
		 if (marker != M_SOI)
			 {
				 throw new ExifException(this, "Bad JPEG file: missing SOI marker");
			 }

		 while (true)
			 {
				 marker = readNextMarker(si);

				 switch (marker)
					 {
					 case M_SOF0:
					 case M_SOF1:
					 case M_SOF2:
					 case M_SOF3:
					 case M_SOF5:
					 case M_SOF6:
					 case M_SOF7:
					 case M_SOF9:
					 case M_SOF10:
					 case M_SOF11:
					 case M_SOF13:
					 case M_SOF14:
					 case M_SOF15:
						 // Start-of-frame. This has information about the
						 // picture.
						 readSOF(si, marker);
						 break;
					 case M_SOS:
						 // We've reached the start of the compressed
						 // data, so we're done with the header.
						 return;
					 case M_EOI:
						 return;
					 case M_EXIF:
						 processExifRegion(si, delta);
						 break;
					 default:
						 // Some other marker (we don't care).
						 skipMarker(si);
						 break;
					 }
			 }
     }

     /**
      * Returns M_SOI on success, so the caller's SOI check always passes when this returns.
      */
     protected int readFirstMarker(InputStream si)
			 throws IOException
     {
		 int c, b;
		 c = si.read();
		 b = si.read();
		 if ((c != 255) || (b != M_SOI))
			 {
				 throw new ExifException(this, "Not a JPEG file");
			 }

		 return b;
     }

     /**
      * Skips any bytes up to the next 0xff, then skips repeated 0xff fill bytes. End of stream
      * reads as -1, which ends both loops and is reported.
      */
     protected int readNextMarker(InputStream si)
			 throws IOException
     {
		 int c, marker;
		 // Read until we get a 0xff.
		 while ((c = si.read()) != 0xff)
			 {
				 if (c < 0)
					 {
						 throw new ExifException(this, "Unexpected end of JPEG file");
					 }
			 }

		 // Get marker byte.
		 while ((marker = si.read()) == 0xff)
			 ;
		 if (marker < 0)
			 {
				 throw new ExifException(this, "Unexpected end of JPEG file");
			 }

		 return marker;
     }

     /**
      * The 2-byte length includes itself, so a value below 2 is invalid and l - 2 payload bytes
      * remain.
      */
     protected void skipMarker(InputStream si)
			 throws IOException
     {
		 int l = readJPEGInt2(si);
		 if (l < 2)
			 {
				 throw new ExifException(this, "Bad length in JPEG marker");
			 }

		 // Skip the indicated number of bytes.
		 l -= 2;
		 while (l > 0)
			 {
				 si.read();
				 l--;
			 }
     }

     /**
      * The length covers itself (2), precision (1), height (2), width (2) and the component count
      * Nf (1), which is 8 bytes, plus 3 bytes per component. With Nf = 3 the length is 17, and 9
      * bytes are left to skip. Height comes before width.
      */
     protected void readSOF(InputStream si, int code)
			 throws IOException
     {
		 int left = readJPEGInt2(si);

		 // We only care about the picture dimensions.
		 if (left >= 8)
			 {
				 // Skip a byte.
				 si.read();
				 height = new Integer(readJPEGInt2(si));
				 width = new Integer(readJPEGInt2(si));
				 // Check the length against the "Nf" byte (number of
				 // image components).
				 if (left != 8 + (3 * si.read()))
					 {
						 throw new ExifException(this, "Bogus SOF marker in JPEG file");
					 }
				 left -= 8;
			 }

		 // Skip remaining bytes.
		 while (left > 0)
			 {
				 si.read();
				 left--;
			 }
     }

     /**
      * JPEG segment lengths are always big-endian: 0x01 0x2C gives 300. At end of stream, -1
      * masked with 0xff reads as 255.
      */
     protected int readJPEGInt2(InputStream si)
			 throws IOException
     {
		 int n1 = (si.read() & 0xff);
		 int n2 = (si.read() & 0xff);
		 return (n1 << 8) + n2;
     }

     protected void processExifRegion(InputStream si, int delta)
			 throws IOException
     {
		 int rem = readJPEGInt2(si);
		 if (rem < 2)
			 {
				 throw new ExifException(this, "Bad EXIF region length");
			 }
		 // Read the data for the EXIF region, including the "magic" part.
		 rem -= 2;
		 byte[] buf = new byte[rem];
		 int c, n, bread = 0;
		 // A single read may return fewer bytes than asked for, so the loop repeats until the
		 // region is full or the stream ends.
		 while ((n = rem - bread) > 0)
			 {
				 c = si.read(buf, bread, n);
				 if (c < 0)
					 {
						 break;
					 }
				 bread += c;
			 }
		 if (bread != rem)
			 {
				 throw new ExifException(this, "Short read on EXIF data");
			 }
		 parseExifBuf(buf, delta);
     }

	 // Main parser for the tag directories within the file.  At this
	 // point "buf" contains a bunch of TIFF-like "directory entries".
	 // The "magic" sequence ("Exif" followed by 2 more bytes) is
	 // checked first.
     protected void parseExifBuf(byte buf[], int delta)
			 throws ExifException
     {
		 // After the 6-byte "Exif" prefix, p stays fixed at 6 and is the base for every offset in
		 // the region.
		 int p = 0;
		 boolean littleEndian = false;
		 boolean canonDevice = false;
		 boolean eosD30Device = false;

		 // Too short to hold the magic: the region is ignored without error and no fields are
		 // changed.
		 if (buf.length < 4)
			 {
				 return;
			 }

		 // Sanity check (first 4 bytes must be "Exif")
		 if ((buf[p++] != 'E') ||
			 (buf[p++] != 'x') ||
			 (buf[p++] != 'i') ||
			 (buf[p++] != 'f'))
			 {
				 return;
			 }

		 // Now check for the two types of byte alignment.
		 p += 2;
		 // These 8 bytes are the byte order mark (2), the value 42 (2) and the first directory
		 // offset (4).
		 checkRange(buf, p, 8);
		 if ((buf[p] == 'I') && (buf[p + 1] == 'I'))
			 {
				 // "II" means littleEndian.
				 littleEndian = true;
			 }
		 else if ((buf[p] == 'M') && (buf[p + 1] == 'M'))
			 {
				 // "MM" means bigEndian.
				 littleEndian = false;
			 }
		 else
			 {
				 throw new ExifException(this, "Invalid TIFF endian in EXIF data");
			 }

		 // Next come 2 numbers (endian-dependent). The first number
		 // is always 42, regardless of the endianness.  The second
		 // number indicates where the first directory entry is.
		 if (decodeInt2(buf, p + 2, littleEndian) != 42)
			 {
				 throw new ExifException(this, "Invalid TIFF header in EXIF data");
			 }
		 // The offset is relative to the start of the TIFF header, so it is added to p.
		 int toffset = decodeInt4(buf, p + 4, littleEndian);
		 int tbase = p + toffset;

		 // Actually process all of the tags. Linear search.
		 checkRange(buf, tbase, 2);
		 int nentries = decodeInt2(buf, tbase, littleEndian);
		 checkRange(buf, tbase + 2, nentries * 12);
		 // Directory entries are 12 bytes each: tag (2), type (2), component count (4), and a
		 // 4-byte value or offset. Offsets are relative to p, the start of the TIFF header, not to
		 // buf.
		 int exifLoc = -1;

		 for (int i = 0; i < nentries; i++)
			 {
				 int tp = tbase + 2 + i * 12;
				 int tag = decodeInt2(buf, tp, littleEndian);
				 int tagType = decodeInt2(buf, tp + 2, littleEndian);
				 int nComponents = decodeInt4(buf, tp + 4, littleEndian);
				 int val = decodeInt4(buf, tp + 8, littleEndian);
				 switch (tag)
					 {
					 case TAG_MANUFACTURER:
						 checkRange(buf, p + val, nComponents);
						 manufacturer =
							 decodeString(buf, p + val, nComponents);
						 if (manufacturer.equals("Canon"))
							 {
								 canonDevice = true;
							 }
						 break;
					 case TAG_DEVICE:
						 checkRange(buf, p + val, nComponents);
						 device =
							 decodeString(buf, p + val, nComponents);
						 if (device.equals("Canon EOS D30"))
							 {
								 eosD30Device = true;
							 }
						 break;
					 case TAG_DATE:
						 // Parse the date string.
						 checkRange(buf, p + val, nComponents);
						 String sdate =
							 decodeString(buf, p + val, nComponents);
						 if (sdate == null)
							 {
								 date = null;
								 if (diags)
									 {
										 System.err.println
											 ("Bad date string: " + sdate);
									 }
							 }
						 else
							 {
								 SimpleDateFormat format =
									 new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
								 try
									 {
										 date = format.parse(sdate);
									 }
								 catch (ParseException e)
									 {
										 if (diags)
											 {
												 System.err.println
													 ("Parse exception on date " + sdate);
												 e.printStackTrace();
											 }
										 date = null;
									 }
								 // delta is in hours and is added to the parsed time: delta = 2
								 // adds 7,200,000 ms. The product is computed in int, so delta
								 // must stay within about ±596 hours.
								 if ((date != null) && (delta != 0))
									 {
										 long ltime = date.getTime() + delta * 3600 * 1000;
										 date.setTime(ltime);
									 }
							 }
						 break;
					 case TAG_EXIFIFD:
						 exifLoc = p + val;
						 break;
					 default:
						 break;
					 }
			 }

		 // Okay, now we have to deal with the EXIF IFD, if we had one.
		 if (exifLoc != -1)
			 {
				 // Process all of the tags in this region.  Linear search.
				 int exifBase = exifLoc;
				 checkRange(buf, exifBase, 2);
				 int nExifEntries = decodeInt2(buf, exifBase, littleEndian);
				 checkRange(buf, exifBase + 2, nExifEntries * 12);
				 for (int i = 0; i < nExifEntries; i++)
					 {
						 int tp = exifBase + 2 + i * 12;
						 int tag = decodeInt2(buf, tp, littleEndian);
						 int tagType = decodeInt2(buf, tp + 2, littleEndian);
						 int nComponents = decodeInt4(buf, tp + 4, littleEndian);
						 // A SHORT value sits in the first two bytes of the field, whatever the byte order.
						 int val = (tagType == TYPE_SHORT) ? decodeInt2(buf, tp + 8, littleEndian) :
							 decodeInt4(buf, tp + 8, littleEndian);
						 int num;
						 int den;
						 switch (tag)
							 {
							 case TAG_EXPOSURETIME:
								 // Rational, exposure time in seconds.
								 checkRange(buf, p + val, 8);
								 num = decodeInt4(buf, p + val, littleEndian);
								 den = decodeInt4(buf, p + val + 4, littleEndian);
								 exposure_n = new Integer(num);
								 exposure_d = new Integer(den);
								 break;
							 case TAG_FNUMBER:
								 // Rational, f-number.  This often shows up as something
								 // approximating xx/10.
								 checkRange(buf, p + val, 8);
								 num = decodeInt4(buf, p + val, littleEndian);
								 den = decodeInt4(buf, p + val + 4, littleEndian);
								 // Double division: a zero denominator gives Infinity or NaN, not
								 // an exception.
								 fstop = new Double(((double) num) / ((double) den));
								 break;
							 case TAG_ISO:
								 // Only stored if no ISO value has been found yet.
								 if (val > 0)
									 {
										 if (iso == null)
											 {
												 iso = new Integer(val);
											 }
									 }
								 break;
							 case TAG_ORIGDATE:
								 // Fall through
							 case TAG_DIGDATE:
								 // Parse the date string.
								 checkRange(buf, p + val, nComponents);
								 String sdate = decodeString(buf, p + val, nComponents);
								 if (sdate == null)
									 {
										 if (diags)
											 {
												 System.err.println("Bad exif date string: " + sdate);
											 }
									 }
								 else
									 {
										 SimpleDateFormat format =
											 new SimpleDateFormat("yyyy:MM:dd HH:mm:ss");
										 Date tdate;
										 try
											 {
												 tdate = format.parse(sdate);
											 }
										 catch (ParseException e)
											 {
												 if (diags)
													 {
														 System.err.println
															 ("Parse exception on exif date " + sdate);
														 e.printStackTrace();
													 }
												 break;
											 }
											 if ((tdate != null) && (delta != 0))
												 {
													 tdate.setTime
														 (tdate.getTime() + delta * 3600 * 1000);
												 }
												 // Take the earlier of the EXIF date and the previous
												 // date we found.
												 if ((tdate != null) && ((date == null) ||
													 (tdate.getTime() < date.getTime())))
													 {
														 date = tdate;
													 }
									 }
								 break;
							 case TAG_MAXAPERTURE:
								 // Rational, f-number
								 checkRange(buf, p + val, 8);
								 num = decodeInt4(buf, p + val, littleEndian);
								 den = decodeInt4(buf, p + val + 4, littleEndian);
								 maxAperture = new Double(((double) num) / ((double) den));
								 break;
							 case TAG_SUBJDIST:
								 // Rational, meters.
								 checkRange(buf, p + val, 8);
								 num = decodeInt4(buf, p + val, littleEndian);
								 den = decodeInt4(buf, p + val + 4, littleEndian);
								 subjectDistance = new Double(((double) num) / ((double) den));
								 break;
							 case TAG_EXPOSUREBIAS:
								 // Rational, Exposure bias (in stops).
								 checkRange(buf, p + val, 8);
								 num = decodeInt4(buf, p + val, littleEndian);
								 den = decodeInt4(buf, p + val + 4, littleEndian);
								 exposureBias = new Double(((double) num) / ((double) den));
								 break;
							 case TAG_FLASH:
								 // Short, whether the flash was used.
								 flash = new Boolean((((val) & 0x01) == 1) ? true : false);
								 break;
							 case TAG_FOCALLENGTH:
								 // Rational, actual focal length of lens, in mm.
								 checkRange(buf, p + val, 8);
								 num = decodeInt4(buf, p + val, littleEndian);
								 den = decodeInt4(buf, p + val + 4, littleEndian);
								 focalLength = new Double(((double) num) / ((double) den));
								 break;
							 case TAG_MANUNOTE:
								 // Ignore.  If we've got a non-canon manufacturer, skip
								 // to the next tag.
								 if (!canonDevice && !eosD30Device)
									 {
										 break;
									 }

								 // Canon maker note.  This is actually yet another set of
								 // _directory entries_, this time with all of a weird set
								 // of manufacturer-specific tags.  The body of this
								 // section contains 16-bit integers, short, byte, etc.
								 int ii, tpp;
								 // Maker note offsets are also taken relative to the TIFF header
								 // at p, and the maker note uses the same 12-byte entry layout and
								 // byte order.
								 int subOff = p + val;
								 checkRange(buf, subOff, 2);
								 int subCount = decodeInt2(buf, subOff, littleEndian);
								 checkRange(buf, subOff + 2, subCount * 12);
								 for (ii = 0; ii < subCount; ii++)
									 {
										 tpp = subOff + 2 + ii * 12;
										 tag = decodeInt2(buf, tpp, littleEndian);
										 tagType = decodeInt2(buf, tpp + 2, littleEndian);
										 nComponents = decodeInt4(buf, tpp + 4, littleEndian);
										 val = decodeInt4(buf, tpp + 8, littleEndian);

										 int isoValue;
										 switch (tag)
											 {
											 case 0x01:
												 // Extract the ISO value
												 if (nComponents > 16)
													 {
														 checkRange(buf, p + val + 32, 2);
														 isoValue =
															 decodeInt2(buf, p + val + 32, littleEndian);
														 if (isoValue != 0)
															 {
																 if (iso == null)
																	 {
																		 iso = new Integer(isoValue);
																	 }
															 }
													 }
												 // Grab the lens tech data
												 if (nComponents > 25)
													 {
														 int t1, t2, t3;
														 checkRange(buf, p + val + 46, 6);
														 t1 = decodeInt2(buf, p + val + 46, littleEndian);
														 if (t1 != 0)
															 {
																 lensMaxFU = new Integer(t1);
															 }
														 t2 = decodeInt2(buf, p + val + 48, littleEndian);
														 if (t2 != 0)
															 {
																 lensMinFU = new Integer(t2);
															 }
														 t3 = decodeInt2(buf, p + val + 50, littleEndian);
														 if (t3 != 0)
															 {
																 lensFUperMM = new Integer(t3);
															 }
													 }
												 // Grab the optional flash type data
												 if (nComponents > 29)
													 {
														 checkRange(buf, p + val + 58, 2);
														 int t4 = decodeInt2(buf, p + val + 58, littleEndian);
														 if ((t4 & 0x2000) > 0)
															 {
																 flashType = new String("internal");
															 }
														 if ((t4 & 0x4000) > 0)
															 {
																 flashType = new String("external");
															 }
													 }
												 break;
											 case 0x04:
												 // Grab the natural strength of the flash (which
												 // of course does not include the exposure bias).
												 if (nComponents > 15)
													 {
														 short fb, fb2;
														 double fb3;
														 checkRange(buf, p + val + 30, 2);
														 fb2 = fb =
															 (short) decodeInt2(buf, p + val + 30, littleEndian);

														 // Deal with negative values
														 if (fb2 < 0)
															 {
																 fb2 = (short) -fb2;
															 }

														 // Unknown values count as no bias.
														 fb3 = 0;
														 switch (fb2)
															 {
															 case 0x0C:
																 fb3 = 0.33;
																 break;
															 case 0x10:
																 fb3 = 0.50;
																 break;
															 case 0x14:
																 fb3 = 0.67;
																 break;
															 case 0x20:
																 fb3 = 1.00;
																 break;
															 case 0x2C:
																 fb3 = 1.33;
																 break;
															 case 0x30:
																 fb3 = 1.50;
																 break;
															 case 0x34:
																 fb3 = 1.67;
																 break;
															 case 0x40:
																 fb3 = 2.00;
																 break;
												    	 }

														 if (fb < 0)
															 {
																 fb3 = -fb3;
															 }
														 flashBias = new Double(fb3);
													 }
												 break;
											 }
									 }
								 break;
							 case TAG_EXIFWIDTH:
								 exifWidth = new Integer(val);
								 break;
							 case TAG_EXIFHEIGHT:
								 exifHeight = new Integer(val);
								 break;
							 case TAG_FOCALXRES:
								 // Rational
								 checkRange(buf, p + val, 8);
								 num = decodeInt4(buf, p + val, littleEndian);
								 den = decodeInt4(buf, p + val + 4, littleEndian);
								 focalplaneX = new Double(((double) num) / ((double) den));
								 break;
							 case TAG_FOCALYRES:
								 // Rational
								 checkRange(buf, p + val, 8);
								 num = decodeInt4(buf, p + val, littleEndian);
								 den = decodeInt4(buf, p + val + 4, littleEndian);
								 focalplaneY = new Double(((double) num) / ((double) den));
								 break;
							 case TAG_FOCALRESUNIT:
								 // Short
								 focalplaneResUnit = new Integer(val);
								 break;
							 default:
								 break;
							 }
					 }
			 }
		 else if (diags)
			 {
				 System.err.println("Warning: no EXIF IFD in EXIF file");
			 }

		 // Compute the 35mm equivalent focal length if we have
		 // enough data (assumes no crop factor in camera.)
		 if ((focalplaneY != null) && (focalplaneX != null) &&
			 (focalLength != null) &&
			 (((width != null) && (height != null)) ||
			  ((exifWidth != null) && (exifHeight != null))))
			 {
				 // These values might be zero if the EXIF or camera
				 // just didn't compute them.
				 double fpx = focalplaneX.doubleValue();
				 double fpy = focalplaneY.doubleValue();
				 double fl = focalLength.doubleValue();
				 if ((fpx > 0) && (fpy > 0) && (fl > 0))
					 {
						 // This is 36² + 24², the squared diagonal of a 36x24 mm frame; its square
						 // root is about 43.27 mm.
						 double THIRTYFIVEMMSQRD = 1872;
						 // Prefer EXIF dimensions.
						 int ww = ((exifWidth != null) ? exifWidth.intValue() :
								   width.intValue());
						 int hh = ((exifHeight != null) ? exifHeight.intValue() :
								   height.intValue());
						 double sqrd =
							 Math.pow(((double) ww) / fpx, 2) +
							 Math.pow(((double) hh) / fpy, 2);
						 double dim = Math.sqrt(sqrd);
						 double dimmm;
						 // A unit value of 3 means centimeters; any other or missing value is
						 // treated as inches.
						 if ((focalplaneResUnit != null) &&
							 (focalplaneResUnit.intValue() == 3))
							 {
								 // Centimeters
								 dimmm = dim * 10;
							 }
						 else
							 {
								 // Assume inches
								 dimmm = dim * 25.4;
							 }

						 double eq35 = (Math.sqrt(THIRTYFIVEMMSQRD)/dimmm) * fl;
						 focalLength35 = new Double(eq35);
					 }
			 }

		 // Walk over the lens data if we have enough.
		 if ((lensMinFU != null) && (lensMaxFU != null) &&
			 (lensFUperMM != null))
			 {
				 // Integer division truncates, so with lensMinFU 280 and lensFUperMM 10 this gives
				 // 28. read stores lensFUperMM only when it is nonzero.
				 int min = (lensMinFU.intValue() / lensFUperMM.intValue());
				 int max = (lensMaxFU.intValue() / lensFUperMM.intValue());
				 // Is this a zoom, or a fixed-focal-length lens?
				 if (min == max)
					 {
						 lensZoom = new Boolean(false);
					 }
				 else
					 {
						 lensZoom = new Boolean(true);
					 }

				 // Special cases for some known lenses on the EOS D30,
				 // otherwise we print a pretty generic lens description.
				 if (eosD30Device)
					 {
						 if ((min == 28) && (max == 135))
							 {
								 lens = new String("EF28-135/3.5-5.6IS");
							 }
						 else if ((min == 35) && (max == 135))
							 {
								 lens = new String("EF35-135/4-5.6");
							 }
						 else if ((min == 28) && (max == 105))
							 {
								 lens = new String("EF28-105/3.5-4.5");
							 }
						 else if ((min == 24) && (max == 85))
							 {
								 lens = new String("EF24-85/3.5-4.5");
							 }
						 else
							 {
								 // Generic
								 if (!lensZoom)
									 {
										 lens = new String(min + "mm lens");
									 }
								 else
									 {
										 lens = new String(min + "-" + max + "mm lens");
									 }
							 }
					 }
				 else
					 {
						 // Generic
						 if (!lensZoom)
							 {
								 lens = new String(min + "mm lens");
							 }
						 else
							 {
								 lens = new String(min + "-" + max + "mm lens");
							 }
					 }
			 }

		 // Build the string version of the technical information.
		 techData = new String("");
		 boolean anything = false;

		 // First handle the device name and, if any, lens type.  If
		 // this is a zoom, make sure we indicate the "actual" focal
		 // length at which the shot was taken.
		 if (device != null)
			 {
				 if (anything)
					 {
						 techData += ", ";
					 }
				 techData += device;
				 anything = true;
			 }
		 if (lens != null)
			 {
				 if (anything)
					 {
						 techData += ", ";
					 }
				 techData += lens;
				 if ((focalLength != null) && (lensZoom != null))
					 {
						 if (lensZoom)
							 {
								 techData += " at ";
								 DecimalFormat format = new DecimalFormat("0");
								 StringBuffer sbuf = new StringBuffer();
								 FieldPosition fpos = new FieldPosition(0);
								 format.format(focalLength.doubleValue(), sbuf, fpos);
								 techData += sbuf.toString() + "mm";
							 }
					 }
				 if (focalLength35 != null)
					 {
						 techData += " (";
						 DecimalFormat format = new DecimalFormat("0");
						 StringBuffer sbuf = new StringBuffer();
						 FieldPosition fpos = new FieldPosition(0);
						 format.format(focalLength35.doubleValue(), sbuf, fpos);
						 techData += sbuf.toString() + "mm equiv)";
					 }
				 anything = true;
			 }
		 else
			 {
				 // Just print the 35mm-equivalent focal length.
				 if (focalLength35 != null)
					 {
						 if (anything)
							 {
								 techData += ", ";
							 }
						 DecimalFormat format = new DecimalFormat("0");
						 StringBuffer sbuf = new StringBuffer();
						 FieldPosition fpos = new FieldPosition(0);
						 format.format(focalLength35.doubleValue(), sbuf, fpos);
						 techData += sbuf.toString() + "mm focal length";
						 anything = true;
					 }
			 }
		 // Simplify the fraction.
		 if ((exposure_n != null) || (exposure_d != null))
			 {
				 String fracstr;
				 // The fraction is never reduced. n == d gives "1", 30/10 gives "3", 25/10 gives
				 // "2.5", and n < d is printed raw, e.g. "10/1250".
				 if (exposure_n.intValue() == exposure_d.intValue())
					 {
						 fracstr = "1";
					 }
				 else if (exposure_n.intValue() > exposure_d.intValue())
					 {
						 // First cut: if mod is zero, then we print an
						 // integer.
						 int n = exposure_n.intValue();
						 int d = exposure_d.intValue();
						 if ((n % d) == 0)
							 {
								 fracstr = "" + (n / d);
							 }
						 else
							 {
								 // Print it as a decimal.
								 DecimalFormat format = new DecimalFormat("0.#");
								 StringBuffer sbuf = new StringBuffer();
								 FieldPosition fpos = new FieldPosition(0);
								 format.format(((double) n)/((double) d), sbuf, fpos);
								 fracstr = sbuf.toString();
							 }
					 }
				 else
					 {
						 fracstr = exposure_n.toString() + "/" + exposure_d.toString();
					 }
				 if (anything)
					 {
						 techData += ", ";
					 }
				 techData += fracstr + " sec.";
				 anything = true;
			 }
		 // The shutter speed and f-stop are joined by " at " instead of a comma, so anything is
		 // cleared. The result reads like "1/125 sec. at f/5.6, ISO 100".
		 if ((fstop != null) && (exposure_n != null) && (exposure_d != null))
			 {
				 techData += " at ";
				 anything = false;
			 }
		 if (fstop != null)
			 {
				 if (anything)
					 {
						 techData += ", ";
					 }
				 DecimalFormat format = new DecimalFormat("0.#");
				 StringBuffer sbuf = new StringBuffer();
				 FieldPosition fpos = new FieldPosition(0);
				 format.format(fstop.doubleValue(), sbuf, fpos);
				 techData += "f/" + sbuf.toString();
				 anything = true;
			 }
		 if (iso != null)
			 {
				 if (anything)
					 {
						 techData += ", ";
					 }
				 techData += "ISO " + iso;
				 anything = true;
			 }
		 if (exposureBias != null)
			 {
				 if (anything)
					 {
						 techData += ", ";
					 }
				 // Zero also gets a sign, so it is shown as "+0 EV".
				 if (exposureBias >= 0)
					 {
						 techData += "+";
					 }
				 DecimalFormat format = new DecimalFormat("0.##");
				 StringBuffer sbuf = new StringBuffer();
				 FieldPosition fpos = new FieldPosition(0);
				 format.format(exposureBias.doubleValue(), sbuf, fpos);
				 techData += sbuf.toString() + " EV";
				 anything = true;
			 }
		 if ((flash != null) && flash.booleanValue())
			 {
				 if (anything)
					 {
						 techData += ", ";
					 }
				 if (flashType != null)
					 {
						 techData += flashType + " ";
					 }
				 techData += "flash";
				 // Add the flash bias, if any
				 if ((flashBias != null) && (flashBias.doubleValue() != 0))
					 {
						 techData += " (";
						 if (flashBias > 0)
							 {
								 techData += "+";
							 }
						 DecimalFormat format = new DecimalFormat("0.##");
						 StringBuffer sbuf = new StringBuffer();
						 FieldPosition fpos = new FieldPosition(0);
						 format.format(flashBias.doubleValue(), sbuf, fpos);
						 techData += sbuf.toString() + " EV)";
					 }
			 }

		 // We might have stored an empty string, too...
		 if (techData.equals(""))
			 {
				 techData = null;
			 }

		 // Formatted with the default locale and time zone on a 12-hour clock with an AM/PM
		 // marker.
		 if (date != null)
			 {
				 dateString =
					 (new SimpleDateFormat("EEE MMM dd yyyy hh:mm:ss aa")).format(date);
			 }
     }

     private void checkRange(byte[] buf, int p, int len)
			 throws ExifException
     {
		 // Comparing p with buf.length - len avoids the int overflow that p + len could cause for
		 // large offsets. Negative offsets or lengths taken from the file are rejected here.
		 if ((p < 0) || (len < 0) || (p > buf.length - len))
			 {
				 throw new ExifException(this, "Bad offset in EXIF data");
			 }
     }

     protected int decodeInt2(byte[] buf, int p, boolean littleEndian)
     {
		 int output;
		 if (!littleEndian)
			 {
				 output = ((buf[p] & 0xFF) << 8) | (buf[p + 1] & 0xFF);
			 }
		 else
			 {
				 output = ((buf[p + 1] & 0xFF) << 8) | (buf[p] & 0xFF);
			 }
		 return output;
     }

     /**
      * A value of 0x80000000 or above comes back as a negative int.
      */
     protected int decodeInt4(byte[] buf, int p, boolean littleEndian)
     {
		 int output;
		 if (!littleEndian)
			 {
				 output = ((buf[p] & 0xFF) << 24) |
					 ((buf[p + 1] & 0xFF) << 16) |
					 ((buf[p + 2] & 0xFF) << 8) | (buf[p + 3] & 0xFF);
			 }
		 else
			 {
				 output =  (buf[p] & 0xFF) |
					 ((buf[p + 1] & 0xFF) << 8) |
					 ((buf[p + 2] & 0xFF) << 16) |
					 ((buf[p + 3] & 0xFF) << 24);			}
		 return output;
     }

     /**
      * Uses the platform default charset. The text is cut at the first NUL, wherever it is.
      */
     protected String decodeString(byte[] buf, int p, int len)
     {
		 String output = new String(buf, p, len);
		 // The string contains a null-terminator, but it might not be at
		 // the very end.  Handle that here.
		 int loc;
		 if ((loc = output.indexOf((char) 0)) != -1)
			 {
				 output = output.substring(0, loc);
			 }
		 return output;
     }

     /**
      * The optional second argument is the hour shift passed to the parser as delta.
      */
     public static void main(String args[])
     {
		 if ((args.length < 1) || (args.length > 2))
			 {
				 System.err.println("Usage: Exif <filename> <delta>");
				 System.exit(1);
			 }
		 int delta = 0;
		 if (args.length == 2)
			 {
				 delta = Integer.parseInt(args[1]);
			 }
		 Exif ex = null;
		 try
			 {
				 ex = new Exif(args[0], delta);
			 }
		 catch (IOException e)
			 {
				 e.printStackTrace();
				 System.exit(1);
			 }
		 System.out.println("Image dims: " + ex.width + "x" + ex.height);
		 System.out.println("Date: " + ex.dateString);
		 System.out.println("Tech: " + ex.techData);
     }

	 static final int M_SOF0  = 0xC0; // Start Of Frame N
     static final int M_SOF1  = 0xC1; // N indicates which compression process
     static final int M_SOF2  = 0xC2; // Only SOF0-SOF2 are now in common use
     static final int M_SOF3  = 0xC3;
     static final int M_SOF5  = 0xC5; // NB: codes C4 and CC are NOT SOF markers
     static final int M_SOF6  = 0xC6;
     static final int M_SOF7  = 0xC7;
     static final int M_SOF9  = 0xC9;
     static final int M_SOF10 = 0xCA;
     static final int M_SOF11 = 0xCB;
     static final int M_SOF13 = 0xCD;
     static final int M_SOF14 = 0xCE;
     static final int M_SOF15 = 0xCF;
     static final int M_SOI   = 0xD8; // Start Of Image (beginning of datastream)
     static final int M_EOI   = 0xD9; // End Of Image (end of datastream)
     static final int M_SOS   = 0xDA; // Start Of Scan (begins compressed data)
     static final int M_APP0  = 0xE0;
     static final int M_APP1  = 0xE1;
     /**
      * EXIF data is carried in the APP1 segment.
      */
     static final int M_EXIF  = M_APP1;
     static final int M_APP12 = 0xEC;
     static final int M_COM   = 0xFE; // COMment

	 // Types of things we care about in the EXIF file
     static final int TYPE_BYTE = 1;
     static final int TYPE_ASCII = 2;
     static final int TYPE_SHORT = 3;
     static final int TYPE_LONG = 4;
     static final int TYPE_RATIONAL = 5;
     static final int TYPE_SBYTE = 6;
     static final int TYPE_UNDEF = 7;
     static final int TYPE_SSHORT = 8;
     static final int TYPE_SLONG = 9;
     static final int TYPE_SRATIONAL = 10;
     static final int TYPE_FLOAT = 11;
     static final int TYPE_DOUBLE = 12;

	 // Tags in the EXIF files that we care about handling
     static final int TAG_MANUFACTURER = 271;
     static final int TAG_DEVICE = 272;
     static final int TAG_DATE = 306;
     static final int TAG_EXIFIFD = 34665;
     static final int TAG_ISO = 34855;
     static final int TAG_MANUNOTE = 37500;
     static final int TAG_USERCOM = 37510;
     static final int TAG_ORIGDATE = 36867;
     static final int TAG_DIGDATE = 36868;
     static final int TAG_EXPOSURETIME = 33434;
     static final int TAG_FNUMBER = 33437;
     static final int TAG_SHUTTERSPEED = 37377;
     static final int TAG_APERTURE = 37378;
     static final int TAG_EXPOSUREBIAS = 37380;
     static final int TAG_MAXAPERTURE = 37381;
     static final int TAG_SUBJDIST = 37382;
     static final int TAG_METERMODE = 37383;
     static final int TAG_FLASH = 37385;
     static final int TAG_FOCALLENGTH = 37386;
     static final int TAG_FOCALXRES = 41486;
     static final int TAG_FOCALYRES = 41487;
     static final int TAG_FOCALRESUNIT = 41488;
	 /**
	  * Pixel dimensions recorded in EXIF. When present they are used in place of the frame size
	  * for the 35mm calculation.
	  */
	 static final int TAG_EXIFWIDTH = 0xA002;
	 static final int TAG_EXIFHEIGHT = 0xA003;
}
