/*
 * Holds the six text values of one approval list row, all as strings, and is what
 * ApprovalListAdapter reads to fill each row. The constructor routes every argument through its
 * setter, so the constructor and the setters store values the same way. The trade number is
 * stored, but ApprovalListAdapter does not display it.
 */
package dortatro.cardpayment.listview;

public class ApprovalListItem
{
	private String mCount;
	private String mTradeNumber;
	private String mAuthDate;
	private String mAuthNumber;
	private String mAuthSum;
	private String mTradeType;

	public ApprovalListItem(String count, String tradeNumber, String authDate, String authNumber, String authSum,
			String tradeType)
	{
		setCount(count);
		setTradeNumber(tradeNumber);
		setAuthDate(authDate);
		setAuthNumber(authNumber);
		setAuthSum(authSum);
		setTradeType(tradeType);
	}

	public String getCount()
	{
		return mCount;
	}

	public void setCount(String mCount)
	{
		this.mCount = mCount;
	}

	public String getTradeNumber()
	{
		return mTradeNumber;
	}

	public void setTradeNumber(String mTradeNumber)
	{
		this.mTradeNumber = mTradeNumber;
	}

	public String getAuthDate()
	{
		return mAuthDate;
	}

	public void setAuthDate(String mAuthDate)
	{
		this.mAuthDate = mAuthDate;
	}

	public String getAuthNumber()
	{
		return mAuthNumber;
	}

	public void setAuthNumber(String mAuthNumber)
	{
		this.mAuthNumber = mAuthNumber;
	}

	public String getauthSum()
	{
		return mAuthSum;
	}

	public void setAuthSum(String mAuthSum)
	{
		this.mAuthSum = mAuthSum;
	}

	public String getTradeType()
	{
		return mTradeType;
	}

	public void setTradeType(String mTradeType)
	{
		this.mTradeType = mTradeType;
	}

}
