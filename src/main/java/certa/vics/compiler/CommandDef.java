package certa.vics.compiler;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * One command of the controller's virtual machine. The opcode is the command's position in
 * Device.CommandList, counted per device as the list is built.
 */
public class CommandDef {
	private static final Map<Device, Integer> nextCodes = new WeakHashMap<Device, Integer>();

	public final String Name;
	public final ArgumentDef[] Args;
	public final int Code;

	public CommandDef(String name, Device dev, ArgumentDef[] args) {
		Name = name;
		Args = args != null ? args : new ArgumentDef[0];
		synchronized (nextCodes) {
			Integer n = nextCodes.get(dev);
			Code = n != null ? n : 0;
			nextCodes.put(dev, Code + 1);
		}
	}
}
