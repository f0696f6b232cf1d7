/*
 * Wraps the platform BLE API for one player at a time. initialize must succeed before startScan or
 * connect do anything. Scan hits and the end of a scan are posted to the handler, and connect
 * replaces any earlier GATT. Once connected, the callback starts service discovery and hands the
 * result to the discover listener. send turns hex text into a frame and writes it. mState and
 * mBluetoothGatt are touched from the main thread, from Bluetooth callback threads and from the
 * sender's thread.
 */
package com.tordeno.maestroconsole.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.util.UUID;

/**
 * The GATT link to one player: scan, connect, service discovery, notifications and frame writes.
 * Scan results go to the handler given to the constructor (message 36, obj = BluetoothDevice);
 * when a scan period ends it gets message 35.
 */
public class BluetoothLeClass {
    private final static String TAG = "Karaoke.BLE";

    // A scan stops on its own after this many milliseconds.
    private static final long SCAN_PERIOD = 10000;
    // A write refused while the previous one is pending is tried again this often.
    private static final int WRITE_TRIES = 10;
    /**
     * With 10 tries 10 ms apart, send waits at most about 90 ms: one first attempt plus nine
     * retries, each preceded by a sleep.
     */
    private static final long WRITE_RETRY_MS = 10;

    /**
     * connecting is set only by connect. connected comes only from onConnectionStateChange.
     * disconnected is set by that callback, by a failed connectGatt and by close.
     */
    public enum BLEState {
        disconnected, connecting, connected
    }

    public interface OnServiceDiscoverListener {
        void onServiceDiscover(BluetoothGatt gatt);
    }

    public interface OnDisconnectListener {
        void onDisconnect(BluetoothGatt gatt);
    }

    public interface OnDataAvailableListener {
        void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

        void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

        void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
    }

    private Context mContext;
    private Handler mHandler;
    private BluetoothAdapter mBluetoothAdapter;
    // Written on the main thread, read by send() on the caller's timer thread.
    private volatile BluetoothGatt mBluetoothGatt;
    private volatile BLEState mState = BLEState.disconnected;
    /**
     * Guards startScan, so a second call cannot post a second timer or register the callback
     * again. Only stopScan clears it.
     */
    private boolean mScanning;

    private OnServiceDiscoverListener mOnServiceDiscoverListener;
    private OnDisconnectListener mOnDisconnectListener;
    private OnDataAvailableListener mOnDataAvailableListener;

    public BluetoothLeClass(Context c, Handler handler) {
        mContext = c;
        mHandler = handler;
    }

    private static void LOG(String msg) {
        Log.i(TAG, "" + msg);
    }

    public void setOnServiceDiscoverListener(OnServiceDiscoverListener l) {
        mOnServiceDiscoverListener = l;
    }

    public void setOnDisconnectListener(OnDisconnectListener l) {
        mOnDisconnectListener = l;
    }

    public void setOnDataAvailableListener(OnDataAvailableListener l) {
        mOnDataAvailableListener = l;
    }

    public BLEState getBLEState() {
        return mState;
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // The status is not checked here: any change to connected starts discovery. The
            // boolean logged says only whether the discovery request was started.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                mState = BLEState.connected;
                LOG("Connected to GATT server, service discovery started: " + gatt.discoverServices());
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                mState = BLEState.disconnected;
                LOG("Disconnected from GATT server, status=" + status);
                // This runs on a Bluetooth thread; the listener changes views, so it runs on the
                // handler's looper.
                if (mOnDisconnectListener != null) {
                    mHandler.post(() -> mOnDisconnectListener.onDisconnect(gatt));
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // When discovery fails or no listener is set, only the status is logged; nothing here
            // tries discovery again.
            if (status == BluetoothGatt.GATT_SUCCESS && mOnServiceDiscoverListener != null) {
                mOnServiceDiscoverListener.onServiceDiscover(gatt);
            } else {
                LOG("onServicesDiscovered received: " + status);
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Read, write and change events go to the listener directly on the Bluetooth callback
            // thread, not through the handler, so the listener must not touch views itself.
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicRead(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicWrite(gatt, characteristic, status);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (mOnDataAvailableListener != null) {
                mOnDataAvailableListener.onCharacteristicChanged(gatt, characteristic);
            }
        }
    };

    private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Message 36 carries the device in obj. Nothing here filters repeats, so the handler
            // sees each report the scan delivers.
            mHandler.obtainMessage(36, device).sendToTarget();
        }
    };

    private final Runnable mScanTimeout = new Runnable() {
        @Override
        public void run() {
            // Stopping first clears mScanning before the handler receives 35, so a startScan made
            // in response to 35 is not ignored.
            stopScan();
            mHandler.sendEmptyMessage(35);
        }
    };

    /**
     * If this returns false, mBluetoothAdapter stays null and startScan, stopScan and connect all
     * return early.
     */
    public boolean initialize() {
        BluetoothManager bluetoothManager = (BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            LOG("Unable to initialize BluetoothManager.");
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            LOG("Unable to obtain a BluetoothAdapter.");
            return false;
        }
        return true;
    }

