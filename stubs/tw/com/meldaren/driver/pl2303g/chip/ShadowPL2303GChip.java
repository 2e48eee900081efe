/*
 * Stand-in for a PL2303G USB-serial chip, which no machine here has. It is a Robolectric shadow
 * of UsbDeviceConnection, named in robolectric.properties, and does the chip's work for the
 * transfers the driver makes. A loopback plug sits on its serial side: TX is wired to RX, RTS to
 * CTS, DTR to DSR and DCD, and RI is left open.
 */
package tw.com.meldaren.driver.pl2303g.chip;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

@Implements(UsbDeviceConnection.class)
public class ShadowPL2303GChip {

    public static final String SERIAL_NUMBER = "PLG0A3B4C5D";
    public static final int MODEM_STATUS_REGISTER = 0x87;

    /** The line coding last set: the rate (4 bytes, little-endian), stop bits, parity, data bits. */
    public static final byte[] lineCoding = new byte[7];
    /** The vendor registers, one byte each. */
    public static final int[] registers = new int[256];
    /** The bytes on the serial line, sent on TX and waiting on RX. */
    public static final ConcurrentLinkedQueue<Byte> wire = new ConcurrentLinkedQueue<Byte>();
    private static int controlLines;

    /**
     * Powers the chip up (9600 8N1, lines low, line empty) and plugs it into the UsbManager, with
     * or without the app's permission.
     */
    public static UsbDevice plugIn(boolean permitted) {
        synchronized (ShadowPL2303GChip.class) {
            System.arraycopy(new byte[]{(byte) 0x80, 0x25, 0, 0, 0, 0, 8}, 0, lineCoding, 0, 7);
            Arrays.fill(registers, 0);
            wire.clear();
            controlLines = 0;
        }

        UsbInterface pipe = new UsbInterface(0, 0, null, 255, 0, 0);
        pipe.setEndpoints(new Parcelable[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, 10, 1)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
        configuration.setInterfaces(new Parcelable[]{pipe});

        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x067B, 0x23A3, 0, 0, 0,
                "Prolific", "USB-Serial Controller", "4.00",
                new UsbConfiguration[]{configuration}, SERIAL_NUMBER,
                false, false, false, false, false).build(new IUsbSerialReader.Default());
        UsbManager usbManager = (UsbManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    @Implementation
    protected boolean claimInterface(UsbInterface pipe, boolean force) {
        return true;
    }

    @Implementation
    protected boolean releaseInterface(UsbInterface pipe) {
        return true;
    }

    @Implementation
    protected String getSerial() {
        return SERIAL_NUMBER;
    }

    /** An unknown request is stalled, as the chip does, and fails with -1. */
    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index,
                                  byte[] buffer, int length, int timeout) {
        synchronized (ShadowPL2303GChip.class) {
            if ((requestType == 0xA1) && (request == 0x21)) { // get line coding
                length = Math.min(length, 7);
                System.arraycopy(lineCoding, 0, buffer, 0, length);
                return length;
            } else if ((requestType == 0x21) && (request == 0x20) && (length == 7)) { // set line coding
                System.arraycopy(buffer, 0, lineCoding, 0, 7);
                return length;
            } else if ((requestType == 0x21) && (request == 0x23)) { // send break
                return 0;
            } else if ((requestType == 0x21) && (request == 0x22)) { // set control line state
                controlLines = value & 0x03;
                return 0;
            } else if ((requestType == 0x40) && (request == 0x80)) { // vendor write
                registers[value & 0xFF] = index & 0xFF;
                return 0;
            } else if ((requestType == 0xC0) && (request == 0x81) && (length >= 1)) { // vendor read
                buffer[0] = (byte) ((value == MODEM_STATUS_REGISTER) ? modemStatus() : registers[value & 0xFF]);
                return 1;
            }
            return -1;
        }
    }

    /**
     * What the plug gives back, active low: bit 0 RI (open, so set), bit 1 DCD and bit 2 DSR
     * (from DTR), bit 3 CTS (from RTS).
     */
    private static int modemStatus() {
        boolean dtr = (controlLines & 0x01) != 0;
        boolean rts = (controlLines & 0x02) != 0;
        return 0x01 | (dtr ? 0 : 0x06) | (rts ? 0 : 0x08);
    }

    /** Bytes sent out come back in order; a read with nothing waiting gives 0. */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            for (int i = 0; i < length; i++) {
                wire.add(buffer[i]);
            }
            return length;
        }

        int count = 0;
        Byte b;
        while ((count < length) && ((b = wire.poll()) != null)) {
            buffer[count++] = b;
        }
        return count;
    }
}
