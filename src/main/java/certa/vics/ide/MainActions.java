/*
 * Defines the main window's menu and toolbar actions as inner subclasses of IdeAction, each
 * reaching the shared MainFrame through the enclosing instance and handing the real work to it.
 * Actions that replace the open program first call mainFrame.canClose and do nothing if it returns
 * false. The save and export actions share one pattern: a JFileChooser loop that forces the target
 * extension, asks before overwriting, and catches any Throwable to log it and show it in a message
 * box. The last directory used for program files is stored in Main.props under VICS_FILES_DIR and
 * read back by setDefDir or by the export constructors, so file dialogs open where the user last
 * loaded or saved.
 */
package certa.vics.ide;

import certa.vics.Utils;

import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;

import javax.swing.AbstractButton;
import javax.swing.Action;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.filechooser.FileNameExtensionFilter;

public class MainActions extends ActionsBundle
{
    /**
     * Holds the open program, current file, modified flag and editors that the actions read and
     * change; each inner action class here uses it.
     */
    final MainFrame mainFrame;

    public MainActions(MainFrame mainFrame)
    {
        super(null);
        // Instance field initializers for all the actions below run after super(null) returns but
        // before this assignment, so no action constructor may read mainFrame; the actions use it
        // only later, in update, canExec and actionPerformed.
        this.mainFrame = mainFrame;
    }

    /**
     * Each editor-switch action carries an index into mainFrame.editors, and the declaration order
     * does not follow the indexes: setUi selects editor 5, while setSchedule selects editor 1.
     */
    final public Action setUi = new SetEditor(this, "Окна", "editor_ui.png", "Редактор меню и окон", 0, null, 5);
    final public Action setCode = new SetEditor(this, "Код", "editor_code.png", "Редактор кода программы", 0, null, 4);
    final public Action setFbd = new SetEditor(this, "FBD", "editor_fbd.png", "Редактор диаграммы блоков", 0, null, 3);
    final public Action setModbus = new SetEditor(this, "MODBUS", "editor_modbus.png", "Редактор регистров MODBUS", 0, null, 6);
    final public Action setSchedule = new SetEditor(this, "Расписание", "editor_schedule.png", "Редактор расписания", 0, null, 1);
    final public Action setArchive = new SetEditor(this, "Архив", "editor_archive.png", "Редактор архива", 0, null, 2);
    
    /**
     * Action that makes one editor active; its SELECTED_KEY value lets toggle buttons bound to it
     * show which editor is current.
     */
    public class SetEditor extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        final int index;
        /**
         * Buttons registered through addButton; update hides them when the editor at index is not
         * available, which the action's enabled state alone does not do.
         */
        final ArrayList<AbstractButton> buttons = new ArrayList<>();
        
