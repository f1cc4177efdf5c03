/*
 * Builds and runs the main IDE window: the menu bar, the toolbars, the split panes and a status
 * bar with memory gauges, plus a fixed list of editors that all work on one shared Program.
 * Loading goes through closeProgram, a fresh Program, updateControls, setCurrentFile and
 * updateEditors; the program is chosen as FBD or code mode from whether its extra data holds JSON.
 * Saving first moves the old file to a backup, then rebuilds the program from every available
 * editor with updateProgram and writes either plain text or a one-entry zip. The modified flag and
 * currentFile drive the title and the prompt to save on close. Keyboard focus changes are passed
 * to the editors, except while setEditor is rearranging the panels.
 */
package certa.vics.ide;

import certa.vics.Utils;
import certa.vics.Version;
import certa.vics.compiler.Device;
import certa.vics.compiler.ErrorInFile;
import certa.vics.compiler.Program;
import certa.vics.ide.archive.ArchiveEditor;
import certa.vics.ide.code.CodeEditor;
import certa.vics.ide.fbd.FbdEditor;
import certa.vics.ide.modbus.ModbusEditor;
import certa.vics.ide.schedule.ScheduleEditor;
import certa.vics.ide.ui.UiEditor;
import certa.vics.ide.variables.VariablesEditor;
import certa.vics.lcd.LcdDisplay;
import certa.vics.tools.ExportSource;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.KeyboardFocusManager;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.JSplitPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import net.miginfocom.swing.MigLayout;

import org.json.JSONObject;

/**
 * Only one window is expected: the constructor stores itself in the static instance. Closing is
 * handled through the WindowListener methods, because the default close operation starts out as
 * doing nothing.
 */
public class MainFrame extends JFrame implements WindowListener{

	private static final long serialVersionUID = 1L;
	
	public static final Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		
	/**
	 * Set by the constructor, so it refers to the most recently built frame.
	 */
	public static MainFrame instance;
	public final MainActions actions;

	/**
	 * These indexes must match the order of the initEditor calls in the constructor: variables 0,
	 * schedule 1, archive 2, FBD 3, code 4, UI 5, Modbus 6. The typed getters cast by these
	 * indexes, so changing that order breaks them.
	 */
	public final static int VARS_EDITOR = 0;
	public final static int SCHEDULE_EDITOR = 1;
	public final static int ARCHIVE_EDITOR = 2;
	public final static int FBD_EDITOR = 3;
	public final static int CODE_EDITOR = 4;
	public final static int UI_EDITOR = 5;
	public final static int MODBUS_EDITOR = 6;
	
	/**
	 * Holds -1 when no editor is shown; closeProgram sets it that way through setEditor(-1).
	 */
	int editorIndex;
		
	final ArrayList<IdeEditor> editors = new ArrayList<IdeEditor>();
	/**
	 * Null while no program is open. In that state updateControls hides the splitters, the status
	 * bar, the editor and program toolbars and the View menu.
	 */
	public Program program; 
	
	private JSplitPane vertSplitter;
	private JSplitPane horSplitter;
	private JPanel pnlContents;
	private JPanel pnlToolBar;
	private JToolBar tbEditors;
	private JToolBar tbFile;
	private JToolBar tbProgram;
	private JMenu menuView;
	private JPanel pnlMain;
	private JPanel pnlLeft;
	private JPanel pnlBottom;
	private JPanel statusPanel;
	private JLabel lblModel;
	private JProgressBar barFlash = null;
	private JProgressBar barRam = null;
	private JProgressBar barStore = null;
	private JProgressBar barExt = null;
	
	/**
	 * Null for new programs and samples, which updateTitle shows with a placeholder instead of a
	 * path.
	 */
	private File currentFile;
	LcdDisplay lcdProgId;
	
	public MainFrame() {
		
		super("ViCS");
		instance=this;
		// With nothing done on close, windowClosing can ask canClose first. It switches to
		// EXIT_ON_CLOSE only after the user confirms.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setLayout(new BorderLayout());
		
		pnlMain = new JPanel(new BorderLayout());
		pnlMain.setPreferredSize(new Dimension(700, 300));
		pnlLeft = new JPanel(new CardLayout());
		pnlBottom = new JPanel(new BorderLayout());
		
		statusPanel = new JPanel();
		statusPanel.setLayout(new MigLayout("", "10[]30[]5", "3[fill]1"));
		statusPanel.setBorder(null);

		lblModel = createStatusLabel();
		lblModel.addMouseListener(modelClick);
		lblModel.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		
		barFlash = createMemStatus(" ROM: ");
		barRam = createMemStatus(" RAM: ");
		barStore = createMemStatus(" EEPROM: ");
		barExt = createMemStatus(" NVRAM: ");
		
		vertSplitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT, pnlMain, pnlBottom);
		IdeUtils.setupDivider(vertSplitter);
		// A weight of 1.0 gives all extra height to the top pane, so the variables editor in the
		// bottom pane keeps its height when the window resizes.
		vertSplitter.setResizeWeight(1.0);
		
