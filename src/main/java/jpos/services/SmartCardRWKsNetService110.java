package jpos.services;

import jpos.JposException;

/**
 * This interface defines methods to be implemented by developers
 * of vendor JavaPOS services for SmartCardRWKsNet devices.
 */
public interface SmartCardRWKsNetService110 extends SmartCardRWKsNetService19
{

    /**
     * OPOS method to clear properties before read the data.
     */
    void clearInputProperties() throws JposException;

}
