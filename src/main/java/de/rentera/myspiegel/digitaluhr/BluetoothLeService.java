/*
 * Holds one GATT client to a clock inside a bound service and passes its asynchronous results on
 * as broadcasts with fixed action strings. A caller binds, takes the instance from LocalBinder and
 * calls initialize to fetch the adapter, then connect. discoverServices, getSupportedGattServices,
 * writeCharacteristic and disconnect all act on the client that connect stored, so they need
 * connect first. connect calls close before opening, so a new connect replaces the previous
 * client.
 */
package de.rentera.myspiegel.digitaluhr;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.util.List;

/**
 * Service fuer die GATT-Verbindung zu einer Liane Uhr; meldet jeden Schritt als Broadcast an MainActivity
 */
public class BluetoothLeService extends Service {
	private final static String TAG = "BluetoothLeService";

	private BluetoothAdapter mBluetoothAdapter;
	private BluetoothGatt mBluetoothGatt;
	private final IBinder mBinder = new LocalBinder();

	public class LocalBinder extends Binder {
		/**
		 * Lets a caller in the same process reach the service's public methods directly after
		 * binding.
		 */
		BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * GATT Callbacks; werden als Broadcast weitergereicht
	 */
	private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			// Only newState decides; the status argument is not consulted, and intermediate states
			// such as connecting send nothing.
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				Log.i(TAG, "Connected to GATT server.");
				sendBroadcast(new Intent("de.cpe.ACTION_GATT_CONNECTED"));
			} else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
				Log.i(TAG, "Disconnected from GATT server.");
				sendBroadcast(new Intent("de.cpe.ACTION_GATT_DISCONNECTED"));
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// A failed discovery sends no broadcast, so listeners get no signal for it.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent("de.cpe.ACTION_GATT_SERVICES_DISCOVERED"));
			}
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			// Only successful writes are reported, and the intent does not carry the written
			// characteristic.
			if (status == BluetoothGatt.GATT_SUCCESS) {
				sendBroadcast(new Intent("de.cpe.ACTION_WRITE_SUCCESS"));
			}
		}
	};

	/**
	 * holt den Bluetooth Adapter
	 * @return false: kein Bluetooth vorhanden
	 */
	public boolean initialize() {
		final BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
		// Without a manager the adapter field keeps its previous value, null on a fresh service,
		// and the method returns false.
		if (manager != null) {
			mBluetoothAdapter = manager.getAdapter();
		}
		return mBluetoothAdapter != null;
	}

	/**
	 * baut die GATT-Verbindung zur Uhr mit dieser Adresse auf
	 */
	public void connect(String address) {
		// vorherigen GATT Client freigeben
		close();
		// autoConnect false asks for a direct connection attempt, and all later results for this
		// client arrive through mGattCallback.
		mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(address).connectGatt(this, false, mGattCallback);
	}

	public void discoverServices() {
		mBluetoothGatt.discoverServices();
	}

	public List<BluetoothGattService> getSupportedGattServices() {
		return mBluetoothGatt.getServices();
	}

	public void writeCharacteristic(BluetoothGattCharacteristic characteristic) {
		mBluetoothGatt.writeCharacteristic(characteristic);
	}

	public void disconnect() {
		mBluetoothGatt.disconnect();
	}

	/**
	 * gibt den GATT Client frei
	 */
	public void close() {
		// Repeated calls return here, so close may run before any connect.
		if (mBluetoothGatt == null) return;
		mBluetoothGatt.close();
		mBluetoothGatt = null;
	}
}
