/*
 * Builds a read-card answer from one of two input shapes: parseDom pulls the fields out of an XML
 * document carried as a string under the JSON data key, while parse reads them from plain JSON
 * keys. Both gather the values into locals and pass them to the single constructor, which stores
 * and logs them. Card data goes to Pass_DTO.parse: the XML path passes the whole document, and the
 * JSON path passes the cardData object together with the blacklist flag. Getters are the only
 * access after construction.
 */
package belnolor.belnolor.travelCards.dal.dto;

import android.util.Log;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import belnolor.belnolor.travelCards.controllers.Utils;

/**
 * Classe que define o modelo da resposta da leitura do cartão
 */

public class ReadCardAnswer_DTO {

    private String sessionID;
    private String correlationID;
    private String status;
    private int progress;
    private String command;
    private ArrayList<APDU_DTO> apdus;
    private boolean blackListed;
    private Pass_DTO cardData;
    private String transactionID;


    /**
     * Stores the values as given and logs them at debug level; apdus are not logged, and cardData
     * is logged only as present or absent.
     */
    public ReadCardAnswer_DTO(String sessionID, String correlationID, boolean blackListed, String status, int progress, String transactionID, String command, ArrayList<APDU_DTO> apdus, Pass_DTO cardData) {
        this.sessionID = sessionID;
        this.correlationID = correlationID;
        this.blackListed = blackListed;
        this.status = status;
        this.progress = progress;
        this.transactionID = transactionID;
        this.command = command;
        this.apdus = apdus;
        this.cardData = cardData;

        Log.d("ReadCardAnswer", "sessionId: " + sessionID + "\n" +
                                  "correlationID:" + correlationID + "\n" +
                                  "blackListed: " + blackListed + "\n" +
                                  "status: " + status + "\n" +
                                  "progress: " + progress + "\n" +
                                  "transactionId: " + transactionID + "\n" +
                                  "command: " + command + "\n" +
                                  "cardDataOk: " + ((cardData!=null)?"true":"false"));
    }



    /**
     * Método que converte um JSONObject (com os dados em XML) numa instância da classe ReadCardAnswer_DTO
     * @param jo JSONObject a converter
     * @return instância da classe ReadCardAnswer_DTO
     * @throws Exception
     */
    public static ReadCardAnswer_DTO parseDom(JSONObject jo) throws Exception {

        // sessionID, correlationID and data are required; if one is missing, getString throws out
        // of the method.
        String sessionID = jo.getString("sessionID");
        String correlationID = jo.getString("correlationID");

        String data = jo.getString("data");
        data = Utils.replaceXMLtags(data);

        // The default factory is not namespace aware, so the lookups below match literal prefixed
        // names such as a:BlackListed.
        DocumentBuilder dBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        // entidades externas não são resolvidas
        dBuilder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        Document doc = dBuilder.parse(new InputSource(new StringReader(data)));

        // BlackListed, Progress and ErrorCode must each appear; if one is missing, item(0) is null
        // and the call on it throws. parseBoolean gives true only for true in any letter case, so
        // any other text counts as not blacklisted.
        boolean blackListed = Boolean.parseBoolean(doc.getElementsByTagName("a:BlackListed").item(0).getTextContent());

        // A non-numeric Progress such as 50% throws NumberFormatException.
        int progress = Integer.parseInt(doc.getElementsByTagName("a:Progress").item(0).getTextContent());

        String status = doc.getElementsByTagName("a:ErrorCode").item(0).getTextContent();

        String transactionId = doc.getElementsByTagName("TransactionId").getLength() > 0 ?
                doc.getElementsByTagName("TransactionId").item(0).getTextContent() :
                null;

        // Command is optional, but when it is present its Id attribute must exist, or getNamedItem
        // returns null and the call on it throws.
        String command = doc.getElementsByTagName("Command").getLength() > 0 ?
                doc.getElementsByTagName("Command").item(0).getAttributes().getNamedItem("Id").getTextContent() :
                null;

        NodeList cApduNodeList = doc.getElementsByTagName("C-APDU");
        ArrayList<APDU_DTO> apdus = new ArrayList<>();

        // Each C-APDU element becomes one APDU_DTO in document order, taking its id attribute and
        // its full text; with no such elements the list is empty rather than null.
        for(int i = 0; i<cApduNodeList.getLength(); i++) {
            Node node = cApduNodeList.item(i);
            String id = node.getAttributes().getNamedItem("id").getTextContent();
            String value = node.getTextContent();
            apdus.add(new APDU_DTO(id, value));
        }


        // Pass_DTO.parse gets the whole document, not just the CardData element.
        Pass_DTO cardData = (doc.getElementsByTagName("a:CardData").getLength() > 0 ) ?
                Pass_DTO.parse(doc) :
                null;


        return new ReadCardAnswer_DTO(
                sessionID,
                correlationID,
                blackListed,
                status,
                progress,
                transactionId,
                command,
                apdus,
                cardData
        );
    }

    /**
     * Método que converte um JSONObject numa instância da classe ReadCardAnswer_DTO
     * @param jo JSONObject a converter
     * @return instância da classe ReadCardAnswer_DTO
     * @throws Exception
     */
    public static ReadCardAnswer_DTO parse(JSONObject jo) throws Exception {

        String sessionID = jo.getString("sessionID");
        String correlationID = jo.getString("correlationID");
        // This JSON form uses blacklisted, transactionID, apduList and cardData as key names;
        // blacklisted, progress and status are required and throw when absent.
        boolean blackListed = jo.getBoolean("blacklisted");
        int progress = jo.getInt("progress");
        String status = jo.getString("status");
        ArrayList<APDU_DTO> apdus = new ArrayList<>();
        String transactionId = jo.has("transactionID") ? jo.getString("transactionID") : null;

        String command = jo.has("command") ? jo.getString("command") : null;

        if(jo.has("apduList")){
            JSONArray apduList = jo.getJSONArray("apduList");

            for(int i = 0; i<apduList.length(); i++){
                JSONObject o = apduList.getJSONObject(i);
                APDU_DTO apdu = new APDU_DTO(o.getString("id"), o.getString("value"));
                apdus.add(apdu);
            }
        }

        // The blacklist flag is passed to Pass_DTO.parse along with the card data object.
        Pass_DTO cardData = jo.has("cardData") ? Pass_DTO.parse(jo.getJSONObject("cardData"), blackListed) : null;


        return new ReadCardAnswer_DTO(
                sessionID,
                correlationID,
                blackListed,
                status,
                progress,
                transactionId,
                command,
                apdus,
                cardData
        );
    }

    public String getSessionID() {
        return sessionID;
    }

    public String getCorrelationID() {
        return correlationID;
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

    public ArrayList<APDU_DTO> getApdus() {
        return apdus;
    }

    public boolean isBlackListed() {
        return blackListed;
    }

    public String getTransactionID() {
        return transactionID;
    }

    public Pass_DTO getCardData() {
        return cardData;
    }
}
