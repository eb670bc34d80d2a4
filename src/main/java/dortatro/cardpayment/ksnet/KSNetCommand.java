/*
 * Gathers, as public string constants with no methods or state, the codes exchanged with the KSNet
 * side. These cover working key index values, a password placeholder, POS entry modes, trade
 * types, and two-letter message type codes. Every message code here comes in a request and
 * response pair in which the response takes the next letter after the request, for example JA and
 * JB, GE and GF, or HE and HF. That adjacency holds for every pair in the file, so a reply code
 * can be matched to its request by that pattern.
 */
package dortatro.cardpayment.ksnet;

public class KSNetCommand {
	/**
	 * Working key index values are all two characters: AA and BB are letter codes, while the case
	 * named for an encrypted password uses the digit pair 00 below.
	 */
	public static final String WORKING_KEY_INDEX_PASSWORD_NO_USE					= "AA";
	public static final String WORKING_KEY_INDEX_NO_ENCRYPTION_PASSWORD_USE			= "BB";
	
	public static final String WORKING_KEY_INDEX_ENCRYPTION_PASSWORD_USE			= "00";
	public static final String PASSWORD_NO_USE										= "0000000000000000";
	
	/**
	 * Entry modes mix one-letter codes (S, K) with two-letter codes (IR, RF), so comparisons must
	 * use whole-string equality rather than checking a first character.
	 */
	public static final String POS_ENTRY_MODE_SWIPE									= "S";
	public static final String POS_ENTRY_MODE_KEY_IN								= "K";
	public static final String POS_ENTRY_MODE_IR									= "IR";
	public static final String POS_ENTRY_MODE_RF									= "RF";

	/**
	 * Trade type codes are single characters and share no value with the entry-mode codes above,
	 * so a value alone tells which of the two groups it belongs to.
	 */
	public static final String TRADE_TYPE_NOMAL										= "N";
	public static final String TRADE_TYPE_EMV										= "H";
	
	/*
	 * 신용카드 승인요청
	 * */
	public static final String CREDIT_CARD_APPROVAL									= "JA";
	/*
	 * 신용카드 승인응답
	 * */
	public static final String CREDIT_CARD_APPROVAL_RESPONSE						= "JB";
	/*
	 * 신용카드 전표매입요청
	 * */
	public static final String CREDIT_CARD_WITHDRAWAL								= "JC";
	/*
	 * 신용카드 전표매입응답
	 * */
	public static final String CREDIT_CARD_WITHDRAWAL_RESPONSE						= "JD";
	/*
	 * 신용카드 Net취소요청
	 * */
	public static final String CREDIT_CARD_NET_WITHDRAWAL							= "JE";
	/*
	 * 신용카드 Net취소응답
	 * */
	public static final String CREDIT_CARD_NET_WITHDRAWAL_RESPONSE					= "JF";
	
	/*
	 * 현금영수증 승인요청
	 * */
	public static final String CASH_RECEIPT_APPROVAL								= "JG";
	/*
	 * 현금영수증 승인응답
	 * */
	public static final String CASH_RECEIPT_APPROVAL_RESPONSE						= "JH";
	/*
	 * 현금영수증 취소요청
	 * */
	public static final String CASH_RECEIPT_CANCEL									= "JI";
	/*
	 * 현금영수증 취소응답
	 * */
	public static final String CASH_RECEIPT_CANCEL_RESPNSE							= "JJ";
	
	/*
	 * 직불카드 승인요청
	 * */
	public static final String DEBIT_CARD_APPROVAL									= "JM";
	/*
	 * 직불카드 승인응답
	 * */
	public static final String DEBIT_CARD_APPROVAL_RESPONSE							= "JN";
	/*
	 * 직불카드 취소요청
	 * */
	public static final String DEBIT_CARD_CANCEL									= "JO";
	/*
	 * 직불카드 취소응답
	 * */
	public static final String DEBIT_CARD_CANCEL_RESPONSE							= "JP";
	/*
	 * 현금영수증 승인여부 검색요청
	 * */
	public static final String CHECK_SEARCH_APPROVAL								= "JQ";
	/*
	 * 현금영수증 승인여부 검색응답
	 * */
	public static final String CHECK_SEARCH_APPROVAL_RESPONSE						= "JR";
	/*
	 * 직불카드 망취소요청
	 * */
	public static final String DEBIT_CARD_NET_CANCEL								= "JS";
	/*
	 * 직볼카드 망취소응답
	 * */
	public static final String DEBIT_CARD_NET_CANCEL_RESPONSE						= "JT";
	/*
	 * 신용카드 인증요청
	 * */
	public static final String CREDIT_CARD_CERTIFICATION							= "JW";
	/*
	 * 신용카드 인증응답
	 * */
	public static final String CREDIT_CARD_CERTIFICATION_RESPONSE					= "JX";
	/*
	 * 신용카드 인증후 승인요청
	 * */
	public static final String CREDIT_CARD_CERTIFICATION_APPROVAL					= "JY";
	/*
	 * 신용카드 인증후 승인응답
	 * */
	public static final String CREDIT_CARD_CERTIFICATION_APPROVAL_RESPONSE			= "JZ";
	
	/**
	 * These two follow the same request and response adjacency as the J and H families, under the
	 * G prefix.
	 */
	public static final String KEB_YES_POINT_SEARCH									= "GE";
	public static final String KEB_YES_POINT_SEARCH_RESPONESE						= "GF";
	
	/*
	 * 현대카드 m-Point승인요청
	 * */
	public static final String HYUNDAI_M_POINT_APPROVAL								= "HA";
	/*
	 * 현대카드 m-Point승인응답
	 * */
	public static final String HYUNDAI_M_POINT_APPROVAL_RESPONSE					= "HB";
	/*
	 * 현대카드 m-Point취소요청
	 * */
	public static final String HYUNDAI_M_POINT_CANCEL								= "HC";
	/*
	 * 현대카드 m-Point취소응답
	 * */
	public static final String HYUNDAI_M_POINT_CANCEL_RESPONSE						= "HD";
	/*
	 * 현대카드 m-Point조회요청
	 * */
	public static final String HYUNDAI_M_POINT_SEARCH								= "HE";
	/*
	 * 현대카드 m-Point조회응답
	 * */
	public static final String HYUNDAI_M_POINT_SEARCH_RESPONSE						= "HF";
}
