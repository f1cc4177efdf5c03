/*
 * Modal block library: a tree of block definitions on the left and an HTML help pane on the right,
 * showing the selected block's name, a rendered picture of it and its documentation. One static
 * instance is created lazily and reused. showDialog returns a new block for the definition chosen
 * with OK, while showHelpDialog hides both buttons and only shows help for a given block class.
 * The picture reaches the HTML through the document's image cache, keyed by a fixed URL that the
 * img tag refers to.
 */
package certa.vics.ide.fbd;

import certa.vics.Utils;
import certa.vics.ide.IdeUtils;
import certa.vics.ide.Main;
import certa.vics.ide.MainFrame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.html.HTMLDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.html.StyleSheet;
import javax.swing.tree.DefaultMutableTreeNode;

import net.miginfocom.swing.MigLayout;

public class BlockCreateDialog extends IdeUtils.IdeDialog
    implements TreeSelectionListener {

  private static final long serialVersionUID = 1L;
  /**
   * Shared by all static entry points; the button listeners also act on this instance.
   */
  private static BlockCreateDialog dialog;

  boolean okPressed;
  JButton btnOk;
  JButton btnCancel;
  private BlocksTree blocks;
  private JEditorPane htmlPane;
  private HTMLEditorKit htmlKit;
  private HTMLDocument htmlDoc;
  /**
   * Never loaded from disk: updateBlockImage stores a rendered image in the image cache under this
   * URL before the HTML refers to it.
   */
  private static final String blockImageSrc = "file:\\block.image";

  BlockDef selectedBlockDef;

  public static AFbdBlock showDialog(FbdPage page, Component owner) {
    if( dialog == null ) {
      dialog = new BlockCreateDialog(MainFrame.instance);
    }
    dialog.blocks.tree.requestFocusInWindow();
    dialog.okPressed = false;
    Main.setDlgLocation(dialog, owner, -1, -1);
    dialog.btnOk.setVisible(true);
    dialog.btnCancel.setVisible(true);
    dialog.pack();
    dialog.setVisible(true);
    // Read after setVisible returns, which depends on the dialog blocking until it is hidden.
    if( dialog.okPressed )
      return dialog.selectedBlockDef.createBlock(page);
    return null;
  }

  public static void showHelpDialog(Class<? extends AFbdBlock> blockClass, Component owner) {
    if( dialog == null ) {
      dialog = new BlockCreateDialog(MainFrame.instance);
    }
    dialog.blocks.tree.requestFocusInWindow();
    dialog.okPressed = false;
    Main.setDlgLocation(dialog, owner, -1, -1);
    dialog.btnOk.setVisible(false);
    dialog.btnCancel.setVisible(false);
    dialog.pack();
    // Selected after pack so the help pane is filled for that block when the dialog appears.
    dialog.blocks.selectBlockDef(blockClass, dialog.blocks.root);
    dialog.setVisible(true);
  }

  public static BlockDef getBlockDef(Class<? extends AFbdBlock> blockClass) {
    if( dialog == null ) {
      dialog = new BlockCreateDialog(MainFrame.instance);
    }
    return getBlockDef(blockClass, dialog.blocks.root);
  }

  public BlockCreateDialog(JFrame parent) {
    super(parent, "Библиотека блоков");

    ActionListener cancel = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        dialog.setVisible(false);
      }
    };

    ActionListener ok = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // OK does nothing until a block definition is selected, so okPressed implies
        // selectedBlockDef is set.
        if( selectedBlockDef != null ) {
          dialog.okPressed = true;
          dialog.setVisible(false);
        }
      }
    };

    Container pane = getContentPane();
    pane.setLayout(new MigLayout("",
        "[grow]",
        "[grow][nogrid]"
    ));

    JPanel pnlContents = new JPanel();
    pnlContents.setLayout(new MigLayout("insets 0 0 0 0",
        "[][grow]",
        "[grow]"
    ));

    pane.add(pnlContents, "grow, wrap");

    blocks = new BlocksTree(null, false);
    blocks.setPreferredSize(new Dimension(260, 500));
    blocks.tree.addTreeSelectionListener(this);
    blocks.tree.addMouseListener(new MouseAdapter() {
      @Override public void mousePressed(MouseEvent e) {
        // A double-click acts as OK only when OK is shown, so help mode ignores it.
        if( e.getClickCount() == 2 && btnOk.isVisible() )
          ok.actionPerformed(null);
      }
    });

    htmlPane = new JEditorPane("text/html", "");
    htmlPane.setEditable(false);
    htmlKit = (HTMLEditorKit)htmlPane.getEditorKit();
    htmlDoc = (HTMLDocument) htmlPane.getDocument();
    initCSS(htmlKit);
    // Swing's HTML image view looks up images in the document's imageCache property by URL; the
    // subclass falls back to loading any URL not cached through the Toolkit.
    @SuppressWarnings("unchecked")
    Dictionary<Object, Object> cache = (Dictionary<Object, Object>)htmlDoc.getProperty("imageCache");
    if( cache == null ) {
      cache = new Hashtable<Object, Object>(){
        private static final long serialVersionUID = 1L;
        @Override
        public synchronized Object get(Object key) {
          Object v = super.get(key);
          if( v != null )
            return v;
          if( key instanceof URL )
            return Toolkit.getDefaultToolkit().getImage((URL)key);
          return null;
        }};
      htmlDoc.putProperty("imageCache", cache);
    }
    JScrollPane docView = new JScrollPane(htmlPane);
    docView.setPreferredSize(new Dimension(550, 500));
    pnlContents.add(blocks, "growy");
    pnlContents.add(docView, "grow");

    btnCancel = new JButton("Отмена");
    btnCancel.addActionListener(cancel);
    // The ok and cancel tags let MigLayout order the buttons by platform convention; hidemode 3
    // removes hidden buttons from the layout.
    pane.add(btnCancel, "tag cancel, hidemode 3, gaptop 4px");
    btnOk = new JButton("\u041e\u041a");
    btnOk.addActionListener(ok);
    pane.add(btnOk, "tag ok, hidemode 3, gaptop 4px");
    btnOk.setEnabled(false);
    getRootPane().setDefaultButton(btnOk);

    getRootPane().registerKeyboardAction(cancel,
        KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
        JComponent.WHEN_IN_FOCUSED_WINDOW);

    pack();
  }

  private void initCSS(HTMLEditorKit kit) {
    StyleSheet styleSheet = kit.getStyleSheet();
    styleSheet.addRule("body { color:#000; font-family:times; margin: 10px; }");
    styleSheet.addRule("h1 { color: black; }");
    styleSheet.addRule("ul { list-style-type: none; }");
    styleSheet.addRule("ul li { margin-bottom: 10px; }");
  }

  /**
   * Depth-first search over the tree; inner nodes are searched recursively, and the first leaf
   * whose BlockDef has exactly this class wins, otherwise null.
   */
  protected static BlockDef getBlockDef(Class<? extends AFbdBlock> blockClass,
      DefaultMutableTreeNode node) {
    for( int i = 0; i < node.getChildCount(); i++ ) {
      DefaultMutableTreeNode n
        = (DefaultMutableTreeNode)(DefaultMutableTreeNode)node.getChildAt(i);
      if( n != null ) {
        if( n.isLeaf() ) {
          Object obj = n.getUserObject();
          if( obj instanceof BlockDef ) {
            BlockDef b = (BlockDef) obj;
            if( b.blockClass == blockClass )
              return b;
          }
        } else {
          BlockDef b = getBlockDef(blockClass, n);
          if( b != null )
            return b;
        }
      }
    }
    return null;
  }



  @Override
  public void valueChanged(TreeSelectionEvent e) {
    selectedBlockDef = blocks.getSelectedBlockDef();
    if( selectedBlockDef != null ) {
      // OK is enabled only when it is visible, so in help mode it stays disabled.
      this.btnOk.setEnabled(this.btnOk.isVisible());
      updateBlockImage(selectedBlockDef);
      // The name is escaped while doc is inserted as raw HTML; the image is replaced in the cache
      // before setText so the img tag shows this block.
      htmlPane.setText(
          "<html>"
          + "<h1>" + escapeHTML(selectedBlockDef.name) + "</h1>"
          + "<p style='text-align:left; margin: 10px 20px'>"
          + "<img src='" + blockImageSrc + "'>"
          + "<p>" + selectedBlockDef.doc + "</html>"
      );
      // Scrolls the help back to the top for each new selection.
      htmlPane.setCaretPosition(0);
    } else {
      this.btnOk.setEnabled(false);
      htmlPane.setText("");
    }
  }

  /**
   * Escapes non-ASCII characters and HTML specials as numeric references, for example 'Ж' becomes
   * "&#1046;". The apostrophe is left as is.
   */
  public static String escapeHTML(String s) {
      StringBuilder out = new StringBuilder(Math.max(16, s.length()));
      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          // For example, '<' becomes "&#60;".
          if (c > 127 || c == '"' || c == '<' || c == '>' || c == '&') {
              out.append("&#");
              out.append((int) c);
              out.append(';');
          } else {
              out.append(c);
          }
      }
      return out.toString();
  }

  private void updateBlockImage(BlockDef blockDef) {
    @SuppressWarnings("unchecked")
    Dictionary<Object, Object> cache = (Dictionary<Object, Object>)htmlDoc.getProperty("imageCache");
    if( cache != null ) {
      URL u;
      try {
        u = new URL(blockImageSrc);
        cache.remove(u);
        cache.put(u, createBlockImage(blockDef));
      } catch (MalformedURLException e) {
        Utils.ProcessException(e, false);
      }
    }
  }

  private Image createBlockImage(BlockDef blockDef) {
    // Built without a page, for drawing only; the left and top padding is removed so the shape
    // starts at the image's corner.
    AFbdBlock b = blockDef.createBlock(null);
    b.cellBounds.width -= b.padLeft;
    b.padLeft = 0;
    b.cellBounds.height -= b.padTop;
    b.padTop = 0;
    b.updateBounds();
    // The image is 20 px wider and 2 px taller than the block so the drawing is not cut off at the
    // edges.
    BufferedImage img = new BufferedImage(
        b.pxBounds.width + 20, // right
        b.pxBounds.height + 2, // top/bottom
        BufferedImage.TYPE_INT_ARGB);
    Graphics2D g = (Graphics2D)img.getGraphics();
    try {
      g.setRenderingHint(RenderingHints.KEY_ANTIALIASING,
          RenderingHints.VALUE_ANTIALIAS_ON);
      b.paintShape(g);
      b.paintLinks(g);
      img.flush();
    } finally {
      g.dispose();
    }
    return img;
  }

}
