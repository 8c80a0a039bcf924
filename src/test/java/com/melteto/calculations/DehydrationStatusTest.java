/*
 * Tests DehydrationMarkers.getStatus under the WHO and Dhaka methods. A status of 0 means a
 * required marker is unanswered; otherwise the status is 1, 2 or 3, as the assertion messages
 * describe. Each case sets five spinner positions, a malnutrition flag and the method. Under WHO
 * the pulse plays no part, and the skin pinch is dropped for malnourished patients. Under Dhaka
 * the pulse must be answered, and the cases show a general-condition or thirst sign is needed for
 * a status above 1.
 */
package com.melteto.calculations;

import static org.junit.Assert.assertEquals;

import com.melteto.models.DehydrationMarkers;
import com.melteto.services.calculations.OutputService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Dehydration status from the assessment markers (spinner positions, 0 = unanswered). */
@RunWith(RobolectricTestRunner.class)
public class DehydrationStatusTest {

    private static final int WHO = OutputService.WHO_SERVICE;
    private static final int DHAKA = OutputService.DHAKA_SERVICE;

    /**
     * Builds a new marker set from the five positions and returns getStatus for the given flag and
     * method.
     */
    private static int status(int general, int eyes, int thirst, int pulse, int skinPinch,
                              boolean malnourished, int method) {
        DehydrationMarkers m = new DehydrationMarkers();
        m.setGeneralCondition(general);
        m.setEyes(eyes);
        m.setThirst(thirst);
        m.setRadialPulse(pulse);
        m.setSkinPinchReturn(skinPinch);
        return m.getStatus(malnourished, method);
    }

    @Test
    public void whoCountsRankedSignsAndIgnoresThePulse() {
        // The pulse is left at 0 in every WHO case. It is not required there, but general
        // condition and skin pinch are required.
        assertEquals("general condition unanswered", 0, status(0, 3, 3, 0, 3, false, WHO));
        assertEquals("skin pinch unanswered", 0, status(1, 3, 3, 0, 0, false, WHO));
        // General condition 3 and eyes 3 give two severe signs, so the status is 3 whatever the
        // other answers are.
        assertEquals("two severe signs", 3, status(3, 3, 1, 0, 1, false, WHO));
        assertEquals("thirst and skin pinch severe", 3, status(1, 1, 3, 0, 3, false, WHO));
        // One severe and one moderate sign give 2, so a severe sign also counts toward the "some"
        // total.
        assertEquals("one severe, one some", 2, status(3, 2, 1, 0, 1, false, WHO));
        assertEquals("two some signs", 2, status(2, 1, 2, 0, 1, false, WHO));
        assertEquals("one sign only", 1, status(1, 3, 1, 0, 1, false, WHO));
        assertEquals("pulse is not a WHO sign", 1, status(1, 3, 1, 3, 1, false, WHO));
    }

    @Test
    public void whoSkipsTheSkinPinchWhenMalnourished() {
        // When malnourished, an unanswered skin pinch no longer gives 0.
        assertEquals(1, status(1, 3, 1, 0, 0, true, WHO));
        assertEquals(1, status(1, 3, 1, 0, 3, true, WHO));
        assertEquals(3, status(1, 3, 1, 0, 3, false, WHO));
    }

    @Test
    public void dhakaNeedsTheKeySigns() {
        // This switches the global output service as well as passing DHAKA to getStatus.
        OutputService.changeOutputService(DHAKA);
        assertEquals("pulse unanswered", 0, status(3, 3, 3, 0, 3, false, DHAKA));
        assertEquals("lethargic with sunken eyes", 3, status(3, 2, 1, 1, 1, false, DHAKA));
        assertEquals("drinks poorly, skin pinch very slow", 3, status(1, 1, 3, 1, 3, false, DHAKA));
        assertEquals("irritable with sunken eyes", 2, status(2, 2, 1, 1, 1, false, DHAKA));
        assertEquals("thirsty with sunken eyes", 2, status(1, 2, 2, 1, 1, false, DHAKA));
        assertEquals("weak pulse, very sunken eyes, no key sign", 1, status(1, 3, 1, 3, 1, false, DHAKA));
        assertEquals("one sign only", 1, status(3, 1, 1, 1, 1, false, DHAKA));
        assertEquals("skin pinch skipped when malnourished", 1, status(1, 1, 3, 1, 3, true, DHAKA));
    }
}
