package belnolor.belnolor.travelCards.dal;

/**
 * Outcome of a card-service call that returns no data.
 */
public interface GenericListener {
	void onSuccess();
	void onError();
}
