/*
 * Turns return codes from the Bluetooth printer library into short Toast messages in Korean.
 * Success codes show nothing, and any code not listed falls to a generic unknown-error message.
 * Kis2000Manager calls these right after each library call, so they must run on a thread with a
 * Looper, which is why printText posts its call to the main looper.
 */
package dortatro.cardpayment.kiscom;

import android.content.Context;
import android.widget.Toast;

public class Kis2000Message {
	/**
	 * 0 and 115 stay silent, matching the codes openDevice treats as a successful open. The other
	 * listed codes report a failed connection, a device fault, no paired printer, two or more
	 * paired printers, or phone Bluetooth switched off.
	 */
	public static void openPortMessage(Context context, int returnValue) {
		switch ( returnValue ) {
			case 0 :
			case 115 :
				break;
			case 101 :
				Toast.makeText(context, "블루투스 장치에 연결 할 수 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			case 111 :
				Toast.makeText(context, "블루투스 장치에 이상이 있습니다.", Toast.LENGTH_SHORT).show();
				break;
			case 112 :
				Toast.makeText(context, "블루투스 장치와 페어링 된 프린터가 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			case 113 :
				Toast.makeText(context, "블루투스 장치와 페어링된 프린터가 2개 이상입니다.", Toast.LENGTH_SHORT).show();
				break;
			case 114 :
				Toast.makeText(context, "휴대폰 블루투스 전원 off상태 (블루투스 전원 on 후 사용하세요)", Toast.LENGTH_SHORT).show();
				break;
			default :
				Toast.makeText(context, "블루투스 장치와의 연결에서 알 수 없는 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	/**
	 * Only 0 is silent. 101 means printing without an open port, 111 means the printer is off or
	 * out of range, and 203 means it is out of paper.
	 */
	public static void printTextMessage(Context context, int returnValue) {
		switch ( returnValue ) {
			case 0 :
				break;
			case 101 :
				Toast.makeText(context, "블루투스 장치의 포트를 열지 않고 출력을 시도했습니다. (Disconnect 상태)", Toast.LENGTH_SHORT).show();
				break;
			case 111 :
				Toast.makeText(context, "블루투스 장치의 프린터 전원이 꺼져있거나 PDA와 너무 멀리 떨어져 있어서 블루투스 통신을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			case 203:
				Toast.makeText(context, "블루투스 프린터의 용지가 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			default :
				Toast.makeText(context, "블루투스 연결에서 알 수 없는 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	/**
	 * Adds 200 for a barcode whose digit count does not fit.
	 */
	public static void printBarcodeMessage(Context context, int returnValue) {
		switch( returnValue ) {
			case 0 :
				break;
			case 101 :
				Toast.makeText(context, "블루투스 포트를 열지 않고 출력을 시도했습니다. (Disconnect 상태)", Toast.LENGTH_SHORT).show();
				break;
			case 111 :
				Toast.makeText(context, "프린터의 전원이 꺼져있거나 PDA와 너무 멀리 떨어져 있어서 블루투스 통신을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			case 200 :
				Toast.makeText(context, "바코드 자릿수가 맞지 않습니다.", Toast.LENGTH_SHORT).show();
				break;
			case 203 :
				Toast.makeText(context, "프린터의 용지가 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			default :
				Toast.makeText(context, "블루투스 연결에서 알 수 없는 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				break;
		}
	}
	
	/**
	 * Adds 106 for an invalid bitmap file and otherwise mirrors the barcode codes except 200.
	 */
	public static void printBitmapMesage(Context context, int returnValue) {
		switch( returnValue ) {
			case 0 :
				break;
			case 101 :
				Toast.makeText(context, "블루투스 포트를 열지 않고 출력을 시도했습니다. (Disconnect 상태)", Toast.LENGTH_SHORT).show();
				break;
			case 106 :
				Toast.makeText(context, "잘못된 비트맵 파일을 사용했습니다.", Toast.LENGTH_SHORT).show();
				break;				
			case 111 :
				Toast.makeText(context, "프린터의 전원이 꺼져있거나 장치와 너무 멀리 떨어져 있어서 블루투스 통신을 할 수 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			case 203 :
				Toast.makeText(context, "프린터의 용지가 없습니다.", Toast.LENGTH_SHORT).show();
				break;
			default :
				Toast.makeText(context, "블루투스 연결에서 알 수 없는 오류가 발생하였습니다.", Toast.LENGTH_SHORT).show();
				break;
		}
	}
}
