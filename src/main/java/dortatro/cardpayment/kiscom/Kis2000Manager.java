package dortatro.cardpayment.kiscom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.bluetoothlib.BlueToothLib;

public class Kis2000Manager {
	
	private boolean mIsOpen;
	private BlueToothLib mDevice;
	
	/**
	 * PDA와 Bluetooth Printer간 연결 시도
	 * @param context 매니저를 호출한 객체의 Context
	 * @return 연결 성공 여부를 반환 (true / false)
	 */
	public boolean openDevice(Context context) {
		if ( mDevice == null )
			mDevice = new BlueToothLib();
		int returnValue = mDevice.InitPort();
		Kis2000Message.openPortMessage(context, returnValue);
		
		if ( returnValue == 0 || returnValue == 115 )
			mIsOpen = true;
		else
			mIsOpen = false;
		return mIsOpen;
	}
	
	/**
	 * PDA와 Bluetooth Printer간 연결 성공 여부 반환
	 * @return 성공 여부를 반환 (true / false)
	 */
	public boolean isOpen() { return mIsOpen; }
	
	/**
	 * 직불 신용카드를 읽은 결과를 반환
	 * @return 신용카드 정보 반환
	 */
	public String getCardReadingData() {
		return mDevice.GetCRData();
	}
	
	/**
	 * 신용카드 정보를 지움
	 */
	public void resetCardReadingData() {
		mDevice.ResetCRData();
	}
	
	
	
	
	
	/**
	 * 특정 문자열을 출력
	 * @param context 메시지를 출력할 context
	 * @param msg 출력하고 싶은 문자열
	 */
	public void printText(final Context context, String msg) {
		final int returnValue = mDevice.DoPrinting(msg);
		// 인쇄는 백그라운드 스레드(UtilReceipt의 TaskPrint)에서 불리므로 메시지(Toast)는 메인 스레드에서 띄운다.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() { Kis2000Message.printTextMessage(context, returnValue); }
		});
	}
	
	
	/**
	 * 특정 문자열을 바코드로 출력
	 * @param context 메시지를 출력할 context
	 * @param msg 바코드로 출력하고 싶은 문자열
	 */
	public void printBarcode(Context context, String msg) {
		int returnValue = mDevice.PrintBarCode(msg, Kis2000Command.BARCODE_SYMBOLOGY, Kis2000Command.BARCODE_HEIGHT,
				Kis2000Command.BARCODE_WIDTH, Kis2000Command.BARCODE_ALIGNMENT, Kis2000Command.BARCODE_TEXTPOSITION);
		Kis2000Message.printBarcodeMessage(context, returnValue);
	}
	
	/**
	 * PDA와 Bluetooth Printer간의 연결을 해제
	 */
	public void closeDevice() {
		if ( mDevice != null )
			mDevice.ClosePort();
		mIsOpen = false;
	}
}
