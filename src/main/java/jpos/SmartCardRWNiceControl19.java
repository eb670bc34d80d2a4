/*
 * Adds firmware version comparison and firmware update, each with its own boolean capability
 * getter.
 */
package jpos;

public abstract interface SmartCardRWNiceControl19
  extends SmartCardRWNiceControl18
{
  /**
   * result is an int[], so a value can come back through its elements.
   */
  public abstract void compareFirmwareVersion(String firmwareFileName, int[] result)
    throws JposException;
  
  public abstract boolean getCapCompareFirmwareVersion()
    throws JposException;
  
  public abstract boolean getCapUpdateFirmware()
    throws JposException;
  
  public abstract void updateFirmware(String firmwareFileName)
    throws JposException;
}
