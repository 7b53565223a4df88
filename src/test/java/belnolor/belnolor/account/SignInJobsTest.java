/*
 * Walks the sign-in and sign-up screens from FirstActivity to a signed-in user under Robolectric.
 * ShadowLoginManager and ShadowGraphRequest are installed for the Facebook path, and
 * GoogleSignInStandIn builds the results of the Google picker. Each test types into fields and
 * clicks, then checks three things: which activity started next, the FirebaseAuth current user,
 * and the text of any dialog shown. A null from started and an empty dialogText together mean the
 * screen refused the action silently. follow chains screens, and text reads expected messages from
 * string resources.
 */
package belnolor.belnolor.account;

import static belnolor.belnolor.account.AccountTestSupport.click;
import static belnolor.belnolor.account.AccountTestSupport.dialogText;
import static belnolor.belnolor.account.AccountTestSupport.signedInUser;
import static belnolor.belnolor.account.AccountTestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.test.core.app.ApplicationProvider;

import com.google.firebase.auth.FirebaseAuth;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import belnolor.belnolor.MainActivity;
import belnolor.belnolor.R;
import belnolor.belnolor.RecoverActivity;
import belnolor.belnolor.onBoarding.CompleteProfileActivity;
import belnolor.belnolor.onBoarding.FirstActivity;
import belnolor.belnolor.onBoarding.LocationActivity;
import belnolor.belnolor.onBoarding.PermissionActivity;
import belnolor.belnolor.onBoarding.RegisterActivity;
import belnolor.belnolor.onBoarding.SignInActivity;
import belnolor.belnolor.testing.StandIns;
import belnolor.belnolor.testing.gms.GoogleSignInStandIn;
import belnolor.belnolor.testing.gms.ShadowGraphRequest;
import belnolor.belnolor.testing.gms.ShadowLoginManager;

