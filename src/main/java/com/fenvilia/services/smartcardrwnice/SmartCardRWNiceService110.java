/*
 * Adds the SmartCardRWNiceService110 interface, whose clearInputProperties always throws
 * JPOS_E_ILLEGAL.
 */
package com.fenvilia.services.smartcardrwnice;

import jpos.JposConst;
import jpos.JposException;

public class SmartCardRWNiceService110 extends SmartCardRWNiceService19 implements jpos.services.SmartCardRWNiceService110 {

    @Override
    public void clearInputProperties() throws JposException {
        throw new JposException(JposConst.JPOS_E_ILLEGAL, "The specified method is not supported by the UnifiedPOS Service.");
    }
}
