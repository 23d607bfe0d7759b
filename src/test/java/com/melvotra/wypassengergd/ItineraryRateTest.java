/*
 * Checks rating a finished trip in two ways: through the itinerary list, and directly through
 * RateActivity, including refusals for a zero score and a second rating. Each trip is made by
 * ServerTest.finishedTrip for user 1 without online payment. rate() builds RateActivity for an
 * itid, sets the stars, submits, and returns the activity without waiting, so callers either wait
 * on isFinishing or read the toast.
 */
package com.melvotra.wypassengergd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;


import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;


public class ItineraryRateTest extends ServerTest {

    /**
     * Reads a TextView inside one list row, which is a detached row view rather than the activity.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * A score of 0 is refused on the client before any request, so the caller can check the toast
     * immediately. Other scores go to the server and need waitFor.
     */
    private RateActivity rate(long itid, int score) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RateActivity.class).putExtra("itid", itid);
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, intent).setup().get();
        ((RatingBar) rate.findViewById(R.id.rb_score)).setRating(score);
        rate.findViewById(R.id.bt_submit).performClick();
        return rate;
    }

    @Test
    public void finishedTripIsRatedFromItinerary() throws Exception {
        // placedTrip puts the uid in the request itself, so logIn afterwards only matters for the
        // screens built next.
        long itid = finishedTrip("1", false);
        logIn("1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.ll_itinary).performClick();
        ItinaryActivity list = Robolectric.buildActivity(ItinaryActivity.class, started(main)).setup().get();
        ListView lv = list.findViewById(R.id.lv_itinary);
        waitFor(() -> lv.getAdapter() != null);
        // Building row 0 with a null convertView gives a fresh row to read. The single finished
        // trip is the only item.
        View row = lv.getAdapter().getView(0, null, lv);
        assertEquals("广州塔", text(row, R.id.tv_fromPlace));
        assertEquals("花城广场", text(row, R.id.tv_toPlace));
        assertEquals("已完成", text(row, R.id.tv_status));
        long total = server.order(itid).getLong("total");
        // The row shows the total divided by 100 with two decimals, so a total of 286 reads ￥2.86.
        assertEquals(String.format("￥%.2f", total / 100d), text(row, R.id.tv_total));

        lv.performItemClick(row, 0, 0);
        Intent rateIntent = started(list);
        assertEquals(itid, rateIntent.getLongExtra("itid", 0));
        RateActivity rate = Robolectric.buildActivity(RateActivity.class, rateIntent).setup().get();
        ((RatingBar) rate.findViewById(R.id.rb_score)).setRating(4);
        ((EditText) rate.findViewById(R.id.et_comment)).setText("司机很准时 & 礼貌");
        rate.findViewById(R.id.bt_submit).performClick();
        waitFor(rate::isFinishing);
        assertEquals("评价成功！", toast());
        assertEquals(4, server.order(itid).getInt("score"));
        assertEquals("司机很准时 & 礼貌", server.order(itid).getString("content"));
    }

    @Test
    public void zeroScoreAndSecondRatingAreRefused() throws Exception {
        long itid = finishedTrip("1", false);
        logIn("1");
        RateActivity rate = rate(itid, 0);
        assertEquals("请先为本次行程打分！", toast());
        assertFalse(rate.isFinishing());
        // rate(itid, 5) runs before the method reference is formed, so this submits a 5 and waits
        // until that screen finishes.
        waitFor(rate(itid, 5)::isFinishing);
        rate = rate(itid, 3);
        // The second rating is refused by the server, so the toast arrives later and must be
        // waited for. The stored score stays 5.
        waitFor(() -> "该行程已评价".equals(toast()));
        assertFalse(rate.isFinishing());
        assertEquals(5, server.order(itid).getInt("score"));

        // Once the trip is rated, clicking its row starts nothing.
        ItinaryActivity list = Robolectric.buildActivity(ItinaryActivity.class).setup().get();
        ListView lv = list.findViewById(R.id.lv_itinary);
        waitFor(() -> lv.getAdapter() != null);
        lv.performItemClick(null, 0, 0);
        assertNull(shadowOf(list).getNextStartedActivity());
    }
}
