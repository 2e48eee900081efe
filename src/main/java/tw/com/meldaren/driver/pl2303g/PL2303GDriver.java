/*
 * Drives a USB-to-serial bridge through the Android USB host API. enumerate matches attached
 * devices against a list of vendor:product keys and gets permission. A connection is then opened
 * on a separate thread through connectRunnable and connectDevice. The Init* methods prime a
 * control register and, in queue mode, build a ReadThread; the baud-rate and port-setting variants
 * also program line coding and flow control through setup before that thread starts. Received
 * bytes come either from the ReadThread, which feeds readData output into a bounded queue guarded
 * by ReadQueueLock for read to drain, or from read calling readData directly. end stops the
 * thread, closes the connection and unregisters the receiver that handles permission and detach
 * broadcasts.
 */
package tw.com.meldaren.driver.pl2303g;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class PL2303GDriver {

    private static String VERSION_STRING = "1.0.0.2";

    /**
     * bmRequestType 0x21 is the USB value for a host-to-device class request addressed to an
     * interface. 0xA1 below is the device-to-host counterpart, and 0x40 and 0xC0 are vendor
     * requests to the device in each direction.
     */
    private static final int REQ_TYPE_CLASS_OUT = 0x21;
    private static final int REQ_SET_CONTROL_LINE_STATE = 0x22;
    private static final int REQ_TYPE_CLASS_IN = 0x00A1;
    /**
     * The CDC request codes GET_LINE_CODING (0x21), SET_LINE_CODING (0x20), SET_CONTROL_LINE_STATE
     * (0x22) and SEND_BREAK (0x23) go in the bRequest field. That REQ_GET_LINE_CODING equals
     * REQ_TYPE_CLASS_OUT is only a numeric match of two different fields.
     */
    private static final int REQ_GET_LINE_CODING = 0x21;
    private static final int REQ_TYPE_VENDOR_OUT = 0x0040;
    private static final int REQ_TYPE_VENDOR_IN = 0x00C0;

    /**
     * Vendor bRequest codes: 128 writes a register and 129 reads one byte back. 130 and 131 are
     * used by the auxiliary read and write helpers at the end of the class.
     */
    private static final int REQ_VENDOR_WRITE = 128;
    private static final int REQ_VENDOR_READ = 129;
    private static final int REQ_VENDOR_130 = 130;
    private static final int REQ_VENDOR_131 = 131;

    private static final int REQ_SET_LINE_CODING = 0x20;

    private static final int REQ_SEND_BREAK = 0x23;

    /**
     * Alternative chipType value assigned by detectChipVersion and detectChipVariant.
     * PL2303Device_IsSupportChip reports true only for chipType 10, not for this value.
     */
    private static final int MODE_TWO = 2;

    // modem status bits
    public static final int PL2303G_DCD_ON = 0x0001;
    /**
     * Bit positions in the status word built by PL2303G_GetCommModemStatus. Each bit is set when
     * the matching raw register bit reads as 0.
     */
    public static final int PL2303G_DSR_ON = 0x0002;
    public static final int PL2303G_CTS_ON = 0x0080;
    public static final int PL2303G_RI_ON = 0x0008;

    // limits
    public static final int WRITEBUF_SIZE = 4096;
	/**
	 * Both sizes are 4096 bytes. write sends at most this many per bulk transfer, readData
	 * requests a whole readBuffer at once, and receiveQueue holds at most this many pending bytes.
	 */
	public static final int READBUF_SIZE = 4096;
    public static final int PL_MAX_INTERFACE_NUM = 4;

    /**
     * deviceIdCount mirrors deviceIdList.size(). addDeviceId keeps it updated, and the
     * key-matching loops bound their index by it.
     */
    private int deviceIdCount;
    /**
     * chipType is set to 10 by initChip, initChipType and setup, and to 4, 6 or MODE_TWO by the
     * detection helpers. setup refuses rates above 1228800 only when it is 0.
     */
    private int chipType;

    /**
     * Action string of the permission PendingIntent. The receiver tests the system attach and
     * detach actions before comparing against this one.
     */
    private String permissionAction;

    private UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbInterface usbInterface;
    private UsbEndpoint readEndpoint;
    private UsbEndpoint writeEndpoint;
    private UsbEndpoint interruptEndpoint;
    private UsbDeviceConnection usbConnection;

    /**
     * Static handoff slot: enumerate and the permission receiver store the device here just before
     * starting connectRunnable, which reads it on its own thread. Because it is static, every
     * driver instance shares it.
     */
    public static UsbDevice sDevice = null;

    private ReadThread readThread;

    // read buffering
    private final int packetSize = 64;
    /**
     * readBuffer holds the latest bulk-in transfer. readOffset points at the next undelivered byte
     * and bufferedCount counts the bytes still waiting, so a caller asking for fewer bytes than
     * one transfer returned gets the rest on a later call.
     */
    byte[] readBuffer = new byte[READBUF_SIZE];
    private int readOffset;
    private int bufferedCount;

    // data queue
    public static Object ReadQueueLock = new Object();
    /**
     * Fair, bounded queue of received bytes stored as sign-extended Integers. ReadThread fills it
     * and read drains it, and both hold ReadQueueLock while they do, so read sees a size that
     * stays consistent while it polls.
     */
    private ArrayBlockingQueue<Integer> receiveQueue = new ArrayBlockingQueue<Integer>(READBUF_SIZE, true);

    /**
     * setup maps each constant to the BAUD value with the same digits, and setReadThreadPollDelay
     * maps it to a polling pause. B0 sends a rate of 0.
     */
    public enum BaudRate {
        B0, B75, B150, B300, B600, B1200, B1800, B2400, B4800, B9600, B14400, B19200, B38400, B57600,
        B115200, B230400, B460800, B614400, B921600, B1228800, B2457600, B3000000, B6000000, B12000000
    }

    public enum DataBits {
	    D5, D6, D7, D8
    }

    public enum StopBits {
	    S1, S2
    }

    public enum Parity {
	    NONE, ODD, EVEN
    }

    public enum FlowControl {
	    OFF, RTSCTS, RFRCTS, DTRDSR, RTSCTSDTRDSR, XONXOFF
    }

    /**
     * Numeric bit rates that setup writes little-endian into the first four line-coding bytes.
     */
    public static final int BAUD0 = 0;
    public static final int BAUD75 = 75;
    public static final int BAUD150 = 150;
    public static final int BAUD300 = 300;
    public static final int BAUD600 = 600;
	public static final int BAUD1200 = 1200;
	public static final int BAUD1800 = 1800;
	public static final int BAUD2400 = 2400;
	public static final int BAUD4800 = 4800;
	public static final int BAUD9600 = 9600;
	public static final int BAUD14400 = 14400;
    public static final int BAUD19200 = 19200;
    public static final int BAUD38400 = 38400;
    public static final int BAUD57600 = 57600;
    public static final int BAUD115200 = 115200;
    public static final int BAUD230400 = 230400;
    public static final int BAUD460800 = 460800;
    public static final int BAUD614400 = 614400;
    public static final int BAUD921600 = 921600;
    public static final int BAUD1228800 = 1228800;
    public static final int BAUD2457600 = 2457600;
    public static final int BAUD3000000 = 3000000;
    public static final int BAUD6000000 = 6000000;
    public static final int BAUD12000000 = 12000000;

    /**
     * Vendor register that initChip primes with 0xFE and that setup reads and rewrites to select
     * flow control.
     */
    private final int REG_FLOW_CONTROL = 8;
    
    private final boolean simpleDataMode = false;
    /**
     * ASCII DC1 (17) and DC3 (19). Under XONXOFF flow control, ReadThread consumes these bytes
     * instead of queueing them and toggles xonState.
     */
    private final int XON_CHAR = 17;
    private final int XOFF_CHAR = 19;
    private int rxPatternPosition;
    private int rxByteCount;
    private boolean rxDataReceived;

    /**
     * Broadcast action and extra key used to announce that the device is gone. The extra carries
     * the string "255" built from PLDETACHED_VALUE.
     */
    public final String PLUART_MESSAGE = "tw.PL2303USBMessage";
    public final String PLUART_DETACHED = "USB.Detached";
    public final int PLDETACHED_VALUE = 0xFF;

    /**
     * isGpioChip makes detectChipGeneration skip probing, and end clears it. gpioSpecialMode is
     * set by initSpecialMode and makes setup rewrite vendor registers 0 and 1 each time it runs.
     */
    private boolean isGpioChip;
    private boolean gpioSpecialMode;
    private boolean specialRom;
    private boolean legacyChip;

    private ArrayList<String> deviceIdList = new ArrayList<String>();
    /**
     * hasPermission becomes true once connectRunnable has run, whether or not connectDevice
     * succeeded. initChip requires it together with an open usbDevice. receiverRegistered lets end
     * unregister the receiver only once.
     */
    private boolean hasPermission;
    private boolean receiverRegistered;

    /**
     * xonState starts true. While flow control is XONXOFF and the peer has sent XOFF, write and
     * setup return 0 without sending anything.
     */
    private boolean xonState;
    private FlowControl flowControl;

    /**
     * Records whether readThread was alive after the last start or stop, so that startReadThread
     * does not start the same Thread object twice.
     */
    private boolean readThreadRunning;
    private boolean useQueue;
    Context context;

    /**
     * Timeouts in milliseconds passed to bulk and control transfers. PL2303Device_SetCommTimeouts
     * changes the read and write values but not controlTimeout.
     */
    private int readTimeout;
    private int writeTimeout;

    private int controlTimeout;
    /**
     * Bit 0 is DTR and bit 1 is RTS. setDTR and setRTS each change their own bit and send the
     * whole value, so each call keeps the other line's state.
     */
    private int controlLineState = 0;
    /**
     * Shadow copies of the GPIO enable and value registers. Each GPIO call changes one bit here
     * and writes the full byte to the chip.
     */
    private int gpioEnableBits = 0;
    private int gpioValueBits = 0;

    /**
     * Constructor
     */
    public PL2303GDriver(UsbManager manager, Context mContext, String sAppName) {
        // Queue mode is the default: received data flows through ReadThread and receiveQueue.
        init(manager, mContext, sAppName, true);
    }

    /**
     * With bWithQueue false, no ReadThread is created and read performs bulk transfers directly on
     * the caller's thread.
     */
    public PL2303GDriver(UsbManager manager, Context mContext, String sAppName,
                         boolean bWithQueue) {
        init(manager, mContext, sAppName, bWithQueue);
    }

    /**
     * The ten keys are uppercase "VVVV:PPPP" hex pairs in the same format that enumerate and the
     * permission receiver build with String.format, so matching is an exact string comparison.
     */
    private void init(UsbManager manager, Context context, String permissionAction,
                      boolean useQueue) {

        this.usbManager = manager;
        this.usbDevice = null;
        this.readEndpoint = null;
        this.writeEndpoint = null;
        this.interruptEndpoint = null;
        this.readOffset = 0;
        this.bufferedCount = 0;
        this.hasPermission = false;
        this.readThreadRunning = false;
        this.isGpioChip = false;

        this.context = context;
        this.useQueue = useQueue;
        this.permissionAction = permissionAction;
        this.xonState = true;
        this.flowControl = FlowControl.OFF;

        addDeviceId("067B:23A3");
        addDeviceId("067B:23B3");
        addDeviceId("067B:23C3");
        addDeviceId("067B:23D3");
        addDeviceId("067B:23E3");
        addDeviceId("067B:23F3");
        addDeviceId("067B:2320");
        addDeviceId("067B:2321");
        addDeviceId("067B:2322");
        addDeviceId("067B:2323");

        deviceIdCount = deviceIdList.size();

        // All three timeouts start at 100 ms.
        readTimeout = 100;
        writeTimeout = 100;
        controlTimeout = 100;

    }

    /**
     * Releases any current interface and connection first, so a call with null, as end makes, only
     * closes the device. On success, usbDevice, usbConnection, usbInterface and the endpoint
     * fields are left set, and isConnected checks these.
     */
    private void connectDevice(UsbDevice usbDevice) {

        boolean accessing = true;

        if (this.usbConnection != null) {
            if (this.usbInterface != null) {
                this.usbConnection.releaseInterface(this.usbInterface);
                this.usbInterface = null;
            }
            this.usbConnection.close();
            this.usbDevice = null;
            this.usbConnection = null;
        }

        if (usbDevice != null) {
            int interfaceCount = usbDevice.getInterfaceCount();
            UsbDeviceConnection usbConnection = this.usbManager.openDevice(usbDevice);

            // Single-interface layout: the interface must be vendor-specific (class 255) with
            // exactly three endpoints before it is claimed with force, which detaches any kernel
            // driver bound to it.
            if (1 == interfaceCount) {
                interfaceCount--;
                UsbInterface pipe = usbDevice.getInterface(interfaceCount);

                if ((255 == pipe.getInterfaceClass())
                        && (3 == pipe.getEndpointCount())) {
                    if ((pipe != null) && (usbConnection != null)) {
                        boolean openSuccess = usbConnection.claimInterface(pipe, true);
                        if (!openSuccess) {
                            usbConnection.close();
                        } else {
                            this.usbDevice = usbDevice;
                            this.usbConnection = usbConnection;
                            this.usbInterface = pipe;

                            if (true == findEndpoints(this.usbInterface)) {
                                return;
                            }
                        }
                    }
                } else {
                    // A wrong class or endpoint count leads to the detached broadcast below. A
                    // failed claim instead closes the connection but leaves accessing true, so no
                    // broadcast is sent.
                    accessing = false;
                }

            } else {
                // Two-interface layout: interfaces 0 and 1 are claimed in turn and their endpoint
                // counts summed. For example, one interrupt endpoint on interface 0 and two bulk
                // endpoints on interface 1 reach the total of 3 on the second pass, with endpoints
                // gathered from both and usbInterface then referring to interface 1.
                int totalEnum = 0;

                for (int i = 0; (i < 2) && (usbConnection != null); i++) {
                    UsbInterface pipe = usbDevice.getInterface(i);
                    boolean openSuccess = usbConnection.claimInterface(pipe, true);
                    if (!openSuccess) {
                        usbConnection.close();
                    } else {
                        totalEnum += pipe.getEndpointCount();
                        findEndpoints(pipe);
                        if (3 == totalEnum) {
                            accessing = true;
                            this.usbDevice = usbDevice;
                            this.usbConnection = usbConnection;
                            this.usbInterface = pipe;

                            // Device class 0xEF, subclass 2, protocol 1 marks an
                            // interface-association device. legacyChip makes writeControlRegister
                            // and readControlRegister skip their transfers.
                            if ((usbDevice.getDeviceClass() == 0xEF)
                                    && (usbDevice.getDeviceSubclass() == 0x02)
                                    && (usbDevice.getDeviceProtocol() == 0x01)) {
                                this.legacyChip = true;
                            }

                            return;
                        }
                    }
                }
                accessing = false;
            }

            // Reached when no layout matched. The device is closed, the app learns through the
            // PLUART_MESSAGE broadcast that it is gone, and end releases the rest.
            if (false == accessing) { /* cannot open pipes, so close device */
                if (usbConnection != null) {
                    usbConnection.close();
                }
                Intent intent = new Intent(PLUART_MESSAGE);
                intent.putExtra(PLUART_DETACHED, String.valueOf(PLDETACHED_VALUE));
                this.context.sendBroadcast(intent);
                this.end();
            }
        }
    }

    /**
     * Registered by enumerate for the permission action and for USB detach. onReceive runs on the
     * main thread, so the connection work is handed to a new thread through connectRunnable.
     */
    private BroadcastReceiver usbDetachReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Both the detach broadcast and the permission broadcast carry the device under
            // EXTRA_DEVICE.
            UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                // attach events are not handled here
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                String usbPath = usbDevice.getDeviceName();

                if ((null != PL2303GDriver.this.usbDevice) && (PL2303GDriver.this.usbDevice.equals(usbPath))) {
                    Intent msgIntent = new Intent(PLUART_MESSAGE);
                    msgIntent.putExtra(PLUART_DETACHED, String.valueOf(PLDETACHED_VALUE));
                    PL2303GDriver.this.context.sendBroadcast(msgIntent);
                    PL2303GDriver.this.end();
                }
            } else if (action.equals(permissionAction)) {
                // A permission reply is acted on only when it grants permission and only for a
                // device whose vendor:product key is in deviceIdList. The device is then passed to
                // connectRunnable through sDevice, the same way enumerate handles a device that
                // already has permission.
                synchronized (this) {
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        String devKey;
                        if (usbDevice != null) {
                            devKey = String.format("%04X:%04X", usbDevice.getVendorId(),
                                    usbDevice.getProductId());
                            for (int i = 0; i < deviceIdCount; i++) {
                                if (devKey.equals(deviceIdList.get(i))) {
                                    sDevice = usbDevice;
                                    new Thread(connectRunnable).start();
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    /**
     * Runs on a thread of its own, started by enumerate or by the receiver. Because of this,
     * enumerate returning true does not mean the device is open yet: initChip keeps returning
     * false until this runnable has set usbDevice and hasPermission.
     */
    private Runnable connectRunnable = new Runnable() {
        @Override
        public void run() {
            UsbDevice usbDevice = sDevice;
            if (!isConnected()) {
                connectDevice(usbDevice);
                // hasPermission is set even when connectDevice fails; in that case usbDevice is
                // still null, so initChip still fails.
                hasPermission = true;
            }
        }
    };

    /**
     * On API 21 and later this returns true. On older releases it lists the path with the toolbox
     * ls shell command and returns true only when the concatenated output lines equal the path
     * exactly, so any extra output or an IOException gives false.
     */
    boolean checkDevicePath(String usbPath) {
        boolean isExisted = true;
        String s, list = "";
        Process p;

        if (Build.VERSION.SDK_INT < 21) {
            boolean listed = false;
            try {
                s = "toolbox ls " + usbPath;
                p = Runtime.getRuntime().exec(s);
                BufferedReader reader = new BufferedReader(new InputStreamReader(p.getInputStream()));

                while (true) {
                    s = reader.readLine();
                    if (s != null) {
                        list = list + s;
                    } else {
                        break;
                    }
                }

                if (usbPath.compareTo(list) == 0) {
                    listed = true;
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            isExisted = listed;
        }

        return isExisted;
    }

    /**
     * Appends without checking for duplicates, so a repeated key is simply matched twice.
     */
    private boolean addDeviceId(String deviceId) {
        this.deviceIdList.add(deviceId);
        this.deviceIdCount = this.deviceIdList.size();
        return true;
    }

    /**
     * Returns true only when a listed device already has permission. For listed devices without
     * permission it asks the user and keeps scanning, and the answer arrives later through
     * usbDetachReceiver. In both cases connectRunnable opens the device asynchronously.
     */
    public boolean enumerate() {
        HashMap<String, UsbDevice> deviceList;
        Iterator<UsbDevice> deviceIterator;
        String devKey;
        PendingIntent mPermissionIntent;

        boolean bEnumerate = false;

        // The manager passed to the constructor is replaced here by a fresh lookup from the
        // context.
        this.usbManager = (UsbManager) (this.context.getSystemService(Context.USB_SERVICE));
        deviceList = usbManager.getDeviceList();
        deviceIterator = deviceList.values().iterator();
        // Request code 0 and flags 0. The PendingIntent broadcasts permissionAction, which the
        // receiver registered below listens for.
        mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(permissionAction), 0);

        while (deviceIterator.hasNext()) {
            UsbDevice usbDevice = deviceIterator.next();

            for (int i = 0; i < deviceIdCount; i++) {
                // Key example: vendor 0x067B and product 0x23A3 format to "067B:23A3".
                devKey = String.format("%04X:%04X", usbDevice.getVendorId(), usbDevice.getProductId());
                if (devKey.equals(deviceIdList.get(i))) {
                    if (checkDevicePath(usbDevice.getDeviceName())) {
                        IntentFilter filter = new IntentFilter(permissionAction);
                        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
                        // The receiver is registered before permission is requested, so the grant
                        // broadcast has a listener when it arrives.
                        this.context.registerReceiver(usbDetachReceiver, filter);
                        this.receiverRegistered = true;

                        if (usbManager.hasPermission(usbDevice)) {
                            // startConnectThread returns at once, so isGpioChip may be set after
                            // the connect thread has already begun.
                            startConnectThread(usbDevice);

                            if (devKey.equals("067B:2551")
                                    || devKey.equals("067B:2503")
                                    || devKey.equals("067B:A100")) {
                                isGpioChip = true;
                            }
                            return true;
                        } else {
                            usbManager.requestPermission(usbDevice, mPermissionIntent);
                        }
                    }
                }
            }
        }

        // bEnumerate is never set, so reaching this line always yields false.
        return bEnumerate;
    }

    private void startConnectThread(UsbDevice usbDevice) {
        PL2303GDriver.sDevice = usbDevice;
        new Thread(connectRunnable).start();
    }

    /**
     * Primes the chip and starts the read thread but sends no line coding, so the thread polls at
     * its default 500 ms interval.
     */
    public boolean InitByDefualtValue() {
        if (!initChip()) {
            return false;
        }

        if (useQueue) {
            startReadThread();
        }
        return true;
    }

    /**
     * Requires both permission and an open device. A new ReadThread is built on each call because
     * a Thread object can be started only once; the one already running is stopped first.
     */
    private boolean initChip() {
        // hasPermission and usbDevice are both set by connectRunnable on another thread, so
        // calling this right after enumerate can fail.
        if ((!this.hasPermission) || (null == this.usbDevice)) {
            return false;
        }

        this.chipType = 10;
        // The ReadThread is built before setup runs, so setup's setReadThreadPollDelay can tune
        // it. The Init* callers start it only after setup succeeds.
        if (writeControlRegister(REG_FLOW_CONTROL, 0xFE) >= 0) {
            if (useQueue) {
                stopReadThread();
                this.readThread = new ReadThread();
            } else {
                this.readThread = null;
            }

            return true;
        }
        return false;
    }

    /**
     * Opens with 8 data bits, 1 stop bit, no parity and no flow control. An IOException from setup
     * leaves result at 0, which counts as success.
     */
    public boolean InitByBaudRate(BaudRate baudrate) {
        int result;

        if (!initChip()) {
            return false;
        }

        try {
            result = setup(baudrate, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF);
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        }

        if (result < 0) {
            return false;
        }

        if (useQueue) {
            startReadThread();
        }
        return true;

    }

    /**
     * Same as the one-argument form, then sets the read and write timeouts. A negative
     * TimeoutConstant returns false after the line coding has already been sent, and the read
     * thread is not started.
     */
    public boolean InitByBaudRate(BaudRate baudrate, int TimeoutConstant) {
        int result;

        if (!initChip()) {
            return false;
        }

        try {
            result = setup(baudrate, DataBits.D8, StopBits.S1, Parity.NONE, FlowControl.OFF);
        } catch (IOException e) {
            e.printStackTrace();
            result = 0;
        }

        if (result < 0) {
            return false;
        } else {
            if (PL2303Device_SetCommTimeouts(TimeoutConstant) == false) {
                return false;
            }
        }

        if (useQueue) {
            startReadThread();
        }
        return true;
    }

    /**
     * result starts at 0, so an IOException from setup is treated as success, as in
     * InitByBaudRate.
     */
    public boolean InitByPortSetting(BaudRate baudrate, DataBits databits, StopBits stopbits,
                                     Parity parity, FlowControl flowControl) {
        int result = 0;

        if (true == initChip()) {
            try {
                result = setup(baudrate, databits, stopbits, parity, flowControl);
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            return false;
        }

        if (result < 0) {
            return false;
        }

        if(useQueue) {
        	startReadThread();
        }
        return true;
    }

    /**
     * Later calls do nothing once usbDevice is null and the receiver is unregistered.
     * connectDevice and the detach receiver also call this method.
     */
    public void end() {

        if (this.usbDevice != null) {
            if (useQueue) {
                stopReadThread();
            }
            this.isGpioChip = false;
            this.connectDevice(null);
        }
        if (this.receiverRegistered) {
            this.receiverRegistered = false;
            context.unregisterReceiver(this.usbDetachReceiver);
        }
    }

    /**
     * The device counts as connected only when both bulk endpoints were found; the interrupt
     * endpoint is not required.
     */
    public boolean isConnected() {
        return ((this.usbDevice != null) && (this.readEndpoint != null) && (this.writeEndpoint != null));
    }

    /**
     * Scans every endpoint: bulk IN becomes readEndpoint, bulk OUT becomes writeEndpoint and
     * interrupt IN becomes interruptEndpoint. A later endpoint of the same kind overwrites an
     * earlier one. Returns false only for a null interface, whatever endpoints were found.
     */
    private boolean findEndpoints(UsbInterface pipe) {
        int i;

        if (null != pipe) {

            for (i = 0; i < pipe.getEndpointCount(); i++) {
                if (pipe.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (pipe.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        this.readEndpoint = pipe.getEndpoint(i);
                    } else {
                        this.writeEndpoint = pipe.getEndpoint(i);
                    }
                } else if (pipe.getEndpoint(i).getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                    if (pipe.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_IN) {
                        this.interruptEndpoint = pipe.getEndpoint(i);
                    }
                }
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * The readThreadRunning check keeps start from being called twice on one Thread, which would
     * throw IllegalThreadStateException. Each start needs a fresh ReadThread built by initChip.
     */
    private void startReadThread() {
        if ((false == this.readThreadRunning)) {
            this.readThread.start();
            this.readThread.setPriority(Thread.MAX_PRIORITY);
            this.readThreadRunning = this.readThread.isAlive();
        }
    }

    /**
     * stopThread waits until the thread has ended, so readThreadRunning normally becomes false.
     * The reference is dropped, so initChip must build a new thread.
     */
    private void stopReadThread() {
        if (this.readThreadRunning && this.readThread != null) {
            this.readThread.stopThread();
            this.readThreadRunning = this.readThread.isAlive();
            this.readThread = null;
        }
    }

    /**
     * Slower rates get longer pauses between bulk reads: B9600 gives 25 ms and B921600 gives 5 ms.
     * B12000000 has no case and reaches default, which returns without touching the interval,
     * leaving its previous value (500 ms on a new thread).
     */
    private void setReadThreadPollDelay(BaudRate baudrate) {
        int[] delays = new int[]{3, 5, 10, 25, 100, 200};
        int delay = delays[3];
        switch (baudrate) {
		    case B0:
                delay = 10000;
                break;
            case B75:
            case B150:        /* fall through */
                delay = delays[5];
                break;
            case B300:
            case B600:        /* fall through */
                delay = delays[4];
                break;
            case B1200:
            case B1800:        /* fall through */
            case B2400:
            case B4800:        /* fall through */
            case B9600:
                delay = delays[3];
                break;
            case B14400:
            case B19200:
            case B38400:    /* fall through */
			case B57600:	/* fall through */
                delay = delays[2];
                break;
            case B115200:
			case B230400:	/* fall through */
			case B460800:	/* fall through */
			case B614400:	/* fall through */
            case B921600:    /* fall through */
                delay = delays[1];
                break;
            case B1228800:
            case B2457600:    /* fall through */
            case B3000000:
            case B6000000:    /* fall through */
                delay = delays[0];
                break;
            default:
                return;
        }

        if (null != this.readThread) {
            this.readThread.setPollInterval(delay);
        }
    }

    /**
     * Copies at most min(buffer.length, 4096) bytes. In queue mode it never waits and returns 0
     * when nothing has arrived. Otherwise it performs a bulk read on the calling thread and
     * returns 0 for errors as well as for no data.
     */
    public int read(byte[] buffer) {
        int cnt = buffer.length;
        int cnt2 = 0;
        int rcvCnt = 0;

        if (cnt == 0) {
            return 0;
        }

        if (cnt > READBUF_SIZE) {
            cnt = READBUF_SIZE;
        }

        if (useQueue) {
            synchronized (ReadQueueLock) {
                cnt2 = receiveQueue.size();

                if (cnt2 > 0) {
                    cnt = (cnt < cnt2) ? cnt : cnt2;

                    for (int i = 0; i < cnt; i++) {
                        Integer iByte = receiveQueue.poll();
                        if (null != iByte) {
                            // Queue entries are sign-extended bytes. Masking with 0xFF and casting
                            // back restores the original octet, so an entry of -56 becomes 0xC8.
                            buffer[i] = (byte) (0xFF & iByte);
                        } else {
                            break;
                        }
                    }
                    rcvCnt = cnt;
                } else {
                    rcvCnt = 0;
                }
            }

        } else {
            cnt2 = readData(buffer, cnt);

            if (cnt2 > 0) {
                cnt = (cnt < cnt2) ? cnt : cnt2;
                rcvCnt = cnt;
            } else {
                rcvCnt = 0;
            }
        }

        return rcvCnt;
    }

    /**
     * Serves bytes left over from the previous bulk transfer first. Only when they cannot cover
     * the request does it issue a new bulk-in transfer of a full readBuffer, keeping the excess
     * for the next call. Returns the number of bytes placed in buffer, or a negative transfer
     * result when nothing was copied.
     */
    private int readData(byte[] buffer, int length) {
        if (buffer.length == 0 || length == 0) {
            return 0;
        }

        // Without a connection, the read thread, if any, is told to stop and -1 is returned.
        if (this.usbConnection == null) {
            if (this.readThread != null) {
                this.readThread.stopThread();
            }
            return -1;
        }

        // Fast path: with 100 bytes buffered and 30 requested, 30 bytes are copied from readOffset
        // and 70 remain for later.
        if (this.bufferedCount > 0 && length <= this.bufferedCount) {

            if (simpleDataMode) {
                for (int i = 0; i < length; i++) {
                    buffer[i] = this.readBuffer[this.readOffset++];
                    rxPatternPosition++;
                    while ((rxPatternPosition - 1) % 10 != (buffer[i] - 48)) {
                        rxPatternPosition++;
                    }
                }

                rxByteCount = rxByteCount + length;
                rxDataReceived = true;
            } else {
                System.arraycopy(this.readBuffer, this.readOffset, buffer, 0, length);
                this.readOffset += length;
            }

            this.bufferedCount -= length;
            return length;

        } else {
            // dataLength counts the bytes already copied into buffer and is also the position
            // where fresh data starts.
            int dataLength = this.bufferedCount;

            // hand out what is still buffered first
            if (this.bufferedCount > 0) {
                // Example: with 10 bytes buffered and 30 requested, those 10 are copied and 20 are
                // still wanted from the new transfer.
                length -= this.bufferedCount;
                System.arraycopy(this.readBuffer, this.readOffset, buffer, 0, dataLength);
                this.bufferedCount = 0;
            }

            // The transfer overwrites readBuffer from index 0, which is why every buffered byte is
            // copied out before it.
            int rcvCnt = this.usbConnection.bulkTransfer(this.readEndpoint, this.readBuffer,
                                                         this.readBuffer.length, this.readTimeout);

            // A failed transfer after buffered bytes were handed out still reports those bytes. A
            // transfer that returns 0 yields whatever was buffered, possibly 0.
            if (rcvCnt < 0) {
                return (dataLength > 0) ? dataLength : rcvCnt;
            } else if (rcvCnt == 0) {
                return dataLength;
            }

            {
                // pack the received 64-byte packets at the start of the buffer
                int packet_count = rcvCnt / packetSize + (((rcvCnt % packetSize) > 0) ? 1 : 0);
                // packet_count rounds up: 100 received bytes make 2 packets, so 128 positions are
                // visited. The destination index buffer_count always equals i * packetSize + j, so
                // every byte stays where bulkTransfer put it.
                int buffer_count = 0;

                this.bufferedCount = rcvCnt;
                buffer_count = 0;

                for (int i = 0; i < packet_count; i++) {
                    for (int j = 0; j < packetSize; j++) {
                        this.readBuffer[buffer_count++] = readBuffer[i * packetSize + j];
                    }
                }
            }

            // Continuing the example: from a 64-byte transfer, 20 bytes fill buffer positions 10
            // to 29, bufferedCount drops to 44 with readOffset at 20, and 30 is returned.
            for (this.readOffset = 0; (this.bufferedCount > 0) && (length > 0); length--,
                    dataLength++) {
                buffer[dataLength] = readBuffer[this.readOffset++];

                if (simpleDataMode) {
                    rxPatternPosition++;
                    while ((rxPatternPosition - 1) % 10 != (buffer[dataLength] - 48)) {
                        rxPatternPosition++;
                    }
                }
                this.bufferedCount--;
            }

            if (simpleDataMode) {
                if (dataLength > 0) {
                    rxByteCount = rxByteCount + dataLength;
                    rxDataReceived = true;
                }

                if (rxDataReceived == true) {
                    rxDataReceived = false;
                }
            }

            return dataLength;
        }
    }

    public int write(byte[] buffer) {
        return write(buffer, buffer.length);
    }

    /**
     * Returns the number of bytes accepted. It returns -1 when there is no connection or on any
     * transfer error, in which case bytes already sent in this call are not reported. It returns 0
     * while XOFF is in force under XONXOFF flow control.
     */
    public int write(byte[] buffer, int length) {
        if (this.usbConnection == null) {
            return -1;
        }

        if ((FlowControl.XONXOFF == this.flowControl) && (false == this.xonState)) {
            return 0;
        }

        // Each chunk is copied into this scratch array because the bulkTransfer overload used
        // sends from offset 0. For example, 10000 bytes go out as 4096, 4096 and 1808.
        byte[] dataBuffer = new byte[WRITEBUF_SIZE];
        int writeBytes = 0;
        int currentPosition = 0;
        int remainBytes = 0;

        while (currentPosition < length) {
            // if fewer than 4096 bytes remain
            if ((currentPosition + WRITEBUF_SIZE) > length) {
                remainBytes = length - currentPosition;
            } else { // if at least 4096 bytes remain
                remainBytes = WRITEBUF_SIZE;
            }

            System.arraycopy(buffer, currentPosition, dataBuffer, 0, remainBytes);

            int txStat = this.usbConnection.bulkTransfer(this.writeEndpoint, dataBuffer, remainBytes,
                                                         this.writeTimeout);

            if (txStat < 0) {
                return -1;
            }

            writeBytes += txStat;
            // The position advances by what the device accepted, so after a short transfer the
            // remainder goes out in the next chunk.
            currentPosition += txStat;
        }

        return writeBytes;
    }

    /**
     * Reads the current 7-byte line coding into the buffer, overwrites every field and sends it
     * back, sends a break request with duration 0, then adjusts the flow-control bits of
     * REG_FLOW_CONTROL. Returns 0 on success, a negative transfer result on USB failure, -1 with
     * no connection, -2 to -6 for unsupported arguments, and 0 without any transfer while XOFF
     * holds.
     */
    public int setup(BaudRate baudrate, DataBits databits, StopBits stopbits, Parity parity, FlowControl flowControl) throws IOException {
        byte lineCoding[];
        int result;
        int baudr;

        if (null == this.usbConnection) {
            return -1;
        }

        if ((FlowControl.XONXOFF == this.flowControl) && (false == this.xonState)) {
            return 0;
        }

        lineCoding = new byte[7];

        result = this.usbConnection
        	    .controlTransfer(REQ_TYPE_CLASS_IN, REQ_GET_LINE_CODING, 0x0000, 0x0000, lineCoding, 7, this.controlTimeout);

        if (result < 0) {
            return result;
        } else {

            /* baudrate */
            switch (baudrate) {
                case B0:
                    baudr = PL2303GDriver.BAUD0;
                    break;

                case B75:
                    baudr = PL2303GDriver.BAUD75;
                    break;

                case B150:
                    baudr = PL2303GDriver.BAUD150;
                    break;

                case B300:
                    baudr = PL2303GDriver.BAUD300;
                    break;

                case B600:
                    baudr = PL2303GDriver.BAUD600;
                    break;

                case B1200:
                    baudr = PL2303GDriver.BAUD1200;
                    break;

                case B1800:
                    baudr = PL2303GDriver.BAUD1800;
                    break;

                case B2400:
                    baudr = PL2303GDriver.BAUD2400;
                    break;

                case B4800:
                    baudr = PL2303GDriver.BAUD4800;
                    break;

                case B9600:
                    baudr = PL2303GDriver.BAUD9600;
                    break;

                case B14400:
                    baudr = PL2303GDriver.BAUD14400;
                    break;

                case B19200:
                    baudr = PL2303GDriver.BAUD19200;
                    break;

                case B38400:
                    baudr = PL2303GDriver.BAUD38400;
                    break;

                case B57600:
                    baudr = PL2303GDriver.BAUD57600;
                    break;

                case B115200:
                    baudr = PL2303GDriver.BAUD115200;
                    break;

                case B230400:
                    baudr = PL2303GDriver.BAUD230400;
                    break;

                case B460800:
                    baudr = PL2303GDriver.BAUD460800;
                    break;

                case B614400:
                    baudr = PL2303GDriver.BAUD614400;
                    break;

                case B921600:
                    baudr = PL2303GDriver.BAUD921600;
                    break;

                case B1228800:
                    baudr = PL2303GDriver.BAUD1228800;
                    break;

                case B2457600:
                    baudr = PL2303GDriver.BAUD2457600;
                    break;

                case B3000000:
                    baudr = PL2303GDriver.BAUD3000000;
                    break;

                case B6000000:
                    baudr = PL2303GDriver.BAUD6000000;
                    break;

                case B12000000:
                    baudr = PL2303GDriver.BAUD12000000;
                    break;

                default:
                    return -2;
            }

            // chipType 0 would cap the rate at 1228800. Callers that go through initChip arrive
            // with chipType 10.
            if ((baudr > PL2303GDriver.BAUD1228800) && (0 == chipType)) {
                return -2;
            }

            // Only when a ReadThread exists; in non-queue mode readThread is null.
            if (null != this.readThread) {
                this.setReadThreadPollDelay(baudrate);
            }

            // Little-endian dwDTERate as in the CDC line-coding structure: 115200 is 0x0001C200,
            // which gives the bytes 0x00, 0xC2, 0x01, 0x00.
            lineCoding[0] = (byte) (baudr & 0x00FF);
            lineCoding[1] = (byte) ((baudr >> 8) & 0x00FF);
            lineCoding[2] = (byte) ((baudr >> 16) & 0x00FF);
            lineCoding[3] = (byte) ((baudr >> 24) & 0x00FF);

            /* stop bits */
            switch (stopbits) {
                // bCharFormat uses 0 for one stop bit and 2 for two. Byte 5 then holds bParityType
                // (0 none, 1 odd, 2 even) and byte 6 holds bDataBits (5 to 8).
                case S1:
                    lineCoding[4] = 0;
                    break;

                case S2:
                    lineCoding[4] = 2;
                    break;

                default:
                    return -3;
            }

            /* Parity checking mode */
            switch (parity) {
                case NONE:
                    lineCoding[5] = 0;
                    break;

                case ODD:
                    lineCoding[5] = 1;
                    break;

                case EVEN:
                    lineCoding[5] = 2;
                    break;

                default:
                    return -4;
            }

            /* data bit number */
            switch (databits) {
                case D5:
                    lineCoding[6] = 5;
                    break;

                case D6:
                    lineCoding[6] = 6;
                    break;

                case D7:
                    lineCoding[6] = 7;
                    break;

                case D8:
                    lineCoding[6] = 8;
                    break;

                default:
                    return -5;
            }

            result = this.usbConnection
                    .controlTransfer(REQ_TYPE_CLASS_OUT, REQ_SET_LINE_CODING, 0x0000, 0x0000,
                                     lineCoding, 7, this.controlTimeout);

            if (result < 0) {
                return result;
            }

            result = this.usbConnection
                    .controlTransfer(REQ_TYPE_CLASS_OUT, REQ_SEND_BREAK, 0x0000, 0x0000, null,
                                     0, this.controlTimeout);

            if (result < 0) {
                return result;
            }

            /* set flow control */
            this.chipType = 10;
            // Read-modify-write: the current register byte comes back sign-extended in buf[1]. On
            // a legacyChip both entries are 0, so the bits are set starting from zero.
            int buf[] = readControlRegister(REG_FLOW_CONTROL);

            /* flow control */
            if (buf[0] < 0) {
                return buf[0];
            }

            switch (flowControl) {
                case OFF:
                    // Bits 0x0C of the register select the mode: OFF sets both, RTSCTS keeps only
                    // 0x08, DTRDSR keeps only 0x04 and RTSCTSDTRDSR clears both. For example, a
                    // register of 0x40 becomes 0x4C for OFF and 0x48 for RTSCTS.
                    buf[1] |= 0xC;
                    result = writeControlRegister(REG_FLOW_CONTROL, buf[1]);
                    if (result < 0) {
                        return result;
                    }

                    break;

                case RTSCTS:
                    buf[1] = buf[1] & (~0xC);
                    buf[1] |= 0x8;
                    result = writeControlRegister(REG_FLOW_CONTROL, buf[1]);
                    if (result < 0) {
                        return result;
                    }

                    break;

                // RFRCTS leaves the register untouched but is still recorded as the active mode
                // below.
                case RFRCTS:
                    break;

                case DTRDSR:
                    buf[1] = buf[1] & (~0xC);
                    buf[1] |= 0x4;
                    result = writeControlRegister(REG_FLOW_CONTROL, buf[1]);
                    if (result < 0) {
                        return result;
                    }

                    break;

                case RTSCTSDTRDSR:
                    buf[1] = buf[1] & (~0xC);
                    result = writeControlRegister(REG_FLOW_CONTROL, buf[1]);
                    if (result < 0) {
                        return result;
                    }

                    break;

                case XONXOFF:
                    // XONXOFF clears only bit 0x10 and leaves bits 0x0C as they were. The XON and
                    // XOFF characters themselves are handled in ReadThread and write.
                    buf[1] &= (~0x10);
                    result = writeControlRegister(REG_FLOW_CONTROL, buf[1]);
                    if (result < 0) {
                        return result;
                    }

                    break;

                default:
                    return -6;
            }

            // Recorded only after the register write succeeded. ReadThread, write and setup read
            // this field to decide on XON/XOFF handling.
            this.flowControl = flowControl;

            /* for specialMode setting */
            if (gpioSpecialMode == true) {
                // The same two vendor writes as initSpecialMode, repeated on every setup while
                // gpioSpecialMode is set.
                result = writeVendorRegister(0x00, 0x0031);
                if (result < 0) {
                    return result;
                }

                result = writeVendorRegister(0x01, 0x0008);
                if (result < 0) {
                    return result;
                }
            }

            result = 0;
        }
        return result;
    }

    /* ------------------------------------------------------------------- */
    /* Set DTR on or off */
    /* ------------------------------------------------------------------- */
    public int setDTR(final boolean value) {

        // Example: with controlLineState 2 (RTS on), setDTR(true) makes it 3 and sends wValue 3. A
        // second setDTR(true) leaves it at 3 and sends it again.
        int result;

        if (value) {
            if ((controlLineState & 0x0001) != 0x0001) {
                controlLineState += 0x0001;
            }
        }

        if (!value) {
            if ((controlLineState & 0x0001) == 0x0001) {
                controlLineState -= 0x0001;
            }
        }

        result = this.usbConnection.controlTransfer(REQ_TYPE_CLASS_OUT, REQ_SET_CONTROL_LINE_STATE,
                                                    controlLineState, 0x0000, null, 0, this.controlTimeout);

        if (result < 0) {
            return result;
        }

        return 0;
    }

    /* ------------------------------------------------------------------- */
    /* Set RTS on or off */
    /* ------------------------------------------------------------------- */
    public int setRTS(final boolean value) {
        // Mirror of setDTR on bit 1: from state 3, setRTS(false) leaves 1, so DTR stays on.
        int result;

        if (value) {
            if ((controlLineState & 0x0002) != 0x0002) {
                controlLineState += 0x0002;
            }
        }

        if (!value) {
            if ((controlLineState & 0x0002) == 0x0002) {
                controlLineState -= 0x0002;
            }
        }

        result = this.usbConnection.controlTransfer(REQ_TYPE_CLASS_OUT, REQ_SET_CONTROL_LINE_STATE,
                                                    controlLineState, 0x0000, null, 0, this.controlTimeout);

        if (result < 0) {
            return result;
        }

        return 0;
    }

    /* detect_chip_type */
    private int detectChipGeneration(final UsbDeviceConnection usbConnection) {

        // Probes in a fixed order: ROM check and register priming, the bcdDevice test, the version
        // probe, optional special mode, then the variant probe when the bcdDevice high byte is 5.
        // Only chip types 4 and 6 finish with three register reads and a 9600 8N1 setup; any other
        // type returns -1.
        int result;
        int[] g = new int[2];
        g[0] = 0;

        // The GPIO product keys skip all probing and are taken as type 4.
        if (true == isGpioChip) {
            this.chipType = 4;
            result = 0;
        } else {

            {

                // A special ROM skips the register priming that initChipType performs.
                if (false == isSpecialRom()) {
                    result = initChipType();
                    if (result < 0) {
                        return result;
                    }
                }

                // byte 13 of the device descriptor is the high byte of bcdDevice
                if (usbConnection.getRawDescriptors()[13] == 4) {
                    chipType = 4;
                }

                result = detectChipVersion();
                if (result < 0) {
                    return result;
                }

                if (true == specialRom) {
                    result = initSpecialMode();
                    if (result < 0) {
                        return result;
                    }
                }

                if (usbConnection.getRawDescriptors()[13] == 5) {
                    result = detectChipVariant();
                    if (result < 0) {
                        return result;
                    }
                }

            }
        }

        // Reads registers 128 to 130 in turn and keeps only the last status; any failed read
        // returns at once.
        if ((4 == this.chipType || 6 == this.chipType)) {
            for (int i = 128; i <= 130; i++) {
                g = readRegister129(i);
                if (g[0] < 0) {
                    return g[0];
                }
            }

            try {
                result = setup(PL2303GDriver.BaudRate.B9600, PL2303GDriver.DataBits.D8, PL2303GDriver.StopBits.S1, PL2303GDriver.Parity.NONE, PL2303GDriver.FlowControl.OFF);
            } catch (IOException e) {
                e.printStackTrace();
            }

            if (g[0] < 0) {
                return result;
            }

            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Example: register 148 reading 0x9C gives 0x9C & 0x94 = 0x94 and type 6, while 0x90 gives
     * 0x90 and MODE_TWO. readRegister129 sign-extends 0x9C to a negative int, but the masked
     * result is the same.
     */
    private int detectChipVariant() {
        int result = 0;
        int[] g = new int[2];
        g[0] = 0;

        /* check */
        g = readRegister129(148);
        if (g[0] < 0) {
            result = g[0];
        } else {
            if ((g[1] & (0x94)) == 0x94) {
                this.chipType = 6;
            } else {
                this.chipType = MODE_TWO;
            }
        }
        return result;
    }

    /**
     * Reads vendor index 129, writes 0xFF to index 1 and reads 129 again. If the low nibble is all
     * ones the type is 4, refined by indirect reads of 250 and 251; otherwise it is MODE_TWO.
     * Finally the value first read from 129 is written back to index 1.
     */
    private int detectChipVersion() {
        int result;
        int[] g = new int[2];
        g[0] = 0;
        int originalValue = 0;
        int[] regValue = new int[2];
        regValue[0] = 0;

        /* check */
        g = readRegister129(129);
        if (g[0] < 0) {
            result = g[0];
        } else {

            /* keep the current value, then write 0xFF to register 1 */
            originalValue = g[1];
            g[0] = writeVendorRegister(1, 0xFF);
            if (g[0] < 0) {
                result = g[0];
            } else {

                /* get chip version */
                g = readRegister129(129);
                if (g[0] < 0) {
                    result = g[0];
                } else {
                    // For example, a second read of 0x3F has low nibble 0xF and selects type 4,
                    // while 0x37 has 7 and gives MODE_TWO.
                    if ((g[1] & 0x0F) == 0x0F) {
                        this.chipType = 4;
                        // An error reading 250 or 251 returns at once, before index 1 is written
                        // back with originalValue.
                        regValue = readRegisterPair(250);
                        if (regValue[0] < 0) {
                            return regValue[0];
                        }

                        g[0] = regValue[1];

                        regValue = readRegisterPair(251);
                        if (regValue[0] < 0) {
                            return regValue[0];
                        }

                        g[1] = regValue[1];

                        // The pairs (1,4), (2,4) and (3,4) keep type 4, (1,3) switches to
                        // MODE_TWO, and any other pair also stays at 4.
                        if (((1 == g[0]) && (4 == g[1])) || ((2 == g[0]) && (4 == g[1])) || ((3 == g[0]) && (4 == g[1]))) //values of 0x00FA & 0x00FB are (01,04), (02,04) or (03,04)
                        {
                            // chip type stays as it is
                        } else if ((1 == g[0]) && (3 == g[1])) //values of 0x00FA & 0x00FB are (01,03)
                        {
                            this.chipType = MODE_TWO;
                        }
                    } else {
                        this.chipType = PL2303GDriver.MODE_TWO;
                    }
                    g[0] = writeVendorRegister(1, originalValue);
                    if (g[0] < 0) {
                        result = g[0];
                    } else {
                        result = 0;
                    }
                }

            }
        }
        return result;

    }

    /**
     * Converts the low byte to two lowercase hex digits and masks off higher bits, so 0xAB and
     * 0x1AB both give "ab".
     */
    private String toHexByte(int b) {
        int tempbuf[] = new int[2];

        tempbuf[0] = (Character.forDigit((b >> 4) & 0x0F, 16));
        tempbuf[1] = (Character.forDigit(b & 0x0F, 16));

        return new String(tempbuf, 0, 2);
    }

    /**
     * Digests the whole byt array and returns 128 uppercase hex characters, two per byte of the
     * 64-byte digest.
     */
    private static String sha512Hex(byte[] byt, int length) {
        StringBuffer sb = null;

        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");

            md.reset();
            byte[] b = md.digest(byt);
            sb = new StringBuffer();
            for (byte single : b) {
                sb.append(String.format("%02X", single));
            }

        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }

        return sb.toString();
    }

    /**
     * Reads value 9 through readRegisterPair. If bit 0x08 is set, it writes 0x31 to index 0 and
     * 0x08 to index 1 and sets gpioSpecialMode so that setup repeats those writes. Otherwise it
     * returns the non-negative status of the last read.
     */
    private int initSpecialMode() {
        int[] g = new int[2];

        g = readRegisterPair(0x9);
        if (g[0] < 0) {
            return g[0];
        }

        if ((g[1] & 8) == 8)
        {
            g[0] = writeVendorRegister(0x0, 0x0031);
            if (g[0] < 0) {
                return g[0];
            }

            g[0] = writeVendorRegister(1, 0x08);
            if (g[0] < 0) {
                return g[0];
            }

            this.gpioSpecialMode = true;
        }

        return g[0];
    }

    /**
     * Writes 0xFF to vendor index 5 to enable and 0x00 to disable. Returns 0, or the negative
     * transfer result.
     */
    public int PL2303G_GPIO_B_CNT_ENABLE(boolean enable) {
        int bData = (enable == true) ? 0xFF : 0x00;
        int result = 0;

        if (null == this.usbConnection) {
            return -1;
        } else {
            result = writeVendorRegister(0x05, bData);
            if (result < 0) {
                return result;
            }
            result = 0;
        }
        return result;

    }

    /**
     * Sets or clears bit gpioNum of gpioEnableBits, then writes the whole byte to vendor index 3.
     * Enabling GPIO 3 ORs in 0x08 and disabling it ANDs with 0xF7. A gpioNum outside 0 to 7
     * returns -1 without any transfer.
     */
    public int PL2303G_Enable_GPIO_B(int gpioNum, boolean isEnable) {
        int result = -1;
        int g[] = new int[2];

        /* vendor write 0x03 */
        if (null == this.usbConnection) {
            return result;
        } else {
            switch (gpioNum) {
                case 0:
                    if (isEnable == true) {
                        gpioEnableBits = gpioEnableBits | 0x01;
                    } else {
                        gpioEnableBits = gpioEnableBits & 0xFE;
                    }
                    break;

                case 1:
                    if (isEnable == true) {
                        gpioEnableBits = gpioEnableBits | 0x02;
                    } else {
                        gpioEnableBits = gpioEnableBits & 0xFD;
                    }
                    break;

                case 2:
                    if (isEnable == true) {
                        gpioEnableBits = gpioEnableBits | 0x04;
                    } else {
                        gpioEnableBits = gpioEnableBits & 0xFB;
                    }
                    break;

                case 3:
                    if (isEnable == true) {
                        gpioEnableBits = gpioEnableBits | 0x08;
                    } else {
                        gpioEnableBits = gpioEnableBits & 0xF7;
                    }
                    break;

                case 4:
                    if (isEnable == true) {
                        gpioEnableBits = gpioEnableBits | 0x10;
                    } else {
                        gpioEnableBits = gpioEnableBits & 0xEF;
                    }
                    break;

                case 5:
                    if (isEnable == true) {
                        gpioEnableBits = gpioEnableBits | 0x20;
                    } else {
                        gpioEnableBits = gpioEnableBits & 0xDF;
                    }
                    break;

                case 6:
                    if (isEnable == true) {
                        gpioEnableBits = gpioEnableBits | 0x40;
                    } else {
                        gpioEnableBits = gpioEnableBits & 0xBF;
                    }
                    break;

                case 7:
                    if (isEnable == true) {
                        gpioEnableBits = gpioEnableBits | 0x80;
                    } else {
                        gpioEnableBits = gpioEnableBits & 0x7F;
                    }
                    break;

                default:
                    return result;
            }

            g[0] = writeVendorRegister(0x03, gpioEnableBits);

            if (g[0] < 0) {
                return g[0];
            }

            result = 0;
        }
        return result;
    }

    /**
     * Same scheme on gpioValueBits and vendor index 1. Only a gpioValue of exactly 1 sets the bit;
     * any other value clears it.
     */
    public int PL2303G_Set_GPIO_Value_B(int gpioNum, int gpioValue) {
        int result = -1;
        int g[] = new int[2];

        /* vendor write 0x01 */
        if (null == this.usbConnection) {
            return result;
        } else {
            switch (gpioNum) {
                case 0:
                    if (gpioValue == 1) {
                        gpioValueBits = gpioValueBits | 0x01;
                    } else {
                        gpioValueBits = gpioValueBits & 0xFE;
                    }
                    break;

                case 1:
                    if (gpioValue == 1) {
                        gpioValueBits = gpioValueBits | 0x02;
                    } else {
                        gpioValueBits = gpioValueBits & 0xFD;
                    }
                    break;

                case 2:
                    if (gpioValue == 1) {
                        gpioValueBits = gpioValueBits | 0x04;
                    } else {
                        gpioValueBits = gpioValueBits & 0xFB;
                    }
                    break;

                case 3:
                    if (gpioValue == 1) {
                        gpioValueBits = gpioValueBits | 0x08;
                    } else {
                        gpioValueBits = gpioValueBits & 0xF7;
                    }
                    break;

                case 4:
                    if (gpioValue == 1) {
                        gpioValueBits = gpioValueBits | 0x10;
                    } else {
                        gpioValueBits = gpioValueBits & 0xEF;
                    }
                    break;

                case 5:
                    if (gpioValue == 1) {
                        gpioValueBits = gpioValueBits | 0x20;
                    } else {
                        gpioValueBits = gpioValueBits & 0xDF;
                    }
                    break;

                case 6:
                    if (gpioValue == 1) {
                        gpioValueBits = gpioValueBits | 0x40;
                    } else {
                        gpioValueBits = gpioValueBits & 0xBF;
                    }
                    break;

                case 7:
                    if (gpioValue == 1) {
                        gpioValueBits = gpioValueBits | 0x80;
                    } else {
                        gpioValueBits = gpioValueBits & 0x7F;
                    }
                    break;

                default:
                    return result;
            }

            g[0] = writeVendorRegister(0x01, gpioValueBits);

            if (g[0] < 0) {
                return g[0];
            }
            result = 0;
        }
        return result;
    }

    /**
     * Returns {status, level}: the byte at vendor index 1 is read and reduced to bit gpioNum, so a
     * register of 0x05 gives 1 for GPIO 2 and 0 for GPIO 1. No connection, or a gpioNum outside 0
     * to 7, gives status -1.
     */
    public int[] PL2303G_Get_GPIO_Value_B(int gpioNum) {
        int[] g = new int[2];

        /* vendor read 0x01 */
        if (null == this.usbConnection) {
            g[0] = -1;
        } else {
            g = readRegister129(1);

            if (g[0] < 0) {
                return g;
            }

            switch (gpioNum) {
                case 0:
                    if ((g[1] & 0x01) == 0x01) {
                        g[1] = 1;
                    } else {
                        g[1] = 0;
                    }
                    break;

                case 1:
                    if ((g[1] & 0x02) == 0x02) {
                        g[1] = 1;
                    } else {
                        g[1] = 0;
                    }
                    break;

                case 2:
                    if ((g[1] & 0x04) == 0x04) {
                        g[1] = 1;
                    } else {
                        g[1] = 0;
                    }
                    break;

                case 3:
                    if ((g[1] & 0x08) == 0x08) {
                        g[1] = 1;
                    } else {
                        g[1] = 0;
                    }
                    break;

                case 4:
                    if ((g[1] & 0x10) == 0x10) {
                        g[1] = 1;
                    } else {
                        g[1] = 0;
                    }
                    break;

                case 5:
                    if ((g[1] & 0x20) == 0x20) {
                        g[1] = 1;
                    } else {
                        g[1] = 0;
                    }
                    break;

                case 6:
                    if ((g[1] & 0x40) == 0x40) {
                        g[1] = 1;
                    } else {
                        g[1] = 0;
                    }
                    break;

                case 7:
                    if ((g[1] & 0x80) == 0x80) {
                        g[1] = 1;
                    } else {
                        g[1] = 0;
                    }
                    break;

                default:
                    g[0] = -1;
                    return g;
            }
        }
        return g;

    }

    /**
     * The first argument goes into wValue and the second into wIndex of the control setup, so
     * index selects the register and value travels in wIndex.
     */
    private int writeVendorRegister(int index, int value) {

        if (null == this.usbConnection) {
            return -1;
        }

        return this.usbConnection
                .controlTransfer(REQ_TYPE_VENDOR_OUT, REQ_VENDOR_WRITE, index, value, null, 0,
                                 this.controlTimeout);
    }

    /**
     * Returns {status, value}: status is the controlTransfer result (the byte count on success,
     * negative on failure), and value is the read byte sign-extended into an int, so 0xF0 arrives
     * as -16. Masked bit tests give the same result either way.
     */
    private int[] readRegister129(int index) {

        byte[] buffer = new byte[1];
        int[] g = new int[2];
        g[0] = 0;
        g[1] = 0;

        if (null == this.usbConnection) {
            g[0] = -1;
        } else {
            g[0] = this.usbConnection.controlTransfer(REQ_TYPE_VENDOR_IN, REQ_VENDOR_READ, index, 0x0000, buffer,
                                                      1, this.controlTimeout);
            if (g[0] >= 0) {
                g[1] = buffer[0];
            }
        }
        return g;
    }

    /**
     * Indirect read: after a read of 0x84, regNumber is written to vendor index 4, 0x84 is read
     * again, and the byte from 0x83 is returned. The two 0x84 values are discarded; only their
     * transfer status is checked.
     */
    private int[] readRegisterPair(int regNumber) {
        int[] g = new int[2];
        g[0] = 0;

        g = readRegister129(0x84);
        if (g[0] < 0) {
            return g;
        }

        g[0] = writeVendorRegister(4, regNumber);
        if (g[0] < 0) {
            return g;
        }

        g = readRegister129(0x84);
        if (g[0] < 0) {
            return g;
        }

        g = readRegister129(0x83);
        if (g[0] < 0) {
            return g;
        }

        return g;
    }

    /**
     * Reads indirect registers 0 and 1; the pair 0x7B, 0x06 marks a special ROM. The flag is only
     * ever set, never cleared, and a read error returns the flag as it stood.
     */
    private boolean isSpecialRom() {
        int[] romId = new int[2];
        int[] regValue;

        for (int i = 0; i < 2; i++) {
            regValue = readRegisterPair(i);

            if (regValue[0] < 0) {
                return specialRom;
            } else {
                romId[i] = regValue[1];
            }
        }

        if ((romId[0] == 0x007B) && (romId[1] == 0x0006)) {
            this.specialRom = true;
        }

        return specialRom;
    }

    /**
     * Same priming as initChip: chipType becomes 10 and REG_FLOW_CONTROL is written with 0xFE.
     */
    private int initChipType() {
        this.chipType = 10;
        return writeControlRegister(REG_FLOW_CONTROL, 0xFE);
    }

    /**
     * Issues class IN request 0x20 with a 2-byte buffer that holds the register number
     * little-endian, waits 100 ms, then reads two bytes from the interrupt endpoint and combines
     * them little-endian. A failed interrupt read returns 0 rather than an error.
     */
    private int readVendorRegister(int regNumber) {
        byte[] buf = new byte[2];
        byte[] regNumberBytes = new byte[2];
        int result = 0;

        if (null == this.usbConnection) {
            return -1;
        }

        regNumberBytes[0] = (byte) (regNumber & 0xFF);
        regNumberBytes[1] = (byte) ((regNumber >> 8) & 0xFF);

        result = this.usbConnection
                .controlTransfer(REQ_TYPE_CLASS_IN, 0x0020, 0x0000, 0x0000, regNumberBytes, 2, this.writeTimeout);

        if (result < 0) {
            return result;
        }

        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        result = this.usbConnection
                .bulkTransfer(this.interruptEndpoint, buf, buf.length, this.readTimeout);

        if (result < 0) {
            return 0;
        } else {
            return (buf[1] << 8) | buf[0];
        }
    }

    /**
     * Raw modem-line byte from vendor index 0x87, in the {status, value} form of readRegister129.
     */
    private int[] readModemStatusRaw() {

        int[] g = new int[2];
        g[0] = 0;

        g = readRegister129(0x87);
        if (g[0] < 0) {
            return g;
        }

        return g;
    }

    /**
     * Raw bits are active low. For raw 0x02: bit 0 clear sets RI (0x08), bit 1 set leaves DCD off,
     * and bits 2 and 3 clear set DSR (0x02) and CTS (0x80), giving 0x8A. Raw 0x0F gives 0.
     */
    public int[] PL2303G_GetCommModemStatus() {

        int[] g = new int[2];
        g = readModemStatusRaw();
        if (g[0] >= 0) {
            int status = 0;

            //RI
            if ((g[1] & 0x01) != 0x01) {
                status = 0x08;
            }

            //DCD
            if ((g[1] & 0x02) == 0x02) {
                status &= ~0x01;
            } else {
                status |= 0x01;
            }

            //DSR
            if ((g[1] & 0x04) == 0x04) {
                status &= ~0x02;
            } else {
                status |= 0x02;
            }

            //CTS
            if ((g[1] & 0x08) == 0x08) {
                status &= ~0x80;
            } else {
                status |= 0x80;
            }

            g[1] = status;
        }

        return g;

    }

    /**
     * Copies at most byVersion.length characters as ASCII, so a 3-byte array receives "1.0". No
     * terminator is added.
     */
    public void PL2303LibGetVersion(byte[] byVersion) {
        int iLen = (byVersion.length < VERSION_STRING.length()) ? byVersion.length : VERSION_STRING.length();
        char[] buff = VERSION_STRING.toCharArray();

        for (int i = 0; i < iLen; i++) {
            byVersion[i] = (byte) buff[i];
        }
    }

    /**
     * Asks the package manager whether the platform reports USB host support.
     */
    public boolean PL2303USBFeatureSupported() {
        return this.context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }

    /**
     * Returns null when not connected.
     */
    public String PL2303Device_GetSerialNumber() {
        return isConnected() ? this.usbConnection.getSerial() : null;
    }

    public boolean PL2303Device_IsHasPermission() {
        return this.hasPermission;
    }

    /**
     * True only when chipType equals 10, the value initChip and setup assign.
     */
    public boolean PL2303Device_IsSupportChip() {
        return (this.chipType == 10);
    }

    /**
     * Zero is accepted; only a negative value is rejected, and it leaves the timeouts unchanged.
     */
    public boolean PL2303Device_SetCommTimeouts(int TimeoutConstant) {
        if (TimeoutConstant >= 0) {
            this.readTimeout = TimeoutConstant;
            this.writeTimeout = TimeoutConstant;
            return true;
        }
        return false;
    }

    /**
     * Reports only the write timeout, in element 0, so the array needs at least one element.
     */
    public boolean PL2303Device_GetCommTimeouts(int[] TimeoutConstant) {
        TimeoutConstant[0] = this.writeTimeout;
        return true;
    }

    /**
     * Discards the exception that ReadThread catches, so the thread ends silently.
     */
    private static void ignore(Object err) {
    }

    /**
     * Background reader used in queue mode. It loops on readData, moves the bytes into
     * receiveQueue and pauses pollInterval milliseconds between reads. It ends when stopRequested
     * is set or an exception escapes the loop.
     */
    private class ReadThread extends Thread {
        /**
         * Starts at 500 ms until setReadThreadPollDelay replaces it. AtomicInteger lets setup
         * change the value from another thread while run reads it.
         */
        private AtomicInteger pollInterval = new AtomicInteger(500);
        /**
         * volatile so that the run loop sees a request set by stopThread on another thread.
         */
        private volatile boolean stopRequested = false;
        private int queuedCount;
        private int bytesRead;
        private boolean offerOk = true;

        public void resetBuffers() {
            queuedCount = 0;
            bytesRead = 0;
            receiveQueue.clear();
        }

        public void restartWithDelay(int delay) {
            resetBuffers();
            setPollInterval(delay);
        }

        public void setPollInterval(int interval) {
            this.pollInterval.set(interval);
        }

        /**
         * Spins until the thread has finished its current read and pause, which can hold the
         * caller for up to one poll interval plus the read timeout. Any bytes still queued are
         * then discarded.
         */
        public void stopThread() {
            stopRequested = true;
            while (isAlive()) {
            }
            receiveQueue.clear();
        }

        /**
         * Busy-waits with yield instead of sleeping. The loop exits once more than ms milliseconds
         * have passed; 0 returns at once.
         */
        private void sleepMillis(int ms) {
            if (ms != 0) {
                long start = System.currentTimeMillis();
                for (; ; ) {
                    long diff = System.currentTimeMillis() - start;
                    if (diff > ms)
                        break;
                    Thread.yield();
                }
            }
        }

        @Override
        public void run() {
            int lastInt;

            try {
                byte[] buffer = new byte[READBUF_SIZE];

                while (!stopRequested) {
                    // Each pass can wait up to readTimeout inside bulkTransfer before the pause
                    // below.
                    bytesRead = readData(buffer, buffer.length);

                    if (bytesRead > 0) {
                        synchronized (ReadQueueLock) {
                            queuedCount = receiveQueue.size();

                            // When the queue is already full, the whole batch is skipped.
                            // Otherwise bytes are offered until the queue fills, and the rest of
                            // the batch is dropped.
                            if (READBUF_SIZE != queuedCount) {
                                for (int i = 0; (i < bytesRead) && (queuedCount < READBUF_SIZE); i++) {
                                    byte b = buffer[i];

                                    // The byte is sign-extended here; read masks it back with
                                    // 0xFF.
                                    lastInt = b;

                                    // Under XONXOFF, XOFF clears xonState and XON sets it, and
                                    // neither byte reaches the queue. Under any other mode they
                                    // are ordinary data.
                                    if (FlowControl.XONXOFF == flowControl) {
                                        if (XOFF_CHAR == lastInt) {
                                            xonState = false;
                                            continue;
                                        } else if (XON_CHAR == lastInt) {
                                            xonState = true;
                                            continue;
                                        }
                                    }

                                    offerOk = receiveQueue.offer(lastInt);
                                    if (offerOk) {
                                        queuedCount = receiveQueue.size();
                                    } else {
                                        break;
                                    }
                                }
                            }
                        }
                    }

                    sleepMillis(this.pollInterval.get());
                }
            } catch (Exception e) {
                PL2303GDriver.ignore(e);
            }
        }
    }

    /**
     * Writes value to register reg through request 128, like writeVendorRegister. When legacyChip
     * is set, it returns 0 without any transfer.
     */
    private int writeControlRegister(final int reg, int value) {
        if (legacyChip == false) {
            if (null == this.usbConnection) {
                return -1;
            }

            return this.usbConnection
                    .controlTransfer(REQ_TYPE_VENDOR_OUT, REQ_VENDOR_WRITE, reg, value, null, 0,
                                     this.controlTimeout);
        } else { // register writes are skipped on this chip
            return 0;
        }
    }

    /**
     * Returns {status, value} like readRegister129. When legacyChip is set, no transfer happens
     * and both entries are 0.
     */
    private int[] readControlRegister(int reg) {

        byte[] buffer = new byte[1];
        int g[] = new int[2];
        g[0] = 0;

        if (legacyChip == false) {
            if (null == this.usbConnection) {
                g[0] = -1;
            } else {
                g[0] = this.usbConnection.controlTransfer(REQ_TYPE_VENDOR_IN, REQ_VENDOR_READ, reg, 0,
                                                          buffer, 1, this.controlTimeout);

                if (g[0] >= 0) {
                    g[1] = buffer[0];
                }
            }
        }

        return g;
    }

    /**
     * Vendor request 130 write, with reg in wValue and value in wIndex.
     */
    private int writeRegister130(final int reg, int value) {

        if (null == this.usbConnection) {
            return -1;
        }

        return this.usbConnection
            .controlTransfer(REQ_TYPE_VENDOR_OUT, REQ_VENDOR_130, reg, value, null, 0,
                             this.controlTimeout);
    }

    /**
     * Vendor request 131 one-byte read, in {status, value} form.
     */
    private int[] readRegister131(int reg) {
        byte[] buffer = new byte[1];
        int g[] = new int[2];
        g[0] = 0;

        if (null == this.usbConnection) {
            g[0] = -1;
        } else {
            g[0] = this.usbConnection.controlTransfer(REQ_TYPE_VENDOR_IN, REQ_VENDOR_131, reg, 0, buffer,
                                                      1, this.controlTimeout);

            if (g[0] >= 0) {
                g[1] = buffer[0];
            }
        }
        return g;
    }

    /**
     * One-byte vendor request 130 read with wValue 0, in {status, value} form.
     */
    private int[] readStatusRegister() {

        byte[] buffer = new byte[1];
        int g[] = new int[2];
        g[0] = 0;

        if (null == this.usbConnection) {
            g[0] = -1;
        } else {
            g[0] = this.usbConnection.controlTransfer(REQ_TYPE_VENDOR_IN, REQ_VENDOR_130, 0x00, 0, buffer,
                                                      1, this.controlTimeout);
            if (g[0] >= 0) {
                g[1] = buffer[0];
            }
        }

        return g;
    }

}
