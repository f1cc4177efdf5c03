/*
 * Shows the program's source text in a syntax-highlighting editor, keeps it in step with
 * mainFrame.program and tracks unsaved changes. Loading copies program.codeSource into the text
 * area; updateProgram and checkCode go the other way, compiling the text into the program and then
 * rebuilding the variable editor's per-line code references. The document listener callbacks
 * compare a hash of the text with the one recorded at the last save. The internalUpdate flag keeps
 * text set by the code itself from counting as a user edit.
 */
package certa.vics.ide.code;

import certa.vics.Utils;
import certa.vics.compiler.Argument;
import certa.vics.compiler.CodeBlock;
import certa.vics.compiler.Command;
import certa.vics.compiler.ErrorInFile;
import certa.vics.compiler.Program;
import certa.vics.compiler.SyntaxError;
import certa.vics.compiler.Variable;
import certa.vics.ide.ActionsBundle;
import certa.vics.ide.IdeEditor;
import certa.vics.ide.MainFrame;
import certa.vics.ide.variables.VariableDef;
import certa.vics.ide.variables.VariablesEditor;

import java.awt.BorderLayout;
import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;

import javax.swing.Action;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.Element;
import javax.swing.text.TextAction;

import org.fife.ui.rsyntaxtextarea.AbstractTokenMakerFactory;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.Theme;
import org.fife.ui.rsyntaxtextarea.TokenMakerFactory;
import org.fife.ui.rtextarea.RTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.json.JSONObject;

public class CodeEditor extends IdeEditor implements DocumentListener {

  private static final long serialVersionUID = 1L;

  CodeActions actions;
  protected final MainFrame mainFrame;
  RSyntaxTextArea textArea;
  VicsCodeTokenMaker tokenMaker;
  TextAction copyAction;
  TextAction cutAction;
  TextAction pasteAction;
  TextAction undoAction;
  TextAction redoAction;
  /**
   * Hash of the text at the last save or load; checkModified compares the current text's hash
   * against it.
   */
  int savedHash;
  /**
   * True only while setEditText replaces the text, so the resulting document events do not mark
   * the program modified.
   */
  boolean internalUpdate;

