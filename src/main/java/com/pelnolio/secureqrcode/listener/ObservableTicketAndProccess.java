/*
 * Holds at most one ticket-created listener and one result listener, forwarding each notification
 * and doing nothing when that listener is unset.
 */
package com.pelnolio.secureqrcode.listener;

public class ObservableTicketAndProccess {

	private TicketCreateListener ticketListener;
	private TicketResultListener resultListener;
	
	public void setResultListener(TicketResultListener resultListener) {
		this.resultListener = resultListener;
	}
	
	public void notifyTicketCreated(String qrPayload, int status) {
		if(this.ticketListener != null) {
			// Reorders the arguments to the listener's status-first signature.
			ticketListener.onTicketCreated(status, qrPayload);
		}
		
	}

	/**
	 * isPaymentAuth is unboxed when passed on, so it must not be null.
	 */
	public void notifyResult(String result, Boolean isPaymentAuth) {
		if(this.resultListener != null) {
			resultListener.onResultReceived(result, isPaymentAuth);
		}

	}
	
	public void setOnTicketListener(TicketCreateListener listener) {
		this.ticketListener = listener;
	}


}
