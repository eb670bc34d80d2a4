package dortatro.cardpayment.util;

/**
 * 카드데이터 파싱
 */
public class UtilCardDataParser
{
    private boolean mIsRead;
    private String mCardData;
    private String mCardNumber;
    private String mValidThru;
    private String mCardEtcData;

    /**
     * 카드데이터 등록
     *
     * @param track 카드 트랙 데이터
     * @return 올바른 형식의 데이터인지 true/false
     */
    public boolean setCardData(String track) {
        mIsRead = false;

        if (!track.contains(";") || !track.contains("=") || !track.contains("?")) return mIsRead;
        int cardBegin = track.indexOf(";");
        int validThruBegin = track.indexOf("=");
        int validThruEnd = track.indexOf("?");

        int validThruLength = validThruEnd - validThruBegin - 1;

        if (validThruBegin - cardBegin - 1 < 14) return mIsRead; // 카드번호 최소14문자
        if (validThruLength < 4 ) return mIsRead; // 유효기간 4문자

        mCardNumber = track.substring(cardBegin + 1, validThruBegin);
        mValidThru = track.substring(validThruBegin + 1, validThruBegin + 1 + 4);
        if (validThruLength == 4)
            mCardEtcData = "";
        else
            mCardEtcData = track.substring(validThruBegin + 5, validThruEnd);

        mCardData = mCardNumber + "=" + mValidThru + mCardEtcData;
        mIsRead = true;
        return mIsRead;
    }

    /**
     * 결제용 데이터 가져오기
     *
     * @return 카드번호와 유효기간 그리고 추가데이터
     */
    public String getCardData() {
        return mCardData;
    }

    /**
     * 카드번호 반환
     *
     * @return 카드번호
     */
    public String getCardNumber() {
        return mCardNumber;
    }

    /**
     * 카드 유효기간 반환
     *
     * @return 카드 유효기간
     */
    public String getCardExpirationDate() {
        return mValidThru;
    }

    /**
     * 카드 추가데이터 반환
     *
     * @return 카드 추가데이터
     */
    public String getCardEtcData() {
        return mCardEtcData;
    }

    /**
     * 카드 데이터가 정상적으로 읽혔는지 체크
     *
     * @return 정상적으로 읽혔으면 true, 읽히지 않았으면 false
     */
    public boolean isRead() {
        return mIsRead;
    }
}
