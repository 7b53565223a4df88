package belnolor.belnolor.firebase;

import java.util.Map;

/**
 * Contract for objects converted to and from a string-keyed map through encode and decode.
 */
public interface FirebaseObject {
    Map<String, Object> encode();
    void decode(Map<String, Object> data);
}
