/*
 * Groups the code editor's actions; its single action, check, is bound to F9 and runs the editor's
 * code check.
 */
package certa.vics.ide.code;

import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class CodeActions extends ActionsBundle {
  /**
   * The editor that every action in this bundle acts on; it is also passed to the base bundle.
   */
  final CodeEditor editor;

  public CodeActions(CodeEditor codeEditor) {
    super(codeEditor);
    this.editor = codeEditor;
  }

  public class CheckCode extends IdeAction {
    private static final long serialVersionUID = 1L;

    public CheckCode(ActionsBundle actions, String name, String image,
        String desc, int mnemonic, KeyStroke accelerator) {
      super(actions, name, image, desc, mnemonic, accelerator);
    }

    @Override
    public void actionPerformed(ActionEvent e) {
      editor.checkCode();
    }
  }

  /**
   * Wired into both the editor's menu and its toolbar, so F9, the menu item and the toolbar button
   * all call checkCode.
   */
  public final Action check = new CheckCode(this, "Проверить",
      "check.png", "Проверить код программы", 0,
      KeyStroke.getKeyStroke("F9"));

}
