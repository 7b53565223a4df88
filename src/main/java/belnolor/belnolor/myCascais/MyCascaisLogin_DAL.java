/*
 * Signs a MyCascais user into Firebase Authentication, creating the account on first use, and
 * stores the MyCascais data on the user record read through Firebase_DAL. Results go to
 * MyCascaisLoginListener. onSuccess follows a record update, firstSignIn means the record is
 * missing or could not be read, and onFailure means missing input or a failed account creation.
 * The constructor's Activity hosts the error dialogs and scopes the create-user callback.
 */
package belnolor.belnolor.myCascais;

import android.app.Activity;
import android.util.Log;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;

import belnolor.belnolor.R;
import belnolor.belnolor.firebase.Firebase_DAL;
import belnolor.belnolor.myCascais.dal.dto.MyCascais_DTO;
import belnolor.belnolor.profile.dtos.User;

public class MyCascaisLogin_DAL {

    private Activity activity;
    private MyCascaisLoginListener mListener;
    private FirebaseAuth mAuth;

    public MyCascaisLogin_DAL(Activity activity, MyCascaisLoginListener mListener) {
        this.activity = activity;
        this.mListener = mListener;

        mAuth = FirebaseAuth.getInstance();
    }

    /**
     * Shows a non-cancelable alert whose only button just closes it; the title and button are
     * string resource IDs, and the message is plain text.
     */
    private void showMessageDialog(int title, String message, int buttonTitle) {
        AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.MyCustomMaterialTheme));
        builder.setCancelable(false)
                .setTitle(activity.getString(title))
                .setMessage(message)
                .setPositiveButton(buttonTitle, (dialogInterface, i) -> {
                });

        builder.create().show();
    }

    public void signInWithMyCascais(MyCascais_DTO mCascaisDTO) {
        // Both the email and the MyCascais ID must be non-null and non-empty; otherwise onFailure
        // is called without any network request.
        if (mCascaisDTO.getEmail() != null && !mCascaisDTO.getEmail().equalsIgnoreCase("")
                && mCascaisDTO.getMyCascaisID() != null && !mCascaisDTO.getMyCascaisID().equalsIgnoreCase("")) {

            // The MyCascais ID serves as the Firebase password, so the same ID must be supplied on
            // every sign-in for that email.
            mAuth.signInWithEmailAndPassword(mCascaisDTO.getEmail(), mCascaisDTO.getMyCascaisID())
                    .addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            //create user
                            mAuth.createUserWithEmailAndPassword(mCascaisDTO.getEmail(), mCascaisDTO.getMyCascaisID())
                                    .addOnCompleteListener(activity, createUserTask -> {
                                        Log.d("MyCascaisLogin", "createUserWithEmail:onComplete:" + createUserTask.isSuccessful());

                                        if (createUserTask.isSuccessful()) {
                                            signInWithMyCascais(mCascaisDTO);
                                        } else {
                                            mListener.onFailure();
                                            showMessageDialog(R.string.signin_email_error_title, createUserTask.getException().getLocalizedMessage(), R.string.signin_email_error_option);
                                        }
                                    });
                        } else {
                            FirebaseUser firebaseUser = mAuth.getCurrentUser();

                            // If getCurrentUser returns null here, no listener method is called.
                            if (firebaseUser != null) {
                                // The result of the email update is not awaited; the user record
                                // is read right away.
                                firebaseUser.updateEmail((mCascaisDTO.getEmail()));
                                Firebase_DAL.getInstance().getUser(firebaseUser.getUid(),
                                        documentSnapshot -> {
                                            if (documentSnapshot.exists()) {
                                                User user = documentSnapshot.toObject(User.class);
                                                // The document ID is copied into the User so that
                                                // the record written back keeps the same ID.
                                                user.setId(documentSnapshot.getId());
                                                //set mycascas information
                                                user.setMobicascaisRaw(mCascaisDTO);
                                                Firebase_DAL.getInstance().updateUser(documentSnapshot.getId(),user);

                                                mListener.onSuccess();

                                            } else {
                                                mListener.firstSignIn();
                                            }
                                        }, e -> mListener.firstSignIn());
                            }
                        }
                    });
        } else {
            mListener.onFailure();
        }
    }

    public interface MyCascaisLoginListener {
        void onSuccess();
        void onFailure();
        void firstSignIn();
    }

}
