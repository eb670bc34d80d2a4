/*
 * Adds the firmware members of the SmartCardRWNiceService19 interface on top of
 * SmartCardRWNiceService18. The two capability getters read their flags from the
 * SmartCardRWNiceProperties object. compareFirmwareVersion and updateFirmware always throw
 * JPOS_E_ILLEGAL, regardless of what those flags report.
 */
package com.fenvilia.services.smartcardrwnice;

import jpos.JposConst;
import jpos.JposException;

public class SmartCardRWNiceService19 extends SmartCardRWNiceService18 implements jpos.services.SmartCardRWNiceService19 {

    @Override
    public boolean getCapCompareFirmwareVersion() throws JposException {
        return ((SmartCardRWNiceProperties)getProperties()).isCapCompareFirmwareVersion();
    }

    @Override
    public boolean getCapUpdateFirmware() throws JposException {
        return ((SmartCardRWNiceProperties)getProperties()).isCapUpdateFirmware();
    }

    @Override
    public void compareFirmwareVersion(String firmwareFileName, int[] compareResult) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
    }

    @Override
    public void updateFirmware(String firmwareFileName) throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
    }
}
