/*
 * Robolectric tests of the first-run terms screen. The first accepts the terms and checks that the
 * patient list comes next and that the bundled weight data, calling codes, districts and one sync
 * account are in place. The second closes the screen and checks that no further permission
 * requests follow.
 */
package com.melteto.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.melteto.R;
import com.melteto.activities.TermsAndConditionsActivity;
import com.melteto.activities.outbreak.OutbreakListActivity;
import com.melteto.database.CallingCodeDb;
import com.melteto.database.DistrictDb;
import com.melteto.models.WeightChart;
import com.melteto.services.calculations.OutputService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FirstRunTest {

    @Test
    public void acceptingTheTermsLoadsTheBundledDataAndOpensThePatientList() throws Exception {
        Ui.offline();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS);
        TermsAndConditionsActivity activity = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup().get();
        View accept = activity.findViewById(R.id.btn_accept_terms);
        assertNotNull("the terms are shown first", accept);

        accept.performClick();
        // The progress layout must show right after the click, before the next screen starts.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.progress_layout).getVisibility());
        // A one-element array holds the result because the lambda can only capture effectively
        // final locals. getNextStartedActivity removes each intent it returns, so the match is
        // kept rather than read again.
        Intent[] next = new Intent[1];
        Ui.waitFor(() -> {
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null && started.getComponent() != null)
                next[0] = started;
            return next[0] != null;
        });

        assertEquals(OutbreakListActivity.class.getName(), next[0].getComponent().getClassName());
        // The extra must be present and true; because the default is false, a missing extra fails.
        assertTrue(next[0].getBooleanExtra("IGNORE_LOGIN_REDIRECT", false));
        // a boy of one year: WHO 15th percentile (default estimate) and -3 SD at day 365
        assertEquals(8.6, OutputService.estimateWeight(1, 0, null, WeightChart.MALE), 0.05);
        assertEquals(6.9, OutputService.getWeightDistribution(1, 0, null, WeightChart.MALE).getMalnutritionWeight(), 0.05);
        assertEquals(31.2, OutputService.getWeightDistribution(10, 0, null, WeightChart.MALE).getSd0(), 0.05);
        // The bundled calling codes, the Haiti districts and exactly one account of the provider
        // type must all exist once the list screen is reached.
        assertEquals("Bangladesh", new CallingCodeDb(activity).getRecordByCallingCode("880").getCountry());
        assertTrue(new DistrictDb(activity).getAllDistrict("Haiti").contains("Ouest"));
        assertEquals(1, AccountManager.get(RuntimeEnvironment.getApplication())
                .getAccountsByType("com.melteto.provider.OutbreakItemsProvider.account").length);
    }

    /** Online without a location fix, the lookup waits between tries and ends with the screen. */
    @Test
    public void aClosedSetupScreenStopsLookingForTheLocation() throws Exception {
        ActivityController<TermsAndConditionsActivity> screen = Robolectric.buildActivity(TermsAndConditionsActivity.class).setup();
        // Twenty rounds of idling, each followed by a 10 ms sleep, give background work time to
        // post back to the main thread while the screen is still open.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        screen.pause().stop().destroy();
        // The last permission request stands for the newest lookup. assertSame then checks by
        // identity that 20 × 30 s, ten simulated minutes, brought no new request.
        Object lastLookup = shadowOf(screen.get()).getLastRequestedPermission();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
            Thread.sleep(10);
        }
        assertSame(lastLookup, shadowOf(screen.get()).getLastRequestedPermission());
    }
}
