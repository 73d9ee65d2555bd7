package com.calbetra.snor.bluetooth.firmware;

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
import android.content.res.AssetFileDescriptor;
import android.os.AsyncTask;
import android.util.Log;

import com.calbetra.snor.utils.log.Logger;
import com.calbetra.snor.utils.bluetooth.GattUuids;
import com.calbetra.snor.utils.SnorPreferences;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.UUID;

/**
 * <code>FirmwareUpdater</code> updates the device firmware over a Bluetooth LE GATT connection.
 *
 */
public class FirmwareUpdater extends AsyncTask<Void, Integer, Void> {
    private static final String logTag = FirmwareUpdater.class.getName();

    private BluetoothGatt gatt;

    private BluetoothDevice device;

    /**
     * Android application context.
     */
    private final Context context;

    /**
     * The callback for receiving firmware update progress information.
     */
    private FirmwareListener listener;

    /**
     * The handle of the page state characteristic.
     */
    private BluetoothGattCharacteristic pageStateCharacteristic;

    /**
     * The handle of the control characteristic.
     */
    private BluetoothGattCharacteristic controlCharacteristic;

    /**
     * The handle of the page index characteristic.
     */
    private BluetoothGattCharacteristic pageIndexCharacteristic;

    /**
     * The handle of the data characteristic.
     */
    private BluetoothGattCharacteristic dataCharacteristic;

    /**
     * Index of the current page being written.
     */
    private int currentPage = 1;

    /**
     * The total number of pages in the update.
     */
    private int totalPages = 0;

    /**
     * Input stream through which firmware binary data is read.
     */
    private InputStream firmwareStream;

    /**
     * True if the GATT services have been discovered.
     */
    private boolean servicesDiscovered;

    /**
     * True if the <code>BluetoothGatt</code> connection has been disconnected.
     */
    private boolean disconnected = false;

    /**
     * Buffer for a single page of firmware data.
     */
    private byte[] pageBuffer;

    /**
     * Buffer for a single packet of firmware data.
     */
    private byte[] partBuffer;

    /**
     * The most recently reported page state.
     */
    private int pageState;

    /**
     * True while waiting for the page state notification.
     */
    private boolean awaitingPageState;

    /**
     * True if a descriptor write operation is being performed.
     */
    private boolean awaitingDescriptorWrite;

    /**
     * True if a read or write operation is being performed.
     */
    private boolean awaitingResponse;

    /**
     * The status of the latest characteristic write operation.
     */
    private int writeStatus;

    /**
     * Callback to receive <code>BluetoothGatt</code> events.
     */
    private BluetoothGattCallback gattCallback;

    /**
     * Its only use is the getInt call in ensureBootloaderMode, whose result is discarded.
     */
    private SnorPreferences tracker;

    /**
     * Counts retries while reconnecting after the bootloader switch; reset to 0 on every
     * successful connection, at most 2 retries.
     */
    private int reconnectAttempts = 0;

    private boolean reconnecting = false;

    /**
     * Set once the device is in bootloader mode; while set, a disconnect restarts the whole upload
     * on the update thread, at most twice.
     */
    private boolean restarting = false;

    private int restartAttempts = 0;

    /**
     * Initializes firmware updater. Call <code>execute()</code> to start the update.
     *
     * @param device   the Bluetooth device to update firmware.
     * @param context  Android context.
     * @param listener the listener to receive progress information.
     */
    public FirmwareUpdater(BluetoothDevice device, Context context, FirmwareListener listener) {
        this.device = device;
        this.context = context;
        this.listener = listener;
        tracker = new SnorPreferences ( context );
    }


