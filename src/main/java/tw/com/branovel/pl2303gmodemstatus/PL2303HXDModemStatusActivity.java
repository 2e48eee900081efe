/*
 * Drives one PL2303G USB-serial adapter from a single screen through PL2303GDriver. Open finds the
 * chip, waits for the driver to connect, and sets 9600 8N1. The DTR and RTS radio buttons then
 * drive those lines, and Get Modem Status shows CTS, DCD, DSR and RI as text and icons.
 * mPortOpened links the paths: only a successful Open sets it, the detach receiver clears it, and
 * control-line taps need it.
 */
package tw.com.branovel.pl2303gmodemstatus;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbManager;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import tw.com.meldaren.driver.pl2303g.PL2303GDriver;

public class PL2303HXDModemStatusActivity extends Activity {

    /**
     * Passed to the driver as the action of its permission reply; the driver test shows a
     * broadcast of this action with the grant extra connecting the chip.
     */
    private static final String ACTION_USB_PERMISSION = "tw.com.branovel.pl2303gmodemstatus.USB_PERMISSION";

    private PL2303GDriver mSerial;
    private boolean mPortOpened = false;

    private TextView mTvResponse;
    private ImageView imageCTS;
    private ImageView imageDCD;
    private ImageView imageDSR;
    private ImageView imageRI;

    private BroadcastReceiver mPLUartReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any non-null detached extra counts; its value, 255 in the driver test, is never
            // checked.
            if (intent.getStringExtra(mSerial.PLUART_DETACHED) != null) {
                mPortOpened = false;
                mTvResponse.setText("PL2303G device removed");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pl2303_hxdmodem_status);

        mTvResponse = (TextView) findViewById(R.id.mTvResponse);
        imageCTS = (ImageView) findViewById(R.id.imageCTS);
        imageDCD = (ImageView) findViewById(R.id.imageDCD);
        imageDSR = (ImageView) findViewById(R.id.imageDSR);
        imageRI = (ImageView) findViewById(R.id.imageRI);

        // Built before the receiver is registered, since the intent filter takes its action from
        // the driver.
        mSerial = new PL2303GDriver((UsbManager) getSystemService(Context.USB_SERVICE), this,
                                    ACTION_USB_PERMISSION);
        // Only a message: the buttons stay wired and their calls then report failure, such as a
        // modem status of -1.
        if (!mSerial.PL2303USBFeatureSupported()) {
            mTvResponse.setText("No USB host support on this device");
        }

        findViewById(R.id.btnOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openUsbSerial();
            }
        });

        findViewById(R.id.btnGetModemStatus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getModemStatus();
            }
        });

        // on each tap, not on a check change: a button checked before Open, or before an unplug,
        // still sets its line when tapped again
        View.OnClickListener controlLineListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                // The first argument picks the line, the second the level: radioRTS_ON gives
                // (false, true), so setRTS(true); radioDTR_Off gives (true, false), so
                // setDTR(false).
                setControlLine((id == R.id.radioDTR_ON) || (id == R.id.radioDTR_Off),
                        (id == R.id.radioDTR_ON) || (id == R.id.radioRTS_ON));
            }
        };
        for (int id : new int[]{R.id.radioDTR_ON, R.id.radioDTR_Off, R.id.radioRTS_ON, R.id.radioRTS_Off}) {
            findViewById(id).setOnClickListener(controlLineListener);
        }

        registerReceiver(mPLUartReceiver, new IntentFilter(mSerial.PLUART_MESSAGE));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pl2303_hxdmodem_status, menu);
        return true;
    }

    @Override
    protected void onDestroy() {
        mSerial.end();
        unregisterReceiver(mPLUartReceiver);
        super.onDestroy();
    }

    private void openUsbSerial() {
        if (!mSerial.isConnected()) {
            // Skipped when already connected, so a second Open only sets 9600 again; enumerate is
            // false with no chip, or when the chip lacks permission.
            if (!mSerial.enumerate()) {
                mTvResponse.setText("No PL2303G device found, or permission was asked for: "
                        + "tap Open again once it is granted");
                return;
            }
        }

        // the driver connects on its own thread
        for (int i = 0; (i < 300) && !(mSerial.isConnected() && mSerial.PL2303Device_IsHasPermission()); i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        mPortOpened = mSerial.InitByBaudRate(PL2303GDriver.BaudRate.B9600);
        mTvResponse.setText(mPortOpened ? "Port opened: 9600 8N1" : "Open port failed");
    }

    private void setControlLine(boolean isDTR, boolean on) {
        int result;

        if (!mPortOpened || !mSerial.isConnected()) {
            mTvResponse.setText("PL2303G device not connected");
            return;
        }

        if (isDTR) {
            result = mSerial.setDTR(on);
        } else {
            result = mSerial.setRTS(on);
        }

        if (result < 0) {
            mTvResponse.setText((isDTR ? "Set DTR failed: " : "Set RTS failed: ") + result);
        } else if (isDTR) {
            mTvResponse.setText(on ? R.string.s_DTR_ON : R.string.s_DTR_OFF);
        } else {
            mTvResponse.setText(on ? R.string.s_RTS_ON : R.string.s_RTS_OFF);
        }
    }

    private void getModemStatus() {
        // status[0] is the result, negative on failure, and status[1] holds the active lines as
        // PL2303G_*_ON bits; on failure the icons keep their last state.
        int[] status = mSerial.PL2303G_GetCommModemStatus();

        if (status[0] < 0) {
            mTvResponse.setText("Get modem status failed: " + status[0]);
            return;
        }

        // Each call masks one bit of status[1] and also sets that line's icon, so the text and the
        // four icons always come from the same read.
        mTvResponse.setText(showLine(imageCTS, R.string.s_CTS, status[1] & PL2303GDriver.PL2303G_CTS_ON)
                + showLine(imageDCD, R.string.s_DCD, status[1] & PL2303GDriver.PL2303G_DCD_ON)
                + showLine(imageDSR, R.string.s_DSR, status[1] & PL2303GDriver.PL2303G_DSR_ON)
                + showLine(imageRI, R.string.s_RI, status[1] & PL2303GDriver.PL2303G_RI_ON));
    }

    /**
     * bit holds the masked flag itself, not 0 or 1, so only its being non-zero is tested.
     */
    private String showLine(ImageView image, int nameId, int bit) {
        image.setImageResource((bit != 0) ? R.drawable.ic_on : R.drawable.ic_off);
        return getString(nameId) + ((bit != 0) ? ": ON\n" : ": OFF\n");
    }
}
