/*
 * Runs a device flash off the Swing event thread and reports progress and the outcome back to the
 * owning dialog. The constructor sizes the dialog's progress bar and builds a Modbus transport
 * from the dialog's communication settings. doInBackground drives the flash and listens for
 * progress while it runs. Steps travel through publish and process, and done hands the final
 * result to the dialog.
 */
package certa.vics.ide;

import certa.modbus.client.ModbusClientTransport;
import certa.modbus.client.RtuOverTcpTransport;
import certa.modbus.client.RtuTransportJSerialComm;
import certa.modbus.client.TcpTransport;
import certa.vics.Utils;
import certa.vics.tools.Flash;

import java.util.List;

import javax.swing.SwingWorker;

class FlashThread extends SwingWorker<Void, Integer> implements Flash.ProgressListener {
	private final FlashDialog dialog;
	private final Flash program;
	ModbusClientTransport transport;
	int id;
	/**
	 * Stays null on success. Otherwise it holds the error text that done passes to the dialog.
	 */
	private String result = null;

	public FlashThread(FlashDialog dialog, Flash program) throws Exception {
		this.dialog = dialog;
		this.program = program;

		// The bar's maximum comes from the flash program, so initWriteProgress runs before any
		// step can be published.
		dialog.progressBar.setMaximum(program.initWriteProgress());
		dialog.progressBar.setValue(0);

		CommSettingsPanel comm = dialog.pnlComm;
		if (comm.isRtu()) {
			transport = new RtuTransportJSerialComm(comm.getPortName(), comm.getBaudRate(), 8, comm.getParity(), comm.getStopBits(), 1500, 100);
		} else if (comm.isTcp()) {
			transport = new TcpTransport(comm.getTcpHost(), comm.getTcpPort(), null, 0, 10000, 1500, 100, true);
		} else if (comm.isRtuOverTcp()) {
			transport = new RtuOverTcpTransport(comm.getTcpHost(), comm.getTcpPort(), null, 0, 10000, 1500, 100, true);
		} else {
			throw new Exception("Unknown transport");
		}
		id = comm.getDeviceId();
	}

	@Override
	protected Void doInBackground() throws Exception {
		// The listener is attached only for this run and cleared in finally, whether the flash
		// succeeds or throws.
		program.registerProgListener(this);
		try {
			program.flashBinaryData(transport, id, 0xA83);
		} catch(Throwable ex) {
			Utils.ProcessException(ex, false);
			result = FlashDialog.errorMessage(ex);
		} finally {
			program.registerProgListener(null);
		}
		return null;
	}

	@Override
	public void done() {
		dialog.flashDone(result);
	}

	@Override
	protected void process(List<Integer> steps) {
		// Only the newest step in a batch is shown, so steps [3, 4, 5] set the bar to 5.
		Integer step = steps.get(steps.size() - 1);
		dialog.progressBar.setValue(step);
	}

	// ProgressListener implementation:

	@Override
	public void updateStep(int step) {
		publish(step);
	}
}
