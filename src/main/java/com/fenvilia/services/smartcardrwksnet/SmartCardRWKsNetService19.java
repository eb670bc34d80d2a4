/*
 * Extends the 1.8 service with the 1.9 firmware members: the two capability getters read
 * SmartCardRWKsNetProperties, and compareFirmwareVersion and updateFirmware always throw
 * JPOS_E_ILLEGAL.
 */
package com.fenvilia.services.smartcardrwksnet;

import jpos.JposConst;
import jpos.JposException;

public class SmartCardRWKsNetService19 extends SmartCardRWKsNetService18 implements jpos.services.SmartCardRWKsNetService19 {

	@Override
	public boolean getCapCompareFirmwareVersion() throws JposException {

		// Both capability values come from the shared properties object; nothing is sent to the
		// device.
		return ((SmartCardRWKsNetProperties)(getProperties())).isCapCompareFirmwareVersion();

	}

	@Override
	public boolean getCapUpdateFirmware() throws JposException {
		
		return ((SmartCardRWKsNetProperties)(getProperties())).isCapUpdateFirmware();
		
	}

	@Override
	public void compareFirmwareVersion(String arg0, int[] arg1)
			throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

	@Override
	public void updateFirmware(String arg0) throws JposException {
		throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
	}

}
