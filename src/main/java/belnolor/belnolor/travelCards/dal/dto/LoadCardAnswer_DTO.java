/*
 * Converts a card-load service reply, given as a JSON object, into a value object for the
 * travel-card code. parse reads four top-level JSON fields, then runs the "data" string through
 * Utils.replaceXMLtags and parses it as an XML DOM. From the DOM it takes progress, error code,
 * command id, channel attribute, transaction id, the C-APDU commands and any load transactions,
 * which become Pass_DTO.Transaction_DTO entries. Everything goes through the constructor;
 * afterwards only progress and productLoaded can change, through their setters.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.util.Log;

import java.io.StringReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import belnolor.belnolor.routes.dto.RouteDate_DTO;
import belnolor.belnolor.travelCards.controllers.Utils;

/**
 * Holds one step of a card load: session identifiers, progress, the APDU commands to send and the
 * products reported as loaded.
 */
public class LoadCardAnswer_DTO {

    private String sessionID;
    private String correlationID;
    private String cardLoadID;
    private int progress;
    private String status;
    private String command;
    private String action;
    private String transactionID;
    /**
     * parse always fills this with a list, which is empty when the reply has no C-APDU elements.
     */
    private ArrayList<APDU_DTO> apduList;
    /**
     * Null when the reply has no a:CardLoadOutput.LoadTransaction element; otherwise a list, which
     * is empty if no entry carries a:ProductName.
     */
    private ArrayList<Pass_DTO.Transaction_DTO> products;
    private boolean productLoaded;

    public LoadCardAnswer_DTO(String sessionID, String correlationID, String cardLoadID, int progress, String status, String command, String action, String transactionID, boolean productLoaded, ArrayList<APDU_DTO> apduList, ArrayList<Pass_DTO.Transaction_DTO> products) {
        this.sessionID = sessionID;
        this.correlationID = correlationID;
        this.cardLoadID = cardLoadID;
        this.progress = progress;
        this.status = status;
        this.command = command;
        this.action = action;
        this.transactionID = transactionID;
        this.productLoaded = productLoaded;
        this.apduList = apduList;
        this.products = products;
    }

