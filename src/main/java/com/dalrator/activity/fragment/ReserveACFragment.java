package com.dalrator.activity.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.utils.Constants;

/**
 * The settings of one subscription for an air conditioner: on or off and the time as in
 * ReserveTVFragment, then temperature, mode, wind speed and swing. remote_keys has five fields:
 * on (0) or off (1), the temperature less 16 (0 to 14), the mode (an index into reserve_modes),
 * the wind speed (an index into reserve_wind_speeds) and swing (1 on, 0 off). A BLE peripheral
 * (radio type 1) is only switched: its settings panel is hidden and keeps its defaults.
 */
public class ReserveACFragment extends ReserveTVFragment {
    private static final int MIN_TEMPERATURE = 16;

    private TextView mTemperatureText;
    private SeekBar mTemperatureBar;
    private Spinner mModeSpinner;
    private Spinner mWindSpinner;
    private CheckBox mSwingCheck;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        mTemperatureText = (TextView) view.findViewById(R.id.reserve_temperature);
        mTemperatureBar = (SeekBar) view.findViewById(R.id.reserve_temperature_bar);
        mModeSpinner = (Spinner) view.findViewById(R.id.reserve_mode);
        mWindSpinner = (Spinner) view.findViewById(R.id.reserve_wind);
        mSwingCheck = (CheckBox) view.findViewById(R.id.reserve_swing);
        mTemperatureBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showTemperature();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        showTemperature();
        if (mRadioType == Constants.RADIO_TYPE.RADIO_TYPE_BLE_CENTRAL) {
            view.findViewById(R.id.reserve_ac_settings).setVisibility(View.GONE);
        }
        return view;
    }

    private void showTemperature() {
        mTemperatureText.setText((mTemperatureBar.getProgress() + MIN_TEMPERATURE) + getString(R.string.degree));
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_reserve_ac;
    }

    @Override
    protected String getRemoteKeys(String switchKey) {
        return switchKey + "," + mTemperatureBar.getProgress() + "," + mModeSpinner.getSelectedItemPosition()
                + "," + mWindSpinner.getSelectedItemPosition() + "," + (mSwingCheck.isChecked() ? 1 : 0);
    }

    @Override
    protected void showKeys(String[] keys) {
        if (keys.length == 5) {
            showSwitchKey(keys[0]);
            mTemperatureBar.setProgress(Integer.parseInt(keys[1]));
            mModeSpinner.setSelection(Integer.parseInt(keys[2]));
            mWindSpinner.setSelection(Integer.parseInt(keys[3]));
            mSwingCheck.setChecked("1".equals(keys[4]));
        }
    }
}