        public SetEditor(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, int index)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            this.index = index;
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only asks MainFrame to switch editors; the selected mark is refreshed by update, not
            // here.
            mainFrame.setEditor(index);
        }
        
        @Override
        public final void update()
        {
            // Refreshing the window title is part of every update, not only of a switch.
            mainFrame.updateTitle();
            putValue(SELECTED_KEY, mainFrame.getActiveEditorIndex() == index);
            for (AbstractButton b : buttons)
                b.setVisible(mainFrame.editors.get(index).isAvailable());
            setEnabled(bundle.available);
        }
        
        public void addButton(AbstractButton btn) { buttons.add(btn); }
    }

    /**
     * Each NewProg holds only the name of a device properties file, which is passed unchanged to
     * mainFrame.createNewProgram.
     */
    final public NewProg newS1 = new NewProg(this, "Simplex 1F", null, "Создать новую программу для Simplex 1F", 0, null, "simplex1.devprops");
    final public NewProg newS100 = new NewProg(this, "Simplex 100F", null, "Создать новую программу для Simplex 100F", 0, null, "simplex100.devprops");
    final public NewProg newS200 = new NewProg(this, "Simplex 200", null, "Создать новую программу для Simplex 200", 0, null, "simplex200.devprops");
    final public NewProg newS300 = new NewProg(this, "Simplex 300", null, "Создать новую программу для Simplex 300", 0, null, "simplex300.devprops");
    final public NewProg newSpider = new NewProg(this, "Spider", null, "Создать новую программу для Spider", 0, null, "spider.devprops");

    public class NewProg extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        public final String deviceFile;
        
        public NewProg(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, String devFile)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            this.deviceFile = devFile;
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // If canClose returns false, the current program stays open and nothing is created.
            if (mainFrame.canClose())
                mainFrame.createNewProgram(deviceFile);
        }
    }

    final public Action load = new LoadVics(this, "Открыть...", "load.png", "Открыть исходный файл программы", 0, null);

    public class LoadVics extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        /**
         * A single chooser is kept for the action's lifetime, so the chosen filter and directory
         * carry over between openings.
         */
        final JFileChooser dialog;
        
        public LoadVics(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            dialog = new JFileChooser();
            // The accept-all filter is switched off, so only the combined filter and the two
            // single-extension filters are offered.
            dialog.setAcceptAllFileFilterUsed(false);
            // The combined filter is the initial one, so both program kinds are listed at first.
            dialog.setFileFilter(ALL_FILTER);
            dialog.addChoosableFileFilter(FBD_FILTER);
            dialog.addChoosableFileFilter(VICS_FILTER);
        }
        
        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Any unsaved-changes handling in canClose comes before the chooser appears; if it
            // returns false, no dialog is shown.
            if (!mainFrame.canClose())
                return;
            // Starts in the stored directory on every call, or in Utils.RootDir if none is stored
            // yet.
            setDefDir(dialog);
            if (dialog.showOpenDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
            {
                mainFrame.loadVics(dialog.getSelectedFile());
                // The directory is stored only after a file was approved and passed to loadVics;
                // cancelling leaves the stored value as it was.
                Main.props.saveString(VICS_FILES_DIR, dialog.getCurrentDirectory().getAbsolutePath());
            }
        }
    }

    /**
     * save and saveAs differ only in useDialog. save writes straight to the current file when
     * there is one, while saveAs always asks for a name. Only save has the Ctrl+S accelerator.
     */
    final public Action save = new SaveVics(this, "Сохранить", "save.png", "Сохранить программу", 0, KeyStroke.getKeyStroke(KeyEvent.VK_S, InputEvent.CTRL_MASK), false);
    final public Action saveAs = new SaveVics(this, "Сохранить как...", null, "Сохранить программу под новым именем", 0, null, true);
    
    /**
     * Property key in Main.props for the last directory used to load or save program files.
     */
    public static final String VICS_FILES_DIR = "ui.vicsFilesDir";
    
    static final String
        VICS_EXT = "vics",
        FBD_EXT = "vics-fbd";
    
    /**
     * The combined filter accepts either extension. The two single filters are the ones SaveVics
     * and Export install, depending on the mode or the export type.
     */
    static final FileNameExtensionFilter
        ALL_FILTER = new FileNameExtensionFilter("All ViCS files (*.vics-fbd, *.vics)", FBD_EXT, VICS_EXT),
        VICS_FILTER = new FileNameExtensionFilter("ViCS code file (*.vics)", VICS_EXT),
        FBD_FILTER = new FileNameExtensionFilter("ViCS FBD file (*.vics-fbd)", FBD_EXT);
    
    
    /**
     * Passes the absolute path through Utils.clearFileExt for each of the two program extensions
     * and then for newExt, and appends suffix, a dot and newExt to what is left. The result always
     * ends in suffix plus "." plus newExt: with suffix "_menu" and newExt "png", it ends in
     * "_menu.png".
     */
    public static File setExtension(File f, String suffix, String newExt)
    {
        String s = f.getAbsolutePath();
        s = Utils.clearFileExt(s, VICS_EXT);
        s = Utils.clearFileExt(s, FBD_EXT);
        s = Utils.clearFileExt(s, newExt);
        return new File(s + suffix + "." + newExt);
    }
    
    public class SaveVics extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        final JFileChooser dialog;
        /**
         * When false, a chooser is shown only if the program has no current file yet.
         */
        final boolean useDialog;
        
        public SaveVics(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, boolean useDialog)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            this.useDialog = useDialog;
            dialog = new JFileChooser();
            // No filter is set here; actionPerformed resets the filters on every call to match the
            // current mode.
            dialog.setAcceptAllFileFilterUsed(false);
        }
        
        @Override
        protected boolean canExec()
        {
            if (mainFrame.program == null)
                return false;
            if (!useDialog)
                return mainFrame.isModified() || mainFrame.getCurrentFile() == null;
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            setDefDir(dialog);
            File f = mainFrame.getCurrentFile();
            try
            {
                // A chooser is needed when the program has never been saved or when this is
                // saveAs; otherwise f is the current file and the code goes straight to the
                // version check.
                if ((f == null) || useDialog)
                {
                    dialog.setSelectedFile(f);
                    // With no current file, the chooser's selection is cleared, so no name from an
                    // earlier use is preselected.
                    if (f == null)
                    {
                        setDefDir(dialog);
                        dialog.setSelectedFile(new File(""));
                        dialog.setSelectedFile(null);
                    }
                    // The filters are rebuilt on every call, so only the extension that matches
                    // the current mode (FBD or code) is offered.
                    dialog.resetChoosableFileFilters();
                    dialog.setFileFilter(mainFrame.isFbdMode() ? FBD_FILTER : VICS_FILTER);
                    boolean chosen = false;
                    // Loops until a name is approved that is either new or confirmed for
                    // overwrite. Answering No reopens the chooser, Cancel aborts the whole save,
                    // and closing the chooser ends the loop with chosen still false.
                    while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
                    {
                        // The mode decides the extension, so the file always ends in .vics-fbd in
                        // FBD mode and in .vics otherwise, whatever was typed.
                        f = setExtension(dialog.getSelectedFile(), "", mainFrame.isFbdMode() ? FBD_EXT : VICS_EXT);
                        // The existence check uses the adjusted name, so the overwrite question
                        // names the file that will actually be written.
                        if (f.exists())
                        {
                            int result = JOptionPane.showConfirmDialog(mainFrame,
                                    "Перезаписать файл " + f.getName() + "?", "Файл уже существует!",
                                    JOptionPane.YES_NO_CANCEL_OPTION);
                            if (result == JOptionPane.CANCEL_OPTION)
                                return;
                            if (result != JOptionPane.YES_OPTION)
                                continue;
                        }
                        // The directory is stored only for an accepted choice, before the version
                        // prompt, so it is kept even if that prompt then cancels the save.
                        Main.props.saveString(VICS_FILES_DIR, dialog.getCurrentDirectory().getAbsolutePath());
                        chosen = true;
                        break;
                    }
                    // dialog was cancelled without picking a file
                    if (!chosen)
                        return;
                }
                // A program whose fileVersion is below 7 needs an explicit Yes before it is
                // written; No or closing the prompt cancels. This check also runs for a plain save
                // that shows no chooser.
                if (mainFrame.program.fileVersion < 7)
                {
                    int result = JOptionPane.showConfirmDialog(mainFrame,
                            "Файл '" + f.getName() + "'\n"
                            + "был создан в старой версии редактора ViCS.\n\n"
                            + "Если вы сохраните его, используя данную версию редактора, "
                            + "то больше не сможете \n"
                            + "открыть его в старой версии редактора и записать в контроллер со старой прошивкой. \n\n"
                            + "Вы настаиваете на сохранении? \n"
                            + "(программа станет несовместимой со старой прошивкой контроллера)",
                            "Внимание!", JOptionPane.YES_NO_OPTION);
                    if (result != JOptionPane.YES_OPTION)
                        return;
                }
                // Passing false here is what separates a normal save from Export, which calls
                // saveVics with true.
                mainFrame.saveVics(f, false);
            }
            catch (Throwable ex)
            {
                // Any Throwable raised while choosing or writing, including errors from the
                // dialogs, is logged under this class name and then shown with its simple class
                // name and message.
                Utils.ProcessException(ex, getClass().getName(), false);
                JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    final public Action about = new About(this, "О программе", "about.png", "Информация о программе", 0, null);

    public class About extends IdeAction
    {
        private static final long serialVersionUID = 1L;

        public About(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // A new dialog is built on each call and centred on the main window.
            AboutDialog dlg = new AboutDialog();
            dlg.setLocationRelativeTo(mainFrame);
            dlg.setVisible(true);
        }
    }

    final public Action exit = new Exit(this, "Выход", "exit.png", "Выйти из программы", 0, null);

    public class Exit extends IdeAction
    {
        private static final long serialVersionUID = 1L;

        public Exit(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Closes as the window's close button does, so unsaved changes are asked about.
            mainFrame.dispatchEvent(new WindowEvent(mainFrame, WindowEvent.WINDOW_CLOSING));
        }
    }

    final public Action varsHelp = new HelpAction(this, "Переменные", "help.png", "Описание видов памяти и типов переменных", 0, null, "variables", "Переменные (справка)", null);
    final public Action flashHelp = new HelpAction(this, "Запись программы", "help.png", "Инструкция по записи программы в контроллер", 0, null, "flash", "Инструкция по записи программы", null);

    final public Action infoS1 = new HelpAction(this, "Клеммник Simplex 1F", "devicehelp.png", "Краткая информация о контроллере Simplex 1F", 0, null, "descr_s1", "Simplex 1F", null);
    final public Action infoS100 = new HelpAction(this, "Клеммник Simplex 100F", "devicehelp.png", "Краткая информация о контроллере Simplex 100F", 0, null, "descr_s100", "Simplex 100F", null);
    final public Action infoS200 = new HelpAction(this, "Клеммник Simplex 200", "devicehelp.png", "Краткая информация о контроллере Simplex 200", 0, null, "descr_s200", "Simplex 200", null);
    final public Action infoS300 = new HelpAction(this, "Клеммник Simplex 300", "devicehelp.png", "Краткая информация о контроллере Simplex 300", 0, null, "descr_s300", "Simplex 300", null);
    final public Action infoSpider = new HelpAction(this, "Клеммник Spider", "devicehelp.png", "Краткая информация о контроллере Spider", 0, null, "descr_spider", "Spider", null);
    
    final public Action flash = new Flash(this, "Записать...", "flash.png", "Записать программу в устройство", 0, null);

    public class Flash extends IdeAction
    {
        private static final long serialVersionUID = 1L;

        public Flash(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
        }

        @Override
        protected boolean canExec()
        {
            // Enabled only when the program has a current file and no unsaved changes.
            return !mainFrame.isModified() && mainFrame.getCurrentFile() != null;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // FlashDialog is opened without arguments; this action passes it nothing.
            FlashDialog.showDialog();
        }
    }

    final public Action info = new ProgInfo(this, "Описание...", "prog_info.png", "Описание программы", 0, null);

    public class ProgInfo extends IdeAction
    {
        private static final long serialVersionUID = 1L;

        public ProgInfo(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
        }

        @Override
        protected boolean canExec()
        {
            // Enabled only while a program is loaded.
            return mainFrame.program != null;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // Only a true result from the dialog marks the program modified and refreshes its id;
            // otherwise the modified flag is left as it was.
            if (ProgramInfoDialog.showDialog())
            {
                mainFrame.markModified();
                mainFrame.updateProgId();
            }
        }
    }
    
    /**
     * Each Sample holds only a name, which is passed to mainFrame.openSample. Every one has an
     * empty description.
     */
    final public Action sample1 = new Sample(this, "Тестовое ПО Simplex 200", null, "", 0, null, "TestS200");
    final public Action sample2 = new Sample(this, "Тестовое ПО Simplex 300", null, "", 0, null, "TestS300");
    final public Action sample3 = new Sample(this, "Приточная система с ВВН (Simplex 200)", null, "", 0, null, "VVN_S200");
    final public Action sample4 = new Sample(this, "Приточная система с ВВН (Simplex 300)", null, "", 0, null, "VVN_S300");
    final public Action sample5 = new Sample(this, "Тестовое ПО Simplex 100F", null, "", 0, null, "TestS100");
    final public Action sample6 = new Sample(this, "Тестовое ПО Simplex 1F", null, "", 0, null, "TestS1F");

    public class Sample extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        private final String fileName;
        
        public Sample(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, String fileName)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            this.fileName = fileName;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // The sample opens only if canClose allows the current program to be replaced.
            if (mainFrame.canClose())
                mainFrame.openSample(fileName);
        }
    }
    
    /**
     * Steps are added to the active editor's zoom value, and step 0 resets it to 100. For example,
     * from 120, zoomOut gives 110 and zoomReset gives 100. The keys are the numeric keypad plus,
     * minus and multiply with no modifier.
     */
    final public Action zoomIn = new Zoom(this, "Увеличить", null, "Увеличить масштаб", 0, KeyStroke.getKeyStroke(KeyEvent.VK_ADD, 0), +10);
    final public Action zoomOut = new Zoom(this, "Уменьшить", null, "Уменьшить масштаб", 0, KeyStroke.getKeyStroke(KeyEvent.VK_SUBTRACT, 0), -10);
    final public Action zoomReset = new Zoom(this, "100%", null, "Сбросить масштаб", 0, KeyStroke.getKeyStroke(KeyEvent.VK_MULTIPLY, 0), 0);
    
    public class Zoom extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        public final int step;
        
        public Zoom(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator, int step)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            this.step = step;
        }
        
        @Override
        public boolean canExec()
        {
            return true;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            IdeEditor editor = mainFrame.getActiveEditor();
            // With no active editor the key press does nothing.
            if (editor == null)
                return;
            
            if (step == 0)
                editor.setZoom(100);
            else
                editor.setZoom(editor.getZoom() + step);
        }
    }

    final public Action exportVics = new Export(this, "программу в vics", "export.png", "Экспортировать программу в код ViCS", 0, null);

    public class Export extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        /**
         * The chooser offers only the .vics filter, whatever the current mode is.
         */
        final JFileChooser dialog;

        public Export(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            dialog = new JFileChooser();
            dialog.setAcceptAllFileFilterUsed(false);
            dialog.setFileFilter(VICS_FILTER);
        }

        @Override
        protected boolean canExec()
        {
            return mainFrame.program != null;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            // This action resets the start directory on every call, whereas ExportModbus and
            // ExportUi set theirs once, in their constructors.
            setDefDir(dialog);
            File f = mainFrame.getCurrentFile();
            try
            {
                if (f != null)
                    dialog.setSelectedFile(setExtension(f, "", VICS_EXT));
                // Same overwrite loop as SaveVics, but it returns right after writing; if the
                // chooser is closed, the loop simply ends.
                while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
                {
                    f = setExtension(dialog.getSelectedFile(), "", VICS_EXT);
                    if (f.exists())
                    {
                        int result = JOptionPane.showConfirmDialog(mainFrame, "Перезаписать файл " + f.getName() + "?", "Файл уже существует!", JOptionPane.YES_NO_CANCEL_OPTION);
                        if (result == JOptionPane.CANCEL_OPTION)
                            return;
                        if (result != JOptionPane.YES_OPTION)
                            continue;
                    }
                    // The true flag is the only difference from a normal save call; the directory
                    // is not stored after an export.
                    mainFrame.saveVics(f, true);
                    return;
                }
            }
            catch (Throwable ex)
            {
                // Uses the ProcessException overload without a class name, then shows the same
                // message box as SaveVics.
                Utils.ProcessException(ex, false);
                JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    final public Action exportModbus = new ExportModbus(this, "modbus в html", "export_doc.png", "Экспортировать описание регистров MODBUS в HTML-файл", 0, null);

    /**
     * Filter and extension for the MODBUS register export; HTML_EXT is also what setExtension
     * forces onto the chosen name.
     */
    static final FileNameExtensionFilter HTML_FILTER = new FileNameExtensionFilter("HTML file (*.html)", "html");
    static final String HTML_EXT = "html";

    public class ExportModbus extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        final JFileChooser dialog;

        public ExportModbus(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            dialog = new JFileChooser();
            dialog.setAcceptAllFileFilterUsed(false);
            dialog.setFileFilter(HTML_FILTER);
            String s = Main.props.getString(VICS_FILES_DIR, null);
            // The start directory is read once, when MainActions is constructed. Later changes to
            // the stored directory do not move this chooser, which then stays wherever the user
            // last browsed.
            dialog.setCurrentDirectory(s != null ? new File(s) : new File(Utils.RootDir));
        }

        @Override
        protected boolean canExec()
        {
            return mainFrame.program != null;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            File f = mainFrame.getCurrentFile();
            try
            {
                if (f != null)
                    dialog.setSelectedFile(setExtension(f, "_MODBUS", HTML_EXT));
                while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
                {
                    // The suffix goes only into the offered default; the name the user approves
                    // just has .html forced on it.
                    f = setExtension(dialog.getSelectedFile(), "", HTML_EXT);
                    if (f.exists())
                    {
                        int result = JOptionPane.showConfirmDialog(mainFrame, "Перезаписать файл " + f.getName() + "?", "Файл уже существует!", JOptionPane.YES_NO_CANCEL_OPTION);
                        if (result == JOptionPane.CANCEL_OPTION)
                            return;
                        if (result != JOptionPane.YES_OPTION)
                            continue;
                    }
                    // Writes the file through the MODBUS editor's exportText; the program itself
                    // is not saved or marked.
                    mainFrame.getModbusEditor().exportText(f);
                    return;
                }
            }
            catch (Throwable ex)
            {
                Utils.ProcessException(ex, false);
                JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }
    
    final public Action exportUi = new ExportUi(this, "меню в png", "export_doc.png", "Экспортировать структуру меню в PNG-файл", 0, null);

    static final FileNameExtensionFilter PNG_FILTER = new FileNameExtensionFilter("PNG file (*.png)", "png");
    static final String PNG_EXT = "png";

    public class ExportUi extends IdeAction
    {
        private static final long serialVersionUID = 1L;
        final JFileChooser dialog;

        public ExportUi(ActionsBundle bundle, String text, String image, String desc, int mnemonic, KeyStroke accelerator)
        {
            super(bundle, text, image, desc, mnemonic, accelerator);
            dialog = new JFileChooser();
            dialog.setAcceptAllFileFilterUsed(false);
            dialog.setFileFilter(PNG_FILTER);
            String s = Main.props.getString(VICS_FILES_DIR, null);
            // As in ExportModbus, the directory is taken once at construction time and is not
            // stored back after an export.
            dialog.setCurrentDirectory(s != null ? new File(s) : new File(Utils.RootDir));
        }

        @Override
        protected boolean canExec()
        {
            return mainFrame.program != null;
        }

        @Override
        public void actionPerformed(ActionEvent e)
        {
            File f = mainFrame.getCurrentFile();
            try
            {
                if (f != null)
                    dialog.setSelectedFile(setExtension(f, "_menu", PNG_EXT));
                while (dialog.showSaveDialog(mainFrame) == JFileChooser.APPROVE_OPTION)
                {
                    f = setExtension(dialog.getSelectedFile(), "", PNG_EXT);
                    if (f.exists())
                    {
                        int result = JOptionPane.showConfirmDialog(mainFrame, "Перезаписать файл " + f.getName() + "?", "Файл уже существует!", JOptionPane.YES_NO_CANCEL_OPTION);
                        if (result == JOptionPane.CANCEL_OPTION)
                            return;
                        if (result != JOptionPane.YES_OPTION)
                            continue;
                    }
                    // PNG_EXT is passed as the image format as well as being the forced file
                    // extension.
                    mainFrame.getUiEditor().exportImage(f, PNG_EXT);
                    return;
                }
            }
            catch (Throwable ex)
            {
                Utils.ProcessException(ex, false);
                JOptionPane.showMessageDialog(mainFrame, ex.getClass().getSimpleName() + ": " + ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
        }
    }

    /**
     * Points a chooser at the stored program directory, falling back to Utils.RootDir when the key
     * is absent. It only reads the value; the load and save actions write it after a successful
     * choice.
     */
    private void setDefDir(JFileChooser dialog)
    {
        String s = Main.props.getString(VICS_FILES_DIR, null);
        dialog.setCurrentDirectory(s != null ? new File(s) : new File(Utils.RootDir));
    }
}