		horSplitter = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, pnlLeft, vertSplitter);
		IdeUtils.setupDivider(horSplitter);
		
		pnlContents = new JPanel(new BorderLayout());
		
		horSplitter.setBorder(BorderFactory.createEmptyBorder(2, 3, 1, 3));
		
		pnlContents.add(horSplitter, BorderLayout.CENTER);
		add(pnlContents, BorderLayout.CENTER);
		
		add(statusPanel, BorderLayout.SOUTH);
		
		// The LCD must exist before createToolBar, which places it on the program toolbar.
		lcdProgId = IdeUtils.createLcd(Color.WHITE, Color.black);
		actions = new MainActions(this);
		// Each editor gets its own Edit menu, which createMenuBar later adds to the menu bar. Only
		// the variables editor sits permanently in the bottom pane; the others are placed into
		// pnlMain by setEditor.
		initEditor(new VariablesEditor(this, new JMenu("Правка")));
		pnlBottom.add(getVarsEditor());
		initEditor(new ScheduleEditor(this, new JMenu("Правка")));
		initEditor(new ArchiveEditor(this, new JMenu("Правка")));
		initEditor(new FbdEditor(this, new JMenu("Правка")));
		initEditor(new CodeEditor(this, new JMenu("Правка")));
		initEditor(new UiEditor(this, new JMenu("Правка")));
		initEditor(new ModbusEditor(this, new JMenu("Правка")));
		// Both builders read the editors list and the actions, so they must run after all
		// initEditor calls.
		createToolBar();
		
		setJMenuBar(createMenuBar());
		
		
		setExtendedState(JFrame.MAXIMIZED_BOTH);
		setMinimumSize(new Dimension(700, 400));
		setPreferredSize(new Dimension(900, 500));
		addWindowListener(this);
		
		lcdProgId.addMouseListener(new MouseAdapter() {
			public void mouseClicked(MouseEvent e) {
				actions.info.actionPerformed(null);
			}
		});
		
		KeyboardFocusManager focusManager =
                KeyboardFocusManager.getCurrentKeyboardFocusManager();

		// Every change of focus owner reaches updateFocus, except while setEditor is rearranging
		// panels. setEditor clears isSwitching and then calls updateFocus itself.
		focusManager.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent e) {
	            
	            if(isSwitching) return;
	            
	            String prop = e.getPropertyName();
	            Object obj = e.getNewValue();

	            if("focusOwner".equals(prop) && obj instanceof Component) {
	                
	                updateFocus((Component)obj);
	                
	             }
			}
		});
		
		// Puts the window into its empty state: no editor shown and all program controls hidden.
		// This is why every field used by updateControls must already be built at this point.
		closeProgram();
		pack();
	}
	
	/**
	 * Opens the info action whose device file matches the open program's device properties file.
	 * If none of the five matches, nothing happens. This needs a program, and the label is only
	 * visible inside the status bar, which is hidden when there is none.
	 */
	protected MouseListener modelClick = new MouseAdapter() {
		@Override
		public void mouseReleased(MouseEvent e) {
			if(actions.newS1.deviceFile.equals(program.device.PropsFile)) actions.infoS1.actionPerformed(null);
			else if(actions.newS100.deviceFile.equals(program.device.PropsFile)) actions.infoS100.actionPerformed(null);
			else if(actions.newS200.deviceFile.equals(program.device.PropsFile)) actions.infoS200.actionPerformed(null);
			else if(actions.newS300.deviceFile.equals(program.device.PropsFile)) actions.infoS300.actionPerformed(null);
			else if(actions.newSpider.deviceFile.equals(program.device.PropsFile)) actions.infoSpider.actionPerformed(null);
		}
	};
	
	/**
	 * Captured in createMemStatus and used by updateMemBar to restore a gauge panel after it has
	 * been colored red for overflow.
	 */
	static Color defMemBg;
	static Color defMemFg;
	
	/**
	 * Set by markModified. Cleared by setCurrentFile and again at the end of updateEditors.
	 */
	private boolean modified;
	static final String KEY_PROG_COMMENT = "comment";
	
	/**
	 * Adding is skipped when the toolbar is already in the panel, so repeated calls do not
	 * duplicate it. validate and repaint lay out the flow panel again.
	 */
	protected void registerToolBar(JToolBar toolBar)
	{
		if(toolBar.getParent() == pnlToolBar) return;
		pnlToolBar.add(toolBar);
		pnlToolBar.validate();
		pnlToolBar.repaint();
	}
	
	protected void unregisterToolBar(JToolBar toolBar)
	{
		if(toolBar.getParent() != pnlToolBar) return;
		pnlToolBar.remove(toolBar);
		pnlToolBar.validate();
		pnlToolBar.repaint();
	}
	
	/**
	 * Only available editors are told about the new focus owner. After that, IdeAction.updateAll
	 * refreshes the state of every action.
	 */
	private void updateFocus(Component focusOwner)
	{
		for(IdeEditor ed : editors)
		{
			if(ed.isAvailable()) ed.updateFocus(focusOwner);
		}
		IdeAction.updateAll();
		repaint();
	}
	
	/**
	 * Shows the program id on an 8-by-1 LCD in the device's font. With no program, the LCD is left
	 * as it was.
	 */
	public void updateProgId() {
		if(program != null) {
			lcdProgId.setLcdFont(program.device.FONT);
			lcdProgId.setLcdSize(8, 1);
			lcdProgId.setText(0, program.id);
		}
	}
	
	/**
	 * All editors are first made available or unavailable together. For an open program, archive,
	 * schedule and UI are then narrowed to what the program has. The choice between FBD and code
	 * is made later, by updateEditors or createNewProgram.
	 */
	private void updateControls()
	{
		boolean opened = program != null;
		horSplitter.setVisible(opened);
		statusPanel.setVisible(opened);
		tbEditors.setVisible(opened);
		updateProgId();
		tbProgram.setVisible(opened);
		menuView.setVisible(opened);
		for(IdeEditor ed : editors)
		{
			ed.setAvailable(opened);
		}
		
		loadSplitters();
		if(opened) {
			editors.get(ARCHIVE_EDITOR).setAvailable(program.hasArchive());
			editors.get(SCHEDULE_EDITOR).setAvailable(program.hasSchedule());
			editors.get(UI_EDITOR).setAvailable(program.hasDisplay());
		}
	}
	
	/**
	 * saveSplitters must run before program is set to null, since it does nothing without a
	 * program. setCurrentFile(null) also clears the modified flag, so nothing later asks to save a
	 * closed program.
	 */
	protected void closeProgram()
	{
		saveSplitters();
		setEditor(-1);
		setCurrentFile(null);
		program = null; 
		for(IdeEditor ed : editors)
		{
			ed.clear();
		}
		updateControls();
		IdeAction.updateAll();
	}
	
	/**
	 * The program is in FBD mode exactly when the FBD editor is available. saveVics uses this to
	 * choose between the zip format and plain text.
	 */
	public boolean isFbdMode() {
		return editors.get(FBD_EDITOR).isAvailable();
	}
	
	/**
	 * Each gauge sits in its own panel, and that panel is what updateMemBar hides or colors red.
	 * Clicking the panel rebuilds the program with updateProgram(null), which refreshes all
	 * gauges; any failure is handed to Utils.ProcessException.
	 */
	private JProgressBar createMemStatus(String title) 
	{
		JPanel pnl = new JPanel();
		pnl.setLayout(new BoxLayout(pnl, BoxLayout.X_AXIS));
		pnl.setBorder(null);
		pnl.add(new JLabel(title));
		
		// Overwritten on each of the four calls; every panel is created the same way, so the last
		// value is kept.
		defMemBg = pnl.getBackground();
		defMemFg = pnl.getForeground();
		
		pnl.addMouseListener(new MouseAdapter() {
			
			@Override
			public void mouseClicked(MouseEvent e)
			{
				try
				{
					updateProgram(null);
				}
				catch(Exception ex)
				{
					Utils.ProcessException(ex, false);
				}
			}
			
		});
		
		
		JProgressBar rv = new JProgressBar();
		rv.setStringPainted(true);
		rv.setString("");
		// The bar's tooltip gives it a mouse listener of its own, which keeps its clicks from the
		// panel; so the bar gets the panel's listener too.
		rv.addMouseListener(pnl.getMouseListeners()[0]);
		pnl.add(rv, BorderLayout.CENTER);				
		
		statusPanel.add(pnl);
		
		return rv;
	}
	
	private JLabel createStatusLabel() {
		
		JLabel label = new JLabel();
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		
		statusPanel.add(label);
		return label;
	}
	
	/**
	 * A maximum of zero or less hides the gauge, because that memory does not exist on the device.
	 * Example: maxSize 32768 and size 16384 give "50%". Size 40000 gives 4000000 / 32768 = 122, so
	 * "122%" with a red panel, while the bar itself stops at full.
	 */
	private void updateMemBar(JProgressBar bar, int maxSize, int size)
	{
		if(maxSize > 0)
		{
			bar.getParent().setVisible(true);
			bar.setMaximum(maxSize);
			bar.setValue(size);
			bar.setString((size * 100 / maxSize) + "%");
			if(size > maxSize)
				bar.getParent().setBackground(Color.RED);
			else
				bar.getParent().setBackground(defMemBg);
			bar.setToolTipText(maxSize + " байт. Занято " + size);
		}
		else
		{
			bar.getParent().setVisible(false);
		}
		
	}
	
	/**
	 * Expects an open program; the order of the gauges matches the order they were created in the
	 * constructor.
	 */
	private void updateMemoryStatus()
	{
		updateMemBar(barFlash, program.device.FlashSize, program.getFlashSize());
		updateMemBar(barRam, program.device.RamSize, program.getRamSize());
		updateMemBar(barStore, program.device.EepromSize, program.getStoreSize());
		updateMemBar(barExt, program.device.NvramSize, program.getExtSize());
	}
	
	
	/**
	 * An editor's position in the list becomes its index, which the constants above rely on.
	 */
	private void initEditor(IdeEditor editor)
	{
		editors.add(editor);
	}
	
	/**
	 * The item is also handed to the action's addButton, the same call newToggleButton makes, so
	 * an editor's menu entry and toolbar button are both registered with one action.
	 */
	protected JCheckBoxMenuItem newToggleMenuItem(MainActions.SetEditor action)
	{
		JCheckBoxMenuItem mi = new JCheckBoxMenuItem(action);
		
		action.addButton(mi);
		return mi;
	}

	JMenuItem noIcon(JMenuItem mi) {
		mi.setIcon(null);
		return mi;
	}

	private JMenuBar createMenuBar()
	{
		JMenuBar menuBar = new JMenuBar();
        JMenu menu = new JMenu("Файл");
        JMenu submenu;
        
        submenu = new JMenu("Создать");
        submenu.setIcon(Utils.loadImageIcon("new.png"));
        
        submenu.add(new JMenuItem(actions.newS1));
        submenu.add(new JMenuItem(actions.newS100));
        submenu.add(new JMenuItem(actions.newS200));
        submenu.add(new JMenuItem(actions.newS300));
        submenu.add(new JMenuItem(actions.newSpider));
        
        menu.add(submenu);
        menu.add(new JMenuItem(actions.load));
        menu.add(new JMenuItem(actions.save));
        menu.add(new JMenuItem(actions.saveAs));
        
        submenu = new JMenu("Экспорт");
        submenu.add(new JMenuItem(actions.exportModbus));
        submenu.add(new JMenuItem(actions.exportUi));
        submenu.addSeparator();
        submenu.add(new JMenuItem(actions.exportVics));
        menu.add(submenu);
        menu.addSeparator();
        menu.add(new JMenuItem(actions.info));
        menu.addSeparator();
        menu.add(new JMenuItem(actions.flash));
        menu.addSeparator();
        menu.add(new JMenuItem(actions.exit));
        
        menuBar.add(menu);
        
        // Kept in a field so updateControls can hide the whole View menu when no program is open.
        menuView = new JMenu("Вид");
        menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setFbd));
        menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setCode));
        menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setUi));
        menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setModbus));
        menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setSchedule));
        menuView.add(newToggleMenuItem((MainActions.SetEditor) actions.setArchive));
        
        menuView.addSeparator();
        JMenu subMenu = new JMenu("Масштаб");
        subMenu.add(new JMenuItem(actions.zoomIn));
        subMenu.add(new JMenuItem(actions.zoomOut));
        subMenu.add(new JMenuItem(actions.zoomReset));
        menuView.add(subMenu);
        
        menuBar.add(menuView);
        
        // Editor menus appear in list order, between View and Help.
        for(IdeEditor e : editors)
        {
        	menuBar.add(e.menu);
        }
    
        menu = new JMenu("Справка");
        menu.add(noIcon(new JMenuItem(actions.flashHelp)));
        menu.add(noIcon(new JMenuItem(actions.varsHelp)));
        menu.add(noIcon(new JMenuItem(actions.infoS1)));
        menu.add(noIcon(new JMenuItem(actions.infoS100)));
        menu.add(noIcon(new JMenuItem(actions.infoS200)));
        menu.add(noIcon(new JMenuItem(actions.infoS300)));
        menu.add(noIcon(new JMenuItem(actions.infoSpider)));
        submenu = new JMenu("Примеры");
        submenu.setIcon(Utils.loadImageIcon("samples.png"));
		submenu.add(new JMenuItem(actions.sample6));
		submenu.add(new JMenuItem(actions.sample5));
		submenu.add(new JMenuItem(actions.sample1));
		submenu.add(new JMenuItem(actions.sample2));
		submenu.add(new JMenuItem(actions.sample3));
		submenu.add(new JMenuItem(actions.sample4));
		menu.add(submenu);
		menu.addSeparator();
        menu.add(new JMenuItem(actions.about));
		
		
        menuBar.add(menu);
        
        return menuBar;
	}

	/**
	 * When the action has an icon, the button shows only the icon. The button is not focusable, so
	 * clicking it leaves keyboard focus, and the focus listener's editor state, where it was.
	 */
	protected JToggleButton newToggleButton(MainActions.SetEditor action) {
        JToggleButton button = new JToggleButton(action);
		
		if(action != null && (action.getValue(Action.SMALL_ICON) != null || action.getValue(Action.LARGE_ICON_KEY) != null))
		{
			button.setHideActionText(true);
		}
		
		button.setHorizontalTextPosition(JButton.CENTER);
        button.setVerticalTextPosition(SwingConstants.BOTTOM);
        button.setFocusable(false);
		
		action.addButton(button);
		return button;
	}

	/**
	 * The file, editor and program toolbars line up left to right in pnlToolBar. Editors can add
	 * their own toolbars there through registerToolBar. On each resize of the panel, every editor
	 * gets updateToolbar.
	 */
	public void createToolBar() {
		pnlToolBar = new JPanel(new FlowLayout(FlowLayout.LEFT, 0, 0));
		add(pnlToolBar, BorderLayout.PAGE_START);

		tbFile = IdeUtils.newToolBar();

		JPopupMenu popupNew = new JPopupMenu();

		popupNew.add(actions.newS1);
		popupNew.add(actions.newS100);
		popupNew.add(actions.newS200);
		popupNew.add(actions.newS300);
		popupNew.add(actions.newSpider);

		tbFile.add(IdeUtils.newPopupButton(popupNew, "new.png", "Создать новую программу"));

		tbFile.add(actions.load).setFocusable(false);
		tbFile.add(actions.save).setFocusable(false);

		pnlToolBar.add(tbFile);

		tbEditors = IdeUtils.newToolBar();
		tbEditors.addSeparator();
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setFbd));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setCode));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setUi));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setModbus));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setSchedule));
		tbEditors.add(newToggleButton((MainActions.SetEditor) actions.setArchive));
		tbEditors.addSeparator();

		pnlToolBar.add(tbEditors);

		tbProgram = IdeUtils.newToolBar();
		tbProgram.add(lcdProgId);
		tbProgram.add(actions.info).setFocusable(false);
		tbProgram.addSeparator();
		tbProgram.add(actions.flash).setFocusable(false);
		tbProgram.addSeparator();

		pnlToolBar.add(tbProgram);

		pnlToolBar.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				for (IdeEditor ed : editors) {
					ed.updateToolbar();
				}
			}
		});
	}

	
	/**
	 * The vertical position is stored as the height of the bottom pane, counted from the bottom
	 * edge, so it holds across window sizes. Example: content height 800 with 300 stored puts the
	 * divider at 500. Stored values are raised to at least 30 and 40, with 300 as the default for
	 * both.
	 */
	private void loadSplitters()
	{
		vertSplitter.setDividerLocation(getContentPane().getHeight() - Math.max(Main.props.getInt("main.vsplit", 300), 30));
		lastSplit = Math.max(Main.props.getInt("main.hsplit", 300), 40);
		horSplitter.setDividerLocation(lastSplit);
	}
	
	/**
	 * Nothing is saved without a program, since the panes are hidden then. The left width is read
	 * from the splitter only while the left pane is visible; otherwise the remembered lastSplit is
	 * kept.
	 */
	private void saveSplitters()
	{
		if(program == null) return;
		
		Main.props.saveInt("main.vsplit", getContentPane().getHeight() - vertSplitter.getDividerLocation());
		if(pnlLeft.isVisible()) lastSplit = horSplitter.getDividerLocation();
		
		Main.props.saveInt("main.hsplit", lastSplit);
	}
	
	/**
	 * Restores the splitters again, because the content pane height used by loadSplitters is only
	 * real once the window is displayed.
	 */
	@Override
	public void windowOpened(WindowEvent e) {
		loadSplitters();
	}

	/**
	 * JFrame applies its default close operation after the listeners run, so setting EXIT_ON_CLOSE
	 * here makes this close end the application. If canClose refuses, the operation stays at doing
	 * nothing and the window remains open.
	 */
	@Override
	public void windowClosing(WindowEvent e) {
		if(canClose()) { 
			setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
			for(IdeEditor ed : editors)
				ed.saveProps();
			saveSplitters();
		}
	}

	@Override
	public void windowClosed(WindowEvent e) {
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {

	}

	@Override
	public void windowDeactivated(WindowEvent e) {

	}
	
	/**
	 * Refreshes all actions after setting the flag; the title is not updated here.
	 */
	public void markModified()
	{
		modified = true;
		IdeAction.updateAll();
	}
	
	protected boolean isModified()
	{
		return modified;
	}
	
	/**
	 * On Yes, the program is saved, and closing is allowed only if the save cleared the modified
	 * flag through setCurrentFile. Cancel, or dismissing the dialog, returns false.
	 */
	public boolean canClose()
	{
		if(isModified())
		{
			int answer = JOptionPane.showConfirmDialog(this, "Программа не сохранена.\nСохранить?", "", JOptionPane.YES_NO_CANCEL_OPTION);
			if(answer == JOptionPane.YES_OPTION)
			{
				actions.save.actionPerformed(null);				
				return !isModified();
			}
			else {				
				return answer == JOptionPane.NO_OPTION;
			}
		}
		return true;
	}
	
	/**
	 * The file is read into a local Program, so program stays null if parsing fails. On failure, a
	 * separate message is shown when the cause is Program.OldEditorError, and closeProgram resets
	 * whatever was set. The finally block removes the wait cursor even on that early return.
	 */
	public void loadVics(File file) {
		startWaitCursor();

		try {
			closeProgram();
			Program prg = new Program();
			try {
				prg.loadFromFile(file.getAbsolutePath(), false);

				for (IdeEditor ed : editors) {
					ed.clear();
				}

				program = prg;
				updateControls();
				setCurrentFile(file);
				updateEditors();
			} catch (Exception e) {
				Utils.ProcessException(e, false);
				Throwable cause = e.getCause();
				if (cause instanceof Program.OldEditorError) {
					JOptionPane.showMessageDialog(this, "Файл " + file.getName() + " создан в более новой версии редактора ViCS.\nСкачайте новый редактор с сайта vendor.example", "Ошибка!", JOptionPane.ERROR_MESSAGE);
				}
				else{
					JOptionPane.showMessageDialog(this, file.getName() + "\n" + e.getClass().getSimpleName() + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				}

				closeProgram();
				return;
			}
		} finally {
			stopWaitCursor();
		}

		// Files older than version 7 get a warning naming a matching editor version, except
		// version 3, which returns without a message. Example: fileVersion 5 recommends "1.5".
		if (program.fileVersion < 7) {
			if (program.fileVersion == 3)
				return;
			else
				JOptionPane.showMessageDialog(this,
						"Файл '" + file.getName() + "'\n" +
								"был создан в старой версии редактора ViCS.\n" +
								"\nЕсли вы внесете изменения в этот файл, то больше не сможете открыть его \n" +
								"в старой версии редактора и записать в контроллер со старой прошивкой. \n" +
								"\nРекомендуем скачать редактор ViCS версии " + getEditorVersionForFile(program.fileVersion) +
								" с сайта vendor.example \n и использовать его для редактирования данного файла.",
						"Внимание!", JOptionPane.INFORMATION_MESSAGE);
		}

	}

	/**
	 * Versions 5 and 6 both map to "1.5"; any version not listed gives "?".
	 */
	public String getEditorVersionForFile(int fileVesion) {
		switch (fileVesion) {
			case 1:
				return "1.0";
			case 2:
				return "1.1";
			case 3:
				return "1.2";
			case 4:
				return "1.3";
			case 5:
				return "1.5";
			case 6:
				return "1.5";
			default:
				return "?";
		}
	}

	/**
	 * Rebuilds the shared program from scratch: it is cleared, then every available editor writes
	 * its part into it, and also into json when one is passed, as the FBD save does. resolveLinks
	 * runs once, after all editors have contributed. Expects a non-null program.
	 */
	public void updateProgram(JSONObject json) throws Exception
	{
		program.clear(true);
		
		
		for(IdeEditor ed : editors) {
			if(ed.isAvailable()) ed.updateProgram(json);
		}
		program.resolveLinks();
		updateMemoryStatus();
		lblModel.setText(program.device.Name);
	}

	/**
	 * Moves an existing file into a timestamped copy in the ".vics-backup" folder beside it.
	 */
	private File saveOld(File file)
	{
		try
		{
			// Returns null when there is nothing to back up, when the backup folder cannot be
			// created, or on any failure. saveVics reads null as no backup to restore.
			file = file.getAbsoluteFile();
			if(!file.exists() || !file.isFile()) return null;
			
			File dest = new File(file.getParentFile().getAbsolutePath() + File.separatorChar + ".vics-backup");
			if(!dest.exists() || !dest.isDirectory())
			{
				if(!dest.mkdir()) return null;
			}
			String name = file.getName();
			String ext = "";
			int dotIndex = name.lastIndexOf('.');
			// A name with no dot, or one ending in a dot, keeps its full name and gets an empty
			// extension. Example: "plant.vics" becomes "plant.YYYY-MM-DD_HH-MM-SS.vics" in the
			// backup folder.
			if(dotIndex >= 0 && dotIndex < name.length() - 1)
			{
				ext = name.substring(dotIndex);
				name = name.substring(0, dotIndex);
			}
			
			Calendar now = Calendar.getInstance();
			
			// Calendar months count from zero, hence the +1.
			name += "." + now.get(Calendar.YEAR) + "-" + String.format("%02d", now.get(Calendar.MONTH) + 1) + "-" + String.format("%02d", now.get(Calendar.DAY_OF_MONTH)) +
					"_" + String.format("%02d", now.get(Calendar.HOUR_OF_DAY)) + "-" + String.format("%02d", now.get(Calendar.MINUTE)) + "-" + String.format("%02d", now.get(Calendar.SECOND)) + ext;
			dest = new File(dest.getAbsolutePath() + File.separatorChar + name);
			// REPLACE_EXISTING covers two backups made in the same second. A move that cannot be
			// done atomically throws, which lands in the catch below and returns null.
			Files.move(file.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			return dest;
		}
		catch(Throwable e)
		{
			Utils.ProcessException(e, false);
		}
		return null;
	}

	/**
	 * Add this to the GlassPane to disable mouse input
	 */
	private static final MouseAdapter mouseAdapter = new MouseAdapter() {
	};
	private static final Cursor WAIT_CURSOR = Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR);
	private static final Cursor DEFAULT_CURSOR = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR);

	/**
	 * A visible glass pane that has a mouse listener takes the mouse events over the whole window,
	 * so clicks are blocked until stopWaitCursor. Callers pair the two in a finally block.
	 */
	public void startWaitCursor() {

		getGlassPane().setCursor(WAIT_CURSOR);
		getGlassPane().addMouseListener(mouseAdapter);
		getGlassPane().setVisible(true);
	}

	public void stopWaitCursor() {

		getGlassPane().setCursor(DEFAULT_CURSOR);
		getGlassPane().removeMouseListener(mouseAdapter);
		getGlassPane().setVisible(false);

	}

	/**
	 * The old file is moved aside first and moved back if any step fails. Errors in makeBinaryData
	 * are only reported and do not stop the save. An export keeps the program's file version,
	 * always writes plain text and leaves currentFile and the modified flag unchanged.
	 */
	public void saveVics(File file, boolean isExport)
	{
		startWaitCursor();
		
		try {
			File copy = saveOld(file);
			try
			{
				// A normal save marks the program as the current file version before its source is
				// printed.
				if(!isExport) program.fileVersion = 7;
				
				// FBD programs are saved as a zip holding one "program" entry of UTF-8 text. The
				// editors' JSON goes into extraData.
				boolean fbdFormat = isFbdMode() && !isExport;
				JSONObject json = null;
				if(fbdFormat) json = new JSONObject();
				
				updateProgram(json);
				
				try
				{
					program.makeBinaryData();
				}
				catch(Throwable e)
				{
					Utils.ProcessException(e, false);
				}
				
				// In code mode or on export, extraData is emptied. When the file is loaded again,
				// updateEditors treats extraData without "{" as a code-mode program.
				if (json != null) {
					json.put(KEY_PROG_COMMENT, program.comment);
					program.extraData = json.toString(2);
				}
				else program.extraData="";
			
				PrintWriter pw = null;
				ZipOutputStream zip = null;
				if(fbdFormat)
				{
					zip = new ZipOutputStream(new FileOutputStream(file));
					zip.putNextEntry(new ZipEntry("program"));
					pw = new PrintWriter(new BufferedWriter(new OutputStreamWriter(zip, Charset.forName("UTF-8"))), false);
				}
				else
					pw = new PrintWriter(file, "UTF-8");
				
				try
				{
					 pw.println("# ViCS version: " + Version.version);
					 ExportSource.printSource(program, pw, isFbdMode() && !isExport);
					 if(!isExport) setCurrentFile(file);
					 updateMemoryStatus();
				}
				finally
				{
					 // Closing the PrintWriter closes the whole writer chain, including the zip
					 // stream when one was used.
					 pw.close();
					 if(zip != null) zip.close();
				}
			}
			catch(Exception e)
			{
				Utils.ProcessException(e, false);
				JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().getSimpleName(), JOptionPane.ERROR_MESSAGE);
				try
				{
					// The backup copy replaces whatever was partly written, so the file on disk
					// goes back to its state before the save.
					if(copy != null)
					{		
							Files.move(copy.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
					}
				}
				catch(IOException e1)
				{	
					Utils.ProcessException(e, false);
				}
			}
		} finally {
			stopWaitCursor();
		}
	}

	public File getCurrentFile()
	{
		return currentFile;
	}
	
	/**
	 * Marks the current state as saved: available editors get markSavedToDisk, the modified flag
	 * is cleared, and the actions and title are refreshed. A null file is passed for closed, new
	 * and sample programs.
	 */
	public void setCurrentFile(File f)
	{
		currentFile = f;
		for(IdeEditor ed : editors)
		{
			if(ed.isAvailable()) ed.markSavedToDisk();
		}
		modified = false;
		IdeAction.updateAll();
		updateTitle();
	}
	
	public void updateTitle()
	{
		// The title is the file path if there is one, otherwise a "new program" text when a
		// program is open, otherwise the application name. " *" is added while the program is
		// modified.
		String file = currentFile != null ? currentFile.getAbsolutePath() : 
			(program != null ? "Новая программа" : "ViCS");
		
		setTitle(file + (isModified()?" *":""));
	}

	/**
	 * New programs always use FBD: every editor is made available by updateControls, then the code
	 * editor is turned off. Cancelling the info dialog closes the program again.
	 * setCurrentFile(null) comes after each editor's initNewProgram, so the program starts out as
	 * unmodified.
	 */
	public void createNewProgram(String deviceFile) {
		closeProgram();
		
		try {
			program = new Program(new Device(deviceFile));				
		}
		catch (IOException | ErrorInFile e)
		{
			Utils.ProcessException(e, true);
		}
		
		// showDialog tells whether the id or comment changed; a new program needs only the OK.
		ProgramInfoDialog.showDialog();
		if(ProgramInfoDialog.isConfirmed()) {
			updateProgId();
			updateControls();
			editors.get(CODE_EDITOR).setAvailable(false);
			setEditor(FBD_EDITOR);
						
			for(IdeEditor ed : editors) {
				if(ed.isAvailable()) ed.initNewProgram();
			}
			setCurrentFile(null);
			try
			{
				updateProgram(null);
			}
			catch (Exception e)
			{
				Utils.ProcessException(e, false);
			}
			
		} else {
			closeProgram();
			return;				
		}		
	}

	/**
	 * The mode is chosen from extraData: empty, or without "{", means code mode; otherwise the
	 * JSON is parsed and FBD mode is used, with the comment taken from it. The variables editor
	 * loads first, and in FBD mode it is also applied with updateProgram, before resolveLinks.
	 * Only then do the other available editors load. The closing updateProgram rebuilds the
	 * program and gauges, and the modified flag is reset after all of it.
	 */
	private void updateEditors() throws Exception {
		JSONObject json = null;
		VariablesEditor ved = getVarsEditor();
		
		if (Utils.strEmpty(program.extraData) || !program.extraData.contains("{")) {
			editors.get(FBD_EDITOR).setAvailable(false);
			setEditor(CODE_EDITOR);
			ved.loadProgram(null, program.fileVersion);
		}
		else {
			json = new JSONObject(program.extraData);
			editors.get(CODE_EDITOR).setAvailable(false);
			setEditor(FBD_EDITOR);
			program.comment = json.optString(KEY_PROG_COMMENT);
			
			ved.loadProgram(json, program.fileVersion);
			ved.updateProgram(json);
		}
		program.resolveLinks();
		
		for(IdeEditor ed : editors) {
			if(ed != ved && ed.isAvailable()) ed.loadProgram(json, program.fileVersion);
		}
		updateProgram(null);
		modified=false;
		IdeAction.updateAll();
	}
	
	/**
	 * Works like loadVics but reads a bundled UTF-8 resource and sets the version to 7. If the
	 * resource is missing, it returns with the program already closed. currentFile stays null, so
	 * the program is treated as a new, unnamed one.
	 */
	public void openSample(String fileName)
	{
		startWaitCursor();
		
		try
		{
			closeProgram();
			Program prg = new Program();
			try
			{				
				InputStream in = Utils.getResourceStream("samples/" + fileName);
				if(in == null) return;
				BufferedReader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
				prg.load(reader, false, fileName);
				prg.fileVersion = 7;
				
				for(IdeEditor ed : editors) ed.clear();
				
				program = prg;
				updateControls();
				setCurrentFile(null);
				updateEditors();
			}
			catch(Exception e)
			{
				Utils.ProcessException(e, false);
				JOptionPane.showMessageDialog(this, fileName + "\n" + e.getClass().getSimpleName() + ": " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
				closeProgram();
				return;
			}
		}
		finally
		{
			stopWaitCursor();
		}
		
	}
	
	/**
	 * Last width of the left pane, kept while that pane is hidden so it can be restored later.
	 */
	int lastSplit = 0;
	
	/**
	 * True only inside setEditor, where it silences the focus listener.
	 */
	boolean isSwitching;
	
	/**
	 * Index -1 empties both panes. The bottom pane is hidden while panels are swapped and shown
	 * again in the finally block. If the variables editor had focus, setActive is told not to move
	 * focus, and titleClicked gives focus back to the variables editor afterwards. A left pane
	 * gets a divider at least 30 pixels from the edge, the same size as the vertical one; without
	 * a left pane, the divider size is set to 0.
	 */
	public void setEditor(int editorIndex)
	{
		KeyboardFocusManager focusManager = KeyboardFocusManager.getCurrentKeyboardFocusManager();
		
        boolean varsFocused = getVarsEditor().isFocused();
        
		isSwitching = true;
		pnlBottom.setVisible(false);
		try
		{
			if(editorIndex < 0)
			{
				pnlMain.removeAll();
				pnlLeft.removeAll();
			}
			else
			{
				IdeEditor ed = editors.get(editorIndex);
				if(ed.isAvailable())
				{
					if(pnlLeft.isVisible()) lastSplit = horSplitter.getDividerLocation();
					pnlMain.removeAll();
					pnlLeft.removeAll();
					
					pnlMain.add(ed, BorderLayout.CENTER);
					for(IdeEditor e : editors) 
						e.setActive(e == ed, !varsFocused);
					
					JComponent lp = ed.getLeftPane();					
					pnlLeft.setVisible(lp != null);
					
					if(lp != null) {
						pnlLeft.add(lp);
						horSplitter.setDividerLocation(Math.max(30, lastSplit));
						horSplitter.setDividerSize(vertSplitter.getDividerSize());
					}
					else horSplitter.setDividerSize(0);					
				}
			}
			
			this.editorIndex = editorIndex;
		} finally {
			pnlBottom.setVisible(true);
    		if(varsFocused) getVarsEditor().titleClicked();
    		isSwitching = false;
    		updateFocus(focusManager.getFocusOwner());
    	}
	}
	
	public int getActiveEditorIndex() {
		return editorIndex;
	}

	/**
	 * Null while editorIndex is -1.
	 */
	public IdeEditor getActiveEditor() {
		if(editorIndex >= 0) return editors.get(editorIndex);
		else return null;
	}

	public void repaintActiveEditor() {
		IdeEditor ed = getActiveEditor();
		if(ed != null) ed.repaint();
	}

	public VariablesEditor getVarsEditor() {
		return (VariablesEditor)editors.get(VARS_EDITOR);
	}

	public ModbusEditor getModbusEditor() {
		return (ModbusEditor)editors.get(MODBUS_EDITOR);
	}

	public ScheduleEditor getScheduleEditor() {
		return (ScheduleEditor)editors.get(SCHEDULE_EDITOR);
	}

	public ArchiveEditor getArchiveEditor() {
		return (ArchiveEditor)editors.get(ARCHIVE_EDITOR);
	}

	public UiEditor getUiEditor() {
		return (UiEditor)editors.get(UI_EDITOR);
	}

	public CodeEditor getCodeEditor() {
		return (CodeEditor)editors.get(CODE_EDITOR);
	}

	public FbdEditor getFbdEditor() {
		return (FbdEditor)editors.get(FBD_EDITOR);
	}
	
	/**
	 * Every available editor gets updateVarList, the variables editor included.
	 */
	public void notifyVarsChanged() {
		for(IdeEditor e : editors) {
			if(e.isAvailable()) e.updateVarList();
		}
	}
	
}
