/*
 * Finds nearby Bluetooth LE peripherals that advertise a fixed time-service UUID, then writes the
 * phone's current local time to each one in turn. Before any scan, it checks in order that
 * Bluetooth is on, location permission is granted and, on newer API levels, location is switched
 * on. The first scan result binds BluetoothLeService. The button then starts a chain driven by
 * broadcasts: connect, discover services, write the time, disconnect, and move to the next stored
 * device. After the last device, all state is reset and a new scan begins 10 seconds later.
 */
package de.rentera.myspiegel.digitaluhr;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.collection.ArrayMap;
import androidx.core.app.ActivityCompat;

import java.util.Calendar;
import java.util.List;
import java.util.UUID;

public class MainActivity extends AppCompatActivity {
	private final static String TAG = "MainActivity";
	private Handler mHandler;
	/**
	 * Delay in milliseconds before the runnable posted by scanLeDevice(true) stops the scan.
	 */
	private static final long SCAN_PERIOD = 5000; 		// Stops scanning after 5 seconds.
	/**
	 * Delay in milliseconds before requestPermissionsAgain runs checkIfPreferencesOK again.
	 */
	private static final long RE_REQUEST_PERMISSIONS = 5000; // nach 5 Sekunden wieder bei Activty anfragen

	/**
	 * Request code that onRequestPermissionsResult matches to handle the fine-location answer.
	 */
	private final static int PERMISSION_REQUEST_FINE_LOCATION = 456; // Request code für Location Request
	private final static int REQUEST_ENABLE_BT = 1;
	/**
	 * Request code for the system location settings screen; onActivityResult uses it to recheck
	 * whether location is on.
	 */
	private final static int REQUEST_ENABLE_LOCATION = 21;

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothLeScanner mScanner;
	private BluetoothLeService mBluetoothLeService;
	/**
	 * Keyed by device address, so a device reported many times during one scan is stored once; its
	 * index order drives the sync sequence through valueAt.
	 */
	private ArrayMap<String, BluetoothDevice> mPeripherals;
	private BluetoothDevice mBleClock;
	/**
	 * Set true by scanLeDevice(true) and cleared when scanning stops.
	 */
	private boolean mScanning = false;
	private boolean mConnected = false;
	/**
	 * True only after the last device has been written; the scan-stop runnable checks it to decide
	 * whether to show a message.
	 */
	private boolean mSynced = false;
	/**
	 * Makes sure the service is bound only once, on the first scan result.
	 */
	private boolean fServiceCreated = false;
	/**
	 * While true, onResume skips its checks; checkIfPreferencesOK clears it once all checks pass.
	 */
	private boolean fLocationNotGranted = false;

	/**
	 * mCount holds the size of mPeripherals. mSyncIndex is the index of the device currently being
	 * written and runs from 0 up to mCount.
	 */
	private int mCount = 0;
	private int mSyncIndex = 0;
	/**
	 * Compared case-insensitively with a peripheral's first advertised UUID, and compared with
	 * UUID.equals against the discovered GATT services.
	 */
	private static String LIANE_TIME_SERVICE_UUID = "00001805-4D0E-414E-986C-8176F933DDD4";
	/**
	 * The characteristic inside that service that receives the 10-byte time value.
	 */
	private static String CURRENT_TIME_CHAR = "00002a2B-0000-1000-8000-00805f9b34fb";
	private Button mButton;
	private TextView mMessage;

