package com.fenvilia.services.smartcardrwksnet;

import com.fenvilia.services.CommonProperties;

/**
 * Properties for the KS_NET smart card reader, as the Nice and Kicc ones beside it: capability values are fixed
 * finals, and only the mode, slot and result fields can change. Only the members the KsNet services call.
 */
public class SmartCardRWKsNetProperties extends CommonProperties {
	private final boolean capCardErrorDetection = false;
	private final int capInterfaceMode = 4;
	private final int capIsoEmvMode = 3;
	private final int capSCPresentSensor = 0xE0000000;
	private final int capSCSlots = 0xE0000000;
	private final int capTransmissionProtocol = 3;

	private final int interfaceMode = 4;
	private int isoEmvMode = 2;
	private int scPresentSensor = 0;
	private int scSlot = 0;
	private final boolean transactionInProgress = false;
	private final int transmissionProtocol = 3;

	private byte[] icCardStatus = new byte[0];
	private int icCardDataResultCode = 0;
	private int integrityDataResultCode = 0;
	private byte[] parsedIntegrityData = new byte[0];
	private byte[] parsedIcCardData = new byte[0];

	public boolean isCapCardErrorDetection() {
		return capCardErrorDetection;
	}

	public int getCapInterfaceMode() {
		return capInterfaceMode;
	}

	public int getCapIsoEmvMode() {
		return capIsoEmvMode;
	}

	public int getCapSCPresentSensor() {
		return capSCPresentSensor;
	}

	public int getCapSCSlots() {
		return capSCSlots;
	}

	public int getCapTransmissionProtocol() {
		return capTransmissionProtocol;
	}

	public int getInterfaceMode() {
		return interfaceMode;
	}

	public int getIsoEmvMode() {
		return isoEmvMode;
	}

	public void setIsoEmvMode(int isoEmvMode) {
		this.isoEmvMode = isoEmvMode;
	}

	public int getSCPresentSensor() {
		return scPresentSensor;
	}

	public void setSCPresentSensor(int scPresentSensor) {
		this.scPresentSensor = scPresentSensor;
	}

	public int getSCSlot() {
		return scSlot;
	}

	public void setSCSlot(int scSlot) {
		this.scSlot = scSlot;
	}

	public boolean isTransactionInProgress() {
		return transactionInProgress;
	}

	public int getTransmissionProtocol() {
		return transmissionProtocol;
	}

	public byte[] getIcCardStatus() {
		return icCardStatus;
	}

	public void setIcCardStatus(byte[] icCardStatus) {
		this.icCardStatus = icCardStatus;
	}

	public int getReceivedIcCardDataResultCode() {
		return icCardDataResultCode;
	}

	public void setReceivedIcCardDataResultCode(int receivedIcCardDataResultCode) {
		this.icCardDataResultCode = receivedIcCardDataResultCode;
	}

	public int getReceivedIntegrityDataResultCode() {
		return integrityDataResultCode;
	}

	public void setReceivedIntegrityDataResultCode(int receivedIntegrityDataResultCode) {
		this.integrityDataResultCode = receivedIntegrityDataResultCode;
	}

	public byte[] getParsedIntegrityData() {
		return parsedIntegrityData;
	}

	public void setParsedIntegrityData(byte[] parsedIntegrityData) {
		this.parsedIntegrityData = parsedIntegrityData;
	}

	public byte[] getParsedIcCardData() {
		return parsedIcCardData;
	}

	/** As beside: null zeroes the card data held now instead of replacing it. */
	public void setParsedIcCardData(byte[] parsedIcCardData) {
		if (parsedIcCardData == null) {
			java.util.Arrays.fill(this.parsedIcCardData, (byte) 0);
			return;
		}
		this.parsedIcCardData = parsedIcCardData;
	}
}
