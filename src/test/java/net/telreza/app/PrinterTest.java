/*
 * Checks the receipt printer flow over Bluetooth using Robolectric's shadows: the connect
 * permission is granted and one bonded, named device is set up. Printing is refused until a
 * printer is configured by its address. After that, printerPrint answers at once with a token. The
 * receipt bytes are then read back from the shadow socket's output sink. Completion is reported to
 * the page later through window.printerChanged, carrying that same token.
 */
package net.telreza.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.UUID;

import net.telreza.stubs.Host;
import net.telreza.stubs.Page;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothDevice;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Host.RecordingWebView.class)
public class PrinterTest {
    @Test public void pairedPrinterIsChosenAndPrintsTheReceipt() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55");
        shadowOf(device).setName("Counter printer");
        shadowOf(adapter).setBondedDevices(Collections.singleton(device));
        Page page = new Page();
        String receipt = "{\"title\":\"Official member receipt\",\"reference\":\"R-77\",\"status\":\"ACCEPTED\",\"rows\":[[\"Primary member\",\"Ana Cruz\"]],\"prepared_by\":\"Lia\"}";

        // A bonded device exists, yet printing is refused before printerConfigure, so no printer
        // is picked automatically.
        assertEquals("Choose a receipt printer first.", page.call("printerPrint", receipt).getString("error"));
        JSONObject status = page.call("printerStatus", "{}");
        // printerStatus lists the bonded devices under the names set on their shadows.
        assertEquals("Counter printer", status.getJSONArray("devices").getJSONObject(0).getString("name"));
        assertEquals("00:11:22:33:44:55", page.call("printerConfigure", "{\"address\":\"00:11:22:33:44:55\"}").getString("address"));
        long token = page.call("printerPrint", receipt).getLong("token");

        InputStream sink = shadowOf(device.createRfcommSocketToServiceRecord(UUID.randomUUID())).getOutputStreamSink();
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        byte[] buffer = new byte[256];
        while (!printed.toString("ISO-8859-1").contains("\u001dV")) printed.write(buffer, 0, sink.read(buffer));
        String text = printed.toString("ISO-8859-1");
        // The output begins with ESC @, the printer reset, then the title and reference each on
        // its own line; rows print as label, colon and value.
        assertTrue(text.startsWith("\u001b@Official member receipt\nR-77\n"));
        assertTrue(text.contains("Primary member: Ana Cruz\n"));
        page.await(s -> s.equals("window.printerChanged&&window.printerChanged(\"printed\"," + token + ")"));
    }
}
