/*
 * Implements a JavaPOS smart card reader/writer service that reaches the device only through
 * queues: commands are wrapped in PrintJob objects and put on inputQueue, and replies are read
 * back from the response queue. Property getters and setters delegate to the shared
 * SmartCardRWKsNetProperties object, and many standard operations just throw JPOS_E_ILLEGAL.
 * setIsoEmvMode, setSCSlot and readData send one command built by getPrinter() and block on a
 * single reply. The custom card methods instead build a payload and pass it to SendRecv, which
 * frames it, adds the LRC and parses the reply byte by byte under a time limit. SendRecv reports
 * the received length in m_nRxSize, and cancelTransaction clears m_bReceiveData to end a wait in
 * progress.
 */
package com.fenvilia.services.smartcardrwksnet;

import com.fenvilia.services.PrintJob;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import jpos.JposConst;
import jpos.JposException;
import jpos.SmartCardRWKsNetConst;

public class SmartCardRWKsNetService18 extends SmartCardRWKsNetBaseService implements jpos.services.SmartCardRWKsNetService18 {
	private static final String TAG = SmartCardRWKsNetService18.class.getSimpleName();

	/**
	 * Count of payload bytes SendRecv stored into the caller's receive buffer for the current
	 * reply; the transaction methods reset it before the call and read it afterwards to choose
	 * between a 2-byte result code and a data copy.
	 */
	private int		m_nRxSize 		= 0;
	/**
	 * Cleared by cancelTransaction and set again when SendRecv starts waiting; a wait loop that
	 * finds it false stops and returns BXL_CANCEL_CARD.
	 */
	private boolean m_bReceiveData 	= true;

