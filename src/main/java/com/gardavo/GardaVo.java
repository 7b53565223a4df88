/*
 * Starts a payment in a separate app and reads its result through intent extras, using static
 * methods that share no state. handlePayment first runs checkInputData, and only on "000" finds
 * the target app's launch intent, copies every request field into extras and starts it.
 * handleResponse turns a result intent supplied by the caller into the same response type.
 * convertStatus attaches a fixed message to each status code for both paths.
 */
package com.gardavo;

import android.content.Context;
import android.content.Intent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GardaVo {

    /**
     * Two launch targets; the production flag in handlePayment picks which of these packages is
     * opened.
     */
    private static final String PACKAGE_NAME_PROD = "pt.sibs.android.mbway";
    private static final String PACKAGE_NAME_QA = "pt.sibs.android.mbway.qly";


    /**
     * The status "000" returned here means only that the other app was launched, not that a
     * payment succeeded, and the purchase token is always null; production must be non-null
     * because it is unboxed.
     */
    public static MBWAYPurchaseResponse handlePayment(Context context, InAppOperation operation, Boolean production){
        MBWAYPurchaseResponse response = new MBWAYPurchaseResponse();
        // The caller's own package name, sent below as the PACKAGE_NAME extra.
        String package_name = context.getPackageName();

        // Success is the literal "000" because StatusCodeInAppPurchase has no constant for it.
        String statusCode = checkInputData(operation);
        if(statusCode.equals("000")){
            Intent launchIntent = null;
            if(production)
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME_PROD);
            else
                launchIntent = context.getPackageManager().getLaunchIntentForPackage(PACKAGE_NAME_QA);


            // getLaunchIntentForPackage returns null when the chosen package is not installed or
            // has no launcher activity, which is reported as code "002".
            if(launchIntent == null){
                response.setStatus(StatusCodeInAppPurchase.APP_MB_NOT_INSTALLED.getCode());
                response.setMessage(convertStatus(StatusCodeInAppPurchase.APP_MB_NOT_INSTALLED.getCode()));
                response.setPurchaseToken(null);

            }else{

                // Amount and the currency, alias and operation type codes go in as int extras; the
                // other fields go in as String extras.
                launchIntent.putExtra(EnumInAppOperation.AMOUNT.getString(),operation.getAmount());
                launchIntent.putExtra(EnumInAppOperation.CURRENCY_CODE.getString(),operation.getCurrencyCode());
                launchIntent.putExtra(EnumInAppOperation.DATE.getString(), operation.getDate());
                launchIntent.putExtra(EnumInAppOperation.OPERATION_DESCRIPTION.getString(),operation.getOperationDescription());
                launchIntent.putExtra(EnumInAppOperation.POS_ID.getString(), operation.getPosId());
                launchIntent.putExtra(EnumInAppOperation.MERCHANT_NAME.getString(),operation.getMerchantName());
                launchIntent.putExtra(EnumInAppOperation.MERCHANT_OPERATION_ID.getString(),operation.getMerchantOperationId());
                launchIntent.putExtra(EnumInAppOperation.ALIAS_TYPE_CODE.getString(),operation.getAliasTypeCode());
                launchIntent.putExtra(EnumInAppOperation.OPERATION_TYPE_CODE.getString(),operation.getOperationTypeCode());
                launchIntent.putExtra(EnumInAppOperation.USER_TOKEN.getString(),operation.getUserToken());
                launchIntent.putExtra(EnumInAppOperation.PACKAGE_NAME.getString(),package_name);

                // setFlags replaces, rather than adds to, any flags already on the launch intent,
                // leaving only FLAG_ACTIVITY_CLEAR_TOP.
                launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                context.startActivity(launchIntent);

                // No token exists yet at this point; it can only come back later through
                // handleResponse.
                response.setStatus("000");
                response.setMessage(convertStatus("000"));
                response.setPurchaseToken(null);
            }
        }else{
            // From checkInputData this is always "102", the one failure code it returns.
            response.setStatus(statusCode);
            response.setMessage(convertStatus(statusCode));
            response.setPurchaseToken(null);
        }
        return response;
    }

    /**
     * Status, message and purchase token each stay null when the matching extra is missing, and
     * all three stay null when data or its extras are null.
     */
    public static MBWAYPurchaseResponse handleResponse(Intent data){
        MBWAYPurchaseResponse response = new MBWAYPurchaseResponse();
        if(data != null && data.getExtras() != null) {
            // The message is derived only when a status exists, so convertStatus's null branch is
            // never reached from here.
            if (data.getExtras().getString(EnumInAppOperation.RESP_STATUS.getString()) != null) {
                response.setStatus(data.getExtras().getString(EnumInAppOperation.RESP_STATUS.getString()));
                response.setMessage(convertStatus(data.getExtras().getString(EnumInAppOperation.RESP_STATUS.getString())));
            }

            if (data.getExtras().getString(EnumInAppOperation.RESP_PURCHASE_TOKEN.getString()) != null) {
                response.setPurchaseToken(data.getExtras().getString(EnumInAppOperation.RESP_PURCHASE_TOKEN.getString()));
            }
        }
        return response;
    }

    /**
     * Checks run in a fixed order and the first failure returns "102"; currencyCode, aliasTypeCode
     * and operationTypeCode are not checked. operation and its date must be non-null, since
     * Pattern.matcher throws NullPointerException on null input.
     */
    public static String checkInputData(InAppOperation operation) {
        // Accepts a four-digit year, month 01–12, day 01–31, time 00–23:00–59:00–59, then a
        // required signed offset: plus 00–14 or minus 00–12 hours, with minutes 00–59. A "Z"
        // suffix or fractional seconds fails.
        final String EXP_REGEX_DATE = "^[0-9]{4}-(0[1-9]|1[0-2])-(0[1-9]|[1-2][0-9]|3[0-1])T([0-1][0-9]|2[0-3]):([0-5][0-9]):([0-5][0-9])(\\+(0[0-9]|1[0-4])|(-(0[0-9]|1[0-2]))):([0-5][0-9])$";
        Pattern pattern = Pattern.compile(EXP_REGEX_DATE);
        Matcher matcher = pattern.matcher(operation.getDate());

        if(!matcher.matches()){
            return StatusCodeInAppPurchase.ERROR_VALIDATING_FIELDS.getCode();
        }else if(operation.getUserToken() == null || operation.getUserToken().length() != 128){
            return StatusCodeInAppPurchase.ERROR_VALIDATING_FIELDS.getCode();
        }else if(operation.getAmount() <= 0){
            return StatusCodeInAppPurchase.ERROR_VALIDATING_FIELDS.getCode();
        }else if(!(operation.getPosId() != null && operation.getPosId().length() <= 10)){
            return StatusCodeInAppPurchase.ERROR_VALIDATING_FIELDS.getCode();
        }else if(!(operation.getOperationDescription() != null && operation.getOperationDescription().length() <= 256)){
            return StatusCodeInAppPurchase.ERROR_VALIDATING_FIELDS.getCode();
        }else if(!(operation.getMerchantName() != null && operation.getMerchantName().length() <= 50)){
            return StatusCodeInAppPurchase.ERROR_VALIDATING_FIELDS.getCode();
        }else if(!(operation.getMerchantOperationId() != null && operation.getMerchantOperationId().length() <= 20)){
            return StatusCodeInAppPurchase.ERROR_VALIDATING_FIELDS.getCode();
        }
        return "000";
    }

    /**
     * Each known code maps to a fixed message; any other code, including UNKNOWN's "EMPTY", gets
     * "generic error", and null gets its own message.
     */
    public static String convertStatus(String code){
        if(code != null) {
            if (code.equals("000")) {
                return "Sucesso";
            }else if (code.equals(StatusCodeInAppPurchase.OPERATION_REJECTED.getCode())) {
                return "Operação rejeitada permanentemente";
            }else if (code.equals(StatusCodeInAppPurchase.APP_MB_NOT_INSTALLED.getCode())) {
                return "App MB WAY não instalada";
            }else if (code.equals(StatusCodeInAppPurchase.OPERATION_REJECTED_RECOVERABLE.getCode())) {
                return "Operação rejeitada mas recuperável";
            }else if (code.equals(StatusCodeInAppPurchase.ERROR_VALIDATING_FIELDS.getCode())) {
                return "Erros de validação de mensagem";
            }else{
                return "generic error";
            }
        }else{
            return "error code null";
        }
    }
}
