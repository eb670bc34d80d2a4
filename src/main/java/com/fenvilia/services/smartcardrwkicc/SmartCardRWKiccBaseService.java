/*
 * Base UnifiedPOS smart card reader/writer service that talks to the card unit over the printer
 * connection. Each reader operation puts a command built by getPrinter() into the inherited input
 * queue as a PrintJob with id -1. It then blocks on the private response queue, which is handed to
 * readerRunnable during claim, until a reply frame arrives. Byte 3 of a reply is the result code,
 * and getResponseString turns it into text. claim must succeed before release, and checkHealth
 * also needs the device enabled.
 */
package com.fenvilia.services.smartcardrwkicc;

import com.fenvilia.printer.SPP_R215;
import com.fenvilia.services.CommonService;
import com.fenvilia.services.PrintJob;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import jpos.JposConst;
import jpos.JposException;

/**
 * Subclasses add the per-version property accessors, while this class owns the claim/release
 * lifecycle and the request/reply handshake.
 */
public abstract class SmartCardRWKiccBaseService extends CommonService {
	
	
    /**
     * デバックログ用のタグ
     */
	private static final String TAG = SmartCardRWKiccBaseService.class.getSimpleName();

	/**
	 * レスポンスキュー
	 */
	private final LinkedBlockingQueue<byte[]> responseQueue = new LinkedBlockingQueue<byte[]>();

	@Override
	public void claim(String deviceAddress, int timeout) throws JposException {
		// Records the requested endpoint and bus so the private claim can compare them with the
		// bus and address the service was opened on.
		address = deviceAddress;
		deviceBus = "Bluetooth";
		this.claim();
	}

	@Override
	public void claim(String ip, int port, int timeout) throws JposException {
		// Network endpoints are matched as the single string ip + ":" + port, which must equal
		// getAddress() exactly.
		address = ip + ":" + port;
		deviceBus = "Network";
		this.claim();
	}

	@Override
	public void claim(int timeout) throws JposException {
		// USB leaves address as it was, and the private claim skips the address comparison for
		// this bus.
		deviceBus = "USB";
		this.claim();
	}

	/**
	 * クレームします。
	 * 
	 */
	private void claim() throws JposException {
		// A second claim is rejected before any device traffic.
		if (getClaimed()) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This device is already claimed");
		}
		
		// Rejects three cases: a bus different from getDeviceBus(), a different address on a
		// non-USB bus, or a null thread pool executor.
		if (!deviceBus.equals(getDeviceBus()) || (!deviceBus.equals("USB")
				&& !address.equals(getAddress()))
				|| (getThreadPoolExecutor() == null)) {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This device cannot be claimed for exclusive access.");
		}

