/*
 * Lets the user choose why an arrangement is cancelled and submits that reason. The reason list
 * comes from CancelOrdersListAdapter. A free-text box appears only for the reason with id "0". The
 * confirm button sends either the typed text or the chosen reason's name, URL-encoded, through the
 * shared CancelOrdersRequest. On a status of 1 the arrangement is removed from ArrangementManager,
 * and the user is sent back to PersonalCenterActivity or MainActivity depending on the
 * "personal_center" extra.
 */
package com.ixlatra.o2o.ta.handleorders;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.ixlatra.o2o.common.CommonUtils;
import com.ixlatra.o2o.common.view.ActionBarActivityUMengAnalytics;
import com.ixlatra.o2o.common.view.O2OActionBar;
import com.ixlatra.o2o.ta.MainActivity;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.personalcenter.PersonalCenterActivity;

import org.json.JSONObject;

public class CancelOrdersActivity extends ActionBarActivityUMengAnalytics {

	private EditText editText;
	private ListView listView;
	private TextView finishOrdersView;

	/**
	 * Must be set by init before initView runs, because initView reads its id straight away.
	 */
	private CancelOrdersListAdapter.Reason reason;

	private int arrangementId;
	private boolean isPersonalCenter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_cancel_orders);

		handlerIntent(getIntent());
		new O2OActionBar(this).setTitle(R.string.title_activity_cancel_orders);
		init();
		initView();
	}

	private void handlerIntent(Intent intent) {
		if (intent != null) {
			arrangementId = intent.getIntExtra("arrangementId", 0);
			isPersonalCenter = getIntent().getBooleanExtra("personal_center", false);
		}
	}

	private void request(String value) {
		CancelOrdersRequest request = CancelOrdersRequest.getInstance();
		// The reason is URL-encoded before it is posted.
		String reason = CommonUtils.URLEncode(value);
		request.request(arrangementId, reason, new ResponseListener() {
			@Override
			public void onResponse(JSONObject response) {
				if (isFinishing()) {
					return;
				}
				if (response == null) {
					return;
				}
				
				CancelOrdersBean cancelOrdersBean = JSON.parseObject(response.toString(), CancelOrdersBean.class);
				if (cancelOrdersBean != null) {
					// Status 1 means success; any other status shows the server's message.
					if (cancelOrdersBean.getStatus() == 1) {
						ArrangementManager.getInstance().removeArrangement(arrangementId);
						
						//FLAG_ACTIVITY_CLEAR_TOP 如果要启动的activity在任务栈中，在它以上的activity都会被删除并销毁，将它作为新打开的activity。
						if (isPersonalCenter) {
							Intent intent = new Intent(CancelOrdersActivity.this, PersonalCenterActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							// Combined with CLEAR_TOP, SINGLE_TOP delivers the intent to the
							// existing target instance through onNewIntent instead of recreating
							// it.
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						} else {
							Intent intent = new Intent(CancelOrdersActivity.this, MainActivity.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
							startActivity(intent);
						}
						finish();
					} else {
						Toast.makeText(CancelOrdersActivity.this, cancelOrdersBean.getMessage(), Toast.LENGTH_LONG).show();
					}
				}
			}

			@Override
			public void onErrorResponse(VolleyError error) {
				if (!isFinishing()) {
					Toast.makeText(CancelOrdersActivity.this, getString(R.string.message_network_exception), Toast.LENGTH_LONG).show();
				}
			}
		});
	}

	private void init() {
		reason = new CancelOrdersListAdapter.Reason();
		// Matches the adapter's initial selected id "1", so the checked row and the reason that
		// would be sent agree before any tap.
		reason.id = "1";
		reason.name = "不满意推荐的老师";
	}

	private void initView() {
		listView = (ListView) findViewById(R.id.list_id);
		editText = (EditText) findViewById(R.id.edit_id);
		// With the default id "1" the text box starts hidden.
		if (reason.id.equals("0")) {
			editText.setVisibility(View.VISIBLE);
		} else {
			editText.setVisibility(View.GONE);
		}

		finishOrdersView = (TextView) findViewById(R.id.finish_orders_text);
		finishOrdersView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (reason.id.equals("0")) {
					if (TextUtils.isEmpty(editText.getText().toString())) {
						// The free-text reason cannot be sent empty.
						Toast.makeText(CancelOrdersActivity.this, "请输入原因", Toast.LENGTH_LONG).show();
					} else {
						request(editText.getText().toString());
					}
				} else {
					request(reason.name);
				}
			}
		});

		CancelOrdersListAdapter adapter = new CancelOrdersListAdapter();
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CancelOrdersListAdapter adapter = (CancelOrdersListAdapter) listView.getAdapter();
				reason = (CancelOrdersListAdapter.Reason) adapter.getItem(position);

				// Moves the adapter's checkmark to the tapped reason, and the refresh redraws the
				// rows.
				adapter.setData(reason.id);
				adapter.notifyDataSetChanged();
				if (reason.id.equals("0")) {
					editText.setVisibility(View.VISIBLE);
				} else {
					editText.setVisibility(View.GONE);
				}
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
	}

}
