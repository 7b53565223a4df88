/*
 * Models one card read as a pass holding its loaded products, and converts it between several
 * forms: XML and JSON card-read responses through the static parse methods, the platform's JSON
 * through fromBelnolorPlatform, a locally stored JSON form through encode and decode, Android
 * Parcels, and an outbound web-service JSON through getBelnolorWsObject. The nested static classes
 * describe each load with its balance, recharge, cancel and pending-load details, plus the holder
 * and the profile, and each has the same platform, encode, decode and Parcel methods. Null fields
 * and -1 numbers mean unset, and the JSON writers leave them out. A newer read is merged into a
 * held pass by cloneCard, which keeps existing transaction objects by matching product names
 * through cloneTransactions and Transaction_DTO.clone. Every Parcel constructor must read its
 * fields in the same order its writeToParcel writes them.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import belnolor.belnolor.myCascais.dal.dto.CustomerViverCascais_DTO;
import belnolor.belnolor.myCascais.dal.dto.MyCascais_DTO;
import belnolor.belnolor.profile.dtos.Operator_DTO;
import belnolor.belnolor.routes.dto.Fare_DTO;
import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.routes.dto.Belnolor_DTO;

/**
 * Card-level record whose fields are mostly optional. A null string, a scannablePassId of -1 and
 * an order of -1 all mean not set, and encode and getBelnolorWsObject skip fields that hold these
 * values, so those sentinels must not be given other meanings.
 */
public class Pass_DTO extends Belnolor_DTO {

    // ********* Attributes *********
    private String serialNumber;
    private String cardId;
    private String cardNumber;
    /**
     * -1 means unset. Both static parse methods pass -1, encode and getBelnolorWsObject leave it
     * out, and cloneCard keeps the current value whenever the incoming pass carries -1.
     */
    private int scannablePassId = -1;
    private Holder_DTO holder;
    private RouteDate_DTO expireDate;
    private RouteDate_DTO issueDate;
    private String group;
    private String layout;
    /**
     * Every constructor starts this as an empty list, or the caller's list. fromBelnolorPlatform
     * and decode replace it whole when their JSON has the key, while cloneTransactions edits it in
     * place.
     */
    private ArrayList<Transaction_DTO> transactions;
    private Profile_DTO profile;
    /**
     * Unlike most fields, written by encode and getBelnolorWsObject even when false, so the
     * receiver always sees an explicit value.
     */
    private boolean blacklisted;
    /**
     * Both static parse methods set this to the moment of parsing, not to any date found in the
     * response.
     */
    private RouteDate_DTO readDate;
    private String sessionId;
    private String correlationId;
    private String faqUrl;
    private String renewCardUrl;
    private ArrayList<Operator_DTO> operators;
    private String mobilityPlan;
    /**
     * Read only by decode and written only by encode, and only when not -1. The platform form, the
     * web-service form and cloneCard never touch it.
     */
    private int order;
    private String type;
    /**
     * This flag and canRemove below are always written by encode and getBelnolorWsObject, even
     * when false, and cloneCard leaves both unchanged.
     */
    private boolean canMigrateToDigital = false;
    private boolean canRemove = false;

    // ********* Constructor *********

    public Pass_DTO() {
        // Sets the same defaults as the other constructors: an empty transaction list, not
        // blacklisted, both flags false, order -1. scannablePassId keeps its field default of -1.
        this.transactions = new ArrayList<>();
        this.blacklisted = false;
        this.canMigrateToDigital = false;
        this.canRemove = false;
        this.order = -1;
    }

    /**
     * Used by both static parse methods. The empty list created first is replaced by the caller's
     * list, so the pass stores that same list object. Fields with no parameter here, such as
     * sessionId, operators, type and mobilityPlan, stay null.
     */
    public Pass_DTO(String serialNumber, String cardId, String cardNumber, int scannablePassId, Holder_DTO holder,
                    RouteDate_DTO expireDate, RouteDate_DTO issueDate, String group, String layout,
                    ArrayList<Transaction_DTO> transactions, Profile_DTO profile, boolean blacklisted,
                    RouteDate_DTO readDate) {
        this.transactions = new ArrayList<>();
        this.canMigrateToDigital = false;
        this.canRemove = false;
        this.order = -1;
        this.serialNumber = serialNumber;
        this.cardId = cardId;
        this.cardNumber = cardNumber;
        this.scannablePassId = scannablePassId;
        this.holder = holder;
        this.expireDate = expireDate;
        this.issueDate = issueDate;
        this.group = group;
        this.layout = layout;
        this.transactions = transactions;
        this.profile = profile;
        this.blacklisted = blacklisted;
        this.readDate = readDate;
    }

