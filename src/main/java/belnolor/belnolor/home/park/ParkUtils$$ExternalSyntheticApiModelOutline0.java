package belnolor.belnolor.home.park;

//D8$$SyntheticClass
public final class ParkUtils$$ExternalSyntheticApiModelOutline0 {}
