package jpos.services;

import jpos.JposException;

/**
 * This interface defines methods to be implemented by developers
 * of vendor JavaPOS services for SmartCardRWNice devices.
 */
public interface SmartCardRWNiceService19 extends SmartCardRWNiceService18 {

   /**
    * UpdateFirmware (Update Device Firmware with default firmware binary file name)
    */
   void updateFirmware( String path) throws JposException;
   /**
    * OPOS method to report CapUpdateFirmware property.
    *
    * @return CapUpdateFirmware
    */
   boolean getCapUpdateFirmware() throws JposException;

   /**
    * CompareFirmwareVersion (Check the gap between device's firmware version and
    * firmware binary file version)
    */
   void compareFirmwareVersion(String fimwarePath, int[] status) throws JposException;
   /**
    * OPOS method to report CapCompareFirmwareVersion property.
    *
    * @return CapCompareFirmwareVersion
    */
   boolean getCapCompareFirmwareVersion() throws JposException;
}
