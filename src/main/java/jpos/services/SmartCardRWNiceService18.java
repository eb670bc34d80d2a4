package jpos.services;

import jpos.JposException;
import jpos.loader.JposServiceInstance;

/**
 * This interface defines methods to be implemented by developers
 * of vendor JavaPOS services for SmartCardRWNice devices.
 */

public interface SmartCardRWNiceService18 extends BaseService, JposServiceInstance {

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
      /**
       * From CAT Controller (Read Status Code)
       *
       * @see CAT Controller Support -> Invoking Methods -> Read Status Code
       *
       * @param icCardStatus
       *                IcCardStatus
       */
      void setIcCardStatus(byte[] icCardStatus) throws JposException;

      /**
       * Capability flag with no setter, so the Control can only read it. SmartCardRWNiceService19
       * extends this interface, and versions 110 through 114 extend that chain. Every member here
       * is abstract with no default body, so each service class for any later version must
       * implement it, and adding or changing a signature breaks all of them together. This
       * interface shares no parent with the KsNet and Kicc interfaces apart from BaseService and
       * JposServiceInstance, so a change made here is not picked up by them.
       */
      boolean getCapCardErrorDetection() throws JposException;

      /**
       * Parsed card data as raw bytes, unlike the String-based writeData and the String[] overload
       * of readData.
       */
      byte[] getParsedIcCardData() throws JposException;
      /**
       * Setter for the property that getParsedIcCardData reads. The signature does not exclude a
       * null or empty array, so each implementation chooses how to handle one.
       */
      void setParsedIcCardData(byte[] icCardData) throws JposException;

      /**
       * Result code kept as a plain int. The type does not limit its values, so any range check
       * belongs to the implementation.
       */
      int getReceivedIcCardDataResultCode() throws JposException;
      /**
       * Writable counterpart of getReceivedIcCardDataResultCode, kept together with the parsed
       * byte data above.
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
       * milliseconds, and JPOS_FOREVER (-1) waits without limit. The method is void, so a timeout
       * or failure is reported only as a JposException. This differs from the transaction methods
       * below, which hand back an int response code.
       */
      void beginInsertion(int timeout) throws JposException;

      /**
       * Ends the insertion wait started by beginInsertion. Under JavaPOS it is called only after
       * beginInsertion has returned, and it fails when insertion mode is not active.
       */
      void endInsertion() throws JposException;

      /**
       * Removal counterpart of beginInsertion, with the same millisecond timeout rule. Only a
       * JposException reports that the card was not removed in time.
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
       * Result code of the integrity check, kept as a plain int with no range enforced by the
       * type. The method checkIntegrity further down also returns an int response code, and
       * nothing in the signatures ties the two values together.
       */
      int getReceivedIntegrityDataResultCode() throws JposException;
      /**
       * Writable counterpart of getReceivedIntegrityDataResultCode. Any value in the int range is
       * accepted by the signature.
       */
      void setReceivedIntegrityDataResultCode(int IntegrityResultCode) throws JposException;

      /**
       * Integrity data as raw bytes, paired with the result code above.
       */
      byte[] getParsedIntegrityData() throws JposException;
      /**
       * Setter for the property read by getParsedIntegrityData. A null or empty array is not
       * excluded by the signature, so the implementation decides how to handle it.
       */
      void setParsedIntegrityData(byte[] parsedIntegrityData) throws JposException;

      /**
       * Current transmission protocol, as an int with no setter here. It can only be read, so any
       * change to it happens inside the service.
       */
      int getTransmissionProtocol() throws JposException;
      /**
       * Capability counterpart of getTransmissionProtocol, also read-only. The two are kept as
       * separate getters, so a caller can read both the supported protocols and the one in use.
       */
      int getCapTransmissionProtocol() throws JposException;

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

