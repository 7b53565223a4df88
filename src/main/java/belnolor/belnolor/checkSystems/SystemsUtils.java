/*
 * Turns a platform service-status JSON response into Errors objects and shows one of them to the
 * user. getErrorsFromVolley finds the error entries in the response. getErrorsType converts each
 * entry into an Errors carrying its display kind, snack colour, up to two buttons and a link.
 * openLayoutError then picks the presentation from that kind: a GenericError activity, a snackbar
 * whose buttons can open the link in a browser, or an info dialog. The class keeps no state, and
 * every method works only on its arguments.
 */
package belnolor.belnolor.checkSystems;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.Window;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import belnolor.belnolor.Errors;
import belnolor.belnolor.home.GenericError;
import belnolor.belnolor.utils.DialogUtils;
import belnolor.belnolor.utils.TypeOfSnacks;
import belnolor.belnolor.utils.Utils;

public class SystemsUtils {

    /**
     * Returns an empty list when code is 0, and also when there is no data key or when data has
     * neither id nor actions_suspended. A data object with an id is one error for the whole
     * platform, tagged all. Otherwise scanPass and recharge under actions_suspended become one
     * entry each, in that order. Both data and actions_suspended are read as strings and parsed
     * again, so they may arrive as JSON text or as nested objects. Any JSONException, such as a
     * non-numeric code, makes the result null rather than empty.
     */
    public static ArrayList<Errors> getErrorsFromVolley(JSONObject response) {
        try {
            ArrayList<Errors> errorsArrayList = new ArrayList<>();
            if (response.has("code") && response.getInt("code") == 0) {
                return errorsArrayList;
            }

            if (response.has("data")) {
                JSONObject data = new JSONObject(response.getString("data"));
                if (data.has("id")) { // all platform error
                    errorsArrayList.add(getErrorsType(data, "all"));
                } else {
                    if (data.has("actions_suspended")) { // app error
                        JSONObject data_actions_suspended = new JSONObject(data.getString("actions_suspended"));
                        if (data_actions_suspended.has("scanPass")) {
                            errorsArrayList.add(getErrorsType(data_actions_suspended.getJSONObject("scanPass"), "scanPass"));
                        }
                        if (data_actions_suspended.has("recharge")) {
                            errorsArrayList.add(getErrorsType(data_actions_suspended.getJSONObject("recharge"), "recharge"));
                        }
                    } // other data is not handled
                }
            }

            return errorsArrayList;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Builds one Errors from a status entry, or returns null when the entry has no id or any
     * JSONException occurs. Without appDisplay the result keeps the defaults: kind
     * SomethingWentWrongException, the informative_secondary colour and no buttons. Example:
     * appDisplay {component dialog, mainAction {title Retry, actionType retry}} gives kind Dialog
     * with button 1 Retry and action retry, replacing the Ok/ok default. An unrecognised component
     * keeps the default kind.
     */
    public static Errors getErrorsType(JSONObject data, String errorType) {
        String id = null;
        String title = "";
        String message = "";
        TypeOfSnacks typeOfSnacks = new TypeOfSnacks(TypeOfSnacks.TypeColor.getTypeColor("informative_secondary"));

        Errors.ErrorType type = Errors.ErrorType.SomethingWentWrongException;
        String btn1Text = "";
        String btn1Action = "";
        String btn2Text = "";
        String btn2Action = "";
        String link = "";

        String secondaryActionActionType = "";
        try {
            if (data.has("id")) {
                id = data.getString("id");
            }
            if (data.has("title")) {
                title = data.getString("title");
            }

            if (data.has("message")) {
                message = data.getString("message");
            }
            if (data.has("appDisplay")) {
                JSONObject appDisplay = new JSONObject(data.getString("appDisplay"));
                if (appDisplay.has("component") && appDisplay.getString("component").equals("banner")) {
                    type = Errors.ErrorType.SnackBarError;
                } else if (appDisplay.has("component") && appDisplay.getString("component").equals("full_screen_message")) {
                    type = Errors.ErrorType.SpecificMessageError;
                    btn1Text = "Ok";
                    btn1Action = "ok";
                } else if (appDisplay.has("component") && appDisplay.getString("component").equals("dialog")) {
                    type = Errors.ErrorType.Dialog;
                    btn1Text = "Ok";
                    btn1Action = "ok";
                }
                // appDisplay.type overrides the default snack colour for every component kind, not
                // only for banners.
                if (appDisplay.has("type")) {
                    typeOfSnacks = new TypeOfSnacks(TypeOfSnacks.TypeColor.getTypeColor(appDisplay.getString("type")));
                }
                if (appDisplay.has("mainAction")) {
                    JSONObject mainAction = new JSONObject(appDisplay.getString("mainAction"));
                    if (mainAction.has("title")) {
                        btn1Text = mainAction.getString("title");
                    }
                    if (mainAction.has("actionType")) {
                        btn1Action = mainAction.getString("actionType");
                        // Only an open_url action stores its action value; for any other action
                        // type the action key is ignored and link stays empty.
                        if (btn1Action.equals("open_url")) {
                            if (mainAction.has("action")) {
                                link = mainAction.getString("action");
                            }
                        }
                    }
                }
                if (appDisplay.has("secondaryAction")) {
                    JSONObject secondaryAction = new JSONObject(appDisplay.getString("secondaryAction"));
                    if (secondaryAction.has("title")) {
                        btn2Text = secondaryAction.getString("title");
                    }
                    if (secondaryAction.has("actionType")) {
                        secondaryActionActionType = secondaryAction.getString("actionType");
                        btn2Action = secondaryActionActionType;
                        // The secondary action is read after the main one and both write the
                        // single link field, so when both are open_url the secondary URL wins and
                        // button 1 opens it too.
                        if (secondaryActionActionType.equals("open_url")) {
                            if (secondaryAction.has("action")) {
                                link = secondaryAction.getString("action");
                            }
                        }
                    }
                }
            }
            // id is the only required key; title and message default to empty strings.
            if (id != null) {
                return new Errors(errorType, id, title, message, type, typeOfSnacks, btn1Text, btn1Action, btn2Text, btn2Action, link);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Dispatches on the kind set by getErrorsType; any other kind, such as
     * SomethingWentWrongException, shows nothing.
     */
    public static void openLayoutError(Context context, Window window, LayoutInflater inflater, Errors errors) {
        if (errors.getErrorType() == Errors.ErrorType.SpecificMessageError) { // layout
            Intent errorIntent = new Intent(context, GenericError.class);
            // The whole Errors object travels as the extra named error, so GenericError must read
            // it under that key, and Errors has to be Serializable or Parcelable for this putExtra
            // call.
            errorIntent.putExtra("error", errors);
            context.startActivity(errorIntent);
        } else if (errors.getErrorType() == Errors.ErrorType.SnackBarError) { // snackbar
            // Each button opens getLink() in a browser only when its own action is open_url, and
            // it dismisses the snackbar in every case.
            Utils.showSnackBar(context, window, inflater, errors.getTypeOfSnacks(), errors, new Utils.ToastListener() {
                @Override
                public void onBtn1(Snackbar snackbar, Errors e) {
                    if (e.getBtn1Action().equals("open_url")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(e.getLink()));
                        context.startActivity(browserIntent);
                    }
                    snackbar.dismiss();
                }

                @Override
                public void onBtn2(Snackbar snackbar, Errors e) {
                    if (e.getBtn2Action().equals("open_url")) {
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(e.getLink()));
                        context.startActivity(browserIntent);
                    }
                    snackbar.dismiss();
                }
            }, true);
        } else if (errors.getErrorType() == Errors.ErrorType.Dialog) { // dialog
            // With no button labels, the plain info dialog shows title and message. Otherwise the
            // secondary dialog is given only the button 1 label, and its positive listener does
            // nothing.
            if (errors.getBtn2().isEmpty() && errors.getBtn1().isEmpty()) {
                DialogUtils.showDefaultInfoDialog(context, inflater, errors.getTitle(), errors.getMessage());
            } else {
                DialogUtils.showSecondaryInfoDialog(context, inflater, new DialogUtils.PositiveDialogListener() {
                    @Override
                    public void onPositiveClick() {

                    }
                }, errors.getTitle(), errors.getMessage(), errors.getBtn1(), true, true);
            }
        }
    }
}
