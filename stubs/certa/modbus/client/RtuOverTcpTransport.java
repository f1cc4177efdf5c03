// Stand-in for certa.modbus.client.RtuOverTcpTransport of the controller maker's Modbus client
// library, which can't be had: a replacement written from its callers (ide/FlashThread,
// tools/Flash). RTU frames (with CRC) over a TCP socket, through j2mod.
package certa.modbus.client;

public class RtuOverTcpTransport extends TcpTransport {
	public RtuOverTcpTransport(String host, int port, String localAddress, int localPort, int connectTimeout,
			int timeout, int pause, boolean keepConnection) {
		super(host, port, localAddress, localPort, connectTimeout, timeout, pause, keepConnection);
	}

	@Override
	protected boolean rtuOverTcp() {
		return true;
	}
}
