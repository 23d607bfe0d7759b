package com.melvotra.wypassengergd.network;

/**
 * onError receives the responseCode forwarded from the ticket request.
 */
public interface TicketCallback {

	void onSuccess(String ticket);

	void onStart();

	void onError(int responseCode);
}
