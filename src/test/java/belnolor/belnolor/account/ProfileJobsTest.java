/*
 * Runs the profile screens under Robolectric. Each test signs a user in with the
 * AccountTestSupport helpers, launches a screen through StandIns, and clicks views or menu items.
 * It then checks either the class of the next started activity or the stored Firestore user
 * document. StandIns.settle is called before any assertion that reads data the screen loads or
 * saves. The next helper chains screens by launching the started Intent itself, so extras such as
 * firstName reach the following activity.
 */
package belnolor.belnolor.account;

import static belnolor.belnolor.account.AccountTestSupport.click;
import static belnolor.belnolor.account.AccountTestSupport.clickInDialog;
import static belnolor.belnolor.account.AccountTestSupport.signedInUser;
import static belnolor.belnolor.account.AccountTestSupport.userDocument;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.home.navigation.AboutPickActivity;
import belnolor.belnolor.home.navigation.AccountDeletedActivity;
import belnolor.belnolor.home.navigation.DeleteAccountActivity;
import belnolor.belnolor.home.navigation.EditProfileActivity;
import belnolor.belnolor.home.navigation.ProfileActivity;
import belnolor.belnolor.home.navigation.ProfileOperatorsActivity;
import belnolor.belnolor.onBoarding.FirstActivity;
import belnolor.belnolor.onBoarding.LocationActivity;
import belnolor.belnolor.onBoarding.WelcomeActivity;
import belnolor.belnolor.testing.StandIns;

