/*
 * Turns a server answer for a card unload step into a value object. parse reads three ids from the
 * JSON, runs the "data" string through Utils.replaceXMLtags and parses it as XML with DOM. From
 * that it pulls out progress, an error code, an optional transaction id, command id and channel
 * attribute, and every C-APDU element as an APDU_DTO. The constructor only stores values and there
 * are no setters, so instances keep what was parsed.
 */
package belnolor.belnolor.travelCards.dal.dto;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import belnolor.belnolor.travelCards.controllers.Utils;

public class UnloadCardAnswer_DTO {

    private String transactionID;
    private String correlationID;
    private String cardLoadID;
    private String status;
    private int progress;

    private String command;
    private String action;
    private String cmdTransactionID;
    private ArrayList<APDU_DTO> apdus;

    /**
     * Parameters start with correlationID and then transactionID, the reverse of the field order;
     * parse passes them in this order.
     */
    public UnloadCardAnswer_DTO(String correlationID, String transactionID, String cardLoadID, String status,
                                int progress, String command, String action, String cmdTransactionID,
                                ArrayList<APDU_DTO> apdus) {
        this.correlationID = correlationID;
        this.transactionID = transactionID;
        this.cardLoadID = cardLoadID;
        this.status = status;
        this.progress = progress;
        this.command = command;
        this.action = action;
        this.cmdTransactionID = cmdTransactionID;
        this.apdus = apdus;
    }

    /**
     * Throws if a JSON key is missing, the XML fails to parse, the a:Progress or a:ErrorCode
     * element is absent (item(0) then returns null), or the progress text is not an integer.
     */
    public static UnloadCardAnswer_DTO parse(JSONObject jsonObject) throws Exception {
        String transactionID = jsonObject.getString("transactionID");
        String correlationID = jsonObject.getString("correlationID");
        String cardLoadId = jsonObject.getString("cardLoadID");
        String xml = jsonObject.getString("data");
        // The tag names queried below are matched against the text returned here, not against the
        // raw "data" value.
        xml = Utils.replaceXMLtags(xml);
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Do not expand entity references coming from the remote document
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        Document document = builder.parse(new InputSource(new StringReader(xml)));
        NodeList progressLst = document.getElementsByTagName("a:Progress");
        // Only the first a:Progress element counts.
        int progress = Integer.parseInt(progressLst.item(0).getTextContent());

        NodeList statusCodeLst = document.getElementsByTagName("a:ErrorCode");
        String statusCode = statusCodeLst.item(0).getTextContent();

        // TransactionId, Command and Channel are optional; each yields null when its element is
        // absent.
        NodeList transactionIdNodes = document.getElementsByTagName("TransactionId");
        String cmdTransactionID = transactionIdNodes.getLength() > 0 ?
                document.getElementsByTagName("TransactionId").item(0).getTextContent() : null;

        NodeList commandNode = document.getElementsByTagName("Command");
        // When a Command element exists it must carry an Id attribute, otherwise getNamedItem
        // returns null and this throws.
        String command = commandNode.getLength() > 0 ?
                document.getElementsByTagName("Command").item(0).getAttributes().getNamedItem("Id").getTextContent() : null;

        NodeList actionNode = document.getElementsByTagName("Channel");
        // Reads whichever attribute the first Channel element lists at index 0, whatever its name.
        String action = actionNode.getLength() > 0 ? document.getElementsByTagName("Channel").item(0).getAttributes().item(0).getTextContent() : null;

        NodeList apduList = document.getElementsByTagName("C-APDU");
        ArrayList<APDU_DTO> apduDTOS = new ArrayList<>();
        // One APDU_DTO per C-APDU element in document order, each needing an id attribute; with no
        // such elements the list is empty, not null.
        for (int i = 0; i < apduList.getLength(); i++) {
            Node node = apduList.item(i);
            String id = node.getAttributes().getNamedItem("id").getTextContent();
            String text = node.getTextContent();
            apduDTOS.add(new APDU_DTO(id, text));
        }
        return new UnloadCardAnswer_DTO(correlationID, transactionID, cardLoadId, statusCode, progress, command,
                action, cmdTransactionID, apduDTOS);
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public String getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }

    public String getCommand() {
        return command;
    }

    public String getCmdTransactionID() {
        return cmdTransactionID;
    }

    public ArrayList<APDU_DTO> getApdus() {
        return apdus;
    }

    public String getAction() {
        return action;
    }

    public String getCardLoadID() {
        return cardLoadID;
    }
}
