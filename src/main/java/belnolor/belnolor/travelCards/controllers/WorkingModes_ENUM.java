/*
 * Lists the read, load, unload, restore and upgrade modes; it carries no behaviour.
 */
package belnolor.belnolor.travelCards.controllers;

public enum WorkingModes_ENUM {
	READ_CARD,
	READ_TO_CANCEL,
	READ_TO_CHANGE,
	LOAD_CARD,
	UNLOAD_CARD,
	RESTORE,
	UNLOAD_UPGRADE,
	LOAD_UPGRADE,
	RESTORE_UPGRADE,
	READ_AFTER_UNLOAD,
	READ_AFTER_UPGRADE_UNLOAD
}
