/*
 * Robolectric tests of rules in RecordingListActivity and MainActivity: parsing a tab-separated
 * recording line into its fields, sorting recordings and printing running times, and mapping the
 * quality slider's progress to labels.
 */
package com.pelmetro.magictv.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.InvalidParameterException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The rules that the recording list and the quality labels rest on. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    @Test
    public void recordingIsFiveTabSeparatedFieldsWithEmptyOnesKept() {
        // This line has five fields with the third and fifth empty, so the parse must keep the
        // trailing empty field. The empty programme comes back as " ", while the empty channel
        // stays "".
        RecordingListActivity.Recording r = new RecordingListActivity.Recording(7, "100\t3725\t\t4099\t");
        assertEquals(7, r.id);
        assertEquals(100, r.ts);
        assertEquals(3725, r.runlength);
        assertEquals(" ", r.programme);
        assertEquals(4099, r.chid);
        assertEquals("", r.channel);
        // Lines of four fields and of six fields are both rejected with InvalidParameterException.
        for (String bad : new String[] { "100\t3725\tNews\t4099", "100\t3725\tNews\t4099\tOne\tTwo" }) {
            try {
                new RecordingListActivity.Recording(7, bad);
                fail("accepted: " + bad);
            } catch (InvalidParameterException expected) {
            }
        }
    }

    @Test
    public void recordingsSortNewestFirstAndLengthsPrintAsHoursAndMinutes() {
        List<RecordingListActivity.Recording> list = new ArrayList<>();
        for (int ts : new int[] { 200, 300, 100 })
            list.add(new RecordingListActivity.Recording(ts, ts + "\t0\tP\t1\tC"));
        // compareTo puts the largest ts first.
        Collections.sort(list);
        assertEquals(List.of(300, 200, 100), List.of(list.get(0).ts, list.get(1).ts, list.get(2).ts));
        // Seconds are dropped: 59 s gives 00:00 and 3725 s (1 h 2 min 5 s) gives 01:02. 100 h
        // shows as 100:00, so hours are not capped at two digits.
        assertEquals("00:00", RecordingListActivity.getTimeString(59));
        assertEquals("01:02", RecordingListActivity.getTimeString(3725));
        assertEquals("100:00", RecordingListActivity.getTimeString(360000));
    }

    @Test
    public void qualityLabelsFollowTheSliderBands() {
        Context c = RuntimeEnvironment.getApplication();
        // -1 gives the global setting and 0 gives audio only. 50 gives 925kbps but 51 gives
        // 900kbps, so a new band starts at 51, and 75 and 76 share 1500kbps.
        int[] progress = { -1, 0, 1, 50, 51, 75, 76, 99, 100 };
        String[] labels = { "Global setting", "64kbps (audio only)", "312kbps", "925kbps", "900kbps", "1500kbps",
                "1500kbps", "4950kbps", "5000kbps" };
        for (int i = 0; i < progress.length; i++)
            assertEquals(labels[i], MainActivity.getQualityString(c, progress[i]));
    }
}
