// Stand-in for certa.modbus.client.TcpTransport of the controller maker's Modbus client library,
// which can't be had: a replacement written from its callers (ide/FlashThread, tools/Flash).
// Modbus TCP through j2mod.
package certa.modbus.client;

import com.ghgande.j2mod.modbus.io.ModbusTCPTransaction;
import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.net.TCPMasterConnection;

import java.net.InetAddress;

public class TcpTransport extends ModbusClientTransport {
	protected final String host;
	protected final int port;
	protected final int connectTimeout;
	private TCPMasterConnection connection;

	/**
	 * localAddress and localPort (null and 0 from FlashThread: any) are not used, since j2mod
	 * binds the socket itself; keepConnection is what this transport always does: one connection
	 * for all requests until close().
	 */
	public TcpTransport(String host, int port, String localAddress, int localPort, int connectTimeout,
			int timeout, int pause, boolean keepConnection) {
		super(timeout, pause);
		this.host = host;
		this.port = port;
		this.connectTimeout = connectTimeout;
	}

	protected boolean rtuOverTcp() {
		return false;
	}

	@Override
	protected synchronized ModbusTransaction connect() throws Exception {
		connection = new TCPMasterConnection(InetAddress.getByName(host));
		connection.setPort(port);
		connection.setTimeout(connectTimeout);
		connection.connect(rtuOverTcp());
		connection.setTimeout(timeout);
		ModbusTCPTransaction t = new ModbusTCPTransaction(connection);
		t.setRetries(1); // one try (j2mod takes 0 for its default, 5)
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