		// 接続確認
		readerRunnable.setSmartCardRWKiccService(this, responseQueue);
		// The reader is given this service and the response queue before validation, and if
		// validation fails that registration is undone before throwing.
		if (!validateDevice()) {
			readerRunnable.setSmartCardRWService(null, null);
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"This device cannot be claimed for exclusive access.");

		}

		// The device is marked claimed and online only after validation succeeds, so a failed
		// claim leaves both properties unchanged.
		getProperties().setClaimed(true);
		getProperties().setPowerState(JposConst.JPOS_PS_ONLINE);
	}

	@Override
	public void checkHealth(int level) throws JposException {
		if (getDeviceEnabled()) {
			if (level == JposConst.JPOS_CH_INTERNAL) {
				try {
					// The status command is queued, and the call then blocks with no timeout until
					// one reply can be taken.
					inputQueue.put(new PrintJob(-1, getPrinter().getSCStatusData()));
					byte[] receivedData = responseQueue.take();

					// Byte 3 is the result code. The & 0xff turns the signed byte into 0..255 so
					// that codes such as 0xA2 (byte value -94) match the switch cases.
					if (receivedData[3] != 0x00) {
						throw new JposException(JposConst.JPOS_E_ILLEGAL,
								getResponseString(receivedData[3] & 0xff));
					} else {
						// Byte 4 is the card status bitfield that getCardStatusString formats.
						getProperties().setCheckHealthText(
								getCardStatusString(receivedData[4]));
					}
				} catch (InterruptedException e) {
				    // An interrupted wait is reported as JPOS_E_ILLEGAL carrying the interruption
				    // message.
				    throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
				} 
			} else {
				throw new JposException(JposConst.JPOS_E_ILLEGAL,
								"The specified health check level is not supported by the UnifiedPOS Service.");
			}
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The device is not enabled.");
		}
	}

	@Override
	public void directIO(int command, int[] data, Object object)
			throws JposException {

		// Only command 0 is accepted. object must be a byte[] or the cast throws
		// ClassCastException, and data is not read.
		if (command == 0) {
			
			byte[] query = (byte[]) object;
			
			try {
				// Unlike checkHealth, this method takes no reply from the response queue.
				inputQueue.put(new PrintJob(-1, getPrinter().getSCReadData(query)));
			} catch (InterruptedException e) {
			    throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
			}
			
        } else {
            throw new JposException(JposConst.JPOS_E_ILLEGAL,
                    "Command is invalid");
        }
	}

	@Override
	public void release() throws JposException {
		if (getClaimed()) {
			try {
				// Powers the card down and waits for one reply, then clears the queue so later
				// requests do not take replies left from this session.
				inputQueue.put(new PrintJob(-1, getPrinter().getSCPowerDownData()));
				responseQueue.take();
				responseQueue.clear();
			} catch (InterruptedException e) {
			    throw new JposException(JposConst.JPOS_E_ILLEGAL, e.getMessage());
			}

			// コントロールプロパティのクリア
			setDeviceEnabled(false);
			// Properties are reset only after the power-down reply arrives, so an interrupted wait
			// throws and leaves the device claimed.
			getProperties().setClaimed(false);
			getProperties().setPowerState(JposConst.JPOS_PS_OFF_OFFLINE);
			return;
		} else {
			throw new JposException(JposConst.JPOS_E_ILLEGAL,
					"The application does not have exclusive access to the device.");
		}
	}

	/**
	 * {@inheritDoc} 
	 */
	@Override
	protected boolean validateDevice() {
		// Only an SPP_R215 printer can host this reader. The properties object is registered with
		// it, and any other printer makes claim fail.
		if (getPrinter() instanceof SPP_R215) {
			((SPP_R215) getPrinter())
					.addSmartCardRWKicc((SmartCardRWKiccProperties) getProperties());  
            
            return true;
        } else {
           return false;  
        }
	}
	
	@Override
	protected SmartCardRWKiccProperties createProperties() {
		return new SmartCardRWKiccProperties();
	}

	/**
	 * レスポンスキュー取得
	 * 
	 * @return レスポンスキュー
	 */
	protected BlockingQueue<byte[]> getResponseQueue() {
	    // Subclasses take replies from this same queue, pairing each command they send with the
	    // next reply taken.
	    return responseQueue;
	}

	/**
	 * 
	 * カードステータスを文字列に変換する。
	 * 
	 * @param cardStatus
	 *            カードステータス
	 * @return 文字列のカードステータス
	 */
	private String getCardStatusString(int cardStatus) {
		StringBuffer tmpStringBuffer = new StringBuffer();

		// The two low bits give the power (01 5V, 02 3V, 03 1.8V), and bit 0x08 marks card
		// presence. Example: 0x09 gives "Power supply = 5V\nCard inserted", and 0x02 gives "Power
		// supply = 3V\nCard not inserted".
		if ((cardStatus & 0x03) == 0x01) {
			tmpStringBuffer.append("Power supply = 5V\n");
		} else if ((cardStatus & 0x03) == 0x02) {
			tmpStringBuffer.append("Power supply = 3V\n");
		} else if ((cardStatus & 0x03) == 0x03) {
			tmpStringBuffer.append("Power supply = 1.8V\n");
		}

		if ((cardStatus & 0x08) == 0x08) {
			tmpStringBuffer.append("Card inserted");
		} else {
			tmpStringBuffer.append("Card not inserted");
		}
		return tmpStringBuffer.toString();
	}

	/**
	 * レスポンスメッセージを取得
	 * @param response レスポンスコード
	 * @return　レスポンスメッセージ
	 */
	protected String getResponseString(int response) {

		// Codes without a case, such as 0x04, return "Unknown status". The argument must already
		// be unsigned, because a raw negative byte matches none of the cases from 0xA2 up.
		String returnString = "Unknown status";
		
        switch (response) {
        	case 0x00:
        		returnString = "Command successful.";
        		break;
        	case 0x01:
        		returnString = "Wrong command length.";
        		break;
        	case 0x02:
        		returnString = "The reader detects an excessive current. The card is powered off.";
        		break;
        	case 0x03:
        		returnString = "The reader detects a defective voltage. The card is powered off.";
        		break;
        	case 0x07:
        	case 0x08:
        	case 0x09:
        	case 0x0A:
        		returnString = "The byte displayed is invalid.";
        		break;
        	case 0x15:
        		returnString = "The byte displayed is invalid.";
        		break;
        	case 0xA2:
        		returnString = "The card is short-circuiting. The card is powered off";
        		break;
        	case 0xA3:
        		returnString = "The ATR is too long (the number of bytes is greater than 33).";
        		break;
        	case 0xB0:
        		returnString = "The reader is in EMV mode and the T=1 message sent by the card is too long. The buffer is limited to 254 bytes under the T=1 protocol.";
        		break;
        	case 0xBB:
        		returnString = "The reader has encountered a protocol error in the EMV mode (for example, erroneous first byte of the ATR, bad checksum (TCK) character, parity error, timeout during reception of the ATR, ATR is not EMVcompliant).";
        		break;
        	case 0xBD:
        		returnString = "Card protocol error during a T=1 exchange.";
        		break;
        	case 0xBE:
        		returnString = "The APDU command length is wrong.";
        		break;
        	case 0xF7:
        		returnString = "The checksum byte (TCK) of the ATR is invalid (reader in PC/SC - ISO mode).";
        		break;
        	case 0xF8:
        		returnString = "The first byte (TS) of the ATR is invalid (reader in PC/SC - ISO mode).";
        		break;
        	case 0xFD:
        		returnString = "Parity error during a microprocessor exchange.";
        		break;
        	case 0xFE:
        		returnString = "The card is not present or it is mute.";
        		break;
        	default:
        		break;
		}
        return returnString;
	}
}
