package com.pelmetro.magictv.android;

import static com.pelmetro.magictv.android.Stage.presetHost;
import static com.pelmetro.magictv.android.Stage.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.TvBox;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TvBox _box;
    private ActivityController<MainActivity> _controller;

    @Before
    public void setUp() throws Exception {
        _box = Stage.startBox();
    }

    @After
    public void tearDown() {
        if (_controller != null)
            _controller.pause().stop().destroy();
        _box.close();
    }

    private MainActivity open() {
        _controller = Robolectric.buildActivity(MainActivity.class).setup();
        return _controller.get();
    }

    /** The text each list row shows: the header label, or the name and detail line. */
    static List<String> rows(MainActivity a) {
        ListView lv = a.findViewById(android.R.id.list);
        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            View v = lv.getAdapter().getView(i, null, lv);
            TextView header = v.findViewById(android.R.id.edit);
            rows.add(header.getVisibility() == View.VISIBLE ? "[" + header.getText() + "]"
                    : ((TextView) v.findViewById(android.R.id.text1)).getText() + " | "
                            + ((TextView) v.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    @Test
    public void opensWithScanFormAndBothHeaders() {
        presetHost("127.0.0.1", 1);
        MainActivity a = open();
        assertEquals("127.0.0.1", ((EditText) a.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("1", ((EditText) a.findViewById(android.R.id.text2)).getText().toString());
        assertEquals("Scan", ((Button) a.findViewById(android.R.id.button1)).getText().toString());
        assertEquals(List.of("[Boxes found]", "[Saved boxes]"), rows(a));
    }

    @Test
    public void scanListsTheBoxWithModelVersionAddressAndQuality() {
        presetHost("127.0.0.1", _box.getPort());
        MainActivity a = open();
        waitFor("the box in the list", () -> rows(a).size() == 3);
        assertEquals(List.of("[Boxes found]", "Living Room | MTV7000 2.1.4@127.0.0.1:" + _box.getPort()
                + " Q=Global setting", "[Saved boxes]"), rows(a));
    }
}