    /**
     * Fails with an exception if any of the four JSON keys is missing, the XML is malformed,
     * a:Progress or a:ErrorCode is absent, or a:Progress is not an integer. Date errors inside a
     * transaction are caught instead and turn into a null date.
     */
    public static LoadCardAnswer_DTO parse(JSONObject json) throws Exception{

        //LOCAL VARS
        ArrayList<Pass_DTO.Transaction_DTO> products = null;
        final String sessionId = json.getString("sessionID");
        final String correlationId = json.getString("correlationID");
        final String cardLoadId = json.getString("cardLoadID");
        final boolean productLoaded_ = json.getBoolean("productLoaded");
        String xmlText = Utils.replaceXMLtags(json.getString("data"));

        // A default DocumentBuilderFactory is not namespace-aware, so every lookup below matches
        // the literal prefixed tag name, such as "a:Progress".
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        StringReader sr = new StringReader(xmlText);
        InputSource is = new InputSource(sr);

        Document dom = builder.parse(is);

        // NodeList.item returns null when there is no match, so a missing a:Progress ends in a
        // NullPointerException rather than a default value.
        final int retProgress = Integer.parseInt(dom.getElementsByTagName("a:Progress").item(0).getTextContent());
        final String retStatus = dom.getElementsByTagName("a:ErrorCode").item(0).getTextContent();
        // Only the first Command element counts. If that element has no "Id" attribute,
        // getNamedItem yields null and the call chain throws.
        final String retCommand = dom.getElementsByTagName("Command").getLength() > 0
                ? dom.getElementsByTagName("Command").item(0).getAttributes().getNamedItem("Id").getTextContent()
                : null;
        // Takes whichever attribute the DOM lists at index 0. NamedNodeMap has no defined order,
        // so the result is predictable only when Channel has a single attribute.
        final String retAction = dom.getElementsByTagName("Channel").getLength() > 0
                ? dom.getElementsByTagName("Channel").item(0).getAttributes().item(0).getTextContent()
                : null;
        final String retTransactionID = dom.getElementsByTagName("TransactionId").getLength() > 0
                ? dom.getElementsByTagName("TransactionId").item(0).getTextContent()
                : null;
        // Collects C-APDU elements from the whole document in document order, which keeps the
        // commands in the order the server sent them.
        final NodeList retApdu = dom.getElementsByTagName("C-APDU");
        ArrayList<APDU_DTO> retApduList = new ArrayList<APDU_DTO>();

        for(int temp = 0; temp<retApdu.getLength(); temp++){

            final Node c_apdu = retApdu.item(temp);
            // Attribute lookup is case-sensitive; here it is lowercase "id", unlike "Id" on
            // Command.
            final String c_apdu_id = c_apdu.getAttributes().getNamedItem("id").getTextContent();
            // getTextContent joins the text of all descendants, so any child markup is flattened
            // into the command data.
            final String c_apdu_data = c_apdu.getTextContent();

            retApduList.add(new APDU_DTO(c_apdu_id, c_apdu_data));

        }
        
        if(dom.getElementsByTagName("a:CardLoadOutput.LoadTransaction").getLength() > 0){

            // Dates are parsed with the device locale and, because the pattern has no zone field,
            // in the device's default time zone.
            Locale locale = Locale.getDefault();
            // DateFormat.parse(String) ignores trailing text, so a value with fractional seconds
            // or a zone suffix after the seconds still parses and the suffix is dropped.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", locale);

            products = new ArrayList<>();

            final NodeList retLoadTransaction = dom.getElementsByTagName("a:CardLoadOutput.LoadTransaction");

            for (int temp = 0; temp < retLoadTransaction.getLength(); temp++) {

                final Node loadTransactionNode = retLoadTransaction.item(temp);

                final String product_name;
                final String transaction_code;
                final String operator;
                final Pass_DTO.BalanceDetails_DTO balanceDetails_DTO;
                final boolean ticketInCard;
                RouteDate_DTO expire_ret;
                RouteDate_DTO load_ret;

                if (loadTransactionNode.getNodeType() == Node.ELEMENT_NODE) {

                    final Element loadTransactionElement = (Element) loadTransactionNode;

                    // Entries without a:ProductName produce no product at all.
                    if(loadTransactionElement.getElementsByTagName("a:ProductName").getLength() > 0){

                        product_name = loadTransactionElement.getElementsByTagName("a:ProductName").item(0).getTextContent();

                        if (loadTransactionElement.getElementsByTagName("a:LoadDate").getLength() > 0) {

                            // An unparseable load date only prints a stack trace; the product is
                            // still built with a null load date.
                            try {
                                final Date loadDate = df.parse(loadTransactionElement.getElementsByTagName("a:LoadDate").item(0).getTextContent());
                                // The device's default zone id is stored with the date, matching
                                // the zone the formatter used to interpret it.
                                final String timeZone = TimeZone.getDefault().getID();
                                load_ret = new RouteDate_DTO(loadDate, timeZone);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                load_ret = null;
                            }
                        } else
                            load_ret = null;

                        if (loadTransactionElement.getElementsByTagName("a:ExpireDate").getLength() > 0) {

                            try {
                                final Date expireDate = df.parse(loadTransactionElement.getElementsByTagName("a:ExpireDate").item(0).getTextContent());
                                final String timeZone = TimeZone.getDefault().getID();
                                expire_ret = new RouteDate_DTO(expireDate, timeZone);
                            } catch (ParseException e) {
                                e.printStackTrace();
                                expire_ret = null;
                            }
                        } else
                            expire_ret = null;

                        // Takes the last a:ID among all descendants in document order; with three
                        // matches, item(2) is used.
                        transaction_code = loadTransactionElement.getElementsByTagName("a:ID").getLength() > 0
                                ? loadTransactionElement.getElementsByTagName("a:ID").item(loadTransactionElement.getElementsByTagName("a:ID").getLength() - 1).getTextContent()
                                : null;
                        operator = loadTransactionElement.getElementsByTagName("a:LoadOperator").getLength() > 0
                                ? loadTransactionElement.getElementsByTagName("a:LoadOperator").item(0).getTextContent()
                                : null;

                        if(loadTransactionElement.getElementsByTagName("a:Quantity").getLength() > 0) {

                            // Only the first a:Quantity descendant is examined.
                            Node n = loadTransactionElement.getElementsByTagName("a:Quantity").item(0);

                            if (n.getNodeType() == Node.ELEMENT_NODE) {

                                final Element e = (Element) n;

                                // An i:nil attribute marks an explicit null quantity, which leaves
                                // the balance null.
                                if (!e.hasAttribute("i:nil")) {

                                    balanceDetails_DTO = new Pass_DTO.BalanceDetails_DTO();
                                    // The amount comes from the first a:Quantity nested inside
                                    // that element, parsed as a double; the currency is always set
                                    // to EUR.
                                    balanceDetails_DTO.setCurrentBalance(Double.parseDouble(e.getElementsByTagName("a:Quantity").item(0).getTextContent()));
                                    balanceDetails_DTO.setCurrency("EUR");
                                } else {
                                    balanceDetails_DTO = null;
                                }
                            } else {
                                balanceDetails_DTO = null;
                            }
                        } else {
                            balanceDetails_DTO = null;
                        }

                        // The comparison ignores case; a missing status means the ticket is not
                        // treated as in the card.
                        if (loadTransactionElement.getElementsByTagName("a:TransactionStatus").getLength() > 0)
                            ticketInCard = loadTransactionElement.getElementsByTagName("a:TransactionStatus").item(0).getTextContent().equalsIgnoreCase("TRANSACTION_STATUS_IN_CARD");
                        else
                            ticketInCard = false;


                        // Each product carries the cardLoadID from the JSON envelope, tying it to
                        // this load.
                        Pass_DTO.Transaction_DTO t = new Pass_DTO.Transaction_DTO(null, transaction_code, load_ret,
                                operator, product_name, ticketInCard, cardLoadId,
                                expire_ret, balanceDetails_DTO, true, true);
                        // Duplicates are skipped according to Transaction_DTO.equals, so repeated
                        // transactions in one reply add a single product.
                        if (!products.contains(t)) {
                            products.add(t);
                        }
                    }
                }
            }
        }
        // A debug log is written only when progress reaches exactly 100.
        if(retProgress == 100) Log.d("LOAD OK", "parse: " + dom.toString());
        return new LoadCardAnswer_DTO(sessionId, correlationId, cardLoadId, retProgress, retStatus, retCommand, retAction, retTransactionID, productLoaded_, retApduList, products);

    }

    public String getSessionID() {
        return sessionID;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public int getProgress() {
        return progress;
    }

    public String getStatus() {
        return status;
    }

    public String getCommand() {
        return command;
    }

    /**
     * Returns the internal list itself, so changes by callers show up in this object.
     */
    public ArrayList<APDU_DTO> getApduList() {
        return apduList;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getAction() {
        return action;
    }

    public String getCardLoadID() {
        return cardLoadID;
    }

    /**
     * May be null; see the field note.
     */
    public ArrayList<Pass_DTO.Transaction_DTO> getProducts() {
        return products;
    }

    /**
     * Lets callers override the parsed progress after construction.
     */
    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isProductLoaded() {
        return productLoaded;
    }

    /**
     * Overrides the productLoaded flag read from the JSON.
     */
    public void setProductLoaded(boolean productLoaded) {
        this.productLoaded = productLoaded;
    }
}
