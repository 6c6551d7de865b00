package com.dalrator.activity.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.activity.YKReserveActivity;
import com.dalrator.activity.views.DatePicker;
import com.dalrator.bean.Subscription;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The settings of one subscription for a remote that is only switched (TV, set-top box, fan...):
 * on or off, and the time picked on the DatePicker's wheels, taken when its OK is tapped.
 * sub_time is "yyyy-MM-dd HH:mm"; remote_keys is "power,0" for on and "power,1" for off (field 1
 * is the state, as the history list reads it). In edit mode the subscription's time and keys are
 * shown as they are kept.
 */
public class ReserveTVFragment extends Fragment implements DatePicker.OnTimeConfirmListener {

    protected int mRadioType;
    private DatePicker mDatePicker;
    private TextView mTimeText;
    private RadioGroup mSwitchGroup;
    private String mSubTime;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRadioType = getArguments().getInt(YKReserveActivity.BLE_RADIO_TYPE, 0);
        View view = inflater.inflate(getLayoutId(), container, false);
        mSwitchGroup = (RadioGroup) view.findViewById(R.id.reserve_switch);
        mTimeText = (TextView) view.findViewById(R.id.reserve_sub_time);
        mDatePicker = new DatePicker(getActivity());
        ((ViewGroup) view.findViewById(R.id.reserve_date_picker)).addView(mDatePicker.create());
        mDatePicker.setConfirmListener(this);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        YKReserveActivity activity = (YKReserveActivity) getActivity();
        Subscription subscription = activity.mSubscription;
        if (!activity.isCreate && subscription != null) {
            mSubTime = subscription.getSub_time();
            mTimeText.setText(mSubTime);
            showKeys(String.valueOf(subscription.getRemote_keys()).split(","));
        }
    }

    @Override
    public void onTimeConfirm() {
        mSubTime = mDatePicker.getTimeStamp() + " " + mDatePicker.getCurHour() + ":" + mDatePicker.getCurMin();
        mTimeText.setText(mSubTime);
    }

    /**
     * The chosen time and keys, or null until a time is confirmed and on or off is chosen.
     */
    public JSONObject getReserveData() {
        String keys = getSwitchKey() == null ? null : getRemoteKeys(getSwitchKey());
        if (mSubTime == null || keys == null) {
            return null;
        }
        try {
            return new JSONObject().put("sub_time", mSubTime).put("remote_keys", keys);
        } catch (JSONException e) {
            return null;
        }
    }

    protected int getLayoutId() {
        return R.layout.fragment_reserve_tv;
    }

    protected String getRemoteKeys(String switchKey) {
        return "power," + switchKey;
    }

    /** Shows kept keys that are in this fragment's form. */
    protected void showKeys(String[] keys) {
        if (keys.length == 2) {
            showSwitchKey(keys[1]);
        }
    }

    /** "0" while on is checked, "1" while off is, null while neither. */
    protected String getSwitchKey() {
        int checked = mSwitchGroup.getCheckedRadioButtonId();
        return checked == R.id.reserve_switch_on ? "0" : checked == R.id.reserve_switch_off ? "1" : null;
    }

    protected void showSwitchKey(String key) {
        mSwitchGroup.check("0".equals(key) ? R.id.reserve_switch_on : R.id.reserve_switch_off);
    }
}
