import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Holds the left-hand album tree: the album, its sections and each section's count lines.
 * Selecting a node shows its panel; album and sections are renamed in place.
 */
class TreeMgr
{
  static JTree albumTree                  = null;
  static DefaultTreeModel albumTreeModel  = null;

  static void refreshNewPMD() {
    albumTreeModel = new DefaultTreeModel(PhotoPage.curPMD.album) {
      // An in-place edit goes through the node's setUserObject, which refuses an empty name.
      public void valueForPathChanged(TreePath path, Object newValue) {
        Object node = path.getLastPathComponent();
        String oldName = String.valueOf(node);
        super.valueForPathChanged(path, newValue);
        if (!oldName.equals(String.valueOf(node)))
          PhotoPage.setModified();
      }
    };
    albumTree = new JTree(albumTreeModel);
    albumTree.setEditable(true);
    // Ctrl+A is left to the menu's "Select all" instead of selecting every row.
    albumTree.getInputMap().put(KeyStroke.getKeyStroke("ctrl A"), "none");
    albumTree.addTreeSelectionListener(new TreeSelectionListener() {
      public void valueChanged(TreeSelectionEvent e) {
        TreePath path = albumTree.getSelectionPath();
        PanelMgr.updatePanel(path == null ? null :
          (TreeNode) path.getLastPathComponent());
      }
    });
    albumTree.addMouseListener(new MouseAdapter() {
      public void mousePressed(MouseEvent e) {
        TreePath path = albumTree.getPathForLocation(e.getX(), e.getY());
        if (!SwingUtilities.isRightMouseButton(e) || path == null ||
          !(path.getLastPathComponent() instanceof Section))
          return;
        final Section section = (Section) path.getLastPathComponent();
        JPopupMenu menu = new JPopupMenu();
        JMenuItem propsItem = new JMenuItem("Properties...");
        propsItem.addActionListener(new ActionListener() {
          public void actionPerformed(ActionEvent ae) {
            PhotoPage.sectionProperties(section);
          }
        });
        menu.add(propsItem);
        menu.show(albumTree, e.getX(), e.getY());
      }
    });
  }
}
