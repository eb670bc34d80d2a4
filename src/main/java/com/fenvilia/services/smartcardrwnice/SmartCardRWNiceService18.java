/*
 * Adapts a smart card reader/writer to the JavaPOS SmartCardRW service interface. Standard
 * property getters read a SmartCardRWNiceProperties object, while commands are queued as PrintJob
 * byte arrays on inputQueue and answered through the response queue from the base service. The
 * vendor-specific int methods all go through SendRecv. It frames a command with a control header,
 * STX, command byte, two-byte length and XOR check byte, then runs a byte state machine over
 * incoming chunks until a full frame, an ACK, a NAK or the timeout ends it. SendRecv leaves the
 * payload length in m_nRxSize, which each caller zeroes first and then reads to copy the payload
 * into its output array.
 */
package com.fenvilia.services.smartcardrwnice;

import static jpos.JposConst.JPOS_E_ILLEGAL;

import com.fenvilia.services.PrintJob;

import java.util.concurrent.TimeUnit;

import jpos.JposException;
import jpos.SmartCardRWNiceConst;

public class SmartCardRWNiceService18 extends SmartCardRWNiceBaseService implements jpos.services.SmartCardRWNiceService18 {
	private static final String TAG = SmartCardRWNiceService18.class.getSimpleName();
	/**
	 * Payload byte count of the last frame SendRecv decoded. Callers reset it to 0 before each
	 * call and afterwards use it as the copy length; for example, 9 received bytes with a result
	 * byte up front put 8 bytes into pbOut.
	 */
	private int m_nRxSize = 0;

	/*
	 * Primitive
	 */
	@Override
	public boolean getCapCardErrorDetection() throws JposException {
		// This getter and the plain getters and setters like it delegate straight to the
		// SmartCardRWNiceProperties instance from getProperties. Whatever the rest of the service
		// stored there is returned without contacting the device.
		return ((SmartCardRWNiceProperties) getProperties()).isCapCardErrorDetection();
	}

