/*
 * Drives the device tab through two backend calls that share mCallback: onResume lists the UCONs
 * for this phone's mobile id, and the configure entry lists the chosen UCON's remotes. showUCONs
 * rebuilds the single-choice list and picks mUCON again by id, and onRemoteObtained works out the
 * first free remote slot before opening YKConfigureActivity, either directly or through a choice
 * dialog. Callbacks that arrive after the fragment is detached are dropped.
 */
package com.dalrator.activity.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dalrator.R;
import com.dalrator.activity.YKConfigureActivity;
import com.dalrator.activity.YKUnbindActivity;
import com.dalrator.activity.views.TitleBar;
import com.dalrator.bean.Remote;
import com.dalrator.bean.RemoteIndex;
import com.dalrator.bean.UCON;
import com.dalrator.request.RemoteRequest;
import com.dalrator.utils.Constants;
import com.dalrator.utils.SystemUtils;
import com.dalrator.utils.WarnUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The device tab: the UCONs this phone has configured, as the backend lists them, reloaded each
 * time the screen comes back. The chosen one (the first until another is tapped) is mUCON, which
 * the configure entry, the Me tab's settings and the subscription tab's add entry use. The
 * configure entry lists the remotes kept for the UCON first: a new remote takes the first slot
 * that none of them holds, and where some are kept the user picks a new one or a kept one to
 * reconfigure.
 */
public class YKDeviceFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener {
    private static final String TAG = YKDeviceFragment.class.getSimpleName();

