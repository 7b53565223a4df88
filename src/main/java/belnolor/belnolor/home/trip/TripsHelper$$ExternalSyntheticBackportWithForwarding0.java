/*
 * Empty final class in this package with no fields, methods or constructors.
 */
package belnolor.belnolor.home.trip;

public final class TripsHelper$$ExternalSyntheticBackportWithForwarding0 {
}