	@Override
	public int getCapInterfaceMode() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getCapInterfaceMode();
	}

	@Override
	public int getCapIsoEmvMode() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getCapIsoEmvMode();
	}

	@Override
	public int getCapPowerReporting() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getCapPowerReporting();
	}

	@Override
	public int getCapSCPresentSensor() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getCapSCPresentSensor();
	}

	@Override
	public int getCapSCSlots() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getCapSCSlots();
	}

	@Override
	public boolean getCapStatisticsReporting() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).isCapStatisticsReporting();
	}

	@Override
	public int getCapTransmissionProtocol() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getCapTransmissionProtocol();
	}

	@Override
	public boolean getCapUpdateStatistics() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).isCapUpdateStatistics();
	}

	@Override
	public int getDataCount() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getDataCount();
	}

	@Override
	public boolean getDataEventEnabled() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).isDataEventEnabled();
	}

	@Override
	public void setDataEventEnabled(boolean DataEventEnabled) throws JposException {
		((SmartCardRWNiceProperties) getProperties()).setDataEventEnabled(DataEventEnabled);
	}

	@Override
	public int getInterfaceMode() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getInterfaceMode();
	}

	@Override
	public void setInterfaceMode(int InterfaceMode) throws JposException {
		// InterfaceMode is read-only here: every write fails with JPOS_E_ILLEGAL and leaves the
		// stored mode unchanged.
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getIsoEmvMode() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getIsoEmvMode();
	}

	@Override
	public void setIsoEmvMode(int IsoEmvMode) throws JposException {
		// The mode is stored only after the device confirms it, so a rejected or interrupted
		// request leaves getIsoEmvMode returning the previous value.
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		try {
			// take() below has no time limit, so this call blocks until some chunk reaches the
			// response queue, and the first chunk to arrive is treated as the answer to this job.
			inputQueue.put(new PrintJob(-1, getPrinter().getSCIsoEmvModeData(IsoEmvMode)));
			byte[] bResponse = getResponseQueue().take();
			// Byte 3 of the reply is the result code. 0x00 accepts the mode; any other value is
			// made unsigned, so (byte) 0x91 becomes 145, and is turned into a message by
			// getResponseString.
			if (bResponse[3] == 0x00) {
				((SmartCardRWNiceProperties) getProperties()).setIsoEmvMode(IsoEmvMode);
			} else
				throw new JposException(JPOS_E_ILLEGAL, getResponseString(bResponse[3] & 0xFF));
		} catch (InterruptedException e) {
			// An interruption while queueing or waiting is rethrown as a JposException carrying
			// the interrupt's message.
			throw new JposException(JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	@Override
	public int getOutputID() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getOutputID();
	}

	@Override
	public int getPowerNotify() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getPowerNotify();
	}

	@Override
	public void setPowerNotify(int PowerNotify) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getPowerState() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getPowerState();
	}

	@Override
	public int getSCPresentSensor() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getSCPresentSensor();
	}

	@Override
	public int getSCSlot() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getSCSlot();
	}

	@Override
	public void setSCSlot(int SCSlot) throws JposException {
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		// getSCSlotsData returns null for slot values it cannot encode, and that is reported
		// before anything is sent.
		byte[] data = getPrinter().getSCSlotsData(SCSlot);
		if (data == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		try {
			inputQueue.put(new PrintJob(-1, data));
			byte[] response = getResponseQueue().take();
			// The reply must carry 1 in byte 2, and for each of the three top bits set in SCSlot,
			// byte 3 must be the matching ASCII digit: 0x80000000 needs '0', 0x40000000 needs '1'
			// and 0x20000000 needs '2'. For example, SCSlot 0x40000000 with byte 3 equal to 0x31
			// passes. Only after these checks are SCSlot and SCPresentSensor both set to the same
			// value.
			if (response[2] != 1 ||
					(((SCSlot & 0x80000000) == 0x80000000) && response[3] != 0x30) ||
					(((SCSlot & 0x40000000) == 0x40000000) && response[3] != 0x31) ||
					(((SCSlot & 0x20000000) == 0x20000000) && response[3] != 0x32))
				throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");
		} catch (InterruptedException e) {
			throw new JposException(JPOS_E_ILLEGAL, e.getMessage());
		}

		((SmartCardRWNiceProperties) getProperties()).setSCSlot(SCSlot);
		((SmartCardRWNiceProperties) getProperties()).setSCPresentSensor(SCSlot);
	}

	@Override
	public boolean getTransactionInProgress() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).isTransactionInProgress();
	}

	@Override
	public int getTransmissionProtocol() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getTransmissionProtocol();
	}

	/*
	 * Methods
	 */
	@Override
	public void beginInsertion(int Timeout) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void beginRemoval(int Timeout) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void clearInput() throws JposException {
		// Only buffered reader responses are discarded and nothing is sent to the device; SendRecv
		// also clears this queue before each command.
		getResponseQueue().clear();
	}

	@Override
	public void clearOutput() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void endInsertion() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void endRemoval() throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void readData(int Action, int[] Count, String[] Data) throws JposException {
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		// Checks run in this order: enabled device, non-empty Count, non-empty Data, then Action
		// equal to SC_READ_DATA. The first failing check decides the message.
		if (Count == null || Count.length == 0)
			throw new JposException(JPOS_E_ILLEGAL, "The count value is not valid for the smart card present in the SCR/W.");
		if (Data == null || Data.length == 0)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");
		if (Action != SmartCardRWNiceConst.SC_READ_DATA)
			throw new JposException(JPOS_E_ILLEGAL, "The action is not valid for the type of smart card present in the SCR/W.");

		try {
			// The request payload is Data[0] encoded in the platform default charset, wrapped for
			// the device by getSCReadData.
			inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData(Data[0].getBytes())));
			byte[] response = getResponseQueue().take();
			// A reply is accepted only if it starts with 0x02 followed by 0x80 and ends with 0xFF.
			if (response[0] != 0x02 ||
					response[1] != (byte) 0x80 ||
					response[response.length - 1] != (byte) 0xFF)
				throw new JposException(JPOS_E_ILLEGAL, "The response of SCR/W is invalid");

			if (response[3] == 0x00) {
				// Byte 2 counts the result byte plus the data, so the data length is that count
				// minus one. For byte 2 equal to 0x0B, Count[0] becomes 10 and Data[0] is decoded
				// from bytes 4 through 13.
				Count[0] = (response[2] & 0xFF) - 1;
				Data[0] = new String(response, 4, Count[0]);
			} else {
				throw new JposException(JPOS_E_ILLEGAL, getResponseString(response[3] & 0xFF));
			}
		} catch (InterruptedException e) {
			throw new JposException(JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	@Override
	public void resetStatistics(String Statistics) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void retrieveStatistics(String[] Statistics) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void updateStatistics(String Statistics) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void writeData(int Action, int Count, String Data) throws JposException {
		throw new JposException(JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	/*
	 * ServiceSpecific
	 */
	@Override
	public void readData(int Action, int[] Count, Object Data) throws JposException {
		// Unlike the String overload, this one checks only that Data is a byte array and does not
		// test whether the device is enabled.
		if (!(Data instanceof byte[]))
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] data = (byte[]) Data;
		try {
			// The single reply is taken off the queue and dropped, so no data or status from it
			// reaches the caller.
			inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData(data)));
			getResponseQueue().take();
		} catch (InterruptedException e) {
			throw new JposException(JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	@Override
	public byte[] getParsedIcCardData() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getParsedIcCardData();
	}

	@Override
	public void setParsedIcCardData(byte[] ParsedIcCardData) throws JposException {
		((SmartCardRWNiceProperties) getProperties()).setParsedIcCardData(ParsedIcCardData);
	}

	@Override
	public byte[] getParsedIntegrityData() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getParsedIntegrityData();
	}

	@Override
	public void setParsedIntegrityData(byte[] ParsedIntegrityData) throws JposException {
		((SmartCardRWNiceProperties) getProperties()).setParsedIntegrityData(ParsedIntegrityData);
	}

	@Override
	public int getReceivedIcCardDataResultCode() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getReceivedIcCardDataResultCode();
	}

	@Override
	public void setReceivedIcCardDataResultCode(int ReceivedIcCardDataResultCode) throws JposException {
		((SmartCardRWNiceProperties) getProperties()).setReceivedIcCardDataResultCode(ReceivedIcCardDataResultCode);
	}

	@Override
	public int getReceivedIntegrityDataResultCode() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getReceivedIntegrityDataResultCode();
	}

	@Override
	public void setReceivedIntegrityDataResultCode(int ReceivedIntegrityDataResultCode) throws JposException {
		((SmartCardRWNiceProperties) getProperties()).setReceivedIntegrityDataResultCode(ReceivedIntegrityDataResultCode);
	}

	@Override
	public byte[] getIcCardStatus() throws JposException {
		return ((SmartCardRWNiceProperties) getProperties()).getIcCardStatus();
	}

	@Override
	public void setIcCardStatus(byte[] IcCardStatus) throws JposException {
		((SmartCardRWNiceProperties) getProperties()).setIcCardStatus(IcCardStatus);
	}

	@Override
	public int getSystemInformation(byte[] pbInfo) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		byte[] pbRxMsg = new byte[128];
		m_nRxSize = 0;
		// Command 0x31 is sent with no payload and a 3000 ms limit. Unlike most methods below, the
		// whole payload, result byte included, is copied, so pbInfo must hold m_nRxSize bytes, at
		// most 128.
		nRet = SendRecv((byte) 0x31, null, 0, pbRxMsg, true, 3000);
		if (nRet == 0) {
			System.arraycopy(pbRxMsg, 0, pbInfo, 0, m_nRxSize);
		}

		return nRet;
	}

	@Override
	public int reset(int bCmd) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		// Values outside 0x00 to 0x09 return BXL_INVALID_PARAMETER as a code, not an exception,
		// and nothing is sent.
		if (bCmd < 0x00 || bCmd > 0x09) {
			return SmartCardRWNiceConst.BXL_INVALID_PARAMETER;
		}
		byte[] pbTxData = new byte[2];
		pbTxData[0] = (byte) bCmd;
		// Only the first byte of the two-byte buffer is sent (nSize 1). With bIsWaitAck false and
		// no receive buffer, the reader's ACK byte alone completes the exchange.
		nRet = SendRecv((byte) 0x32, pbTxData, 1, null, false, 3000);

		return nRet;
	}

	@Override
	public int DIKDownload(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbRxMsg = new byte[128];
		m_nRxSize = 0;
		// The input goes out unchanged as the payload. When transport succeeds, the first payload
		// byte becomes the return code.
		nRet = SendRecv((byte) 0x3D, pbInput, pbInput.length, pbRxMsg, true, 3000);
		if (nRet == 0) {
			// Java bytes are signed, so a result byte of 0xF3 reads as -13 and is corrected to 256
			// - 13 = 243, while codes 0 to 127 pass through. The same correction recurs in the
			// methods below.
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				// The result byte is skipped, so pbOut receives m_nRxSize - 1 bytes and must be at
				// least that long; 17 received bytes put 16 into pbOut.
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int createMessageSessionKey(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		// Two extra bytes hold the sub-command prefix ahead of the caller's input.
		byte[] pbTxMsg = new byte[pbInput.length + 2];
		byte[] pbRxMsg = new byte[128];
		m_nRxSize = 0;

		// sub-command "F1" : create session key
		pbTxMsg[0] = (byte) 0x46;
		pbTxMsg[1] = (byte) 0x31;
		// input data
		int i, j;
		// After the loop, j equals pbInput.length + 2, exactly the payload length passed to
		// SendRecv.
		for (i = 0, j = 2; i < pbInput.length; i++, j++)
			pbTxMsg[j] = pbInput[i];

		nRet = SendRecv((byte) 0xA0, pbTxMsg, j, pbRxMsg, true, 3000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				// Replies to the prefixed sub-commands are copied from offset 3, so m_nRxSize - 3
				// bytes reach pbOut; a 20-byte payload yields 17 output bytes.
				System.arraycopy(pbRxMsg, 3, pbOut, 0, m_nRxSize - 3);
			}
		}

		return nRet;
	}

	@Override
	public int initializeCertification(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbTxMsg = new byte[pbInput.length + 2];
		byte[] pbRxMsg = new byte[128];
		m_nRxSize = 0;

		// sub-command "F2" : initialize certification
		pbTxMsg[0] = (byte) 0x46;
		pbTxMsg[1] = (byte) 0x32;
		// input data
		int i, j;
		for (i = 0, j = 2; i < pbInput.length; i++, j++)
			pbTxMsg[j] = pbInput[i];

		// The framing matches createMessageSessionKey; only the second prefix byte differs.
		nRet = SendRecv((byte) 0xA0, pbTxMsg, j, pbRxMsg, true, 3000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 3, pbOut, 0, m_nRxSize - 3);
			}
		}

		return nRet;
	}

	@Override
	public int completeCertification(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbTxMsg = new byte[pbInput.length + 2];
		byte[] pbRxMsg = new byte[128];
		m_nRxSize = 0;

		// sub-command "F3" : complete certification
		pbTxMsg[0] = (byte) 0x46;
		pbTxMsg[1] = (byte) 0x33;
		// input data
		int i, j;
		for (i = 0, j = 2; i < pbInput.length; i++, j++)
			pbTxMsg[j] = pbInput[i];

		// The framing again matches createMessageSessionKey, with its own second prefix byte and
		// the same offset-3 copy.
		nRet = SendRecv((byte) 0xA0, pbTxMsg, j, pbRxMsg, true, 3000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 3, pbOut, 0, m_nRxSize - 3);
			}
		}

		return nRet;
	}

	@Override
	public int getLibraryVersion(byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		// The version is a constant of SmartCardRWNiceConst in default-charset bytes; no command
		// is sent, and pbOut must be at least that long.
		byte[] payload = SmartCardRWNiceConst.SC_NICE_LIBRARY_VERSION.getBytes();
		System.arraycopy(payload, 0, pbOut, 0, payload.length);
		return nRet;
	}

	@Override
	public int checkIntegrity(byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbRxMsg = new byte[32];
		m_nRxSize = 0;

		// There is no payload, and the 32-byte buffer caps the reply payload. A longer one ends in
		// BXL_RECVRESPONSE_ERROR from SendRecv.
		nRet = SendRecv((byte) 0xA1, null, 0, pbRxMsg, true, 3000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int safeCardKeySync(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbRxMsg = new byte[128];
		m_nRxSize = 0;

		// The input is sent unchanged and the reply is handled like DIKDownload's: result byte as
		// return code, remainder into pbOut.
		nRet = SendRecv((byte) 0x6A, pbInput, pbInput.length, pbRxMsg, true, 3000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int safeCardKeyDownload(byte[] pbInput) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbRxMsg = new byte[32];
		m_nRxSize = 0;

		// Only the result byte is used; any further payload bytes stay in the local buffer.
		nRet = SendRecv((byte) 0x6B, pbInput, pbInput.length, pbRxMsg, true, 3000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
		}

		return nRet;
	}

	@Override
	public int creditTransaction(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		// The first two input bytes are ASCII digits giving a wait in seconds, and three seconds
		// are added, so '3','0' gives 30 * 1000 + 3000 = 33000 ms. Non-digit bytes make
		// Integer.parseInt throw NumberFormatException, and input shorter than two bytes fails
		// with an index exception, both before anything is sent.
		int timeout = Integer.parseInt(String.format("%c%c", pbInput[0], pbInput[1]));
		timeout = timeout * 1000 + 3000;

		// A 1024-byte buffer bounds the reply payload; anything longer ends in
		// BXL_RECVRESPONSE_ERROR.
		byte[] pbRxMsg = new byte[1024];
		m_nRxSize = 0;

		nRet = SendRecv((byte) 0x6C, pbInput, pbInput.length, pbRxMsg, true, timeout);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int completeTransaction(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbRxMsg = new byte[1024];
		m_nRxSize = 0;

		// A fixed 5000 ms limit is used instead of one read from the input.
		nRet = SendRecv((byte) 0x6D, pbInput, pbInput.length, pbRxMsg, true, 5000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int fallBackTransaction(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		// The wait is derived from the first two input bytes, as in creditTransaction.
		int timeout = Integer.parseInt(String.format("%c%c", pbInput[0], pbInput[1]));
		timeout = timeout * 1000 + 3000;

		byte[] pbRxMsg = new byte[1024];
		m_nRxSize = 0;

		nRet = SendRecv((byte) 0x6E, pbInput, pbInput.length, pbRxMsg, true, timeout);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int giftCardTransaction(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		int timeout = Integer.parseInt(String.format("%c%c", pbInput[0], pbInput[1]));
		timeout = timeout * 1000 + 3000;

		// The methods for commands 0xBD, 0xBE and 0xBF use a 512-byte buffer, so a longer reply
		// payload ends in BXL_RECVRESPONSE_ERROR.
		byte[] pbRxMsg = new byte[1024 / 2];
		m_nRxSize = 0;

		nRet = SendRecv((byte) 0xBD, pbInput, pbInput.length, pbRxMsg, true, timeout);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int pointFallBackTransaction(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		int timeout = Integer.parseInt(String.format("%c%c", pbInput[0], pbInput[1]));
		timeout = timeout * 1000 + 3000;

		byte[] pbRxMsg = new byte[1024 / 2];
		m_nRxSize = 0;

		nRet = SendRecv((byte) 0xBE, pbInput, pbInput.length, pbRxMsg, true, timeout);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int creditNPointTransaction(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		int timeout = Integer.parseInt(String.format("%c%c", pbInput[0], pbInput[1]));
		timeout = timeout * 1000 + 3000;

		byte[] pbRxMsg = new byte[1024 / 2];
		m_nRxSize = 0;

		nRet = SendRecv((byte) 0xBF, pbInput, pbInput.length, pbRxMsg, true, timeout);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int readCashICDefaultInformation(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		// The two digit bytes that set the timeout are still sent, after the two-byte prefix, as
		// part of the payload.
		int timeout = Integer.parseInt(String.format("%c%c", pbInput[0], pbInput[1]));
		timeout = timeout * 1000 + 3000;

		byte[] pbTxMsg = new byte[pbInput.length + 2];
		byte[] pbRxMsg = new byte[512];
		m_nRxSize = 0;

		// sub-command "F1" : 현금IC 기본정보
		pbTxMsg[0] = (byte) 0x46;
		pbTxMsg[1] = (byte) 0x31;
		// input data
		int i, j;
		for (i = 0, j = 2; i < pbInput.length; i++, j++)
			pbTxMsg[j] = pbInput[i];

		// Each of the three cash IC methods sends command 0x80 with its own prefix, and each
		// copies the reply from offset 3.
		nRet = SendRecv((byte) 0x80, pbTxMsg, j, pbRxMsg, true, timeout);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 3, pbOut, 0, m_nRxSize - 3);
			}
		}

		return nRet;
	}

	@Override
	public int cashICPinVerify(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbTxMsg = new byte[pbInput.length + 2];
		byte[] pbRxMsg = new byte[32];
		m_nRxSize = 0;

		// sub-command "F2" : cash IC PIN verification
		pbTxMsg[0] = (byte) 0x46;
		pbTxMsg[1] = (byte) 0x32;
		// input data
		int i, j;
		for (i = 0, j = 2; i < pbInput.length; i++, j++)
			pbTxMsg[j] = pbInput[i];

		// Unlike readCashICDefaultInformation, the limit is a fixed 5000 ms, and the 32-byte
		// buffer caps the reply payload.
		nRet = SendRecv((byte) 0x80, pbTxMsg, j, pbRxMsg, true, 5000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 3, pbOut, 0, m_nRxSize - 3);
			}
		}

		return nRet;
	}

	@Override
	public int cashICEncryptionInformation(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbTxMsg = new byte[pbInput.length + 2];
		byte[] pbRxMsg = new byte[256];
		m_nRxSize = 0;

		// sub-command "F3" : cash IC encryption information
		pbTxMsg[0] = (byte) 0x46;
		pbTxMsg[1] = (byte) 0x33;
		// input data
		int i, j;
		for (i = 0, j = 2; i < pbInput.length; i++, j++)
			pbTxMsg[j] = pbInput[i];

		// The 256-byte buffer sets the largest reply payload accepted for this sub-command.
		nRet = SendRecv((byte) 0x80, pbTxMsg, j, pbRxMsg, true, 5000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 3, pbOut, 0, m_nRxSize - 3);
			}
		}

		return nRet;
	}

	@Override
	public int powerControlForIFM(boolean bPowerOn, byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		// pbOut is required only when powering on, because only that branch receives a payload.
		if (pbInput == null || (bPowerOn == true && pbOut == null))
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbRxMsg = new byte[128];
		m_nRxSize = 0;

		if (bPowerOn == true) {
			nRet = SendRecv((byte) 0xC0, pbInput, pbInput.length, pbRxMsg, true, 3000);
			if (nRet == 0) {
				if (pbRxMsg[0] < 0)
					nRet = 256 + pbRxMsg[0];
				else
					nRet = pbRxMsg[0];
				if (nRet == 0) {
					System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
				}
			}
		} else {
			// Powering off sends command 0xC1 and waits only for the ACK, so pbRxMsg is not used
			// on this path.
			nRet = SendRecv((byte) 0xC1, pbInput, pbInput.length, null, false, 3000);
		}

		return nRet;
	}

	@Override
	public int buzzerOutput(byte[] pbInput) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		// With bIsWaitAck false, a single 0x06 from the reader finishes SendRecv with 0, and a
		// 0x15 gives BXL_INVALID_PARAMETER.
		nRet = SendRecv((byte) 0xC2, pbInput, pbInput.length, null, false, 3000);
		return nRet;
	}

	@Override
	public int ledOutput(byte[] pbInput) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		// The exchange is ACK-only, as in buzzerOutput, but uses command 0xC3.
		nRet = SendRecv((byte) 0xC3, pbInput, pbInput.length, null, false, 3000);
		return nRet;
	}

	@Override
	public int checkMSRTrackType(byte[] pbInput, byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null || pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		// The wait comes from the first two input bytes, as in creditTransaction.
		int timeout = Integer.parseInt(String.format("%c%c", pbInput[0], pbInput[1]));
		timeout = timeout * 1000 + 3000;

		byte[] pbRxMsg = new byte[32];
		m_nRxSize = 0;

		nRet = SendRecv((byte) 0xC5, pbInput, pbInput.length, pbRxMsg, true, timeout);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int checkCardReadingEvent(byte[] pbOut) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbOut == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbRxMsg = new byte[32];
		m_nRxSize = 0;

		// There is no payload; the result byte becomes the return code and the rest goes to pbOut.
		nRet = SendRecv((byte) 0xC4, null, 0, pbRxMsg, true, 3000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
			if (nRet == 0) {
				System.arraycopy(pbRxMsg, 1, pbOut, 0, m_nRxSize - 1);
			}
		}

		return nRet;
	}

	@Override
	public int clearSerialBuffer(byte[] pbInput) throws JposException {
		int nRet = 0;
		if (!getDeviceEnabled())
			throw new JposException(JPOS_E_ILLEGAL, "The device is not enabled.");

		if (pbInput == null)
			throw new JposException(JPOS_E_ILLEGAL, "Invalid parameter");

		byte[] pbRxMsg = new byte[32];
		m_nRxSize = 0;

		// Only the reply's result byte is returned; nothing is copied out.
		nRet = SendRecv((byte) 0xDD, pbInput, pbInput.length, pbRxMsg, true, 3000);
		if (nRet == 0) {
			if (pbRxMsg[0] < 0)
				nRet = 256 + pbRxMsg[0];
			else
				nRet = pbRxMsg[0];
		}

		return nRet;
	}

	/**
	 * Receive states for SendRecv. INI waits for STX, ACK or NAK; CID skips the command byte; LEN
	 * reads two length bytes; DAT collects the payload; LRC takes the trailing check byte; NAK and
	 * END stop decoding.
	 */
	public enum NICE_STEP {
		STEP_INI,    // 0
		STEP_NAK,    // 1
		STEP_CID,    // 2
		STEP_LEN,    // 3
		STEP_DAT,    // 4
		STEP_LRC,    // 5
		STEP_END     // 6
	}

	/**
	 * Builds one command frame, queues it and decodes the reply into pbRxMsg, with its length in
	 * m_nRxSize. It returns 0 on success, BXL_RECVRESPONSE_ERROR for a mismatched, oversized or
	 * late reply, BXL_INVALID_PARAMETER for a NAK, and 4104 on interruption or
	 * NullPointerException.
	 */
	public int SendRecv(byte bCmd, byte[] pbTxMsg, int nSize, byte[] pbRxMsg, boolean bIsWaitAck, int dwTimeOut) {
		// The frame holds five control-header bytes, STX, the command byte, two length bytes,
		// nSize payload bytes and the check byte: nSize + 10 bytes in all, or 13 for nSize 3.
		int nTxSize = nSize + 10;
		byte[] pbTxBuffer = new byte[nTxSize];
		// 길이 계산
		int nTemp = 0, nMsbLen = 0, nLsbLen = 0;
		// The control-header length covers everything after the header: STX, command, two length
		// bytes, payload and check byte, so nSize + 5. For nSize 300 that gives 305 = 0x131, split
		// into MSB 0x01 and LSB 0x31.
		nTemp = nSize + 5;
		nMsbLen = (nTemp >> 8) & 0xFF;
		nLsbLen = nTemp & 0xFF;
		// Output Paramter
		int nError = 0;
		long dwOldTick = 0, dwCurTick = 0;
		// LRC 계산할 위치
		int nLRCPos = 0;
		// 응답 메시지 길이에 대한 버퍼
		String strLen = "";
		int nMsgLen = 0;
		byte[] bLen;
		byte[] pbResponse = null;
		// receive state
		NICE_STEP nStep = NICE_STEP.STEP_INI;
		// Stale responses are dropped before sending, so the decoder starts on this command's
		// reply.
		getResponseQueue().clear();
		try {
			// 1. 문자열을 16진수 int형태의 길이값으로 변환
			bLen = String.format("%04d", nSize).getBytes();
			bLen = convertHexaToInteger(bLen);
			// 1. Header (Control Header = 0x1F 0x54 0x00 [LEN-L][LEN-M])
			pbTxBuffer[0] = (byte) 0x1F;
			pbTxBuffer[1] = (byte) 0x54;
			pbTxBuffer[2] = (byte) 0x00;
			// The control header stores its length low byte first, while the inner length field
			// puts the high digits first.
			pbTxBuffer[3] = (byte) (nLsbLen & 0xff); // L
			pbTxBuffer[4] = (byte) (nMsbLen & 0xff); // M
			// 2. Start Bit 세팅
			pbTxBuffer[5] = (byte) 0x02;
			// 3. CID BYTE 세팅[0x00][LEN-M][LEN-L] 그룹ID, 기능ID, 길이 M, L
			pbTxBuffer[6] = bCmd;
			// [LEN-M][LEN-L]
			pbTxBuffer[7] = bLen[0];
			pbTxBuffer[8] = bLen[1];
			// 4. 데이터 길이 만큼 buffer에 복사
			nLRCPos = 9;
			// pbTxMsg must hold at least nSize bytes, and may be null only when nSize is 0. After
			// the loop nLRCPos points at the still-zero check slot, so getLRC's XOR over bytes 5
			// through nLRCPos covers STX through the last payload byte.
			for (int i = 0; i < nSize; i++) {
				pbTxBuffer[nLRCPos] = pbTxMsg[i];
				nLRCPos++;
			}
			// 5. LRC 계산
			pbTxBuffer[nLRCPos] = getLRC(pbTxBuffer, nLRCPos + 1);
			// 6. 송신
			inputQueue.put(new PrintJob(-1, pbTxBuffer));
			// The counter is cleared here because the DAT step writes through it.
			m_nRxSize = 0;
			// The timeout runs from the moment the frame is queued, not from the start of the
			// call.
			dwOldTick = System.currentTimeMillis();
			// 7. 수신
			while (true) {
				// Each poll waits up to one second, so elapsed time is checked about once a
				// second, and a null result skips the byte loop.
				pbResponse = getResponseQueue().poll(1000, TimeUnit.MILLISECONDS);
				for (int i = 0; pbResponse != null && i < pbResponse.length; i++) {
					byte bRxMsg = pbResponse[i];
					if (nStep == NICE_STEP.STEP_INI) {
						// While waiting, bytes other than STX, ACK and NAK are ignored. An ACK
						// ends the exchange only when no data reply is expected; otherwise waiting
						// continues for STX.
						if (bRxMsg == 0x02)
							nStep = NICE_STEP.STEP_CID;
						if (bRxMsg == 0x06 && bIsWaitAck == false)
							nStep = NICE_STEP.STEP_END;
						if (bRxMsg == 0x15)
							nStep = NICE_STEP.STEP_NAK;
					} else if (nStep == NICE_STEP.STEP_CID) {
						nStep = NICE_STEP.STEP_LEN;
					} else if (nStep == NICE_STEP.STEP_LEN) {
						// Each length byte is rendered as two hex digits, and the four digits
						// together are read as a decimal number, mirroring the send-side packing.
						// After the first byte strLen holds two characters, so continue moves on
						// to the second.
						strLen = strLen + String.format("%02X", bRxMsg);
						if (strLen.length() <= 2) continue;
						// Bytes 0x00 0x12 give "0012" and a length of 12. The whole frame must
						// arrive as one queue element, because the chunk length must equal nMsgLen
						// + 5: 17 bytes for a 12-byte payload.
						nMsgLen = Integer.parseInt(strLen);
						// 수신 메시지 길이 체크
						if ((nMsgLen + 5) != pbResponse.length) {
							nError = SmartCardRWNiceConst.BXL_RECVRESPONSE_ERROR;
							break;
						}
						nStep = NICE_STEP.STEP_DAT;
					} else if (nStep == NICE_STEP.STEP_DAT) {
						// A payload longer than pbRxMsg stops decoding with BXL_RECVRESPONSE_ERROR
						// before any write past the buffer.
						if (m_nRxSize >= pbRxMsg.length) {
							nError = SmartCardRWNiceConst.BXL_RECVRESPONSE_ERROR;
							break;
						}
						pbRxMsg[m_nRxSize++] = bRxMsg;
						// Once nMsgLen bytes are stored, the next byte is treated as the check
						// byte.
						if (m_nRxSize == nMsgLen)
							nStep = NICE_STEP.STEP_LRC;
					} else if (nStep == NICE_STEP.STEP_LRC) {
						// The byte after the payload completes the frame, and break leaves the
						// byte loop so the outer END test can exit.
						nStep = NICE_STEP.STEP_END;
						break;
					}
					// STEP 루프 종료
					if (nStep == NICE_STEP.STEP_NAK) {
						// The break leaves only the byte loop; the outer loop then exits through
						// the nError test.
						nError = SmartCardRWNiceConst.BXL_INVALID_PARAMETER;
						break;
					}
				}
				// END is tested before the timeout, so a frame completed at the limit still
				// returns 0. Errors set in the byte loop exit after the timeout check.
				if (nStep == NICE_STEP.STEP_END)
					break;
				dwCurTick = System.currentTimeMillis();
				if ((dwCurTick - dwOldTick) > dwTimeOut) {
					nError = SmartCardRWNiceConst.BXL_RECVRESPONSE_ERROR;
					break;
				}
				if (nError != 0)
					break;
			}
		} catch (InterruptedException | NullPointerException e) {
			// Interruption is reported as a return code, not an exception, and the thread's
			// interrupt status is restored for the caller.
			nError = 4104;
			e.printStackTrace();
			if (e instanceof InterruptedException)
				Thread.currentThread().interrupt();
		}
		return nError;
	}

	/**
	 * Queues a bare ACK inside the same control header SendRecv uses, with length 1 covering only
	 * the 0x06 byte. It never waits for a reply and returns 0 even if queueing is interrupted.
	 */
	public int sendAckCommand() {
		int nLen = 6;
		byte[] pbBuffer = new byte[nLen];
		// control header
		try {
			pbBuffer[0] = 0x1F;
			pbBuffer[1] = 0x54;
			pbBuffer[2] = '\0';
			pbBuffer[3] = 1;
			pbBuffer[4] = '\0';
			// ACK
			pbBuffer[5] = 0x06;
			inputQueue.put(new PrintJob(-1, pbBuffer));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * XORs bytes from index 5, the STX after the control header, up to but excluding nDataSize,
	 * and returns 0 when nDataSize is 5 or less. For bytes 0x02, 0x31, 0x00, 0x00 the result is
	 * 0x33.
	 */
	public byte getLRC(byte[] pbData, int nDataSize) {
		byte bResult = 0x00;
		for (int i = 5; i < nDataSize; i++) {
			bResult ^= pbData[i];
		}
		return bResult;
	}

	/**
	 * Packs pairs of hex-digit characters into bytes, high digit first, producing half as many
	 * bytes as input characters: "0025" gives 0x00, 0x25 and "1A2B" gives 0x1A, 0x2B.
	 */
	public byte[] convertHexaToInteger(byte[] pbData) {
		int nSize = pbData.length / 2;

		byte[] pbResult = new byte[nSize];
		int i = 0, j = 0;

		// two hex digit characters form one byte
		while (i < pbData.length) {
			pbResult[j] = (byte) (CONVERTINT(pbData[i++]) << 4);
			// The low digit is masked to four bits before being added, so it fills only the low
			// nibble beside the shifted high digit.
			pbResult[j] += (byte) (CONVERTINT(pbData[i++]) & (byte) 0x0F);
			j++;
		}

		return pbResult;
	}

	public byte CONVERTINT(byte b) {
		// Characters above '9' are read as uppercase letters, so 'A' maps to 10 and 'F' to 15,
		// while '0' to '9' map to 0 to 9.
		return (byte) ((b > '9') ? ((b - 'A') + 10) : (b - '0'));
	}

}
