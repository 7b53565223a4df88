/*
 * Holds one passenger's form values for a booking. Only name, idCard and email have setters, so
 * these are the fields a form can change after construction; description, age, the three needs
 * flags and userCat stay as they were built.
 */
package belnolor.belnolor.home.trip.buyLongRoute.dtos;

/**
 * Form data of one passenger of a booking. The needs flags say which fields the operator
 * requires; userCat marks a passenger in the signed-in user's own fare category.
 */
public class PassengerDetails_DTO {
    private String description;
    private String name;
    private int age;
    private String idCard;
    private String email;
    private boolean needsEmail;
    private boolean needsId;
    private boolean needsName;
    private boolean userCat;

    public PassengerDetails_DTO(String description, String name, int age, String idCard, String email,
                                boolean needsEmail, boolean needsId, boolean needsName, boolean userCat) {
        this.description = description;
        this.name = name;
        this.age = age;
        this.idCard = idCard;
        this.email = email;
        this.needsEmail = needsEmail;
        this.needsId = needsId;
        this.needsName = needsName;
        this.userCat = userCat;
    }

    public String getDescription() {
        return description;
    }

    public String getName() {
        return name;
    }

    /**
     * The setters store the value as given, null or empty included; nothing here checks it against
     * needsName, needsId or needsEmail, so any check that a required field is filled has to happen
     * in the caller.
     */
    public void setName(String name) {
        this.name = name;
    }

    public int getAge() {
        return age;
    }

    public String getIdCard() {
        return idCard;
    }

    public void setIdCard(String idCard) {
        this.idCard = idCard;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public boolean isNeedsEmail() {
        return needsEmail;
    }

    public boolean isNeedsId() {
        return needsId;
    }

    public boolean isNeedsName() {
        return needsName;
    }

    public boolean isUserCat() {
        return userCat;
    }
}
