package com.fenvilia.services.smartcardrwksnet;

import com.fenvilia.printer.SPP_R215;
import com.fenvilia.services.CommonService;
import com.fenvilia.services.PrintJob;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposConst;
import jpos.JposException;

/**
 * Base JavaPOS service for the KS_NET smart card reader, written from the KsNet services the way the Nice and
 * Kicc bases beside it are: claim binds the reader task to this service's response queue, health checks and
 * reads go as jobs through inputQueue, and each reply is taken from responseQueue.
 */
public abstract class SmartCardRWKsNetBaseService extends CommonService {
	private final LinkedBlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<byte[]>();

	@Override
	public void claim(String deviceAddress, int timeout) throws JposException {
		address = deviceAddress;
		deviceBus = "Bluetooth";
		claim();
	}

	@Override
	public void claim(String ip, int port, int timeout) throws JposException {
		address = ip + ":" + port;
		deviceBus = "Network";
		claim();
	}

	@Override
	public void claim(int timeout) throws JposException {
		deviceBus = "USB";
		claim();
	}

	private void claim() throws JposException {
		if (getClaimed()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This device is already claimed");
		}
		if (!deviceBus.equals(getDeviceBus()) || (!deviceBus.equals("USB") && !address.equals(getAddress())) || getThreadPoolExecutor() == null) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This device cannot be claimed for exclusive access.");
		}
		readerRunnable.setSmartCardRWKsNetService(this, responseQueue);
		if (!validateDevice()) {
			readerRunnable.setSmartCardRWService(null, null);
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "This device cannot be claimed for exclusive access.");
		}
		getProperties().setClaimed(true);
		getProperties().setPowerState(JposConst.JPOS_PS_ONLINE);
	}

	@Override
	public void checkHealth(int level) throws JposException {
		if (!getDeviceEnabled()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
		}
		if (level != JposConst.JPOS_CH_INTERNAL) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified health check level is not supported by the UnifiedPOS Service.");
		}
		try {
			inputQueue.put(new PrintJob(-1, getPrinter().getSCStatusData()));
			byte[] response = responseQueue.take();
			if (response[3] != 0) {
				throw new JposException(JposConst.JPOS_E_ILLEGAL, getResponseString(response[3] & 0xFF));
			}
			getProperties().setCheckHealthText(getCardStatusString(response[4]));
		} catch (InterruptedException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	@Override
	public void directIO(int command, int[] data, Object object) throws JposException {
		if (command != 0x00) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Command is invalid");
		}
		try {
			inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData((byte[]) object)));
		} catch (InterruptedException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	@Override
	public void release() throws JposException {
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The application does not have exclusive access to the device.");
		}
		setDeviceEnabled(false);
		getProperties().setClaimed(false);
		getProperties().setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
	}

	@Override
	protected boolean validateDevice() {
		if (!(getPrinter() instanceof SPP_R215)) {
			return false;
		}
		((SPP_R215) getPrinter()).addSmartCardRWKsNet((SmartCardRWKsNetProperties) getProperties());
		return true;
	}

	@Override
	protected SmartCardRWKsNetProperties createProperties() {
		return new SmartCardRWKsNetProperties();
	}

	protected BlockingQueue<byte[]> getResponseQueue() {
		return responseQueue;
	}

	private String getCardStatusString(int status) {
		StringBuffer sb = new StringBuffer();
		if ((status & 0x01) == 0x01) {
			sb.append("Power supply = 5V\n");
		} else if ((status & 0x02) == 0x02) {
			sb.append("Power supply = 3V\n");
		}
		sb.append((status & 0x08) == 0x08 ? "Card inserted" : "Card not inserted");
		return sb.toString();
	}

	/** Expects the unsigned code; unlisted codes give "Unknown status". */
	protected String getResponseString(int responseCode) {
		switch (responseCode) {
			case 0x00: return "Command successful.";
			case 0x01: return "Wrong command length.";
			case 0x02: return "The reader detects an excessive current. The card is powered off.";
			case 0x03: return "The reader detects a defective voltage. The card is powered off.";
			case 0x07: case 0x08: case 0x09: case 0x0A: case 0x15: return "The byte displayed is invalid.";
			case 0xA2: return "The card is short-circuiting. The card is powered off";
			case 0xA3: return "The ATR is too long (the number of bytes is greater than 33).";
			case 0xB0: return "The reader is in EMV mode and the T=1 message sent by the card is too long. The buffer is limited to 254 bytes under the T=1 protocol.";
			case 0xBB: return "The reader has encountered a protocol error in the EMV mode (for example, erroneous first byte of the ATR, bad checksum (TCK) character, parity error, timeout during reception of the ATR, ATR is not EMVcompliant).";
			case 0xBD: return "Card protocol error during a T=1 exchange.";
			case 0xBE: return "The APDU command length is wrong.";
			case 0xF7: return "The checksum byte (TCK) of the ATR is invalid (reader in PC/SC - ISO mode).";
			case 0xF8: return "The first byte (TS) of the ATR is invalid (reader in PC/SC - ISO mode).";
			case 0xFD: return "Parity error during a microprocessor exchange.";
			case 0xFE: return "The card is not present or it is mute.";
			default: return "Unknown status";
		}
	}
}
