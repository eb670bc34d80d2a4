/*
 * Stand-in for the vendor's web server (install notice, genuine-certification / licence check, registration page)
 * and the VAN log server: plain HTTP on 127.0.0.1:80, reached through stubs/hosts (vendor.example, vanlog.example).
 * Not the vendor's server. As a licence server stand-in it always refuses: loginProcess.php answers "ret=0;".
 * It keeps what was posted to each path so a run can see it.
 */
package dortatro.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebServer {
	private static WebServer sInstance;

	private final HttpServer mServer;
	/** path -> posted form fields, in arrival order */
	private final List<Map.Entry<String, Map<String, String>>> mPosts = new ArrayList<>();

	public WebServer(int port) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.createContext("/", this::handle);
	}

	/** Starts the stand-in on port 80 once per JVM. */
	public static synchronized WebServer start() throws IOException {
		if (sInstance == null) {
			sInstance = new WebServer(80);
			sInstance.mServer.start();
		}
		return sInstance;
	}

	public void stop() {
		mServer.stop(0);
		synchronized (WebServer.class) {
			if (sInstance == this) sInstance = null;
		}
	}

	/** Fields posted to the last request whose path ends with the given name, or null. */
	public synchronized Map<String, String> lastPost(String pathEnd) {
		for (int i = mPosts.size() - 1; i >= 0; i--)
			if (mPosts.get(i).getKey().endsWith(pathEnd)) return mPosts.get(i).getValue();
		return null;
	}

	public synchronized void clear() {
		mPosts.clear();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String body;
		try (InputStream in = exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty()) continue;
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			fields.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		synchronized (this) {
			mPosts.add(Map.entry(path, fields));
		}

		String answer;
		int status = 200;
		if (path.endsWith("/ProgramRegist/loginProcess.php")) answer = "ret=0;";
		else if (path.endsWith("/ProgramState/install.php")) answer = "ret=1;";
		else if (path.endsWith("/manage/vanLogProcess.php")) answer = "ret=1;";
		else if (path.endsWith("/ProgramRegist/pda_rgst2.php")) answer = "<html><body>등록 요청: " + fields.get("parm_user_mac") + "</body></html>";
		else {
			answer = "not found";
			status = 404;
		}
		byte[] bytes = answer.getBytes("EUC-KR");
		exchange.getResponseHeaders().set("Content-Type", "text/html; charset=euc-kr");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
