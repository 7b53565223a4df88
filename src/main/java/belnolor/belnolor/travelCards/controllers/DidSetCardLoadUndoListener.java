package belnolor.belnolor.travelCards.controllers;

/**
 * Listener to catch the result of undoing a card load.
 */
public interface DidSetCardLoadUndoListener {
		void onDidSetCardLoadUndoSuccess();
		/**
		 * No error detail is passed, so callers only learn that undo failed.
		 */
		void onDidSetCardLoadUndoError();
}
