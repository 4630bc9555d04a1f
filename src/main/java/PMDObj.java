/*
 * Holds one album document together with where it lives on disk. load parses an HTML file into an
 * Album and records its path, canonical directory and file name. save writes the album back
 * through Album.writePMD. createNew builds an untitled document whose path is the placeholder
 * "Untitled". save refuses that document with UntitledPMDException until setPath gives it a real
 * path, and hasName reports the same condition. The modified flag is cleared by load and
 * createNew.
 */
import com.quiotix.html.parser.HtmlDocument;
import com.quiotix.html.parser.ParseException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

public class PMDObj
{
  public String   pmdPath          = null;
  public String   pmdName          = null;
  public String   pmdDir           = null;
  public Album    album            = null;
  public boolean  modified         = false;
  public boolean  untitled         = false;
  
  public PMDObj() { }
  public PMDObj(String pmdp) throws IOException, FileNotFoundException,
    ParseException
  {
    load(pmdp);
  }

  /**
   * If the canonical form cannot be resolved, the directory falls back to "." and the name to the
   * raw path. A canonical path with no parent, such as a filesystem root, also gets "." as its
   * directory.
   */
  public void setPath(String pp) {
    untitled = false;
    File f = new File(pp);
    pmdPath = pp;
    try {
      pmdDir = f.getCanonicalFile().getParent();
      pmdName = f.getCanonicalFile().getName();
    } 
    catch (IOException iox) {
      pmdDir = ".";
      pmdName = pmdPath;
    }
    if (pmdDir == null)
      pmdDir = ".";
  }

  public String getPath() {
    return pmdPath;
  }

  public String getName() {
    return pmdName;
  }

  public boolean hasName() {
    return (!untitled && pmdPath != null);
  }

  public void load(String pmdp) throws IOException, FileNotFoundException,
    ParseException
  {
    File f = new File(pmdp);
    if (!f.exists())
      throw new FileNotFoundException();
    // Parsed before any field is touched too, so a file that fails to parse leaves it unchanged.
    HtmlDocument doc = GenAlbum.parseDoc(pmdp);
    album = new Album(doc);
    modified = false;
    pmdPath = pmdp;
    pmdDir = f.getCanonicalFile().getParent();
    pmdName = f.getCanonicalFile().getName();
    if (pmdDir == null)
      pmdDir = ".";
    untitled = false;
  }

  static class FileExistsException extends Exception { }
  static class UntitledPMDException extends Exception { }

  /**
   * With overwrite false, an existing file at the path raises FileExistsException instead of being
   * replaced.
   */
  void save(boolean overwrite)
    throws IOException, FileExistsException, UntitledPMDException
  {
    if (untitled || pmdPath == null)
      throw new UntitledPMDException();

    File f = new File(pmdPath);
    if (!overwrite && f.exists())
      throw new FileExistsException();

    PrintStream out = new PrintStream(new BufferedOutputStream
      (new FileOutputStream(f)));
    album.writePMD(out);
    out.close();
    // The stream keeps write errors, such as a full disk, to itself until asked.
    if (out.checkError())
      throw new IOException("error writing " + pmdPath);
  }

  static PMDObj createNew() {
    PMDObj pmdObj = new PMDObj();
    pmdObj.modified = false;
    pmdObj.pmdPath = "Untitled";
    pmdObj.pmdDir = ".";
    pmdObj.pmdName = "Untitled";
    pmdObj.untitled = true;
    pmdObj.album = new Album();
    return pmdObj;
  }

}
