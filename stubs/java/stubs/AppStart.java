/*
 * The app's start in its host here, Robolectric: brings up the payment server's stand-in, gives
 * the terminal the id that merchant.txt knows, and launches ArchiveActivity as the launcher does;
 * with -Dtag_operation=... -Dtag_payment_id=... it starts EnterActivity as a caller app does.
 * Prints what the screen shows. Run it with: mvn -q test -Dtest=AppStart
 */
package stubs;

import android.content.Intent;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ua.renlalix.mercurypay.ArchiveActivity;
import ua.renlalix.mercurypay.EnterActivity;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        PaymentServer server = PaymentServer.start();
        try {
            Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                    Settings.Secure.ANDROID_ID, server.terminals().get(0));
            Host host = new Host();
            String operation = System.getProperty("tag_operation");
            if (operation == null) {
                host.launch(ArchiveActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
            } else {
                host.launch(EnterActivity.class, new Intent()
                        .putExtra("tag_operation", operation)
                        .putExtra("tag_payment_id", System.getProperty("tag_payment_id")));
            }
            System.out.println(host.describe());
        } finally {
            server.stop();
        }
    }
}
