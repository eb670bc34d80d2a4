package jpos.services;

import jpos.JposException;

/**
 * This interface defines methods to be implemented by developers
 * of vendor JavaPOS services for SmartCardRWNice devices.
 */
public interface SmartCardRWNiceService110 extends SmartCardRWNiceService19
{

    /**
     * OPOS method to clear properties before read the data.
     */
    void clearInputProperties() throws JposException;

}
