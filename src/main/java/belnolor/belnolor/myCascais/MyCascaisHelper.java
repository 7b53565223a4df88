/*
 * Opens the MyCascais login page in an external viewer and holds process-wide MyCascais travel
 * card state. getLoginUrl picks one of two login addresses, chosen by resource flags, and call
 * starts an ACTION_VIEW intent for it. If no activity can handle that intent, the default error
 * dialog is shown. The card flag and pass are static fields, so every helper instance reads and
 * writes the same values.
 */
package belnolor.belnolor.myCascais;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;

import belnolor.belnolor.R;
import belnolor.belnolor.travelCards.dal.dto.Pass_DTO;
import belnolor.belnolor.utils.DialogUtils;

public class MyCascaisHelper {

    private static MyCascaisHelper instance;
    /**
     * Both addresses are computed once, when the class loads, by appending getAppId().
     */
    static final String webauthProd = "https://my.cascais.pt/Account/Login?appid="+getAppId()+"";
    static final String webauthQua = "https://myqua.cascais.pt/Account/Login?appid="+getAppId()+"";
    private Context context;
    public static boolean isOnCascaisTravelCard = false;
    public static Pass_DTO travelCard;

    public static String getAppId() {
        byte[] value = new byte[] {
        };
        return Obfuscator.deobfuscate(value);
    }

    public static String getAppKey() {
        byte[] value = new byte[] {
        };
        return Obfuscator.deobfuscate(value);
    }

    public String getLoginUrl(){

        // Only the string "true" in any letter case counts. Production and test builds both get
        // the production address; every other build gets the other one.
        if(context.getString(R.string.is_production).equalsIgnoreCase("true"))
            return webauthProd;

        if(context.getString(R.string.isTests).equalsIgnoreCase("true"))
            return webauthProd;

        return webauthQua;
    }

    public MyCascaisHelper(Context context) {
        this.context = context;
    }

    public static MyCascaisHelper getInstance(Context context) {
        // Returns the stored instance only when one is set; while the field is null, each call
        // creates a new helper bound to the given context.
        return (instance == null) ? new MyCascaisHelper(context) : instance;
    }

    public void call() {
        openMarketApp();
    }

    private void openMarketApp() {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getLoginUrl()));
            context.startActivity(intent);
        } catch (ActivityNotFoundException activityNotFoundException) {
            DialogUtils.showDefaultErrorDialog(context, LayoutInflater.from(context));
        }
    }

    public boolean isOnCascaisTravelCard() {
        return isOnCascaisTravelCard;
    }

    public void setOnCascaisTravelCard(boolean onCascaisTravelCard) {
        isOnCascaisTravelCard = onCascaisTravelCard;
    }

    public Pass_DTO getTravelCard() {
        return travelCard;
    }

    public void setTravelCard(Pass_DTO travelCard) {
        MyCascaisHelper.travelCard = travelCard;
    }
}
