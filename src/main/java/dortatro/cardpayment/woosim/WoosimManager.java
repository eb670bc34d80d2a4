package dortatro.cardpayment.woosim;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.UUID;

/**
 * 우심(Woosim) 프린터/카드리더와의 블루투스 시리얼(SPP) 연결.<br>
 * Payment, Withdrawal, CashReceiptIssue, CashReceiptCancel, UtilReceipt가 사용한다.
 * <p>
 * 상태(getState): 0 연결 없음, 1 시작됨(연결 대기), 2 연결중, 3 연결됨.<br>
 * 핸들러 메시지: what=1 연결됨, what=2 연결 실패 또는 연결 끊김,
 * what=3 수신 데이터 (obj=byte[], arg1=길이). stop() 뒤에는 이 연결의 메시지가 오지 않는다.
 */
public class WoosimManager {
	private static final String TAG = "WoosimManager";
	// Serial Port Profile UUID
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private static final int STATE_NONE = 0;
	private static final int STATE_LISTEN = 1;
	private static final int STATE_CONNECTING = 2;
	private static final int STATE_CONNECTED = 3;

	private static final int MESSAGE_CONNECTED = 1;
	private static final int MESSAGE_FAILED = 2;
	private static final int MESSAGE_READ = 3;

	private final Handler mHandler;
	private final BluetoothAdapter mAdapter;
	private ConnectThread mConnectThread;
	private ConnectedThread mConnectedThread;
	private int mState = STATE_NONE;

	public WoosimManager(Handler handler, BluetoothAdapter adapter) {
		mHandler = handler;
		mAdapter = adapter;
	}

	public synchronized int getState() {
		return mState;
	}

	/** 이전 연결을 정리하고 연결을 기다린다. 들어오는 연결은 받지 않는다(연결은 connect로만). */
	public synchronized void start() {
		cancelThreads();
		mState = STATE_LISTEN;
	}

	/** 장치에 연결을 시작한다. 결과는 what=1 또는 what=2로 알린다. */
	public synchronized void connect(BluetoothDevice device) {
		cancelThreads();
		mConnectThread = new ConnectThread(device);
		mState = STATE_CONNECTING;
		mConnectThread.start();
	}

	/** 연결된 동안만 보낸다. 다른 상태에서는 버린다. */
	public void write(byte[] data) {
		ConnectedThread thread;
		synchronized (this) {
			if (mState != STATE_CONNECTED) return;
			thread = mConnectedThread;
		}
		thread.write(data);
	}

	/** 연결을 끊는다. 아직 처리되지 않은 이 연결의 메시지(what 1~3)도 지운다. */
	public synchronized void stop() {
		cancelThreads();
		mState = STATE_NONE;
		mHandler.removeMessages(MESSAGE_CONNECTED);
		mHandler.removeMessages(MESSAGE_FAILED);
		mHandler.removeMessages(MESSAGE_READ);
	}

	private void cancelThreads() {
		if (mConnectThread != null) {
			mConnectThread.cancel();
			mConnectThread = null;
		}
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	private synchronized void connected(ConnectThread from, BluetoothSocket socket, InputStream in, OutputStream out) {
		// 연결중에 stop() 또는 다른 connect()가 불렸으면 이 연결은 버린다.
		if (from != mConnectThread) {
			close(socket);
			return;
		}
		mConnectThread = null;
		mConnectedThread = new ConnectedThread(socket, in, out);
		mState = STATE_CONNECTED;
		mConnectedThread.start();
		mHandler.obtainMessage(MESSAGE_CONNECTED).sendToTarget();
	}

	// 연결 실패 또는 끊김. 이미 정리된 스레드(stop 이후)에서 온 것이면 알리지 않는다.
	private synchronized void failed(Thread from) {
		if (from != mConnectThread && from != mConnectedThread) return;
		mConnectThread = null;
		mConnectedThread = null;
		mState = STATE_NONE;
		mHandler.obtainMessage(MESSAGE_FAILED).sendToTarget();
	}

	private static void close(BluetoothSocket socket) {
		try {
			if (socket != null) socket.close();
		} catch (IOException e) {
			Log.e(TAG, "close", e);
		}
	}

	private class ConnectThread extends Thread {
		private final BluetoothDevice mDevice;
		private volatile BluetoothSocket mSocket;

		ConnectThread(BluetoothDevice device) {
			mDevice = device;
		}

		public void run() {
			// 검색중이면 연결이 느려지므로 먼저 멈춘다.
			mAdapter.cancelDiscovery();
			InputStream in;
			OutputStream out;
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				in = mSocket.getInputStream();
				out = mSocket.getOutputStream();
			} catch (IOException | SecurityException e) {
				Log.e(TAG, "connect", e);
				close(mSocket);
				failed(this);
				return;
			}
			connected(this, mSocket, in, out);
		}

		void cancel() {
			close(mSocket);
		}
	}

	private class ConnectedThread extends Thread {
		private final BluetoothSocket mSocket;
		private final InputStream mIn;
		private final OutputStream mOut;
		private volatile boolean mCanceled;

		ConnectedThread(BluetoothSocket socket, InputStream in, OutputStream out) {
			mSocket = socket;
			mIn = in;
			mOut = out;
		}

		public void run() {
			byte[] buffer = new byte[1024];
			try {
				while (true) {
					int length = mIn.read(buffer);
					if (length < 0) throw new IOException("end of stream");
					if (mCanceled) return;
					mHandler.obtainMessage(MESSAGE_READ, length, -1, Arrays.copyOf(buffer, length)).sendToTarget();
				}
			} catch (IOException e) {
				if (mCanceled) return;
				Log.e(TAG, "link lost", e);
				close(mSocket);
				failed(this);
			}
		}

		void write(byte[] data) {
			try {
				mOut.write(data);
				mOut.flush();
			} catch (IOException e) {
				Log.e(TAG, "write", e);
			}
		}

		void cancel() {
			mCanceled = true;
			close(mSocket);
			// 소켓을 닫아도 read가 풀리지 않는 스트림도 있으므로 인터럽트한다.
			interrupt();
		}
	}
}
