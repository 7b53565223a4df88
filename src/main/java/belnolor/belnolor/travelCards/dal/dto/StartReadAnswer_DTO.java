/*
 * Builds a fixed result from a JSON reply whose "data" field holds an XML document. The parse
 * method copies the session and correlation identifiers from the JSON and parses the XML with
 * DOCTYPE declarations refused. It then reads the text of the first "a:BlackListed", "a:Progress"
 * and "a:ErrorCode" elements into the blacklist flag, the progress and the status. The getters
 * only return these values.
 */
package belnolor.belnolor.travelCards.dal.dto;

import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

public class StartReadAnswer_DTO {

    private String sessionID;
    private String correlationID;
    private boolean blackListed;
    private String status;
    private int progress;

    public StartReadAnswer_DTO(String sessionID, String correlationID, boolean blackListed, String status, int progress) {
        this.sessionID = sessionID;
        this.correlationID = correlationID;
        this.blackListed = blackListed;
        this.status = status;
        this.progress = progress;
    }

    /**
     * A missing JSON key throws JSONException. A missing element makes item(0) return null, so
     * getTextContent throws NullPointerException. Progress text that is not an integer throws
     * NumberFormatException. Each of these reaches the caller through the declared Exception.
     */
    public static StartReadAnswer_DTO parse(JSONObject jsonObject) throws Exception {

        String sessionID = jsonObject.getString("sessionID");
        String correlationID = jsonObject.getString("correlationID");
        String data = jsonObject.getString("data");

        InputSource is = new InputSource(new StringReader(data));

        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DTDs so the response cannot pull in external entities
        try {
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        } catch (ParserConfigurationException e) {
            // This runs only when the parser has no DOCTYPE feature; entity references are then
            // left unexpanded instead.
            factory.setExpandEntityReferences(false);
        }

        DocumentBuilder newDocumentBuilder = factory.newDocumentBuilder();

        Document parse = newDocumentBuilder.parse(is);

        // The factory is not namespace-aware by default, so the match is on the literal qualified
        // name with its "a:" prefix. A reply that uses another prefix for the same element finds
        // nothing here.
        String blackListedString = parse.getElementsByTagName("a:BlackListed").item(0).getTextContent();
        // parseBoolean gives true only for "true" in any letter case; any other text, including
        // text with surrounding whitespace, gives false.
        boolean blackListed = Boolean.parseBoolean(blackListedString);

        String progressString = parse.getElementsByTagName("a:Progress").item(0).getTextContent();
        int progress = Integer.parseInt(progressString);

        String errorCodeString = parse.getElementsByTagName("a:ErrorCode").item(0).getTextContent();

        // The error code text becomes the status, so getStatus returns the "a:ErrorCode" content.
        return new StartReadAnswer_DTO(sessionID, correlationID, blackListed, errorCodeString, progress);

    }

    public String getSessionID() {
        return sessionID;
    }

    public String getCorrelationID() {
        return correlationID;
    }

    public boolean isBlackListed() {
        return blackListed;
    }

    public String getStatus() {
        return status;
    }

    public int getProgress() {
        return progress;
    }
}
