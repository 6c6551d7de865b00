package com.dalrator.bean;

import java.util.List;

/**
 * A BLE peripheral that a UCON drives, as a remote index describes it in JSON: the name it
 * advertises, the GATT service and characteristic its commands are written to, and its commands.
 * Each command is a list of writes, each a hex string.
 */
public class BLETargetPeripheral {
	private String name;
	private String service_uuid;
	private String char_uuid;
	private List<Command> commands;

	public String getName() {
		return name;
	}

	public String getService_uuid() {
		return service_uuid;
	}

	public String getChar_uuid() {
		return char_uuid;
	}

	public List<Command> getCommands() {
		return commands;
	}

	public static class Command {
		private List<SCommand> s_commands;

		public List<SCommand> getS_commands() {
			return s_commands;
		}
	}

	public static class SCommand {
		private String command;

		public String getCommand() {
			return command;
		}
	}
}