  public CodeEditor(MainFrame mainFrame, JMenu menu) {
    super(menu, "Код программы");
    this.mainFrame = mainFrame;

    textArea = new RSyntaxTextArea();
    textArea.setMarkOccurrences(true);

    try {
      // A missing or unreadable theme is reported without aborting, and the editor keeps its
      // default look.
      Theme theme = Theme.load(Utils.getResource("code_theme.xml").openStream());
      theme.apply(textArea);
    } catch (IOException e) {
      Utils.ProcessException(e, false);
    }

    textArea.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 18));
    JPopupMenu m = textArea.getPopupMenu();
    // Drop the last two popup menu entries.
    m.remove(m.getComponentCount() - 1);
    m.remove(m.getComponentCount() - 1);

    AbstractTokenMakerFactory atmf = (AbstractTokenMakerFactory) TokenMakerFactory.getDefaultInstance();
    atmf.putMapping("text/vics", "certa.vics.ide.code.VicsCodeTokenMaker");
    textArea.setSyntaxEditingStyle("text/vics");
    // Read right after the syntax style is set, so it picks up the token maker instance that
    // VicsCodeTokenMaker most recently recorded.
    tokenMaker = VicsCodeTokenMaker.lastInstance;
    textArea.getDocument().addDocumentListener(this);

    RTextScrollPane scroll = new RTextScrollPane(textArea);
    add(scroll, BorderLayout.CENTER);
    buildMenu();
  }

  private void buildMenu() {
    copyAction = RTextArea.getAction(RTextArea.COPY_ACTION);
    copyAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("copy.png"));
    cutAction = RTextArea.getAction(RTextArea.CUT_ACTION);
    cutAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("cut.png"));
    pasteAction = RTextArea.getAction(RTextArea.PASTE_ACTION);
    pasteAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("paste.png"));
    undoAction = RTextArea.getAction(RTextArea.UNDO_ACTION);
    undoAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("undo.png"));
    redoAction = RTextArea.getAction(RTextArea.REDO_ACTION);
    redoAction.putValue(Action.SMALL_ICON, Utils.loadImageIcon("redo.png"));

    menu.add(new JMenuItem(undoAction));
    menu.add(new JMenuItem(redoAction));
    menu.addSeparator();
    menu.add(new JMenuItem(copyAction));
    menu.add(new JMenuItem(cutAction));
    menu.add(new JMenuItem(pasteAction));
    menu.addSeparator();
    // Relies on actions having been set by createActions before buildMenu runs.
    menu.add(new JMenuItem(actions.check));

    toolBar.add(actions.check).setFocusable(false);
  }

  @Override
  protected ActionsBundle createActions() {
    return actions = new CodeActions(this);
  }

  protected void resetEditor() {
    // Clears the undo history, so freshly loaded or created text cannot be undone back to the
    // previous program.
    textArea.discardAllEdits();
    textArea.setCaretPosition(0);
    markSavedToDisk();
  }

  public boolean canUndo() {
    return textArea.canUndo();
  }

  public boolean canRedo() {
    return textArea.canRedo();
  }

  public void undo() {
    textArea.undoLastAction();
  }

  public void redo() {
    textArea.redoLastAction();
  }

  /**
   * Variables are compiled before the code, so the code compiles against the current variable
   * definitions; a SyntaxError from the variables is rewrapped so both kinds of failure share one
   * handler.
   */
  public void checkCode() {
    try {
      // compile code and variable definitions (without link data).
      mainFrame.program.clearVars();
      try {
        mainFrame.getVarsEditor().updateProgram(null);
      } catch (SyntaxError e) {
        // Convert SyntaxError to ErrorInFile
        throw new ErrorInFile("Variables", e.getMessage());
      }
      updateProgram(null);
      // Runs only when both compilations succeed, so highlighting is refreshed from a program that
      // compiled.
      tokenMaker.updateIdentifiers(mainFrame.program);
      textArea.repaint();
    } catch (ErrorInFile ex) {
      JOptionPane.showMessageDialog(mainFrame,
          ex.getMessage(), "Ошибка",
          JOptionPane.ERROR_MESSAGE);
      int line = ex.line - 1;
      Element e = textArea.getDocument().getDefaultRootElement();
      if( line >= e.getElementCount() )
        line = e.getElementCount() - 1;
      if( line < 0 )
        line = 0;
      e = e.getElement(line);
      int start = e.getStartOffset();
      int end = e.getEndOffset();
      textArea.setCaretPosition(start);
      textArea.setSelectionStart(start);
      // Ends one character short of the line's end offset so the trailing newline is not selected;
      // Math.max keeps an empty last line from giving end before start.
      textArea.setSelectionEnd(Math.max(start, end-1));
    }
  }

  @Override
  public void titleClicked() {
    initFocus();
  }

  @Override
  public void initFocus() {
    textArea.requestFocusInWindow();
  }

  private void setEditText(String text) {
    // With no program loaded there is nothing to sync identifiers from, so the text is left
    // unchanged.
    if( mainFrame.program == null )
      return;
    // update variables and procs before setting the text
    tokenMaker.updateVariables(mainFrame.getVarsEditor());
    tokenMaker.updateIdentifiers(mainFrame.program);
    // The finally block resets the flag even if setText throws, so later user edits are still
    // detected.
    internalUpdate = true;
    try {
      textArea.setText(text);
    } finally {
      internalUpdate = false;
    }
  }

  @Override
  public void clear() {
    // JTextComponent.setText(null) empties the document.
    setEditText(null);
  }

  @Override
  public void markSavedToDisk() {
    super.markSavedToDisk();
    // Hashing the current text lets checkModified spot when edits take the text away from the
    // saved content.
    savedHash = textArea.getText().hashCode();
  }

  @Override
  public void initNewProgram() {
    setEditText("Main\n  #Put your code here\nEndMain");
    // The template text holds no variable references, so any left from the previous program are
    // dropped.
    mainFrame.getVarsEditor().clearCodeRefs();
    resetEditor();
  }

  /**
   * Each entry is followed by a newline, so ["Main", "EndMain"] becomes "Main\nEndMain\n".
   */
  String listToString(ArrayList<String> list) {
    StringBuilder sb = new StringBuilder();
    for (String s : list) {
      sb.append(s);
      sb.append("\n");
    }
    return sb.toString();
  }

  @Override
  public void loadProgram(JSONObject json, int version) {
    //  load code from mainFrame.program::codeSource
    setEditText(listToString(mainFrame.program.codeSource));
    updateVarRefs();
    // Runs after the text is set, so the load itself is not undoable and becomes the new saved
    // state.
    resetEditor();
  }

  @Override
  public void updateProgram(JSONObject json) throws ErrorInFile {
    // The split accepts both LF and CRLF line ends; String.split drops trailing empty lines.
    mainFrame.program.loadCode(textArea.getText().split("\\r?\\n"));
    updateVarRefs();
  }

  @Override
  public void saveProps() {
    // nothing to do
  }

  private void checkModified() {
    // This only marks the program modified, never unmodified, so undoing back to the saved text
    // leaves the modified flag set.
    if( savedHash != textArea.getText().hashCode() )
      mainFrame.markModified();
  }

  @Override
  public void insertUpdate(DocumentEvent e) {
    if( !internalUpdate )
      checkModified();
  }

  @Override
  public void removeUpdate(DocumentEvent e) {
    if( !internalUpdate )
      checkModified();
  }

  @Override
  public void changedUpdate(DocumentEvent e) {
    // nothing to do
  }

  /**
   * Arguments of Type 2 are treated as variable references: Value is cast to Variable, and the
   * command's source line is recorded, flagged as a write when the argument's definition is not
   * read-only.
   */
  private void updateCodeVarRefs(CodeBlock cb, VariablesEditor ved) {
    for( Command cmd : cb.Items ) {
      for( Argument arg : cmd.Args ) {
        // add code references per cmd.srcLine
        if( arg.Type == 2 ) {
          // Variables with no matching definition in the variables editor are skipped.
          VariableDef vd = ved.locateVarDef((Variable) arg.Value);
          if( vd != null )
            vd.addCodeLineRef(cmd.srcLine, !arg.def.IsReadOnly);
        }
      }
    }
  }

  /**
   * Old references are cleared first so that lines which no longer use a variable drop out. After
   * that, the main block and every sub are walked.
   */
  public void updateVarRefs() {
    VariablesEditor ved = mainFrame.getVarsEditor();
    ved.clearCodeRefs();
    Program prg = mainFrame.program;
    updateCodeVarRefs(prg.MainCode, ved);
    for( CodeBlock sub : prg.Subs.values() )
      updateCodeVarRefs(sub, ved);
  }

  @Override
  public void updateVarList() {
    // Only the token maker's variable list is refreshed here; identifiers from the compiled
    // program change only on check, load or setEditText.
    tokenMaker.updateVariables(mainFrame.getVarsEditor());
  }

}
