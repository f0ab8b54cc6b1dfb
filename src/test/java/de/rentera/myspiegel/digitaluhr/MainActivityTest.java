/*
 * Robolectric tests drive MainActivity through its start checks, the scan for clocks, the time
 * write and the permission answer. They read the results from the message text view, the button
 * state and the callbacks registered with the shadow LE scanner. setUp builds a phone that passes
 * every check, and each test then switches off one condition or feeds fake advertisements and GATT
 * servers. The main looper is advanced by hand with idle and idleFor, so delayed work in the
 * activity, such as the end of a scan or a retry, runs only when a test lets time pass.
 */
package de.rentera.myspiegel.digitaluhr;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * Service UUID a clock advertises and offers over GATT; only devices advertising it are
	 * counted as clocks.
	 */
	private static final String LIANE_TIME_SERVICE_UUID = "00001805-4D0E-414E-986C-8176F933DDD4";
	/**
	 * Characteristic the activity is expected to write the current time into.
	 */
	private static final String CURRENT_TIME_CHAR = "00002a2B-0000-1000-8000-00805f9b34fb";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadowed adapter; tests toggle its enabled state and read the callbacks registered with its
	 * LE scanner.
	 */
	private final BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
	private final LocationManager location = app.getSystemService(LocationManager.class);

	@Before
	public void setUp() {
		// Telefon mit Bluetooth LE, eingeschaltet, Standort an und erlaubt
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
		shadowOf(adapter).setEnabled(true);
		shadowOf(location).setLocationEnabled(true);
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		// Teil des Systems bei bindService: der echte Service liefert seinen Binder
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
			Robolectric.setupService(BluetoothLeService.class).onBind(null));
	}

	@Test
	public void startShowsTitleMessageAndDisabledButton() {
		// Both checks fail here, yet the message must name missing LE support, so that check is
		// expected to come before the adapter state.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
		shadowOf(adapter).setEnabled(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

		assertEquals(activity.getString(R.string.app_title), activity.getSupportActionBar().getTitle());
		assertEquals(activity.getString(R.string.bt_not_supported), message(activity));
		assertFalse(activity.findViewById(R.id.button).isEnabled());
	}

	@Test
	public void bluetoothOffAsksToSwitchItOn() {
		shadowOf(adapter).setEnabled(false);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Turning Bluetooth on is requested as an activity for result, answered below first with
		// cancel and then with OK.
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.bt_not_enabled), message(activity));

		// The adapter is switched on before the OK answer, so the activity finds it enabled and
		// can start scanning.
		shadowOf(adapter).setEnabled(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertScanning(activity);
	}

	@Test
	public void locationOffOpensSettingsAndAsksAgain() {
		shadowOf(location).setLocationEnabled(false);
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());

		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
		assertEquals(activity.getString(R.string.location_not_granted), message(activity));
		// After a cancel the activity asks again on its own once five seconds pass on the main
		// looper.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
		request = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, request.intent.getAction());

		shadowOf(location).setLocationEnabled(true);
		shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
		assertScanning(activity);
		// spaeter wieder in die App: sucht erneut
		controller.pause().resume();
		assertScanning(activity);
	}

	@Test
	public void scanCountsOnlyLianeClocksAndStopsOnPause() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertEquals(activity.getString(R.string.msg_start_scan), message(activity));
		ScanCallback scan = scanCallback();

		// The first clock gives the singular message and enables the button; a device with another
		// service leaves the text unchanged; a second clock switches to the counted plural.
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertising("00:11:22:33:44:01", LIANE_TIME_SERVICE_UUID));
		assertEquals("Bluetooth Uhr gefunden.", message(activity));
		assertTrue(activity.findViewById(R.id.button).isEnabled());
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertising("00:11:22:33:44:02", "0000180d-0000-1000-8000-00805f9b34fb"));
		assertEquals("Bluetooth Uhr gefunden.", message(activity));
		scan.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertising("00:11:22:33:44:03", LIANE_TIME_SERVICE_UUID));
		assertEquals("2 Bluetooth Uhren gefunden.", message(activity));

		// Called directly rather than through the controller; the scanner must have no callbacks
		// left, so pausing stops the scan.
		activity.onPause();
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void scanWithoutClockShowsNotFound() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Five seconds with no result end the scan with the not-found message.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals(activity.getString(R.string.ble_watch_not_found), message(activity));
		assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	@Test
	public void buttonWritesPhoneTimeIntoEachClock() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Two clocks at different addresses, to check that the write reaches each of them.
		BluetoothDevice[] clocks = { adapter.getRemoteDevice("00:11:22:33:44:01"), adapter.getRemoteDevice("00:11:22:33:44:02") };
		for (BluetoothDevice clock : clocks) {
			// die Uhr: bietet beim Verbinden ihren Zeit-Service an
			shadowOf(clock).setGattConnectionInterceptor(gatt -> {
				BluetoothGattService service = new BluetoothGattService(UUID.fromString(LIANE_TIME_SERVICE_UUID), BluetoothGattService.SERVICE_TYPE_PRIMARY);
				service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString(CURRENT_TIME_CHAR),
					BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
				shadowOf(gatt).addDiscoverableService(service);
				shadowOf(gatt).notifyConnection(clock.getAddress());
			});
			// Fetched each round from the scanner's currently registered callbacks.
			scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, advertising(clock.getAddress(), LIANE_TIME_SERVICE_UUID));
		}
		// Tippen, bevor der Service verbunden ist
		activity.findViewById(R.id.button).performClick();
		// Runs the queued work, including the service binding, before the real click.
		shadowOf(activity.getMainLooper()).idle();

		// Cut to whole seconds because the written time has no fraction: at 12:00:03.750 this
		// becomes 12:00:03.000, so a written 12:00:03 still passes the lower bound.
		long before = System.currentTimeMillis() / 1000 * 1000;
		activity.findViewById(R.id.button).performClick();
		shadowOf(activity.getMainLooper()).idle();
		long after = System.currentTimeMillis();

		for (BluetoothDevice clock : clocks) {
			// The first client opened to this device is the one whose written bytes are checked.
			ShadowBluetoothGatt gatt = shadowOf(shadowOf(clock).getBluetoothGatts().get(0));
			byte[] time = gatt.getLatestWrittenBytes();
			// Monat 1..12, Wochentag 1 = Montag .. 7 = Sonntag
			LocalDateTime written = LocalDateTime.of((time[0] & 0xFF) | (time[1] << 8), time[2], time[3], time[4], time[5], time[6]);
			long millis = written.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
			assertTrue(millis >= before && millis <= after);
			// Bytes 7 to 9 must be the weekday of the written date followed by 0 and 1.
			assertArrayEquals(new byte[] {(byte) written.getDayOfWeek().getValue(), 0, 1}, Arrays.copyOfRange(time, 7, 10));
			// After the write the activity is expected to have disconnected from each clock.
			assertFalse(gatt.isConnected());
		}
		assertEquals("2 Uhren wurden erfolgreich synchronisiert.", message(activity));
		assertFalse(activity.findViewById(R.id.button).isEnabled());
		// Ende der ersten Suche ueberschreibt die Meldung nicht
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertEquals("2 Uhren wurden erfolgreich synchronisiert.", message(activity));

		// Five more seconds later the activity has started a new scan.
		shadowOf(activity.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertScanning(activity);
	}

	@Test
	public void locationPermissionAnswerIsHandled() {
		shadowOf(app).denyPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
		// Only fine location is requested, with 456 as the request code the answer must carry
		// back.
		assertArrayEquals(new String[] {ACCESS_FINE_LOCATION}, request.requestedPermissions);
		assertEquals(456, request.requestCode);

		// abgebrochen: leere Arrays
		activity.onRequestPermissionsResult(request.requestCode, new String[0], new int[0]);
		assertEquals(activity.getString(R.string.permission_needed), message(activity));
		// An explicit denial gives the same message as a cancelled dialog.
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_DENIED});
		assertEquals(activity.getString(R.string.permission_needed), message(activity));

		// The grant is set on the application before the granted answer, so the shadow's
		// permission state matches that answer.
		shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
		activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {PackageManager.PERMISSION_GRANTED});
		assertScanning(activity);
	}

	private static String message(Activity activity) {
		return ((TextView) activity.findViewById(R.id.textViewMsg)).getText().toString();
	}

	/**
	 * Scanning means both the start-scan message and at least one callback registered with the LE
	 * scanner.
	 */
	private void assertScanning(Activity activity) {
		assertEquals(activity.getString(R.string.msg_start_scan), message(activity));
		assertFalse(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
	}

	private ScanCallback scanCallback() {
		// Takes the first registered scan callback; with no scan running the iterator has no
		// element and next throws.
		return shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
	}

	/** Werbung mit einer 128-Bit Service UUID (AD-Typ 0x07, little endian) */
	private ScanResult advertising(String address, String serviceUuid) {
		UUID uuid = UUID.fromString(serviceUuid);
		// 18 bytes: a length byte, the type byte and the 16 UUID bytes; the length 17 counts type
		// plus UUID.
		ByteBuffer record = ByteBuffer.allocate(18).order(ByteOrder.LITTLE_ENDIAN);
		// With little endian order, writing the low 64 bits first puts the whole UUID in reversed
		// byte order, as the advertisement format expects.
		record.put((byte) 17).put((byte) 0x07).putLong(uuid.getLeastSignificantBits()).putLong(uuid.getMostSignificantBits());
		// -60 is the signal strength and 0 the timestamp; the tests assert nothing about either.
		return new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(record.array()), -60, 0);
	}
}
