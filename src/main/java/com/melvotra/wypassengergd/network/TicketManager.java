/*
 * Caches one ticket in a static field shared by the whole process. fetchTicket returns the cached
 * value at once, or else requests it from ApiUrls.ticketUrl and stores data.ticket from the reply.
 * clearTicket empties the cache so that the next fetch asks again.
 */
package com.melvotra.wypassengergd.network;

import android.content.Context;

import com.melvotra.wypassengergd.common.HttpClient;
import com.melvotra.wypassengergd.common.JsonCallback;
import com.melvotra.wypassengergd.nav.ApiUrls;

import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

class TicketManager {

    private static String ticket = null;

    /**
     * Only sets the field to null; the next fetchTicket call then requests a new ticket.
     */
    public static void clearTicket() {
        ticket = null;
    }

    public synchronized static void fetchTicket(final Context context, final TicketCallback callback) {
        if (ticket == null) {
            HttpClient client = new HttpClient();
            client.request(context, ApiUrls.ticketUrl(), "GET", null, new JsonCallback() {

                @Override
                public void onFailure() {
                    callback.onFailure();
                }

                @Override
                public void onError(int responseCode) {
                    callback.onError(responseCode);
                }

                @Override
                public void onSuccess(JSONObject json) {
                    // A reply without data.ticket is reported as onError, like any other
                    // unreadable answer, and the cache stays null.
                    try {
                        JSONObject data = json.getJSONObject("data");
                        ticket = data.getString("ticket");
                        callback.onSuccess(ticket);
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // HTTP_OK (200) is reported as the error code, marking a reply that
                        // arrived but could not be parsed.
                        callback.onError(HttpURLConnection.HTTP_OK);
                    }
                }
            });
        } else {
            // A cached ticket is returned at once, without a request.
            callback.onSuccess(ticket);
        }
    }
}
