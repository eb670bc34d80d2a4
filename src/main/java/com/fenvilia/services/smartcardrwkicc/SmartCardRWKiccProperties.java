/*
 * Holds the reader/writer's UnifiedPOS properties: fixed capability and mode values, the current
 * ISO/EMV mode, the slot and presence-sensor masks, and the result codes and raw frames of IC card
 * and integrity replies. The base service registers an instance with the printer during claim, and
 * the 1.8 service reads and writes it through these accessors. parsingIcCardData is the one method
 * with logic. It splits a received frame, chooses result codes from its status and function-code
 * bytes, and stores the whole frame as IC card or integrity data.
 */
package com.fenvilia.services.smartcardrwkicc;

import com.fenvilia.services.CommonProperties;

/**
 * Among the fields declared here, only isoEmvMode, scSlot, scPresentSensor, icCardStatus, the two
 * result codes and the two parsed arrays can change after construction. The rest are final.
 */
public class SmartCardRWKiccProperties extends CommonProperties {

	/*************************** Capabilities ***************************/

	// 各プロパティのCapabilitiesは値を変更することができない。

	// Capabilityの値は機種、実装によって異なるため、それぞれのCapabilitiesを
	// 確認すること。

	/** カード搬送エラーのチェックが可能 */
	private final boolean capCardErrorDetection = false;

	/** インターフェイスモード */
	private final int capInterfaceMode = 4;

	/** エミュレーションモードが可能 */
	private final int capIsoEmvMode = 3;

	/** マルチSAM SCRW で各カードコネクタのカード状態を判別可のためOR指定 */
	private final int capSCPresentSensor = 0xE0000000;

	/** 物理的なカードコネクタ数 */
	private final int capSCSlots = 0xE0000000;

	/** ISO T=0, ISO T=1をサポート */
	private final int capTransmissionProtocol = 3;

	/*************************** Data ***************************/
	
	/** インターフェイスモード指定 */
	private final int interfaceMode = 4;

	/** ISOエミュレーションまたはEMVエミュレーションモード指定 */
	private int isoEmvMode = 2;

	/** マルチSAM SCRW で各カードコネクタのカード状態 */
	private int scPresentSensor = 0;

	/** マルチSAM SCRW で各カードコネクタを選択 */
	private int scSlot = 0;

	/** カードを介した外部セキュリティモジュール処理が進行中 */
	private final boolean transactionInProgress = false;

	/** トランスミッションプロトコル */
	private final int transmissionProtocol = 3;

	/*************************** Additional ***************************/
	
	
	public SmartCardRWKiccProperties() {
		// The arrays start empty rather than null, so the getters return empty arrays until a
		// setter replaces them, and the null branch of setParsedIcCardData always has an array to
		// clear.
		super();
		this.icCardStatus = new byte[0];
		this.icCardDataResultCode = 0x00;
		this.IntegrityDataResultCode = 0x00;
		this.parsedIntegrityData = new byte[0];
		this.parsedIcCardData = new byte[0];

	}

	/**
	 * @return capCardErrorDetection
	 */
	public boolean isCapCardErrorDetection() {
		return capCardErrorDetection;
	}

	/**
	 * @return capInterfaceMode
	 */
	public int getCapInterfaceMode() {
		return capInterfaceMode;
	}

	/**
	 * @return capIsoEmvMode
	 */
	public int getCapIsoEmvMode() {
		return capIsoEmvMode;
	}

	/**
	 * @return capSCPresentSensor
	 */
	public int getCapSCPresentSensor() {
		// The three top bits 0x80000000, 0x40000000 and 0x20000000 are the slot bits that the
		// service's setSCSlot tests.
		return capSCPresentSensor;
	}

	/**
	 * @return capSCSlots
	 */
	public int getCapSCSlots() {
		return capSCSlots;
	}

	/**
	 * @return capTransmissionProtocol
	 */
	public int getCapTransmissionProtocol() {
		return capTransmissionProtocol;
	}

	/**
	 * @return interfaceMode
	 */
	public int getInterfaceMode() {
		return interfaceMode;
	}

	/**
	 * @return isoEmvMode
	 */
	public int getIsoEmvMode() {
		return isoEmvMode;
	}

