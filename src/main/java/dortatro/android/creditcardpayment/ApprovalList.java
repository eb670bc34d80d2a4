/*
 * Lists stored payment records from the payment_list table, filtered by a date range shown in two
 * text views and a trade type chosen in a spinner. refreshListView builds a SELECT through
 * makeQuery, opens a DBManager, turns each cursor row into a numbered ApprovalListItem kept in
 * mList, and binds mList to the ListView. The list reloads on every resume, on the refresh button,
 * on a spinner selection and after a delete. A tap opens ApprovalResult for that row, and a long
 * press saves the row index and asks before deleting it by trade number. Back must be pressed
 * twice within two seconds to close the screen.
 */
package dortatro.android.creditcardpayment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import dortatro.cardpayment.db.DBInfo;
import dortatro.cardpayment.db.DBManager;
import dortatro.cardpayment.listview.ApprovalListAdapter;
import dortatro.cardpayment.listview.ApprovalListItem;

public class ApprovalList extends Activity {
	
	/**
	 * Both dates are held as yyyy-MM-dd text. The click listeners parse them at fixed character
	 * offsets and makeQuery pastes them into the SQL, so this exact layout must be kept.
	 */
	private TextView mTextViewFrom, mTextViewTo;
	private Spinner mSpinnerTradeType;
	private ListView mListView;
	private Handler mExitHandler;

