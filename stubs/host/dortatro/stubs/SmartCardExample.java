/*
 * Example (not a test) of the JavaPOS smart card services in com.fenvilia.services, held directly by the caller,
 * against two SPP-R215 reader stand-ins (SppR215Reader: a Nice and a KS_NET reader module) on the Network bus. The JavaPOS configuration entry for the
 * logical name (deviceBus, address) is put into javapos's entry registry here, as a jpos.xml entry would be.
 * It prints what the reader answers.
 * Run: mvn -q test-compile exec:java -Dexec.mainClass=dortatro.stubs.SmartCardExample -Dexec.classpathScope=test
 */
package dortatro.stubs;

import com.fenvilia.services.smartcardrwksnet.SmartCardRWKsNetService19;
import com.fenvilia.services.smartcardrwnice.SmartCardRWNiceService114;

import jpos.JposConst;
import jpos.SmartCardRWNiceConst;
import jpos.config.simple.SimpleEntry;
import jpos.loader.JposServiceLoader;

public class SmartCardExample {

	public static void main(String[] args) throws Exception {
		SppR215Reader niceReader = new SppR215Reader(false);
		configure("NiceReader", niceReader.port);

		SmartCardRWNiceService114 nice = new SmartCardRWNiceService114();
		nice.open("NiceReader", null);
		nice.claim("127.0.0.1", niceReader.port, 1000);
		nice.setDeviceEnabled(true);
		nice.checkHealth(JposConst.JPOS_CH_INTERNAL);
		System.out.println("Nice checkHealth: " + nice.getCheckHealthText());
		byte[] info = new byte[128];
		int ret = nice.getSystemInformation(info);
		System.out.println("Nice getSystemInformation: " + ret + " " + new String(info).trim());
		int[] count = new int[1];
		String[] data = { "00A40400" };
		nice.readData(SmartCardRWNiceConst.SC_READ_DATA, count, data);
		System.out.println("Nice readData: " + count[0] + " bytes " + data[0]);
		nice.release();
		nice.close();
		System.out.println("Nice released and closed, state " + nice.getState());

		SppR215Reader ksnetReader = new SppR215Reader(true);
		configure("KsNetReader", ksnetReader.port);
		SmartCardRWKsNetService19 ksnet = new SmartCardRWKsNetService19();
		ksnet.open("KsNetReader", null);
		ksnet.claim("127.0.0.1", ksnetReader.port, 1000);
		ksnet.setDeviceEnabled(true);
		info = new byte[128];
		ret = ksnet.getDeviceInformation("01".getBytes(), info);
		System.out.println("KsNet getDeviceInformation: " + ret + " " + new String(info).trim());
		byte[] card = new byte[64];
		int[] length = new int[1];
		ret = ksnet.creditTransaction("000000012345".getBytes(), "POS000001".getBytes(), 10, card, length);
		System.out.println("KsNet creditTransaction: " + ret + " " + new String(card, 0, length[0]));
		ksnet.release();
		ksnet.close();
		System.out.println("KsNet released and closed, state " + ksnet.getState());
	}

	private static void configure(String logicalName, int port) {
		SimpleEntry entry = new SimpleEntry();
		entry.addProperty("logicalName", logicalName);
		entry.addProperty("deviceBus", "Network");
		entry.addProperty("address", "127.0.0.1:" + port);
		JposServiceLoader.getManager().getEntryRegistry().addJposEntry(entry);
	}
}
