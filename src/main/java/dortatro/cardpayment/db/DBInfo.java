/*
 * Names the SQLite database file, its schema version and the columns of the payment_list table,
 * and builds the CREATE TABLE statement that DBManager.onCreate runs.
 */
package dortatro.cardpayment.db;

public class DBInfo {
    public static String DB_NAME = "dortatro_cardpayment.db";
    /**
     * Schema version. DBManager.onUpgrade drops and recreates the table for old versions below 3
     * and adds cancel_flag for version 3, with no step for any other old version.
     */
    public static int DB_VERSION = 4;
    
    /**
     * These names are used in the CREATE statement below, so renaming one changes the schema only
     * for newly created databases. Existing database files keep the old column name unless
     * onUpgrade migrates it.
     */
    public static final String APPROVAL_LIST_CODE = "code";
    public static final String APPROVAL_LIST_TRADE_NUMBER = "trade_number";
    public static final String APPROVAL_LIST_LICENSEE_NAME = "licensee_name";
    public static final String APPROVAL_LIST_LICENSEE_NUMBER = "licensee_number";
    public static final String APPROVAL_LIST_LICENSEE_OWNER = "licensee_owner";
    public static final String APPROVAL_LIST_LICENSEE_ADDRESS = "licensee_address";
    public static final String APPROVAL_LIST_LICENSEE_PHONE = "licensee_phone";
    public static final String APPROVAL_LIST_TRADE_TYPE = "trade_type";
    public static final String APPROVAL_LIST_CARD_NAME = "card_name";
    public static final String APPROVAL_LIST_CARD_NUMBER = "card_number";
    public static final String APPROVAL_LIST_INSTRALLMENT = "installment";
    public static final String APPROVAL_LIST_AUTH_NUMBER = "auth_number";
    public static final String APPROVAL_LIST_AUTH_DATE = "auth_date";
    public static final String APPROVAL_LIST_CARD_COMPANY = "card_comp";
    public static final String APPROVAL_LIST_FRANCHISE_NUMBER = "franchise_number";
    /**
     * An upgrade from version 3 adds this column through ALTER TABLE as nullable TEXT, so those
     * rows hold null here. Only freshly created tables declare it NOT NULL.
     */
    public static final String APPROVAL_LIST_CANCEL_FLAG = "cancel_flag";
    public static final String APPROVAL_LIST_AUTH_SUM = "auth_sum";
    
    // 결제리스트 테이블
    /* 1. 테이블 이름, 2. 테이블 Cread, 3. 테이블 값들 */
    public static final String APPROVAL_LIST_TABLE = "payment_list";
    /**
     * code is the autoincrementing integer key. The other 16 columns are all TEXT NOT NULL,
     * including auth_sum and auth_date, so amounts and dates are stored and sorted as strings, and
     * every insert must supply all of them.
     */
    public static final String APPROVAL_LIST_CREAD_TABLE =
    	"CREATE TABLE " + APPROVAL_LIST_TABLE +" " + 
    	"(" + 
    		APPROVAL_LIST_CODE + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
    		APPROVAL_LIST_TRADE_NUMBER + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_LICENSEE_NAME + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_LICENSEE_NUMBER + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_LICENSEE_OWNER + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_LICENSEE_ADDRESS + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_LICENSEE_PHONE + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_TRADE_TYPE + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_CARD_NAME + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_CARD_NUMBER + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_INSTRALLMENT + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_AUTH_NUMBER + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_AUTH_DATE + " TEXT NOT NULL" + " ," +
    		APPROVAL_LIST_CARD_COMPANY + " TEXT NOT NULL" + " ," +
            APPROVAL_LIST_FRANCHISE_NUMBER + " TEXT NOT NULL" + " ," +
            APPROVAL_LIST_CANCEL_FLAG + " TEXT NOT NULL" + " ," +
            APPROVAL_LIST_AUTH_SUM + " TEXT NOT NULL" + " " +
		");"
    ;
}
