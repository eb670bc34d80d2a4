package com.fenvilia.printer;

import com.fenvilia.services.smartcardrwkicc.SmartCardRWKiccProperties;
import com.fenvilia.services.smartcardrwksnet.SmartCardRWKsNetProperties;
import com.fenvilia.services.smartcardrwnice.SmartCardRWNiceProperties;

/**
 * The SPP-R215 printer as the smart card services see it: the commands of its smart card reader, written from
 * the services' callers (only the members they use). This is the project's own framing, the same shape as the
 * pass-through frame (1F 54 00 L M ...) that the vendor paths send:
 *   1F 53 fn L M data      fn: 01 card status, 02 read (data = the request), 03 power down,
 *                          04 ISO/EMV mode (data = mode), 05 slot (data = '0', '1' or '2'); L M = data length
 * The reader answers 02 80 n d1..dn FF, d1 being the result code (the slot digit for fn 05); the card status
 * answer carries the card bits in d2 (01 5V, 02 3V, 03 1.8V, 08 card inserted), a read answer the card's reply
 * after d1.
 */
public class SPP_R215 {
	private SmartCardRWNiceProperties smartCardRWNice;
	private SmartCardRWKiccProperties smartCardRWKicc;
	private SmartCardRWKsNetProperties smartCardRWKsNet;

	public void addSmartCardRWNice(SmartCardRWNiceProperties properties) {
		smartCardRWNice = properties;
	}

	public void addSmartCardRWKicc(SmartCardRWKiccProperties properties) {
		smartCardRWKicc = properties;
	}

	public void addSmartCardRWKsNet(SmartCardRWKsNetProperties properties) {
		smartCardRWKsNet = properties;
	}

	public byte[] getSCStatusData() {
		return getSCCommand(0x01, new byte[0]);
	}

	public byte[] getSCReadData(byte[] data) {
		return getSCCommand(0x02, data);
	}

	public byte[] getSCPowerDownData() {
		return getSCCommand(0x03, new byte[0]);
	}

	public byte[] getSCIsoEmvModeData(int mode) {
		return getSCCommand(0x04, new byte[] { (byte) mode });
	}

	/** One slot bit (0x80000000, 0x40000000 or 0x20000000) selects slot 0, 1 or 2; any other value gives null. */
	public byte[] getSCSlotsData(int slot) {
		for (int i = 0; i < 3; i++) {
			if (slot == (0x80000000 >>> i)) {
				return getSCCommand(0x05, new byte[] { (byte) ('0' + i) });
			}
		}
		return null;
	}

	private byte[] getSCCommand(int fn, byte[] data) {
		byte[] command = new byte[5 + data.length];
		command[0] = 0x1F;
		command[1] = 0x53;
		command[2] = (byte) fn;
		command[3] = (byte) (data.length & 0xFF);
		command[4] = (byte) ((data.length >> 8) & 0xFF);
		System.arraycopy(data, 0, command, 5, data.length);
		return command;
	}
}
