// Stand-in for certa.modbus.client.RtuTransportJSerialComm of the controller maker's Modbus client
// library, which can't be had: a replacement written from its callers (ide/FlashThread,
// tools/Flash). Modbus RTU on a serial port, through j2mod and jSerialComm.
package certa.modbus.client;

import com.fazecast.jSerialComm.SerialPort;
import com.ghgande.j2mod.modbus.io.ModbusSerialTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.SerialConnection;
import com.ghgande.j2mod.modbus.util.SerialParameters;

public class RtuTransportJSerialComm extends ModbusClientTransport {
	private final SerialParameters params = new SerialParameters();
	private SerialConnection connection;

	/**
	 * parity is 0/1/2 = none/odd/even, as jSerialComm numbers them; stopBits is 1 or 2, and 2 is
	 * jSerialComm's TWO_STOP_BITS (its own 2 means 1.5).
	 */
	public RtuTransportJSerialComm(String portName, int baudRate, int dataBits, int parity, int stopBits,
			int timeout, int pause) {
		super(timeout, pause);
		params.setPortName(portName);
		params.setBaudRate(baudRate);
		params.setDatabits(dataBits);
		params.setParity(parity);
		params.setStopbits(stopBits == 2 ? SerialPort.TWO_STOP_BITS : SerialPort.ONE_STOP_BIT);
		params.setEncoding("rtu");
	}

	@Override
	protected synchronized ModbusTransaction connect() throws Exception {
		connection = new SerialConnection(params);
		// before open(), which hands it on to j2mod's transport
		connection.setTimeout(timeout);
		connection.open();
		ModbusSerialTransaction t = new ModbusSerialTransaction(connection);
		t.setRetries(0);
		return t;
	}

	@Override
	public synchronized void close() {
		if (connection != null)
			connection.close();
		connection = null;
		closed();
	}
}