	/**
	 * @param isoEmvMode
	 *            セットする isoEmvMode
	 */
	public void setIsoEmvMode(int isoEmvMode) {
		// Stored without a range check. The service calls this only after the reader reports
		// success for the mode.
		this.isoEmvMode = isoEmvMode;
	}

	/**
	 * @return scPresentSensor
	 */
	public int getSCPresentSensor() {
		return scPresentSensor;
	}

	/**
	 * @param scPresentSensor
	 *            セットする scPresentSensor
	 */
	public void setSCPresentSensor(int scPresentSensor) {
		// The service's setSCSlot writes the same slot mask here and into scSlot.
		this.scPresentSensor = scPresentSensor;
	}

	/**
	 * @return scSlot
	 */
	public int getSCSlot() {
		return scSlot;
	}

	/**
	 * @param scSlot
	 *            セットする scSlot
	 */
	public void setSCSlot(int scSlot) {
		this.scSlot = scSlot;
	}

	/**
	 * @return transactionInProgress
	 */
	public boolean isTransactionInProgress() {
		return transactionInProgress;
	}

	/**
	 * @return transmissionProtocol
	 */
	public int getTransmissionProtocol() {
		return transmissionProtocol;
	}

	/**
	 * カードステータスの設定値
	 */
	private byte[] icCardStatus;

	/**
	 * ICカードデータの取得結果コード
	 */
	private int icCardDataResultCode;

	/**
	 * 完全性データの取得結果コード
	 */
	private int IntegrityDataResultCode;

	/**
	 * 完全性データ
	 */
	private byte[] parsedIntegrityData;

	/**
	 * ICカードデータ
	 */
	private byte[] parsedIcCardData;

	/**
	 * カードステータスを取得する。
	 * 
	 * @return カードステータス
	 */
	public byte[] getIcCardStatus() {
		return icCardStatus;
	}

	/**
	 * カードステータスを設定する。
	 * 
	 * @param icCardStatus 設定するカードステータス
	 */
	public void setIcCardStatus(byte[] icCardStatus) {
		// Keeps the caller's array itself, so later changes to that array show through the getter.
		this.icCardStatus = icCardStatus;
	}

	/**
	 * ICカードデータの取得結果コードを取得する。
	 * 
	 * @return ICカードデータの取得結果コード
	 */
	public int getReceivedIcCardDataResultCode() {
		return icCardDataResultCode;
	}

	/**
	 * ICカードデータの取得結果コードを設定する。
	 * 
	 * @param receivedIcCardDataResultCode
	 *            ICカードデータの取得結果コード
	 */
	public void setReceivedIcCardDataResultCode(int receivedIcCardDataResultCode) {
		this.icCardDataResultCode = receivedIcCardDataResultCode;
	}

	/**
	 * 完全性データの取得結果コードを取得する。
	 * 
	 * @return 完全性データの取得結果コード
	 */
	public int getReceivedIntegrityDataResultCode() {
		return IntegrityDataResultCode;
	}

	/**
	 * 完全性データの取得結果コードを設定する。
	 * 
	 * @param receivedIntegrityDataResultCode
	 *            完全性データの取得結果コード
	 */
	public void setReceivedIntegrityDataResultCode(
			int receivedIntegrityDataResultCode) {
		this.IntegrityDataResultCode = receivedIntegrityDataResultCode;
	}

	/**
	 * 完全性を取得する。
	 * 
	 * @return 完全性
	 */
	public byte[] getParsedIntegrityData() {
		return parsedIntegrityData;
	}

	/**
	 * 完全性を設定する。
	 * 
	 * @param parsedIntegrityData
	 *            完全性
	 */
	public void setParsedIntegrityData(byte[] parsedIntegrityData) {
		this.parsedIntegrityData = parsedIntegrityData;
	}

	/**
	 * ICカードデータを取得する。
	 * 
	 * @return ICカードデータ
	 */
	public byte[] getParsedIcCardData() {
		return parsedIcCardData;
	}

	/**
	 * ICカードデータを設定する。null の場合は現在のデータを0でクリアする。
	 * 
	 * @param receivedIcCardData
	 *            ICカードデータ
	 */
	public void setParsedIcCardData(byte[] receivedIcCardData) {
		// A null argument clears in place: the current array keeps its length and each byte
		// becomes 0, so holders of the old reference also see zeros. A non-null argument replaces
		// the reference without copying.
		if (receivedIcCardData == null) {
			for (int count = 0; count < parsedIcCardData.length; count++) {
				parsedIcCardData[count] = 0x00;
			}

		} else {
			this.parsedIcCardData = receivedIcCardData;
		}
	}

