/*
 * Checks that the help screen's report card starts an email to the support address.
 */
package belnolor.belnolor.trip;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import belnolor.belnolor.R;
import belnolor.belnolor.home.trip.HelpActivity;
import belnolor.belnolor.testing.StandIns;

/** Contact support from the help screen. */
@RunWith(RobolectricTestRunner.class)
public class HelpJobTest {
    @Rule
    public StandIns standIns = new StandIns();

    @Test
    public void reportCardWritesAnEmailToSupport() {
        HelpActivity help = StandIns.launch(HelpActivity.class, new Intent(ApplicationProvider.getApplicationContext(), HelpActivity.class)).get();
        help.findViewById(R.id.reportCard).performClick();
        // ACTION_SENDTO with mailto: data addresses the message to the support address from the
        // help_mail string resource.
        Intent mail = StandIns.nextStarted(help);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + help.getString(R.string.help_mail), mail.getDataString());
    }
}
