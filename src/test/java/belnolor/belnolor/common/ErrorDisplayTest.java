/*
 * Robolectric tests for the shared error UI, hosted in a real ServiceAlertActivity. Status errors
 * parsed by SystemsUtils are routed by their appDisplay component to a snack bar, the GenericError
 * screen or a dialog. Failed replies produce a dialog, and offline state changes the info toast.
 * Each test builds a fresh screen and shows an error. It then reads the outcome from the window's
 * view tree, Robolectric's latest dialog or the next started intent. findText locates shown text
 * without relying on view ids.
 */
package belnolor.belnolor.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.test.core.app.ApplicationProvider;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import belnolor.belnolor.Errors;
import belnolor.belnolor.R;
import belnolor.belnolor.checkSystems.SystemsUtils;
import belnolor.belnolor.home.GenericError;
import belnolor.belnolor.realtime.ServiceAlertActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.utils.CustomSnackBar;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.Utils;

/** The shared snack bars and error dialogs that every part's screens show. */
@RunWith(RobolectricTestRunner.class)
public class ErrorDisplayTest {

    /**
     * Builds a visible activity only to host the error UI. The alert extra is an empty JSON object
     * because the screen itself is not under test.
     */
    private static ServiceAlertActivity screen() {
        Intent intent = new Intent(ApplicationProvider.getApplicationContext(), ServiceAlertActivity.class)
                .putExtra(ServiceAlertActivity.REALTIME_ALERT_EXTRA, "{}");
        return Robolectric.buildActivity(ServiceAlertActivity.class, intent).setup().visible().get();
    }

    /**
     * Wraps the given appDisplay in a status reply with code 1 and a fixed title and message, then
     * parses it as the app does. Returns the first error, so the reply must yield at least one;
     * get(0) throws otherwise.
     */
    private static Errors statusError(String appDisplay) throws JSONException {
        ArrayList<Errors> errors = SystemsUtils.getErrorsFromVolley(new JSONObject().put("code", 1).put("data",
                new JSONObject().put("id", "e1").put("title", "Service down").put("message", "Payments paused")
                        .put("appDisplay", new JSONObject(appDisplay))));
        return errors.get(0);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * TextView whose text matches exactly. It returns null when nothing matches, which lets tests
     * assert that a text is absent.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void bannerStatusIsShownAsSnackBarWhoseLinkButtonOpensTheLink() throws JSONException {
        ServiceAlertActivity activity = screen();
        Errors banner = statusError("{\"component\":\"banner\",\"type\":\"danger\",\"mainAction\":"
                + "{\"title\":\"More\",\"actionType\":\"open_url\",\"action\":\"http://127.0.0.1:18080/status\"}}");
        SystemsUtils.openLayoutError(activity, activity.getWindow(), activity.getLayoutInflater(), banner);
        // Lets pending work settle before the decor view is searched for the snack bar's texts.
        StandIns.settle();
        View decor = activity.getWindow().getDecorView();
        assertNotNull(findText(decor, "Service down"));
        assertNotNull(findText(decor, "Payments paused"));
        // Only a mainAction is given, so the second button stays hidden.
        assertEquals(View.GONE, decor.findViewById(R.id.btn2TV).getVisibility());
        // The button is found by the mainAction title. Its open_url action must start ACTION_VIEW
        // on the action URL.
        findText(decor, "More").performClick();
        Intent opened = StandIns.nextStarted(activity);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("http://127.0.0.1:18080/status", opened.getDataString());
    }

    @Test
    public void fullScreenStatusOpensTheErrorScreen() throws JSONException {
        ServiceAlertActivity activity = screen();
        SystemsUtils.openLayoutError(activity, activity.getWindow(), activity.getLayoutInflater(),
                statusError("{\"component\":\"full_screen_message\"}"));
        // full_screen_message starts the GenericError screen instead of drawing inside the current
        // window.
        assertEquals(GenericError.class.getName(), StandIns.nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void dialogStatusShowsTitleAndMessage() throws JSONException {
        ServiceAlertActivity activity = screen();
        SystemsUtils.openLayoutError(activity, activity.getWindow(), activity.getLayoutInflater(),
                statusError("{\"component\":\"dialog\"}"));
        // The dialog component shows a dialog, and getLatestDialog returns the most recently shown
        // one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Service down", ((TextView) dialog.findViewById(R.id.titleTV)).getText().toString());
        assertEquals("Payments paused", ((TextView) dialog.findViewById(R.id.msgTV)).getText().toString());
    }

    @Test
    public void statusCodeZeroMeansNothingIsSuspended() throws JSONException {
        // Code 0 yields an empty list even though a data object with an id is present.
        assertTrue(SystemsUtils.getErrorsFromVolley(new JSONObject().put("code", 0)
                .put("data", new JSONObject().put("id", "e1"))).isEmpty());
    }

    @Test
    public void failedReplyDialogShowsItsTextsAndReportsOk() throws JSONException {
        ServiceAlertActivity activity = screen();
        AtomicBoolean ok = new AtomicBoolean();
        // The first argument is the callback for the confirm button. It sets an AtomicBoolean
        // because a lambda cannot assign a plain local.
        Utils.getErrorDialog(() -> ok.set(true),
                new JSONObject().put("title", "Card refused").put("message", "Try another card"), activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Card refused", ((TextView) dialog.findViewById(R.id.titleTV)).getText().toString());
        assertEquals("Try another card", ((TextView) dialog.findViewById(R.id.msgTV)).getText().toString());
        dialog.findViewById(R.id.confirmTV).performClick();
        assertTrue(ok.get());
    }

    @Test
    public void noErrorDialogOverAClosingScreen() {
        ServiceAlertActivity activity = screen();
        // The screen is finishing before the dialog is requested, so no dialog must be shown and
        // the latest dialog stays null.
        activity.finish();
        DialogUtils.showDefaultErrorDialog(activity, activity.getLayoutInflater());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void infoToastOfflineSaysThereIsNoInternet() {
        ServiceAlertActivity activity = screen();
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Both the default-network flag and the active NetworkInfo are cleared, so the device
        // reads as offline whichever check is used.
        shadowOf(cm).setDefaultNetworkActive(false);
        shadowOf(cm).setActiveNetworkInfo(null);
        // While offline, the toast shows the no-internet text in place of the given "Saved"
        // message, as the two asserts below check.
        CustomSnackBar.Companion.infoToast(activity, "Saved", false, belnolor.belnolor.utils.Type.DANGER, false, -1);
        StandIns.settle();
        assertNotNull(findText(activity.getWindow().getDecorView(), activity.getString(R.string.no_internet_toast_msg)));
        assertNull(findText(activity.getWindow().getDecorView(), "Saved"));
    }
}
