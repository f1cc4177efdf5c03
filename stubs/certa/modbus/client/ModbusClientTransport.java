// Stand-in for certa.modbus.client.ModbusClientTransport of the controller maker's Modbus client
// library, which can't be had: a replacement written from its callers (ide/FlashThread,
// tools/Flash). The Modbus work is handed on to j2mod.
package certa.modbus.client;

import com.ghgande.j2mod.modbus.io.ModbusTransaction;
import com.ghgande.j2mod.modbus.msg.WriteMultipleRegistersRequest;
import com.ghgande.j2mod.modbus.procimg.Register;
import com.ghgande.j2mod.modbus.procimg.SimpleRegister;

/**
 * Common type of the three transports. The connection is opened on the first request, not in the
 * constructor (the constructors run on the event thread), and is released by close().
 */
public abstract class ModbusClientTransport {
	protected final int timeout;
	protected final int pause;
	private ModbusTransaction transaction;

	protected ModbusClientTransport(int timeout, int pause) {
		this.timeout = timeout;
		this.pause = pause;
	}

	/** Opens the connection and returns the transaction that sends requests over it. */
	protected abstract ModbusTransaction connect() throws Exception;

	public abstract void close();

	/**
	 * Writes values (16 bits each) to the holding registers of slave id starting at ref, with
	 * function 16. A slave's exception reply or a timeout is thrown.
	 */
	public synchronized void writeMultipleRegisters(int id, int ref, int[] values) throws Exception {
		if (transaction == null)
			transaction = connect();
		else if (pause > 0)
			Thread.sleep(pause);
		Register[] regs = new Register[values.length];
		for (int i = 0; i < values.length; i++)
			regs[i] = new SimpleRegister(values[i]);
		WriteMultipleRegistersRequest req = new WriteMultipleRegistersRequest(ref, regs);
		req.setUnitID(id);
		transaction.setRequest(req);
		transaction.execute();
	}

	/** Forgets the transaction, so that a request after close() connects again. */
	protected void closed() {
		transaction = null;
	}
}
