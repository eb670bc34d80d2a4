/*
 * Mutable holder for one receipt's values, each kept as a string behind a matching getter and
 * setter. The constructor seeds the fields with empty strings, so on a fresh instance every getter
 * except getCancelFlag returns "" rather than null. Setters store what they are given without
 * checks, so passing null replaces the empty default.
 */
package dortatro.cardpayment.util;

public class UtilReceiptItem {
    private String mTradeNumber;
    private String mLicenseeName;
    private String mLicenseeOwner;
    private String mLicenseeAddress;
    private String mLicenseePhone;
    private String mTradeType;
    private String mCardName;
    /**
     * Stored exactly as set; nothing here trims or masks the number.
     */
    private String mCardNumber;
    private String mAuthNumber;
    private String mAuthDate;
    private String mInstallment;
    /**
     * Kept as text; UtilText.makeStringComma can format it only when it is empty or a whole number
     * in long range, and throws NumberFormatException otherwise.
     */
    private String mSum;
    private String mCompName;
    private String mFranchiseNum;
    private String mLicenseeNumber;
    /**
     * Not set by the constructor, so it stays null until setCancelFlag is called.
     */
    private String mCancelFlag;

    /**
     * Right after construction, calling isEmpty() is valid on every field but the cancel flag.
     */
    public UtilReceiptItem() {
        setTradeNumber("");
        setLicenseeName("");
        setLicenseeNumber("");
        setLicenseeOwner("");
        setLicenseeAddress("");
        setLicenseePhone("");
        setTradeType("");
        setCardName("");
        setCardNumber("");
        setInstallment("");
        setAuthNumber("");
        setAuthDate("");
        setCompName("");
        setSum("");
        setFranchiseNum("");
    }

    public String getTradeNumber() {
        return mTradeNumber;
    }
    public void setTradeNumber(String tradeNumber) {
        mTradeNumber = tradeNumber;
    }

    public String getLicenseeName() {
        return mLicenseeName;
    }
    public void setLicenseeName(String licenseeName) {
        mLicenseeName = licenseeName;
    }

    public String getLicenseeNumber() {
        return mLicenseeNumber;
    }
    public void setLicenseeNumber(String licenseeNumber) {
        mLicenseeNumber = licenseeNumber;
    }

    public String getLicenseeOwner() {
        return mLicenseeOwner;
    }
    public void setLicenseeOwner(String licenseeOwner) {
        mLicenseeOwner = licenseeOwner;
    }

    public String getLicenseeAddress() {
        return mLicenseeAddress;
    }
    public void setLicenseeAddress(String licenseeAddress) {
        mLicenseeAddress = licenseeAddress;
    }

    public String getLicenseePhone() {
        return mLicenseePhone;
    }
    public void setLicenseePhone(String licenseePhone) {
        mLicenseePhone = licenseePhone;
    }

    public String getTradeType() {
        return mTradeType;
    }
    public void setTradeType(String tradeType) {
        this.mTradeType = tradeType;
    }

    public String getCardName() {
        return mCardName;
    }
    public void setCardName(String cardName) {
        mCardName = cardName;
    }

    public String getCardNumber() {
        return mCardNumber;
    }
    public void setCardNumber(String cardNumber) {
        mCardNumber = cardNumber;
    }

    public String getInstallment() {
        return mInstallment;
    }
    public void setInstallment(String installment) {
        mInstallment = installment;
    }

    public String getAuthNumber() {
        return mAuthNumber;
    }
    public void setAuthNumber(String authNumber) {
        mAuthNumber = authNumber;
    }

    public String getAuthDate() {
        return mAuthDate;
    }
    public void setAuthDate(String authDate) {
        mAuthDate=authDate;
    }

    public String getCompName() {
        return mCompName;
    }
    public void setCompName(String compName) {
        mCompName=compName;
    }

    public String getSum() {
        return mSum;
    }
    public void setSum(String sum) {
        mSum=sum;
    }

    public String getFranchiseNum() {
        return mFranchiseNum;
    }
    public void setFranchiseNum(String franchiseNum) {
        mFranchiseNum=franchiseNum;
    }

    /**
     * Can return null on a new instance, unlike the other getters.
     */
    public String getCancelFlag() {
        return mCancelFlag;
    }
    public void setCancelFlag(String cancelFlag) {
        mCancelFlag=cancelFlag;
    }
}