      /* From CAT Developer Kit Manual
       * MANAGING
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *   @param receiceData Response Data
       *
       */
      int DIKDownload(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * LED Output
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *
       */
      int ledOutput(byte[] requestData) throws JposException;

      /* From CAT Developer Kit Manual
       * Buzzer Output
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *
       */
      int buzzerOutput(byte[] requestData) throws JposException;

      /* From CAT Developer Kit Manual
       * Check Integrity
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *
       */
      int checkIntegrity(byte[] requestData) throws JposException;

      /* From CAT Developer Kit Manual
       * complete Transaction Duty Free
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *
       */
      int completeTransaction(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * Read System Information
       *   @return int
       *               Respnose Code
       *
       *   @param receiceData Response Data
       *
       */
      int getSystemInformation(byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * Clear Serial Buffer
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       */
      int clearSerialBuffer(byte[] requestData) throws JposException;

      /* From CAT Developer Kit Manual
       * transmission function Protocol
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *
       *   @param receiceData Response Data
       */
      int creditTransaction(byte[] requestData, byte[] receiceData) throws JposException;

      /*From CAT Developer Kit Manual
       * MANAGING
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *
       *   @param receiceData Response Data
       */
      int fallBackTransaction(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * DUKPT
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *
       *   @param receiceData Response Data
       */
      int initializeCertification(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * DUKPT
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       *
       *   @param receiceData Response Data
       */
      int completeCertification(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * manage Safe Card key matic
       *   @return int
       *               Response Code
       *
       *   @param requestData Request Data
       */
      int safeCardKeySync(byte[] requestData,byte[] responseData) throws JposException;

      /* From CAT Developer Kit Manual
       * Safecard Key
       *   @return int
       *               Response Code
       *
       *   @param
       *              1. Each arguments must be processed by ASCII Code
       *              2. As some EMV Card (creditTransaction or fallbackTransaction command) doesn't separate function well enough, additional safety input information(for Dll) needs to be considered.
       *                 For example, in case of Visa Card,
       *                 SafeCardKey_byte[0] - SEEDS ID Option ( 0x00 = SEEDS ISC / 0x01 = SEEDS ID Option )
       *                 SafeCardKey_byte[1] - Memory ID
       *                 SafeCardKey_byte[2] - Match Key ID
       *                 SafeCardKey_byte[3] ~ SafeCardKey_byte[3+Match Key Length] = Match Key
       *
       *                 In case of Master Card,
       *                 SafeCardKey_byte[0] - check number
       *                 SafeCardKey_byte[1] - Memory ID
       *                 SafeCardKey_byte[2] - Safe Card key Length
       *                 SafeCardKey_byte[3+0x00] ~ SafeCardKey_byte[3+Safe Card Key Lenth+0x00] - Safe Card Key
       *                 SafeCardKey_byte[3+Key TPK Length+0x01] = Key Type
       *                 SafeCardKey_byte[3+Key TPK Length+0x02] = Add Personal Identification Number
       */
      int safeCardKeyDownload(byte[] safeCardKey) throws JposException;

      /* From CAT Developer Kit Manual
       * Gift Card Transaction
       *   @return int
       *               Response Code
       *
       *   @param requestData  Request Data
       *   @param receiceData  Response Data
      */
      int giftCardTransaction(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * read Cash IC Default information
       *   @return int
       *               Response Code
       *
       *   @param requestData  Request Data
       *   @param receiceData  Response Data
       */
      int readCashICDefaultInformation(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * Cash IC Pin Verify with manual authority
       *   @return int
       *               Response Code
       *
       *   @param requestData  Request Data
       *   @param receiceData  Response Data
       *
       */
      int cashICPinVerify(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * Cash IC Encrypting Information Token control
       *   @return int
       *               Response Code
       *
       *   @param requestData  Request Data
       *   @param receiceData  Response Data
       */
      int cashICEncryptionInformation(byte[] requestData, byte[] receiceData) throws JposException;

      /* From CAT Developer Kit Manual
       * Create Message Session Key
       *   @return int
       *               Response Code
       *
       *   @param requestData  Request Data
       *   @param receiceData  Response Data
       */
       int createMessageSessionKey(byte[] requestData, byte[] receiceData) throws JposException;

   /**
    * GetLibraryVersionInformation
    */
   int getLibraryVersion(byte[] LibraryInformation) throws JposException;

   /**
    * CreditNPointTransaction Fallback Transaction
    */
   int creditNPointTransaction(byte[] requestData, byte[] receiceData) throws JposException;

   /**
    *FallbackTransaction N Point Transacton
    */
   int pointFallBackTransaction(byte[] requestData, byte[] receiceData) throws JposException;

   /**
    * ResetICCR
    */
   int reset(int resetType) throws JposException;
    /**
     * FunctionForIFM
     */
   int powerControlForIFM(boolean flag, byte[] requestData, byte[] receiceData) throws JposException;

   /**
    * CancelChipCheckReading
    */
   int checkCardReadingEvent(byte[] requestData) throws JposException;
   /**
    * CheckTrackNumber
    */
   int checkMSRTrackType(byte[] requestData , byte[] receiceData) throws JposException;
}