	/**
	 * Initiate BLE scan
	 */
	private void scanLeDevice(final boolean enable) {
		// Does nothing until checkIfPreferencesOK or onCreate has obtained a scanner.
		Log.i(TAG, "scanLeDevice()");
		if (mScanner == null) return;

		if (enable) {
			Log.i(TAG, "enable");
			// Stops scanning after a pre-defined scan period.
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					mScanning = false;
					mScanner.stopScan(mScanCallback);
					if (!mSynced) {
						// Liane Watch not found
						if (mCount == 0) {
							mMessage.setText(getResources().getString(R.string.ble_watch_not_found));
						} else {
							mButton.setEnabled(true);
						}
					}
				}
			}, SCAN_PERIOD);

			mScanning = true;
			// Cleared so that the stop runnable judges only the round that starts here.
			mSynced = false;
			Log.i(TAG, "Scanning started");
			mMessage.setText(getResources().getString(R.string.msg_start_scan));
			mScanner.startScan(mScanCallback);
		} else {
			mScanning = false;
			Log.i(TAG, "Scanning stopped");
			mScanner.stopScan(mScanCallback);
		}
	}

	/**
	 * Scan Callbacks
	 */
	private ScanCallback mScanCallback = new ScanCallback() {
		@Override
		public void onScanResult(int callbackType, final ScanResult result) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Every result refreshes the text, including results that don't match. With
					// mCount at 0 the plural text shows "0".
					filterBleResult(result);
					if (mCount == 1) {
						mMessage.setText("Bluetooth Uhr gefunden.");
					}
					else {
						mMessage.setText(Integer.toString(mCount) + " Bluetooth Uhren gefunden.");
					}

					// The service is bound on the first result from any device, not only from a
					// matching one.
					if (!fServiceCreated) {
						fServiceCreated = true;
						Intent gattServiceIntent = new Intent(getApplicationContext(), BluetoothLeService.class);
						bindService(gattServiceIntent, mServiceConnection, BIND_AUTO_CREATE);

						// remove handlers, innerhalb der nächsten 5 Sekunden
						mHandler.removeCallbacksAndMessages(this);
					}
					// The button may enable only once at least one matching device exists. The
					// click handler depends on this, because it reads index 0.
					if (mCount > 0) {
						// jetzt ist zumindest eine Uhr in der Nähe und bereit
						// Enable button
						mButton.setEnabled(true);
					}
				}
			});
		}

		@Override
		public void onBatchScanResults(List<ScanResult> results) {}

		@Override
		public void onScanFailed(int errorCode) {}
	};

	/**
	 * This is the callback interface for BluetoothLeService.
	 */
	private final ServiceConnection mServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {
			Log.d(TAG, "onService connected");
			// A failed initialize only shows a message; the receiver is still registered after it.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
			if (!mBluetoothLeService.initialize()) {
				Log.e("ServiceConnection", "Unable to initialize Bluetooth");
				mMessage.setText("Unable to initialize Bluetooth");
			}

			// register Broadcast Receiver
			registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			Log.d(TAG, "onService disconnected");
			mBluetoothLeService = null;
		}
	};

	/**
	 * This is the callback interface for BluetoothLeService
	 */
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d(TAG, "onBroadcast Receive");
			final String action = intent.getAction();
			// Actions arrive in this order for each device: connected, services discovered, write
			// success, disconnected. Each step triggers the next.
			if ("de.cpe.ACTION_GATT_CONNECTED".equals(action)) {
				mConnected = true;
				// discover Services
				mBluetoothLeService.discoverServices();
			} else if ("de.cpe.ACTION_GATT_DISCONNECTED".equals(action)) {
				mConnected = false;
				// jetzt Uhrzeit an Uhr senden
				if (mSyncIndex < mCount) {
					// Example with two devices: after the first write mSyncIndex is 1, and 1 < 2
					// connects to valueAt(1). After the second write, 2 < 2 is false, so the else
					// branch runs.
					mBleClock = mPeripherals.valueAt(mSyncIndex); // der nächste; index wird in onWriteSuccess hochgesetzt
					mBluetoothLeService.connect(mBleClock.getAddress());
				} else {
					Log.d(TAG, "all synced");
					// alle Uhren synchronisiert; alles rücksetzen
					// Button deaktivieren
					mButton.setEnabled(false);
					mSynced = true;
					mSyncIndex = 0;
					mCount = 0;
					mPeripherals.clear();
					// nach 10 Sekunden erneut scannen
					mHandler.postDelayed(new Runnable() {
						@Override
						public void run() {
							mMessage.setText(" ");
							scanLeDevice(true);
						}
					}, 10000); // 10 Sekunden später
				}
			} else if ("de.cpe.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				// Tasks for getServiceSupported are completed; now write
				// CurrentTime
				updateTimeOnPeripheral(mBluetoothLeService);
			} else if ("de.cpe.ACTION_DATA_AVAILABLE".equals(action)) {

			} else if ("de.cpe.ACTION_WRITE_SUCCESS".equals(action)) {
				// disconnect and increment SyncIndex
				mBluetoothLeService.disconnect();
				mSyncIndex++;
				if (mSyncIndex == 1) {
					mMessage.setText("Uhr wurde erfolgreich synchronisiert.");
				} else {
					mMessage.setText(Integer.toString(mSyncIndex) + " Uhren wurden erfolgreich synchronisiert.");
				}
			}
		}
	};

	/**
	 * checks Permisionn for Location and BluteoothLE
	 * @return true: kann scannen; false: nicht
	 */
	private boolean checkIfPreferencesOK() {
		// Check if device supports Bluetooth
		if (mBluetoothAdapter == null) { return false; }
		// request Bluetooth enabled
		if (!mBluetoothAdapter.isEnabled()) {
			// Bluetooth is not enabled
			// request active
			Log.i(TAG, "request BT enable");
			// Stops at the first missing condition, so the user sees one request at a time.
			Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
			startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
			return false;
		}

		// Check Application scopes for permissions
		if (ActivityCompat.checkSelfPermission(this,
			Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
		    ActivityCompat.checkSelfPermission(this,
			Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// kein Zugriff auf Location-Services;
			Log.i(TAG, "request permission fine location");
			ActivityCompat.requestPermissions(this, new String[]  {
				Manifest.permission.ACCESS_FINE_LOCATION}, PERMISSION_REQUEST_FINE_LOCATION);
			return false;
		} else {
			// LocationManager.isLocationEnabled exists from API 28, so the location-on check runs
			// only there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				// prüfen, ob GPS enabled ist
				final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

				if (!manager.isLocationEnabled()) {
					Log.i(TAG, "request location");
					Intent enableLocationIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivityForResult(enableLocationIntent, REQUEST_ENABLE_LOCATION);
					return false;
				}
			}
		}

		// The scanner is fetched again because Bluetooth may have just been enabled after onCreate
		// ran.
		mScanner = mBluetoothAdapter.getBluetoothLeScanner();
		fLocationNotGranted = false;

		return true;
	}

	/**
	 * required to re-request permissions after leaving the settings
	 */
	private void requestPermissionsAgain() {
		// nach 5 Sekunden erneut versuchen
		mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (checkIfPreferencesOK()) {
					// all permissions OK'ed; start scan
					mMessage.setText("");
					// Same reset as onResume, so counts from an earlier round don't carry over.
					mCount = 0;
					mSyncIndex = 0;
					mPeripherals.clear();
					scanLeDevice(true);
				}
			}
		}, RE_REQUEST_PERMISSIONS); // 5 Sekunden später
	}

	/* Activity handlers */

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		// Created on the main thread, so every posted runnable touches the views on that thread.
		mHandler = new Handler();
		mPeripherals = new ArrayMap<>();

		// set button
		mButton = findViewById(R.id.button);
		mButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Service noch nicht verbunden
				if (mBluetoothLeService == null) return;
				// Button deaktivieren
				mButton.setEnabled(false);
				// Scan beenden
				scanLeDevice(false);
				// start SyncIndex
				mSyncIndex = 0;
				mBleClock = mPeripherals.valueAt(mSyncIndex);
				// Start Connect
				mBluetoothLeService.connect(mBleClock.getAddress());
			}
		});

		// set TextView
		mMessage = findViewById(R.id.textViewMsg);
		mMessage.setText("");

		// log the API level
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
			Log.i(TAG, Integer.toString(Build.VERSION.SDK_INT)+ " Q");
		else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
			Log.i(TAG, Integer.toString(Build.VERSION.SDK_INT)+ " P");
		else
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			Log.i(TAG, Integer.toString(Build.VERSION.SDK_INT)+ " O");
		else
			Log.i(TAG, Integer.toString(Build.VERSION.SDK_INT)+ " API-Level");

		// setup Title of the app
		getSupportActionBar().setTitle(getResources().getString(R.string.app_title));

		// Only shows the message; the adapter lookup below still runs.
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
			mMessage.setText(getString(R.string.bt_not_supported));
		}

		// get reference to Bluetooth Adapter
		final BluetoothManager btm = (BluetoothManager)getSystemService(BLUETOOTH_SERVICE);
		mBluetoothAdapter = btm.getAdapter();

		// does device fully support BT
		if (mBluetoothAdapter == null) {
			mMessage.setText(getString(R.string.bt_not_supported));
			return;
		}

		// This may be null at this point; scanLeDevice then returns early until
		// checkIfPreferencesOK sets it.
		mScanner = mBluetoothAdapter.getBluetoothLeScanner();
	}

	@Override
	protected void onResume() {
		super.onResume();

		// wenn bereits Location nicht enabled ist, direkt weiterhangeln
		if (fLocationNotGranted) {
			// next try
			return;
		}

		// Each successful resume clears the devices found earlier and starts a fresh scan.
		if (checkIfPreferencesOK()) {
			// all permissions OK'ed; start scan
			mMessage.setText("");
			mCount = 0;
			mSyncIndex = 0;
			mPeripherals.clear();
			scanLeDevice(true);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops the scan when the activity leaves the foreground; scanLeDevice returns early if no
		// scanner exists.
		scanLeDevice(false);
	}

	@Override
	protected void onDestroy() {
		// The service is closed only if it was ever connected.
		if (mBluetoothLeService != null){
			mBluetoothLeService.close();
		}

		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled enable request stops the flow here. An accepted one falls through to the
		// check at the end.
		if (requestCode == REQUEST_ENABLE_BT) {
			// Activity Close without enabling Bluetooth
			if (resultCode == Activity.RESULT_CANCELED) {
				mMessage.setText(getResources().getString(R.string.bt_not_enabled));
				Log.i(TAG, "request BT enable <- cancel");
				return;
			}
			Log.i(TAG, "request BT enable <- OK");
		}
		if (requestCode == REQUEST_ENABLE_LOCATION) {
			// prüfen, ob GPS enabled ist
			final LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			// Returning from the settings screen gives no useful result code, so location is
			// checked directly.
			if (!manager.isLocationEnabled()) {
				mMessage.setText(getResources().getString(R.string.location_not_granted));
				Log.i(TAG, "request Location enable <- cancel");

				// fehlgeschlagen; die App kann nicht arbeiten
				fLocationNotGranted = true;

				// nach 5 Sekunden request Location wiederholen
				requestPermissionsAgain();

				return;
			}
			Log.i(TAG, "request Location enable <- OK");
		}
		// Continues the chain of checks after Bluetooth or location was enabled; the scan starts
		// only when everything passes.
		if (checkIfPreferencesOK()) {
			scanLeDevice(true);
		}
	}

	@Override
	public void
	onRequestPermissionsResult(
		int			requestCode,
		@NonNull String[]	permissions,
		@NonNull int[]		grantResults)
	{
		switch (requestCode) {
			case PERMISSION_REQUEST_FINE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					Log.i(TAG, "permission fine location granted ");
					if (checkIfPreferencesOK()) {
						scanLeDevice(true);
					}
				} else {
					Log.i(TAG, "permission fine location denied ");
					mMessage.setText(getResources().getString(R.string.permission_needed));
				}
				return;
			}
			// Handles a permission answer that arrives with the location settings code, following
			// the same steps as the fine-location case.
			case REQUEST_ENABLE_LOCATION: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					if (checkIfPreferencesOK()) {
						scanLeDevice(true);
					}
				} else {
					// fehlgeschlagen; die App kann nicht arbeiten
					mMessage.setText(getResources().getString(R.string.location_not_granted));
				}
				return;
			}
		}
	}

	/**
	 * helper functions:
	 */
	private void filterBleResult(ScanResult result) {
		BluetoothDevice device = result.getDevice();
		ScanRecord record = result.getScanRecord();
		Log.i(TAG, "filtering scanresult");
		// Results without a scan record or without service UUIDs are ignored.
		if (record != null) {
			List<ParcelUuid> list = record.getServiceUuids();
			if (list!= null && !list.isEmpty()) {
				// Only the first advertised service UUID is compared.
				if (list.get(0).toString().equalsIgnoreCase(LIANE_TIME_SERVICE_UUID)) {
					Log.i(TAG, "Liane TimeSync device found.");
					// put replaces any earlier entry with the same address, so mCount counts
					// distinct devices.
					mPeripherals.put(device.getAddress(), device);
					// Anzahl der gemerkten Peripherals
					mCount = mPeripherals.size();
				}
			}

		}
	}

	/**
	 * Macht Filter
	 */
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Lists exactly the actions that mGattUpdateReceiver handles.
		final IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("de.cpe.ACTION_GATT_CONNECTED");
		intentFilter.addAction("de.cpe.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("de.cpe.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("de.cpe.ACTION_DATA_AVAILABLE");
		intentFilter.addAction("de.cpe.ACTION_WRITE_SUCCESS");

		return intentFilter;
	}

	/**
	 * trigger die Zeit rein, die als lokale Zeit in x ms auslüst
	 */
	public static void updateTimeOnPeripheral(BluetoothLeService service) {
		BluetoothGattService svcCurrentTime;
		BluetoothGattCharacteristic charCurrentTime;
		byte[] timeBuffer;

		// Reads the services found by the last discovery on the connected device.
		List<BluetoothGattService> list = service.getSupportedGattServices();
		int i;
		// Stops at the first matching service. If no service matches, nothing is written and no
		// write-success broadcast follows.
		for (i = 0; i < list.size(); i++) {
			if (list.get(i).getUuid().equals(UUID.fromString(LIANE_TIME_SERVICE_UUID))) {
				svcCurrentTime = list.get(i);

				// Service gültig; jetzt Zeit reinbringen
				// Erzeugt 10-Byte-Array fuer die Uhr
				timeBuffer = new byte[10];

				// Uses the phone's local time zone at the moment of the call.
				Calendar calendar = Calendar.getInstance();
				// Year is stored low byte first: byte 0 holds the low 8 bits and byte 1 holds the
				// high bits.
				timeBuffer[0] = (byte)(calendar.get(Calendar.YEAR) & 0x00FF);
				timeBuffer[1] = (byte)(calendar.get(Calendar.YEAR) >> 8);
				// Calendar.MONTH counts from 0, so 1 is added to send 1 to 12.
				timeBuffer[2] = (byte)(calendar.get(Calendar.MONTH) + 1);
				timeBuffer[3] = (byte)calendar.get(Calendar.DAY_OF_MONTH);
				timeBuffer[4] = (byte)calendar.get(Calendar.HOUR_OF_DAY);
				timeBuffer[5] = (byte)calendar.get(Calendar.MINUTE);
				timeBuffer[6] = (byte)calendar.get(Calendar.SECOND);
				// Calendar gives Sunday=1 through Saturday=7. Sunday gives (1+5)%7+1 = 7, and
				// Monday gives (2+5)%7+1 = 1.
				timeBuffer[7] = (byte)((calendar.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1); // 1 = Montag .. 7 = Sonntag
				timeBuffer[8] = 0;
				timeBuffer[9] = 1;

				// Setzt Wert des Objekts auf angegebene Array-Inhalte
				charCurrentTime = svcCurrentTime.getCharacteristic(UUID.fromString(CURRENT_TIME_CHAR));
				charCurrentTime.setValue(timeBuffer);

				// A successful write is reported back as the write-success broadcast, which
				// disconnects and advances mSyncIndex.
				service.writeCharacteristic(charCurrentTime);
				break;
			}
		}
	}
}
