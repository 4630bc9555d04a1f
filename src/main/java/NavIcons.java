/*
 * Holds four small navigation icons as embedded byte arrays and writes them out under fixed names,
 * prev.gif, next.gif, home.gif and thumb.gif, either as files in a directory or as entries of a
 * zip stream under an icons folder. Both writers use the same four arrays in the same order. main
 * is a separate helper that prints a file's bytes as comma-separated signed values, the same form
 * in which the arrays are written.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The arrays are static and mutable, so any change to their contents alters every icon written
 * afterwards.
 */
class NavIcons {
	static byte[] prevBytes = {
71, 73, 70, 56, 55, 97, 40, 0, 38, 0, -111, 0, 0, -1, -1,
-1, -64, -64, -64, 0, 0, 0, 0, 0, 0, 44, 0, 0,
0, 0, 40, 0, 38, 0, 0, 2, -63, -124, -113, -87, -53, 39,
13, 35, 19, 79, -38, 72, 43, 8, -69, -13, -17, -123, -32,
-24, 101, -102, -120, -110, -86, 40, 4, -39, -15, 5, -14, 76,
-41, -10, 45, -101, 8, -50, -9, 116, -5, 50, -60, 124, 68,
-101, 14, 86, 76, -50, -128, 20, -40, 70, -87, 60, 10, -95,
46, 34, 83, 51, 44, 2, 90, -42, -32, 52, -71, -31, -10,
-82, 78, 112, -82, 40, 125, 18, -43, 98, 30, 89, -88, -26,
-59, -37, 110, 111, 28, 119, -89, -33, -34, 30, -71, 17, 109,
-25, -93, -89, -9, -25, -107, -75, 87, 67, 104, 20, 104, -11,
-45, 104, 120, -121, 35, -90, -104, -56, -120, 118, 38, -24, -46,
4, 23, 85, -43, -75, -7, -107, 68, -15, 8, 122, -40, -8,
121, 66, 37, -86, -119, 21, -87, -70, 103, -7, -22, -58, 90,
38, 59, 22, 107, 91, 88, -22, -102, -101, -125, -37, -69, 68,
43, 4, 84, 69, 108, 92, -116, 124, 124, -91, -95, -100, -20,
-36, -84, -68, 105, 50, 77, 93, 109, 109, -67, 117, -83, -67,
-51, -35, -19, 125, 93, 0, 0, 59 };
	static byte[] nextBytes ={
71, 73, 70, 56, 55, 97, 40, 0, 38, 0, -111, 0, 0, -1, -1,
-1, -64, -64, -64, 0, 0, 0, 0, 0, 0, 44, 0, 0,
0, 0, 40, 0, 38, 0, 0, 2, -63, -124, -113, -87, -53, 39,
13, 35, 19, 79, -38, 72, 43, 8, -69, -13, -17, -123, -32,
-24, 101, -102, -120, -110, -86, 40, 4, -39, -15, 5, -14, 76,
-41, -10, 45, -101, 8, -50, -9, 116, -5, 50, -60, 124, 68,
-101, 14, 86, 76, -50, -128, 20, -40, 70, -87, 60, 10, 123,
79, -88, -53, -43, 20, 86, 111, 83, -85, 116, -53, 29, 38,
-103, 26, -79, -19, 9, 38, 126, 125, -43, 52, -113, -20, -92,
-46, -36, -72, -75, 124, 94, -124, 107, -17, 120, 117, -80, -117,
-109, -42, -30, -93, -25, -63, 3, 54, -24, -105, 5, 24, -74,
52, -122, 85, 70, 39, 83, -107, -104, -9, 39, 57, -103, 3,
85, 104, 86, -77, 81, 57, 118, -55, 6, -102, 7, 25, -9,
102, -75, 36, -102, -86, 102, -70, -57, 74, -72, 10, -117, -6,
-41, 57, -5, 35, 123, 107, -28, 106, -88, 107, -108, -21, -21,
88, 11, 116, 69, 108, 92, -116, 124, 76, -90, -95, -100, -20,
-36, -84, -100, 101, 50, 77, 93, 109, 109, 13, 112, -83, -67,
-51, -35, -19, -83, 93, 0, 0, 59 };
	static byte[] homeBytes = {
71, 73, 70, 56, 55, 97, 40, 0, 38, 0, -111, 0, 0, -1, -1,
-1, -64, -64, -64, 0, 0, 0, 0, 0, 0, 44, 0, 0,
0, 0, 40, 0, 38, 0, 0, 2, -42, -124, -113, -87, -53, 39,
13, 35, 19, 79, -38, 72, 43, 8, -69, -13, -17, -123, -32,
-24, 101, -102, -120, -110, -86, 40, 4, -39, -15, 5, -14, 76,
-41, -10, 45, -101, 8, -50, -9, 116, -5, 50, -60, 124, 68,
-101, 14, 86, 76, -50, -128, 20, -40, 70, -87, 60, 10, -109,
79, 36, -114, -87, 25, -10, 54, 45, -82, 79, -6, -12, 121,
31, -82, 30, -42, 41, 46, 3, -53, -26, -32, -108, -25, -51,
-71, 90, -68, -77, 48, 108, -117, 47, -39, 117, 55, -66, -90,
-9, -61, 103, 52, -105, -11, 39, 19, 88, -77, 118, -27, -57,
-8, 69, 71, -24, -90, 69, 115, -88, -40, -42, 100, -107, 55,
-125, 0, 9, 25, -119, -23, 113, 19, 22, -42, 121, 121, 2,
-73, -71, 39, 119, 85, -120, 38, -102, -70, 58, 104, -44, -120,
51, -86, 42, 43, 40, 89, 89, 104, -46, -21, 57, 11, -70,
11, 117, 99, 23, 58, 76, 4, 118, 92, 84, 60, -87, 76,
76, -21, 92, -41, 122, 23, 109, -70, 83, -51, 42, -71, -74,
-83, -42, -51, -3, -51, -21, -32, 61, 14, 94, -82, -122, -23,
-101, -82, -66, -82, 14, -64, -2, 14, 31, 47, 63, 111, 82,
0, 0, 59 };
	static byte[] thumbBytes = {
71, 73, 70, 56, 57, 97, 40, 0, 38, 0, -111, 0, 0, -1, -1,
-1, -64, -64, -64, 0, 0, 0, 0, 0, 0, 44, 0, 0,
0, 0, 40, 0, 38, 0, 0, 2, -30, -124, -113, -87, -53, 39,
13, 35, 19, 79, -38, 72, 43, 8, -69, -13, -17, -123, -32,
-24, 101, -102, -120, -110, -86, 40, 4, -39, -15, 5, -14, 76,
-41, -10, 45, -101, 8, -50, -9, 116, -5, 50, -60, 124, 68,
-101, 14, 86, 76, -50, -128, 20, -40, -122, -106, 104, 69, 57,
-120, 86, -19, 40, -84, 61, 115, 67, 87, -41, -70, 116, 53,
-123, 91, 89, 89, -6, -5, 26, -125, 89, 104, -6, -84, 78,
-77, -69, 106, 56, -4, -54, 46, -25, 76, 76, -109, -40, 47,
55, -26, -95, -92, -124, -91, 71, -27, -128, 104, 32, 85, 117,
-11, -25, -92, -11, 38, 25, -122, 39, 120, 104, 55, -55, 21,
-88, 65, -121, 25, 118, -9, -109, 103, -29, -55, 5, -54, 53,
-89, -57, -41, -105, -15, -57, 90, 121, 66, 88, -8, 72, -90,
-43, 56, 53, -11, -70, 19, -7, -103, -23, -75, 9, -23, -58,
43, -84, 25, 106, 57, -38, -117, 70, 25, -122, -70, 91, -118,
-68, 102, -4, 74, -47, 58, -83, -22, -56, 28, 91, 100, -104,
-83, 61, 59, -56, -35, -77, 13, 30, -18, -19, 5, 100, -114,
126, -82, -98, 110, -50, -74, -2, -50, 14, -1, 62, -90, 90,
111, 127, 111, 15, -128, -65, -49, -33, -17, -1, 111, -94, 0,
0, 59 };

/**
 * write out image files with default names to the given directory.
 */
static void writeOut (String dir) throws java.io.IOException {
	// The directory must already exist, or FileOutputStream throws; files with these names are
	// truncated and replaced.
	File prevF = new File (dir, "prev.gif");
	FileOutputStream fos = new FileOutputStream (prevF);
	// Each stream is closed in finally even when the write fails; an exception here stops the
	// method, so the icons after it are not written.
	try { fos.write (prevBytes); } finally { fos.close (); }

	File nextF = new File (dir, "next.gif");
	fos = new FileOutputStream (nextF);
	try { fos.write (nextBytes); } finally { fos.close (); }

	File homeF = new File (dir, "home.gif");
	fos = new FileOutputStream (homeF);
	try { fos.write (homeBytes); } finally { fos.close (); }

	File thumbF = new File (dir, "thumb.gif");
	fos = new FileOutputStream (thumbF);
	try { fos.write (thumbBytes); } finally { fos.close (); }
}

/**
 * write out image files to a ZIPStream
 */
static void writeOutZip (ZipOutputStream zos) throws java.io.IOException {
	// Entries go under an icons folder; zip entry names always use '/'. The stream stays open for
	// the caller to finish.
	ZipEntry ze = new ZipEntry ("icons/prev.gif");
	// Each entry is opened, written and closed in turn, since ZipOutputStream takes data for one
	// entry at a time. Adding these names twice to one stream makes putNextEntry throw a
	// ZipException for the duplicate entry.
	zos.putNextEntry (ze);
	zos.write (prevBytes);
	zos.closeEntry ();

	ze = new ZipEntry ("icons/next.gif");
	zos.putNextEntry (ze);
	zos.write (nextBytes);
	zos.closeEntry ();

	ze = new ZipEntry ("icons/home.gif");
	zos.putNextEntry (ze);
	zos.write (homeBytes);
	zos.closeEntry ();

	ze = new ZipEntry ("icons/thumb.gif");
	zos.putNextEntry (ze);
	zos.write (thumbBytes);
	zos.closeEntry ();
}

/**
 * Prints the first bytes of the file named by argv[0] as signed decimal values; with no argument,
 * the index error is caught and its stack trace is printed.
 */
public static void  main (String [] argv) {
	try {
		File f = new File (argv[0]);
		FileInputStream fis = new FileInputStream (f);
		byte[] buf= new byte[4096];
		int n;
		// A single read takes at most 4096 bytes and may return fewer, so longer files are cut
		// off. An empty file returns -1, and the loop below then prints nothing.
		try { n = fis.read (buf); } finally { fis.close (); }
		for (int i = 0; i < n; i++) {
			System.out.print (buf[i]);
			System.out.print (", ");
			// Breaks the line after every eighth value, for example after index 7 and index 15;
			// each value, the last one included, is followed by a comma and a space.
			if ((i%8) == 7)
				System.out.println ();
		}
	} catch (Exception e) {
		e.printStackTrace ();
	}
}
};
