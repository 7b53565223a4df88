/*
 * Lists the realtime states of a departure, including DEPARTED_ variants.
 */
package belnolor.belnolor.realtime;

public enum RealtimeStatus {
	ON_TIME, AHEAD, DELAYED, CANCELLED, //trip cancelled
	SCHEDULED,
	DEPARTED_ON_TIME, DEPARTED_DELAYED_AHEAD, DEPARTED_SCHEDULED
}
