/*
 * Holds a user profile and converts it to and from a string-keyed map through encode and decode.
 * Empty strings and a birthDate of -1 act as "unset" markers. The no-arg constructor starts every
 * string field at "", encode omits any field still holding its marker, and decode restores the
 * marker for each absent key. The mobicascais field is kept as a MyCascais_DTO but is exposed and
 * accepted in its Firebase map form, and encode nests that map under its own key. birthDate is
 * stored in seconds, and the millisecond accessors convert on the way in and out.
 */
package belnolor.belnolor.profile.dtos;

import java.util.HashMap;
import java.util.Map;

import belnolor.belnolor.firebase.FirebaseObject;
import belnolor.belnolor.myCascais.dal.dto.MyCascais_DTO;

public class User implements FirebaseObject
{
	/**
	 * These are the map keys shared by encode and decode; renaming one changes the stored format,
	 * so maps written under the old name no longer decode that field.
	 */
	private static String NAME = "name";
	private static String ID = "id";
	private static String FIRSTNAME = "firstName";
	private static String LASTNAME = "lastName";
	private static String EMAIL = "email";
	private static String GENDER = "gender";
	private static String PICTURE_URL = "pictureURL";
	private static String NIF = "nif";
	private static String MOBICASCAIS_KEY = "mobicascais";
	private static String APP_VERSION_KEY = "appVersion";
	private static String BIRTHDATE = "birthDate";
	private static String MOBILE = "mobile";
	private static String ABOARD = "aboard";
	private static String LANGUAGE = "language";
	private static String ADVANCED = "advanced";
	private static String VEHICLES = "vehicles";

	private String name;
	private String id;
	private String firstName;
	private String lastName;
	private String email;
	private int gender;
	private String pictureURL;
	private String nif;
	private MyCascais_DTO mobicascais;
	private String appVersion;
	private long birthDate;
	private String mobile;
	private boolean aboard;
	private String language;

	/**
	 * Starts each string at the empty marker and birthDate at -1, so a fresh User encodes only
	 * aboard and gender, and id stays null.
	 */
	public User(){
		this.aboard = true;
		this.birthDate = -1;
		this.email = "";
		this.firstName = "";
		this.lastName = "";
		this.gender = 2;
		this.name = "";
		this.mobile = "";
		this.nif = "";
		this.pictureURL = "";
		this.language = "";
		this.appVersion = "";
	}

