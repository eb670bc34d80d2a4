package jpos.services;

import jpos.JposException;
import jpos.loader.JposServiceInstance;

/**
 * This interface defines methods to be implemented by developers
 * of vendor JavaPOS services for SmartCardRWKsNet devices.
 */

public interface SmartCardRWKsNetService18 extends BaseService, JposServiceInstance {

       /**
       * Called by the Control to report the data format.
       * Values are described in Default Values.
       *
       * @return  data format
       */
      int getInterfaceMode() throws JposException;
      /**
       * Called by the Control to specify the data format.
       * Values are described in Default Values.
       *
       * @param   interfaceMode   data format
       */
      void setInterfaceMode(int interfaceMode) throws JposException;
      /**
       * Called by the Control before the capInterfaceMode property is called.
       * Values are described in Default Values.
       *
       * @return  data format
       */
      int getCapInterfaceMode() throws JposException;

      /**
       * First, it sends MANAGING message to put the IC card reader into managing mode (Refer to
       * IFM Command Data Definition document.)  And then it reads the status (event status)
       * information. If the command is abnormally ended, this method reads error status (event 
       * status) information.
       *
       * @see IC Card Reader Class -> Invoking methods -> readData method
       *
       * @param   eventNumber event number
       * @param   data        event status
       * @param   object      event status
       */
      void readData(int eventNumber, int[] data, Object object) throws JposException;

      /**
      * Called by the Control to report the Library Version Information,
      * library name and description.
      *
      * Contains two parts: library name and description
      * Both library name and description are separated by delimiter '=', the length of each part
      * is no more than DEV_PROGNAME.
      * for example, MA51-ISC1.1-V1.00=V1.00.00()
      *
      * If the developer uses other delimiter for representing the library version information,
      * this method should be overridden.
      *
      * @see High Level Commands -> High Level Commands Support
      *
      * @param   data        event status
      */
      void readData(int eventNumber, int[] data, String[] object)	throws JposException;

      /**
       * Called by the Control when they want to turn the device to a particular mode and set
       * parameter(s).
       *
       * command and commandParameter instructions are carried out in the order specified.
       *
       * The settings for the IC card reader are based on the string handling method. For details, see
       *
       * @see IC Card Reader Class -> String Data Handling
       *
       * To use this method, set the binary conversion property to BINARY_CONVERSION_NONE.
       *
       * @param   command
       * @param   commandParameter
       * @param   object
       */
      void writeData(int command, int commandParameter, String object) throws JposException;

      /**
       * Called by the Control to inspect the character that the IC Card scanner
       * will send to the Control.
       *
       * @return  status
       */
      int getSCPresentSensor() throws JposException;

      /**
       * Called by the Control to determine whether the IC Card scanner has a present sensor.
       *
       * @return  status
       */
      int getCapSCPresentSensor() throws JposException;

      /**
       * Called by the Control to report the slot number of the IC Card reader to access.
       *
       * Numeric value of the slot number to be accessed.
       * Must be an integer in the range 1 to capSCSlots.
       * Specify 1 as the initial value.
       *
       * @return slot number
       */
      int getSCSlot() throws JposException;
      /**
       * Called by the Control to specify the slot number of the IC Card reader to access.
       *
       * Numeric value of the slot(scSlot) number to be accessed.
       * Must be an integer in the range 1 to capSCSlots.
       * Specify 1 as the initial value.
       *
       * @param   scSlot slot number
       */
      void setSCSlot(int scSlot) throws JposException;
      /**
       * Called by the Control to determine whether the IC Card is reader has multiple slots.
       *
       * @return  slots
       */
      int getCapSCSlots() throws JposException;

      /**
       * From IC Card Reader (Read Status Code)
       *
       * @see IC Card Reader Class -> Invoking methods -> Read Status Code
       *
       * @return byte[]
       *            Read Status Code.
       */
      byte[] getIcCardStatus() throws JposException;

      /* From CMSDK
       * setIcCardStatus
       * @param icCardStatus
       *              IcCardStatus
       *
       */
      void setIcCardStatus(byte[] icCardStatus) throws JposException;

