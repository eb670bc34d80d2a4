/*
 * JavaPOS 1.8 smart card reader/writer service built on the base service's claim, health check,
 * release and response queue. Property getters cast the shared properties object to
 * SmartCardRWKiccProperties and return its values, and the parsed-data accessors pass straight
 * through to it. setIsoEmvMode, setSCSlot and both readData overloads queue a printer-built
 * command with job id -1 and block until one reply can be taken from the response queue.
 * Insertion, removal, statistics, writeData, clearOutput, setInterfaceMode and setPowerNotify
 * always throw JPOS_E_ILLEGAL.
 */
package com.fenvilia.services.smartcardrwkicc;

import com.fenvilia.services.PrintJob;

import jpos.JposConst;
import jpos.JposException;
import jpos.SmartCardRWConst;

public class SmartCardRWKiccService18 extends SmartCardRWKiccBaseService
  implements jpos.services.SmartCardRWKiccService18 {

    /**
     * デバックログ用のタグ
     */
	private static final String TAG = SmartCardRWKiccService18.class.getSimpleName();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getCapCardErrorDetection() throws JposException {
		// Every cast here holds because the base class's createProperties builds a
		// SmartCardRWKiccProperties.
		return ((SmartCardRWKiccProperties) getProperties())
				.isCapCardErrorDetection();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCapInterfaceMode() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties())
				.getCapInterfaceMode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCapIsoEmvMode() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getCapIsoEmvMode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCapPowerReporting() throws JposException {
		// Power reporting, statistics capabilities, data count, output ID and the power fields are
		// read from the inherited properties class rather than fields declared in
		// SmartCardRWKiccProperties.
		return ((SmartCardRWKiccProperties) getProperties())
				.getCapPowerReporting();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCapSCPresentSensor() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties())
				.getCapSCPresentSensor();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCapSCSlots() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getCapSCSlots();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getCapStatisticsReporting() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties())
				.isCapStatisticsReporting();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getCapTransmissionProtocol() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties())
				.getCapTransmissionProtocol();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getCapUpdateStatistics() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties())
				.isCapUpdateStatistics();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getDataCount() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getDataCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getDataEventEnabled() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties())
				.isDataEventEnabled();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setDataEventEnabled(boolean dataEventEnabled) throws JposException {
		((SmartCardRWKiccProperties) getProperties()).setDataEventEnabled(dataEventEnabled);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getInterfaceMode() throws JposException {
		// Always returns the fixed value 4, because setInterfaceMode refuses every change.
		return ((SmartCardRWKiccProperties) getProperties()).getInterfaceMode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setInterfaceMode(int mode) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getIsoEmvMode() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getIsoEmvMode();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setIsoEmvMode(int mode) throws JposException {
		// The mode is sent to the reader first and stored only when reply byte 3 is 0, so a
		// rejected mode leaves the previous value (initially 2) in place.
		if (getDeviceEnabled()) {
			// プリンタにISO/EMV モード切り替えコマンドを送信
			try {
				inputQueue.put(new PrintJob(-1, getPrinter().getSCIsoEmvModeData(mode)));
				byte[] receivedData = getResponseQueue().take();

				// A nonzero code throws with its decoded text. For example, 0xFE gives "The card
				// is not present or it is mute."
				if (receivedData[3] != 0x00) {
					throw new JposException(JposConst.JPOS_E_ILLEGAL,
							getResponseString(receivedData[3] & 0xff));
				}  else {
					 ((SmartCardRWKiccProperties) getProperties()).setIsoEmvMode(mode);
				}
			} catch (InterruptedException e) {
			    throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
			}
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The device is not enabled.");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getOutputID() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getOutputID();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPowerNotify() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getPowerNotify();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setPowerNotify(int powerNotify) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getPowerState() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getPowerState();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSCPresentSensor() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getSCPresentSensor();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSCSlot() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getSCSlot();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void setSCSlot(int slot) throws JposException {
		if (getDeviceEnabled()) {
			// The printer returns null for a slot it cannot encode, and that slot is rejected
			// before anything is queued.
			byte[] sendDataBytes = getPrinter().getSCSlotsData(slot);
			if (sendDataBytes == null) {
				// 対応していない場合は例外をスローする。
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"Invalid parameter");
			} else {
				// Properties are written only after all reply checks pass, and scSlot and
				// scPresentSensor both receive the same mask.
				try {
					inputQueue.put(new PrintJob(-1, sendDataBytes));
					byte[] receivedData = getResponseQueue().take();
					
					// Reply byte 2 must be 1, and byte 3 must be the ASCII digit for the requested
					// slot bit: 0x80000000 needs 0x30, 0x40000000 needs 0x31 and 0x20000000 needs
					// 0x32. For example, slot 0x40000000 with reply byte 3 of 0x31 passes. A mask
					// with none of these bits passes with any byte 3.
					if (receivedData[2] == 0x01) {
						if ((slot & 0x80000000) == 0x80000000
								&& receivedData[3] != 0x30) {
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"Invalid parameter");
						} else if ((slot & 0x40000000) == 0x40000000
								&& receivedData[3] != 0x31) {
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"Invalid parameter");
						} else if ((slot & 0x20000000) == 0x20000000
								&& receivedData[3] != 0x32) {
							throw new JposException(JposConst.JPOS_E_ILLEGAL,
									"Invalid parameter");
						}
					} else {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"Invalid parameter");
					}
				} catch (InterruptedException e) {
				    throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
				}
				((SmartCardRWKiccProperties) getProperties()).setSCSlot(slot);
				((SmartCardRWKiccProperties) getProperties())
						.setSCPresentSensor(slot);
			}
		} else {

			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The device is not enabled.");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean getTransactionInProgress() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties())
				.isTransactionInProgress();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getTransmissionProtocol() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties())
				.getTransmissionProtocol();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beginInsertion(int timeout) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void beginRemoval(int timeout) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearInput() throws JposException {
		// Discards only replies waiting in the response queue. Commands already in the input queue
		// stay queued.
		getResponseQueue().clear();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void clearOutput() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endInsertion() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void endRemoval() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void readData(int operation, int[] size, String[] bytes)
			throws JposException {
		if (getDeviceEnabled()) {
		    // size and bytes are in/out holders: element 0 of each is overwritten with the reply
		    // length and text, so each needs at least one element. bytes[0] also supplies the
		    // command data, so a null bytes[0] throws NullPointerException at getBytes.
		    if (size == null || size.length == 0) {
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "The count value is not valid for the smart card present in the SCR/W.");    		    
		    }
		    
		    if (bytes == null || bytes.length == 0) {
                // 不正なパラメータの場合は例外をスローする。
                throw new JposException(JposConst.JPOS_E_ILLEGAL,
                        "Invalid parameter");
		    }
			
			// Only SC_READ_DATA is handled, and every other operation code is rejected.
			if (operation == SmartCardRWConst.SC_READ_DATA) {
				// getBytes() uses the platform default charset, and so does the String built from
				// the reply below.
				byte[] sendData = getPrinter().getSCReadData(bytes[0].getBytes());

				// プリンタにコマンドを送信
				try {
					inputQueue.put(new PrintJob(-1, sendData));
					
					byte[] receivedData = getResponseQueue().take();
					
					// A valid reply starts 0x02 0x80 and ends 0xFF. The (byte) casts matter
					// because 0x80 and 0xFF as int are 128 and 255, which a signed byte never
					// equals.
					if (receivedData[0] != 0x02 || receivedData[1] != (byte)0x80
							|| receivedData[receivedData.length - 1] != (byte)0xFF) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"The response of SCR/W is invalid");
					}
					
					if (receivedData[3] != 0x00) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								getResponseString(receivedData[3] & 0xff));
					}  else {

						// The data length is byte 2 read unsigned minus 1, and the data starts at
						// index 4. For example, reply 02 80 04 00 41 42 43 FF gives size[0] = 4 -
						// 1 = 3 and bytes[0] = "ABC". A length byte of 0 gives -1, and the String
						// constructor then throws IndexOutOfBoundsException.
						size[0] = (receivedData[2] & 0xff) - 1;
						
						bytes[0] = new String(receivedData, 4, size[0]);
					}
				} catch (InterruptedException e) {
				    throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
				}
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
						"The action is not valid for the type of smart card present in the SCR/W.");
			}
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The device is not enabled.");
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void resetStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void retrieveStatistics(String[] statisticsBuffer)
			throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void updateStatistics(String statisticsBuffer) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void writeData(int operation, int timeout, String bytes)
			throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL,
		        "The specified method is not supported by the UnifiedPOS Service.");
	}

	/**
	 * バイト配列のコマンドを送信し、応答を受信する。
	 */
	@Override
	public void readData(int operation, int[] size, Object bytes)
			throws JposException {
	
		// Unlike the String overload, this one does not check getDeviceEnabled(). The reply is
		// taken and discarded, and size is left untouched.
		if ((bytes instanceof byte[])) {
		    byte[] dataBytes = (byte[]) bytes;
			try {
			    
			    inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData(dataBytes)));
			    
			    getResponseQueue().take();
			}  catch (InterruptedException e) {
			    throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
			}
		} else {
			// 不正なパラメータの場合は例外をスローする。
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"Invalid parameter");
		}
	}

	/**
	 * This and the accessors below only read or write the properties object and send nothing to
	 * the reader.
	 */
	@Override
	public byte[] getParsedIcCardData() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getParsedIcCardData();
	}

	/**
	 * A null argument zeroes the stored IC card bytes in place instead of replacing them.
	 */
	@Override
	public void setParsedIcCardData(byte[] parsedIcCardData) throws JposException {
		((SmartCardRWKiccProperties) getProperties()).setParsedIcCardData(parsedIcCardData);
	}

	@Override
	public byte[] getParsedIntegrityData() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getParsedIntegrityData();
	}

	@Override
	public void setParsedIntegrityData(byte[] parsedIntegrityData) throws JposException {
		((SmartCardRWKiccProperties) getProperties()).setParsedIntegrityData(parsedIntegrityData);		
	}

	@Override
	public int getReceivedIcCardDataResultCode() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getReceivedIcCardDataResultCode();
	}

	@Override
	public void setReceivedIcCardDataResultCode(int receivedIcCardDataResultCode) throws JposException {
		((SmartCardRWKiccProperties) getProperties()).setReceivedIcCardDataResultCode(receivedIcCardDataResultCode);
	}

	@Override
	public int getReceivedIntegrityDataResultCode() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getReceivedIntegrityDataResultCode();
	}

	@Override
	public void setReceivedIntegrityDataResultCode(int receivedIntegrityDataResultCode) throws JposException {
		((SmartCardRWKiccProperties) getProperties()).setReceivedIntegrityDataResultCode(receivedIntegrityDataResultCode);
	}

	@Override
	public byte[] getIcCardStatus() throws JposException {
		return ((SmartCardRWKiccProperties) getProperties()).getIcCardStatus();
	}

	/**
	 * The array is stored as given, without copying.
	 */
	@Override
	public void setIcCardStatus(byte[] icCardStatus) throws JposException {
		((SmartCardRWKiccProperties) getProperties()).setIcCardStatus(icCardStatus);
	}

}