	@Override
	public boolean getCapCardErrorDetection() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).isCapCardErrorDetection();
		
	}

	@Override
	public int getCapInterfaceMode() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getCapInterfaceMode();
	}

	@Override
	public int getCapIsoEmvMode() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getCapIsoEmvMode();
	}

	@Override
	public int getCapPowerReporting() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getCapPowerReporting();
	}

	@Override
	public int getCapSCPresentSensor() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getCapSCPresentSensor();
	}

	@Override
	public int getCapSCSlots() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getCapSCSlots();
	}

	@Override
	public boolean getCapStatisticsReporting() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).isCapStatisticsReporting();
	}

	@Override
	public int getCapTransmissionProtocol() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getCapTransmissionProtocol();
	}

	@Override
	public boolean getCapUpdateStatistics() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).isCapUpdateStatistics();
	}

	@Override
	public int getDataCount() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getDataCount();
	}

	@Override
	public boolean getDataEventEnabled() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).isDataEventEnabled();
	}

	@Override
	public void setDataEventEnabled(boolean dataEventEnabled)
			throws JposException {
		((SmartCardRWKsNetProperties)(getProperties())).setDataEventEnabled(dataEventEnabled);

	}

	@Override
	public int getInterfaceMode() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getInterfaceMode();
	}

	@Override
	public void setInterfaceMode(int arg0) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");

	}

	@Override
	public int getIsoEmvMode() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getIsoEmvMode();
	}

	@Override
	public void setIsoEmvMode(int arg0) throws JposException {
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");
		
		try {
			inputQueue.put(new PrintJob(-1, getPrinter().getSCIsoEmvModeData(arg0)));
			// take() blocks with no time limit until a reply arrives.
			byte[] receiveData = getResponseQueue().take();
			
			// Byte 3 is the device status; any nonzero value aborts before the property is stored,
			// so IsoEmvMode only changes once the device accepts it.
			if(receiveData[3] != 0x00)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, getResponseString(receiveData[3]&0xFF));
			
			((SmartCardRWKsNetProperties)(getProperties())).setIsoEmvMode(arg0);
		} catch (InterruptedException e1) {
			// An interrupted wait is reported as JPOS_E_ILLEGAL with the interrupt message, and
			// the property stays unchanged.
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e1.getMessage());
		}
	}

	@Override
	public int getOutputID() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getOutputID();
	}

	@Override
	public int getPowerNotify() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getPowerNotify();
	}

	@Override
	public void setPowerNotify(int arg0) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public int getPowerState() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getPowerState();
	}

	@Override
	public int getSCPresentSensor() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getSCPresentSensor();
	}

	@Override
	public int getSCSlot() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getSCSlot();
	}

	@Override
	public void setSCSlot(int arg0) throws JposException {
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");

		// getPrinter() returns null for a slot value it cannot encode, which is rejected before
		// anything is queued.
		byte[] data = getPrinter().getSCSlotsData(arg0);
		
		if (data == null)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
		
		try {
			inputQueue.put(new PrintJob(-1, data));
			byte[] receiveData = getResponseQueue().take();
			
			// The reply must carry 0x01 at index 2, and each of the top three bits of arg0 that is
			// set demands its own byte 3 value (bit 31 needs 0x30, bit 30 needs 0x31, bit 29 needs
			// 0x32); 0x40000000 passes only with 0x31. Because byte 3 holds one value, setting two
			// of these bits always fails. Only after these checks are SCSlot and SCPresentSensor
			// both set to arg0.
			if(receiveData[2] != 0x01			||
					((arg0 & 0x80000000) == (0x80000000)	&& (receiveData[3] != 0x30))	||
					((arg0 & 0x40000000) == (0x40000000)	&& (receiveData[3] != 0x31))	||
					((arg0 & 0x20000000) == (0x20000000)	&& (receiveData[3] != 0x32))	)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
		} catch (InterruptedException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}

		((SmartCardRWKsNetProperties)(getProperties())).setSCSlot(arg0);
		((SmartCardRWKsNetProperties)(getProperties())).setSCPresentSensor(arg0);
	}

	@Override
	public boolean getTransactionInProgress() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).isTransactionInProgress();
	}

	@Override
	public int getTransmissionProtocol() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getTransmissionProtocol();
	}

	@Override
	public void beginInsertion(int arg0) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void beginRemoval(int arg0) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void clearInput() throws JposException {
		// Drops every reply still waiting in the response queue, so the next take or poll sees
		// only data that arrives afterwards; SendRecv does the same before each send.
		getResponseQueue().clear();
	}

	@Override
	public void clearOutput() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void endInsertion() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void endRemoval() throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void readData(int arg0, int[] arg1, String[] arg2)
			throws JposException {
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");

		// arg1 and arg2 are one-element holders: arg2[0] carries the request and receives the
		// decoded reply, arg1[0] receives its length.
		if (arg1 == null || arg1.length == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The count value is not valid for the smart card present in the SCR/W.");
		
		if (arg2 == null || arg2.length == 0)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
		
		if(arg0 != SmartCardRWKsNetConst.SC_READ_DATA)
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The action is not valid for the type of smart card present in the SCR/W.");

		try {
			// The request text is turned into bytes with the platform default charset before
			// getPrinter() wraps it; take() then waits without a time limit.
			inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData(arg2[0].getBytes())));
			byte[] receiveData = getResponseQueue().take();
			
			// Frame checks: byte 0 must be 0x02, byte 1 must be 0x80 and the last byte 0xFF.
			if(receiveData[0] != 0x02	||  receiveData[1] != (byte)0x80				||  
					receiveData[receiveData.length-1] != (byte)0xFF)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, "The response of SCR/W is invalid");
			
			if(receiveData[3] != 0x00)
				throw new JposException(JposConst.JPOS_E_ILLEGAL, getResponseString(receiveData[3]&0xFF));
			
			// Byte 2 is read unsigned and counts one more than the text that starts at index 4; a
			// reply with 0x06 there yields 5 characters decoded from bytes 4 to 8.
			arg1[0] = (receiveData[2]&0xFF) - 1;
			arg2[0] = new String(receiveData, 4, arg1[0]);
			
		} catch (InterruptedException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}

	@Override
	public void resetStatistics(String arg0) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void retrieveStatistics(String[] arg0) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void updateStatistics(String arg0) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void writeData(int arg0, int arg1, String arg2) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void readData(int arg0, int[] arg1, Object arg2) throws JposException {
		// Unlike the String overload, this one checks only the argument type, passes the array
		// unchanged to getSCReadData and writes nothing back to arg1.
		if ( !(arg2 instanceof byte[]) )
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "Invalid parameter");
		byte[] lData = (byte[])arg2;

		try {
			inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData(lData)));
			// The response is consumed but not evaluated
			getResponseQueue().take();
		} catch (InterruptedException e) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
		}
	}


	/* (KS_NET 용 커스텀 함수들)
	 * 설명 : KS.NET용 커스텀 함수입니다
	 */
	@Override
	public byte[] getParsedIcCardData() throws JposException {
		// These accessors only read or store values in the properties object; none of them talks
		// to the device.
		return ((SmartCardRWKsNetProperties)(getProperties())).getParsedIcCardData();
	}
	@Override
	public void setParsedIcCardData(byte[] arg0) throws JposException {
		((SmartCardRWKsNetProperties)(getProperties())).setParsedIcCardData(arg0);
	}
	@Override
	public byte[] getParsedIntegrityData() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getParsedIntegrityData();
	}
	@Override
	public void setParsedIntegrityData(byte[] arg0) throws JposException {
		((SmartCardRWKsNetProperties)(getProperties())).setParsedIntegrityData(arg0);
	}
	@Override
	public int getReceivedIcCardDataResultCode() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getReceivedIcCardDataResultCode();
	}
	@Override
	public void setReceivedIcCardDataResultCode(int arg0) throws JposException {
		((SmartCardRWKsNetProperties)(getProperties())).setReceivedIcCardDataResultCode(arg0);
	}
	@Override
	public int getReceivedIntegrityDataResultCode() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getReceivedIntegrityDataResultCode();
	}
	@Override
	public void setReceivedIntegrityDataResultCode(int arg0) throws JposException {
		((SmartCardRWKsNetProperties)(getProperties())).setReceivedIntegrityDataResultCode(arg0);
	}
	@Override
	public byte[] getIcCardStatus() throws JposException {
		return ((SmartCardRWKsNetProperties)(getProperties())).getIcCardStatus();
	}
	@Override
	public void setIcCardStatus(byte[] arg0) throws JposException {
		((SmartCardRWKsNetProperties)(getProperties())).setIcCardStatus(arg0);
	}
	@Override
	public int getDeviceInformation(byte[] arg0, byte[] arg1) throws JposException {
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");

		// SendRecv expects the reply id 0xD0, this id with bit 0x10 set.
		final byte	cIdCode	= (byte)0xC0;
		byte[]	cDevCode= new byte[3];				// Device code (Have to use 3 byte array)
		byte[] 	recvbuf = new byte[128];
		int		nRetValue		= 0;
		
		m_nRxSize = 0;
		
		// Payload is three bytes, the first two bytes of arg0 followed by 0x31, so arg0 needs at
		// least two elements.
		cDevCode[0] = arg0[0];
		cDevCode[1] = arg0[1];
		cDevCode[2] = 0x31;								// NS Cmd

		//========================================================
		// Send & Receive Data 
		//========================================================
		nRetValue	= SendRecv( cIdCode, cDevCode, 3, recvbuf, true, 3000);
		
		//========================================================
		// If data was received successfully, evaluate the response
		//========================================================
		if(nRetValue == 0)
		{
			// A 2-byte reply is a result code returned big-endian, so bytes 0x12 0x34 give 0x1234;
			// any other length is device data copied into arg1, which must hold m_nRxSize bytes
			// (up to 128), and the method then returns 0.
			if(m_nRxSize == 2)
			{
				nRetValue = ((recvbuf[0]&0xFF)<<8) | (recvbuf[1]&0xFF);
			}
			else
			{
				System.arraycopy(recvbuf, 0, arg1, 0, m_nRxSize);
			}
			
			// On success the receive buffer is overwritten with 0xFF, then zeros, and a garbage
			// collection is requested.
			Arrays.fill(recvbuf, (byte) 0xFF);
			Arrays.fill(recvbuf, (byte) 0);
			System.gc();
			Runtime.getRuntime().gc();
		}
		
		// A nonzero SendRecv status (timeout, cancel or 4104) is returned unchanged.
		return nRetValue;
	}
	@Override
	public int checkIntegrity(byte[] arg0) throws JposException {
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");

		final byte	cIdCode	= (byte)0xC4;
		byte[]	cDevCode= new byte[17];				// Device code (Have to use 17 byte array)
		byte[] 	recvbuf = new byte[128];
		int		nRetValue		= 0;
		
		m_nRxSize = 0;
		
		int nCnt;
		// Payload is 17 bytes: the first 16 bytes of arg0, then 0x4B; an arg0 shorter than 16
		// throws ArrayIndexOutOfBoundsException.
		for(nCnt = 0 ; nCnt < 16 ; nCnt ++)		// Data from POS system
			cDevCode[nCnt] = arg0[nCnt];
		
		cDevCode[nCnt] = 0x4B;							// NS Cmd
		nCnt++;
		
		//========================================================
		// Send & Receive Data 
		//========================================================
		nRetValue	= SendRecv( cIdCode, cDevCode, nCnt, recvbuf, true, 3000);
		
		//========================================================
		// If data was received successfully, evaluate the response
		//========================================================
		if(nRetValue == 0)
		{
			// Unlike the other commands, the reply is always read as a 2-byte big-endian code from
			// recvbuf[0] and recvbuf[1], whatever m_nRxSize is; SendRecv zeroes recvbuf first, so
			// a shorter reply leaves 0 in the missing byte.
			nRetValue = ((recvbuf[0]&0xFF)<<8) | (recvbuf[1]&0xFF);

			Arrays.fill(recvbuf, (byte) 0xFF);
			Arrays.fill(recvbuf, (byte) 0);
			System.gc();
			Runtime.getRuntime().gc();
		}
		
		return nRetValue;
	}
	@Override
	public int creditTransaction(byte[] arg0, byte[] arg1, int arg2,
			byte[] arg3, int[] arg4) throws JposException {
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");

		// SendRecv expects the reply id 0xD2.
		final byte	cIdCode			= (byte)0xC2;
		byte[]	cDevCode		= new byte[64];				// Device code (Have to use 64 byte array)
		byte[] 	recvbuf 		= new byte[2048];
		int		nRetValue		= 0;
		
		m_nRxSize = 0;
		
		int nCnt = 0;
		// Payload layout: 12 bytes of arg0, 9 bytes of arg1, then the timeout as two ASCII digits,
		// 23 bytes in all; only the first nCnt bytes of the 64-byte buffer are sent.
		for(int nLoop = 0 ; nLoop < 12 ; nLoop++, nCnt++)		// Account Number From POS system 12 Byte
			cDevCode[nCnt] = arg0[nLoop];

		for(int nLoop = 0 ; nLoop < 9 ; nLoop++, nCnt++)		// POS Number From POS system	 9 Byte
			cDevCode[nCnt] = arg1[nLoop];

		// arg2 is formatted with %02d and only its first two characters are sent: 5 gives "05", 30
		// gives "30", and 100 goes out as "10".
		byte[] arrayTimeout = String.format("%02d", arg2).getBytes();
		// The receive limit passed to SendRecv is 5 s plus arg2 seconds, so arg2 = 30 waits up to
		// 35000 ms.
		cDevCode[nCnt] = arrayTimeout[0]; nCnt++;				// Timeout 2 Byte
		cDevCode[nCnt] = arrayTimeout[1]; nCnt++;				// Timeout 2 Byte
		
		//========================================================
		// Send & Receive Data 
		//========================================================
		nRetValue	= SendRecv( cIdCode, cDevCode, nCnt, recvbuf, true, (5000 + arg2*1000)  );
		
		//========================================================
		// If data was received successfully, evaluate the response
		//========================================================
		if(nRetValue == 0)
		{
			// A 2-byte reply is a big-endian result code; otherwise the data is copied to arg3,
			// which must hold m_nRxSize bytes (up to 2048), its length goes to arg4[0] when arg4
			// is given, and 0 is returned.
			if(m_nRxSize == 2)
			{
				nRetValue = ((recvbuf[0]&0xFF)<<8) | (recvbuf[1]&0xFF);
			}
			else
			{
				System.arraycopy(recvbuf, 0, arg3, 0, m_nRxSize);
				if (arg4 != null) arg4[0] = m_nRxSize;
			}
			
			Arrays.fill(recvbuf, (byte) 0xFF);
			Arrays.fill(recvbuf, (byte) 0);
			System.gc();
			Runtime.getRuntime().gc();
		}
		
		return nRetValue;
	}
	@Override
	public int fallbackTransaction(byte[] arg0, int arg1, int arg2,
			byte[] arg3, int[] arg4) throws JposException {
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");

		// SendRecv expects the reply id 0xD5.
		final byte	cIdCode			= (byte)0xC5;
		byte[]	cDevCode		= new byte[64];				// Device code (Have to use 64 byte array)
		byte[] 	recvbuf 		= new byte[2048];
		int		nRetValue		= 0;
		
		m_nRxSize = 0;
		
		int nCnt = 0;
		for(int nLoop = 0 ; nLoop < 12 ; nLoop++, nCnt++)		// Account Number From POS system 12 Byte
			cDevCode[nCnt] = arg0[nLoop];
			
		// Seven spaces fill the block where creditTransaction places its 9-byte arg1, so with the
		// 2-byte amount both payloads are 23 bytes.
		for(int nLoop = 0 ; nLoop < 7 ; nLoop++, nCnt++)		// Fill Space 7 Byte
			cDevCode[nCnt] = (byte) 0x20;
		
		// The amount is sent big-endian in two bytes, so only its low 16 bits survive: 50000
		// (0xC350) goes out as 0xC3 0x50, while 70000 would be sent as 0x11 0x70.
		cDevCode[nCnt] = (byte) ((arg1>>>8)&0xFF); nCnt++;	// Appr Amount From POS system 2 Byte
		cDevCode[nCnt] = (byte) (arg1&0xFF); nCnt++;		// Appr Amount From POS system 2 Byte

		// Same two-digit timeout and 5 s plus arg2 seconds receive limit as creditTransaction.
		byte[] arrayTimeout = String.format("%02d", arg2).getBytes();
		cDevCode[nCnt] = arrayTimeout[0]; nCnt++;				// Timeout 2 Byte
		cDevCode[nCnt] = arrayTimeout[1]; nCnt++;				// Timeout 2 Byte

		//========================================================
		// Send & Receive Data 
		//========================================================
		nRetValue	= SendRecv( cIdCode, cDevCode, nCnt, recvbuf, true, (5000 + arg2*1000)  );
		
		//========================================================
		// If data was received successfully, evaluate the response
		//========================================================
		if(nRetValue == 0)
		{
			// Same reply handling as creditTransaction: 2 bytes give a code, anything else is
			// copied to arg3 with its length in arg4[0].
			if(m_nRxSize == 2)
			{
				nRetValue = ((recvbuf[0]&0xFF)<<8) | (recvbuf[1]&0xFF);
			}
			else
			{
				System.arraycopy(recvbuf, 0, arg3, 0, m_nRxSize);
				if (arg4 != null) arg4[0] = m_nRxSize;
			}

			Arrays.fill(recvbuf, (byte) 0xFF);
			Arrays.fill(recvbuf, (byte) 0);
			System.gc();
			Runtime.getRuntime().gc();
		}
		
		return nRetValue;
	}
	@Override
	public int cancelTransaction() throws JposException {
		if(!getDeviceEnabled())
			throw new JposException(JposConst.JPOS_E_ILLEGAL, "The device is not enabled.");

		// Sends command id 0xC0 with no payload and does not wait for a reply.
		final byte	cIdCode		= (byte)0xC0;
		int		nRetValue	= 0;
		
		m_nRxSize = 0;
		// Clearing the flag first makes a SendRecv still waiting in another thread stop at its
		// next check, within about one 1000 ms poll, and return BXL_CANCEL_CARD; the send below
		// returns before it would set the flag back to true.
		m_bReceiveData = false;
		
		// Returns 0 unless the enqueue is interrupted, which gives 4104.
		nRetValue	= SendRecv( cIdCode, null, 0, null, false, 3000 );

		return nRetValue;
	}
	
	/*========================================================
	 Send Command packet and Receive Respond Packet
	========================================================*/
	public int SendRecv(byte cCmd, byte[] cSendData, int nSendLangth, byte[] cRecvData, boolean bRecv, int nTimeOut )
	{
		int			nSendLen	= 0;			// Send data Length 
		short		nTmpLength	= 0;
		
		// Current state of the reply parser; it persists across chunks, so a frame may arrive
		// split over several queue entries.
		KS_NET_STEP Step = KS_NET_STEP.STEP_INI;

		int nRetValue	= 0;
		final int NS_COM_IN_LEN	= 11;			// 11 = header(5) + stx(1) + length(2) + command(1) + etx(1) + lrc(1)
		
		// Frame size is payload plus 11, so 3 payload bytes give a 14-byte frame.
		byte[] sCommand = new byte[nSendLangth + NS_COM_IN_LEN];
		
		// Stale replies are dropped before sending so that only data arriving after this command
		// is parsed, and the caller's buffer is zeroed so unused bytes read as 0.
		getResponseQueue().clear();
		
		if (cRecvData != null)
			Arrays.fill(cRecvData, (byte) 0);
		
		try {
			// Frame Start
			sCommand[nSendLen] = 0x1F ; ++nSendLen ;
			sCommand[nSendLen] = (byte) 'T' ; ++nSendLen ;
			
			// IP Header
			nTmpLength = (short) (6 + nSendLangth);
			
			// Bytes 2 to 4 are a zero, then the count of everything after the header (6 + payload)
			// in little-endian order; 3 payload bytes give 0x09 0x00.
			sCommand[nSendLen] = 0 ; ++nSendLen ;
			sCommand[nSendLen] = (byte) (nTmpLength&0xFF) ; ++nSendLen ;
			sCommand[nSendLen] = (byte) ((nTmpLength>>8)&0xFF) ; ++nSendLen ;
			
			// NS Command
			sCommand[nSendLen] = 0x02 ; ++nSendLen ;
			
			// Inner length is payload + 2 and, unlike the header, is written big-endian; 3 payload
			// bytes give 0x00 0x05.
			nTmpLength = (short) (nSendLangth + 2); 
			sCommand[nSendLen] = (byte)((nTmpLength>>>8)&0xFF) ; ++nSendLen;
			sCommand[nSendLen] = (byte)((nTmpLength)&0xFF) ; ++nSendLen;

			// Command id; the reply must echo it with bit 0x10 set.
			sCommand[nSendLen] = cCmd ; ++nSendLen;

			//Data
			for ( int i = 0; i < nSendLangth; i++ ) { sCommand[nSendLen] = cSendData[i]; nSendLen++;} 

			// Frame End
			sCommand[nSendLen] = 0x03 ; ++nSendLen ;
			// Passing the full frame length makes getLRC cover bytes 6 through the ETX: both inner
			// length bytes, the command, the payload and the ETX.
			sCommand[nSendLen] = getLRC(sCommand, nSendLen + 1) ; ++nSendLen ;
			
			// put may block; an interrupt here ends the call with 4104.
			inputQueue.put(new PrintJob(-1, sCommand));

			// 보내고 받지 않는 경우
			if(bRecv == false)
				return nRetValue;

			m_nRxSize	= 0;
			byte[] receiveData;
			// Start of the overall nTimeOut limit, measured in milliseconds across all polls.
			long lStart = System.currentTimeMillis();
			m_bReceiveData = true;
			
			// The two length bytes arrive most significant first; this flag tracks which one comes
			// next.
			boolean bMsbLenNext = true;
			short nMsbLen = 0x0000;
			short nLsbLen = 0x0000;
			
			while (true)
			{
				// Waits up to one second for the next chunk; null means nothing arrived, and the
				// loop then only runs its cancel and timeout checks.
				receiveData = getResponseQueue().poll(1000, TimeUnit.MILLISECONDS);
				
				for ( int i = 0; receiveData != null && i < receiveData.length; i++)
				{
					if (Step == KS_NET_STEP.STEP_INI)
					{
						// Bytes before the 0x02 start marker are skipped.
						if ( receiveData[i] == 0x02 ) Step = KS_NET_STEP.STEP_LEN;
					}
					else if(Step == KS_NET_STEP.STEP_LEN)
					{
						if ( bMsbLenNext ) {
							nMsbLen = receiveData[i];
							bMsbLenNext = false;
						} else {
							nLsbLen = receiveData[i];
							bMsbLenNext = true;
							Step = KS_NET_STEP.STEP_CID; 
							// Reset so the data count starts at the first payload byte.
							m_nRxSize = 0;
						}
					}
					else if(Step == KS_NET_STEP.STEP_CID)
					{ 
					     // The reply id must be the sent id with 0x10 set, so 0xC4 expects 0xD4;
					     // both sides are sign-extended bytes, so the comparison still holds for
					     // ids above 0x7F.
					     if ((cCmd|0x10) != receiveData[i]) Step = KS_NET_STEP.STEP_MISMATCH;
					     else Step = KS_NET_STEP.STEP_DAT;
					}
					else if(Step == KS_NET_STEP.STEP_DAT)
					{
						// A payload longer than the caller's buffer is treated as a bad frame; a
						// null buffer with bRecv true throws NullPointerException here, reported
						// as 4104.
						if ( m_nRxSize >= cRecvData.length ) {
							Step = KS_NET_STEP.STEP_MISMATCH;
						} else {
							cRecvData[m_nRxSize] = receiveData[i];
							++m_nRxSize;

							// The payload ends when its count reaches the length field minus 2; a
							// length of 0x0007 means 5 payload bytes.
							if ( m_nRxSize == (((nMsbLen & 0x00FF) << 8) | (nLsbLen  & 0x00FF)) - 2) Step = KS_NET_STEP.STEP_ETX;
						}
					}
					else if(Step == KS_NET_STEP.STEP_ETX)
					{
						// The ETX and LRC positions each consume one byte without comparing its
						// value.
						Step = KS_NET_STEP.STEP_LRC;
					}
					else if(Step == KS_NET_STEP.STEP_LRC)
					{
						Step = KS_NET_STEP.STEP_END;
						// Leaving the chunk loop here discards any bytes after the LRC in this
						// chunk.
						break;
					}
					
					// On a command id mismatch or an oversized frame, drop the rest of this chunk and wait for a new frame
					if( Step == KS_NET_STEP.STEP_MISMATCH ) {
						Step = KS_NET_STEP.STEP_INI;
						m_nRxSize = 0;
						bMsbLenNext = true;
						nMsbLen = 0x0000;
						nLsbLen = 0x0000;	
						break;
					}
				}
				
				if ( receiveData != null )
				{
					// Each chunk is overwritten with 0xFF, then zeros, before it is dropped,
					// followed by a garbage collection request.
					Arrays.fill(receiveData, (byte) 0xFF);
					Arrays.fill(receiveData, (byte) 0);
					
					System.gc();
					Runtime.getRuntime().gc();
				}

				// Checks run in this order: a complete frame wins over a cancel and a cancel over
				// a timeout, so a frame completed in the same poll as a cancel still returns 0.
				if ( Step == KS_NET_STEP.STEP_END )
				{
					break;
				}

				if(!m_bReceiveData) {
					nRetValue = SmartCardRWKsNetConst.BXL_CANCEL_CARD;		// User Cancel
					break;
				}

				// 시간 초과
				if ( (System.currentTimeMillis() - lStart ) > nTimeOut )
				{
					// The limit is checked only after each poll, so the real wait can exceed
					// nTimeOut by up to about one second.
					nRetValue = SmartCardRWKsNetConst.BXL_RECVRESPONSE_ERROR;	// Timeout
					break;
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			// The interrupt flag is restored for the caller, and 4104 is returned instead of
			// throwing.
			Thread.currentThread().interrupt();
			nRetValue = 4104;		// Error
		} catch (NullPointerException npe) {
			// Raised when cSendData is null with a nonzero length or cRecvData is null while
			// receiving; both give 4104.
			npe.printStackTrace();
			nRetValue = 4104;		// Error
		}
		
		return nRetValue;
	}

	/**
	 * XOR of data[6] through data[length - 2]; for a frame from SendRecv that is the inner length
	 * bytes, command, payload and ETX, excluding the header, STX and the LRC slot itself.
	 */
	public byte getLRC(byte[] data, int length) {
	    int cLRC_Cal = 0x00;

	    for(int nCntLen = 0 ; nCntLen < length-7 ; nCntLen ++ )
	    {
	        int cntRead = 6 +nCntLen;                                            //6byte Header

	        // Adding 256 to a negative byte gives its unsigned value, so the result stays within 0
	        // to 255.
	        cLRC_Cal ^= ((data[cntRead] < 0)?(data[cntRead]+256):data[cntRead]);
	    }
	    
	    return (byte) (cLRC_Cal & 0xFF);
	}
	
	/* ============================================================================
	 Function : Covert Ascii data (e ,g 'AB', '23') to Byte data (e,g 0xAB ) 
	============================================================================ */
	public byte[] convertHexaToInteger( byte[] sData )
	{
	    // Output has half as many bytes as the input; the input length must be even, since an odd
	    // length makes the last pass read one past the end.
	    byte[] strHex = new byte[sData.length/2];
	    
	    // Each pair becomes high nibble then low nibble: "7F" gives (7 << 4) + 15 = 0x7F.
	    for(int cCnt = 0, cCnt2 = 0 ; cCnt < sData.length ; cCnt += 2, cCnt2++ )
	    	strHex[cCnt2] = (byte) ((CONVERTINT(sData[cCnt])<<4) + (CONVERTINT(sData[cCnt+1])&0xF));

		return strHex;
	}

	public byte CONVERTINT( byte c )
	{
	    // '0' to '9' map to 0 to 9 and 'A' to 'F' to 10 to 15; lowercase letters and other
	    // characters give values outside 0 to 15.
	    return (byte) (c > 0x39 ? c - 0x41 + 10 : c - 0x30);
	}
	
	/**
	 * States of the SendRecv parser, visited in declaration order for a good frame; STEP_MISMATCH
	 * is transient and SendRecv turns it straight back into STEP_INI.
	 */
	public enum KS_NET_STEP
	{
		STEP_INI,		// 0
		STEP_LEN,		// 1
		STEP_CID,		// 2
		STEP_DAT,		// 3
		STEP_ETX,		// 4
		STEP_LRC,		// 5
		STEP_END,		// 6
		STEP_MISMATCH	// 7
	}
}
