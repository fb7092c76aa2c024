/*
 * Turns a receipt JSON object into ESC/POS bytes and sends them over an RFCOMM socket to the
 * paired printer whose address is stored in the "printer" preferences. configuration() lists
 * paired devices and configure() saves one of them. print() validates, encodes and queues a job on
 * a single worker thread, returning a token at once. The worker's send() reports through the
 * Listener on the UI thread. cancel() closes whichever socket is open, and the shared socket,
 * current and cancelled fields let the failing job tell a cancel from an error.
 */
package net.telreza.app;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Prints receipts as ESC/POS text on a paired Bluetooth thermal printer. */
final class ThermalPrinter {
    /** Told of each job's progress and end on the UI thread, with the token print() returned. */
    interface Listener { void changed(String status, long token); }

    /**
     * The well-known Serial Port Profile service UUID, used to open the RFCOMM socket.
     */
    private static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    private final Activity activity;
    private final Listener listener;
    private final SharedPreferences prefs;
    /**
     * One thread prints jobs in order, so two receipts never share the printer.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Token counter, read and incremented only under synchronized(this). The first token is 1, so
     * 0 in current or cancelled matches no job.
     */
    private long jobs = 0;
    /**
     * Written by the worker and read by cancel() on another thread, hence volatile. It is null
     * while no job is connecting or writing.
     */
    private volatile BluetoothSocket socket;
    /**
     * current is the token of the job holding the socket. cancelled is the token cancel() closed,
     * which the job compares when its write fails.
     */
    private volatile long current = 0, cancelled = 0;

    ThermalPrinter(Activity activity, Listener listener) {
        this.activity = activity;
        this.listener = listener;
        prefs = activity.getSharedPreferences("printer", Context.MODE_PRIVATE);
    }

    private BluetoothAdapter adapter() {
        BluetoothManager manager = activity.getSystemService(BluetoothManager.class);
        // Null when the device has no Bluetooth service; callers treat this like Bluetooth being
        // off.
        return manager == null ? null : manager.getAdapter();
    }

    /**
     * Connecting to a paired device needs BLUETOOTH_CONNECT from API 31; older versions grant it at
     * install time.
     */
    private boolean permitted() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S || activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Paired devices are listed only while Bluetooth is on and permitted.
     */
    JSONObject configuration() throws Exception {
        BluetoothAdapter adapter = adapter();
        // The reply looks like
        // {"enabled":true,"permission":true,"devices":[{"name":..,"address":..}],"address":"saved
        // or empty"}. With Bluetooth off or no permission the device list is empty.
        boolean enabled = adapter != null && adapter.isEnabled(), permission = permitted();
        JSONArray devices = new JSONArray();
        if (enabled && permission) for (BluetoothDevice device : adapter.getBondedDevices())
            devices.put(new JSONObject().put("name", device.getName()).put("address", device.getAddress()));
        return new JSONObject().put("enabled", enabled).put("permission", permission)
                .put("devices", devices).put("address", prefs.getString("address", ""));
    }

    /**
     * Only the address of a paired device is stored.
     */
    JSONObject configure(JSONObject request) throws Exception {
        String address = request.getString("address");
        // Accepts only an address currently listed as paired. With Bluetooth off nothing matches,
        // so the call throws and any earlier address stays saved.
        JSONArray devices = configuration().getJSONArray("devices");
        for (int i = 0; i < devices.length(); i++) if (devices.getJSONObject(i).getString("address").equals(address)) {
            prefs.edit().putString("address", address).apply();
            // Re-read so the reply carries the newly saved address.
            return configuration();
        }
        throw new Exception("Choose a paired printer.");
    }

    /**
     * Queues the receipt and answers at once with the job's token.
     */
    JSONObject print(JSONObject receipt) throws Exception {
        BluetoothAdapter adapter = adapter();
        // All checks and the encoding run on the caller's thread before a token is taken. A
        // rejected receipt therefore throws here and never reaches the queue.
        if (adapter == null || !adapter.isEnabled()) throw new Exception("Turn on Bluetooth to print.");
        if (!permitted()) throw new Exception("Allow Bluetooth access to print.");
        String address = prefs.getString("address", "");
        if (address.isEmpty()) throw new Exception("Choose a receipt printer first.");
        BluetoothDevice device = adapter.getRemoteDevice(address);
        byte[] bytes = escPos(receipt);
        long token;
        synchronized (this) { token = ++jobs; }
        // Jobs run one after another on the worker; print() returns before this job even connects.
        worker.execute(() -> send(device, bytes, token));
        return new JSONObject().put("token", token);
    }

    /**
     * Initialise, the receipt's lines, a feed and a cut. Characters the printer's Latin code page
     * lacks print as "?".
     */
    private static byte[] escPos(JSONObject receipt) throws Exception {
        StringBuilder text = new StringBuilder();
        // Header fields go in this fixed order, one per line, and are skipped when absent.
        for (String field : new String[]{"title", "reference", "date", "status"})
            if (receipt.has(field)) text.append(receipt.getString(field)).append('\n');
        JSONArray rows = receipt.optJSONArray("rows");
        // Each row is a two-element array printed as "label: value": ["Amount","12.50"] gives
        // "Amount: 12.50". A row that is not such an array throws, failing print().
        if (rows != null) for (int i = 0; i < rows.length(); i++)
            text.append(rows.getJSONArray(i).getString(0)).append(": ").append(rows.getJSONArray(i).getString(1)).append('\n');
        if (receipt.has("prepared_by")) text.append("Prepared by: ").append(receipt.getString("prepared_by")).append('\n');
        if (receipt.has("as_of")) text.append("As of: ").append(receipt.getString("as_of")).append('\n');
        if (receipt.has("notice")) text.append(receipt.getString("notice")).append('\n');
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{0x1B, 0x40});
        bytes.write(text.toString().getBytes(StandardCharsets.ISO_8859_1));
        bytes.write(new byte[]{0x1B, 0x64, 4, 0x1D, 0x56, 1});
        return bytes.toByteArray();
    }

    private void send(BluetoothDevice device, byte[] bytes, long token) {
        // "printing" is reported before connecting, so the listener sees it even when connect
        // fails.
        report("printing", token);
        try (BluetoothSocket open = device.createRfcommSocketToServiceRecord(SERIAL_PORT)) {
            // The socket is published before connect() so cancel() can close it while connecting
            // as well as while writing.
            socket = open; current = token;
            open.connect();
            OutputStream output = open.getOutputStream();
            output.write(bytes);
            output.flush();
            report("printed", token);
        } catch (Exception error) {
            // Try-with-resources has already closed the socket. A job whose token equals cancelled
            // reports "cancelled"; otherwise it reports the exception's message, or "Printing
            // failed." when there is none.
            report(cancelled == token ? "cancelled" : error.getMessage() == null ? "Printing failed." : error.getMessage(), token);
        } finally { socket = null; }
    }

    private void report(String status, long token) {
        // Every status, including those from the worker, reaches the listener on the UI thread.
        activity.runOnUiThread(() -> listener.changed(status, token));
    }

    /**
     * Closing the socket makes the job's write fail, and the job reports itself cancelled.
     */
    void cancel() {
        BluetoothSocket open = socket;
        // Only the job holding a socket is affected; jobs still waiting in the queue are not
        // cancelled.
        if (open == null) return;
        cancelled = current;
        try { open.close(); } catch (IOException ignored) { }
    }

    /**
     * shutdownNow interrupts the worker and drops queued jobs, which then report nothing.
     */
    void close() { cancel(); worker.shutdownNow(); }
}
