package com.ralrilin.booster.broadcast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.ralrilin.booster.HomeActivity;
import com.ralrilin.booster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * An app uninstalled while the booster runs: the system's PACKAGE_REMOVED broadcast brings the
 * offer to clean the folder it left, and Clean deletes it.
 */
@RunWith(RobolectricTestRunner.class)
public class ResidualFilesJobTest {

    @Test
    public void removedAppsLeftoverFolderIsOfferedAndCleaned() throws Exception {
        File left = new File(Environment.getExternalStorageDirectory(), "Android/data/com.example.gone");
        new File(left, "files").mkdirs();
        FileOutputStream out = new FileOutputStream(new File(left, "files/save.dat"));
        out.write(new byte[30 * 1024]);
        out.close();
        Robolectric.buildActivity(HomeActivity.class).setup();
        run(500);

        // The system hands the manifest receiver the removal.
        new AppsUninstallReceiver().onReceive(RuntimeEnvironment.getApplication(),
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.gone")));
        Dialog offer = null;
        for (int i = 0; i < 100 && offer == null; i++) {
            run(100);
            for (Dialog shown : ShadowDialog.getShownDialogs()) {
                if (shown.findViewById(R.id.tv_residual_detail) != null) {
                    offer = shown;
                }
            }
        }
        assertNotNull(offer);
        String text = ((TextView) offer.findViewById(R.id.tv_residual_detail)).getText().toString();
        assertTrue(text, text.startsWith("com.example.gone Left 30"));

        offer.findViewById(R.id.btn_confirm).performClick();
        for (int i = 0; i < 100 && left.exists(); i++) {
            run(100);
        }
        assertFalse(left.exists());
    }

    private static void run(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 50) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }
}
