/*
 * Drives the device picker, BTDeviceListActivity, under Robolectric. The paired list is filled
 * from the shadow adapter's bonded set. A scan adds devices that arrive as ACTION_FOUND
 * broadcasts, and tapping a device row finishes the picker with RESULT_OK and that device's
 * address. The placeholder rows are tapped as well, to show that they never finish the picker.
 * Back finishes it with RESULT_CANCELED.
 */
package com.dradatia.boxingmania2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class BTDeviceListActivityTest {

	private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

	/**
	 * The bond state is set on the device's shadow, because the picker uses it to tell paired
	 * devices from new ones.
	 */
	private static BluetoothDevice device(String address, String name, int bondState) {
		BluetoothDevice device = OtherPhone.device(address, name);
		shadowOf(device).setBondState(bondState);
		return device;
	}

	private static List<String> rows(ListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add((String) list.getAdapter().getItem(i));
		}
		return rows;
	}

	private static void tap(ListView list, int position) {
		// performItemClick needs a row view, so one is built with getView; the position also
		// serves as the id.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private BTDeviceListActivity open(BluetoothDevice... bonded) {
		// Set before the activity is built, since the first test reads the paired rows straight
		// after setup().
		shadowOf(adapter).setBondedDevices(Set.of(bonded));
		return Robolectric.buildActivity(BTDeviceListActivity.class).setup().get();
	}

	@Test
	public void pairedDeviceTapReturnsItsAddress() {
		BTDeviceListActivity picker = open(device("00:11:22:33:44:55", "Pad", BluetoothDevice.BOND_BONDED));
		ListView paired = picker.findViewById(1);
		assertEquals(List.of("Pad\n00:11:22:33:44:55"), rows(paired));

		tap(paired, 0);
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertEquals("00:11:22:33:44:55",
				shadowOf(picker).getResultIntent().getStringExtra(Constant.EXTRA_DEVICE_ADDR));
	}

	@Test
	public void scanListsNewDevicesOnlyAndPlaceholdersEndNothing() {
		BTDeviceListActivity picker = open();
		ListView paired = picker.findViewById(1);
		ListView found = picker.findViewById(3);
		assertEquals(List.of("No paired devices"), rows(paired));
		tap(paired, 0);
		assertFalse(picker.isFinishing());

		// The scan button is found as the fifth child of the paired list's parent.
		View scan = ((ViewGroup) paired.getParent()).getChildAt(4);
		scan.performClick();
		assertEquals(View.GONE, scan.getVisibility());
		assertTrue(adapter.isDiscovering());
		assertEquals("Scanning\u2026\u2026", picker.getTitle().toString());

		// The bonded device is broadcast as well, yet the expected list holds only the BOND_NONE
		// phone, so found devices that are already paired are left out.
		for (BluetoothDevice device : new BluetoothDevice[] {
				device("00:11:22:33:44:66", "Bonded", BluetoothDevice.BOND_BONDED),
				device("00:11:22:33:44:77", "Phone", BluetoothDevice.BOND_NONE) }) {
			picker.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
					.putExtra(BluetoothDevice.EXTRA_DEVICE, device));
		}
		// Broadcasts are delivered on the main looper, so it is run before the rows are read.
		OtherPhone.idle();
		assertEquals(List.of("Phone\n00:11:22:33:44:77"), rows(found));

		tap(found, 0);
		assertEquals("00:11:22:33:44:77",
				shadowOf(picker).getResultIntent().getStringExtra(Constant.EXTRA_DEVICE_ADDR));
	}

	@Test
	public void emptyScanSaysNoDevicesFoundAndBackCancels() {
		BTDeviceListActivity picker = open();
		ListView found = picker.findViewById(3);
		// A scan that ends with nothing found shows the placeholder and puts the title back.
		picker.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
		OtherPhone.idle();
		assertEquals(List.of("No devices found"), rows(found));
		assertEquals("Select Device", picker.getTitle().toString());
		tap(found, 0);
		assertFalse(picker.isFinishing());

		picker.onBackPressed();
		assertTrue(picker.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
	}
}