/** From the first screen to a signed-in user. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ShadowLoginManager.class, ShadowGraphRequest.class})
public class SignInJobsTest {
    // A fresh rule instance wraps each test method.
    @Rule
    public StandIns standIns = new StandIns();

    // Returns the class name of the activity last started from `from`, or null when none was, so a
    // failed action can be shown to stay on its screen.
    private static String started(Activity from) {
        Intent next = StandIns.nextStarted(from);
        return next == null ? null : next.getComponent().getClassName();
    }

    // Clicks `button`, asserts that the started activity is `expected`, and launches it with the
    // same Intent so its extras carry over. A null Intent throws rather than failing the
    // assertion.
    private static <T extends Activity> T follow(Activity from, int button, Class<T> expected) {
        click(from, button);
        Intent next = StandIns.nextStarted(from);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return StandIns.launch(expected, next).get();
    }

    // Resolves the id against the application context, so expected messages match the app's
    // resources rather than hard-coded wording.
    private static String text(int id) {
        return ApplicationProvider.getApplicationContext().getString(id);
    }

    @Test
    public void guestContinuesAnonymouslyToHome() {
        FirstActivity first = StandIns.launch(FirstActivity.class, new Intent()).get();
        click(first, R.id.skipTV);
        assertEquals(MainActivity.class.getName(), started(first));
        // Skipping must both start home and leave an anonymous current user.
        assertTrue(FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
    }

    @Test
    public void registeredUserSignsInWithEmailToHome() {
        String uid = signedInUser("rita@example.org", "secret12", true);
        // Signing out after signedInUser leaves a registered account with no current user, so the
        // screen has to authenticate; the uid check shows the same account returned.
        FirebaseAuth.getInstance().signOut();
        SignInActivity signIn = follow(StandIns.launch(FirstActivity.class, new Intent()).get(), R.id.signInTV, SignInActivity.class);
        type(signIn, R.id.containerEmail, "rita@example.org");
        type(signIn, R.id.containerPwd, "secret12");
        click(signIn, R.id.signLayout);
        assertEquals(MainActivity.class.getName(), started(signIn));
        assertEquals(uid, FirebaseAuth.getInstance().getUid());
    }

    @Test
    public void wrongPasswordShowsThePasswordMessage() {
        signedInUser("rita@example.org", "secret12", true);
        FirebaseAuth.getInstance().signOut();
        SignInActivity signIn = StandIns.launch(SignInActivity.class, new Intent()).get();
        type(signIn, R.id.containerEmail, "rita@example.org");
        type(signIn, R.id.containerPwd, "wrong-one");
        click(signIn, R.id.signLayout);
        // A failed sign-in is reported only through a dialog: no screen starts and no user is
        // signed in.
        assertTrue(dialogText().contains(text(R.string.enter_password)));
        assertNull(started(signIn));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void unknownEmailShowsTheEmailMessage() {
        // No account is created first, so the email is unknown and the email-specific message is
        // expected instead of the password one.
        SignInActivity signIn = StandIns.launch(SignInActivity.class, new Intent()).get();
        type(signIn, R.id.containerEmail, "nobody@example.org");
        type(signIn, R.id.containerPwd, "secret12");
        click(signIn, R.id.signLayout);
        assertTrue(dialogText().contains(text(R.string.signin_email_error_email_message)));
    }

    @Test
    public void emptyPasswordIsNotSent() {
        SignInActivity signIn = StandIns.launch(SignInActivity.class, new Intent()).get();
        type(signIn, R.id.containerEmail, "rita@example.org");
        click(signIn, R.id.signLayout);
        // The empty password is stopped with no dialog message and no navigation.
        assertEquals("", dialogText());
        assertNull(started(signIn));
    }

    @Test
    public void newGoogleUserIsAskedToCompleteTheProfile() {
        // The Google button goes through PermissionActivity, where agreeLayout starts the Google
        // picker only once agreeSwitch is ticked.
        PermissionActivity permission = follow(StandIns.launch(SignInActivity.class, new Intent()).get(), R.id.googleIV, PermissionActivity.class);
        ((AppCompatCheckBox) permission.findViewById(R.id.agreeSwitch)).setChecked(true);
        click(permission, R.id.agreeLayout);
        Intent picker = StandIns.nextStarted(permission);
        // The picker answers with a chosen account. After settle there must be a non-anonymous
        // user with that email, and CompleteProfileActivity must be started.
        shadowOf(permission).receiveResult(picker, Activity.RESULT_OK, GoogleSignInStandIn.accountChosen("g-100", "rui@example.org", "Rui Costa"));
        StandIns.settle();
        Intent complete = StandIns.nextStarted(permission);
        assertEquals(CompleteProfileActivity.class.getName(), complete.getComponent().getClassName());
        assertEquals(false, FirebaseAuth.getInstance().getCurrentUser().isAnonymous());
        assertEquals("rui@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
        CompleteProfileActivity profile = StandIns.launch(CompleteProfileActivity.class, complete).get();
        // The Google display name pre-fills the name field; firstOf finds the first EditText
        // inside containerName.
        assertEquals("Rui Costa", AccountTestSupport.firstOf(profile.findViewById(R.id.containerName), EditText.class).getText().toString());
    }

    @Test
    public void newFacebookUserIsAskedToCompleteTheProfile() {
        PermissionActivity permission = follow(StandIns.launch(SignInActivity.class, new Intent()).get(), R.id.fbIV, PermissionActivity.class);
        ((AppCompatCheckBox) permission.findViewById(R.id.agreeSwitch)).setChecked(true);
        click(permission, R.id.agreeLayout);
        // The Facebook login must ask for the email permission, and loggedIn then plays the login
        // callback with id, name and email.
        assertTrue(ShadowLoginManager.requestedPermissions().contains("email"));
        ShadowLoginManager.loggedIn("fb-7", "Rui Costa", "rui@example.org");
        StandIns.settle();
        assertEquals(CompleteProfileActivity.class.getName(), started(permission));
        assertEquals("rui@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void socialSignInNeedsTheTermsTicked() {
        // The social type travels as the SocialType ordinal under TYPE_EXTRA, so reordering the
        // enum changes which type a given int selects.
        Intent facebook = new Intent().putExtra(PermissionActivity.TYPE_EXTRA, PermissionActivity.SocialType.FACEBOOK.ordinal());
        PermissionActivity permission = StandIns.launch(PermissionActivity.class, facebook).get();
        click(permission, R.id.agreeLayout);
        // With the box unticked, only the accept_terms_msg dialog appears and nothing starts.
        assertTrue(dialogText().contains(text(R.string.accept_terms_msg)));
        assertNull(started(permission));
    }

    @Test
    public void cancelledGooglePickerLeavesTheUserSignedOut() {
        Intent google = new Intent().putExtra(PermissionActivity.TYPE_EXTRA, PermissionActivity.SocialType.GOOGLE.ordinal());
        PermissionActivity permission = StandIns.launch(PermissionActivity.class, google).get();
        ((AppCompatCheckBox) permission.findViewById(R.id.agreeSwitch)).setChecked(true);
        click(permission, R.id.agreeLayout);
        // A RESULT_CANCELED answer must leave no user, hide loadingLayout again and show no error
        // dialog.
        shadowOf(permission).receiveResult(StandIns.nextStarted(permission), Activity.RESULT_CANCELED, GoogleSignInStandIn.cancelled());
        StandIns.settle();
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.GONE, permission.findViewById(R.id.loadingLayout).getVisibility());
        assertEquals("", dialogText());
    }

    @Test
    public void newAccountIsCreatedAndGoesToHomeLocation() {
        RegisterActivity register = follow(StandIns.launch(FirstActivity.class, new Intent()).get(), R.id.joinNowTV, RegisterActivity.class);
        type(register, R.id.containerName, "Ana Maria Silva");
        type(register, R.id.containerEmail, "ana@example.org");
        type(register, R.id.containerPwd, "secret12");
        type(register, R.id.containerRePwd, "secret12");
        ((AppCompatCheckBox) register.findViewById(R.id.agreeSwitch)).setChecked(true);
        click(register, R.id.continueTV);
        Intent next = StandIns.nextStarted(register);
        assertEquals(LocationActivity.class.getName(), next.getComponent().getClassName());
        // The full name is split at its last space: "Ana Maria Silva" gives firstName "Ana Maria"
        // and lastName "Silva", which LocationActivity later joins back.
        assertEquals("Ana Maria", next.getStringExtra("firstName"));
        assertEquals("Silva", next.getStringExtra("lastName"));
        // The auth account already exists when LocationActivity is started, before any profile is
        // saved.
        assertEquals("ana@example.org", FirebaseAuth.getInstance().getCurrentUser().getEmail());
    }

    @Test
    public void registrationRejectsMismatchedPasswordsAndUntickedTerms() {
        RegisterActivity register = StandIns.launch(RegisterActivity.class, new Intent()).get();
        type(register, R.id.containerName, "Ana Silva");
        type(register, R.id.containerEmail, "ana@example.org");
        type(register, R.id.containerPwd, "secret12");
        type(register, R.id.containerRePwd, "secret13");
        ((AppCompatCheckBox) register.findViewById(R.id.agreeSwitch)).setChecked(true);
        // The first try fails on "secret12" against "secret13". The second fixes the password but
        // unticks the terms, so neither try may start a screen or create a user.
        click(register, R.id.continueTV);
        type(register, R.id.containerRePwd, "secret12");
        ((AppCompatCheckBox) register.findViewById(R.id.agreeSwitch)).setChecked(false);
        click(register, R.id.continueTV);
        assertNull(started(register));
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
    }

    @Test
    public void takenEmailShowsTheAuthError() {
        signedInUser("ana@example.org", "secret12", false);
        FirebaseAuth.getInstance().signOut();
        RegisterActivity register = StandIns.launch(RegisterActivity.class, new Intent()).get();
        type(register, R.id.containerName, "Ana Silva");
        type(register, R.id.containerEmail, "ana@example.org");
        type(register, R.id.containerPwd, "secret12");
        type(register, R.id.containerRePwd, "secret12");
        ((AppCompatCheckBox) register.findViewById(R.id.agreeSwitch)).setChecked(true);
        click(register, R.id.continueTV);
        // "already in use" is matched as part of the auth error text, not as a string resource.
        assertTrue(dialogText().contains("already in use"));
        assertNull(started(register));
    }

    @Test
    public void passwordRecoveryMailIsSentForAKnownEmail() {
        signedInUser("rita@example.org", "secret12", true);
        FirebaseAuth.getInstance().signOut();
        // RecoverActivity is reached from the forgot link on sign-in; its email field is emailET
        // itself, not a container.
        RecoverActivity recover = follow(StandIns.launch(SignInActivity.class, new Intent()).get(), R.id.forgotTV, RecoverActivity.class);
        ((android.widget.EditText) recover.findViewById(R.id.emailET)).setText("rita@example.org");
        click(recover, R.id.recoverBtn);
        assertTrue(dialogText().contains(text(R.string.recover_password_success)));
    }

    @Test
    public void passwordRecoveryFailsForAnUnknownEmail() {
        RecoverActivity recover = StandIns.launch(RecoverActivity.class, new Intent()).get();
        ((android.widget.EditText) recover.findViewById(R.id.emailET)).setText("nobody@example.org");
        click(recover, R.id.recoverBtn);
        assertTrue(dialogText().contains(text(R.string.recover_password_unsucess)));
    }

    @Test
    public void facebookUserWithoutAnEmailIsAskedToCompleteTheProfile() {
        PermissionActivity permission = follow(StandIns.launch(SignInActivity.class, new Intent()).get(), R.id.fbIV, PermissionActivity.class);
        ((AppCompatCheckBox) permission.findViewById(R.id.agreeSwitch)).setChecked(true);
        click(permission, R.id.agreeLayout);
        // A Facebook login with a null email must still lead to CompleteProfileActivity, so no
        // email is checked afterwards.
        ShadowLoginManager.loggedIn("fb-8", "Rui Costa", null);
        StandIns.settle();
        assertEquals(CompleteProfileActivity.class.getName(), started(permission));
    }
}
