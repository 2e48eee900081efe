/*
 * Checks PL2303GDriver against ShadowPL2303GChip, which loops TX back to RX and the control
 * outputs back to the modem inputs. Each test plugs the chip in, constructs a driver, then
 * enumerates and polls, because the connection is made on another thread. The assertions cover
 * permission replies, line coding and register 8 for each flow mode, reads and writes with and
 * without the queue, XON/XOFF, modem lines, GPIO, detach, end and plain getters. The After method
 * ends any driver a test made.
 */
package tw.com.meldaren.driver.pl2303g;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import tw.com.meldaren.driver.pl2303g.PL2303GDriver.BaudRate;
import tw.com.meldaren.driver.pl2303g.PL2303GDriver.DataBits;
import tw.com.meldaren.driver.pl2303g.PL2303GDriver.FlowControl;
import tw.com.meldaren.driver.pl2303g.PL2303GDriver.Parity;
import tw.com.meldaren.driver.pl2303g.PL2303GDriver.StopBits;
import tw.com.meldaren.driver.pl2303g.chip.ShadowPL2303GChip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PL2303GDriverTest {

    private static final String ACTION = "tw.com.meldaren.driver.pl2303g.test.USB_PERMISSION";

    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private PL2303GDriver driver;
    private UsbDevice chip;

    @After
    public void end() {
        if (driver != null) {
            driver.end();
        }
    }

    private void waitForConnection() throws InterruptedException {
        // Polls up to 500 × 10 ms = 5 s for connection and permission together, but asserts only
        // the connection.
        for (int i = 0; (i < 500) && !(driver.isConnected() && driver.PL2303Device_IsHasPermission()); i++) {
            Thread.sleep(10);
        }
        assertTrue(driver.isConnected());
    }

    private PL2303GDriver connect(boolean withQueue) throws InterruptedException {
        chip = ShadowPL2303GChip.plugIn(true);
        // The last argument picks queued or direct reads; tests run both ways, and the
        // three-argument constructor is used where it does not matter.
        driver = new PL2303GDriver(usbManager, app, ACTION, withQueue);
        assertTrue(driver.enumerate());
        waitForConnection();
        return driver;
    }

    /** Reads until count bytes have come, or a few seconds have passed. */
    private byte[] readBytes(int count) throws InterruptedException {
        byte[] received = new byte[count];
        byte[] buffer = new byte[count];
        int total = 0;
        // At most 500 rounds, sleeping only after an empty read, so data arriving steadily is read
        // without delay; the result is cut to what came, so a shortfall shows as a length
        // mismatch.
        for (int i = 0; (i < 500) && (total < count); i++) {
            int n = driver.read(buffer);
            System.arraycopy(buffer, 0, received, total, n);
            total += n;
            if (n == 0) {
                Thread.sleep(10);
            }
        }
        return Arrays.copyOf(received, total);
    }

    @Test
    public void enumerateConnectsPermittedChip() throws Exception {
        connect(true);
        assertTrue(driver.PL2303Device_IsHasPermission());
    }

    @Test
    public void permissionBroadcastConnectsChipOnlyWhenGranted() throws Exception {
        UsbDevice device = ShadowPL2303GChip.plugIn(false);
        driver = new PL2303GDriver(usbManager, app, ACTION);
        // Without permission enumerate returns false and the driver waits for the reply broadcast.
        assertFalse(driver.enumerate());

        app.sendBroadcast(new Intent(ACTION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false));
        shadowOf(Looper.getMainLooper()).idle();
        // Gives the connecting thread time to act on the denied reply before asserting it did
        // nothing.
        Thread.sleep(100);
        assertFalse(driver.isConnected());

        // Permission is granted in the UsbManager before the granted reply is sent, so the driver
        // finds the device really permitted.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        app.sendBroadcast(new Intent(ACTION).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
        waitForConnection();
    }

    @Test
    public void compositeChipThatCannotBeOpenedIsReportedDetached() throws Exception {
        // A device of class 0xEF with a class-2 and a class-10 interface and no endpoints, used to
        // reach the open-failure path.
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{new UsbInterface(0, 0, null, 2, 2, 1),
                new UsbInterface(1, 0, null, 10, 0, 0)});
        final UsbDevice composite = new UsbDevice.Builder("/dev/bus/usb/001/003", 0x067B, 0x23A3, 0xEF, 2, 1,
                null, null, "1", new UsbConfiguration[]{configuration}, null, false, false, false, false, false)
                .build(new IUsbSerialReader.Default());
        // Lists only that device and grants permission, but openDevice returns null, so the driver
        // cannot open it.
        final UsbManager busy = new UsbManager(app, null) {
            @Override
            public HashMap<String, UsbDevice> getDeviceList() {
                HashMap<String, UsbDevice> devices = new HashMap<String, UsbDevice>();
                devices.put(composite.getDeviceName(), composite);
                return devices;
            }

            @Override
            public boolean hasPermission(UsbDevice device) {
                return true;
            }

            @Override
            public UsbDeviceConnection openDevice(UsbDevice device) {
                return null;
            }
        };
        // The wrapped context returns the same manager, so the driver sees it however it looks the
        // service up.
        driver = new PL2303GDriver(busy, new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return busy;
            }
        }, ACTION);
        assertTrue(driver.enumerate());
        // Only permission is awaited here, because a connection must never come.
        for (int i = 0; (i < 500) && !driver.PL2303Device_IsHasPermission(); i++) {
            Thread.sleep(10);
        }
        assertTrue(driver.PL2303Device_IsHasPermission());
        assertFalse(driver.isConnected());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // A failed open is broadcast the same way as an unplug, with 255 in the detached extra.
        assertEquals("255", sent.get(sent.size() - 1).getStringExtra("USB.Detached"));
    }

    @Test
    public void initBeforeConnectionFails() throws Exception {
        driver = new PL2303GDriver(usbManager, app, ACTION);
        assertFalse(driver.InitByDefualtValue());
        assertFalse(driver.InitByBaudRate(BaudRate.B9600));
        assertFalse(driver.InitByPortSetting(BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF));
        // setup reports the same failure as -1 rather than false.
        assertEquals(-1, driver.setup(BaudRate.B9600, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF));
    }

    @Test
    public void initSetsLineCodingAndFlowControl() throws Exception {
        connect(true);
        assertTrue(driver.InitByPortSetting(BaudRate.B115200, DataBits.D7, StopBits.S2, Parity.EVEN,
                FlowControl.RTSCTS));
        // Bytes 0x00 0xC2 0x01 give 0x01C200 = 115200, then stop 2 for S2, parity 2 for EVEN and 7
        // data bits; RTSCTS leaves register 8 at 0xFA, not OFF's 0xFE.
        assertArrayEquals(new byte[]{0x00, (byte) 0xC2, 0x01, 0x00, 0x02, 0x02, 0x07}, ShadowPL2303GChip.lineCoding);
        assertEquals(0xFA, ShadowPL2303GChip.registers[8]);
        assertTrue(driver.PL2303Device_IsSupportChip());

        assertTrue(driver.InitByBaudRate(BaudRate.B57600));
        // InitByBaudRate resets the other fields to 8N1 with no flow control: 0x00E100 = 57600, 0
        // 0 8, and 0xFE again.
        assertArrayEquals(new byte[]{0x00, (byte) 0xE1, 0x00, 0x00, 0x00, 0x00, 0x08}, ShadowPL2303GChip.lineCoding);
        assertEquals(0xFE, ShadowPL2303GChip.registers[8]);

        // 0xB71B00 = 12000000; a negative second argument is refused.
        assertTrue(driver.InitByBaudRate(BaudRate.B12000000, 50));
        assertArrayEquals(new byte[]{0x00, 0x1B, (byte) 0xB7, 0x00, 0x00, 0x00, 0x08}, ShadowPL2303GChip.lineCoding);
        assertFalse(driver.InitByBaudRate(BaudRate.B300, -1));

        // Register 8 is cleared so the next assertion proves InitByDefualtValue writes 0xFE back.
        ShadowPL2303GChip.registers[8] = 0;
        assertTrue(driver.InitByDefualtValue());
        assertEquals(0xFE, ShadowPL2303GChip.registers[8]);
    }

    @Test
    public void setupSetsFlowControlBitsOfRegister8() throws Exception {
        connect(false);
        assertTrue(driver.InitByDefualtValue());
        FlowControl[] modes = {FlowControl.OFF, FlowControl.RTSCTS, FlowControl.DTRDSR,
                FlowControl.RTSCTSDTRDSR, FlowControl.RFRCTS, FlowControl.XONXOFF};
        // Expected register 8 per mode, each from 0xFE: RTSCTS clears 0x04 (0xFA), DTRDSR clears
        // 0x08 (0xF6), both clear 0x0C (0xF2), RFRCTS matches both, and XONXOFF also clears 0x10
        // (0xE2).
        int[] register8 = {0xFE, 0xFA, 0xF6, 0xF2, 0xF2, 0xE2};
        for (int i = 0; i < modes.length; i++) {
            assertEquals(0, driver.setup(BaudRate.B4800, DataBits.D5, StopBits.S1, Parity.ODD, modes[i]));
            assertEquals(modes[i].name(), register8[i], ShadowPL2303GChip.registers[8]);
        }
        // Left from the last setup: 0x12C0 = 4800, 1 stop bit coded 0, parity 1 for ODD, 5 data
        // bits.
        assertArrayEquals(new byte[]{(byte) 0xC0, 0x12, 0x00, 0x00, 0x00, 0x01, 0x05}, ShadowPL2303GChip.lineCoding);
    }

    @Test
    public void writtenBytesComeBackThroughTheQueue() throws Exception {
        connect(true);
        assertTrue(driver.InitByBaudRate(BaudRate.B115200));
        byte[] data = {'h', 'i', (byte) 0xA5, 0x00};
        // 0xA5 and a zero byte check that non-ASCII and zero values pass unchanged; the following
        // read finds nothing left and returns 0.
        assertEquals(4, driver.write(data));
        assertArrayEquals(data, readBytes(4));
        assertEquals(0, driver.read(new byte[8]));
    }

    @Test
    public void writtenBytesComeBackWithoutQueueInPartsAndWhole() throws Exception {
        connect(false);
        assertTrue(driver.InitByBaudRate(BaudRate.B9600));
        assertEquals(6, driver.write("abcdef".getBytes()));
        byte[] part = new byte[4];
        // A direct read fills at most the given array and leaves the rest for later reads.
        assertEquals(4, driver.read(part));
        assertArrayEquals("abcd".getBytes(), part);
        assertArrayEquals("ef".getBytes(), readBytes(2));

        // 10000 bytes span many 64-byte packets, and the i * 7 pattern makes any loss or
        // reordering show.
        byte[] big = new byte[10000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) (i * 7);
        }
        assertEquals(10000, driver.write(big));
        assertArrayEquals(big, readBytes(10000));
    }

    @Test
    public void xoffStopsWritesUntilXon() throws Exception {
        connect(true);
        assertTrue(driver.InitByPortSetting(BaudRate.B115200, DataBits.D8, StopBits.S1, Parity.NONE,
                FlowControl.XONXOFF));
        // 19 is the ASCII XOFF byte; it loops back to RX, so the driver pauses and the next write
        // returns 0.
        assertEquals(2, driver.write(new byte[]{'a', 19}));
        assertArrayEquals(new byte[]{'a'}, readBytes(1));
        assertEquals(0, driver.write(new byte[]{'b'}));

        // An XON byte, 17, is put on the receive side as if the far end sent it; writes are
        // retried until one goes through.
        ShadowPL2303GChip.wire.add((byte) 17);
        int written = 0;
        for (int i = 0; (i < 500) && (written == 0); i++) {
            written = driver.write(new byte[]{'b'});
            Thread.sleep(10);
        }
        assertEquals(1, written);
        assertArrayEquals(new byte[]{'b'}, readBytes(1));
    }

    @Test
    public void controlLinesShowInModemStatus() throws Exception {
        connect(false);
        assertTrue(driver.InitByBaudRate(BaudRate.B9600));
        // With DTR and RTS low no line is active, so status[1] is 0.
        assertArrayEquals(new int[]{1, 0}, driver.PL2303G_GetCommModemStatus());

        assertEquals(0, driver.setDTR(true));
        // DTR alone turns on DSR and DCD through the loopback.
        assertArrayEquals(new int[]{1, PL2303GDriver.PL2303G_DSR_ON | PL2303GDriver.PL2303G_DCD_ON},
                driver.PL2303G_GetCommModemStatus());

        assertEquals(0, driver.setRTS(true));
        assertEquals(0, driver.setDTR(false));
        // With RTS on and DTR off only CTS remains.
        assertArrayEquals(new int[]{1, PL2303GDriver.PL2303G_CTS_ON}, driver.PL2303G_GetCommModemStatus());
    }

    @Test
    public void gpioPinsRoundTrip() throws Exception {
        connect(false);
        // Enabling pins 7 and 2 sets 0x80 | 0x04 = 0x84 in register 3.
        assertEquals(0, driver.PL2303G_GPIO_B_CNT_ENABLE(true));
        assertEquals(0xFF, ShadowPL2303GChip.registers[5]);
        assertEquals(0, driver.PL2303G_Enable_GPIO_B(7, true));
        assertEquals(0, driver.PL2303G_Enable_GPIO_B(2, true));
        assertEquals(0x84, ShadowPL2303GChip.registers[3]);

        assertEquals(0, driver.PL2303G_Set_GPIO_Value_B(7, 1));
        // Index 1 holds the pin value; pin 2 was enabled but never set, so it reads 0.
        assertEquals(1, driver.PL2303G_Get_GPIO_Value_B(7)[1]);
        assertEquals(0, driver.PL2303G_Get_GPIO_Value_B(2)[1]);
        assertEquals(0, driver.PL2303G_Set_GPIO_Value_B(7, 0));
        assertEquals(0, driver.PL2303G_Get_GPIO_Value_B(7)[1]);

        // Pins outside 0 to 7 give -1, returned in index 0 by the getter.
        assertEquals(-1, driver.PL2303G_Enable_GPIO_B(8, true));
        assertEquals(-1, driver.PL2303G_Set_GPIO_Value_B(-1, 1));
        assertEquals(-1, driver.PL2303G_Get_GPIO_Value_B(8)[0]);
    }

    @Test
    public void detachOfTheConnectedChipBroadcastsAndDisconnects() throws Exception {
        connect(true);
        assertTrue(driver.InitByBaudRate(BaudRate.B9600));
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // A detach for another device name leaves the connection up.
        app.sendBroadcast(new Intent(detached).putExtra(UsbManager.EXTRA_DEVICE,
                new UsbDevice.Builder("/dev/bus/usb/001/009", 0x067B, 0x23A3, 0, 0, 0, null, null, "1",
                        new UsbConfiguration[0], null, false, false, false, false, false)
                        .build(new IUsbSerialReader.Default())));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(driver.isConnected());

        app.sendBroadcast(new Intent(detached).putExtra(UsbManager.EXTRA_DEVICE, chip));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(driver.isConnected());
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        Intent message = sent.get(sent.size() - 1);
        // Only the connected chip's detach is passed on, as tw.PL2303USBMessage with 255, after
        // which writes return -1.
        assertEquals("tw.PL2303USBMessage", message.getAction());
        assertEquals("255", message.getStringExtra("USB.Detached"));
        assertEquals(-1, driver.write(new byte[]{1}));
    }

    @Test
    public void endDisconnects() throws Exception {
        connect(true);
        assertTrue(driver.InitByBaudRate(BaudRate.B9600));
        assertTrue(driver.InitByBaudRate(BaudRate.B115200));
        driver.end();
        // Even after two inits, end leaves no thread whose class name ends in ReadThread.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getClass().getName(), thread.getClass().getName().endsWith("ReadThread"));
        }
        assertFalse(driver.isConnected());
        assertFalse(driver.InitByBaudRate(BaudRate.B9600));
    }

    @Test
    public void smallCalls() throws Exception {
        driver = new PL2303GDriver(usbManager, app, ACTION);
        byte[] version = new byte[7];
        driver.PL2303LibGetVersion(version);
        assertEquals("1.0.0.2", new String(version));
        byte[] shortVersion = new byte[3];
        driver.PL2303LibGetVersion(shortVersion);
        assertEquals("1.0", new String(shortVersion));

        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, false);
        assertFalse(driver.PL2303USBFeatureSupported());
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        assertTrue(driver.PL2303USBFeatureSupported());

        // Before any connection there is no serial number and the chip is not reported as
        // supported.
        assertNull(driver.PL2303Device_GetSerialNumber());
        assertFalse(driver.PL2303Device_IsSupportChip());
        // Timeouts work without a connection: a negative value is refused, while 0 and 250 are
        // kept and read back.
        assertFalse(driver.PL2303Device_SetCommTimeouts(-1));
        assertTrue(driver.PL2303Device_SetCommTimeouts(0));
        assertTrue(driver.PL2303Device_SetCommTimeouts(250));
        int[] timeout = new int[1];
        assertTrue(driver.PL2303Device_GetCommTimeouts(timeout));
        assertEquals(250, timeout[0]);

        connect(true);
        assertEquals(ShadowPL2303GChip.SERIAL_NUMBER, driver.PL2303Device_GetSerialNumber());
    }
}