    /**
     * A scan already running goes on; a new one stops after SCAN_PERIOD.
     */
    public void startScan() {
        if (mBluetoothAdapter == null || mScanning) {
            return;
        }
        mScanning = true;
        // Even when startLeScan returns false, mScanning stays true until the timer fires
        // SCAN_PERIOD later, so further startScan calls are ignored until then.
        mHandler.postDelayed(mScanTimeout, SCAN_PERIOD);
        LOG("startLeScan " + mBluetoothAdapter.startLeScan(mLeScanCallback));
    }

    public void stopScan() {
        if (mBluetoothAdapter == null) {
            return;
        }
        // Removing the timer first means a stop made before the period ends sends no message 35.
        mHandler.removeCallbacks(mScanTimeout);
        if (mScanning) {
            mScanning = false;
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }
    }

    /**
     * Starts a GATT connection; the result arrives in the callbacks. Returns false when no
     * connection could be started.
     */
    public boolean connect(BluetoothDevice device) {
        if (mBluetoothAdapter == null || device == null) {
            LOG("BluetoothAdapter not initialized or unspecified device.");
            return false;
        }
        // The earlier GATT is closed rather than only disconnected, so at most one client is held,
        // and its callbacks are unregistered.
        if (mBluetoothGatt != null) {
            mBluetoothGatt.close();
            mBluetoothGatt = null;
        }
        mState = BLEState.connecting;
        // autoConnect false asks for a direct attempt. A null return means the attempt could not
        // start; a later failure arrives through onConnectionStateChange instead.
        mBluetoothGatt = device.connectGatt(mContext, false, mGattCallback);
        if (mBluetoothGatt == null) {
            mState = BLEState.disconnected;
            return false;
        }
        LOG("Trying to create a new connection to " + device.getAddress());
        return true;
    }

    public void disconnect() {
        if (mBluetoothGatt == null) {
            return;
        }
        // Only disconnects. The GATT object is kept, so the callback can report disconnected, and
        // close is still needed to release it.
        mBluetoothGatt.disconnect();
    }

    public void close() {
        if (mBluetoothGatt == null) {
            return;
        }
        // Closing unregisters the callback that would otherwise set mState, so the state is set
        // here directly.
        mBluetoothGatt.close();
        mBluetoothGatt = null;
        mState = BLEState.disconnected;
    }

    /**
     * Turns on notifications of the characteristic and writes ENABLE_NOTIFICATION_VALUE to its
     * client configuration descriptor, so the player starts sending.
     */
    public void setCharacteristicNotify(String serviceUuid, String characteristicUuid, String descriptorUuid) {
        // A null GATT or a missing descriptor returns without a log; a missing service or
        // characteristic is logged.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(serviceUuid));
        if (service == null) {
            LOG("service not found " + serviceUuid);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(characteristicUuid));
        if (characteristic == null) {
            LOG("characteristic not found " + characteristicUuid);
            return;
        }
        LOG("setCharacteristicNotification " + gatt.setCharacteristicNotification(characteristic, true));
        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString(descriptorUuid));
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            // The result of writeDescriptor is not checked. This write takes the single pending
            // GATT operation, so a send made right after it may need the retry loop.
            gatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Writes one frame, given as hex text ("AA0C0101"), to the player's write characteristic.
     * GATT takes one write at a time: while the previous one is pending, it tries again, up to
     * WRITE_TRIES times WRITE_RETRY_MS apart, on the caller's thread.
     */
    public void send(String hex) {
        // The field is read once into a local, so a close on another thread between the null check
        // and the writes cannot lead to a NullPointerException.
        BluetoothGatt gatt = mBluetoothGatt;
        if (gatt == null) {
            return;
        }
        BluetoothGattService service = gatt.getService(UUID.fromString(BLEUtils.READ_SERVICE_UUID));
        if (service == null) {
            LOG("service not found, dropped " + hex);
            return;
        }
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(UUID.fromString(BLEUtils.WRITE_CHARAS_UUID));
        if (characteristic == null) {
            LOG("characteristic not found, dropped " + hex);
            return;
        }
        // Each pair of hex characters becomes one byte, so "AA0C0101" gives AA 0C 01 01. An odd
        // trailing character is dropped, and a pair that is not hex throws NumberFormatException
        // out of send.
        byte[] value = new byte[hex.length() / 2];
        for (int i = 0; i < value.length; i++) {
            value[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        }
        characteristic.setValue(value);
        boolean written = gatt.writeCharacteristic(characteristic);
        // The loop starts at 1 because the first attempt is already made above, so WRITE_TRIES
        // counts every attempt.
        for (int i = 1; !written && i < WRITE_TRIES; i++) {
            try {
                Thread.sleep(WRITE_RETRY_MS);
            } catch (InterruptedException e) {
                // An interrupt stops the retries and leaves written false. Catching the exception
                // clears the thread's interrupt flag, and the flag is not set again.
                break;
            }
            written = gatt.writeCharacteristic(characteristic);
        }
        // A frame still unwritten after every try is only logged as false; the caller gets no
        // result.
        LOG("send " + hex + " " + written);
    }
}
