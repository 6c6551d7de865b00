package com.dalrator.activity.extendable;

import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.dalrator.R;
import com.dalrator.UCONApplication;
import com.dalrator.activity.views.TitleBar;
import com.dalrator.ble.implementable.IBLEServiceMessageReceiver;

/**
 * The base of the screens with a title bar (R.id.title_bar in their layout). initViews runs from
 * onCreate; while the screen is in front it is the app's BLE message receiver. Every receiver
 * method does nothing here, so a screen overrides only what it handles.
 */
public abstract class BaseActivity extends FragmentActivity implements View.OnClickListener, IBLEServiceMessageReceiver {

    protected TitleBar mTitleBar;

    public abstract void initViews();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);
        mTitleBar = (TitleBar) findViewById(R.id.title_bar);
    }

    public void setTitle(String title) {
        mTitleBar.setTitle(title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((UCONApplication) getApplication()).setBLEServiceMessageReceiver(this);
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onBLEServiceBound() {
    }

    @Override
    public void onBLEDeviceDetected(BluetoothDevice device, int deviceType) {
    }

    @Override
    public void onBLEDeviceNotFound() {
    }

    @Override
    public void onScanCompleted(BluetoothDevice device) {
    }

    @Override
    public void onScanAllCompleted() {
    }

    @Override
    public void onPeripheralScanCompleted(BluetoothDevice device) {
    }

    @Override
    public void onPeripheralScanAllCompleted() {
    }

    @Override
    public void onBLEConnected() {
    }

    @Override
    public void onBLEConnectionFailed() {
    }

    @Override
    public void onBLEDisconnected() {
    }

    @Override
    public void onBLESendDataSucceeded() {
    }

    @Override
    public void onBLESendDataFailed() {
    }

    @Override
    public void onUserDataReceived(int dataType, String data) {
    }

    @Override
    public void onUserDataReceived(int dataType, byte[] data) {
    }
}
