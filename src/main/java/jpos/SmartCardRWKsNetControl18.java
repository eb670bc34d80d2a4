/*
 * Declares, with no code of its own, the methods a smart card reader/writer control offers on top
 * of BaseControl. A caller registers listeners, starts and ends card insertion and removal, and
 * reads capability and state properties. It also sets modes and card data properties, moves data
 * through readData and writeData, and resets, retrieves or updates statistics. Every method except
 * the listener add and remove methods declares JposException.
 */
package jpos;

import jpos.events.DataListener;
import jpos.events.DirectIOListener;
import jpos.events.ErrorListener;
import jpos.events.OutputCompleteListener;
import jpos.events.StatusUpdateListener;

public abstract interface SmartCardRWKsNetControl18
  extends BaseControl
{
  /**
   * Each of the five listener types has an add and a remove method here. None of these ten
   * declares a checked exception, so callers need no try block around them.
   */
  public abstract void addDataListener(DataListener listener);
  
  public abstract void addDirectIOListener(DirectIOListener listener);
  
  public abstract void addErrorListener(ErrorListener listener);
  
  public abstract void addOutputCompleteListener(OutputCompleteListener listener);
  
  public abstract void addStatusUpdateListener(StatusUpdateListener listener);
  
  public abstract void beginInsertion(int timeout)
    throws JposException;
  
  public abstract void beginRemoval(int timeout)
    throws JposException;
  
  public abstract void clearInput()
    throws JposException;
  
  public abstract void clearOutput()
    throws JposException;
  
  public abstract void endInsertion()
    throws JposException;
  
  public abstract void endRemoval()
    throws JposException;
  
  /**
   * The getCap methods have no setters, so those capability values are read-only through this
   * interface.
   */
  public abstract boolean getCapCardErrorDetection()
    throws JposException;
  
  public abstract int getCapInterfaceMode()
    throws JposException;
  
  public abstract int getCapIsoEmvMode()
    throws JposException;
  
  public abstract int getCapPowerReporting()
    throws JposException;
  
  public abstract int getCapSCPresentSensor()
    throws JposException;
  
  public abstract int getCapSCSlots()
    throws JposException;
  
  public abstract boolean getCapStatisticsReporting()
    throws JposException;
  
  public abstract int getCapTransmissionProtocol()
    throws JposException;
  
  public abstract boolean getCapUpdateStatistics()
    throws JposException;
  
  public abstract int getDataCount()
    throws JposException;
  
  public abstract boolean getDataEventEnabled()
    throws JposException;
  
  /**
   * IcCardStatus, ParsedIcCardData, ParsedIntegrityData and both received result codes also have
   * public setters, so they can be written from outside as well as read.
   */
  public abstract byte[] getIcCardStatus()
    throws JposException;
  
  public abstract int getInterfaceMode()
    throws JposException;
  
  public abstract int getIsoEmvMode()
    throws JposException;
  
  public abstract int getOutputID()
    throws JposException;
  
  public abstract byte[] getParsedIcCardData()
    throws JposException;
  
  public abstract byte[] getParsedIntegrityData()
    throws JposException;
  
  public abstract int getPowerNotify()
    throws JposException;
  
  public abstract int getPowerState()
    throws JposException;
  
  public abstract int getReceivedIcCardDataResultCode()
    throws JposException;
  
  public abstract int getReceivedIntegrityDataResultCode()
    throws JposException;
  
  public abstract int getSCPresentSensor()
    throws JposException;
  
  public abstract int getSCSlot()
    throws JposException;
  
  public abstract boolean getTransactionInProgress()
    throws JposException;
  
  public abstract int getTransmissionProtocol()
    throws JposException;
  
  /**
   * Java picks this overload for any argument whose static type is not String[], such as a byte[]
   * or a String[] cast to Object.
   */
  public abstract void readData(int action, int[] count, Object data)
    throws JposException;
  
  /**
   * Java has no out-parameters, so results can come back only through the elements of count and
   * data, and the caller must create both arrays before calling. A String[] argument binds to this
   * overload, not to the Object one.
   */
  public abstract void readData(int action, int[] count, String[] data)
    throws JposException;
  
  public abstract void removeDataListener(DataListener listener);
  
  public abstract void removeDirectIOListener(DirectIOListener listener);
  
  public abstract void removeErrorListener(ErrorListener listener);
  
  public abstract void removeOutputCompleteListener(OutputCompleteListener listener);
  
  public abstract void removeStatusUpdateListener(StatusUpdateListener listener);
  
  public abstract void resetStatistics(String statisticsBuffer)
    throws JposException;
  
  /**
   * Unlike resetStatistics and updateStatistics, this takes an array, so a result can come back
   * through its elements.
   */
  public abstract void retrieveStatistics(String[] statisticsBuffer)
    throws JposException;
  
  public abstract void setDataEventEnabled(boolean dataEventEnabled)
    throws JposException;
  
  public abstract void setIcCardStatus(byte[] icCardStatus)
    throws JposException;
  
  public abstract void setInterfaceMode(int interfaceMode)
    throws JposException;
  
  public abstract void setIsoEmvMode(int isoEmvMode)
    throws JposException;
  
  public abstract void setParsedIcCardData(byte[] parsedIcCardData)
    throws JposException;
  
  public abstract void setParsedIntegrityData(byte[] parsedIntegrityData)
    throws JposException;
  
  public abstract void setPowerNotify(int powerNotify)
    throws JposException;
  
  public abstract void setReceivedIcCardDataResultCode(int resultCode)
    throws JposException;
  
  public abstract void setReceivedIntegrityDataResultCode(int resultCode)
    throws JposException;
  
  public abstract void setSCSlot(int slot)
    throws JposException;
  
  public abstract void updateStatistics(String statisticsBuffer)
    throws JposException;
  
  /**
   * Here count is a plain int, unlike the int[] in readData, so nothing comes back through it.
   */
  public abstract void writeData(int action, int count, String data)
    throws JposException;
}
