/*
 * Map providers from which PickMapWrapper picks a fragment implementation.
 */
package belnolor.belnolor.pickMaps;

public enum PickMapType {
    GOOGLE_MAP,
    HUAWEY_MAP
}