    /**
     * Builds a pass from customer account data instead of a card read. The serial number and card
     * ID are both the same account ID, the holder gets only a name, and each benefit token that
     * carries a contract becomes one transaction. viverCascaisData may be null, which leaves the
     * transaction list empty. myCascaisData is dereferenced unconditionally, so it must not be
     * null.
     */
    public Pass_DTO(MyCascais_DTO myCascaisData, CustomerViverCascais_DTO viverCascaisData) {
        this.transactions = new ArrayList<>();
        this.blacklisted = false;
        this.canMigrateToDigital = false;
        this.canRemove = false;
        this.order = -1;

        this.layout = "Viver Cascais";
        this.serialNumber = myCascaisData.getMyCascaisID();

        this.holder = new Holder_DTO();
        this.holder.setName(myCascaisData.getName());

        this.cardId = myCascaisData.getMyCascaisID();
        this.scannablePassId = 2;//Viver Cascais

        if (viverCascaisData != null) {
            this.transactions = new ArrayList<>();
            if (viverCascaisData.getBenefitTokens() != null) {
                // getBenefitTokens() is called again on every pass through the loop, so the bound
                // and each item come from the same list the getter returns each time.
                for (int i = 0; i < viverCascaisData.getBenefitTokens().size(); i++) {
                    // A new formatter is made for each token. The pattern has no zone field, so
                    // the strings are read as wall-clock time in the device's default zone, and
                    // that same zone ID is stored in each RouteDate_DTO built below.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());
                    Date date;

                    CustomerViverCascais_DTO.BenefitTokens_DTO viverCascaisTransaction = viverCascaisData.getBenefitTokens().get(i);

                    // A token whose JSON contract is null, or the literal text "null" in any case
                    // with surrounding spaces ignored, produces no transaction. The contract
                    // becomes the QR code, and fromBelnolorPlatform likewise drops MobiCascais
                    // transactions that have none.
                    if (viverCascaisTransaction.getJSONContract() != null && !viverCascaisTransaction.getJSONContract().trim().equalsIgnoreCase("null")) {
                        Transaction_DTO transactionDto = new Transaction_DTO();
                        // The name joins a fixed prefix with the token's profile name.
                        // cloneTransactions later matches transactions by this name, so two tokens
                        // with the same profile name would match the same held transaction.
                        transactionDto.productName = "Viver Cascais " + viverCascaisTransaction.getProfileName();
                        // The IDs are built from the account and benefit IDs. For customer 17 and
                        // benefit 5, cardLoadId is "17-5", productId is "benefit5" and id is
                        // "viverCascais5".
                        transactionDto.cardLoadId = viverCascaisData.getCustomerId() + "-" + viverCascaisTransaction.getBenefitId();
                        transactionDto.productId = "benefit" + viverCascaisTransaction.getBenefitId();
                        transactionDto.id = "viverCascais" + viverCascaisTransaction.getBenefitId();

                        // Both dates share one try block. If the start date fails to parse, the
                        // expiration date is never attempted and both stay null. If only the
                        // expiration date fails, loadDate is kept.
                        try {

                            //loadDate
                            date = formatter.parse(viverCascaisTransaction.getStartDate());
                            transactionDto.loadDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());

                            //expireDate
                            date = formatter.parse(viverCascaisTransaction.getExpirationDate());
                            transactionDto.expireDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());

                        } catch (ParseException e) {
                            e.printStackTrace();
                        }

                        //Contract
                        transactionDto.isIssued = true;
                        // isIssued is set directly, but hasIsIssued stays false, so encode and
                        // getBelnolorWsJSON write no isIssued for these transactions.
                        transactionDto.qrCode = viverCascaisTransaction.getJSONContract();

                        //loadOperator
                        transactionDto.loadOperator = "MobiCascais";

                        // Only tokens that passed the contract check reach this line, so
                        // transaction order is token order with the skipped tokens left out.
                        this.transactions.add(transactionDto);
                    }
                }
            }
        }
    }

    // ********* Constuctor Services *********

    public static Pass_DTO parse(Document doc) {
        // Builds a pass from a card-read XML response. Each lookup uses the qualified tag name
        // with its a: prefix and searches the whole document, so a card field takes the first
        // match in document order. A missing element leaves the value null, and a date that fails
        // to parse is logged and left null. The holder and profile objects are always created,
        // even when all their fields are null. readDate is the current time and scannablePassId is
        // passed as -1.
        String serialNumber  = null, profileName = null, holderName = null, number = null, group = null,
                cardId = null, layout = null;
        RouteDate_DTO holderBirthDate = null, cardExpireDate = null, issueDate = null,
                profileExpireDate = null;
        boolean blackListed;
        ArrayList<Transaction_DTO> transactions = new ArrayList<>();
        Holder_DTO holder = null;
        Profile_DTO profile = null;
        RouteDate_DTO readDate;
        String pattern = "yyyy-MM-dd'T'HH:mm:ss";
        String photoUrl = null;

        Locale locale = Locale.getDefault();
        // One formatter, in the device locale and default zone, serves every date in this call.
        // The pattern has no zone, so each time is read as local wall-clock time.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);
        Date date;

        /*********************                   Parsing CardInfo               ******************************/
        NodeList nodeList;

        //Profile-Name
        nodeList = doc.getElementsByTagName("a:Name");
        // getElementsByTagName searches the whole tree, so the a:Name that comes first in the
        // response wins, wherever it is nested.
        if (nodeList.getLength() > 0)
            profileName = nodeList.item(0).getTextContent();


        //Holder-Name
        nodeList = doc.getElementsByTagName("a:HolderName");
        if (nodeList.getLength() > 0)
            holderName = nodeList.item(0).getTextContent();

        //Birth-Date
        nodeList = doc.getElementsByTagName("a:BirthDate");
        if (nodeList.getLength() > 0) {
            try {
                // The node list is fetched a second time rather than reusing nodeList, but both
                // calls return the same first element.
                date = formatter.parse(doc.getElementsByTagName("a:BirthDate").item(0).getTextContent());
                holderBirthDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //PhotoUrl
        nodeList = doc.getElementsByTagName("a:PhotoUrl");
        if (nodeList.getLength() > 0)
            photoUrl = nodeList.item(0).getTextContent();

        // Created even when the name, birth date and photo URL are all null, so the pass always
        // has a holder object.
        holder = new Holder_DTO(holderName, holderBirthDate, photoUrl);

        //Card-Number
        nodeList = doc.getElementsByTagName("a:Number");
        if (nodeList.getLength() > 0)
            number = nodeList.item(0).getTextContent();

        //SerialNumber
        nodeList = doc.getElementsByTagName("a:SerialNumber");
        if (nodeList.getLength() > 0)
            serialNumber = nodeList.item(0).getTextContent();

        //Layout
        nodeList = doc.getElementsByTagName("a:Layout");
        if (nodeList.getLength() > 0)
            layout = nodeList.item(0).getTextContent();

        //cardId
        nodeList = doc.getElementsByTagName("a:CardID");
        if (nodeList.getLength() > 0)
            cardId = nodeList.item(0).getTextContent();

        //IssueDate
        nodeList = doc.getElementsByTagName("a:IssueDate");
        if (nodeList.getLength() > 0) {
            try {
                date = formatter.parse(doc.getElementsByTagName("a:IssueDate").item(0).getTextContent());
                issueDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        //Expire-Dates
        nodeList = doc.getElementsByTagName("a:ExpireDate");
        // a:ExpireDate occurs in several places, including inside each load transaction, so the
        // parent element's name decides which date this is. Under a:CardData it is the card's
        // expiry, under the profile element it is the profile's expiry, and under any other parent
        // it is ignored here. The loop stops once both dates are set, and until then a later match
        // under the same parent replaces an earlier one. A parse failure skips only that node.
        for (int i = 0; i < nodeList.getLength(); i++) {

            try {
                if (nodeList.item(i).getParentNode().getNodeName().equalsIgnoreCase("a:CardData")) {
                    date = formatter.parse(nodeList.item(i).getTextContent());
                    cardExpireDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());
                } else if (nodeList.item(i).getParentNode().getNodeName().equalsIgnoreCase("a:CardReadOutput.VivaCard.Profile")) {
                    date = formatter.parse(nodeList.item(i).getTextContent());
                    profileExpireDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());
                }

                if (cardExpireDate != null && profileExpireDate != null)
                    break;

            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // Always created, with a null name and a null expiry if neither element was found. encode
        // and getBelnolorWsObject then omit a profile whose name is null.
        profile = new Profile_DTO(profileName, profileExpireDate);

        //Group
        nodeList = doc.getElementsByTagName("a:Group");
        if (nodeList.getLength() > 0)
            group = nodeList.item(0).getTextContent();

        //isBlackListed
        nodeList = doc.getElementsByTagName("a:BlackListed");
        // Only the text "true", in any case, sets the flag. Any other text, or a missing element,
        // gives false.
        if (nodeList.getLength() > 0)
            blackListed = nodeList.item(0).getTextContent().equalsIgnoreCase("true");
        else
            blackListed = false;

        /*********************************************************************************************************/

        /*****************************                 Parse Transactions                *************************/
        String productName = null;
        // These locals are declared once and reused for every transaction element, so every value
        // passed to the Transaction_DTO constructor must be reassigned on each pass. The ones not
        // reset at the top of the loop are set by every branch of their own lookup below.
        RouteDate_DTO loadDate = null;
        RouteDate_DTO expireDate = null;
        String transactionId = null;
        String cardLoadId = null;
        RouteDate_DTO date2;
        String operator = null;
        NodeList nodeList2;
        Element elem;
        boolean isIssued = false, hasIssuedValue = false;
        Node node;
        BalanceDetails_DTO balanceDetails;
        boolean transactionInCard = false;

        // Each a:CardReadOutput.LoadTransaction element describes one load. Elements without an
        // a:ProductName produce no transaction at all.
        NodeList nodeIDList = doc.getElementsByTagName("a:CardReadOutput.LoadTransaction");

        for (int s = 0; s < nodeIDList.getLength(); s++) {

            Node fstNode = nodeIDList.item(s);
            if (fstNode.getNodeType() == Node.ELEMENT_NODE) {

                Element fstElmnt = (Element) fstNode;
                //ProductName
                nodeList2 = fstElmnt.getElementsByTagName("a:ProductName");
                if (nodeList2.getLength() > 0) {
                    productName = fstElmnt.getElementsByTagName("a:ProductName").item(0).getTextContent();

                    // Each transaction starts from empty values
                    loadDate = null;
                    expireDate = null;
                    cardLoadId = null;
                    transactionInCard = false;

                    //loadDate
                    nodeList2 = fstElmnt.getElementsByTagName("a:LoadDate");
                    if (nodeList2.getLength() > 0) {
                        try {
                            // A failed parse leaves loadDate null from the reset above, never a
                            // value left over from the previous transaction.
                            date2 = new RouteDate_DTO(formatter.parse(fstElmnt.getElementsByTagName("a:LoadDate").item(0).getTextContent()), TimeZone.getDefault().getID());
                            loadDate = date2;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    //expireDate
                    nodeList2 = fstElmnt.getElementsByTagName("a:ExpireDate");
                    if (nodeList2.getLength() > 0) {
                        try {
                            date2 = new RouteDate_DTO(formatter.parse(fstElmnt.getElementsByTagName("a:ExpireDate").item(0).getTextContent()), TimeZone.getDefault().getID());
                            expireDate = date2;
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    //id
                    nodeList2 = fstElmnt.getElementsByTagName("a:ID");
                    // Takes the last a:ID under the transaction, not the first. For example, a
                    // transaction containing a:ID elements "X" and then "Y" yields "Y". With no
                    // a:ID the id is null.
                    transactionId = (nodeList2.getLength() > 0) ? fstElmnt.getElementsByTagName("a:ID").item(fstElmnt.getElementsByTagName("a:ID").getLength() - 1).getTextContent() : null;

                    //CardLoadId
                    nodeList2 = fstElmnt.getElementsByTagName("a:CardLoadID");
                    if (nodeList2.getLength() > 0) {
                        node = fstElmnt.getElementsByTagName("a:CardLoadID").item(0);

                        if (node.getNodeType() == Node.ELEMENT_NODE){
                            elem = (Element) node;
                            // The i:nil check looks at the first a:CardLoadID, but the text is
                            // taken from the last one, and with a single element these are the
                            // same. An element marked i:nil leaves cardLoadId null from the reset
                            // above.
                            if (!elem.hasAttribute("i:nil")) {
                                cardLoadId = fstElmnt.getElementsByTagName("a:CardLoadID").item(fstElmnt.getElementsByTagName("a:CardLoadID").getLength() - 1).getTextContent();
                            }
                        }
                    }

                    //Operator
                    nodeList2 = fstElmnt.getElementsByTagName("a:LoadOperator");
                    // First a:LoadOperator under this transaction, or null when there is none.
                    operator = (nodeList2.getLength() > 0) ? fstElmnt.getElementsByTagName("a:LoadOperator").item(0).getTextContent() : null;

                    //isIssued
                    nodeList2 = fstElmnt.getElementsByTagName("a:IsIssued");
                    // hasIssuedValue records whether the card reported the flag at all. Without an
                    // a:IsIssued element the load is treated as issued. The assumed true is never
                    // sent out, because encode and getBelnolorWsJSON write isIssued only when
                    // hasIsIssued is set.
                    if (nodeList2.getLength() > 0) {
                        isIssued = fstElmnt.getElementsByTagName("a:IsIssued").item(0).getTextContent().equalsIgnoreCase("true");
                        hasIssuedValue = true;
                    } else {
                        isIssued = true;
                        hasIssuedValue = false;
                    }


                    //Quantity
                    nodeList2 = fstElmnt.getElementsByTagName("a:Quantity");
                    if (nodeList2.getLength() > 0) {
                        node = fstElmnt.getElementsByTagName("a:Quantity").item(0);

                        if (node.getNodeType() == Node.ELEMENT_NODE){
                            elem = (Element) node;

                            // An a:Quantity that is marked i:nil, or that is missing, gives null
                            // balanceDetails, and the transaction is still created.
                            if (!elem.hasAttribute("i:nil")) {
                                balanceDetails = new BalanceDetails_DTO();

                                // As in the JSON parser, the XML quantity is stored as read, with
                                // no division by 100. The value comes from an a:Quantity nested
                                // inside the matched a:Quantity element, so the outer element must
                                // contain one.
                                balanceDetails.setCurrentBalance(Double.parseDouble(elem.getElementsByTagName("a:Quantity").item(0).getTextContent()));
                                // The XML gives no currency, so EUR is set for every balance read
                                // here.
                                balanceDetails.setCurrency("EUR");
                            }
                            else
                                balanceDetails = null;
                        }
                        else
                            balanceDetails = null;
                    }
                    else
                        balanceDetails = null;

                    //transactionStatus
                    nodeList2 = fstElmnt.getElementsByTagName("a:TransactionStatus");
                    if (nodeList2.getLength() > 0) {
                        // Only the status text TRANSACTION_STATUS_IN_CARD, in any case, marks the
                        // load as on the card. Any other status, or none, keeps false from the
                        // reset above.
                        transactionInCard = fstElmnt.getElementsByTagName("a:TransactionStatus").item(0).getTextContent().equalsIgnoreCase("TRANSACTION_STATUS_IN_CARD");
                    }

                    // cardId is the card-level value read earlier, so every transaction from this
                    // response carries the same card ID.
                    transactions.add(new Transaction_DTO(cardId, transactionId, loadDate, operator, productName, transactionInCard, cardLoadId,
                            expireDate, balanceDetails, hasIssuedValue, isIssued));
                }

            }
        }
        /*****************************************************************************************************/

        date = new Date();
        // The read date is when parsing happened, taken from the device clock in the default zone.
        readDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());

        // blackListed comes from the XML here, while the JSON parser always passes false.
        return new Pass_DTO(serialNumber, cardId, number, -1, holder, cardExpireDate, issueDate, group, layout,
                transactions, profile, blackListed, readDate);
    }

    public static Pass_DTO parse(JSONObject jsonObject, boolean fromVivaCard) {
        // Builds a pass from a JSON card-read response. Its key names, such as cardID, expiryDate,
        // tickets and qty, differ from those of the platform and stored forms. All reads sit in
        // one try block, so a JSONException, for example a tickets value that is not an array,
        // stops reading at that point. A pass is still returned with whatever was collected,
        // including tickets already added. blacklisted is always false and readDate is the current
        // time.
        String serialNumber = null, number = null, cardId = null, group = null, layout = null;
        String profileName = null, holderName = null;
        Holder_DTO holder = null;
        RouteDate_DTO cardExpireDate = null, issueDate = null, profileExpireDate = null, readDate = null;
        Profile_DTO profile = null;
        JSONArray jsonArray;
        ArrayList<Transaction_DTO> transactions = new ArrayList<>();

        Locale locale = Locale.getDefault();
        String pattern = "yyyy-MM-dd'T'HH:mm:ss";
        // One formatter in the device locale and default zone serves every date in this call, with
        // times read as local wall-clock time.
        SimpleDateFormat formatter = new SimpleDateFormat(pattern, locale);

        try {
            if (jsonObject.has("profileName"))
                profileName = jsonObject.getString("profileName");

            if (jsonObject.has("holderName"))
                holderName = jsonObject.getString("holderName");

            String photoUrl = null;
            if (jsonObject.has("photoUrl"))
                photoUrl = jsonObject.getString("photoUrl");

            //Birth-Date
            RouteDate_DTO holderBirthDate = null;
            // A birth date that fails to parse is logged and left null, and reading continues with
            // the next key.
            if (jsonObject.has("birthDate")) {
                try {
                    Date date = formatter.parse(jsonObject.getString("birthDate"));
                    holderBirthDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Reached only if no JSONException was thrown above. Otherwise holder, like profile,
            // stays null in the returned pass.
            holder = new Holder_DTO(holderName, holderBirthDate, photoUrl);

            if (jsonObject.has("number"))
                number = jsonObject.getString("number");

            if (jsonObject.has("serialNumber"))
                serialNumber = jsonObject.getString("serialNumber");

            if (jsonObject.has("layout"))
                layout = jsonObject.getString("layout");

            // The key is cardID here, while the platform and stored forms use cardId.
            if (jsonObject.has("cardID"))
                cardId = jsonObject.getString("cardID");

            //Issue-Date
            if (jsonObject.has("issueDate")) {
                try {
                    Date date = formatter.parse(jsonObject.getString("issueDate"));
                    issueDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            //Card-Expire-Date
            if (jsonObject.has("expiryDate")) {
                try {
                    Date date = formatter.parse(jsonObject.getString("expiryDate"));
                    cardExpireDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }

            //Profile-Expire-Date
            if (jsonObject.has("profileExpiration")) {
                try {
                    Date date = formatter.parse(jsonObject.getString("profileExpiration"));
                    profileExpireDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            }
            // Always built with the name and expiry found, either of which may be null, so a
            // profile exists whenever reading gets this far.
            profile = new Profile_DTO(profileName, profileExpireDate);

            if (jsonObject.has("group"))
                group = jsonObject.getString("group");

            if (jsonObject.has("tickets")) {

                jsonArray = jsonObject.getJSONArray("tickets");

                // Tickets are added in array order. Each one gets the card-level cardID read
                // above, or null when that key is absent.
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject2 = jsonArray.getJSONObject(i);

                    //ProductName, tickets without a name are skipped
                    if (!jsonObject2.has("name"))
                        continue;
                    // getString turns any non-null value into text, so a numeric name becomes its
                    // string form.
                    String productName = jsonObject2.getString("name");

                    RouteDate_DTO loadDate = null;
                    if (jsonObject2.has("loadDate")) {
                        try {
                            loadDate = new RouteDate_DTO(formatter.parse(jsonObject2.getString("loadDate")), TimeZone.getDefault().getID());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    //Expire-Date
                    RouteDate_DTO expireDate = null;
                    if (jsonObject2.has("expiryDate")) {
                        try {
                            expireDate = new RouteDate_DTO(formatter.parse(jsonObject2.getString("expiryDate")), TimeZone.getDefault().getID());
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }

                    String transactionId = null;
                    if (jsonObject2.has("transactionID"))
                        transactionId = jsonObject2.getString("transactionID");

                    String cardLoadId = null;
                    if (jsonObject2.has("cardLoadID"))
                        cardLoadId = jsonObject2.getString("cardLoadID");

                    String operator = null;
                    if (jsonObject2.has("loadOperator"))
                        operator = jsonObject2.getString("loadOperator");

                    // A ticket without isIssued counts as issued, but hasIssuedValue stays false,
                    // so the assumed value is not written out. A value getBoolean cannot convert
                    // throws, which ends the whole parse and leaves out this ticket and every
                    // later one.
                    boolean isIssued = true, hasIssuedValue = false;
                    if (jsonObject2.has("isIssued")) {
                        isIssued = jsonObject2.getBoolean("isIssued");
                        hasIssuedValue = true;
                    }

                    BalanceDetails_DTO balanceDetails;

                    if(jsonObject2.has("qty")) {
                        // Only a string qty gives balance details. A numeric qty is returned by
                        // org.json as a Number, not a String, so it leaves balanceDetails null. A
                        // string that is not a number makes Double.parseDouble throw
                        // NumberFormatException, which the JSONException catch does not handle.
                        if (jsonObject2.get("qty") instanceof String) {
                            balanceDetails = new BalanceDetails_DTO();

                            // A string qty is read as cents and stored as read. For example, "250"
                            // becomes a balance of 250 and "1999" becomes 1999. The currency is
                            // always set to EUR.
                            balanceDetails.setCurrentBalance(Double.parseDouble(jsonObject2.getString("qty")));
                            balanceDetails.setCurrency("EUR");
                        }
                        else {
                            balanceDetails = null;
                        }
                    }
                    else
                        balanceDetails = null;

                    boolean transactionInCard = false;
                    if (jsonObject2.has("status")) {
                        // Only the status TRANSACTION_STATUS_IN_CARD, in any case, sets the flag.
                        // Other statuses, or none, give false.
                        transactionInCard = jsonObject2.getString("status").equalsIgnoreCase("TRANSACTION_STATUS_IN_CARD");
                    }

                    transactions.add(new Transaction_DTO(cardId, transactionId, loadDate, operator, productName, transactionInCard, cardLoadId,
                            expireDate, balanceDetails, hasIssuedValue, isIssued));
                }
            }
        }catch(JSONException e){
            e.printStackTrace();
        }

        Date date = new Date();
        readDate = new RouteDate_DTO(date, TimeZone.getDefault().getID());

        // The JSON form has no blacklist key, so false is passed, and -1 marks scannablePassId as
        // unset.
        return new Pass_DTO(serialNumber, cardId, number, -1, holder, cardExpireDate, issueDate, group, layout,
                transactions, profile, false, readDate);
    }

    // ********* Wrappers *********

    public void cloneCard(Pass_DTO pass){
        // Updates this pass from a newer read of the same card while keeping what that read lacks.
        // Card fields are copied as they are, even when null. scannablePassId is kept when the
        // incoming value is -1, and transactions are merged rather than replaced. The holder,
        // dates and profile are shared references, not copies. mobilityPlan, operators, type,
        // canMigrateToDigital, canRemove and order keep their current values. A null pass changes
        // nothing.
        if(pass != null){
            this.serialNumber = pass.getSerialNumber();
            this.cardId = pass.getCardId();
            this.cardNumber = pass.getCardNumber();

            if(pass.getScannablePassId() != -1)
                this.scannablePassId = pass.getScannablePassId();

            this.holder = pass.getHolder();
            this.expireDate = pass.getExpireDate();
            this.issueDate = pass.getIssueDate();
            this.group = pass.getGroup();
            this.layout = pass.getLayout();

            // Merging by product name keeps the held transaction objects, so other code holding
            // references to them sees the update.
            cloneTransactions(pass.getTransactions());

            this.profile = pass.getProfile();
            this.blacklisted = pass.isBlacklisted();
            this.readDate = pass.getReadDate();
            this.sessionId = pass.getSessionId();
            this.correlationId = pass.getCorrelationId();
            this.faqUrl = pass.getFaqUrl();

            this.renewCardUrl = pass.getRenewCardUrl();
        }
    }

    public void cloneTransactions(ArrayList<Transaction_DTO> transactions){
        // Makes this.transactions match the incoming list by product name, keeping the held
        // objects. Each incoming item updates the first held transaction whose name matches
        // ignoring case, using clone, or is appended when none matches. Held items with no equal
        // in the incoming list are then removed. For example, held [A, C] and incoming [A, B]
        // gives A updated, B appended and C removed, which leaves [A, B].
        if(this.transactions != null && this.transactions.size() > 0){
            if(transactions != null && transactions.size() > 0) {

                for(int i=0; i<transactions.size(); i++){
                    boolean found = false;
                    for(Transaction_DTO transaction : this.transactions){
                        // Matching ignores case, and clone then copies the incoming name, so a
                        // held "abc" matched by "ABC" becomes "ABC" and passes the case-sensitive
                        // equals used in the removal loop below.
                        if(transaction.getProductName().equalsIgnoreCase(transactions.get(i).getProductName())){
                            found = true;
                            transaction.clone(transactions.get(i));
                            break;
                        }
                    }

                    if(!found)
                        this.transactions.add(transactions.get(i));
                }
            }

            // The loop runs backwards so that removing index i does not shift items still to be
            // checked. contains uses Transaction_DTO.equals, which compares product names only.
            // Appended items are the incoming objects themselves, so they always stay.
            for(int i=this.transactions.size()-1; i>=0; i--){
                if(!transactions.contains(this.transactions.get(i)))
                    this.transactions.remove(i);
            }
        }
        else {
            // Reached when nothing is held yet. The incoming objects themselves are appended in
            // order, so both lists then share the same transaction instances.
            for (Transaction_DTO transaction : transactions)
                this.transactions.add(transaction);
        }
    }

    @Override
    public void fromBelnolorPlatform(JSONObject jsonObject) {
        // Updates this pass from the platform's JSON, reading only keys that are present, so
        // absent keys keep their current values. transactions and operators, when present, replace
        // the whole list. Keys named the same as in encode are read the same way, but order is not
        // read.
        JSONArray jsonArray;

        try {
            if (jsonObject.has("serialNumber"))
                this.serialNumber = jsonObject.getString("serialNumber");

            if (jsonObject.has("cardId"))
                this.cardId = jsonObject.getString("cardId");

            if (jsonObject.has("cardNumber"))
                this.cardNumber = jsonObject.getString("cardNumber");

            if (jsonObject.has("scannablePassId"))
                this.scannablePassId = jsonObject.getInt("scannablePassId");

            if (jsonObject.has("holder"))
                this.holder = new Holder_DTO() {{
                    // The double-brace form creates an anonymous subclass whose instance
                    // initializer calls fromBelnolorPlatform on the nested object. getJSONObject
                    // can throw JSONException out of that initializer, for example when "holder"
                    // is not an object. That ends the whole try block, and every field handled
                    // after this point keeps its old value.
                    fromBelnolorPlatform(jsonObject.getJSONObject("holder"));
                }};

            if (jsonObject.has("expireDate"))
                this.expireDate = new RouteDate_DTO() {{
                    fromBelnolorPlatform(jsonObject.getJSONObject("expireDate"));
                }};

            if (jsonObject.has("issueDate"))
                this.issueDate = new RouteDate_DTO() {{
                    fromBelnolorPlatform(jsonObject.getJSONObject("issueDate"));
                }};

            if (jsonObject.has("group"))
                this.group = jsonObject.getString("group");

            if (jsonObject.has("layout"))
                this.layout = jsonObject.getString("layout");

            if (jsonObject.has("transactions")) {
                // The list is replaced before the array is read. If getJSONArray or one of its
                // elements throws, the pass keeps a new list holding only the transactions read
                // before the failure.
                this.transactions = new ArrayList<>();

                jsonArray = jsonObject.getJSONArray("transactions");

                // A one-element int array holds the index because the anonymous initializer below
                // can capture only effectively final locals. The array reference stays fixed while
                // its element changes. finalJsonArray exists for the same reason, since jsonArray
                // is assigned again later for operators.
                for (final int[] i = {0}; i[0] < jsonArray.length(); i[0]++) {
                    final JSONArray finalJsonArray = jsonArray;

                    Transaction_DTO transactionDTO = new Transaction_DTO() {{
                        fromBelnolorPlatform(finalJsonArray.getJSONObject(i[0]));
                    }};

                    this.transactions .add(transactionDTO);

                    // MobiCascais transactions without a QR code are dropped
                    if (transactionDTO.getLoadOperator() != null && transactionDTO.getLoadOperator().equalsIgnoreCase("MobiCascais")) {
                        // size() - 1 is the item added just above, so this removes exactly that
                        // transaction. A QR code that is null, or the text "null" in any case with
                        // surrounding spaces ignored, counts as missing.
                        if (transactionDTO.getQrCode() == null || transactionDTO.getQrCode().trim().equalsIgnoreCase("null"))
                            this.transactions.remove(this.transactions.size() - 1);
                    }
                }
            }

            if (jsonObject.has("profile"))
                this.profile = new Profile_DTO() {{
                    fromBelnolorPlatform(jsonObject.getJSONObject("profile"));
                }};

            // getBoolean also takes the strings "true" and "false". Any other value throws, which
            // skips every key after this one.
            if (jsonObject.has("blacklisted"))
                this.blacklisted = jsonObject.getBoolean("blacklisted");

            if (jsonObject.has("readDate"))
                this.readDate = new RouteDate_DTO() {{
                    fromBelnolorPlatform(jsonObject.getJSONObject("readDate"));
                }};

            if (jsonObject.has("sessionId"))
                this.sessionId = jsonObject.getString("sessionId");

            if (jsonObject.has("correlationId"))
                this.correlationId = jsonObject.getString("correlationId");

            if (jsonObject.has("faqUrl"))
                this.faqUrl = jsonObject.getString("faqUrl");

            // Replaced whole, like transactions, but with no filter: every operator in the array
            // is kept.
            if (jsonObject.has("operators")) {
                this.operators = new ArrayList<>();

                jsonArray = jsonObject.getJSONArray("operators");

                for (final int[] i = {0}; i[0] < jsonArray.length(); i[0]++) {
                    final JSONArray finalJsonArray = jsonArray;

                    Operator_DTO operator = new Operator_DTO() {{
                        fromBelnolorPlatform(finalJsonArray.getJSONObject(i[0]));
                    }};

                    this.operators .add(operator);
                }
            }

            if (jsonObject.has("renewCardUrl"))
                this.renewCardUrl = jsonObject.getString("renewCardUrl");

            if (jsonObject.has("mobilityPlan"))
                this.mobilityPlan = jsonObject.getString("mobilityPlan");

            if (jsonObject.has("type"))
                this.type = jsonObject.getString("type");

            if (jsonObject.has("canMigrateToDigital"))
                this.canMigrateToDigital = jsonObject.getBoolean("canMigrateToDigital");

            if (jsonObject.has("canRemove"))
                this.canRemove = jsonObject.getBoolean("canRemove");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void encode(JSONObject jsonObject) {
        // Writes the local stored form that decode reads back. Strings and nested objects are
        // written only when non-null, and ints only when not -1, while blacklisted,
        // canMigrateToDigital and canRemove are always written. transactions is written whenever
        // the list exists, even when empty, so decoding it replaces the target's list with an
        // empty one.
        try {
            if (this.serialNumber != null)
                jsonObject.put("serialNumber", this.serialNumber);

            if (this.cardId != null)
                jsonObject.put("cardId", this.cardId);

            if (this.cardNumber != null)
                jsonObject.put("cardNumber", this.cardNumber);

            if (this.scannablePassId != -1)
                jsonObject.put("scannablePassId", this.scannablePassId);

            if (this.type != null)
                jsonObject.put("type", this.type);

            jsonObject.put("canMigrateToDigital", this.canMigrateToDigital);

            jsonObject.put("canRemove", this.canRemove);

            if (this.holder != null)
                jsonObject.put("holder", this.holder.getJSONObject());

            if (this.expireDate != null)
                jsonObject.put("expireDate", this.expireDate.getJSONObject());

            if (this.issueDate != null)
                jsonObject.put("issueDate", this.issueDate.getJSONObject());

            if (this.group != null)
                jsonObject.put("group", this.group);

            if (this.layout != null)
                jsonObject.put("layout", this.layout);

            if (this.transactions != null) {
                JSONArray jsonArray = new JSONArray();
                for (Transaction_DTO transaction : this.transactions)
                    jsonArray.put(transaction.getJSONObject());

                jsonObject.put("transactions", jsonArray);
            }

            // A profile without a name is left out even if it has an expiry date, so decoding this
            // JSON keeps whatever profile the target already had.
            if (this.profile != null && this.profile.getName() != null)
                jsonObject.put("profile", this.profile.getJSONObject());

            jsonObject.put("blacklisted", this.blacklisted);

            if (this.readDate != null)
                jsonObject.put("readDate", this.readDate.getJSONObject());

            if (this.sessionId != null)
                jsonObject.put("sessionId", this.sessionId);

            if (this.correlationId != null)
                jsonObject.put("correlationId", this.correlationId);

            if (this.faqUrl != null)
                jsonObject.put("faqUrl", this.faqUrl);

            if (this.operators != null) {
                JSONArray jsonArray = new JSONArray();
                for (Operator_DTO operator : this.operators)
                    jsonArray.put(operator.getJSONObject());

                jsonObject.put("operators", jsonArray);
            }

            if (this.renewCardUrl != null)
                jsonObject.put("renewCardUrl", this.renewCardUrl);

            if (this.mobilityPlan != null)
                jsonObject.put("mobilityPlan", this.mobilityPlan);

            // order is stored only in this local form, so it survives encode and decode but is
            // never sent out.
            if (this.order != -1)
                jsonObject.put("order", this.order);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the format written by encode. Unlike fromBelnolorPlatform, it reads "order" and does
     * not drop MobiCascais transactions without a QR code.
     */
    @Override
    public void decode(JSONObject jsonObject) {
        JSONArray jsonArray;

        try {
            if (jsonObject.has("serialNumber"))
                this.serialNumber = jsonObject.getString("serialNumber");

            if (jsonObject.has("cardId"))
                this.cardId = jsonObject.getString("cardId");

            if (jsonObject.has("cardNumber"))
                this.cardNumber = jsonObject.getString("cardNumber");

            if (jsonObject.has("scannablePassId"))
                this.scannablePassId = jsonObject.getInt("scannablePassId");

            if (jsonObject.has("type"))
                this.type = jsonObject.getString("type");

            if (jsonObject.has("canMigrateToDigital"))
                this.canMigrateToDigital = jsonObject.getBoolean("canMigrateToDigital");

            if (jsonObject.has("canRemove"))
                this.canRemove = jsonObject.getBoolean("canRemove");

            // Inside the initializer, decode resolves to the new Holder_DTO's own decode, because
            // the anonymous subclass's members are searched before those of the enclosing pass.
            // The same holds for every double-brace block below.
            if (jsonObject.has("holder"))
                this.holder = new Holder_DTO() {{
                    decode(jsonObject.getJSONObject("holder"));
                }};

            if (jsonObject.has("expireDate"))
                this.expireDate = new RouteDate_DTO() {{
                    decode(jsonObject.getJSONObject("expireDate"));
                }};

            if (jsonObject.has("issueDate"))
                this.issueDate = new RouteDate_DTO() {{
                    decode(jsonObject.getJSONObject("issueDate"));
                }};

            if (jsonObject.has("group"))
                this.group = jsonObject.getString("group");

            if (jsonObject.has("layout"))
                this.layout = jsonObject.getString("layout");

            if (jsonObject.has("transactions")) {
                // Every stored transaction is rebuilt through Transaction_DTO.decode, and none is
                // filtered out, so QR-less transactions written by encode come back.
                this.transactions = new ArrayList<>();

                jsonArray = jsonObject.getJSONArray("transactions");

                for (final int[] i = {0}; i[0] < jsonArray.length(); i[0]++) {
                    final JSONArray finalJsonArray = jsonArray;

                    this.transactions.add(new Transaction_DTO() {{
                        decode(finalJsonArray.getJSONObject(i[0]));
                    }});
                }
            }

            if (jsonObject.has("profile"))
                this.profile = new Profile_DTO() {{
                    decode(jsonObject.getJSONObject("profile"));
                }};

            if (jsonObject.has("blacklisted"))
                this.blacklisted = jsonObject.getBoolean("blacklisted");

            if (jsonObject.has("readDate"))
                this.readDate = new RouteDate_DTO() {{
                    decode(jsonObject.getJSONObject("readDate"));
                }};

            if (jsonObject.has("sessionId"))
                this.sessionId = jsonObject.getString("sessionId");

            if (jsonObject.has("correlationId"))
                this.correlationId = jsonObject.getString("correlationId");

            if (jsonObject.has("faqUrl"))
                this.faqUrl = jsonObject.getString("faqUrl");

            if (jsonObject.has("operators")) {
                this.operators = new ArrayList<>();

                jsonArray = jsonObject.getJSONArray("operators");

                for (final int[] i = {0}; i[0] < jsonArray.length(); i[0]++) {
                    final JSONArray finalJsonArray = jsonArray;

                    this.operators.add(new Operator_DTO() {{
                        decode(finalJsonArray.getJSONObject(i[0]));
                    }});
                }
            }

            if (jsonObject.has("renewCardUrl"))
                this.renewCardUrl = jsonObject.getString("renewCardUrl");

            if (jsonObject.has("mobilityPlan"))
                this.mobilityPlan = jsonObject.getString("mobilityPlan");

            // getInt also accepts a numeric string. Anything else throws, but since this is the
            // last key, no other field is lost.
            if (jsonObject.has("order"))
                this.order = jsonObject.getInt("order");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * One load on the card. equals and hashCode use the product name only, and cloneTransactions
     * relies on that for matching and removal. Fields left null, and ticketsLeft at -1, are
     * omitted by encode and getBelnolorWsJSON.
     */
    public static class Transaction_DTO extends Belnolor_DTO {

        // ********* Attributes *********
        private String cardId;
        private String id;
        private RouteDate_DTO loadDate;
        private String loadOperator;
        private String productName;
        private boolean transactionInCard = false;
        private String cardLoadId;
        private RouteDate_DTO expireDate;
        /**
         * True only when a source actually supplied isIssued. encode and getBelnolorWsJSON write
         * isIssued only then, so the default false of isIssued is never sent as if it were a real
         * value.
         */
        private boolean hasIsIssued = false;
        private boolean isIssued = false;
        private PendingLoad_DTO pendingLoad;
        private BalanceDetails_DTO balanceDetails;
        private RechargeDetails_DTO rechargeDetails;
        private CancelDetails_DTO cancelDetails;
        private String productId;
        private String mobilityPlan;
        /**
         * Holds epoch seconds, which getProductValidFor formats as month names. It is created here
         * so that the JSON readers and the Parcel constructor can append to it directly.
         */
        private ArrayList<Long> validFor = new ArrayList<>();
        private String qrCode;
        private String pickTransactionId;
        /**
         * -1 means unset. encode skips it, and fromBelnolorPlatform changes it only for an Integer
         * value.
         */
        private int ticketsLeft = -1;

        // ********* Constructor *********

        public Transaction_DTO() { }

        /**
         * Used by the card-read parsers. Fields with no parameter here, such as qrCode, productId
         * and the nested details, stay null, and validFor stays empty.
         */
        public Transaction_DTO(String cardId, String id, RouteDate_DTO loadDate, String loadOperator,
                               String productName, boolean transactionInCard, String cardLoadId, RouteDate_DTO expireDate,
                               BalanceDetails_DTO balanceDetails, boolean hasIsIssued, boolean isIssued) {
            this.cardId = cardId;
            this.id = id;
            this.loadDate = loadDate;
            this.loadOperator = loadOperator;
            this.productName = productName;
            this.transactionInCard = transactionInCard;
            this.cardLoadId = cardLoadId;
            this.expireDate = expireDate;
            this.balanceDetails = balanceDetails;
            this.hasIsIssued = hasIsIssued;
            this.isIssued = isIssued;
        }

        // ********* Wrappers *********

        public void clone(Transaction_DTO transaction){
            // Merges a newer transaction into this one in place. Each non-null field of the
            // argument replaces the held value, null ones leave it alone, and transactionInCard is
            // always copied. Nested details are merged field by field when both sides have them,
            // skipping -1 amounts and nulls. When only the argument has them, its object itself is
            // stored and shared. hasIsIssued, isIssued, validFor, qrCode and ticketsLeft are never
            // changed. The argument must not be null.
            if(transaction.getCardId() != null)
                this.cardId = transaction.getCardId();

            if(transaction.getId() != null)
                this.id = transaction.getId();

            if(transaction.getLoadDate() != null)
                this.loadDate = transaction.getLoadDate();

            if(transaction.getLoadOperator() != null)
                this.loadOperator = transaction.getLoadOperator();

            if(transaction.getProductName() != null)
                this.productName = transaction.getProductName();

            this.transactionInCard = transaction.isTransactionInCard();

            if(transaction.getCardLoadId() != null)
                this.cardLoadId = transaction.getCardLoadId();

            if(transaction.getExpireDate() != null)
                this.expireDate = transaction.getExpireDate();

            if(transaction.getBalanceDetails() != null){
                if(this.balanceDetails == null)
                    this.balanceDetails = transaction.getBalanceDetails();
                else {
                    if(transaction.getBalanceDetails().getCurrency() != null)
                        this.balanceDetails.setCurrency(transaction.getBalanceDetails().getCurrency());

                    // -1 is the unset marker, so a real balance of -1 cannot be carried over by
                    // this merge. maxAllowedBalance below follows the same rule.
                    if(transaction.getBalanceDetails().getCurrentBalance() != -1)
                        this.balanceDetails.setCurrentBalance(transaction.getBalanceDetails().getCurrentBalance());

                    if(transaction.getBalanceDetails().getMaxAllowedBalance() != -1)
                        this.balanceDetails.setMaxAllowedBalance(transaction.getBalanceDetails().getMaxAllowedBalance());
                }
            }

            if(transaction.getRechargeDetails() != null){
                if(this.rechargeDetails == null)
                    this.rechargeDetails = transaction.getRechargeDetails();
                else {
                    if (transaction.getRechargeDetails().getCardLoadId() != null)
                        this.rechargeDetails.setCardLoadId(transaction.getRechargeDetails().getCardLoadId());

                    if (transaction.getRechargeDetails().getFare() != null)
                        this.rechargeDetails.setFare(transaction.getRechargeDetails().getFare());

                    if (transaction.getRechargeDetails().getMaxAllowedBalance() != -1)
                        this.rechargeDetails.setMaxAllowedBalance(transaction.getRechargeDetails().getMaxAllowedBalance());

                    // The incoming list object is stored as is, replacing the held list rather
                    // than merging its entries.
                    if (transaction.getRechargeDetails().getRechargeAmounts() != null)
                        this.rechargeDetails.setRechargeAmounts(transaction.getRechargeDetails().getRechargeAmounts());

                    if (transaction.getRechargeDetails().getRechargeFromDate() != null)
                        this.rechargeDetails.setRechargeFromDate(transaction.getRechargeDetails().getRechargeFromDate());

                    if (transaction.getRechargeDetails().getRechargeUntilDate() != null)
                        this.rechargeDetails.setRechargeUntilDate(transaction.getRechargeDetails().getRechargeUntilDate());
                }
            }

            if(transaction.getCancelDetails() != null){
                if(this.cancelDetails == null)
                    this.cancelDetails = transaction.getCancelDetails();
                else{
                    if(transaction.getCancelDetails().getCancelUntilDate() != null)
                        this.cancelDetails.setCancelUntilDate(transaction.getCancelDetails().getCancelUntilDate());

                    // isCancellable is always copied, even when the incoming value is only the
                    // default false, unlike cancelUntilDate above.
                    this.cancelDetails.setCancellable(transaction.getCancelDetails().isCancellable());
                }
            }

            if(transaction.getPendingLoad() != null){
                if(this.pendingLoad == null)
                    this.pendingLoad = transaction.getPendingLoad();
                else{
                    if(transaction.getPendingLoad().getExpireDate() != null)
                        this.pendingLoad.setExpireDate(transaction.getPendingLoad().getExpireDate());

                    if(transaction.getPendingLoad().getPurchaseDate() != null)
                        this.pendingLoad.setPurchaseDate(transaction.getPendingLoad().getPurchaseDate());
                }
            }

            if(transaction.getProductId() != null)
                this.productId = transaction.getProductId();

            if(transaction.getMobilityPlan() != null)
                this.mobilityPlan = transaction.getMobilityPlan();

            if(transaction.getPickTransactionId() != null)
                this.pickTransactionId = transaction.getPickTransactionId();
        }

        public String getCardId() {
            return cardId;
        }

        public String getId() {
            return id;
        }

        public RouteDate_DTO getLoadDate() {
            return loadDate;
        }

        public String getLoadOperator() {
            return loadOperator;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        /**
         * Appends the valid months in brackets. For example, "Pass" with validFor entries in
         * January and February gives "Pass (Jan - Feb)" in an English locale. With no entries, the
         * plain name is returned, and it may be null.
         */
        public String getProductNameDescription(){
            String pDesc = this.productName;
            if(this.validFor.size() > 0){
                String validFor = "(" + getProductValidFor() + ")";
                pDesc += " " + validFor;
            }
            return pDesc;
        }

        /**
         * Returns null when validFor is empty. Each entry is multiplied by 1000 because Date takes
         * milliseconds, so an entry of 86400 becomes 86400000 ms. It is formatted as an
         * abbreviated month in the device locale and zone. Entries are joined with " - " in list
         * order, with no sorting or removal of repeats, so two entries in the same month print
         * that month twice.
         */
        public String getProductValidFor(){
            String validForText = null;

            if(this.validFor.size() > 0){
                SimpleDateFormat sdf = new SimpleDateFormat("MMM", Locale.getDefault());
                StringBuilder sb = new StringBuilder();

                for (Long date: this.validFor){
                    if(!sb.toString().equals(""))
                        sb.append(" - ");

                    sb.append(sdf.format(new Date(date * 1000)));
                }

                validForText = sb.toString();
            }

            return validForText;
        }

        public boolean isTransactionInCard() {
            return transactionInCard;
        }

        public String getCardLoadId() {
            return cardLoadId;
        }

        public RouteDate_DTO getExpireDate() {
            return expireDate;
        }

        public boolean isHasIsIssued() {
            return hasIsIssued;
        }

        public boolean isIssued() {
            return isIssued;
        }

        public BalanceDetails_DTO getBalanceDetails() {
            return balanceDetails;
        }

        public void setBalanceDetails(BalanceDetails_DTO balanceDetails) {
            this.balanceDetails = balanceDetails;
        }

        public RechargeDetails_DTO getRechargeDetails() {
            return rechargeDetails;
        }

        public void setRechargeDetails(RechargeDetails_DTO rechargeDetails) {
            this.rechargeDetails = rechargeDetails;
        }

        public CancelDetails_DTO getCancelDetails() {
            return cancelDetails;
        }

        public void setCancelDetails(CancelDetails_DTO cancelDetails) {
            this.cancelDetails = cancelDetails;
        }

        public PendingLoad_DTO getPendingLoad() {
            return pendingLoad;
        }

        public void setPendingLoad(PendingLoad_DTO pendingLoad) {
            this.pendingLoad = pendingLoad;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public String getMobilityPlan() {
            return mobilityPlan;
        }

        public void setMobilityPlan(String mobilityPlan) {
            this.mobilityPlan = mobilityPlan;
        }

        public ArrayList<Long> getValidFor() {
            return validFor;
        }

        public void setValidFor(ArrayList<Long> validFor) {
            this.validFor = validFor;
        }

        public String getQrCode() {
            return qrCode;
        }

        public void setQrCode(String qrCode) {
            this.qrCode = qrCode;
        }

        public String getPickTransactionId() {
            return pickTransactionId;
        }

        public void setPickTransactionId(String pickTransactionId) {
            this.pickTransactionId = pickTransactionId;
        }

        public int getTicketsLeft() {
            return ticketsLeft;
        }

        public void setTicketsLeft(int ticketsLeft) {
            this.ticketsLeft = ticketsLeft;
        }

        @Override
        public boolean equals(Object object) {
            // Two transactions are equal when their product names are equal, case-sensitive, and
            // all other fields are ignored. The receiver's name is dereferenced, so it must be
            // non-null.
            if(this == object)
                return true;

            if (!(object instanceof Transaction_DTO))
                return false;

            Transaction_DTO transaction = (Transaction_DTO)object;

            return this.getProductName().equals(transaction.getProductName());
        }

        //If both objects are equal they will have same hashcode.
        @Override
        public int hashCode() {
            // Objects.hash accepts a null name, and it hashes the same single field that equals
            // compares.
            return Objects.hash(this.getProductName());
        }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {

            // Reads the platform form of a transaction, and absent keys keep their current values.
            // The QR code comes from the key QRCode, with that exact capitalization. validFor
            // entries are appended to the current list rather than replacing it, so reading into
            // an object that already has entries adds to them.
            try {
                if(jsonObject.has("cardId"))
                    this.cardId = jsonObject.getString("cardId");

                if(jsonObject.has("id"))
                    this.id = jsonObject.getString("id");

                if(jsonObject.has("loadDate"))
                    this.loadDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("loadDate"));}};

                if(jsonObject.has("loadOperator"))
                    this.loadOperator = jsonObject.getString("loadOperator");

                if(jsonObject.has("productName"))
                    this.productName = jsonObject.getString("productName");

                if(jsonObject.has("transactionInCard"))
                    this.transactionInCard = jsonObject.getBoolean("transactionInCard");

                if(jsonObject.has("cardLoadId"))
                    this.cardLoadId = jsonObject.getString("cardLoadId");

                if(jsonObject.has("expireDate"))
                    this.expireDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("expireDate"));}};

                // hasIsIssued is set before the read. If getBoolean throws, the flag is already
                // true while isIssued keeps its old value, and the later keys are not read.
                if(jsonObject.has("isIssued")) {
                    this.hasIsIssued = true;
                    this.isIssued = jsonObject.getBoolean("isIssued");
                }

                if(jsonObject.has("pendingLoad"))
                    this.pendingLoad = new PendingLoad_DTO() {{ fromBelnolorPlatform(jsonObject.getJSONObject("pendingLoad")); }};

                if(jsonObject.has("balanceDetails"))
                    this.balanceDetails = new BalanceDetails_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("balanceDetails"));}};

                if(jsonObject.has("rechargeDetails"))
                    this.rechargeDetails = new RechargeDetails_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("rechargeDetails"));}};

                if(jsonObject.has("cancelDetails"))
                    this.cancelDetails = new CancelDetails_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("cancelDetails"));}};

                if(jsonObject.has("productId"))
                    this.productId = jsonObject.getString("productId");

                if(jsonObject.has("mobilityPlan"))
                    this.mobilityPlan = jsonObject.getString("mobilityPlan");

                if(jsonObject.has("validFor")){
                    JSONArray jsonArray = jsonObject.getJSONArray("validFor");
                    for(int i=0; i<jsonArray.length(); i++) {
                        this.validFor.add(jsonArray.getLong(i));
                    }
                }

                if(jsonObject.has("QRCode"))
                    this.qrCode = jsonObject.getString("QRCode");

                if(jsonObject.has("pickTransactionId"))
                    this.pickTransactionId = jsonObject.getString("pickTransactionId");

                // Only integer values are taken
                if(jsonObject.has("ticketsLeft") && jsonObject.get("ticketsLeft") instanceof Integer)
                    this.ticketsLeft = jsonObject.getInt("ticketsLeft");

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            // Writes the stored form that decode reads. Its keys match fromBelnolorPlatform's, so
            // either reader accepts it. transactionInCard is always written, validFor only when it
            // has entries, and isIssued only when hasIsIssued is set.
            try {
                if(this.cardId != null)
                    jsonObject.put("cardId", this.cardId);

                if(this.id != null)
                    jsonObject.put("id", this.id);

                if(this.loadDate != null)
                    jsonObject.put("loadDate", this.loadDate.getJSONObject());

                if(this.loadOperator != null)
                    jsonObject.put("loadOperator", this.loadOperator);

                if(this.productName != null)
                    jsonObject.put("productName", this.productName);

                jsonObject.put("transactionInCard", this.transactionInCard);

                if(this.cardLoadId != null)
                    jsonObject.put("cardLoadId", this.cardLoadId);

                if(this.expireDate != null)
                    jsonObject.put("expireDate", this.expireDate.getJSONObject());

                if(this.hasIsIssued)
                    jsonObject.put("isIssued", this.isIssued);

                if(this.pendingLoad != null)
                    jsonObject.put("pendingLoad", this.pendingLoad.getJSONObject());

                if(this.balanceDetails != null)
                    jsonObject.put("balanceDetails", this.balanceDetails.getJSONObject());

                if(this.rechargeDetails != null)
                    jsonObject.put("rechargeDetails", this.rechargeDetails.getJSONObject());

                if(this.cancelDetails != null)
                    jsonObject.put("cancelDetails", this.cancelDetails.getJSONObject());

                if(this.productId != null)
                    jsonObject.put("productId", this.productId);

                if(this.mobilityPlan != null)
                    jsonObject.put("mobilityPlan", this.mobilityPlan);

                if(this.validFor.size() > 0){
                    JSONArray jsonArray = new JSONArray();
                    for(Long date : this.validFor) { jsonArray.put(date); }
                    jsonObject.put("validFor", jsonArray);
                }

                if(this.qrCode != null)
                    jsonObject.put("QRCode", this.qrCode);

                if(this.pickTransactionId != null)
                    jsonObject.put("pickTransactionId", this.pickTransactionId);

                if(this.ticketsLeft != -1)
                    jsonObject.put("ticketsLeft", this.ticketsLeft);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {

            // Same keys and steps as fromBelnolorPlatform, except that nested objects are rebuilt
            // with their own decode. validFor is appended to here as well.
            try {
                if(jsonObject.has("cardId"))
                    this.cardId = jsonObject.getString("cardId");

                if(jsonObject.has("id"))
                    this.id = jsonObject.getString("id");

                if(jsonObject.has("loadDate"))
                    this.loadDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("loadDate"));}};

                if(jsonObject.has("loadOperator"))
                    this.loadOperator = jsonObject.getString("loadOperator");

                if(jsonObject.has("productName"))
                    this.productName = jsonObject.getString("productName");

                if(jsonObject.has("transactionInCard"))
                    this.transactionInCard = jsonObject.getBoolean("transactionInCard");

                if(jsonObject.has("cardLoadId"))
                    this.cardLoadId = jsonObject.getString("cardLoadId");

                if(jsonObject.has("expireDate"))
                    this.expireDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("expireDate"));}};

                if(jsonObject.has("isIssued")) {
                    this.hasIsIssued = true;
                    this.isIssued = jsonObject.getBoolean("isIssued");
                }

                if(jsonObject.has("pendingLoad"))
                    this.pendingLoad = new PendingLoad_DTO() {{ decode(jsonObject.getJSONObject("pendingLoad")); }};

                if(jsonObject.has("balanceDetails"))
                    this.balanceDetails = new BalanceDetails_DTO(){{ decode(jsonObject.getJSONObject("balanceDetails"));}};

                if(jsonObject.has("rechargeDetails"))
                    this.rechargeDetails = new RechargeDetails_DTO(){{ decode(jsonObject.getJSONObject("rechargeDetails"));}};

                if(jsonObject.has("cancelDetails"))
                    this.cancelDetails = new CancelDetails_DTO(){{ decode(jsonObject.getJSONObject("cancelDetails"));}};

                if(jsonObject.has("productId"))
                    this.productId = jsonObject.getString("productId");

                if(jsonObject.has("mobilityPlan"))
                    this.mobilityPlan = jsonObject.getString("mobilityPlan");

                if(jsonObject.has("validFor")){
                    JSONArray jsonArray = jsonObject.getJSONArray("validFor");
                    for(int i=0; i<jsonArray.length(); i++) {
                        this.validFor.add(jsonArray.getLong(i));
                    }
                }

                if(jsonObject.has("QRCode"))
                    this.qrCode = jsonObject.getString("QRCode");

                if(jsonObject.has("pickTransactionId"))
                    this.pickTransactionId = jsonObject.getString("pickTransactionId");

                // Unlike fromBelnolorPlatform, any value getInt can convert is accepted here, such
                // as a numeric string.
                if(jsonObject.has("ticketsLeft"))
                    this.ticketsLeft = jsonObject.getInt("ticketsLeft");

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        // ********* Parcelable Implementation *********

        protected Transaction_DTO(Parcel in) {
            // Reads fields in exactly the order writeToParcel writes them. A change to one must be
            // made to the other, or every later field is misread. validFor is filled into the list
            // the field initializer has already created, because initializers run before this
            // constructor body.
            cardId = in.readString();
            id = in.readString();
            loadDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            loadOperator = in.readString();
            productName = in.readString();
            // Booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads
            // back as true.
            transactionInCard = in.readByte() != 0;
            cardLoadId = in.readString();
            expireDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            hasIsIssued = in.readByte() != 0;
            isIssued = in.readByte() != 0;
            pendingLoad = in.readParcelable(PendingLoad_DTO.class.getClassLoader());
            balanceDetails = in.readParcelable(BalanceDetails_DTO.class.getClassLoader());
            rechargeDetails = in.readParcelable(RechargeDetails_DTO.class.getClassLoader());
            cancelDetails = in.readParcelable(CancelDetails_DTO.class.getClassLoader());
            productId = in.readString();
            mobilityPlan = in.readString();
            in.readList(validFor, Long.class.getClassLoader());
            qrCode = in.readString();
            pickTransactionId = in.readString();
            ticketsLeft = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Nested objects go through writeParcelable, which records a null value as null and
            // lets readParcelable return null. Strings may be null in the same way.
            dest.writeString(cardId);
            dest.writeString(id);
            dest.writeParcelable(loadDate, flags);
            dest.writeString(loadOperator);
            dest.writeString(productName);
            dest.writeByte((byte) (transactionInCard ? 1 : 0));
            dest.writeString(cardLoadId);
            dest.writeParcelable(expireDate, flags);
            dest.writeByte((byte) (hasIsIssued ? 1 : 0));
            dest.writeByte((byte) (isIssued ? 1 : 0));
            dest.writeParcelable(pendingLoad, flags);
            dest.writeParcelable(balanceDetails, flags);
            dest.writeParcelable(rechargeDetails, flags);
            dest.writeParcelable(cancelDetails, flags);
            dest.writeString(productId);
            dest.writeString(mobilityPlan);
            dest.writeList(validFor);
            dest.writeString(qrCode);
            dest.writeString(pickTransactionId);
            dest.writeInt(ticketsLeft);
        }

        @Override
        public int describeContents() {
            // 0 means the parcel holds no special objects such as file descriptors.
            return 0;
        }

        /**
         * Android rebuilds Parcelable objects through this static CREATOR field. Pass_DTO's Parcel
         * constructor also uses it to rebuild its transaction list.
         */
        public static final Parcelable.Creator<Transaction_DTO> CREATOR = new Parcelable.Creator<Transaction_DTO>() {
            @Override
            public Transaction_DTO createFromParcel(Parcel in) {
                return new Transaction_DTO(in);
            }

            @Override
            public Transaction_DTO[] newArray(int size) {
                return new Transaction_DTO[size];
            }
        };

        /**
         * Builds the outbound web-service form, which differs from encode. Dates are whole epoch
         * seconds, the balance is flattened to currentBalance with currentBalanceInCents set to
         * true, and cardId, pending, recharge and cancel details, productId, mobilityPlan,
         * validFor and ticketsLeft are left out. A load date of 1,500,000,999 ms is sent as
         * 1,500,000, because integer division drops the remainder.
         */
        public JSONObject getBelnolorWsJSON() {

            JSONObject jsonObject = new JSONObject();

            try {
                if(this.id != null)
                    jsonObject.put("id", this.id);

                if(this.loadDate != null)
                    jsonObject.put("loadDate", this.loadDate.getDate().getTime()/1000);

                if(this.loadOperator != null)
                    jsonObject.put("loadOperator", this.loadOperator);

                if(this.productName != null)
                    jsonObject.put("productName", this.productName);

                jsonObject.put("transactionInCard", this.transactionInCard);

                if(this.cardLoadId != null)
                    jsonObject.put("cardLoadId", this.cardLoadId);

                if(this.expireDate != null)
                    jsonObject.put("expireDate", this.expireDate.getDate().getTime()/1000);

                // A balance is sent only when it differs from the -1 unset marker, and the
                // in-cents flag is always sent with it.
                if(this.balanceDetails != null && this.balanceDetails.getCurrentBalance() != -1){
                    jsonObject.put("currentBalance", this.balanceDetails.getCurrentBalance());
                    jsonObject.put("currentBalanceInCents", true);
                }

                if(this.hasIsIssued)
                    jsonObject.put("isIssued", this.isIssued);

                if(this.qrCode != null)
                    jsonObject.put("QRCode", this.qrCode);

                if(this.pickTransactionId != null)
                    jsonObject.put("pickTransactionId", this.pickTransactionId);
            } catch (JSONException exception) {
                exception.printStackTrace();
            }

            return jsonObject;
        }
    }

    /**
     * A balance amount with its currency code. Both amounts use -1 as unset, so encode skips them
     * and Transaction_DTO.clone does not copy them. The card-read parsers always set the currency
     * to EUR.
     */
    public static class BalanceDetails_DTO extends Belnolor_DTO {

        // ********* Attributes *********
        private String currency;
        private double currentBalance = -1;
        private double maxAllowedBalance = -1;

        // ********* Constructor *********

        public BalanceDetails_DTO() { }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {
            try {
                if (jsonObject.has("currency"))
                    this.currency = jsonObject.getString("currency");

                // getDouble also accepts a numeric string. Any other value throws, which leaves
                // maxAllowedBalance unread.
                if (jsonObject.has("currentBalance"))
                    this.currentBalance = jsonObject.getDouble("currentBalance");

                if (jsonObject.has("maxAllowedBalance"))
                    this.maxAllowedBalance = jsonObject.getDouble("maxAllowedBalance");
            }
            catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                if (this.currency != null)
                    jsonObject.put("currency", this.currency);
                // Exact comparison with -1 works as an unset test because the field starts as
                // exactly -1.0.
                if(this.currentBalance != -1)
                    jsonObject.put("currentBalance", this.currentBalance);
                if(this.maxAllowedBalance != -1)
                    jsonObject.put("maxAllowedBalance", this.maxAllowedBalance);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {
            // The stored format uses the same keys as the platform, so decoding reuses
            // fromBelnolorPlatform.
            this.fromBelnolorPlatform(jsonObject);
        }

        // ********* Wrappers *********

        public String getCurrency() {
            return currency;
        }

        public void setCurrency(String currency) {
            this.currency = currency;
        }

        public double getCurrentBalance() {
            return currentBalance;
        }

        public void setCurrentBalance(double currentBalance) {
            this.currentBalance = currentBalance;
        }

        public double getMaxAllowedBalance() {
            return maxAllowedBalance;
        }

        public void setMaxAllowedBalance(double maxAllowedBalance) {
            this.maxAllowedBalance = maxAllowedBalance;
        }

        // ********* Parcelable Implementation *********
        protected BalanceDetails_DTO(Parcel in) {
            // Same order as writeToParcel below: currency, then current balance, then maximum
            // balance.
            currency = in.readString();
            currentBalance = in.readDouble();
            maxAllowedBalance = in.readDouble();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(currency);
            dest.writeDouble(currentBalance);
            dest.writeDouble(maxAllowedBalance);
        }

        public static final Parcelable.Creator<BalanceDetails_DTO> CREATOR = new Parcelable.Creator<BalanceDetails_DTO>() {
            @Override
            public BalanceDetails_DTO createFromParcel(Parcel in) {
                return new BalanceDetails_DTO(in);
            }

            @Override
            public BalanceDetails_DTO[] newArray(int size) {
                return new BalanceDetails_DTO[size];
            }
        };
    }

    /**
     * Recharge rules for a load: the load ID, the allowed date window, the fare, the maximum
     * balance, the allowed amounts and product settings. Transaction_DTO.clone merges its fields
     * one by one, except prodSettings and rechargeFromDay.
     */
    public static class RechargeDetails_DTO extends Belnolor_DTO {

        private String cardLoadId;
        private RouteDate_DTO rechargeFromDate;
        private RouteDate_DTO rechargeUntilDate;
        /**
         * Starts as the empty string, not null, so encode writes it unless a caller sets it to
         * null.
         */
        private String rechargeFromDay = "";
        private Fare_DTO fare;
        private double maxAllowedBalance = -1;
        private ArrayList<Double> rechargeAmounts;
        private ProdSettings_DTO prodSettings;

        public RechargeDetails_DTO() { }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {
            try {
                if (jsonObject.has("cardLoadId"))
                    this.cardLoadId = jsonObject.getString("cardLoadId");

                // The platform key is rechargeFromDayOfMonth, but encode and decode use
                // rechargeFromDay, so the value is stored under the shorter key.
                if (jsonObject.has("rechargeFromDayOfMonth"))
                    this.rechargeFromDay = jsonObject.getString("rechargeFromDayOfMonth");

                if (jsonObject.has("rechargeFromDate"))
                    this.rechargeFromDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("rechargeFromDate")); }};

                if (jsonObject.has("rechargeUntilDate"))
                    this.rechargeUntilDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("rechargeUntilDate")); }};

                if (jsonObject.has("fare"))
                    this.fare = new Fare_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("fare")); }};

                if (jsonObject.has("maxAllowedBalance"))
                    this.maxAllowedBalance = jsonObject.getDouble("maxAllowedBalance");

                if (jsonObject.has("rechargeAmounts")){
                    // The list is created only when the key is present. Otherwise it stays null,
                    // which encode and clone treat as absent.
                    this.rechargeAmounts = new ArrayList<>();

                    JSONArray jsonArray = jsonObject.getJSONArray("rechargeAmounts");
                    for (int i=0; i<jsonArray.length(); i++){
                        this.rechargeAmounts.add(jsonArray.getDouble(i));
                    }
                }

                if (jsonObject.has("prodSettings"))
                    this.prodSettings = new ProdSettings_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("prodSettings")); }};
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                if(this.cardLoadId != null)
                    jsonObject.put("cardLoadId", this.cardLoadId);

                if(this.rechargeFromDay != null)
                    jsonObject.put("rechargeFromDay", this.rechargeFromDay);

                if (this.rechargeFromDate != null)
                    jsonObject.put("rechargeFromDate", this.rechargeFromDate.getJSONObject());

                if (this.rechargeUntilDate != null)
                    jsonObject.put("rechargeUntilDate", this.rechargeUntilDate.getJSONObject());

                if (this.fare != null)
                    jsonObject.put("fare", this.fare.getJSONObject());

                if (this.maxAllowedBalance != -1)
                    jsonObject.put("maxAllowedBalance", this.maxAllowedBalance);

                // An empty list is not written, so a new object decoded from this JSON has a null
                // list rather than an empty one.
                if (this.rechargeAmounts != null && this.rechargeAmounts.size() > 0){
                    JSONArray jsonArray = new JSONArray();

                    for (Double rechargeAmount : this.rechargeAmounts){
                        jsonArray.put(rechargeAmount);
                    }

                    jsonObject.put("rechargeAmounts", jsonArray);
                }

                if(this.prodSettings != null)
                    jsonObject.put("prodSettings", this.prodSettings.getJSONObject());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {
            try {
                if (jsonObject.has("cardLoadId"))
                    this.cardLoadId = jsonObject.getString("cardLoadId");

                // This reads the shorter key that encode writes, not the platform's key, so
                // platform JSON passed here would leave rechargeFromDay unchanged.
                if (jsonObject.has("rechargeFromDay"))
                    this.rechargeFromDay = jsonObject.getString("rechargeFromDay");

                if (jsonObject.has("rechargeFromDate"))
                    this.rechargeFromDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("rechargeFromDate")); }};

                if (jsonObject.has("rechargeUntilDate"))
                    this.rechargeUntilDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("rechargeUntilDate")); }};

                if (jsonObject.has("fare"))
                    this.fare = new Fare_DTO(){{ decode(jsonObject.getJSONObject("fare")); }};

                if (jsonObject.has("maxAllowedBalance"))
                    this.maxAllowedBalance = jsonObject.getDouble("maxAllowedBalance");

                if (jsonObject.has("rechargeAmounts")){
                    this.rechargeAmounts = new ArrayList<>();

                    JSONArray jsonArray = jsonObject.getJSONArray("rechargeAmounts");
                    for (int i=0; i<jsonArray.length(); i++){
                        this.rechargeAmounts.add(jsonArray.getDouble(i));
                    }
                }

                if (jsonObject.has("prodSettings"))
                    this.prodSettings = new ProdSettings_DTO(){{ decode(jsonObject.getJSONObject("prodSettings")); }};
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ********* Wrappers *********

        public String getCardLoadId() {
            return cardLoadId;
        }

        public RouteDate_DTO getRechargeFromDate() {
            return rechargeFromDate;
        }

        public RouteDate_DTO getRechargeUntilDate() {
            return rechargeUntilDate;
        }

        public Fare_DTO getFare() {
            return fare;
        }

        public double getMaxAllowedBalance() {
            return maxAllowedBalance;
        }

        public ArrayList<Double> getRechargeAmounts() {
            return rechargeAmounts;
        }

        public void setCardLoadId(String cardLoadId) {
            this.cardLoadId = cardLoadId;
        }

        public void setRechargeFromDate(RouteDate_DTO rechargeFromDate) {
            this.rechargeFromDate = rechargeFromDate;
        }

        public void setRechargeUntilDate(RouteDate_DTO rechargeUntilDate) {
            this.rechargeUntilDate = rechargeUntilDate;
        }

        public String getRechargeFromDay() {
            return rechargeFromDay;
        }

        public void setRechargeFromDay(String rechargeFromDay) {
            this.rechargeFromDay = rechargeFromDay;
        }

        public void setFare(Fare_DTO fare) {
            this.fare = fare;
        }

        public void setMaxAllowedBalance(double maxAllowedBalance) {
            this.maxAllowedBalance = maxAllowedBalance;
        }

        public void setRechargeAmounts(ArrayList<Double> rechargeAmounts) {
            this.rechargeAmounts = rechargeAmounts;
        }

        public ProdSettings_DTO getProdSettings() {
            return prodSettings;
        }

        public void setProdSettings(ProdSettings_DTO prodSettings) {
            this.prodSettings = prodSettings;
        }

        // ********* Parcelable Implementation *********
        public static final Parcelable.Creator<RechargeDetails_DTO> CREATOR = new Parcelable.Creator<RechargeDetails_DTO>() {
            @Override
            public RechargeDetails_DTO createFromParcel(Parcel in) {
                return new RechargeDetails_DTO(in);
            }

            @Override
            public RechargeDetails_DTO[] newArray(int size) {
                return new RechargeDetails_DTO[size];
            }
        };

        /**
         * Reads in writeToParcel's order. rechargeAmounts is always a list after unparceling,
         * possibly empty, because it is created here before readList fills it.
         */
        protected RechargeDetails_DTO(Parcel in) {
            cardLoadId = in.readString();
            rechargeFromDay = in.readString();
            rechargeFromDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            rechargeUntilDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            fare = in.readParcelable(Fare_DTO.class.getClassLoader());
            maxAllowedBalance = in.readDouble();
            rechargeAmounts = new ArrayList();
            in.readList(rechargeAmounts, Double.class.getClassLoader());
            prodSettings = in.readParcelable(ProdSettings_DTO.class.getClassLoader());
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(cardLoadId);
            dest.writeString(rechargeFromDay);
            dest.writeParcelable(rechargeFromDate, flags);
            dest.writeParcelable(rechargeUntilDate, flags);
            dest.writeParcelable(fare, flags);
            dest.writeDouble(maxAllowedBalance);
            dest.writeList(rechargeAmounts);
            dest.writeParcelable(prodSettings, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * Whether a load can be cancelled and until when. isCancellable defaults to false and is
     * always written by encode, while the date is written only when set.
     */
    public static class CancelDetails_DTO extends Belnolor_DTO {

        // ********* Attributes *********
        private RouteDate_DTO cancelUntilDate;
        private boolean isCancellable = false;

        // ********* Constructor *********

        public CancelDetails_DTO() { }

        // ********* Wrappers *********

        public RouteDate_DTO getCancelUntilDate() {
            return cancelUntilDate;
        }

        public void setCancelUntilDate(RouteDate_DTO cancelUntilDate) {
            this.cancelUntilDate = cancelUntilDate;
        }

        public boolean isCancellable() {
            return isCancellable;
        }

        public void setCancellable(boolean cancellable) {
            isCancellable = cancellable;
        }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {
            try {
                if (jsonObject.has("cancelUntilDate"))
                    this.cancelUntilDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("cancelUntilDate")); }};

                // getBoolean also takes the strings "true" and "false". Any other value throws and
                // is caught below.
                if (jsonObject.has("isCancellable"))
                    this.isCancellable = jsonObject.getBoolean("isCancellable");
            }
            catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                if(this.cancelUntilDate != null)
                    jsonObject.put("cancelUntilDate", this.cancelUntilDate.getJSONObject());

                jsonObject.put("isCancellable", this.isCancellable);
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {
            try {
                if (jsonObject.has("cancelUntilDate"))
                    this.cancelUntilDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("cancelUntilDate")); }};

                if (jsonObject.has("isCancellable"))
                    this.isCancellable = jsonObject.getBoolean("isCancellable");
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ********* Parcelable Implementation *********
        public static final Parcelable.Creator<CancelDetails_DTO> CREATOR = new Parcelable.Creator<CancelDetails_DTO>() {
            @Override
            public CancelDetails_DTO createFromParcel(Parcel in) {
                return new CancelDetails_DTO(in);
            }

            @Override
            public CancelDetails_DTO[] newArray(int size) {
                return new CancelDetails_DTO[size];
            }
        };

        protected CancelDetails_DTO(Parcel in) {
            // Same order as writeToParcel: the date, then the flag as one byte.
            cancelUntilDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            isCancellable = in.readByte() != 0;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(cancelUntilDate, flags);
            dest.writeByte((byte) (isCancellable ? 1 : 0));
        }
    }

    /**
     * A purchase that is not yet loaded onto the card. amount uses -1 as unset and is skipped by
     * encode. Transaction_DTO.clone merges only its two dates when both sides have a pending load.
     */
    public static class PendingLoad_DTO extends Belnolor_DTO {

        // ********* Attributes *********
        private RouteDate_DTO purchaseDate;
        private RouteDate_DTO expireDate;
        private String productId;
        private double amount = -1;
        private ProdSettings_DTO prodSettings;
        private String cardLoadId;
        private String productName;
        private String pickTransactionId;

        // ********* Constructor *********

        public PendingLoad_DTO() { }

        /**
         * Sets the four given values. prodSettings, cardLoadId, productName and pickTransactionId
         * stay null.
         */
        public PendingLoad_DTO(RouteDate_DTO purchaseDate, RouteDate_DTO expireDate, String productId, double amount) {
            this.purchaseDate = purchaseDate;
            this.expireDate = expireDate;
            this.productId = productId;
            this.amount = amount;
        }

        // ********* Wrappers *********

        public RouteDate_DTO getPurchaseDate() {
            return purchaseDate;
        }

        public void setPurchaseDate(RouteDate_DTO purchaseDate) {
            this.purchaseDate = purchaseDate;
        }

        public RouteDate_DTO getExpireDate() {
            return expireDate;
        }

        public void setExpireDate(RouteDate_DTO expireDate) {
            this.expireDate = expireDate;
        }

        public String getProductId() {
            return productId;
        }

        public void setProductId(String productId) {
            this.productId = productId;
        }

        public double getAmount() {
            return amount;
        }

        public void setAmount(double amount) {
            this.amount = amount;
        }

        public ProdSettings_DTO getProdSettings() {
            return prodSettings;
        }

        public void setProdSettings(ProdSettings_DTO prodSettings) {
            this.prodSettings = prodSettings;
        }

        public String getCardLoadId() {
            return cardLoadId;
        }

        public void setCardLoadId(String cardLoadId) {
            this.cardLoadId = cardLoadId;
        }

        public String getProductName() {
            return productName;
        }

        public void setProductName(String productName) {
            this.productName = productName;
        }

        public String getPickTransactionId() {
            return pickTransactionId;
        }

        public void setPickTransactionId(String pickTransactionId) {
            this.pickTransactionId = pickTransactionId;
        }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {
            // Absent keys keep their current values. decode below reads the same keys and differs
            // only in rebuilding nested objects with decode.
            try {
                if (jsonObject.has("purchaseDate"))
                    this.purchaseDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("purchaseDate")); }};

                if (jsonObject.has("expireDate"))
                    this.expireDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("expireDate")); }};

                if (jsonObject.has("productId"))
                    this.productId = jsonObject.getString("productId");

                // getDouble also accepts a numeric string, and an amount of exactly -1 is later
                // treated as unset by encode.
                if (jsonObject.has("amount"))
                    this.amount = jsonObject.getDouble("amount");

                if (jsonObject.has("prodSettings"))
                    this.prodSettings = new ProdSettings_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("prodSettings")); }};

                if (jsonObject.has("cardLoadId"))
                    this.cardLoadId = jsonObject.getString("cardLoadId");

                if (jsonObject.has("productName"))
                    this.productName = jsonObject.getString("productName");

                if (jsonObject.has("pickTransactionId"))
                    this.pickTransactionId = jsonObject.getString("pickTransactionId");

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                if(this.purchaseDate != null)
                    jsonObject.put("purchaseDate", this.purchaseDate.getJSONObject());

                if (this.expireDate != null)
                    jsonObject.put("expireDate", this.expireDate.getJSONObject());

                if(this.productId != null)
                    jsonObject.put("productId", this.productId);

                if(this.amount != -1)
                    jsonObject.put("amount", this.amount);

                if(this.prodSettings != null)
                    jsonObject.put("prodSettings", this.prodSettings.getJSONObject());

                if(this.cardLoadId != null)
                    jsonObject.put("cardLoadId", this.cardLoadId);

                if(this.productName != null)
                    jsonObject.put("productName", this.productName);

                if(this.pickTransactionId != null)
                    jsonObject.put("pickTransactionId", this.pickTransactionId);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {
            try {
                if (jsonObject.has("purchaseDate"))
                    this.purchaseDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("purchaseDate")); }};

                if (jsonObject.has("expireDate"))
                    this.expireDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("expireDate")); }};

                if (jsonObject.has("productId"))
                    this.productId = jsonObject.getString("productId");

                if (jsonObject.has("amount"))
                    this.amount = jsonObject.getDouble("amount");

                if (jsonObject.has("prodSettings"))
                    this.prodSettings = new ProdSettings_DTO(){{ decode(jsonObject.getJSONObject("prodSettings")); }};

                if (jsonObject.has("cardLoadId"))
                    this.cardLoadId = jsonObject.getString("cardLoadId");

                if (jsonObject.has("productName"))
                    this.productName = jsonObject.getString("productName");

                if (jsonObject.has("pickTransactionId"))
                    this.pickTransactionId = jsonObject.getString("pickTransactionId");

            }catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ********* Parcelable Implementation *********
        public static final Parcelable.Creator<PendingLoad_DTO> CREATOR = new Parcelable.Creator<PendingLoad_DTO>() {
            @Override
            public PendingLoad_DTO createFromParcel(Parcel in) {
                return new PendingLoad_DTO(in);
            }

            @Override
            public PendingLoad_DTO[] newArray(int size) {
                return new PendingLoad_DTO[size];
            }
        };

        /**
         * Same order as writeToParcel, including amount as a double, which may be the -1 unset
         * marker.
         */
        protected PendingLoad_DTO(Parcel in) {
            purchaseDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            expireDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            productId = in.readString();
            amount = in.readDouble();
            prodSettings = in.readParcelable(ProdSettings_DTO.class.getClassLoader());
            cardLoadId = in.readString();
            productName = in.readString();
            pickTransactionId = in.readString();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(purchaseDate, flags);
            dest.writeParcelable(expireDate, flags);
            dest.writeString(productId);
            dest.writeDouble(amount);
            dest.writeParcelable(prodSettings, flags);
            dest.writeString(cardLoadId);
            dest.writeString(productName);
            dest.writeString(pickTransactionId);
        }

        @Override
        public int describeContents() {
            return 0;
        }
    }

    /**
     * The card's profile name and its expiry date. Pass_DTO.encode and getBelnolorWsObject include
     * it only when the name is non-null, so a profile with only an expiry date is dropped from
     * both outputs.
     */
    public static class Profile_DTO extends Belnolor_DTO {

        // ********* Attributes *********
        private String name;
        private RouteDate_DTO expireDate;

        public Profile_DTO() { }

        public Profile_DTO(String name, RouteDate_DTO expireDate) {
            this.name = name;
            this.expireDate = expireDate;
        }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {
            try {
                if (jsonObject.has("name"))
                    this.name = jsonObject.getString("name");

                if (jsonObject.has("expireDate"))
                    this.expireDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("expireDate")); }};
            }
            catch (JSONException exception) {
                exception.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                if(this.name != null)
                    jsonObject.put("name", this.name);

                if(this.expireDate != null)
                    jsonObject.put("expireDate", this.expireDate.getJSONObject());
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {
            try {
                if (jsonObject.has("name"))
                    this.name = jsonObject.getString("name");

                if (jsonObject.has("expireDate"))
                    this.expireDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("expireDate")); }};
            }
            catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Web-service form with the expiry sent as whole epoch seconds from getDateWithTz. For
         * example, 2,000,000,500 ms becomes 2,000,000, because integer division drops the
         * remainder.
         */
        public JSONObject getBelnolorWsJSON(){
            JSONObject jsonObject = new JSONObject();

            try {
                if(this.name != null)
                    jsonObject.put("name", this.name);

                if(this.expireDate != null)
                    jsonObject.put("expireDate", this.expireDate.getDateWithTz().getTime() / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        // ********* Wrappers *********

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public RouteDate_DTO getExpireDate() {
            return expireDate;
        }

        public void setExpireDate(RouteDate_DTO expireDate) {
            this.expireDate = expireDate;
        }

        // ********* Parcelable Implementation *********

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Writes the name and then the expiry, the same order the Parcel constructor at the
            // end of this class reads them.
            dest.writeString(name);
            dest.writeParcelable(expireDate, flags);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Profile_DTO> CREATOR = new Parcelable.Creator<Profile_DTO>() {
            @Override
            public Profile_DTO createFromParcel(Parcel in) {
                return new Profile_DTO(in);
            }

            @Override
            public Profile_DTO[] newArray(int size) {
                return new Profile_DTO[size];
            }
        };

        protected Profile_DTO(Parcel in) {
            name = in.readString();
            expireDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        }
    }

    /**
     * The card holder's name, photo URL and birth date. Both parsers create one even when every
     * field is null, and Pass_DTO.cloneCard shares the instance rather than copying it.
     */
    public static class Holder_DTO extends Belnolor_DTO {

        // ********* Attributes *********
        private String name;
        private String photoUrl;
        private RouteDate_DTO birthDate;

        // ********* Constructor *********

        public Holder_DTO() { }

        /**
         * The arguments come in name, birth date, photo URL order, which differs from the field
         * order. The parsers pass them in that order.
         */
        public Holder_DTO(String name, RouteDate_DTO birthDate, String photoUrl) {
            this.name = name;
            this.birthDate = birthDate;
            this.photoUrl = photoUrl;
        }

        // ********* Wrappers *********

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public RouteDate_DTO getBirthDate() {
            return birthDate;
        }

        public void setBirthDate(RouteDate_DTO birthDate) {
            this.birthDate = birthDate;
        }

        @Override
        public void fromBelnolorPlatform(JSONObject jsonObject) {

            try {
                if(jsonObject.has("name"))
                    this.name = jsonObject.getString("name");

                if(jsonObject.has("photoUrl"))
                    this.photoUrl = jsonObject.getString("photoUrl");

                if (jsonObject.has("birthDate"))
                    this.birthDate = new RouteDate_DTO(){{ fromBelnolorPlatform(jsonObject.getJSONObject("birthDate"));}};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void encode(JSONObject jsonObject) {
            try {
                if(this.name != null)
                    jsonObject.put("name", this.name);

                if(this.photoUrl != null)
                    jsonObject.put("photoUrl", this.photoUrl);

                if(this.birthDate != null)
                    jsonObject.put("birthDate", this.birthDate.getJSONObject());

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void decode(JSONObject jsonObject) {
            try {
                if(jsonObject.has("name"))
                    this.name = jsonObject.getString("name");

                if(jsonObject.has("photoUrl"))
                    this.photoUrl = jsonObject.getString("photoUrl");

                if (jsonObject.has("birthDate"))
                    this.birthDate = new RouteDate_DTO(){{ decode(jsonObject.getJSONObject("birthDate"));}};
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // ********* Parcelable Implementation *********

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Order is name, birth date, photo URL, which the Parcel constructor below reads back
            // in the same sequence.
            dest.writeString(name);
            dest.writeParcelable(birthDate, flags);
            dest.writeString(photoUrl);
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Parcelable.Creator<Holder_DTO> CREATOR = new Parcelable.Creator<Holder_DTO>() {
            @Override
            public Holder_DTO createFromParcel(Parcel in) {
                return new Holder_DTO(in);
            }

            @Override
            public Holder_DTO[] newArray(int size) {
                return new Holder_DTO[size];
            }
        };

        protected Holder_DTO(Parcel in) {
            name = in.readString();
            birthDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
            photoUrl = in.readString();
        }

        /**
         * Web-service form with the birth date sent as whole epoch seconds from getDateWithTz, and
         * fields that are null left out.
         */
        public JSONObject getBelnolorWsJSON() {

            JSONObject jsonObject = new JSONObject();

            try {
                if(this.name != null)
                    jsonObject.put("name", this.name);

                if(this.photoUrl != null)
                    jsonObject.put("photoUrl", this.photoUrl);

                if(this.birthDate != null)
                    jsonObject.put("birthDate", this.birthDate.getDateWithTz().getTime() / 1000);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return jsonObject;
        }

        public String getPhotoUrl() {
            return photoUrl;
        }

        public void setPhotoUrl(String photoUrl) {
            this.photoUrl = photoUrl;
        }
    }

    public JSONObject getBelnolorWsObject(){
        // Builds the outbound web-service form of the pass. Unlike encode, it sends dates as epoch
        // seconds, each transaction through getBelnolorWsJSON, and the holder and profile through
        // their own web-service forms. It leaves out readDate, faqUrl, operators, renewCardUrl,
        // mobilityPlan and order. A JSONException stops at the failing key, and the partly filled
        // object is still returned.
        JSONObject jsonObject = new JSONObject();

        try {
            if(serialNumber != null)
                jsonObject.put("serialNumber", serialNumber);

            if(cardId != null)
                jsonObject.put("cardId", cardId);

            if(cardNumber != null)
                jsonObject.put("cardNumber", cardNumber);

            jsonObject.put("blacklisted", blacklisted);

            if(holder != null)
                jsonObject.put("holder", holder.getBelnolorWsJSON());

            // Sent as whole seconds: an issue date of 1,600,000,250 ms becomes 1,600,000.
            // expireDate below is handled the same way.
            if(issueDate != null)
                jsonObject.put("issueDate", this.issueDate.getDateWithTz().getTime()/1000);

            if(expireDate != null)
                jsonObject.put("expireDate", this.expireDate.getDateWithTz().getTime()/1000);

            if(group != null)
                jsonObject.put("group", group);

            if(layout != null)
                jsonObject.put("layout", layout);

            if(profile != null && profile.getName() != null)
                jsonObject.put("profile", profile.getBelnolorWsJSON());

            if(sessionId != null)
                jsonObject.put("sessionId", sessionId);

            if(correlationId != null)
                jsonObject.put("correlationId", correlationId);

            if(scannablePassId != -1)
                jsonObject.put("scannablePassId", scannablePassId);

            if(this.type != null)
                jsonObject.put("type", type);

            jsonObject.put("canMigrateToDigital", this.canMigrateToDigital);

            jsonObject.put("canRemove", this.canRemove);

            // Sent whenever the list exists, so an empty list goes out as an empty array rather
            // than being left out.
            if(transactions != null){
                JSONArray jsonArray= new JSONArray();
                for(Transaction_DTO transaction : transactions)
                    jsonArray.put(transaction.getBelnolorWsJSON());

                jsonObject.put("transactions", jsonArray);
            }

            // The payload holds session and holder data, so it is not logged
            Log.d("PASS_DTO", "getBelnolorWsObject");

        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject;
    }

    // ********* Attributes Getters | Setters *********

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public String getCardId() {
        return cardId;
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public int getScannablePassId() {
        return scannablePassId;
    }

    public void setScannablePassId(int scannablePassId) {
        this.scannablePassId = scannablePassId;
    }

    public Holder_DTO getHolder() {
        return holder;
    }

    public void setHolder(Holder_DTO holder) {
        this.holder = holder;
    }

    public RouteDate_DTO getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(RouteDate_DTO expireDate) {
        this.expireDate = expireDate;
    }

    public RouteDate_DTO getIssueDate() {
        return issueDate;
    }

    public void setIssueDate(RouteDate_DTO issueDate) {
        this.issueDate = issueDate;
    }

    public String getGroup() {
        return group;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    public String getLayout() {
        return layout;
    }

    public void setLayout(String layout) {
        this.layout = layout;
    }

    public ArrayList<Transaction_DTO> getTransactions() {
        // Returns the list itself, not a copy, so callers that change it change this pass, and
        // cloneTransactions edits this same list.
        return transactions;
    }

    public void setTransactions(ArrayList<Transaction_DTO> transactions) {
        // Stores the given list itself. Later merges add to it and remove from it, and the caller
        // sees those changes.
        this.transactions = transactions;
    }

    public Profile_DTO getProfile() {
        return profile;
    }

    public void setProfile(Profile_DTO profile) {
        this.profile = profile;
    }

    public boolean isBlacklisted() {
        return blacklisted;
    }

    public void setBlacklisted(boolean blacklisted) {
        this.blacklisted = blacklisted;
    }

    public RouteDate_DTO getReadDate() {
        return readDate;
    }

    public void setReadDate(RouteDate_DTO readDate) {
        this.readDate = readDate;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getCorrelationId() {
        return correlationId;
    }

    public void setCorrelationId(String correlationId) {
        this.correlationId = correlationId;
    }

    public String getFaqUrl() {
        return faqUrl;
    }

    public void setFaqUrl(String faqUrl) {
        this.faqUrl = faqUrl;
    }

    public String getRenewCardUrl() {
        return renewCardUrl;
    }

    public void setRenewCardUrl(String renewCardUrl) {
        this.renewCardUrl = renewCardUrl;
    }

    public String getMobilityPlan() {
        return mobilityPlan;
    }

    public void setMobilityPlan(String mobilityPlan) {
        this.mobilityPlan = mobilityPlan;
    }

    public int getOrder() {
        // -1 means unset, and only encode and decode carry this value.
        return order;
    }

    public void setOrder(int order) {
        this.order = order;
    }

    // ********* Parcelable Implementation *********

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here must match the Parcel constructor exactly: type and the two flags sit
        // between scannablePassId and holder in both. Lists go through writeTypedList, which also
        // records a null list.
        dest.writeString(serialNumber);
        dest.writeString(cardId);
        dest.writeString(cardNumber);
        dest.writeInt(scannablePassId);
        dest.writeString(type);
        dest.writeByte((byte) (canMigrateToDigital ? 1 : 0));
        dest.writeByte((byte) (canRemove ? 1 : 0));
        dest.writeParcelable(holder, flags);
        dest.writeParcelable(expireDate, flags);
        dest.writeParcelable(issueDate, flags);
        dest.writeString(group);
        dest.writeString(layout);
        dest.writeTypedList(transactions);
        dest.writeParcelable(profile, flags);
        dest.writeByte((byte) (blacklisted ? 1 : 0));
        dest.writeParcelable(readDate, flags);
        dest.writeString(sessionId);
        dest.writeString(correlationId);
        dest.writeString(faqUrl);
        dest.writeTypedList(operators);
        dest.writeString(renewCardUrl);
        dest.writeString(mobilityPlan);
        dest.writeInt(order);
    }

    /**
     * Android uses this static CREATOR field to rebuild a pass from a Parcel, through the
     * protected constructor below.
     */
    public static final Parcelable.Creator<Pass_DTO> CREATOR = new Parcelable.Creator<Pass_DTO>() {
        @Override
        public Pass_DTO createFromParcel(Parcel in) {
            return new Pass_DTO(in);
        }

        @Override
        public Pass_DTO[] newArray(int size) {
            return new Pass_DTO[size];
        }
    };

    protected Pass_DTO(Parcel in) {
        // The defaults set first are all overwritten by the reads below. If a null list was
        // written, createTypedArrayList returns null, so transactions can be null after
        // unparceling.
        transactions = new ArrayList<>();
        blacklisted = false;
        canMigrateToDigital = false;
        canRemove = false;
        order = -1;

        serialNumber = in.readString();
        cardId = in.readString();
        cardNumber = in.readString();
        scannablePassId = in.readInt();
        type = in.readString();
        canMigrateToDigital = in.readByte() != 0;
        canRemove = in.readByte() != 0;
        holder = in.readParcelable(Holder_DTO.class.getClassLoader());
        expireDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        issueDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        group = in.readString();
        layout = in.readString();
        transactions = in.createTypedArrayList(Transaction_DTO.CREATOR);
        profile = in.readParcelable(Profile_DTO.class.getClassLoader());
        blacklisted = in.readByte() != 0;
        readDate = in.readParcelable(RouteDate_DTO.class.getClassLoader());
        sessionId = in.readString();
        correlationId = in.readString();
        faqUrl = in.readString();
        // Needs Operator_DTO.CREATOR. It reads back null when a null operator list was written.
        operators = in.createTypedArrayList(Operator_DTO.CREATOR);
        renewCardUrl = in.readString();
        mobilityPlan = in.readString();
        order = in.readInt();
    }

    public ArrayList<Operator_DTO> getOperators() {
        // Null until fromBelnolorPlatform, decode or the Parcel constructor sets it, and cloneCard
        // does not carry it over.
        return operators;
    }

    public void setOperators(ArrayList<Operator_DTO> operators) {
        this.operators = operators;
    }
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean isCanMigrateToDigital() {
        // Set from the platform, the stored form or a Parcel. The card-read parsers and cloneCard
        // leave it false or unchanged.
        return canMigrateToDigital;
    }

    public void setCanMigrateToDigital(boolean canMigrateToDigital) {
        this.canMigrateToDigital = canMigrateToDigital;
    }

    public boolean isCanRemove() {
        // Same sources as canMigrateToDigital, and always written by encode and
        // getBelnolorWsObject.
        return canRemove;
    }

    public void setCanRemove(boolean canRemove) {
        this.canRemove = canRemove;
    }
}
