package com.fenvilia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import com.fenvilia.services.smartcardrwkicc.SmartCardRWKiccService18;
import com.fenvilia.services.smartcardrwksnet.SmartCardRWKsNetService19;
import com.fenvilia.services.smartcardrwnice.SmartCardRWNiceService114;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

import dortatro.stubs.SppR215Reader;
import jpos.JposConst;
import jpos.JposException;
import jpos.SmartCardRWKsNetConst;
import jpos.SmartCardRWNiceConst;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

/** The smart card services over the Network bus against the SPP-R215 reader stand-in. */
public class SmartCardRWTest {
	/**
	 * Passed to the KS_NET credit and fallback calls; the credit reply ends with these same twelve
	 * digits.
	 */
	private static final byte[] ACCOUNT = "000000012345".getBytes();
	private static SppR215Reader reader;
	private static SppR215Reader ksReader;

	@BeforeClass
	public static void configure() throws Exception {
		// Two devices because a KS_NET service's claim at the plain reader's port is refused; the
		// second one is built with ksnet set to true.
		reader = configure("Reader", false);
		ksReader = configure("KsNetReader", true);
	}

	private static SppR215Reader configure(String logicalName, boolean ksnet) throws Exception {
		SppR215Reader device = new SppR215Reader(ksnet);
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("logicalName", logicalName);
		entry.addProperty("deviceBus", "Network");
		// The ip:port form that CommonService.connect splits at the last colon; claim compares the
		// claimed values with it, so port + 1 is refused.
		entry.addProperty("address", "127.0.0.1:" + device.port);
		JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);
		return device;
	}

	@Before
	public void insertCard() {
		// The flags are static and shared, so tests that pull the card, power it or inject an
		// error would otherwise leak that into the next test.
		reader.card = ksReader.card = true;
		reader.powered = false;
		ksReader.error = null;
	}

	private static <T extends CommonService> T open(T service, boolean enable) throws JposException {
		// Only the KS_NET service type selects the second device and its logical name; every other
		// service uses "Reader".
		SppR215Reader device = service instanceof SmartCardRWKsNetService19 ? ksReader : reader;
		service.open(device == reader ? "Reader" : "KsNetReader", null);
		service.claim("127.0.0.1", device.port, 1000);
		// With false this runs the disabling path (disconnect) rather than skipping the call.
		service.setDeviceEnabled(enable);
		return service;
	}

	private static JposException refused(ThrowingRunnable call) {
		// Every refusal these tests check carries JPOS_E_ILLEGAL; the exception is returned so
		// that readData can compare its message.
		JposException e = assertThrows(JposException.class, call);
		assertEquals(JposConst.JPOS_E_ILLEGAL, e.getErrorCode());
		return e;
	}

	@Test
	public void claim() throws Exception {
		SmartCardRWNiceService114 nice = new SmartCardRWNiceService114();
		nice.open("Reader", null);
		// A different port and a Bluetooth address both differ from the entry and are refused; a
		// second claim of an already claimed service is refused as well.
		refused(() -> nice.claim("127.0.0.1", reader.port + 1, 1000));
		refused(() -> nice.claim("00:11:22:33:44:55", 1000));
		nice.claim("127.0.0.1", reader.port, 1000);
		assertEquals(JposConst.JPOS_PS_ONLINE, nice.getPowerState());
		refused(() -> nice.claim("127.0.0.1", reader.port, 1000));
		nice.close();
	}

	@Test
	public void checkHealth() throws Exception {
		SmartCardRWNiceService114 nice = open(new SmartCardRWNiceService114(), false);
		// Refused while claimed but disabled; once enabled, the text follows the card flag.
		refused(() -> nice.checkHealth(JposConst.JPOS_CH_INTERNAL));
		nice.setDeviceEnabled(true);
		nice.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Card inserted", nice.getCheckHealthText());
		reader.card = false;
		nice.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Card not inserted", nice.getCheckHealthText());
		nice.close();
	}

	@Test
	public void readData() throws Exception {
		SmartCardRWNiceService114 nice = open(new SmartCardRWNiceService114(), true);
		int[] count = new int[1];
		String[] data = { "00A4" };
		nice.readData(SmartCardRWNiceConst.SC_READ_DATA, count, data);
		// The reply is the request followed by 9000, and count receives its length: "00A49000" has
		// 8 characters.
		assertEquals("00A49000", data[0]);
		assertEquals(8, count[0]);
		reader.card = false;
		assertEquals("The card is not present or it is mute.",
				refused(() -> nice.readData(SmartCardRWNiceConst.SC_READ_DATA, count, new String[] { "00A4" })).getMessage());
		nice.close();
	}

	@Test
	public void niceVendorCommand() throws Exception {
		SmartCardRWNiceService114 nice = open(new SmartCardRWNiceService114(), true);
		byte[] info = new byte[64];
		assertEquals(0, nice.getSystemInformation(info));
		assertEquals(SppR215Reader.INFO, new String(info).trim());
		// One byte of key data is refused with BXL_INVALID_PARAMETER as a return value, not an
		// exception.
		assertEquals(SmartCardRWNiceConst.BXL_INVALID_PARAMETER, nice.DIKDownload(new byte[] { 1 }, new byte[64]));
		byte[] event = new byte[8];
		assertEquals(0, nice.checkCardReadingEvent(event));
		assertEquals('1', event[0]);
		reader.card = false;
		// With the card pulled, the failure comes back as BXL_RECVRESPONSE_ERROR rather than a
		// thrown exception.
		assertEquals(SmartCardRWNiceConst.BXL_RECVRESPONSE_ERROR, nice.creditTransaction("00".getBytes(), new byte[64]));
		nice.close();
	}

	@Test
	public void kiccReadAndRelease() throws Exception {
		SmartCardRWKiccService18 kicc = open(new SmartCardRWKiccService18(), true);
		int[] count = new int[1];
		String[] data = { "00B2" };
		kicc.readData(SmartCardRWNiceConst.SC_READ_DATA, count, data);
		assertEquals("00B29000", data[0]);
		// A read leaves the card powered, and release must power it down before the claim is
		// dropped.
		assertTrue(reader.powered);
		kicc.release();
		assertFalse(reader.powered);
		kicc.close();
	}

	/**
	 * Release must still reach the reader after disabling and when the device was never enabled;
	 * CommonService reopens the link when a claimed service queues a command.
	 */
	@Test
	public void kiccReleaseWhenDisabledOrNeverEnabled() throws Exception {
		SmartCardRWKiccService18 kicc = open(new SmartCardRWKiccService18(), true);
		kicc.readData(SmartCardRWNiceConst.SC_READ_DATA, new int[1], new String[] { "00B2" });
		kicc.setDeviceEnabled(false);
		released(kicc);
		kicc.close();
		assertNoConnection();
		SmartCardRWKiccService18 claimedOnly = open(new SmartCardRWKiccService18(), false);
		// Set by hand because this service has read nothing, so only release's power-down can
		// clear it.
		reader.powered = true;
		released(claimedOnly);
		claimedOnly.close();
		assertNoConnection();
	}

	private static void assertNoConnection() throws InterruptedException {
		// Polls up to 50 times at 20 ms, about one second, because the device sees the socket
		// close on its own thread.
		for (int i = 0; i < 50 && reader.clients.get() > 0; i++) Thread.sleep(20);
		assertEquals(0, reader.clients.get());
	}

	private static void released(SmartCardRWKiccService18 kicc) throws Exception {
		FutureTask<Void> release = new FutureTask<>(() -> {
			kicc.release();
			return null;
		});
		new Thread(release).start();
		// Runs release on another thread so that a release waiting for a reply that never comes
		// fails after 3 seconds instead of hanging the test.
		release.get(3, TimeUnit.SECONDS);
		assertFalse(reader.powered);
		assertFalse(kicc.getClaimed());
	}

	@Test
	public void releaseAndClose() throws Exception {
		SmartCardRWNiceService114 nice = new SmartCardRWNiceService114();
		nice.open("Reader", null);
		// Releasing before any claim is refused.
		refused(nice::release);
		nice.claim("127.0.0.1", reader.port, 1000);
		nice.setDeviceEnabled(true);
		nice.release();
		assertFalse(nice.getDeviceEnabled());
		assertFalse(nice.getClaimed());
		// Release also disables and drops the link, which assertNoConnection checks.
		assertEquals(JposConst.JPOS_PS_OFF_OFFLINE, nice.getPowerState());
		assertNoConnection();
		nice.close();
		assertEquals(JposConst.JPOS_S_CLOSED, nice.getState());
		// After close, claim is refused.
		refused(() -> nice.claim("127.0.0.1", reader.port, 1000));
	}

	@Test
	public void ksnetClaimAndRelease() throws Exception {
		SmartCardRWKsNetService19 ks = new SmartCardRWKsNetService19();
		ks.open("KsNetReader", null);
		// The plain reader's port differs from the KsNetReader entry's address.
		refused(() -> ks.claim("127.0.0.1", reader.port, 1000));
		ks.claim("127.0.0.1", ksReader.port, 1000);
		refused(() -> ks.claim("127.0.0.1", ksReader.port, 1000));
		ks.setDeviceEnabled(true);
		ks.checkHealth(JposConst.JPOS_CH_INTERNAL);
		assertEquals("Card inserted", ks.getCheckHealthText());
		ks.release();
		assertFalse(ks.getClaimed());
		refused(() -> ks.checkHealth(JposConst.JPOS_CH_INTERNAL));
		ks.close();
	}

	@Test
	public void ksnetDeviceInformation() throws Exception {
		SmartCardRWKsNetService19 ks = open(new SmartCardRWKsNetService19(), true);
		byte[] info = new byte[64];
		assertEquals(0, ks.getDeviceInformation("01".getBytes(), info));
		// The reply echoes the request "01", then a space, then INFO.
		assertEquals("01 " + SppR215Reader.INFO, new String(info).trim());
		ks.close();
	}

	@Test
	public void ksnetCheckIntegrity() throws Exception {
		SmartCardRWKsNetService19 ks = open(new SmartCardRWKsNetService19(), true);
		assertEquals(SmartCardRWKsNetConst.KS_NET_SUCCESS, ks.checkIntegrity("0123456789012345".getBytes()));
		ks.close();
	}

	@Test
	public void ksnetCreditTransaction() throws Exception {
		SmartCardRWKsNetService19 ks = open(new SmartCardRWKsNetService19(), true);
		byte[] out = new byte[64];
		int[] length = new int[1];
		assertEquals(0, ks.creditTransaction(ACCOUNT, "POS000001".getBytes(), 10, out, length));
		// The out array holds CARD followed by the account digits, and length[0] receives the
		// number of bytes.
		assertEquals(SppR215Reader.CARD + "000000012345", new String(out, 0, length[0]));
		ks.close();
	}

	@Test
	public void ksnetFallback() throws Exception {
		SmartCardRWKsNetService19 ks = open(new SmartCardRWKsNetService19(), true);
		byte[] out = new byte[64];
		int[] length = new int[1];
		assertEquals(0, ks.fallbackTransaction(ACCOUNT, 5000, 10, out, length));
		// The fallback reply is CARD followed by "=" and the amount, here "=5000".
		assertEquals(SppR215Reader.CARD + "=5000", new String(out, 0, length[0]));
		ks.close();
	}

	@Test
	public void ksnetResultCodeIsUnsigned() throws Exception {
		SmartCardRWKsNetService19 ks = open(new SmartCardRWKsNetService19(), true);
		// Each call must return the two bytes as an unsigned result: (0x01 << 8) | 0x82 = 0x0182 =
		// 386; taking 0x82 as a signed byte (-126, 0xFFFFFF82) would give -126. These calls also
		// take null for the length array.
		ksReader.error = new byte[] { 0x01, (byte) 0x82 };
		assertEquals(0x0182, ks.getDeviceInformation("01".getBytes(), new byte[64]));
		assertEquals(0x0182, ks.checkIntegrity("0123456789012345".getBytes()));
		assertEquals(0x0182, ks.creditTransaction(ACCOUNT, "POS000001".getBytes(), 10, new byte[64], null));
		assertEquals(0x0182, ks.fallbackTransaction(ACCOUNT, 5000, 10, new byte[64], null));
		ks.close();
	}

	@Test
	public void ksnetCancelRunningTransaction() throws Exception {
		SmartCardRWKsNetService19 ks = open(new SmartCardRWKsNetService19(), true);
		ksReader.card = false;
		FutureTask<Integer> credit = new FutureTask<>(() -> ks.creditTransaction(ACCOUNT, "POS000001".getBytes(), 2, new byte[64], null));
		new Thread(credit).start();
		// With no card the credit call keeps waiting; after 500 ms cancelTransaction returns 0 and
		// the waiting call ends with BXL_CANCEL_CARD.
		Thread.sleep(500);
		assertEquals(0, ks.cancelTransaction());
		assertEquals(SmartCardRWKsNetConst.BXL_CANCEL_CARD, (int) credit.get());
		ks.close();
	}
}
