/*
 * Swing panel that edits and checks MODBUS link settings: a choice of RTU, TCP or RTU over TCP,
 * serial port parameters, TCP host and port, and a device number. The three radio buttons and
 * every text field lead into the shared update listener. That listener shows the matching
 * sub-panel, revalidates, and notifies the one outside listener. validData parses the visible
 * fields into plain fields, which the getters return. initControls loads values from Main.props
 * and saveParams writes them back under the comm.* keys.
 */
package certa.vics.ide;

import certa.vics.Utils;

import com.fazecast.jSerialComm.SerialPort;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.JTextComponent;

import net.miginfocom.swing.MigLayout;

/*
 * MODBUS communication settings control.
 */

public class CommSettingsPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Single outside listener, called with a null event after every update and every setEnabled;
	 * when null, nobody is notified.
	 */
	private ActionListener listener;

	JPanel pnlModbusType;
	ButtonGroup rgModbusType;
	JRadioButton rbModbusRtu;
	JRadioButton rbModbusTcp;
	JRadioButton rbMbRtuOverTcp;
	
	JPanel pnlRtuParams;
	JComboBox<String> cmbxComPort;
	JLabel lblComPortError;
	JComboBox<String> cmbxSpeed;
	JLabel lblSpeedError;
	JComboBox<String> cmbxStopBits;
	JComboBox<String> cmbxParity;

	JPanel pnlTcpParams;
	JTextField tfHost;
	JLabel lblHostError;
	JTextField tfTcpPort;
	JLabel lblPortError;
	
	JPanel pnlId;
	JTextField tfDevId;
	JLabel lblDevIdError;
	
	/**
	 * The speed combo is editable, so these are only presets; validData accepts any number from
	 * 300 to 115200.
	 */
	private static String SPEED[] = {"2400", "4800", "9600", "14400", "19200", "38400", "57600", "115200" };
	/**
	 * validData turns the selected index into the count by adding 1, so this order must match the
	 * bit counts.
	 */
	private static String STOP_BITS[] = {"1", "2"};
	/**
	 * The selected index becomes the parity value: 0 for NO, 1 for ODD, 2 for EVEN.
	 */
	private static String PARITY[] = {"NO", "ODD", "EVEN"};

	/**
	 * Rebuilds the port list from the serial ports jSerialComm reports now, then puts the previous
	 * editor text back even if that port is no longer listed.
	 */
	void updatePortsList() {
		// The text is read before setModel, because replacing the model changes what the editor
		// shows.
		String s = getEditComboText(cmbxComPort);
        SerialPort[] ports = SerialPort.getCommPorts();
        String[]names = new String[ports.length]; 
        for(int i = 0; i < names.length; i++) {
        	names[i] = ports[i].getSystemPortName();
        }
        cmbxComPort.setModel(new DefaultComboBoxModel<String>(names));
        cmbxComPort.setSelectedItem(s);
	}
	
	/**
	 * Only plain RTU shows the serial panel; both TCP modes show the TCP panel. Visibility is set
	 * before validData because validData checks only visible panels.
	 */
	ActionListener update = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			pnlRtuParams.setVisible(rbModbusRtu.isSelected());
			pnlTcpParams.setVisible(rbModbusTcp.isSelected() || rbMbRtuOverTcp.isSelected());
			validData();
			if (listener != null)
				listener.actionPerformed(null);
		}
	};

	/**
	 * Routes every document change to update, except while inUpdate is set.
	 */
	DocumentListener editCheck = new DocumentListener() {
		public void doUpdate() {
			if (!inUpdate)
				update.actionPerformed(null);
		}
		
		@Override
		public void changedUpdate(DocumentEvent e) {
			doUpdate();
		}
		@Override
		public void removeUpdate(DocumentEvent e) {
			doUpdate();
		}
		@Override
		public void insertUpdate(DocumentEvent e) {
			doUpdate();
		}
	};


	static final String MODBUS_TYPE = "comm.modbusType";
	static final String PORT_NAME = "comm.portName";
	static final String PORT_SPEED = "comm.portSpeed";
	static final String PORT_STOP = "comm.stopBits";
	static final String PORT_PARITY = "comm.parity";
	
	static final String TCP_HOST = "comm.tcpHost";
	static final String TCP_PORT = "comm.tcpPort";
	static final String DEVICE_ID = "comm.deviceId";

	/**
	 * Set only while initControls fills the fields, so each setText does not revalidate and
	 * notify; radio doClick calls still run update.
	 */
	boolean inUpdate;
	/**
	 * Sentinel from getInt for text that is unparsable or out of range; it lies below every range
	 * checked here (0, 1, 300), so a valid value can never equal it.
	 */
	static final int BAD_VALUE = Integer.MIN_VALUE;

	/**
	 * Filled only by validData; fields of the hidden mode keep whatever the last validation in
	 * that mode left, and failed ones hold BAD_VALUE.
	 */
	int deviceId;
	String portName;
	int baudRate;
	int stopBits;
	int parity;
	String hostName;
	int tcpPort;
	
	public CommSettingsPanel() {
		super(new MigLayout("insets 0", "", ""), true);

		pnlModbusType = new JPanel(new MigLayout("", "[]20[]20[]", ""));
		pnlModbusType.setBorder(BorderFactory.createTitledBorder("MODBUS"));
		rgModbusType = new ButtonGroup();
		
		rbModbusRtu = new JRadioButton("RTU");
		rbModbusTcp = new JRadioButton("TCP");
		rbMbRtuOverTcp = new JRadioButton("RTU over TCP");
		
		rgModbusType.add(rbModbusRtu);
		rgModbusType.add(rbModbusTcp);
		rgModbusType.add(rbMbRtuOverTcp);
		pnlModbusType.add(rbModbusRtu);
		pnlModbusType.add(rbModbusTcp);
		pnlModbusType.add(rbMbRtuOverTcp);
		
		rbModbusRtu.addActionListener(update);
		rbModbusTcp.addActionListener(update);
		rbMbRtuOverTcp.addActionListener(update);
		
		pnlRtuParams = new JPanel(new MigLayout("", "[align right][]", ""));
		pnlRtuParams.setBorder(BorderFactory.createTitledBorder("Последовательный порт"));
		cmbxComPort = new JComboBox<String>();
		cmbxComPort.setEditable(true);
		((JTextComponent)cmbxComPort.getEditor().getEditorComponent()).getDocument().addDocumentListener(editCheck);
		lblComPortError = new ErrorLabel("Введите название порта");
		cmbxSpeed = new JComboBox<String>(new DefaultComboBoxModel<String>(SPEED));
		cmbxSpeed.setEditable(true);
		((JTextComponent)cmbxSpeed.getEditor().getEditorComponent()).getDocument().addDocumentListener(editCheck);
		lblSpeedError = new ErrorLabel("число от 300 до 115200");
		cmbxStopBits = new JComboBox<String>(new DefaultComboBoxModel<String>(STOP_BITS));
		cmbxParity = new JComboBox<String>(new DefaultComboBoxModel<String>(PARITY));
		// hidemode 3 lets a hidden error label take no room, so the form closes up when the input
		// is valid.
		pnlRtuParams.add(lblComPortError, "skip 1, align left, hidemode 3, wrap");
		pnlRtuParams.add(new JLabel("Порт:"), "");
		pnlRtuParams.add(cmbxComPort, "wrap");
		pnlRtuParams.add(new JLabel("Скорость:"), "");
		pnlRtuParams.add(cmbxSpeed, "wrap");
		pnlRtuParams.add(lblSpeedError, "skip 1, align left, hidemode 3, wrap");
		pnlRtuParams.add(new JLabel("Стоп-биты:"), "");
		pnlRtuParams.add(cmbxStopBits, "wrap");
		pnlRtuParams.add(new JLabel("Четность:"), "");
		pnlRtuParams.add(cmbxParity, "wrap");

		pnlTcpParams = new JPanel(new MigLayout("", "[align right][]", ""));
		pnlTcpParams.setBorder(BorderFactory.createTitledBorder("Параметры TCP/IP"));
		tfHost = new JTextField(20);
		tfHost.getDocument().addDocumentListener(editCheck);
		lblHostError = new ErrorLabel("Введите сетевой адрес");
		tfTcpPort = new JTextField(8);
		tfTcpPort.getDocument().addDocumentListener(editCheck);
		lblPortError = new ErrorLabel("Введите число от 1 до 65535");
		pnlTcpParams.add(lblHostError, "skip 1, align left, hidemode 3, wrap");
		pnlTcpParams.add(new JLabel("Адрес:"), "");
		pnlTcpParams.add(tfHost, "wrap");
		pnlTcpParams.add(lblPortError, "skip 1, align left, hidemode 3, wrap");
		pnlTcpParams.add(new JLabel("Порт:"), "");
		pnlTcpParams.add(tfTcpPort, "");
		
		pnlId = new JPanel(new MigLayout("", "", ""));
		tfDevId = new JTextField(5);
		tfDevId.getDocument().addDocumentListener(editCheck);
		lblDevIdError = new ErrorLabel("Введите число от 0 до 255");
		pnlId.add(lblDevIdError, "span, alignx center, hidemode 3, wrap");
		pnlId.add(new JLabel("Номер в сети MODBUS:"), "");
		pnlId.add(tfDevId, "wrap");
		
		add(pnlModbusType, "grow, span");
			// A hidden mode panel is dropped from the layout entirely.
			add(pnlRtuParams, "grow, span, newline, hidemode 3");
			add(pnlTcpParams, "grow, span, newline, hidemode 3");
		add(pnlId, "span, alignx center, newline, hidemode 3");
	}

	public void setListener(ActionListener listener) {
		this.listener = listener;
	}

	/**
	 * Disables only the panel's direct children; all inputs here are direct children.
	 */
	void setPanelEnabled(JPanel pnl, boolean en) {
		for (Component c : pnl.getComponents()) {
			c.setEnabled(en);
		}
		pnl.setEnabled(en);
	}

	/**
	 * Also notifies the listener so the owner can react to the changed state.
	 */
	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);
		
		setPanelEnabled(pnlModbusType, enabled);
		setPanelEnabled(pnlTcpParams, enabled);
		setPanelEnabled(pnlRtuParams, enabled);
		setPanelEnabled(pnlId, enabled);
		
		if (listener != null)
			listener.actionPerformed(null);
	}
	
	/**
	 * Saved type 0 selects RTU, 1 TCP, and any other value RTU over TCP. doClick fires update, so
	 * the panels match the mode before the fields are filled. The defaults are 38400 baud, 2 stop
	 * bits and no parity.
	 */
	public void initControls() {
		inUpdate = true;
		try {
			int t = Main.props.getInt(MODBUS_TYPE, 0);
			if (t == 0) rbModbusRtu.doClick();
			else if (t == 1) rbModbusTcp.doClick();
			else rbMbRtuOverTcp.doClick();
			
			cmbxComPort.setSelectedItem(Main.props.getString(PORT_NAME, ""));
			cmbxSpeed.setSelectedItem(Main.props.getString(PORT_SPEED, "38400"));
			cmbxStopBits.setSelectedItem(Main.props.getString(PORT_STOP, "2"));
			cmbxParity.setSelectedItem(Main.props.getString(PORT_PARITY, PARITY[0]));
			
			tfDevId.setText(Main.props.getString(DEVICE_ID, ""));
			tfHost.setText(Main.props.getString(TCP_HOST, ""));
			tfTcpPort.setText(Main.props.getString(TCP_PORT, ""));
			tfDevId.requestFocusInWindow();
		} finally {
			inUpdate = false;
		}
		
		// Runs after inUpdate is cleared so the error labels match the loaded values; unlike
		// update, it does not notify the listener.
		validData();
	}
	
	/**
	 * Editor text can differ from the selected item while the user is typing, so it is read
	 * directly.
	 */
	String getEditComboText(JComboBox<String> cbx) {
		return ((JTextComponent)cbx.getEditor().getEditorComponent()).getText();
	}
	
	/**
	 * The type is stored as 0, 1 or 2 to match initControls. Port and speed come from the editor
	 * text, and everything is saved as typed, valid or not.
	 */
	public void saveParams() {
		int t = 0;
		if (rbModbusTcp.isSelected()) 
			t = 1;
		else if (rbMbRtuOverTcp.isSelected()) 
			t = 2;
		
		Main.props.saveInt(MODBUS_TYPE, t);
		Main.props.saveString(PORT_NAME, getEditComboText(cmbxComPort));
		Main.props.saveString(PORT_SPEED, getEditComboText(cmbxSpeed));
		Main.props.saveString(PORT_STOP, (String)cmbxStopBits.getSelectedItem());
		Main.props.saveString(PORT_PARITY, (String)cmbxParity.getSelectedItem());
		Main.props.saveString(DEVICE_ID, tfDevId.getText());
		Main.props.saveString(TCP_HOST, tfHost.getText());
		Main.props.saveString(TCP_PORT, tfTcpPort.getText());
	}
	
	/**
	 * Example with range 1..65535: "70000" parses but exceeds max, and "abc" or "" throws; both
	 * give BAD_VALUE and show lbl. A value in range hides lbl.
	 */
	int getInt(String text, int min, int max, JLabel lbl) {
		int t;
		try {
			t = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			t = BAD_VALUE;
		}
		if (t < min || t > max) 
			t = BAD_VALUE;
		lbl.setVisible(t == BAD_VALUE);
		return t;
	}

	boolean dataValid = false;
	/**
	 * Errors are joined with |= rather than returned early, so every error label is updated in one
	 * pass. The device id is checked in every mode.
	 */
	private boolean validData() {
		boolean error = false;
		
		if (pnlRtuParams.isVisible()) {
			portName = getEditComboText(cmbxComPort);
			if (Utils.strEmpty(portName)) {
				lblComPortError.setVisible(true);
				error = true;
			} else {
				lblComPortError.setVisible(false);
			}

			baudRate = getInt(getEditComboText(cmbxSpeed), 300, 115200, lblSpeedError);
			error |= baudRate == BAD_VALUE;
			stopBits = cmbxStopBits.getSelectedIndex() + 1;
			parity = cmbxParity.getSelectedIndex();
		}

		if (pnlTcpParams.isVisible()) {
			hostName = tfHost.getText();
			if (Utils.strEmpty(hostName)) {
				lblHostError.setVisible(true);
				error = true;
			} else {
				lblHostError.setVisible(false);
			}

			tcpPort = getInt(tfTcpPort.getText(), 1, 65535, lblPortError);
			error |= tcpPort == BAD_VALUE ;
		}
		
		deviceId = getInt(tfDevId.getText(), 0, 255, lblDevIdError);
		error |= deviceId == BAD_VALUE;
		
		dataValid = !error;
		return dataValid;
	}

	/**
	 * Runs validation again, which refreshes the parsed fields and labels, instead of returning
	 * the cached dataValid.
	 */
	public boolean isDataValid() {
		return validData();
	}
	
	public boolean isRtu() {
		return rbModbusRtu.isSelected();
	}
	
	public boolean isTcp() {
		return rbModbusTcp.isSelected();
	}
	
	public boolean isRtuOverTcp() {
		return rbMbRtuOverTcp.isSelected();
	}
	
	/**
	 * The getters return what the last validData run stored, so call isDataValid first.
	 */
	public int getDeviceId() {
		return deviceId;
	}
	
	public String getPortName() {
		return portName;
	}
	
	public int getBaudRate() {
		return baudRate;
	}
	
	public int getStopBits() {
		return stopBits;
	}
	
	public int getParity() {
		return parity;
	}
	
	public String getTcpHost() {
		return hostName;
	}
	
	public int getTcpPort() {
		return tcpPort;
	}

}