    /**
     * Gets the matching <code>BluetoothGattCharacteristic</code> by querying the service list.
     *
     * @param serviceUuid        the service UUID.
     * @param characteristicUuid the characteristic UUID.
     * @return the matching <code>BluetoothGattCharacteristic</code> or null if not found.
     */
    private BluetoothGattCharacteristic findCharacteristic(UUID serviceUuid, UUID characteristicUuid) {
        BluetoothGattCharacteristic characteristic = null;

        if (gatt != null) { // Only when a GATT connection exists

            BluetoothGattService service = findService(serviceUuid);
            if (service != null) {
                characteristic = service.getCharacteristic(characteristicUuid);
            }
        }
        return characteristic;
    }

    /**
     * Gets the matching <code>BluetoothGattService</code> by querying the service list.
     *
     * @param serviceUuid the service UUID.
     * @return the matching <code>BluetoothGattService</code> or null if not found.
     */
    private BluetoothGattService findService(UUID serviceUuid) {
        return gatt != null ? gatt.getService(serviceUuid) : null;
    }

    /**
     * Uploads a page of firmware data to the device.
     *
     * @param pageLength the size of the page data to write.
     * @throws IOException when state characteristic reading or writing fails.
     */
    private void writePage(int pageLength) throws IOException {
        // Each page goes out as index write, then data in 18-byte parts, then a wait for the page
        // state notification; state 1 accepts the page, with up to 3 rounds.
        Log.v(logTag, String.format("Starting update of page %d", currentPage));

        // Set page index
        byte[] buffer = pageIndexCharacteristic.getValue();
        // The cached value is null until read once; only byte 0 is changed below, and the other
        // bytes are written back as read.
        if (buffer == null) {
            readCharacteristicAndWait(pageIndexCharacteristic);
            buffer = pageIndexCharacteristic.getValue();
        }
        // Only the low 8 bits of currentPage are sent; writeEndMarker uses 255 as its index.
        buffer[0] = (byte) (currentPage);
        writeCharacteristicAndWait(pageIndexCharacteristic);

        pageState = 0;
        int writeCount = 0;
        // For a full 516-byte page: 28 parts of 18 bytes plus a remainder of 12, so 29 writes.
        int remainder = pageLength % 18;
        while (writeCount < 3 && pageState != 1) {
            // Set before sending so a notification arriving during the part writes still clears
            // it.
            awaitingPageState = true;
            int parts = (pageLength / 18) + (remainder == 0 ? 0 : 1);

            for (int j = 0; j < parts; j++) {
                Logger.log ( "FW_UPDATE " ,   String.format ("Sending part %d", j + 1), getClass ().getSimpleName () );
                int writeLength;
                if (j < parts - 1 || remainder == 0) {
                    writeLength = 18;
                } else {
                    writeLength = remainder;
                }

                // The whole 18-byte partBuffer is sent; on a short last part, bytes past
                // writeLength keep data from the previous part.
                System.arraycopy(pageBuffer, j * 18, partBuffer, 0, writeLength);
                dataCharacteristic.setValue(partBuffer);
                writeCharacteristicAndWait(dataCharacteristic);
            }


            // firmwareStream is also the monitor shared with GattCallbackHandler; each wait loop
            // rechecks its own flag and disconnected.
            synchronized (firmwareStream) {
                while (awaitingPageState && !disconnected) {
                    try {
                        firmwareStream.wait();
                    } catch (InterruptedException e) {
                        Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
                        Log.w(logTag, "", e);
                    }
                }
            }

            // While restarting, the disconnect ends this run too; writeAllPages then starts the
            // upload again.
            if (disconnected) {
                Logger.log ( "FW_UPDATE ", "Device disconnected 1", getClass ().getSimpleName () );
                throw new IOException("Device disconnected 1");
            }

            if (pageState != 1) {
                Logger.log ( "FW_UPDATE ",  "\n" + String.format ("Received page state %d for page %d. Retrying", pageState, currentPage), getClass ().getSimpleName () );
                Log.d(logTag, String.format("Received page state %d for page %d. Retrying",
                        pageState, currentPage));
            }
            writeCount++;
        }
        if (pageState != 1) {
            Logger.log ( "FW_UPDATE ",  "Page write failed after a number of attempts", getClass ().getSimpleName () );
            throw new IOException("Page write failed after a number of attempts");
        }

        Logger.log ( "FW_UPDATE ",  String.format ("Page %d is written", currentPage), getClass ().getSimpleName () );
    }

