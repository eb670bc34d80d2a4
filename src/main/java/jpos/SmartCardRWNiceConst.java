/*
 * Declares only compile-time constants. Java inlines them into each class that reads them, so an
 * edit here takes effect there only after those classes are recompiled. The groups are library
 * status codes, SC_NICE_ and SC_KICC_ result codes, action codes, protocol and mode values,
 * presence states and escape codes.
 */
package jpos;

public abstract interface SmartCardRWNiceConst
{
  public static final String SC_NICE_LIBRARY_VERSION = "V1.0.1";
  /**
   * Apart from this 0, every BXL_ value is nonzero, in the runs 4097 to 4104 and 4353 to 4354.
   */
  public static final int BXL_SUCCESS = 0;
  public static final int BXL_CONNECTION_ERROR = 4097;
  public static final int BXL_INVALID_PARAMETER = 4098;
  public static final int BXL_SENDCOMMAND_ERROR = 4099;
  public static final int BXL_RECVRESPONSE_ERROR = 4100;
  public static final int BXL_ALREADY_INIT = 4101;
  public static final int BXL_ALREADY_DEINIT = 4102;
  public static final int BXL_FILE_ERROR = 4103;
  public static final int BXL_ALLOC_ERROR = 4104;
  public static final int BXL_OTHER_CMD_RUNNING_ERROR = 4353;
  public static final int BXL_NOT_SUPPROTED_YET = 4354;
  /**
   * This shares the value 0 with BXL_SUCCESS, so a 0 alone does not show which code set produced
   * it.
   */
  public static final int SC_NICE_SUCCESS = 0;
  /**
   * SC_NICE_ codes are listed out of numeric order and all lie within 0 to 255. Look each one up
   * by its value, not by its position.
   */
  public static final int SC_NICE_ERROR_NOCOMMAND = 159;
  public static final int SC_NICE_INVALID_PARAM = 149;
  public static final int SC_NICE_APDU_ERROR = 140;
  public static final int SC_NICE_INVALID_CONDITION = 141;
  public static final int SC_NICE_AUTH_ERROR = 250;
  public static final int SC_NICE_AUTH_NOT_PERFORMED = 251;
  public static final int SC_NICE_APP_INTEGRITY_FAILURE = 252;
  public static final int SC_NICE_KEY_INTEGRITY_FAILURE = 253;
  public static final int SC_NICE_FAILURE = 255;
  public static final int SC_NICE_INVALID_DATA = 248;
  public static final int SC_NICE_NO_CARD = 242;
  public static final int SC_NICE_NO_SIGNATURE = 208;
  public static final int SC_NICE_NO_SAFEMSR_KEY = 209;
  public static final int SC_NICE_NO_ID = 210;
  public static final int SC_NICE_NOT_ACCEPT = 245;
  /**
   * 204 is also the value of JPOS_ESC_NO_CARD, so compare it only against codes from its own
   * group.
   */
  public static final int SC_NICE_REVERSAL = 204;
  public static final int SC_NICE_CANCEL = 205;
  public static final int SC_NICE_DECLINE = 206;
  public static final int SC_NICE_FALLBACK = 207;
  public static final int SC_NICE_DIFF_SAFECARD_KEY = 230;
  public static final int SC_NICE_INVALID_KEY_PMK = 228;
  public static final int SC_NICE_ERR_DEVICE_MSR = 225;
  public static final int SC_NICE_ERR_DEVICE_IFM = 226;
  public static final int SC_NICE_ERR_DEVICE_INIT = 236;
  public static final int SC_NICE_FIRST_IC_INSERT = 232;
  public static final int SC_NICE_FIRST_NOT_FALLBACK = 233;
  public static final int SC_NICE_INVALID_IC_DETECT = 231;
  /**
   * SC_KICC_ codes 1 to 8 have the same values as the first eight SC_KS_NET_ result codes in
   * SmartCardRWKsNetConst. SC_KICC_NO_CARD is -1, while SC_NICE_NO_CARD is 242.
   */
  public static final int SC_KICC_SUCCESS_READ_CARD_DATA = 1;
  public static final int SC_KICC_ERROR_READ_CARD = 2;
  public static final int SC_KICC_ERROR_FALL_BACK = 3;
  public static final int SC_KICC_ERROR_IC_FIRST = 4;
  public static final int SC_KICC_SUCCESS_READ_INTEGRITY_DATA = 5;
  public static final int SC_KICC_SUCCESS_READ_HW_VERSION_DATA = 6;
  public static final int SC_KICC_ERROR_NAK = 7;
  public static final int SC_KICC_SUCCESS_READ_CANCEL_IC_DATA = 8;
  public static final int SC_KICC_NO_CARD = -1;
  /**
   * Read actions take 11 to 14 and the store, execute, fuse and reset actions take 21 to 26. The
   * entries for 13 and 24 are declared further down.
   */
  public static final int SC_READ_DATA = 11;
  public static final int SC_READ_PROGRAM = 12;
  public static final int SC_XML_READ_BLOCK_DATA = 14;
  public static final int SC_STORE_DATA = 21;
  public static final int SC_STORE_PROGRAM = 22;
  public static final int SC_EXECUTE_DATA = 23;
  public static final int SC_SECURITY_FUSE = 25;
  public static final int SC_RESET = 26;
  public static final int SC_TRANS_PROTOCOL_T0 = 1;
  public static final int SC_CTRANS_PROTOCOL_T0 = 1;
  public static final int SC_TRANS_PROTOCOL_T1 = 2;
  public static final int SC_CTRANS_PROTOCOL_T1 = 2;
  /**
   * ISO, EMV, APDU and XML are distinct bits, so ISO | EMV gives 3. TRANS and BLOCK reuse 1 and 2.
   */
  public static final int SC_MODE_ISO = 1;
  public static final int SC_MODE_EMV = 2;
  public static final int SC_MODE_APDU = 4;
  public static final int SC_MODE_XML = 8;
  public static final int SC_MODE_TRANS = 1;
  public static final int SC_MODE_BLOCK = 2;
  public static final int SC_CMODE_ISO = 1;
  public static final int SC_CMODE_EMV = 2;
  public static final int SC_CMODE_APDU = 4;
  public static final int SC_CMODE_XML = 8;
  public static final int SC_CMODE_TRANS = 1;
  public static final int SC_CMODE_BLOCK = 2;
  public static final int SC_SUE_NO_CARD = 1;
  public static final int SC_SUE_CARD_PRESENT = 2;
  public static final int SC_EXECUTE_AND_READ_DATA = 13;
  public static final int SC_XML_BLOCK_DATA = 24;
  public static final int JPOS_ESC_READ = 201;
  public static final int JPOS_ESC_WRITE = 202;
  public static final int JPOS_ESC_TORN = 203;
  public static final int JPOS_ESC_NO_CARD = 204;
}
