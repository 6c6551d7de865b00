/*
 * Loads this phone's subscriptions through ReserveRequest on every resume and every unhide, and
 * shows them in MyReserveAdapter; a successful delete reloads the list. Row taps only flip that
 * row's menu flag, while the adapter's menu actions reach mHandler, which either opens
 * YKReserveActivity to edit or asks the backend to delete. The add entry reads the chosen UCON
 * from YKMainActivity's device fragment, so it depends on that tab having loaded one.
 */
package com.dalrator.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalrator.R;
import com.dalrator.activity.YKMainActivity;
import com.dalrator.activity.YKReserveActivity;
import com.dalrator.activity.adapter.MyReserveAdapter;
import com.dalrator.activity.views.TitleBar;
import com.dalrator.bean.RemoteInfo;
import com.dalrator.bean.Subscription;
import com.dalrator.bean.UCON;
import com.dalrator.request.ReserveRequest;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.WarnUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The subscription tab: the subscriptions made on this phone, reloaded whenever the tab or the
 * screen comes back. Tapping a row shows its edit and delete menu; MyReserveAdapter posts
 * CMD_EDIT (obj the Subscription) and CMD_DELETE (obj its id) to mHandler. The title bar's add
 * entry creates one for the UCON chosen on the device tab.
 */
public class YKReserveFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    public static final int CMD_DELETE = 1002;
    public static final int CMD_EDIT = 1005;

    private MyReserveAdapter mAdapter;

    /**
     * Public so the adapter can post to it; the no-argument Handler binds to the looper of the
     * thread that creates the fragment, so handleMessage runs there. Messages with any other code
     * are ignored.
     */
    public Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == CMD_EDIT) {
                edit((Subscription) msg.obj);
            } else if (msg.what == CMD_DELETE) {
                // The cast needs obj to be an Integer; the result comes back through
                // onDeleteSubscription or onDeleteSubscriptionError.
                new ReserveRequest(getActivity(), mCallback).deleteSubscription((Integer) msg.obj);
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yk_reserve, container, false);
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        titleBar.setLeftVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.reserve));
        titleBar.setRightContent(getString(R.string.add_reserve));
        titleBar.setRightVisibility(View.VISIBLE);
        // The listener sits on the whole title bar, and onClick acts only for a view whose id is
        // title_right_btn.
        titleBar.setOnClickListener(this);
        mAdapter = new MyReserveAdapter(getActivity());
        // An empty list first, so the adapter has data before the first load answers.
        mAdapter.setHistoryList(new ArrayList<Subscription>());
        ListView listView = (ListView) view.findViewById(R.id.reserve_list);
        listView.setAdapter(mAdapter);
        listView.setEmptyView(view.findViewById(R.id.reserve_empty));
        listView.setOnItemClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadHistory();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // A fragment that is shown or hidden with a transaction gets no onResume, so coming back
        // to this tab reloads here.
        if (!hidden) {
            loadHistory();
        }
    }

    private void loadHistory() {
        new ReserveRequest(getActivity(), mCallback).getReserveHistory(SystemUtils.getMobileId(getActivity()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Flips the row's flag in the adapter's showList; the row is redrawn from it once the
        // change is notified.
        mAdapter.showList.set(position, !mAdapter.showList.get(position));
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.title_right_btn) {
            // The cast needs the host to be YKMainActivity; the UCON comes from its device tab,
            // which may not have loaded one yet.
            UCON ucon = ((YKMainActivity) getActivity()).mDeviceFragment.mUCON;
            if (ucon == null) {
                WarnUtils.getInstance().showToastMSG(getActivity(), R.string.no_ucon_chosen);
                return;
            }
            startActivity(new Intent(getActivity(), YKReserveActivity.class)
                    .putExtra(YKReserveActivity.UCON_ID, ucon.id)
                    .putExtra(YKReserveActivity.IS_CREATE, true));
        }
    }

    /** Opens the subscription on its UCON, with the BLE peripheral it drives, if any. */
    private void edit(Subscription subscription) {
        // The UCON id comes from the subscription itself, not from the device tab's choice.
        startActivity(new Intent(getActivity(), YKReserveActivity.class)
                .putExtra(YKReserveActivity.UCON_ID, subscription.getRemote_instance_id())
                .putExtra(YKReserveActivity.IS_CREATE, false)
                .putExtra(YKReserveActivity.SUBSCRIPTION, subscription)
                .putExtra(YKReserveActivity.BLE_TAG104, subscription.getBle_tag104())
                .putExtra(YKReserveActivity.BLE_TARGET_MAC, subscription.getBle_target_mac())
                .putExtra(YKReserveActivity.BLE_TARGET_NAME, subscription.getBle_target_name())
                .putExtra(YKReserveActivity.BLE_RADIO_TYPE, subscription.getRadio_type()));
    }

    private ReserveRequest.ReserveRequestCallback mCallback = new ReserveRequest.ReserveRequestCallback() {
        @Override
        public void onGetReserveHistory(List<Subscription> subscriptions) {
            // A null answer leaves the shown list as it is, and isAdded keeps views from being
            // touched after the fragment is detached.
            if (subscriptions != null && isAdded()) {
                mAdapter.setHistoryList(subscriptions);
                mAdapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onGetReserveHistoryError() {
        }

        @Override
        public void onDeleteSubscription() {
            // Reloads rather than removing the row locally, so the list matches the backend.
            loadHistory();
        }

        @Override
        public void onDeleteSubscriptionError() {
            WarnUtils.getInstance().showToastMSG(getActivity(), R.string.delete_reserve_error);
        }

        @Override
        public void onGetDeviceList(List<UCON> list) {
        }

        @Override
        public void onGetBaseDeviceError() {
        }

        @Override
        public void onGetRemoteInfo(RemoteInfo remoteInfo) {
        }

        @Override
        public void onGetRemoteInfoError() {
        }

        @Override
        public void onCreateReserve() {
        }

        @Override
        public void onCreateReserveError() {
        }

        @Override
        public void onUpdateReserve() {
        }

        @Override
        public void onUpdateReserveError() {
        }
    };
}