      /**
       * Capability flag with no setter, so the Control can only read it. SmartCardRWKsNetService19
       * extends this interface, and versions 110 through 114 extend that chain in turn. Every
       * member here is abstract with no default body, so a service class built against any later
       * version must implement it, and adding or changing a signature breaks all of them at once.
       */
      boolean getCapCardErrorDetection() throws JposException;

      /**
       * Parsed card data as raw bytes, in contrast to the String-based writeData and the String[]
       * overload of readData.
       */
      byte[] getParsedIcCardData() throws JposException;
      /**
       * Setter for the property returned by getParsedIcCardData. The signature does not exclude a
       * null or empty array, so each implementation decides how to treat one.
       */
      void setParsedIcCardData(byte[] icCardData) throws JposException;

      /**
       * Result code kept as a plain int. Nothing in the type limits its range, so validation, if
       * any, lives in the implementation.
       */
      int getReceivedIcCardDataResultCode() throws JposException;
      /**
       * Writable counterpart of getReceivedIcCardDataResultCode, kept alongside the parsed byte
       * data above.
       */
      void setReceivedIcCardDataResultCode(int resultCode) throws JposException;

      /**
       * Reports whether firing of DataEvents is enabled.
       *
       * @return DataEventEnabled property value
       */
      boolean getDataEventEnabled() throws JposException;

      /**
       * Enables or disables firing of DataEvents.
       *
       * @param dataEventEnabled true or false
       */
      void setDataEventEnabled(boolean dataEventEnabled) throws JposException;

      /**
       * Called by the Control to report the output ID.
       *
       * @return output queue id
       */
      int getOutputID() throws JposException;

      /**
       * Starts waiting for a card to be inserted. Under the JavaPOS convention the timeout is in
       * milliseconds, and JPOS_FOREVER (-1) means wait without limit. The return type is void, so
       * a timeout or device failure can only surface as a JposException. This wait is separate
       * from the int response codes returned by creditTransaction and the other transaction
       * methods below.
       */
      void beginInsertion(int timeout) throws JposException;

      /**
       * Ends the insertion wait begun by beginInsertion. Under JavaPOS it is called only after
       * beginInsertion has returned, and it fails when insertion mode is not active.
       */
      void endInsertion() throws JposException;

      /**
       * Removal counterpart of beginInsertion, with the same millisecond timeout rule. Only a
       * JposException signals that the card was not removed in time.
       */
      void beginRemoval(int timeout) throws JposException;

      /**
       * Closes the removal wait opened by beginRemoval. It follows the same pairing rule as
       * endInsertion.
       */
      void endRemoval() throws JposException;

      /**
       * Called by the Control to report the power reporting capability.
       * Values are described in Default Values.
       *
       * @return  power reporting capability
       */
      int getCapPowerReporting() throws JposException;

      /**
       * Called by the Control to report the power state
       * Values are described in Default Values.
       *
       * @return     power state
       */
      int getPowerState() throws JposException;

      /**
       * Called by the Control to report the power state that should be reported with StatusUpdateEvents
       * Values are described in Default Values.
       *
       * @return     power notify
       */
      int getPowerNotify() throws JposException;

      /**
       * Called by the Control to set the power state that should be reported with StatusUpdateEvents
       * Values are described in Default Values.
       *
       * @param     powerNotify power notify
       */
      void setPowerNotify(int powerNotify) throws JposException;

      /**
       * Called by the Control to clear the input.
       */
      void clearInput() throws JposException;

      /**
       * Called by the Control to clear the output.
       */
      void clearOutput() throws JposException;

      /**
       * Called by the Control to report the data count.
       *
       * @return data count
       */
      int getDataCount() throws JposException;

      /**
       * Called by the Control to determine whether a transaction is underway.
       * One of the following values: TRUE= IC card communication is in process in a given device; FALSE otherwise
       *
       * @return transaction in progress
       */
      boolean getTransactionInProgress() throws JposException;

      /**
       * Called by the Control to report the Transmission Protocol.
       *
       * @return Transmission Protocol
       */
      int getTransmissionProtocol() throws JposException;
      /**
       * OPOS method to report the Transmission Protocol capability.
       *
       * @return Transmission Protocol Capability
       */
      int getCapTransmissionProtocol() throws JposException;


