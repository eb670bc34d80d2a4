/*
 * Feeds a ListView from a caller-supplied list of ApprovalListItem rows, inflating the given
 * layout resource only when Android hands in no recycled view. For each row, getView first binds
 * the five TextView fields to that row view's children and then writes the item's values into
 * them. The fields are shared scratch references that hold whichever row was bound most recently,
 * and they are meaningful only inside a single getView call.
 */
package dortatro.cardpayment.listview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

import dortatro.android.creditcardpayment.R;

public class ApprovalListAdapter extends BaseAdapter
{
	private TextView mCount;
	private TextView mAuthDate;
	private TextView mAuthNumber;
	private TextView mAuthSum;
	private TextView mTradeType;
	
	private Context mContext;
	private LayoutInflater mInflater;
	
	private int mResource;
	
	private List<ApprovalListItem> mList;
	
	public ApprovalListAdapter(Context ctx,int layout,List<ApprovalListItem> items)
	{
		mContext = ctx;
		mResource = layout;
		// The list is stored by reference, not copied, so later changes to the caller's list
		// change what getCount and getView report.
		mList = items;
	}
	
	@Override
	public int getCount() {
		return mList.size();
	}

	@Override
	public Object getItem(int position) {
		return mList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position doubles as the id, so a row's id changes when rows before it are inserted
		// or removed.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if(convertView == null)
		{
			mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = mInflater.inflate(mResource,null);
		}

		ApprovalListItem item = mList.get(position);
		// A null entry skips binding, so the returned view keeps whatever text it had when
		// inflated or recycled, possibly a previous row's.
		if(item != null)
		{
			initListViewItem(convertView);
			setListViewItem(item);
		}
		
		return convertView;
	}
	
	/**
	 	@brief
	      * 승인 내역 리스트의 각 항목에서 보여줄 정보 객체 연결.<br>
	 
	 */
	private void initListViewItem(View v)
	{
		mCount = (TextView)v.findViewById(R.id.approval_list_count);
		mAuthDate = (TextView)v.findViewById(R.id.approval_list_auth_date);
		mAuthNumber = (TextView)v.findViewById(R.id.approval_list_auth_number);
		mAuthSum = (TextView)v.findViewById(R.id.approval_list_auth_sum);
		mTradeType = (TextView)v.findViewById(R.id.approval_list_trade_type);
	}
	
	/**
	 	@brief
	      * 승인 내역 리스트의 각 항목에 정보 삽입.<br>
	 
	 */
	private void setListViewItem(ApprovalListItem item)
	{
		// The count gets a trailing period, so "3" shows as "3.", and the amount is wrapped in its
		// label and unit, so "15,000" shows as 승인금액: 15,000원.
		mCount.setText(item.getCount() + ".");
		mAuthDate.setText(item.getAuthDate());
		mAuthNumber.setText("승인번호: " + item.getAuthNumber());
		mAuthSum.setText("승인금액: " + item.getauthSum() + "원");
		mTradeType.setText(item.getTradeType());
	}
}
