package com.fenvilia.services;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;

import com.fenvilia.printer.SPP_R215;

import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

import jpos.JposConst;
import jpos.JposException;
import jpos.config.JposEntry;
import jpos.config.JposEntryConst;
import jpos.loader.JposServiceInstance;
import jpos.loader.JposServiceLoader;
import jpos.services.BaseService;
import jpos.services.EventCallbacks;

/**
 * What the smart card services share, written from their callers (only the members they use).
 * open() reads the device's bus ("deviceBus": Network or Bluetooth) and address ("address": ip:port or the
 * Bluetooth address) from the JavaPOS configuration's entry for the logical name (JposServiceLoader's entry
 * registry, filled from jpos.xml or by the caller), and makes the printer and the properties. The link over the
 * bus runs the writer (inputQueue to the device) and the reader task (the device to the claimed service's response
 * queue). Enabling opens it; so does a claimed service's command put on inputQueue while none is open (a release
 * after disabling, or with the device never enabled), so that its reply comes back. Disabling, which release()
 * does last, and close() close it.
 */
public abstract class CommonService implements BaseService, JposServiceInstance {
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	/** The bus and address a claim names; claim compares them with getDeviceBus() and getAddress(). */
	protected String address;
	protected String deviceBus;
	protected final ReaderRunnable readerRunnable = new ReaderRunnable();
	protected final BlockingQueue<PrintJob> inputQueue = new LinkedBlockingQueue<PrintJob>() {
		@Override
		public void put(PrintJob job) throws InterruptedException {
			if (properties != null && properties.isClaimed()) {
				try {
					connect();
				} catch (IOException e) {
					// reported as the interruption every caller of put already turns into a JposException
					throw new InterruptedException(e.getMessage());
				}
			}
			super.put(job);
		}
	};

	private String entryBus;
	private String entryAddress;
	private CommonProperties properties;
	private SPP_R215 printer;
	private ThreadPoolExecutor threadPoolExecutor;
	private int state = JposConst.JPOS_S_CLOSED;
	private Socket socket;
	private BluetoothSocket bluetoothSocket;
	private Future<?> writer;

	public abstract void claim(String deviceAddress, int timeout) throws JposException;

	public abstract void claim(String ip, int port, int timeout) throws JposException;

	protected abstract boolean validateDevice();

	/** The properties object of the service's kind, made by open(). */
	protected abstract CommonProperties createProperties();

	protected CommonProperties getProperties() {
		return properties;
	}

	protected SPP_R215 getPrinter() {
		return printer;
	}

	protected String getDeviceBus() {
		return entryBus;
	}

	protected String getAddress() {
		return entryAddress;
	}

	protected ThreadPoolExecutor getThreadPoolExecutor() {
		return threadPoolExecutor;
	}

	@Override
	public void open(String logicalName, EventCallbacks callbacks) throws JposException {
		JposEntry entry = JposServiceLoader.getManager().getEntryRegistry().getJposEntry(logicalName);
		if (entry == null) {
			throw new JposException(JposConst.JPOS_E_NOEXIST, "No JavaPOS entry for " + logicalName);
		}
		entryBus = (String) entry.getPropertyValue(JposEntryConst.DEVICE_BUS_PROP_NAME);
		entryAddress = (String) entry.getPropertyValue("address");
		printer = new SPP_R215();
		properties = createProperties();
		threadPoolExecutor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
		state = JposConst.JPOS_S_IDLE;
	}

	/** Disconnects and drops the claim without release(), so that closing needs no answer from the reader. */
	@Override
	public void close() throws JposException {
		setDeviceEnabled(false);
		properties.setClaimed(false);
		threadPoolExecutor.shutdownNow();
		threadPoolExecutor = null;
		state = JposConst.JPOS_S_CLOSED;
	}

	@Override
	public void deleteInstance() throws JposException {
	}

	@Override
	public boolean getClaimed() throws JposException {
		return properties.isClaimed();
	}

	@Override
	public boolean getDeviceEnabled() throws JposException {
		return properties.isDeviceEnabled();
	}

	@Override
	public void setDeviceEnabled(boolean enabled) throws JposException {
		if (!enabled) {
			disconnect();
			properties.setDeviceEnabled(false);
			return;
		}
		if (properties.isDeviceEnabled()) {
			return;
		}
		if (!getClaimed()) {
			throw new JposException(JposConst.JPOS_E_NOTCLAIMED, "The device is not claimed.");
		}
		try {
			connect();
		} catch (IOException e) {
			throw new JposException(JposConst.JPOS_E_NOHARDWARE, e.getMessage());
		}
		properties.setDeviceEnabled(true);
	}

	/** Opens the link to the claimed address and starts the writer and the reader task, unless it is open. */
	private synchronized void connect() throws IOException {
		if (writer != null) {
			return;
		}
		final OutputStream out;
		if ("Network".equals(deviceBus)) {
			int colon = address.lastIndexOf(':');
			socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
			readerRunnable.setInputStream(socket.getInputStream());
			out = socket.getOutputStream();
		} else if ("Bluetooth".equals(deviceBus)) {
			bluetoothSocket = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address)
					.createRfcommSocketToServiceRecord(SPP_UUID);
			bluetoothSocket.connect();
			readerRunnable.setInputStream(bluetoothSocket.getInputStream());
			out = bluetoothSocket.getOutputStream();
		} else {
			throw new IOException(deviceBus + " is not supported");
		}
		inputQueue.clear();
		writer = threadPoolExecutor.submit(new Runnable() {
			@Override
			public void run() {
				try {
					while (true) {
						out.write(inputQueue.take().data);
						out.flush();
					}
				} catch (InterruptedException | IOException e) {
					// disconnected
				}
			}
		});
		threadPoolExecutor.execute(readerRunnable);
	}

	private synchronized void disconnect() {
		if (writer != null) {
			writer.cancel(true);
			writer = null;
		}
		try {
			if (socket != null) socket.close();
			if (bluetoothSocket != null) bluetoothSocket.close();
		} catch (IOException e) {
			// already closed
		}
		socket = null;
		bluetoothSocket = null;
	}

	@Override
	public boolean getFreezeEvents() throws JposException {
		return properties.isFreezeEvents();
	}

	@Override
	public void setFreezeEvents(boolean freezeEvents) throws JposException {
		properties.setFreezeEvents(freezeEvents);
	}

	@Override
	public int getState() throws JposException {
		return state;
	}

	@Override
	public String getCheckHealthText() throws JposException {
		return properties.getCheckHealthText();
	}

	@Override
	public String getDeviceServiceDescription() throws JposException {
		return "SPP-R215 smart card reader service";
	}

	@Override
	public int getDeviceServiceVersion() throws JposException {
		return 1014000;
	}

	@Override
	public String getPhysicalDeviceDescription() throws JposException {
		return "SPP-R215 smart card reader";
	}

	@Override
	public String getPhysicalDeviceName() throws JposException {
		return "SPP-R215";
	}
}