	/**
	 * 受信したICカードデータから各項目を切り出す。
	 * 
	 * @param receivedData 受信したデータ
	 */
	public void parsingIcCardData(byte[] receivedData) {
		int count = 0;
		byte[] receivedIntegrityModeReturnData = new byte[2];
		byte[] receivedIntegrityModeFunctionCodeData = new byte[1];
		// Frame layout read here: index 0 is skipped, 1-2 are return bytes, 3-5 are skipped, 6 is
		// the function code, and 7 to the end are status bytes. A 10-byte frame gives 3 status
		// bytes from indices 7-9. A frame shorter than 7 bytes gives a negative array size and
		// throws, and a 7-byte frame throws on status[0].
		byte[] receivedIntegrityModeStatusData = new byte[receivedData.length - 7];
		int currentBufferRead = 0;
		currentBufferRead++;
		for (count = 0; count < receivedIntegrityModeReturnData.length; count++) {
			receivedIntegrityModeReturnData[count] = receivedData[currentBufferRead];
			currentBufferRead++;
		}
		// 未使用の3バイトを読み飛ばす
		currentBufferRead++;
		currentBufferRead++;
		currentBufferRead++;
		receivedIntegrityModeFunctionCodeData[0] = receivedData[currentBufferRead];
		currentBufferRead++;
		for (count = 0; count < receivedIntegrityModeStatusData.length; count++) {
			receivedIntegrityModeStatusData[count] = receivedData[currentBufferRead];
			currentBufferRead++;
		}
		// 受信データのステータスチェック
		if (receivedIntegrityModeStatusData[0] != 0x00	&& receivedIntegrityModeStatusData[0] != 0x01
				&& receivedIntegrityModeStatusData[0] != 0x02
				&& receivedIntegrityModeStatusData[0] != 0x03) {
			// The byte is sign-extended to long, so 0xFFFFFFFFFFFFFFFFL matches status byte 0xFF,
			// and the F3 and F4 constants match 0xF3 and 0xF4. Any other value outside 0-3 leaves
			// every result code and stored frame unchanged.
			if (receivedIntegrityModeStatusData[0] == 0xFFFFFFFFFFFFFFFFL) {
				// Status 0xFF records -1 but keeps the previously stored IC card data.
				setReceivedIcCardDataResultCode(-1);
			} else if (receivedIntegrityModeStatusData[0] == 0xFFFFFFFFFFFFFFF3L) { // icCardRemoved
				setReceivedIcCardDataResultCode(3);
				setParsedIcCardData(receivedData);
			} else if (receivedIntegrityModeStatusData[0] == 0xFFFFFFFFFFFFFFF4L) { // invalidData
				setReceivedIcCardDataResultCode(4);
				setParsedIcCardData(receivedData);
			}
		} else {
			// For status 0 to 3 the function code decides. 0x30 and 0x40 set the integrity result
			// code to 5 or 6 and store the frame as integrity data. 0x50 sets the IC result code
			// to 8, and any other code sets it to 1, both storing the frame as IC card data. The
			// whole received frame is stored, not only the status bytes.
			if (receivedIntegrityModeFunctionCodeData[0] == 0x30) {
				setReceivedIntegrityDataResultCode(5);// validationInvalidCommand
				setParsedIntegrityData(receivedData);
			} else if (receivedIntegrityModeFunctionCodeData[0] == 0x40) {
				setReceivedIntegrityDataResultCode(6);// validationInvalidData
				setParsedIntegrityData(receivedData);
			} else if (receivedIntegrityModeFunctionCodeData[0] == 0x50) {
				setReceivedIcCardDataResultCode(8);
				setParsedIcCardData(receivedData);
			} else {
				setReceivedIcCardDataResultCode(1);
				setParsedIcCardData(receivedData);
			}
		}

		// 作業用バッファをクリアする
		for (count = 0; count < receivedIntegrityModeStatusData.length; count++) {
			// Zeros the local copy of the status bytes before the method returns.
			receivedIntegrityModeStatusData[count] = 0x00;
		}
	}

}