      /**
       * OPOS method to report the value of the Integrity Data Received Event.
       *
       * @return Integrity Data Received Result Code
       */
      int getReceivedIntegrityDataResultCode() throws JposException;
      /**
       * OPOS method to set the value of the Integrity Data Received Event.
       *
       * @param ReceivedIntegrityDataResultCode Integrity Data Received Result Code
       */
      void setReceivedIntegrityDataResultCode(int ReceivedIntegrityDataResultCode) throws JposException;

      /**
       * OPOS method to report the parsed Integrity Data.
       *
       * @return Parsed integrity data
       */
      byte[] getParsedIntegrityData() throws JposException;
      /**
       * OPOS method to set the parsed Integrity Data.
       *
       * @param parsedIntegrityData Parsed integrity data
       */
      void setParsedIntegrityData(byte[] parsedIntegrityData) throws JposException;

      /**
       * OPOS method to check the Update Statistics capability.
       *
       * @return Update Statistics capability
       */
      boolean getCapUpdateStatistics() throws JposException;
      /**
       * OPOS method to report Reset Statistics capability.
       *
       * @return status Statistics reporting capability
       */
      boolean getCapStatisticsReporting() throws JposException;
      /**
       * OPOS method to retrieve statistics.
       *
       * @param statistics Statistics
       */
      void retrieveStatistics(String[] statistics) throws JposException;
      /**
       * OPOS method to update statistics for an event under control of the CM Driver.
       *
       * @param statisticsBuffer Statistics buffer
       */
      void updateStatistics(String statisticsBuffer) throws JposException;
      /**
       * OPOS method to reset statistics.
       *
       * @param string Manufacturer-specified statistics.
       */
      void resetStatistics(String string) throws JposException;

      /**
       * OPOS method to retrieve capability of isoEmvMode property
       *
       * @return ISO / EMV mode property capability
       */
      int getCapIsoEmvMode() throws JposException;
      /**
       * OPOS method to retrieve isoEmvMode property
       *
       * @return ISO / EMV mode property
       */
      int getIsoEmvMode() throws JposException;
      /**
       * OPOS method to set isoEmvMode property
       *
       * @param isoEmvMode ISO / EMV mode property
       */
      void setIsoEmvMode(int isoEmvMode) throws JposException;

      /**
       * From IC Card Reader (creditTransaction method)
       *
       * @see IC Card Reader Class -> Invoking methods -> creditTransaction
       *
       * @return Response Code
       * @param requestData Command / Data / LRC
       * @param inputData If InputDataLength has a length, it indicates the data that is to be transmitted from the Control
       * @param inputDataLength Input data length
       * @param cardOutputData IC card response data
       * @param outputDataLen Output data length
       */
      int creditTransaction(byte[] requestData, byte[] inputData, int inputDataLength, byte[] cardOutputData, int[] outputDataLen) throws JposException;

      /**
       * From IC Card Reader (fallbackTransaction method)
       *
       * @see IC Card Reader Class -> Invoking methods -> fallbackTransaction
       *
       * @return Response Code
       * @param inputData If InputDataLength has a length, it indicates the data that is to be transmitted from the Control
       * @param inputDataLength Input data length
       * @param timeout Timeout value (millisecond)
       * @param cardOutputData IC card response data
       * @param outputDataLen Output data length
       */
      int fallbackTransaction(byte[] inputData, int inputDataLength, int timeout, byte[] cardOutputData, int[] outputDataLen) throws JposException;

      /**
       * From IC Card Reader (checkIntegrity method)
       *
       * @see IC Card Reader Class -> Invoking methods -> checkIntegrity
       *
       * @return Response Code
       * @param inputData If InputDataLength has a length, it indicates the data that is to be transmitted from the Control
       */
      int checkIntegrity(byte[] inputData) throws JposException;

      /**
       * From IC Card Reader (cancelTransaction method)
       *
       * @see IC Card Reader Class -> Invoking methods -> cancelTransaction
       *
       * @return Response Code
       */
      int cancelTransaction() throws JposException;

      /**
       * From IC Card Reader (getDeviceInformation method)
       *
       * @see IC Card Reader Class -> Invoking methods -> getDeviceInformation
       *
       * @return Response Code
       * @param requestData Command / Data / LRC
       * @param receiveData Response Data
       */
      int getDeviceInformation(byte[] requestData, byte[] receiveData) throws JposException;

}