    /**
     * Public so that other screens can read the chosen UCON; null while no UCON is listed.
     */
    public UCON mUCON;
    /**
     * Kept parallel to the adapter's rows: position i in the list view is mUCONList.get(i).
     */
    private List<UCON> mUCONList = new ArrayList<UCON>();
    private ArrayAdapter<String> mAdapter;
    private ListView mListView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_yk_device, container, false);
        TitleBar titleBar = (TitleBar) view.findViewById(R.id.title_bar);
        titleBar.setLeftVisibility(View.GONE);
        titleBar.setTitle(getString(R.string.tab_device));
        // Single-choice rows, so setItemChecked in showUCONs can mark the chosen UCON.
        mAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_single_choice);
        mListView = (ListView) view.findViewById(R.id.ucon_list);
        mListView.setAdapter(mAdapter);
        mListView.setEmptyView(view.findViewById(R.id.ucon_empty));
        mListView.setOnItemClickListener(this);
        view.findViewById(R.id.add_device).setOnClickListener(this);
        view.findViewById(R.id.configure_remote).setOnClickListener(this);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asked on every resume, so the list reflects changes made on other screens once this one
        // is back in front.
        new RemoteRequest(getActivity(), mCallback).getRemoteInstances(SystemUtils.getMobileId(getActivity()));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only records the choice; the list view's own single-choice mode draws the check mark.
        mUCON = mUCONList.get(position);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.add_device) {
            startActivity(new Intent(getActivity(), YKUnbindActivity.class));
        } else if (view.getId() == R.id.configure_remote) {
            if (mUCON == null) {
                WarnUtils.getInstance().showToastMSG(getActivity(), R.string.no_ucon_chosen);
            } else {
                // The answer arrives in mCallback.onRemoteObtained, which opens the wizard.
                new RemoteRequest(getActivity(), mCallback).getRemoteList(mUCON.id);
            }
        }
    }

    /** Shows the listed UCONs and keeps the chosen one while it is still listed. */
    private void showUCONs(List<UCON> list) {
        mUCONList = list;
        mAdapter.clear();
        // Falls back to row 0 when the previous choice is not listed: a previous mUCON with id 7
        // and listed ids 3 and 7 gives chosen 1, while listed ids 3 and 5 give chosen 0.
        int chosen = 0;
        for (int i = 0; i < list.size(); i++) {
            mAdapter.add(list.get(i).name);
            if (mUCON != null && mUCON.id == list.get(i).id) {
                chosen = i;
            }
        }
        // mUCON is replaced by the listed object even when the id matched, so it holds the
        // backend's latest fields.
        mUCON = list.isEmpty() ? null : list.get(chosen);
        if (mUCON != null) {
            mListView.setItemChecked(chosen, true);
        }
    }

    /** Opens the configuration wizard for the chosen UCON. */
    private void configure(int configType, int remoteId, int remoteNumber) {
        startActivity(new Intent(getActivity(), YKConfigureActivity.class)
                .putExtra(YKConfigureActivity.EXTRA_UCON, mUCON)
                .putExtra(YKConfigureActivity.EXTRA_CONFIG_TYPE, configType)
                .putExtra(YKConfigureActivity.EXTRA_REMOTE_ID, remoteId)
                .putExtra(YKConfigureActivity.EXTRA_REMOTE_NUMBER, remoteNumber));
    }

    private RemoteRequest.RemoteRequestCallback mCallback = new RemoteRequest.RemoteRequestCallback() {
        @Override
        public void onRemoteInstanceObtained(List<UCON> instances) {
            Log.d(TAG, "UCONs listed: " + (instances == null ? "failed" : instances.size()));
            // A failed load (null) leaves the last list on screen; isAdded keeps views from being
            // touched after the fragment is detached.
            if (instances != null && isAdded()) {
                showUCONs(instances);
            }
        }

        @Override
        public void onRemoteInstanceCreated(UCON ucon) {
        }

        @Override
        public void onRemoteInstanceRename(boolean result) {
        }

        @Override
        public void onRemoteInstanceReset(boolean result) {
        }

        @Override
        public void onRemoteIndexObtained(List<RemoteIndex> indexes) {
        }

        @Override
        public void onRemoteObtained(final List<Remote> remotes) {
            // getActivity and getString below need an attached fragment.
            if (!isAdded()) {
                return;
            }
            if (remotes == null) {
                WarnUtils.getInstance().showToastMSG(getActivity(), R.string.settings_failed);
                return;
            }
            Set<Integer> taken = new HashSet<Integer>();
            for (Remote remote : remotes) {
                taken.add(remote.remoteNumber);
            }
            // The smallest slot number from zero up that no kept remote holds: numbers 0, 1 and 3
            // give 2, and no remotes give 0.
            int free = 0;
            while (taken.contains(free)) {
                free++;
            }
            final int slot = free;
            // With nothing kept there is nothing to reconfigure, so the wizard opens at once for a
            // new remote.
            if (remotes.isEmpty()) {
                configure(Constants.REMOTE_OPERATION.CREATE, 0, slot);
                return;
            }
            // a new remote, or one of the kept remotes to load another IR code into
            String[] names = new String[remotes.size() + 1];
            names[0] = getString(R.string.new_remote);
            for (int i = 0; i < remotes.size(); i++) {
                names[i + 1] = remotes.get(i).name;
            }
            new AlertDialog.Builder(getActivity()).setTitle(R.string.configure_remote)
                    .setItems(names, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (which == 0) {
                                configure(Constants.REMOTE_OPERATION.CREATE, 0, slot);
                            } else {
                                // Row 0 is the new-remote entry, so dialog row which maps to
                                // remotes.get(which - 1).
                                Remote remote = remotes.get(which - 1);
                                // Reconfiguring keeps the remote's own id and slot number.
                                configure(Constants.REMOTE_OPERATION.RECONFIG, remote.remoteId, remote.remoteNumber);
                            }
                        }
                    }).show();
        }

        @Override
        public void onRemoteCreated(Remote remote) {
        }

        @Override
        public void onRemoteUpdated(boolean isSucceed) {
        }

        @Override
        public void onRemoteDeleted(boolean result) {
        }

        @Override
        public void onUserRemoteObtained(List<RemoteIndex> list) {
        }

        @Override
        public void onUserRemoteCount(int result) {
        }
    };
}
