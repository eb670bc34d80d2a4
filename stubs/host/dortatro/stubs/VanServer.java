/*
 * Stand-in for the VAN (KSNet card network) host: not the maker's code and not a rebuild of the card network.
 * A TCP server on 127.0.0.1, port 9562 for approvals and 9531 for terminal authentication, speaking this project's
 * KSNet line protocol with the KSNetMain replacement in stubs/lib; the app reaches it through
 * -Dksnet.host=127.0.0.1. Each answer is computed from the request:
 *   AUTH|terminal id|business number: a pair listed in van-terminals.txt (beside this file) gets Status=O with its
 *       merchant data, anything else Status=X.
 *   APPROVAL|f1..f27 (f1 classification, f6 card data, f14/f15 original approval number/date YYMMDD):
 *       JA->JB, JC->JD, JG->JH, JI->JJ with a new AuthNum; declined (Status=X) when the card's expiry (YYMM after
 *       '=' in f6) has passed, or when a cancel (JC, JI) names an approval this server never issued.
 * It keeps the last requests it received (split at '|', [0] = kind) for tests.
 */
package dortatro.stubs;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class VanServer {
	public static final int APPROVAL_PORT = 9562;
	public static final int AUTH_PORT = 9531;
	private static final Charset EUC_KR = Charset.forName("EUC-KR");
	private static final int MAX_REQUESTS = 100;
	private static final AtomicInteger sAuthNum = new AtomicInteger(10000000);
	private static VanServer sInstance;

	public final int approvalPort;
	public final int authPort;
	private final ServerSocket mApprovalSocket;
	private final ServerSocket mAuthSocket;
	private final List<Thread> mThreads = new ArrayList<>();
	private final List<String[]> mRequests = new ArrayList<>();
	/** issued approval number -> approval date YYMMDD */
	private final Map<String, String> mIssued = new HashMap<>();

	/** Starts listening on 127.0.0.1 at the given ports (0 = any free port; see approvalPort/authPort). */
	public VanServer(int approvalPort, int authPort) throws IOException {
		InetAddress local = InetAddress.getByName("127.0.0.1");
		mApprovalSocket = new ServerSocket(approvalPort, 50, local);
		mAuthSocket = new ServerSocket(authPort, 50, local);
		this.approvalPort = mApprovalSocket.getLocalPort();
		this.authPort = mAuthSocket.getLocalPort();
		listen(mApprovalSocket, "APPROVAL");
		listen(mAuthSocket, "AUTH");
	}

	/** Starts the stand-in on the default ports once per JVM. */
	public static synchronized VanServer start() throws IOException {
		if (sInstance == null)
			sInstance = new VanServer(APPROVAL_PORT, AUTH_PORT);
		return sInstance;
	}

	public void stop() {
		try {
			mApprovalSocket.close();
			mAuthSocket.close();
		} catch (IOException e) {
		}
		// the listening sockets are released only when the accepting threads have left accept()
		for (Thread thread : mThreads) {
			try {
				thread.join(1000);
			} catch (InterruptedException e) {
			}
		}
		synchronized (VanServer.class) {
			if (sInstance == this)
				sInstance = null;
		}
	}

	/** The last requests received, oldest first: fields split at '|', [0] = AUTH or APPROVAL. */
	public synchronized List<String[]> requests() {
		return new ArrayList<>(mRequests);
	}

	public synchronized void clear() {
		mRequests.clear();
	}

	private void listen(ServerSocket server, String kind) {
		Thread thread = new Thread(() -> {
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					if (!server.isClosed())
						answer(socket, kind);
				} catch (IOException e) {
					// closed by stop(), or a client that went away
				}
			}
		}, "VanServer-" + kind);
		thread.setDaemon(true);
		thread.start();
		mThreads.add(thread);
	}

	private void answer(Socket socket, String kind) throws IOException {
		socket.setSoTimeout(10000);
		String line = new BufferedReader(new InputStreamReader(socket.getInputStream(), EUC_KR)).readLine();
		if (line == null)
			return;
		String[] f = line.split("\\|", -1);
		synchronized (this) {
			mRequests.add(f);
			if (mRequests.size() > MAX_REQUESTS)
				mRequests.remove(0);
		}

		Map<String, String> reply;
		if (!f[0].equals(kind))
			reply = decline("잘못된 요청", kind + " 포트에 " + f[0] + " 요청");
		else if (kind.equals("AUTH"))
			reply = authenticate(f);
		else
			reply = approve(f);

		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> e : reply.entrySet())
			text.append(e.getKey()).append('=').append(e.getValue()).append('\n');
		OutputStream out = socket.getOutputStream();
		out.write(text.toString().getBytes(EUC_KR));
		out.flush();
	}

	private Map<String, String> authenticate(String[] f) throws IOException {
		if (f.length >= 3) {
			for (String[] t : terminals()) {
				if (t[0].equals(f[1].trim()) && t[1].equals(f[2].trim())) {
					Map<String, String> reply = new LinkedHashMap<>();
					reply.put("Status", "O");
					reply.put("FranchiseID", t[2]);		// AppRegisterDevice stores it as licensee_name
					reply.put("Representative", t[3]);
					reply.put("FranchiseAddress", t[4]);
					reply.put("Message1", "정상인증");
					return reply;
				}
			}
		}
		return decline("미등록 단말기", "단말기번호/사업자번호 확인");
	}

	private Map<String, String> approve(String[] f) {
		if (f.length != 28)
			return decline("전문 오류", "필드 수 " + (f.length - 1));
		String classification = f[1];
		String response;
		switch (classification) {
		case "JA": response = "JB"; break;
		case "JC": response = "JD"; break;
		case "JG": response = "JH"; break;
		case "JI": response = "JJ"; break;
		default: return decline("거래구분 오류", classification);
		}
		Date now = new Date();
		boolean cash = classification.equals("JG") || classification.equals("JI");

		// 카드 데이터 "카드번호=YYMM..." : 유효기간 경과 확인 (현금영수증은 '=' 없는 사용자 번호)
		String cardData = f[6];
		int eq = cardData.indexOf('=');
		if (eq >= 0 && cardData.length() >= eq + 5 && cardData.substring(eq + 1, eq + 5).matches("\\d{4}")
				&& Integer.parseInt(cardData.substring(eq + 1, eq + 5)) < Integer.parseInt(new SimpleDateFormat("yyMM").format(now))) {
			Map<String, String> reply = decline("유효기간경과", "카드사 문의요망");
			reply.put("Classification", response);
			return reply;
		}

		// 취소: 원거래 승인번호(f14), 원거래 일자(f15, YYMMDD)가 발급한 승인이어야 함
		if (classification.equals("JC") || classification.equals("JI")) {
			String date = f[15].replaceAll("\\D", "");
			if (date.length() > 6)
				date = date.substring(date.length() - 6);
			String issued;
			synchronized (this) {
				issued = mIssued.get(f[14].trim());
			}
			if (issued == null || !issued.equals(date)) {
				Map<String, String> reply = decline("원거래없음", "승인번호/일자 확인요망");
				reply.put("Classification", response);
				return reply;
			}
		}

		String authNum = String.valueOf(sAuthNum.incrementAndGet());
		String authDate = new SimpleDateFormat("yyMMddHHmmss").format(now);
		synchronized (this) {
			mIssued.put(authNum, authDate.substring(0, 6));
		}
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("Classification", response);
		reply.put("Status", "O");
		reply.put("AuthNum", authNum);
		reply.put("Authdate", authDate);
		reply.put("CardName", cash ? "현금영수증" : "테스트카드");
		reply.put("CompName", cash ? "국세청" : "테스트카드사");
		reply.put("FranchiseID", f[2]);		// 가맹점 번호: 단말기 번호로 대신함
		reply.put("Message1", classification.equals("JA") || classification.equals("JG") ? "정상승인" : "정상취소");
		reply.put("Message2", "OK: " + authNum);
		return reply;
	}

	private static Map<String, String> decline(String message1, String message2) {
		Map<String, String> reply = new LinkedHashMap<>();
		reply.put("Status", "X");
		reply.put("Message1", message1);
		reply.put("Message2", message2);
		reply.put("Notice1", "VAN 스탠드인 헬프데스크");
		return reply;
	}

	/** Lines of van-terminals.txt: terminal id|business number|merchant name|representative|address */
	private static List<String[]> terminals() throws IOException {
		InputStream in = VanServer.class.getResourceAsStream("van-terminals.txt");
		if (in == null)
			in = new FileInputStream("stubs/host/dortatro/stubs/van-terminals.txt");
		List<String[]> list = new ArrayList<>();
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] t = line.split("\\|", -1);
				if (!line.startsWith("#") && t.length >= 5)
					list.add(t);
			}
		}
		return list;
	}
}
