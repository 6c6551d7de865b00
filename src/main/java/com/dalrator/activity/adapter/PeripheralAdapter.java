/*
 * Lists Bluetooth devices by name and hardware address, inflating a new item_target_peripheral row
 * on each getView call. select stores a chosen position and calls notifyDataSetChanged so that the
 * list redraws.
 */
package com.dalrator.activity.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.dalrator.R;

import java.util.List;

public class PeripheralAdapter extends BaseAdapter {
	private final static String TAG = PeripheralAdapter.class.getSimpleName();
	
	private Context mContext;
	private List<BluetoothDevice> mPeripheralList;
	/**
	 * The position last passed to select. It is zero until select is called.
	 */
	private int currentPosition;
	
	public PeripheralAdapter(Context ctx, List<BluetoothDevice> list) {
		this.mContext = ctx;
		this.mPeripheralList = list;
	}

	@Override
	public int getCount() {
		return mPeripheralList.size();
	}

	@Override
	public Object getItem(int position) {
		return mPeripheralList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = LayoutInflater.from(mContext)
				.inflate(R.layout.item_target_peripheral, null);
		TextView peripheralName = (TextView) view.findViewById(R.id.peripheralName);
		TextView peripheralMac = (TextView) view.findViewById(R.id.peripheralMac);
		
		BluetoothDevice targetPeripheral = mPeripheralList.get(position);
		// getName can return null when the device name is not known, which leaves the name field
		// empty.
		peripheralName.setText(targetPeripheral.getName());
		peripheralMac.setText(targetPeripheral.getAddress());
		
		return view;
	}

	public void select(int pos) {
		currentPosition = pos;
		// Tells the attached list to rebuild its rows from the adapter.
		this.notifyDataSetChanged();
	}
	
}
