package com.melteto.patient2;

import static com.melteto.patient2.Part1.*;

import com.melteto.activities.outbreak.QualityImprovementActivity;
import com.melteto.activities.outbreak.OutcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ZzTimingTest {
    @Test
    public void t() throws Exception {
        long t0 = System.nanoTime();
        adult();
        long t1 = System.nanoTime();
        open(OutcomeActivity.class);
        long t2 = System.nanoTime();
        org.robolectric.android.controller.ActivityController<QualityImprovementActivity> c = Robolectric.buildActivity(QualityImprovementActivity.class);
        c.create();
        long t3 = System.nanoTime();
        c.start().resume();
        long t4 = System.nanoTime();
        c.visible();
        long t5 = System.nanoTime();
        settle();
        long t6 = System.nanoTime();
        open(QualityImprovementActivity.class);
        long t7 = System.nanoTime();
        System.out.println("DBGT adult " + (t1-t0)/1000000 + " outcome " + (t2-t1)/1000000 + " qi create " + (t3-t2)/1000000 + " resume " + (t4-t3)/1000000 + " visible " + (t5-t4)/1000000 + " settle " + (t6-t5)/1000000 + " second qi " + (t7-t6)/1000000);
    }
}
