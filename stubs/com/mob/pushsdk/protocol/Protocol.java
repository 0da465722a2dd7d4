// Stand-in for the MobPush SDK's wire protocol helpers: byte 0 is the op code, bytes 1-2 a length.
package com.mob.pushsdk.protocol;

public class Protocol {

	public static int parse(byte opCode) {
		return opCode & 0xFF;
	}

	/** The unsigned big-endian 16-bit number at offset. */
	public static int fromBytes(byte[] bytes, int offset) {
		return ((bytes[offset] & 0xFF) << 8) | (bytes[offset + 1] & 0xFF);
	}
}
