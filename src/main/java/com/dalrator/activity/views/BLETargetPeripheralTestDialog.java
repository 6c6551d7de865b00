/*
 * Runs a scan, pick, test and confirm flow over IBLEServiceBinder: onCreate registers the dialog
 * as message receiver and starts a scan by the target's name, scan callbacks fill mPeripherals,
 * and a row tap sets mSelected. Test stops the scan and connects to mSelected; onBLEConnected then
 * writes the decoded test command to the target's service and characteristic, and the send result
 * disconnects and shows the outcome. Confirm and cancel both stop the scan and close the dialog
 * before calling the listener.
 */
package com.dalrator.activity.views;

import android.app.Dialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrator.R;
import com.dalrator.activity.adapter.PeripheralAdapter;
import com.dalrator.bean.BLETargetPeripheral;
import com.dalrator.ble.implementable.IBLEServiceBinder;
import com.dalrator.ble.implementable.IBLEServiceMessageReceiver;
import com.dalrator.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.codec.binary.Hex;

/**
 * Finds the BLE peripherals that advertise the target's name, lets the user try the target's
 * first command on one of them, and confirms that one's MAC address. While it shows, it is the
 * BLE service's message receiver; the caller takes the receiver back in its listener.
 */
public class BLETargetPeripheralTestDialog extends Dialog implements IBLEServiceMessageReceiver {

	private static final String TAG = BLETargetPeripheralTestDialog.class.getSimpleName();

	private Context mContext;
	private BLETargetPeripheral mTarget;
	private IBLEServiceBinder mBinder;
	private TestTargetPeripheralDialogListener mListener;
	/**
	 * Bound to the main looper, so callbacks from the BLE service touch views only there, whatever
	 * thread they arrive on.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());

	/**
	 * Passed to the adapter and changed only on the main thread, each change followed by
	 * notifyDataSetChanged.
	 */
	private final List<BluetoothDevice> mPeripherals = new ArrayList<BluetoothDevice>();
	private PeripheralAdapter mAdapter;
	private BluetoothDevice mSelected;
	private TextView mStatus;

	public BLETargetPeripheralTestDialog(Context context, int theme, BLETargetPeripheral target, IBLEServiceBinder binder) {
		super(context, theme);
		mContext = context;
		mTarget = target;
		mBinder = binder;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.dialog_target_peripheral_test);
		mStatus = (TextView) findViewById(R.id.peripheral_status);
		ListView list = (ListView) findViewById(R.id.peripheral_list);
		mAdapter = new PeripheralAdapter(mContext, mPeripherals);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				mSelected = mPeripherals.get(position);
				mAdapter.select(position);
				mStatus.setText(mContext.getString(R.string.peripheral_selected, mSelected.getAddress()));
			}
		});

		findViewById(R.id.test).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelected == null) {
					mStatus.setText(R.string.peripheral_choose_first);
					return;
				}
				// What happens next arrives through onBLEConnected or onBLEConnectionFailed.
				mBinder.stopScanBLEDevice();
				mStatus.setText(R.string.peripheral_testing);
				mBinder.bleConnectPeriphreal(mSelected);
			}
		});
		findViewById(R.id.confirm).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mSelected == null) {
					mStatus.setText(R.string.peripheral_choose_first);
					return;
				}
				mBinder.stopScanBLEDevice();
				dismiss();
				if (mListener != null) {
					mListener.onConfirm(mSelected.getAddress());
				}
			}
		});
		findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mBinder.stopScanBLEDevice();
				// Cancel also drops any connection a test may have left open.
				mBinder.bleDisconnect();
				dismiss();
				if (mListener != null) {
					mListener.onCancel();
				}
			}
		});

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.width = (int) (DisplayUtils.getDisplayWidth(mContext) * 0.9);
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
		getWindow().setAttributes(lp);
		// Neither back nor an outside touch closes it, so the dialog ends only through confirm or
		// cancel, each of which stops the scan before calling any listener.
		setCanceledOnTouchOutside(false);
		setCancelable(false);

		mStatus.setText(mContext.getString(R.string.peripheral_scanning, mTarget.getName()));
		// The dialog becomes the receiver before the scan starts, so scan results reach it from
		// the start.
		mBinder.setMessageReceiver(this);
		mBinder.scanBLEPeripheral(true, mTarget.getName());
	}

	/**
	 * The first write of the target's first command, from its hex text.
	 */
	private byte[] getTestCommand() throws Exception {
		// Takes the first entry of the first command's list; an empty list, or text with an odd
		// length or non-hex characters, throws, and onBLEConnected catches it. For example the
		// text 0A1B decodes to the two bytes 0x0A and 0x1B.
		return Hex.decodeHex(mTarget.getCommands().get(0).getS_commands().get(0).getCommand());
	}

	private void showStatus(final int resId) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				mStatus.setText(resId);
			}
		});
	}

	@Override
	public void onPeripheralScanCompleted(final BluetoothDevice device) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// A peripheral may be reported more than once, so rows are kept unique by MAC
				// address.
				for (BluetoothDevice d : mPeripherals) {
					if (d.getAddress().equals(device.getAddress())) {
						return;
					}
				}
				mPeripherals.add(device);
				mAdapter.notifyDataSetChanged();
			}
		});
	}

	@Override
	public void onPeripheralScanAllCompleted() {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				// The not-found note shows only when the finished scan found nothing; otherwise
				// the scanning status stays.
				if (mPeripherals.isEmpty()) {
					mStatus.setText(R.string.peripheral_not_found);
				}
			}
		});
	}

	@Override
	public void onBLEConnected() {
		// A decode or lookup failure disconnects right away, since no send was made and so no send
		// result will come.
		try {
			mBinder.bleSendPeripheralData(getTestCommand(), mTarget.getService_uuid(), mTarget.getChar_uuid());
		} catch (Exception e) {
			Log.e(TAG, "failed to send the test command", e);
			mBinder.bleDisconnect();
			showStatus(R.string.peripheral_test_failed);
		}
	}

	@Override
	public void onBLEConnectionFailed() {
		showStatus(R.string.peripheral_test_failed);
	}

	@Override
	public void onBLESendDataSucceeded() {
		// Each send result ends the test connection, so a later test connects afresh.
		mBinder.bleDisconnect();
		showStatus(R.string.peripheral_test_sent);
	}

	@Override
	public void onBLESendDataFailed() {
		mBinder.bleDisconnect();
		showStatus(R.string.peripheral_test_failed);
	}

	/**
	 * The receiver events below are not used by this dialog.
	 */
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
	public void onBLEDisconnected() {
	}

	@Override
	public void onUserDataReceived(int dataType, String data) {
	}

	@Override
	public void onUserDataReceived(int dataType, byte[] data) {
	}

	public void setTargetPeripheralTestListener(TestTargetPeripheralDialogListener listener) {
		mListener = listener;
	}

	public interface TestTargetPeripheralDialogListener {
		void onConfirm(String targetMacAddr);
		void onCancel();
	}
}
