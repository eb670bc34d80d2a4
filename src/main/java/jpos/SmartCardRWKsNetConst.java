/*
 * Declares only compile-time constants. Java copies their values into each class that reads them,
 * so a changed value here takes effect only once those classes are recompiled. The values fall
 * into groups: library status codes, card result codes, protocol and mode values, presence states,
 * read and write action codes, and escape codes.
 */
package jpos;

public abstract interface SmartCardRWKsNetConst
{
  public static final String SC_KS_NET_LIBRARY_VERSION = "V1.0.0";
  /**
   * Every BXL_ code except this one is nonzero, in the runs 4097 to 4105 and 4353 to 4354, so a
   * test against 0 separates success from all of them.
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
  public static final int BXL_CANCEL_CARD = 4105;
  public static final int BXL_OTHER_CMD_RUNNING_ERROR = 4353;
  public static final int BXL_NOT_SUPPROTED_YET = 4354;
  /**
   * Unlike BXL_SUCCESS, this success value is 12336, not 0.
   */
  public static final int KS_NET_SUCCESS = 12336;
  /**
   * Result codes run from 1 to 10 with no gaps; SC_KS_NET_NO_CARD is -1, so it clashes with none
   * of them.
   */
  public static final int SC_KS_NET_SUCCESS_READ_CARD_DATA = 1;
  public static final int SC_KS_NET_ERROR_READ_CARD = 2;
  public static final int SC_KS_NET_ERROR_FALL_BACK = 3;
  public static final int SC_KS_NET_ERROR_IC_FIRST = 4;
  public static final int SC_KS_NET_SUCCESS_READ_INTEGRITY_DATA = 5;
  public static final int SC_KS_NET_SUCCESS_READ_HW_VERSION_DATA = 6;
  public static final int SC_KS_NET_ERROR_NAK = 7;
  public static final int SC_KS_NET_SUCCESS_READ_CANCEL_IC_DATA = 8;
  public static final int SC_KS_NET_ERROR_MS_ONLY = 9;
  public static final int SC_KS_NET_ERROR_CARD_BLOCK = 10;
  public static final int SC_TRANS_PROTOCOL_T0 = 1;
  public static final int SC_CTRANS_PROTOCOL_T0 = 1;
  public static final int SC_TRANS_PROTOCOL_T1 = 2;
  public static final int SC_CTRANS_PROTOCOL_T1 = 2;
  /**
   * ISO, EMV, APDU and XML are separate bits, so ISO | APDU gives 5. TRANS and BLOCK reuse 1 and
   * 2, so compare a value only within its own group.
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
  /**
   * Store, execute, fuse and reset actions use 21 to 26, while the actions with READ in their
   * names use 11 to 14.
   */
  public static final int SC_STORE_DATA = 21;
  public static final int SC_STORE_PROGRAM = 22;
  public static final int SC_READ_DATA = 11;
  public static final int SC_READ_PROGRAM = 12;
  public static final int SC_EXECUTE_DATA = 23;
  public static final int SC_EXECUTE_AND_READ_DATA = 13;
  public static final int SC_XML_READ_BLOCK_DATA = 14;
  public static final int SC_XML_BLOCK_DATA = 24;
  public static final int SC_SECURITY_FUSE = 25;
  public static final int SC_RESET = 26;
  public static final int SC_KS_NET_NO_CARD = -1;
  public static final int JPOS_ESC_READ = 201;
  public static final int JPOS_ESC_WRITE = 202;
  public static final int JPOS_ESC_TORN = 203;
  public static final int JPOS_ESC_NO_CARD = 204;
}
