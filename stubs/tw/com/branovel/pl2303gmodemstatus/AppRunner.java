/*
 * Starts the app with Robolectric as its host: plugs the stand-in PL2303G chip in with
 * permission, starts PL2303HXDModemStatusActivity, taps the views named in -Dtaps (R.id names,
 * comma separated) in order, and after each tap prints what mTvResponse says and whether each of
 * CTS, DCD, DSR and RI shows on or off. Surefire runs it only when it is named with -Dtest.
 */
package tw.com.branovel.pl2303gmodemstatus;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import tw.com.meldaren.driver.pl2303g.chip.ShadowPL2303GChip;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppRunner {

    @Test
    public void run() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        ShadowPL2303GChip.plugIn(true);
        ActivityController<PL2303HXDModemStatusActivity> controller =
                Robolectric.buildActivity(PL2303HXDModemStatusActivity.class).setup();
        Activity activity = controller.get();

        for (String name : System.getProperty("taps", "").split(",")) {
            if (name.trim().isEmpty()) {
                continue;
            }
            activity.findViewById(R.id.class.getField(name.trim()).getInt(null)).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            System.out.println("tap " + name.trim() + ": "
                    + ((TextView) activity.findViewById(R.id.mTvResponse)).getText().toString().trim()
                            .replace('\n', ' '));
            System.out.println("    CTS " + shown(activity, R.id.imageCTS) + ", DCD " + shown(activity, R.id.imageDCD)
                    + ", DSR " + shown(activity, R.id.imageDSR) + ", RI " + shown(activity, R.id.imageRI));
        }
        controller.pause().stop().destroy();
    }

    private static String shown(Activity activity, int imageId) {
        int drawable = shadowOf(((ImageView) activity.findViewById(imageId)).getDrawable()).getCreatedFromResId();
        return (drawable == R.drawable.ic_on) ? "on" : (drawable == R.drawable.ic_off) ? "off" : "not read";
    }
}
