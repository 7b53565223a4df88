package belnolor.belnolor.account;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.testing.StandIns;

/** What the account tests share: typing into the app's form items, reading the dialog shown, a signed-in user. */
final class AccountTestSupport {
    private AccountTestSupport() {
    }

    /** Types into the text field inside one of the app's form items (FormItem, FormItem_Password). */
    static void type(Activity activity, int formItemId, String text) {
        firstOf(activity.findViewById(formItemId), EditText.class).setText(text);
    }

    /** Types into a form item of a fragment's view. */
    static void type(Activity activity, View root, int formItemId, String text) {
        firstOf(root.findViewById(formItemId), EditText.class).setText(text);
    }

    /** Lays out a list that is not on a visible window and clicks one of its rows. */
    static void clickRow(RecyclerView list, int position) {
        layOut(list);
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        StandIns.settle();
    }

    /** Measures and lays out a view that is not on a visible window, as a phone screen would. */
    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2400, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 2400);
    }

    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        StandIns.settle();
    }

    /** Clicks a view of the dialog shown last. */
    static void clickInDialog(int id) {
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewById(id).performClick();
        StandIns.settle();
    }

    /** All the text of the dialog shown last, or "" when none is showing. */
    static String dialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return "";
        StringBuilder out = new StringBuilder();
        collectText(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    /** An email/password account that is signed in, with a user document unless profile is false. */
    static String signedInUser(String email, String password, boolean profile) {
        FirebaseAuth.getInstance().createUserWithEmailAndPassword(email, password);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        if (profile) {
            Map<String, Object> user = new HashMap<>();
            user.put("id", uid);
            user.put("email", email);
            user.put("name", "Rita Lopes");
            user.put("firstName", "Rita");
            user.put("lastName", "Lopes");
            FirebaseFirestore.getInstance().collection("users").document(uid).set(user);
        }
        StandIns.settle();
        return uid;
    }

    static Map<String, Object> userDocument(String uid) {
        return FirebaseFirestore.getInstance().collection("users").document(uid).get().getResult().getData();
    }

    static void collectText(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collectText(((ViewGroup) view).getChildAt(i), out);
    }

    static <T extends View> T firstOf(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = firstOf(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
