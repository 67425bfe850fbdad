/*
 * Shows a Bluetooth device picker and hands the chosen device's address back to the activity that
 * started it. onCreate builds the view tree in code, fills the paired list from the bonded
 * devices, and registers one receiver for device-found and discovery-finished broadcasts. Pressing
 * Scan starts discovery, and the receiver appends each unbonded device to the shared new-devices
 * list and refreshes its adapter. Tapping a row takes the last 17 characters of its text as the
 * address, returns it with RESULT_OK and finishes. Leaving any other way keeps the RESULT_CANCELED
 * set at start.
 */
package com.dradatia.boxingmania2;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class BTDeviceListActivity extends Activity {

	private BluetoothAdapter myBtAdapter;

	private MyAdapter myAdapterNew;
	private MyAdapter myAdapterPaired;

	private List<String> listNewDevicesData;
	private List<String> listPairedData;

	private ListView lvPaired;
	private ListView lvNewDevices;

	private TextView pairedTitle;
	private TextView newDeviceTitle;

	private Button scanButton;

	/**
	 * Renders each string as one TextView row; rows are either "name, newline, address" or a
	 * one-line placeholder, and the click handler reads the address back from that text.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<String> listData;

		public MyAdapter(List<String> listStr) {
			super();
			this.listData = listStr;
		}

		@Override
		public int getCount() {
			// A null list counts as empty rather than throwing.
			return listData == null ? 0 : listData.size();
		}

		@Override
		public Object getItem(int position) {
			return listData.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@SuppressWarnings("deprecation")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String data = (String) getItem(position);
			// convertView is ignored, so every row is a new view built on the application context.
			TextView mTextView = new TextView(getApplicationContext());
			mTextView.setText(data);
			mTextView.setTextSize(18);
			mTextView.setPadding(5, 5, 5, 5);
			return mTextView;
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before content is added, so this precedes
		// setCustomContentView; doDiscovery toggles this spinner.
		this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

		setCustomContentView();

		// The result stays cancelled unless a device row is tapped.
		setResult(Activity.RESULT_CANCELED);

		scanButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				doDiscovery();
				// Hiding the button leaves one scan per visit to this screen.
				v.setVisibility(View.GONE);
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		// The same receiver serves both actions, so onDestroy unregisters it once.
		this.registerReceiver(mReceiver, filter);

		filter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		this.registerReceiver(mReceiver, filter);

		myBtAdapter = BluetoothAdapter.getDefaultAdapter();

		Set<BluetoothDevice> pairedDevices = myBtAdapter.getBondedDevices();

		listNewDevicesData = new ArrayList<String>();
		listPairedData = new ArrayList<String>();

		// With no bonded devices the title stays hidden and a single placeholder row is shown
		// instead.
		if (pairedDevices.size() > 0) {
			pairedTitle.setVisibility(View.VISIBLE);
			for (BluetoothDevice device : pairedDevices) {
				listPairedData.add(device.getName() + "\n" + device.getAddress());

			}
		} else {
			String noDevices = "No paired devices";
			listPairedData.add(noDevices);
		}

		myAdapterPaired = new MyAdapter(listPairedData);
		myAdapterNew = new MyAdapter(listNewDevicesData);

		lvPaired.setAdapter(myAdapterPaired);
		lvPaired.setOnItemClickListener(mDeviceClickListener);
		lvNewDevices.setAdapter(myAdapterNew);
		lvNewDevices.setOnItemClickListener(mDeviceClickListener);
	}

	private void setCustomContentView() {
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		addContentView(layout, new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));

		pairedTitle = new TextView(this);
		pairedTitle.setId(0);
		pairedTitle.setVisibility(View.GONE);
		pairedTitle.setTextColor(Color.WHITE);
		pairedTitle.setBackgroundColor(Color.DKGRAY);
		pairedTitle.setPadding(5, 0, 0, 0);
		pairedTitle.setText("Paired Devices");

		LinearLayout.LayoutParams textlayoutParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		layout.addView(pairedTitle, textlayoutParams);

		lvPaired = new ListView(this);
		lvPaired.setId(1);
		lvPaired.setStackFromBottom(true);

		LinearLayout.LayoutParams listviewParams = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 1);
		layout.addView(lvPaired, listviewParams);

		newDeviceTitle = new TextView(this);
		newDeviceTitle.setId(2);
		newDeviceTitle.setVisibility(View.GONE);
		newDeviceTitle.setTextColor(Color.WHITE);
		newDeviceTitle.setBackgroundColor(Color.DKGRAY);
		newDeviceTitle.setPadding(5, 0, 0, 0);
		newDeviceTitle.setText("Other Devices");
		layout.addView(newDeviceTitle, textlayoutParams);

		lvNewDevices = new ListView(this);
		lvNewDevices.setId(3);
		lvNewDevices.setStackFromBottom(true);
		// Both lists wrap their content, and weights 1 and 2 give this list twice the paired
		// list's share of leftover height.
		LinearLayout.LayoutParams listviewParams1 = new LinearLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT, 2);
		layout.addView(lvNewDevices, listviewParams1);

		scanButton = new Button(this);
		scanButton.setText("Scan");
		layout.addView(scanButton, textlayoutParams);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (myBtAdapter != null) {
			// Stops a scan that would otherwise keep running after the screen is gone.
			myBtAdapter.cancelDiscovery();
		}
		this.unregisterReceiver(mReceiver);
	}

	private void doDiscovery() {
		setProgressBarIndeterminateVisibility(true);
		setTitle("Scanning\u2026\u2026");

		newDeviceTitle.setVisibility(View.VISIBLE);

		// Cancelling first restarts a scan that is already running.
		if (myBtAdapter.isDiscovering()) {
			myBtAdapter.cancelDiscovery();
		}
		myBtAdapter.startDiscovery();
	}

	private OnItemClickListener mDeviceClickListener = new OnItemClickListener() {
		public void onItemClick(AdapterView<?> av, View v, int arg2, long arg3) {
			// Discovery is stopped on every tap, even when the row turns out to be a placeholder.
			myBtAdapter.cancelDiscovery();

			// The view is the TextView made in MyAdapter.getView, so its text is the row string.
			String msg = ((TextView) v).getText().toString();
			// Placeholder rows are no longer than a MAC address; device rows add a newline to it
			if (msg.length() < 18) {
				return;
			}
			// For a row "Phone" plus a newline plus a 17-character address, the length is 23 and
			// substring(6) yields exactly the address.
			String address = msg.substring(msg.length() - 17);
			Intent intent = new Intent();
			intent.putExtra(Constant.EXTRA_DEVICE_ADDR, address);
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// When discovery finds a device
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// Bonded devices already appear in the paired list, so only unbonded ones are
				// added; nothing checks for repeats, so a device reported twice gets two rows.
				if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
					listNewDevicesData.add(device.getName() + "\n"
							+ device.getAddress());
				}

			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED
					.equals(action)) {
				setProgressBarIndeterminateVisibility(false);
				setTitle("Select Device");
				// The count goes through the adapter, which holds this same list, so the
				// placeholder appears only when the scan added no rows.
				if (myAdapterNew.getCount() == 0) {
					String noDevices = "No devices found";
					listNewDevicesData.add(noDevices);
				}
			}
			// Runs for either action: pointing the adapter at the shared list and calling
			// notifyDataSetChanged makes the ListView redraw with the newest rows.
			myAdapterNew.listData = listNewDevicesData;
			myAdapterNew.notifyDataSetChanged();

		}
	};

}
