package belnolor.belnolor.onBoarding;

/**
 * The sign-up screen under the name its callers start. The screen itself is CreateAccountActivity:
 * it creates an email/password account, or with the "assignAnonymous" extra links the email to the
 * anonymous user, and returns RESULT_OK to callers waiting for a result.
 */
public class RegisterActivity extends CreateAccountActivity {
}
