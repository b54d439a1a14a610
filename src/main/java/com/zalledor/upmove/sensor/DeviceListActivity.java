/*
 * Shows two lists of Bluetooth devices, each entry a name and an address on separate lines: bonded
 * devices are filled in onCreate, and the receiver adds devices reported by a discovery that the
 * scan button starts. Tapping an entry with an address cancels discovery and returns that address
 * with RESULT_OK, while leaving any other way keeps RESULT_CANCELED. The receiver is registered in
 * onCreate and unregistered in onDestroy, which also stops discovery.
 */
package com.zalledor.upmove.sensor;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalledor.upmove.R;

/**
 * Picks a Bluetooth heart-rate belt: lists the paired devices, scans for new ones on request and
 * returns the chosen device's address in EXTRA_DEVICE_ADDRESS.
 */
public class DeviceListActivity extends Activity implements AdapterView.OnItemClickListener {

	public static final String EXTRA_DEVICE_ADDRESS = "device_address";

	private BluetoothAdapter m_btAdapter;
	private ArrayAdapter<String> m_pairedDevices;
	private ArrayAdapter<String> m_newDevices;

	private final BroadcastReceiver m_receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context _context, Intent _intent) {
			if (BluetoothDevice.ACTION_FOUND.equals(_intent.getAction())) {
				BluetoothDevice device = _intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				// Bonded devices are already in the first list, so they are skipped here.
				if (device != null && device.getBondState() != BluetoothDevice.BOND_BONDED) {
					m_newDevices.add(device.getName() + "\n" + device.getAddress());
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(_intent.getAction())) {
				setTitle("Gerät auswählen");
				// Without this placeholder the list would stay blank after a scan with no results.
				if (m_newDevices.getCount() == 0) {
					m_newDevices.add("Keine Geräte gefunden");
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle _savedInstanceState) {
		super.onCreate(_savedInstanceState);
		setContentView(R.layout.dia_device_list);
		// Set first so that backing out without a choice reports cancellation.
		setResult(Activity.RESULT_CANCELED);

		m_pairedDevices = new ArrayAdapter<String>(this, R.layout.device_name);
		m_newDevices = new ArrayAdapter<String>(this, R.layout.device_name);

		ListView paired = (ListView) findViewById(R.id.paired_devices);
		paired.setAdapter(m_pairedDevices);
		paired.setOnItemClickListener(this);
		ListView found = (ListView) findViewById(R.id.new_devices);
		found.setAdapter(m_newDevices);
		found.setOnItemClickListener(this);

		findViewById(R.id.button_scan).setOnClickListener(new View.OnClickListener() {
			public void onClick(View _v) {
				doDiscovery();
				// Hidden after one press, so a scan can be started only once per screen.
				_v.setVisibility(View.GONE);
			}
		});

		IntentFilter filter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		registerReceiver(m_receiver, filter);

		// Null on hardware without Bluetooth, which is why every use below checks it.
		m_btAdapter = BluetoothAdapter.getDefaultAdapter();
		if (m_btAdapter != null && m_btAdapter.getBondedDevices() != null
				&& !m_btAdapter.getBondedDevices().isEmpty()) {
			findViewById(R.id.title_paired_devices).setVisibility(View.VISIBLE);
			for (BluetoothDevice device : m_btAdapter.getBondedDevices()) {
				m_pairedDevices.add(device.getName() + "\n" + device.getAddress());
			}
		} else {
			m_pairedDevices.add("Keine gekoppelten Geräte");
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (m_btAdapter != null) {
			// Discovery belongs to the adapter, not the activity, and would keep running after the
			// activity closes.
			m_btAdapter.cancelDiscovery();
		}
		unregisterReceiver(m_receiver);
	}

	private void doDiscovery() {
		setTitle("Suche Geräte...");
		findViewById(R.id.title_new_devices).setVisibility(View.VISIBLE);
		if (m_btAdapter != null) {
			if (m_btAdapter.isDiscovering()) {
				m_btAdapter.cancelDiscovery();
			}
			m_btAdapter.startDiscovery();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> _parent, View _v, int _position, long _id) {
		String info = (String) _parent.getItemAtPosition(_position);
		// Entries without an address are the "none found" notes.
		if (info == null || !info.contains("\n")) {
			return;
		}
		if (m_btAdapter != null) {
			m_btAdapter.cancelDiscovery();
		}
		Intent intent = new Intent();
		// Takes the text after the last newline, e.g. an entry "Belt" + newline +
		// "AA:BB:CC:DD:EE:FF" yields "AA:BB:CC:DD:EE:FF".
		intent.putExtra(EXTRA_DEVICE_ADDRESS, info.substring(info.lastIndexOf('\n') + 1));
		setResult(Activity.RESULT_OK, intent);
		finish();
	}
}
