/*
 * Receives the outcome of a ticket fetch: the ticket string, a failure, or an error code.
 */
package com.melvotra.wypassengergd.network;

public interface TicketCallback {

	void onSuccess(String ticket);

	void onFailure();

	void onError(int responseCode);
}
