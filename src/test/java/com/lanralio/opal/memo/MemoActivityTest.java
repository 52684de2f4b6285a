/*
 * Tests MemoActivity against the memo table. Readings saved through MyDBHelper.saveData must
 * appear as rows in save order, numbered from 1, with their time and value strings shown
 * unchanged. An empty table must give no rows. Robolectric gives each test a fresh database, so
 * the second test sees nothing saved by the first.
 */
package com.lanralio.opal.memo;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanralio.opal.R;
import com.lanralio.opal.helper.MyDBHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MemoActivityTest {

    private ListView showList() {
        MemoActivity activity = Robolectric.buildActivity(MemoActivity.class).setup().get();
        return (ListView) activity.findViewById(R.id.listViewMemo);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void savedReadingsShowAsNumberedRows() {
        // Readings are saved before the activity is built, because onCreate reads the table only
        // once.
        MyDBHelper.saveData("2026-12-01 20:00:00", "0.100%", RuntimeEnvironment.getApplication());
        MyDBHelper.saveData("2026-12-02 21:30:00", "0.500mg/L", RuntimeEnvironment.getApplication());
        ListView list = showList();

        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        // Row numbers are expected to start at 1 even though adapter positions start at 0.
        assertEquals("1", text(first, R.id.textViewNo));
        assertEquals("2026-12-01 20:00:00", text(first, R.id.textViewTime));
        assertEquals("0.100%", text(first, R.id.textViewValue));
        View second = list.getAdapter().getView(1, null, list);
        assertEquals("2", text(second, R.id.textViewNo));
        assertEquals("2026-12-02 21:30:00", text(second, R.id.textViewTime));
        assertEquals("0.500mg/L", text(second, R.id.textViewValue));
    }

    @Test
    public void nothingSavedShowsNoRows() {
        assertEquals(0, showList().getAdapter().getCount());
    }
}