	/**
	 * Rows of the last refresh, in list order. Click handlers index it by ListView position, so it
	 * must be replaced together with the adapter.
	 */
	private List<ApprovalListItem> mList;
	/**
	 * Label of the chosen spinner entry. makeQuery compares it with the first label and otherwise
	 * uses it verbatim as the trade_type value.
	 */
	private String mTradeType;
	/**
	 * Row position saved by a long press and read when the delete dialog is confirmed.
	 */
	private int mSelectedIndex;
	/**
	 * True for the two seconds after a first Back press; mExitHandler clears it.
	 */
	private boolean mIsExitFlag;

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog.
	 */
	private final int DIALOG_EXIT = 1;
	private final int DIALOG_ITEM_DELETE = 2;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.approval_list);

		initActivity();
		startExitHandler();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// This runs on every resume, including the first one after onCreate, so coming back from
		// another screen shows the current table contents.
		refreshListView();
	}

	private void initActivity() {
		Date today = new Date();
		String strSdf = "yyyy-MM-dd";
		SimpleDateFormat sdf = new SimpleDateFormat(strSdf, Locale.KOREA);
		// The fixed pattern makes the first eight characters the year, a dash, the month and a
		// dash, which the next line reuses.
		String toDate = sdf.format(today);
		// Search range starts at the first day of the current month
		String fromDate = toDate.substring(0, 8) + "01";

		mTextViewFrom = (TextView) findViewById(R.id.txt_from);
		mTextViewFrom.setOnClickListener(fromClick);
		mTextViewFrom.setText(fromDate);

		mTextViewTo = (TextView) findViewById(R.id.txt_to);
		mTextViewTo.setOnClickListener(toClick);
		mTextViewTo.setText(toDate);

		mSpinnerTradeType = (Spinner) findViewById(R.id.spin_type);
		setSpinnerItem();
		mSpinnerTradeType.setOnItemSelectedListener(itemSelectedType);

		mListView = (ListView) findViewById(R.id.lv_approval_list);
		mListView.setOnItemClickListener(lvItemClick);
		mListView.setOnItemLongClickListener(lvItemLongClick);

		// Defaults to the first spinner label, so makeQuery uses its date-only branch until
		// another type is selected.
		mTradeType = "거래 전체";
	}

	private void setSpinnerItem() {
		ArrayAdapter<String> adapter;
		List<String> list = new ArrayList<String>();
		// These labels double as trade_type values in makeQuery, so they must match the stored
		// values. The first label means no type filter.
		list.add("거래 전체");
		list.add("카드 결제");
		list.add("카드 취소");
		list.add("현금영수증 발행");
		list.add("현금영수증 취소");
		adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, list);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		mSpinnerTradeType.setPrompt("거래 유형");
		mSpinnerTradeType.setAdapter(adapter);
	}

	/**
	 * Dispatches on the view id; any id other than refresh and exit is ignored.
	 */
	public void onImageButtonClicked(View v) {
		switch (v.getId()) {
		case R.id.btn_refresh:
			refreshListView();
			Toast.makeText(this, "새로고침", Toast.LENGTH_SHORT).show();
			break;
		case R.id.btn_exit:
			showDialog(DIALOG_EXIT);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialogMessage = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle("알림");

		switch (id) {
		case DIALOG_EXIT:
			builder.setMessage("현재 검색중인 화면을 종료하고 메인화면으로 돌아가시겠습니까?").setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					finish();
				}
			}).setNegativeButton("아니오", null);
			dialogMessage = builder.create();
			return dialogMessage;
		case DIALOG_ITEM_DELETE:
			builder.setMessage("선택된 거래 정보를 삭제하시겠습니까?\n주의! 삭제한 정보는 복구되지 않습니다.").setPositiveButton("예", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Delete first and then reload, so mList and the ListView drop the removed
					// row.
					listViewItemDelete();
					refreshListView();
				}
			}).setNegativeButton("아니오", null);
			dialogMessage = builder.create();
			return dialogMessage;
		}
		return null;
	}

	private View.OnClickListener fromClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Reads yyyy from characters 0-4, MM from 5-7 and dd from 8-10. The month is made
			// zero-based because DatePickerDialog takes months 0-11.
			int year = Integer.parseInt(mTextViewFrom.getText().toString().substring(0, 4));
			int month = Integer.parseInt(mTextViewFrom.getText().toString().substring(5, 7)) - 1;
			int date = Integer.parseInt(mTextViewFrom.getText().toString().substring(8, 10));

			new DatePickerDialog(ApprovalList.this, setFromCalendar, year, month, date).show();
		}
	};

	private DatePickerDialog.OnDateSetListener setFromCalendar = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int date) {
			// Adds the month offset back and zero-pads, e.g. month 0 and day 5 give -01-05. Only
			// the text changes; the list is not reloaded here.
			String strDate = String.format("%04d-%02d-%02d", year, month + 1, date);
			mTextViewFrom.setText(strDate);
		}
	};

	private View.OnClickListener toClick = new View.OnClickListener() {
		public void onClick(View v) {
			// Same fixed-offset parsing as fromClick, for the end date.
			int year = Integer.parseInt(mTextViewTo.getText().toString().substring(0, 4));
			int month = Integer.parseInt(mTextViewTo.getText().toString().substring(5, 7)) - 1;
			int date = Integer.parseInt(mTextViewTo.getText().toString().substring(8, 10));

			new DatePickerDialog(ApprovalList.this, setToCalendar, year, month, date).show();
		}
	};

	private DatePickerDialog.OnDateSetListener setToCalendar = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int month, int date) {
			String strDate = String.format("%04d-%02d-%02d", year, month + 1, date);
			mTextViewTo.setText(strDate);
		}
	};

	AdapterView.OnItemSelectedListener itemSelectedType = new AdapterView.OnItemSelectedListener() {
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			// Stores the chosen label and reloads at once with the new filter.
			mTradeType = mSpinnerTradeType.getItemAtPosition(position).toString();
			refreshListView();
		}

		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	private AdapterView.OnItemClickListener lvItemClick = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			Intent intent = new Intent(ApprovalList.this, ApprovalResult.class);
			// position indexes mList directly, which matches the adapter because both come from
			// the same refresh.
			intent.putExtra("trade_number", mList.get(position).getTradeNumber());
			intent.putExtra("auth_number", mList.get(position).getAuthNumber());
			intent.putExtra("reissue", true);
			startActivity(intent);
		}
	};

	private AdapterView.OnItemLongClickListener lvItemLongClick = new AdapterView.OnItemLongClickListener() {
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Kept for the delete dialog, which reads it only after confirmation.
			mSelectedIndex = position;

			showDialog(DIALOG_ITEM_DELETE);
			// Returning true consumes the long press so the click listener does not also fire.
			return true;
		}
	};

	/**
	 * The range covers the from date at 00:00:00 through the to date at 23:59:59 as quoted
	 * strings. If the from date is later than the to date, BETWEEN matches nothing.
	 */
	private String makeQuery() {
		String query = null;
		// The first label selects every trade type; any other label adds an equality test on
		// trade_type.
		if (mTradeType.equals("거래 전체")) {
			query = "SELECT * FROM payment_list " + "WHERE auth_date BETWEEN "
					+ "'" + mTextViewFrom.getText().toString() + " 00:00:00' AND " + "'" + mTextViewTo.getText().toString() + " 23:59:59'" + ";";
		} else {
			query = "SELECT * FROM payment_list " + "WHERE ( auth_date BETWEEN "
					+ "'" + mTextViewFrom.getText().toString() + " 00:00:00' AND " + "'" + mTextViewTo.getText().toString() + " 23:59:59')"
					+ "  AND ( trade_type = '" + mTradeType + "');";
		}

		return query;
	}

	private void refreshListView() {
		// A new DBManager is opened and closed on each refresh.
		DBManager db = new DBManager(this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
		db.open();

		mList = new ArrayList<ApprovalListItem>();
		Cursor cursor = db.selectQuery(makeQuery());
		// With no rows the adapter is removed, so the list is blank and mList stays empty.
		if (cursor.getCount() > 0) {
			// num gives 1-based display numbers in cursor order, e.g. the third row is labelled 3.
			int num = 1;
			while (cursor.moveToNext()) {
				ApprovalListItem item = new ApprovalListItem(Integer.toString(num),
						cursor.getString(cursor.getColumnIndex("trade_number")),
						cursor.getString(cursor.getColumnIndex("auth_date")),
						cursor.getString(cursor.getColumnIndex("auth_number")),
						cursor.getString(cursor.getColumnIndex("auth_sum")),
						cursor.getString(cursor.getColumnIndex("trade_type")));
				mList.add(item);
				num++;
			}

			// The adapter wraps mList itself, so click positions map straight back to it.
			ApprovalListAdapter adapter = new ApprovalListAdapter(this, R.layout.approval_list_item, mList);
			mListView.setAdapter(adapter);
		} else {
			mListView.setAdapter(null);
		}
		// The cursor is closed before the database it came from.
		cursor.close();
		db.close();
	}

	private void listViewItemDelete() {
		DBManager db = new DBManager(this, DBInfo.DB_NAME, null, DBInfo.DB_VERSION);
		db.open();
		// Deletes by the long-pressed row's trade_number, so every stored row with that trade
		// number is removed.
		db.deleteQuery("payment_list", "trade_number = '" + mList.get(mSelectedIndex).getTradeNumber() + "'");
		db.close();
	}

	private void startExitHandler() {
		// Message 0, posted 2000 ms after a first Back press, ends the double-Back window.
		mExitHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					mIsExitFlag = false;
					break;
				}
			}
		};
	}

	/**
	 * The first Back press shows a toast, sets the flag, schedules its reset and returns false
	 * without calling the superclass, so that press does not act as Back. A second press before
	 * the reset finishes the activity and falls through. Other keys go straight to the superclass.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (event.getAction() == KeyEvent.ACTION_DOWN) {
			switch (keyCode) {
			case KeyEvent.KEYCODE_BACK:
				if (!mIsExitFlag) {
					Toast.makeText(getApplicationContext(), "'뒤로'버튼을 한번 더 누르면 메인화면으로 돌아갑니다.", Toast.LENGTH_SHORT).show();
					mIsExitFlag = true;
					mExitHandler.sendEmptyMessageDelayed(0, 2000);
					return false;
				} else {
					finish();
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
}
