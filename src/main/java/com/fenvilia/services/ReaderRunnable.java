package com.fenvilia.services;

import com.fenvilia.services.smartcardrwkicc.SmartCardRWKiccBaseService;
import com.fenvilia.services.smartcardrwnice.SmartCardRWNiceBaseService;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;

/**
 * The reader task: while the link to the device is open it reads what the device sends and puts each block it reads
 * (one reply) on the response queue of the service bound at claim. With no service bound the bytes are dropped.
 * It ends when the connection closes.
 */
public class ReaderRunnable implements Runnable {
	private volatile BlockingQueue<byte[]> responseQueue;
	private InputStream inputStream;

	public void setSmartCardRWNiceService(SmartCardRWNiceBaseService service, BlockingQueue<byte[]> queue) {
		setSmartCardRWService(service, queue);
	}

	public void setSmartCardRWKiccService(SmartCardRWKiccBaseService service, BlockingQueue<byte[]> queue) {
		setSmartCardRWService(service, queue);
	}

	/** Binds a service's response queue, or unbinds with (null, null). */
	public void setSmartCardRWService(CommonService service, BlockingQueue<byte[]> queue) {
		responseQueue = queue;
	}

	void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void run() {
		InputStream in = inputStream;
		byte[] buffer = new byte[4096];
		try {
			int n;
			while ((n = in.read(buffer)) > 0) {
				BlockingQueue<byte[]> queue = responseQueue;
				if (queue != null) {
					queue.put(Arrays.copyOf(buffer, n));
				}
			}
		} catch (IOException | InterruptedException e) {
			// disconnected
		}
	}
}
