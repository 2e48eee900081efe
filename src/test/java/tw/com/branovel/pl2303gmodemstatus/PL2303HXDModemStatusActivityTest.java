/*
 * Runs the activity under Robolectric with ShadowPL2303GChip answering the USB transfers, and
 * checks what the user would see: the response text, the four icons, and what Open wrote to the
 * chip. Each test plugs the chip in, or not, before starting the activity. The After method then
 * runs pause, stop and destroy, which ends the driver and unregisters the receiver.
 */
package tw.com.branovel.pl2303gmodemstatus;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

import tw.com.meldaren.driver.pl2303g.chip.ShadowPL2303GChip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PL2303HXDModemStatusActivityTest {

    private ActivityController<PL2303HXDModemStatusActivity> controller;

    @After
    public void destroy() {
        controller.pause().stop().destroy();
    }

    /**
     * The USB host feature is set before setup because onCreate asks the driver about it at once.
     */
    private PL2303HXDModemStatusActivity start(boolean usbHost) {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, usbHost);
        controller = Robolectric.buildActivity(PL2303HXDModemStatusActivity.class).setup();
        return controller.get();
    }

    private String response() {
        return ((TextView) controller.get().findViewById(R.id.mTvResponse)).getText().toString();
    }

    private String tap(int id) {
        controller.get().findViewById(id).performClick();
        // Idling the main looper runs posted work, such as delivered broadcasts, before the text
        // is read.
        shadowOf(Looper.getMainLooper()).idle();
        return response();
    }

    private int[] indicators() {
        int[] shown = new int[4];
        int[] images = {R.id.imageCTS, R.id.imageDCD, R.id.imageDSR, R.id.imageRI};
        for (int i = 0; i < 4; i++) {
            ImageView image = (ImageView) controller.get().findViewById(images[i]);
            // Reports which drawable resource each icon was last set from, so icons compare as
            // resource ids.
            shown[i] = shadowOf(image.getDrawable()).getCreatedFromResId();
        }
        return shown;
    }

    @Test
    public void openSets9600_8N1OnTheChip() {
        ShadowPL2303GChip.plugIn(true);
        // plugIn already sets 9600 8N1, so the coding is zeroed first to prove Open writes it.
        Arrays.fill(ShadowPL2303GChip.lineCoding, (byte) 0);
        start(true);
        assertEquals("Port opened: 9600 8N1", tap(R.id.btnOpen));
        // Rate bytes 0x80 0x25 little-endian give 0x2580 = 9600, then stop 0, parity 0 and 8 data
        // bits; 0xFE in register 8 is the value the driver test expects for FlowControl.OFF.
        assertArrayEquals(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, ShadowPL2303GChip.lineCoding);
        assertEquals(0xFE, ShadowPL2303GChip.registers[8]);
    }

    @Test
    public void controlLinesTurnIndicatorsOnAndOff() {
        int on = R.drawable.ic_on;
        int off = R.drawable.ic_off;
        ShadowPL2303GChip.plugIn(true);
        start(true);
        int unread = R.drawable.ic_off1;
        // Before any status read the icons still show ic_off1 from the layout, neither on nor off.
        assertArrayEquals(new int[]{unread, unread, unread, unread}, indicators());
        assertEquals("PL2303G device not connected", tap(R.id.radioDTR_ON));
        tap(R.id.btnOpen);

        assertEquals("DTR ON", tap(R.id.radioDTR_ON));
        assertEquals("RTS ON", tap(R.id.radioRTS_ON));
        // Through the chip's loopback, DTR drives DSR and DCD and RTS drives CTS, while RI stays
        // open and reads OFF.
        assertEquals("CTS: ON\nDCD: ON\nDSR: ON\nRI: OFF\n", tap(R.id.btnGetModemStatus));
        assertArrayEquals(new int[]{on, on, on, off}, indicators());

        assertEquals("DTR OFF", tap(R.id.radioDTR_Off));
        assertEquals("RTS OFF", tap(R.id.radioRTS_Off));
        tap(R.id.btnGetModemStatus);
        assertArrayEquals(new int[]{off, off, off, off}, indicators());
    }

    @Test
    public void withoutChipOrPortTheScreenSaysSo() {
        start(false);
        assertEquals("No USB host support on this device", response());
        assertEquals("PL2303G device not connected", tap(R.id.radioDTR_ON));
        assertEquals("Get modem status failed: -1", tap(R.id.btnGetModemStatus));
        assertEquals("No PL2303G device found, or permission was asked for: tap Open again once it is granted",
                tap(R.id.btnOpen));
    }

    @Test
    public void unpluggingSaysTheDeviceWasRemoved() {
        UsbDevice chip = ShadowPL2303GChip.plugIn(true);
        start(true);
        tap(R.id.btnOpen);
        // A system detach for the plugged chip, which the driver turns into its own message for
        // the activity's receiver.
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, chip));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("PL2303G device removed", response());
        assertEquals("PL2303G device not connected", tap(R.id.radioRTS_ON));
    }
}