	/**
	 * Stores the arguments as given. encode calls equals on each string field, so passing null for
	 * name, firstName, lastName, email, nif, mobile, pictureURL, language or appVersion makes
	 * encode throw NullPointerException.
	 */
	public User(String id, boolean aboard, long birthDate, String email, String firstName, String
        lastName, int gender, String name, String nif, String mobile, String pictureURL, String
                        language, String appVersion, MyCascais_DTO mcascais) {
		this.id = id;
		this.aboard = aboard;
		this.birthDate = birthDate;
		this.email = email;
		this.firstName = firstName;
		this.lastName = lastName;
		this.gender = gender;
		this.name = name;
		this.nif = nif;
		this.mobile = mobile;
		this.pictureURL = pictureURL;
		this.language = language;
		this.appVersion = appVersion;
		this.mobicascais = mcascais;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public boolean isAboard() {
		return aboard;
	}

	public void setAboard(boolean aboard) {
		this.aboard = aboard;
	}

	public long getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(long birthDate) {
		this.birthDate = birthDate;
	}

	// birthDate is kept in seconds
	public long getBirthDateInMs(){
		// For example, a stored 1,600,000 returns 1,600,000,000. The unset marker -1 comes back as
		// -1000, so test getBirthDate against -1 before converting.
		return this.birthDate*1000;
	}

	public void setBirthDateInMs(long birthDateInMs){
		// Integer division drops the sub-second part, so 1999 ms stores 1 and reads back as 1000
		// ms.
		this.birthDate = birthDateInMs/1000;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public int getGender() {
		return gender;
	}

	public void setGender(int gender) {
		this.gender = gender;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getNif() {
		return nif;
	}

	public void setNif(String nif) {
		this.nif = nif;
	}

	public String getPictureURL() {
		return pictureURL;
	}

	public void setPictureURL(String pictureURL) {
		this.pictureURL = pictureURL;
	}

	public String getLanguage() {
		return language;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	/**
	 * Returns the DTO's Firebase map form rather than the DTO itself, or null when none is set;
	 * getMobicascaisRaw gives the object.
	 */
	public HashMap<String, Object> getMobicascais() {

		if(this.mobicascais!=null) {
			return this.mobicascais.getFirebaseObj();
		}
		else return null;
	}

	public MyCascais_DTO getMobicascaisRaw() {
		return this.mobicascais;
	}

	public void setMobicascaisRaw(MyCascais_DTO mCascaisDto){
		this.mobicascais = mCascaisDto;
	}

	/**
	 * Wraps the map in an anonymous MyCascais_DTO subclass whose instance initializer decodes it.
	 * Because it is declared in an instance method, that subclass also holds a reference to this
	 * User.
	 */
	public void setMobicascais(final HashMap<String,Object> mobicascais) {
		this.mobicascais = new MyCascais_DTO(){{
            this.decodeFromFirebase(mobicascais);
        }};
	}

	@Override
	public Map<String, Object> encode()
	{
		// Only aboard and gender are written unconditionally. id is never written, although decode
		// reads it from the id key.
		Map<String, Object> result = new HashMap<String, Object>();

		if (!this.name.equals(""))
			result.put(NAME, this.name);
		if (!this.firstName.equals(""))
			result.put(FIRSTNAME, this.firstName);
		if (!this.lastName.equals(""))
			result.put(LASTNAME, this.lastName);
		if (this.birthDate != -1)
			result.put(BIRTHDATE, this.birthDate);
		if (!this.email.equals(""))
			result.put(EMAIL, this.email);
		result.put(ABOARD, this.aboard);
		result.put(GENDER, this.gender);
		if (!this.nif.equals(""))
			result.put(NIF, this.nif);
		if (!this.mobile.equals(""))
			result.put(MOBILE, this.mobile);
		if (!this.pictureURL.equals(""))
			result.put(PICTURE_URL, this.pictureURL);
		if (!this.language.equals(""))
			result.put(LANGUAGE, this.language);
		if (!this.appVersion.equals(""))
			result.put(APP_VERSION_KEY, this.appVersion);
		if(this.mobicascais != null)
			result.put(MOBICASCAIS_KEY, this.mobicascais.getFirebaseObj());
		return result;
	}

	@Override
	public void decode(Map<String, Object> objectMap)
	{
		// An absent string key leaves the field as "", and an absent birthDate as -1. Absent gender
		// or aboard keys throw NullPointerException on unboxing. gender accepts any boxed number,
		// including a Long.
		this.name = objectMap.containsKey(NAME) ? (String) objectMap.get(NAME) : "";
		this.gender = ((Number) objectMap.get(GENDER)).intValue();
		this.lastName = objectMap.containsKey(LASTNAME) ? (String) objectMap.get(LASTNAME) : "";
		this.firstName = objectMap.containsKey(FIRSTNAME) ? (String) objectMap.get(FIRSTNAME) : "";
		this.email = objectMap.containsKey(EMAIL) ? (String) objectMap.get(EMAIL) : "";
		this.birthDate = objectMap.containsKey(BIRTHDATE) ? (Long) objectMap.get(BIRTHDATE) : -1;
		this.aboard = (boolean) objectMap.get(ABOARD);
		// Becomes null when the map has no id key.
		this.id = (String) objectMap.get(ID);
		this.nif = objectMap.containsKey(NIF) ? (String) objectMap.get(NIF) : "";
		this.mobile = objectMap.containsKey(MOBILE) ? (String) objectMap.get(MOBILE) : "";
		this.pictureURL = objectMap.containsKey(PICTURE_URL) ? (String) objectMap.get(PICTURE_URL) : "";
		this.language = objectMap.containsKey(LANGUAGE) ? (String) objectMap.get(LANGUAGE) : "";
		this.appVersion = objectMap.containsKey(APP_VERSION_KEY) ? (String) objectMap.get(APP_VERSION_KEY) : "";
		// When the key is absent, mobicascais keeps whatever value it had before instead of being
		// cleared, so decoding into a reused User can carry over an earlier DTO.
		if(objectMap.containsKey(MOBICASCAIS_KEY)) {
            final Map<String, Object> finalObjectMap = objectMap;
			this.mobicascais = new MyCascais_DTO(){{
                // The cast requires the nested value to be a HashMap; any other Map type throws
                // ClassCastException.
                this.decodeFromFirebase((HashMap<String,Object>)finalObjectMap.get(MOBICASCAIS_KEY));
            }};
		}
	}

}
