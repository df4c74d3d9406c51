/*
 * Checks that Viewability samples a view on the main looper every INTERVAL_MS. It reports true
 * only after enough visible samples in a row (three here) and reports false once the view stops
 * being visible. Visibility changes after stop go unreported.
 */
package com.socdm.adgeneration.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ViewabilityTest {
    /**
     * Advances the main looper's clock by count sampling intervals, running every sample that
     * falls due.
     */
    private static void samples(int count) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Viewability.INTERVAL_MS * count));
    }

    @Test
    public void reportsAfterTheRequiredSamplesInARowAndWhenTheViewLeaves() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        View view = new View(activity);
        activity.setContentView(view);
        List<Boolean> changes = new ArrayList<>();
        Viewability viewability = new Viewability(view, changes::add, 3);
        viewability.start();

        samples(1);
        assertEquals(List.of(), changes);
        // One interval is too few to report, but after six in total the visible report has come.
        samples(5);
        assertEquals(List.of(true), changes);
        view.setVisibility(View.GONE);
        samples(3);
        assertEquals(List.of(true, false), changes);
        // Becoming visible again starts the count over: one interval gives nothing, and three more
        // give true.
        view.setVisibility(View.VISIBLE);
        samples(1);
        assertEquals(List.of(true, false), changes);
        samples(3);
        assertEquals(List.of(true, false, true), changes);
        viewability.stop();
        // After stop, hiding the view produces no report.
        view.setVisibility(View.GONE);
        samples(3);
        assertEquals(List.of(true, false, true), changes);
    }
}
