/*
 * Carries an error's display data (type, title, message, numeric code, snack type, up to two
 * buttons with their actions, and a link) and passes it between Android components as a
 * Parcelable. Each constructor fills a different subset of fields and leaves the rest null.
 * writeToParcel and the Parcel constructor must keep the same field order so each value is read
 * back into the field it came from.
 */
package belnolor.belnolor;

import android.os.Parcel;
import android.os.Parcelable;

import belnolor.belnolor.utils.TypeOfSnacks;

public class Errors implements Parcelable {

    private String errorId;
    private String actionsSuspended;
    private String title;
    private String message;
    /**
     * Defaults to -1 when no code is given. Only the four-argument constructor and setErrorCode change it.
     */
    private int errorCode = -1;
    private TypeOfSnacks typeOfSnacks;
    private ErrorType errorType;
    private String btn1;
    private String btn1Action;
    private String btn2;
    private String btn2Action;
    private String link;

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side shifts
     * every later value into the wrong field.
     */
    protected Errors(Parcel in) {
        actionsSuspended = in.readString();
        errorId = in.readString();
        title = in.readString();
        message = in.readString();
        // The enum travels as its name, so valueOf rebuilds it and throws IllegalArgumentException
        // for a name not in ErrorType.
        errorType = ErrorType.valueOf(in.readString());
        btn1 = in.readString();
        btn1Action = in.readString();
        btn2 = in.readString();
        btn2Action = in.readString();
        link = in.readString();
        errorCode = in.readInt();
        // Passes TypeOfSnacks's class loader so the nested parcelable's CREATOR can be found when
        // unmarshalling.
        typeOfSnacks = in.readParcelable(TypeOfSnacks.class.getClassLoader());
    }

    /**
     * Required by the Parcelable contract: the framework calls createFromParcel to rebuild an
     * Errors and newArray to allocate typed arrays.
     */
    public static final Creator<Errors> CREATOR = new Creator<Errors>() {
        @Override
        public Errors createFromParcel(Parcel in) {
            return new Errors(in);
        }

        @Override
        public Errors[] newArray(int size) {
            return new Errors[size];
        }
    };

    /**
     * Full constructor for errors that carry buttons, actions and a link; errorCode keeps its
     * default of -1.
     */
    public Errors(String actionsSuspended, String errorId, String title, String message, ErrorType errorType, TypeOfSnacks typeOfSnacks, String btn1, String btn1Action, String btn2, String btn2Action, String link) {
        this.actionsSuspended = actionsSuspended;
        this.errorId = errorId;
        this.title = title;
        this.message = message;
        this.errorType = errorType;
        this.typeOfSnacks = typeOfSnacks;
        this.btn1 = btn1;
        this.btn1Action = btn1Action;
        this.btn2 = btn2;
        this.btn2Action = btn2Action;
        this.link = link;
    }

    /**
     * Sets only the type, so title, message and the other strings stay null and errorCode stays
     * -1.
     */
    public Errors(ErrorType errorType) {
        this.errorType = errorType;
    }

    public Errors(ErrorType errorType, String title, String message) {
        this.errorType = errorType;
        this.title = title;
        this.message = message;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(actionsSuspended);
        dest.writeString(errorId);
        dest.writeString(title);
        dest.writeString(message);
        // name() is called on errorType, so an instance written to a Parcel needs a non-null type,
        // which only the constructors and setErrorType provide.
        dest.writeString(errorType.name());
        dest.writeString(btn1);
        dest.writeString(btn1Action);
        dest.writeString(btn2);
        dest.writeString(btn2Action);
        dest.writeString(link);
        dest.writeInt(errorCode);
        // Passes flags through so the nested parcelable is written under the same context as this
        // object.
        dest.writeParcelable(typeOfSnacks, flags);
    }

    /**
     * Each constant is written to the Parcel by name, so the reading side needs the same set of
     * constants.
     */
    public enum ErrorType {
        SomethingWentWrongException, SpecificMessageError, Dialog, SnackBarError, BannerError
    }

    public String getActionsSuspended() {
        return actionsSuspended;
    }

    public void setActionsSuspended(String actionsSuspended) {
        this.actionsSuspended = actionsSuspended;
    }

    public Errors(ErrorType errorType, String title, String message, int errorCode) {
        this.errorType = errorType;
        this.title = title;
        this.message = message;
        this.errorCode = errorCode;
    }

    public ErrorType getErrorType() {
        return errorType;
    }

    public void setErrorType(ErrorType errorType) {
        this.errorType = errorType;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public String getBtn1() {
        return btn1;
    }

    public void setBtn1(String btn1) {
        this.btn1 = btn1;
    }

    public String getBtn2() {
        return btn2;
    }

    public void setBtn2(String btn2) {
        this.btn2 = btn2;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getErrorId() {
        return errorId;
    }

    public void setErrorId(String errorId) {
        this.errorId = errorId;
    }

    public TypeOfSnacks getTypeOfSnacks() {
        return typeOfSnacks;
    }

    public void setTypeOfSnacks(TypeOfSnacks typeOfSnacks) {
        this.typeOfSnacks = typeOfSnacks;
    }

    public String getBtn1Action() {
        return btn1Action;
    }

    public void setBtn1Action(String btn1Action) {
        this.btn1Action = btn1Action;
    }

    public String getBtn2Action() {
        return btn2Action;
    }

    public void setBtn2Action(String btn2Action) {
        this.btn2Action = btn2Action;
    }
}
