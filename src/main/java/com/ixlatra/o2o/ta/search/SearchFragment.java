/*
 * Lists the search arrangements held by ArrangementManager and switches between the list and a
 * no-data panel. The fragment and SearchListAdapter share mHandler. A row's contact button sends a
 * message whose what is mCallRequestCode, which starts a phone call. A tap on the student area
 * sends mCallRequestCode + 1, which opens StudentEntryActivity. When the call activity returns,
 * onActivityResult opens HandleOrdersActivity with the ids saved from the call message. A
 * broadcast receiver rebuilds the adapter when the arrangement set changes, and a repeating
 * handler task redraws the rows every ten seconds.
 */
package com.ixlatra.o2o.ta.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.ixlatra.o2o.common.view.FragmentV4UMengAnalytics;
import com.ixlatra.o2o.ta.R;
import com.ixlatra.o2o.ta.entity.Arrangement;
import com.ixlatra.o2o.ta.entity.ArrangementManager;
import com.ixlatra.o2o.ta.handleorders.HandleOrdersActivity;

public class SearchFragment extends FragmentV4UMengAnalytics {

    /**
     * Registered by initView for three arrangement actions and unregistered in onDestroy.
     */
    private BroadcastReceiver mReceiver;

    /**
     * 打电话请求requestCode
     */
    private int mCallRequestCode = 1002;

    /**
     * 列表适配器
     */
    private SearchListAdapter mSearchListAdapter;

    /**
     * 没有数据显示
     */
    private View mNoDataPanel;

    /**
     * 要跳转到的页面中展示数据用到的字段
     */
    private int teacherId;
    /**
     * Both ids are saved by mHandler when a call starts and read back in onActivityResult once the
     * call activity returns.
     */
    private int arrangementId;

    private ListView mArrangementList;

    private Handler taskhandler = new Handler();
    /**
     * Rows show the time elapsed since each arrangement was created, so redrawing every 10000 ms
     * keeps that text current without reloading data.
     */
    private long refreshIntervalMillis = 10000;// 定时器间隔10秒（单位毫秒）

    /**
     * 处理列表项发来的消息：拨打电话或跳转学生录入信息
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // For a call, arg1 and arg2 carry the teacher id and the arrangement id set by
            // SearchListAdapter, and obj holds the parent's phone, which may be empty.
            if (mCallRequestCode == msg.what) {

                teacherId = msg.arg1;
                arrangementId = msg.arg2;

                // ACTION_CALL dials the number directly; it is started for a result so that
                // onActivityResult runs after the call.
                Intent telIntent = new Intent("android.intent.action.CALL", Uri
                        .parse("tel:" + msg.obj.toString()));

                startActivityForResult(telIntent, mCallRequestCode);

            } else if (mCallRequestCode == msg.what - 1) {
                // A what of mCallRequestCode + 1 (1003 with the default 1002) is a student-area
                // tap; arg1 then holds the arrangement id.
                Intent intent = new Intent();
                intent.putExtra("ARRANGEMENT_ID", msg.arg1);
                intent.setClass(getActivity(), StudentEntryActivity.class);
                getActivity().startActivity(intent);
            }

        }
    };

    // 初始化视图并启动定时刷新
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // initView finds its views through getView, so it runs only when a view exists.
        if (getView() != null) {
            initView();
            timeTask();// 启动定时器任务
        }
    }

    /**
     * The runnable posts itself again after each run, so the refresh repeats every
     * refreshIntervalMillis. A chain started for an earlier view is dropped first; onDestroy ends it.
     */
    private void timeTask() {
        // 定时刷新列表
        taskhandler.removeCallbacksAndMessages(null);
        taskhandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The adapter is still null if there were no arrangements at initView and no
                // broadcast has arrived since.
                if (mSearchListAdapter != null) {
                    mSearchListAdapter.notifyDataSetChanged();
                }
                taskhandler.postDelayed(this, refreshIntervalMillis);
            }
        }, refreshIntervalMillis);
    }

    private void initView() {
        mArrangementList = (ListView) getView().findViewById(R.id.arrangement_list);
        Arrangement[] arrangements = ArrangementManager.getInstance().getSearchArrangements();
        mNoDataPanel = getView().findViewById(R.id.no_data_panel);
        // An empty array leaves mSearchListAdapter unset, which onResume treats as no data.
        if (arrangements.length > 0) {
            // The same request code goes to the adapter, which uses it as msg.what for calls and
            // adds one for student taps.
            mSearchListAdapter = new SearchListAdapter(mHandler, arrangements, mCallRequestCode);
            mArrangementList.setAdapter(mSearchListAdapter);
            mArrangementList.setVisibility(View.VISIBLE);
            mNoDataPanel.setVisibility(View.GONE);
        } else {
            mNoDataPanel.setVisibility(View.VISIBLE);
            mArrangementList.setVisibility(View.GONE);
        }

        // 注册广播接收者
        registerReceiver();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 通知组件数据变化
        if (mSearchListAdapter != null) {
            mSearchListAdapter.notifyDataSetChanged();
        }

        // A null or empty adapter shows the no-data panel; onResume never switches back to the
        // list, since only initView and the receiver do that.
        if (mSearchListAdapter == null || mSearchListAdapter.getCount() == 0) {// 数据为空的时候，执行将无数据视图显示出来
            if (mNoDataPanel != null) {
                mNoDataPanel.setVisibility(View.VISIBLE);
                mArrangementList.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Opens the order page with the teacher and arrangement ids saved when the call started,
        // whatever the request or result code.
        Intent intent = new Intent();
        intent.putExtra("teacherId", teacherId);
        intent.putExtra("arrangementId", arrangementId);
        intent.setClass(getActivity(), HandleOrdersActivity.class);
        getActivity().startActivity(intent);
    }

    /**
     * 注册广播
     */
    private void registerReceiver() {
        // A recreated view registers again: the receiver of the earlier view goes first.
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
        }
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                if (intent == null) {
                    return;
                }

                if ("grabpending_removed".equals(intent.getAction())
                        || "new_search_arrangement_arrived".equals(intent
                        .getAction())
                        || "search_arrangement_count_changed".equals(intent
                        .getAction())) {

                    // Each of the three actions rereads the arrangements and installs a new
                    // adapter instead of updating the old one.
                    Arrangement[] arrangements = ArrangementManager.getInstance()
                            .getSearchArrangements();
                    mSearchListAdapter = new SearchListAdapter(mHandler, arrangements,
                            mCallRequestCode);
                    mArrangementList.setAdapter(mSearchListAdapter);
                    mArrangementList.setVisibility(View.VISIBLE);
                    // The list is made visible even when the new array is empty, while the no-data
                    // panel follows the count.
                    mNoDataPanel.setVisibility(arrangements.length > 0 ? View.GONE : View.VISIBLE);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("grabpending_removed");
        intentFilter.addAction("new_search_arrangement_arrived");
        intentFilter.addAction("search_arrangement_count_changed");
        getActivity().registerReceiver(mReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes the pending runnable, which ends the self-reposting refresh chain started by
        // timeTask.
        taskhandler.removeCallbacksAndMessages(null);
        if (mReceiver != null) {
            getActivity().unregisterReceiver(mReceiver);
            mReceiver = null;
        }
    }
}
