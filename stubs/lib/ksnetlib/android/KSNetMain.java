/*
 * Replacement of the VAN's (KSNet) client library class ksnetlib.android.KSNetMain: not the maker's code.
 * Written from its callers in this app (AppRegisterDevice, Sign, CashReceiptIssue, CashReceiptCancel), with only
 * the members they use. It does not speak KSNet's real telegram format but this project's own line protocol with
 * the VAN stand-in (dortatro.stubs.VanServer):
 *   request: one line KIND|f1|f2|...\n in EUC-KR, KIND is AUTH (terminal id, business number) or APPROVAL (the 27
 *            strings of requestApproval in call order); a '|' or line break inside a field becomes a space.
 *   reply:   lines Key=Value, until the server closes.
 * The system property ksnet.host, when set, replaces the host the callers pass (the port stays).
 * An approval request without card data (null or empty) is refused here and no VAN is contacted.
 * encryptSign() does no encryption: it only encodes the signature bits in Base64 for the request line.
 */
package ksnetlib.android;

import android.graphics.Bitmap;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Base64;
import java.util.Hashtable;

public class KSNetMain {
	private static final String CHARSET = "EUC-KR";
	private static final int TIMEOUT = 10000;	// 연결/응답 대기 (ms)

	private String mErrorMessage = "";

	public KSNetMain() {
	}

	/** 단말기 인증 요청. 응답 (Status, Representative, FranchiseID, FranchiseAddress ...) 또는 실패시 null */
	public Hashtable<String, String> requestAuthentication(String host, int port, String terminalId, String businessNumber) {
		return request(host, port, "AUTH", new String[] { terminalId, businessNumber });
	}

	/** 승인 요청 (JA/JC/JG/JI). 응답 또는 실패시 null */
	public Hashtable<String, String> requestApproval(String host, int port, String classification, String terminalId,
			String franchiseName, String tradeNumber, String payType, String cardData, String installment,
			String amount, String taxFree, String tax, String supply, String workingKeyIndex, String password,
			String orgAuthNumber, String orgAuthDate, String filler1, String filler2, String filler3, String filler4,
			String filler5, String filler6, String filler7, String filler8, String filler9, String complex,
			String businessNumber, String signData) {
		if (cardData == null || cardData.length() == 0) {
			mErrorMessage = "카드 데이터가 없습니다.\n카드를 다시 읽어주십시오.";
			return null;
		}
		return request(host, port, "APPROVAL", new String[] { classification, terminalId, franchiseName, tradeNumber,
				payType, cardData, installment, amount, taxFree, tax, supply, workingKeyIndex, password,
				orgAuthNumber, orgAuthDate, filler1, filler2, filler3, filler4, filler5, filler6, filler7, filler8,
				filler9, complex, businessNumber, signData });
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/** 1 bit a pixel, MSB first, rows padded to whole bytes; a bit is set where the pixel differs from the background. */
	public byte[] bitmapTo1BitBitmap(Bitmap bitmap, int backgroundColor) {
		if (bitmap == null)
			return null;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		int rowBytes = (width + 7) / 8;
		byte[] data = new byte[rowBytes * height];
		int[] row = new int[width];
		for (int y = 0; y < height; y++) {
			bitmap.getPixels(row, 0, width, 0, y, width, 1);
			for (int x = 0; x < width; x++) {
				if (row[x] != backgroundColor)
					data[y * rowBytes + x / 8] |= (byte) (0x80 >> (x % 8));
			}
		}
		return data;
	}

	/** The signature bits in Base64 (no real encryption); null and an error message when nothing is signed. */
	public String encryptSign(byte[] signData) {
		boolean ink = false;
		for (int i = 0; signData != null && i < signData.length && !ink; i++)
			ink = signData[i] != 0;
		if (!ink) {
			mErrorMessage = "서명 데이터가 없습니다.\n서명을 해주십시오.";
			return null;
		}
		return Base64.getEncoder().encodeToString(signData);
	}

	private Hashtable<String, String> request(String host, int port, String kind, String[] fields) {
		String redirect = System.getProperty("ksnet.host");
		if (redirect != null && redirect.length() > 0)
			host = redirect;

		StringBuilder line = new StringBuilder(kind);
		for (String field : fields)
			line.append('|').append(field == null ? "" : field.replaceAll("[|\r\n]", " "));
		line.append('\n');

		Socket socket = new Socket();
		try {
			try {
				socket.connect(new InetSocketAddress(host, port), TIMEOUT);
			} catch (IOException e) {
				mErrorMessage = "VAN 서버에 연결할 수 없습니다.\n네트워크 상태를 확인해주십시오.";
				return null;
			}
			socket.setSoTimeout(TIMEOUT);
			OutputStream out = socket.getOutputStream();
			out.write(line.toString().getBytes(CHARSET));
			out.flush();

			Hashtable<String, String> reply = new Hashtable<String, String>();
			BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), CHARSET));
			String text;
			while ((text = in.readLine()) != null) {
				int eq = text.indexOf('=');
				if (eq > 0)
					reply.put(text.substring(0, eq), text.substring(eq + 1));
			}
			// 빈 응답은 승인으로 보이지 않게 실패로 처리
			if (reply.isEmpty()) {
				mErrorMessage = "VAN 서버의 응답이 없습니다.\n잠시 후 다시 시도해주십시오.";
				return null;
			}
			mErrorMessage = "";
			return reply;
		} catch (IOException e) {
			mErrorMessage = "VAN 서버와 통신 중 오류가 발생했습니다.\n잠시 후 다시 시도해주십시오.";
			return null;
		} finally {
			try {
				socket.close();
			} catch (IOException e) {
			}
		}
	}
}