/** The first-run profile and the profile and about screens of the drawer. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * JUnit builds a fresh test instance for every method, so this rule wraps each test on its
     * own.
     */
    @Rule
    public StandIns standIns = new StandIns();

    /**
     * Fails the test when the activity last started from `from` is not `expected`, then launches
     * `expected` with that same Intent. If nothing was started, next is null and getComponent
     * throws instead of failing an assertion.
     */
    private static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent next = StandIns.nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return StandIns.launch(expected, next).get();
    }

    @Test
    public void firstRunSavesTheProfileAndWelcomesTheUser() {
        String uid = signedInUser("ana@example.org", "secret12", false);
        // The name check below depends on LocationActivity joining these two extras with one
        // space: "Ana Maria" and "Silva" give "Ana Maria Silva".
        Intent fromSignUp = new Intent().putExtra("firstName", "Ana Maria").putExtra("lastName", "Silva");
        LocationActivity location = StandIns.launch(LocationActivity.class, fromSignUp).get();
        // Declining location with notNowLayout must still write the user document before
        // WelcomeActivity is started.
        click(location, R.id.notNowLayout);
        assertEquals("Ana Maria Silva", userDocument(uid).get("name"));
        WelcomeActivity welcome = next(location, WelcomeActivity.class);
        click(welcome, R.id.startLayout);
        // Only the class of the started Intent is compared; MainActivity itself is never launched.
        assertEquals(MainActivity.class.getName(), StandIns.nextStarted(welcome).getComponent().getClassName());
    }

    @Test
    public void profileShowsTheUserAndSavesAnEditedName() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        ProfileActivity profile = StandIns.launch(ProfileActivity.class, new Intent()).get();
        // The expected "Rita Lopes" is not given in this test, so it must come from the account
        // signedInUser created with the flag set to true.
        StandIns.settle();
        assertEquals("Rita Lopes", ((TextView) profile.findViewById(R.id.nameTV)).getText().toString());
        assertEquals("rita@example.org", ((TextView) profile.findViewById(R.id.emailTV)).getText().toString());
        click(profile, R.id.profileCard);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        StandIns.settle();
        assertEquals("", ((TextView) edit.findViewById(R.id.birthTv)).getText().toString()); // no birth date set
        ((EditText) edit.findViewById(R.id.containerName).findViewById(R.id.editText)).setText("Rita Maria Lopes");
        // Save is reached through the options menu item action_save, and settle lets the write
        // land before isFinishing and the document are read.
        shadowOf(edit).clickMenuItem(R.id.action_save);
        StandIns.settle();
        assertTrue(edit.isFinishing());
        assertEquals("Rita Maria Lopes", userDocument(uid).get("name"));
        // firstName keeps only the first word of the new name: "Rita Maria Lopes" gives "Rita".
        assertEquals("Rita", userDocument(uid).get("firstName"));
    }

    @Test
    public void emptyNameIsNotSaved() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        EditProfileActivity edit = StandIns.launch(EditProfileActivity.class, new Intent()).get();
        StandIns.settle();
        ((EditText) edit.findViewById(R.id.containerName).findViewById(R.id.editText)).setText("  ");
        // The name is two spaces, so the screen must treat a name that is blank once trimmed as
        // empty: it stays open and the stored name is unchanged.
        shadowOf(edit).clickMenuItem(R.id.action_save);
        StandIns.settle();
        assertFalse(edit.isFinishing());
        assertEquals("Rita Lopes", userDocument(uid).get("name"));
    }

    @Test
    public void savingAProfileThatDidNotLoadKeepsTheScreenOpen() {
        signedInUser("rita@example.org", "secret12", false);
        EditProfileActivity edit = StandIns.launch(EditProfileActivity.class, new Intent()).get();
        StandIns.settle();
        ((EditText) edit.findViewById(R.id.containerName).findViewById(R.id.editText)).setText("Rita Lopes");
        shadowOf(edit).clickMenuItem(R.id.action_save);
        // No settle follows the save, so isFinishing is read straight after the menu click.
        assertFalse(edit.isFinishing());
    }

    @Test
    public void aProfileWithoutANameStillShowsItsPhoneAndEmail() {
        String uid = signedInUser("rita@example.org", "secret12", false);
        Map<String, Object> user = new HashMap<>();
        user.put("email", "rita@example.org");
        user.put("mobile", "912345678");
        // The document has email and mobile but no name field, so the edit screen must fill its
        // other fields even when the name is missing.
        FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        EditProfileActivity edit = StandIns.launch(EditProfileActivity.class, new Intent()).get();
        StandIns.settle();
        // containerName, containerPhone and containerEmail each hold a view with the id editText,
        // so every lookup is scoped to its container first.
        assertEquals("912345678", ((EditText) edit.findViewById(R.id.containerPhone).findViewById(R.id.editText)).getText().toString());
        assertEquals("rita@example.org", ((EditText) edit.findViewById(R.id.containerEmail).findViewById(R.id.editText)).getText().toString());
    }

    @Test
    public void photoFromTheLibraryIsUploadedWithTheProfile() throws Exception {
        String uid = signedInUser("rita@example.org", "secret12", true);
        Application app = ApplicationProvider.getApplicationContext();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        EditProfileActivity edit = StandIns.launch(EditProfileActivity.class, new Intent()).get();
        StandIns.settle();
        click(edit, R.id.profileImageLayout);
        ListView choices = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicking list position 1, the second entry of the photo dialog, starts an activity whose
        // Intent is captured to answer it.
        shadowOf(choices).performItemClick(1);
        Intent picker = StandIns.nextStarted(edit);
        // An 8x8 JPEG written to the cache dir gives the result a real, decodable file Uri.
        File photo = new File(app.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The Uri is delivered as the RESULT_OK answer to the Intent the screen started, as the
        // picker would deliver it.
        shadowOf(edit).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(edit).clickMenuItem(R.id.action_save);
        StandIns.settle();
        assertTrue(edit.isFinishing());
        // Only the presence of pictureURL is checked, not its value.
        assertNotNull(userDocument(uid).get("pictureURL"));
    }

    @Test
    public void signOutReturnsToTheFirstScreen() {
        signedInUser("rita@example.org", "secret12", true);
        ProfileActivity profile = StandIns.launch(ProfileActivity.class, new Intent()).get();
        click(profile, R.id.logoutLayout);
        // Sign-out waits for a confirmation dialog, and only pressing its confirmTV signs out and
        // starts FirstActivity.
        clickInDialog(R.id.confirmTV);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(FirstActivity.class.getName(), StandIns.nextStarted(profile).getComponent().getClassName());
    }

    @Test
    public void guestProfileOffersToCreateAnAccount() {
        // An anonymous session is treated as a guest: nameTV shows the guest string and
        // createLayout is visible.
        FirebaseAuth.getInstance().signInAnonymously();
        ProfileActivity profile = StandIns.launch(ProfileActivity.class, new Intent()).get();
        StandIns.settle();
        assertEquals(profile.getString(R.string.guest), ((TextView) profile.findViewById(R.id.nameTV)).getText().toString());
        assertEquals(android.view.View.VISIBLE, profile.findViewById(R.id.createLayout).getVisibility());
    }

    @Test
    public void deletedAccountIsForgottenAndSignedOut() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        AboutPickActivity about = StandIns.launch(AboutPickActivity.class, new Intent()).get();
        click(about, R.id.deleteLayout);
        DeleteAccountActivity delete = next(about, DeleteAccountActivity.class);
        click(delete, R.id.deleteTV);
        // Deletion also asks for confirmation in a dialog before the user is signed out.
        clickInDialog(R.id.confirmTV);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        AccountDeletedActivity deleted = next(delete, AccountDeletedActivity.class);
        click(deleted, R.id.okTV);
        assertEquals(FirstActivity.class.getName(), StandIns.nextStarted(deleted).getComponent().getClassName());
        // Both the Firestore user document and the auth account must be gone, so signing in again
        // with the old password fails.
        assertNull(userDocument(uid));
        assertFalse(FirebaseAuth.getInstance().signInWithEmailAndPassword("rita@example.org", "secret12").isSuccessful());
    }

    @Test
    public void aboutListsTheActiveOperatorsAndOpensTheLegalPages() {
        signedInUser("rita@example.org", "secret12", true);
        AboutPickActivity about = StandIns.launch(AboutPickActivity.class, new Intent()).get();
        click(about, R.id.termsLayout);
        // Terms and licenses open the URLs held in string resources, and each click's started
        // Intent is read before the next click.
        assertEquals(Uri.parse(about.getString(R.string.terms_url)), StandIns.nextStarted(about).getData());
        click(about, R.id.licensesLayout);
        assertEquals(Uri.parse(about.getString(R.string.licenses_url)), StandIns.nextStarted(about).getData());
        click(about, R.id.operatorsLayout);
        ProfileOperatorsActivity operators = next(about, ProfileOperatorsActivity.class);
        StandIns.settle();
        RecyclerView list = operators.findViewById(R.id.operatorsRV);
        // Only the item count is asserted, after settle lets the list load.
        assertEquals(4, list.getAdapter().getItemCount());
    }

    @Test
    public void acceptingTheLocationSettingsSavesTheProfile() {
        String uid = signedInUser("ana@example.org", "secret12", false);
        Intent fromSignUp = new Intent().putExtra("firstName", "Ana Maria").putExtra("lastName", "Silva");
        LocationActivity location = StandIns.launch(LocationActivity.class, fromSignUp).get();
        // Feeding the result straight to the activity skips the real dialog. The accepted result
        // alone must save the same name as the not-now path does.
        shadowOf(location).callOnActivityResult(111, Activity.RESULT_OK, null); // the system's location settings dialog, accepted
        StandIns.settle();
        assertEquals("Ana Maria Silva", userDocument(uid).get("name"));
    }
}