    private void connectGatt(BluetoothDevice device , BluetoothGattCallback callback){

        Logger.log ( "FW_UPDATE ",  "connect(BluetoothDevice bluetoothDevice) = " + device.getAddress (), getClass ().getSimpleName () );
        // autoConnect false makes a single direct connection attempt.
        gatt = device.connectGatt ( context , false , callback);
    }

    private void refreshGattCache(BluetoothGatt bluetoothGatt){
        // Calls the hidden refresh method to clear the cached services of this GATT server,
        // so they are fetched again from the device on the next discovery
        try {
            // refresh is a hidden method reached by reflection; any failure is only logged.
            Method localMethod = bluetoothGatt.getClass().getMethod("refresh");
            if (localMethod != null) {
                logInfo ( "Refreshing result: " + ((boolean) localMethod.invoke(bluetoothGatt)) );
            }
        } catch (Exception localException) {
            logInfo( "An exception occurred while refreshing device "  + localException );
        }
    }

    private  void logInfo (String infoText){
        Log.i( "Esfer0" , getClass().getSimpleName() + " " + infoText );
    }
    /**
     * Queries the services for relevant characteristics and retrieves their handles.
     */
    private void discoverCharacteristics() {
        // Any of these may be null when the device lacks the service; hasAllCharacteristics checks
        // the three page ones.
        pageStateCharacteristic = findCharacteristic(GattUuids.PAGE_SERVICE, GattUuids.PAGE_STATE);
        controlCharacteristic = findCharacteristic(GattUuids.dataServiceUuid, GattUuids.commandCharUuid);
        pageIndexCharacteristic = findCharacteristic(GattUuids.PAGE_SERVICE, GattUuids.PAGE_INDEX);
        dataCharacteristic = findCharacteristic(GattUuids.PAGE_SERVICE, GattUuids.DATA);


        Logger.log ( "FW_UPDATE ",  "\n" +"dataCharacteristic = " + dataCharacteristic + "\n pageStateCharacteristic = " + pageStateCharacteristic, getClass ().getSimpleName () );

        for (BluetoothGattCharacteristic characteristic : new BluetoothGattCharacteristic[] {
                controlCharacteristic, dataCharacteristic, pageIndexCharacteristic }) {

            if (characteristic != null) {
                // Default write type makes writeCharacteristicAndWait block until
                // onCharacteristicWrite.
                characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);

            }
        }
    }

    /**
     * Enables notification and waits until it has been written completely to the device.
     *
     * @param characteristic the characteristic to write.
     * @throws IOException if the device disconnects.
     */
    private boolean enableNotificationAndWait(BluetoothGattCharacteristic characteristic) throws IOException {
        // Set before the descriptor write so a fast onDescriptorWrite is not missed. Returns false
        // without waiting if the descriptor is missing or the write cannot start.
        awaitingDescriptorWrite = true;
        if (enableNotification(characteristic)) {
            synchronized (firmwareStream) {
                while (awaitingDescriptorWrite && !disconnected) {
                    try {
                        firmwareStream.wait();
                    } catch (InterruptedException e) {
                        Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
                        Log.w(logTag, "", e);
                    }
                }
            }

            if (disconnected) {
                Logger.log ( "FW_UPDATE ",  "Device disconnected", getClass ().getSimpleName () );
                throw new IOException("Device disconnected");
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Starts GATT connection and waits until the services have been discovered.
     *
     * @throws IOException if <code>BluetoothGatt</code> connection fails.
     */
    private void connectAndDiscover() throws IOException {

        // Closes any earlier connection first, as when reconnecting after the bootloader switch.
        disconnectGatt();


        BluetoothManager bluetoothManager =
                (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

        final String deviceAddress = device.getAddress();
        // A fresh BluetoothDevice is taken from the adapter for the same address.
        device = bluetoothAdapter.getRemoteDevice(deviceAddress);

        Logger.log ( "FW_UPDATE ",  "connect()", getClass ().getSimpleName () );
        connectGatt(device, gattCallback);

        // Ends when onServicesDiscovered sets the flag or a disconnect is reported.
        synchronized (firmwareStream) {
            while (!servicesDiscovered && !disconnected) {
                try {
                    firmwareStream.wait();
                } catch (InterruptedException e) {
                    Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
                    Log.w(logTag, "", e);
                }
            }
        }

        if (disconnected) {
            Logger.log ( "FW_UPDATE ",  "Device disconnected", getClass ().getSimpleName () );
            throw new IOException("Device disconnected");
        }

        discoverCharacteristics();
    }

    /**
     * Requests a characteristic to be read and waits until it has been read.
     *
     * @param characteristic the characteristic to read.
     * @throws IOException if the read cannot be started or the device disconnects.
     */
    private void readCharacteristicAndWait(BluetoothGattCharacteristic characteristic)
            throws IOException {

        awaitingResponse = true;

        if (!readCharacteristic(characteristic)) {
            Logger.log ( "FW_UPDATE ",  "Reading characteristic failed", getClass ().getSimpleName () );
            throw new IOException("Reading characteristic failed");
        }

        synchronized (firmwareStream) {
            while (awaitingResponse && !disconnected) {
                try {
                    firmwareStream.wait();
                } catch (InterruptedException e) {
                    Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
                    Log.w(logTag, "", e);
                }
            }
        }

        if (disconnected) {
            Logger.log ( "FW_UPDATE ",  "Device disconnected", getClass ().getSimpleName () );
            throw new IOException("Device disconnected");
        }

    }

    private void disconnectGatt () {
        logInfo("gatt != null " + (gatt != null));
        if (gatt != null) {
            gatt.disconnect();
            // Clearing the cache before close makes the next connection discover services again
            // rather than reuse the old list.
            refreshGattCache(gatt);
            gatt.close();
        }
    }

    /**
     * Reads a characteristic from the device.
     *
     * @param characteristic the characteristic to read.
     * @return true if the read operation starts.
     */
    private boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        boolean status;
        if (gatt == null) {
            Log.w(logTag, "BluetoothAdapter not initialized");
            status = false;
        } else {
            status = gatt.readCharacteristic(characteristic);
        }
        return status;
    }

    /**
     * Requests a characteristic to be written and blocks until the operation is complete.
     *
     * @param characteristic the characteristic to write.
     * @throws IOException if writing the characteristic fails.
     */
    private void writeCharacteristicAndWait(BluetoothGattCharacteristic characteristic)
            throws IOException {
        // Writes without response do not wait for a callback.
        awaitingResponse =
                (characteristic.getWriteType() & BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE)
                        == 0;

        if (writeCharacteristic(characteristic)) {
            synchronized (firmwareStream) {
                while (awaitingResponse && !disconnected) {
                    try {
                        firmwareStream.wait();
                    } catch (InterruptedException e) {
                        Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
                        Log.w(logTag, "", e);
                    }
                }
            }

            if (writeStatus != BluetoothGatt.GATT_SUCCESS) {
                Log.d(logTag, "Characteristic write error: " + writeStatus);
            }

            if (disconnected) {
                Logger.log ( "FW_UPDATE ", "Device disconnected 2", getClass ().getSimpleName () );
                throw new IOException("Device disconnected 2");
            }
            if (writeStatus == BluetoothGatt.GATT_SUCCESS) {
                return;
            }
        }

        // A failed write ends the upload, while restarting too.
        Logger.log ( "FW_UPDATE ",  "Writing characteristic failed ", getClass ().getSimpleName () );
        throw new IOException("Writing characteristic failed");
    }

    /**
     * Starts the firmware update procedure.
     *
     * @return true if the procedure starts successfully.
     */
    private boolean startUpdate() {
        AssetFileDescriptor fileDescriptor;
        try {
            Logger.log ( "FW_UPDATE ",  "FW  firmware1.mp3", getClass ().getSimpleName () );
            // openFd works only on assets stored uncompressed; an extension that gets compressed
            // makes it throw.
            // A restart opens the file again; the stream of the earlier run is closed first.
            if (firmwareStream != null) firmwareStream.close();
            fileDescriptor = context.getAssets().openFd("firmware1.mp3");
            firmwareStream = new BufferedInputStream(fileDescriptor.createInputStream());

            long fileLength = fileDescriptor.getLength();
            // Pages are 516 bytes, and a partial tail counts as one page: 1300 bytes gives 2 full
            // pages plus 268, so 3 pages.
            totalPages = (int) (fileLength / 516);
            if (fileLength % 516 != 0) totalPages++;

            listener.onTotalPages(totalPages);
        } catch (IOException e) {
            Logger.log ( "FW_UPDATE ", "Firmware file open error", getClass ().getSimpleName () );
            Log.w(logTag, "Firmware file open error", e);
            return false;
        }

        // Buffers and callback are created once and reused when writeAllPages runs again after a
        // restart.
        if (pageBuffer == null) {
            pageBuffer = new byte[516];
            partBuffer = new byte[18];
            gattCallback = new GattCallbackHandler();
        }

        servicesDiscovered = false;
        disconnected = false;
        try {
            reconnecting = false;
            connectAndDiscover();
            if (ensureBootloaderMode()) {
                if (enableNotificationAndWait(pageStateCharacteristic)) {
                    return true;
                }
            }
        } catch (IOException e) {
            Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
            Log.w(logTag, "", e);
        }
        return false;
    }

    /**
     * Performs the update in a loop by reading and writing firmware pages.
     *
     * @return Void
     */
    private Void writeAllPages() {
        // A disconnect that the callback counts as a restart during this run starts it again.
        int restarts = restartAttempts;
        if (startUpdate()) {
            int pageLength;
            // Every run starts at page 1 on a freshly opened firmwareStream.
            currentPage = 1;
            do {
                if (isCancelled()) {
                    return null;
                }

                // Read firmware binary data
                pageLength = readFirmwareChunk();

                if (pageLength < 0) {
                    return null;
                }

                try {
                    // 0 bytes means end of file: the end marker is written and currentPage is set
                    // so onComplete reports success.
                    if (pageLength == 0) {
                        writeEndMarker();
                        currentPage = totalPages;
                        return null;
                    } else {
                        writePage(pageLength);

                        publishProgress(currentPage);
                        currentPage++;
                    }
                } catch (IOException e) {
                    Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
                    Log.w(logTag, "", e);
                    // A page that failed, the last one included, is no success.
                    currentPage = -1;
                    return restartAttempts > restarts ? writeAllPages() : null;
                }
            } while (true);
        }
        return null;
    }

    private boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        return gatt.writeCharacteristic (characteristic);
    }

    private void releaseResources() {

        Logger.log ( "FW_UPDATE ",  "close() ", getClass ().getSimpleName () );
        logInfo("gatt != null " + (gatt != null));
        if (gatt != null) {
            gatt.disconnect();
            refreshGattCache(gatt);
            gatt.close();
        }
        if (firmwareStream != null)
            try {
                firmwareStream.close();
            } catch (IOException e) {
                Logger.log ( "FW_UPDATE " ,   "EROR " + e.toString (), getClass ().getSimpleName () );
                Log.w(logTag, "", e);
            }

        // Cancels any running discovery.
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter != null) {
            adapter.cancelDiscovery();
        }

    }

    /**
     * Reads a single page of firmware data.
     *
     * @return the number of bytes read or -1 if an exception occurs during file read.
     */
    private int readFirmwareChunk() {
        int pageLength = 0;
        int readLength;
        try {
            do {
                // A read may return fewer bytes than asked; the loop fills the page until 516
                // bytes or end of file, so only the last page is short. A read error returns -1
                // even after partial data.
                readLength = firmwareStream.read(pageBuffer, pageLength, 516 - pageLength);
                if (readLength > 0) {
                    pageLength += readLength;
                }
            } while (readLength > 0 && pageLength < 516);
        } catch (IOException e) {
            Logger.log ( "FW_UPDATE ",  "W - Firmware file read error ", getClass ().getSimpleName () );
            return -1;
        }
        return pageLength;
    }

    /**
     * Writes the end of firmware data marker to the page index characteristic.
     *
     * @throws IOException if writing the characteristic fails.
     */
    private void writeEndMarker() throws IOException {
        // Reuses the page index value cached by earlier page writes.
        pageIndexCharacteristic.getValue()[0] = (byte) 255;
        writeCharacteristicAndWait(pageIndexCharacteristic);
        Logger.log ( "FW_UPDATE ",  "Last page is written", getClass ().getSimpleName () );
    }

    /**
     * Ensures that the update can proceed by switching device to bootloader mode if necessary.
     * Returns true if the update can proceed.
     *
     * @return boolean true if the update can start, false otherwise
     * @throws IOException if an exception occurs while writing characteristics.
     */
    private boolean ensureBootloaderMode() throws IOException {
        // Missing page characteristics mean the device is not in bootloader mode; the control
        // write below switches it, after which the device is waited on to disconnect.
        if (!hasAllCharacteristics()) {

            if (controlCharacteristic == null)
                return false;


            tracker.getInt ( "device_firmware" );
            controlCharacteristic.setValue(new byte[]{3, 0, 0, 0, 0, 0, 0, 0, 0});
            writeCharacteristicAndWait(controlCharacteristic);

            synchronized (firmwareStream) {
                // Only a disconnect ends this wait.
                while (!disconnected) {
                    try {
                        firmwareStream.wait();
                    } catch (InterruptedException e) {
                        Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
                        Log.w(logTag, "", e);
                    }
                }
            }


            // Flags are reset before reconnecting; reconnecting lets the callback retry the
            // connection up to twice.
            servicesDiscovered = false;
            disconnected = false;

            reconnecting = true;
            connectAndDiscover();

            if (!hasAllCharacteristics()) {
                Logger.log ( "FW_UPDATE " , "Failed to enter bootloader mode", getClass ().getSimpleName () );
                return false;
            }
            restarting = true;
        }
        return true;
    }

    /**
     * Returns true if all characteristics necessary for firmware update are available.
     *
     * @return true if all characteristics are available.
     */
    private boolean hasAllCharacteristics() {
        return dataCharacteristic != null && pageIndexCharacteristic != null &&
                pageStateCharacteristic != null;
    }

    @Override
    protected Void doInBackground(Void ... params) {
        return writeAllPages();
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        releaseResources();
        // Success holds only when currentPage reached totalPages, which the end-of-file branch
        // sets.
        listener.onComplete(currentPage == totalPages);

    }

    @Override
    protected void onProgressUpdate(Integer... values) {

        // Progress on the final page clears both flags, so a later disconnect is treated as the
        // end of the update.
        if (values[0] == totalPages) {
            restarting = false;
            reconnecting = false;
        }
        listener.onProgress(values[0]);
    }

    /**
     * Enables notification on the characteristic by writing the notification
     * descriptor.
     *
     * @param characteristic the <code>BluetoothGattCharacteristic</code> notification to be enabled
     * @return true if the notification is enabled successfully.
     */
    public boolean enableNotification(
            BluetoothGattCharacteristic characteristic) {

        BluetoothGattDescriptor config = characteristic
                .getDescriptor(GattUuids.clientConfigDescriptor);
        if (config == null) {
            return false;
        }

        // Short-circuits, so the descriptor is written only if both earlier steps succeed.
        return gatt.setCharacteristicNotification(characteristic, true)
                && config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                && gatt.writeDescriptor(config);
    }


    @Override
    protected void onCancelled(Void result) {
        releaseResources();
        super.onCancelled ();
    }

    @Override
    protected void onCancelled() {
        releaseResources();
        listener.onComplete(currentPage == totalPages);
        super.onCancelled();
    }


    public interface FirmwareListener {

        void onTotalPages(int total);

        void onProgress(int current);

        void onComplete(boolean success);

    }

    /**
     * Implements callbacks for GATT events that the app cares about.  For example,
     * connection change and services discovered.
     */
    private class GattCallbackHandler extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                            int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.log ( "FW_UPDATE " ,  "BluetoothProfile.STATE_CONNECTED ", getClass ().getSimpleName () );
                disconnected = false;

                reconnectAttempts = 0;
                reconnecting = false;

                gatt.discoverServices ();
            }

            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.log ( "FW_UPDATE ",  "\nBluetoothProfile.STATE_DISCONNECTED reconnect = " + reconnecting + " restart = " + (restarting && restartAttempts < 2), getClass ().getSimpleName () );

                synchronized (firmwareStream) {
                    // Runs on the callback thread while holding the lock, sleeping 3 seconds
                    // before each retry.
                    if (reconnecting && reconnectAttempts < 2) {
                        try {
                            Thread.sleep(3000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        reconnecting = true;
                        gatt.close();
                        connectGatt(device, gattCallback);

                        reconnectAttempts++;
                    } else if (restarting && restartAttempts < 2) {
                        restartAttempts++;

                        if (restartAttempts == 2) {
                            restarting = false;
                        }


                        // The woken update thread runs the whole upload again.
                        disconnected = true;
                        firmwareStream.notify();
                    } else if (restartAttempts >= 2) {
                        disconnected = true;
                        firmwareStream.notify();

                    } else if (currentPage == totalPages) {
                        Logger.log ( "FW_UPDATE ",  "DISCONNECT pageIndex == totalPages", getClass ().getSimpleName () );
                        // The update thread decides: a pending last page fails, a finished
                        // update has already returned.
                        disconnected = true;
                        firmwareStream.notify();
                    } else {
                        // Wakes waiters with disconnected, making them throw.
                        disconnected = true;
                        firmwareStream.notify();
                    }
                }
            }
        }

        @Override
        // New services discovered
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            synchronized (firmwareStream) {
                Logger.log ( "FW_UPDATE ",  "onServicesDiscovered" , getClass ().getSimpleName () );
                servicesDiscovered = true;
                firmwareStream.notify();
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (awaitingResponse) {
                    synchronized (firmwareStream) {
                        awaitingResponse = false;
                        firmwareStream.notifyAll();
                    }
                }
            } else {
                try {
                    readCharacteristicAndWait(characteristic);
                } catch (IOException e) {
                    Logger.log ( "FW_UPDATE ", "EROR " + e.toString (), getClass ().getSimpleName () );
                    Log.w(logTag, "", e);
                }
            }

        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            synchronized (firmwareStream) {
                writeStatus = status;
                awaitingResponse = false;
                // notify wakes a single waiter; only the update thread waits on this monitor.
                firmwareStream.notify();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                                            BluetoothGattCharacteristic characteristic) {
            // Page state notifications carry the result of the last page write
            if (characteristic.getUuid().equals(GattUuids.PAGE_STATE)) {
                synchronized (firmwareStream) {
                    // The page state is taken from byte 1 of the notification.
                    pageState = characteristic.getValue()[1];
                    awaitingPageState = false;
                    firmwareStream.notify();
                }
            }

        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt,
                                      BluetoothGattDescriptor descriptor, int status) {

            synchronized (firmwareStream) {
                awaitingDescriptorWrite = false;

                firmwareStream.notify();
            }
        }

    }

}
