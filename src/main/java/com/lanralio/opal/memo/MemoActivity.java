/*
 * Loads every stored reading's time and value from the memo table, ordered by the DBConstants.ID
 * column, into a list of string maps keyed "time" and "value", then hands that list to
 * MemoListAdapter to fill the ListView. The query runs synchronously in onCreate, and the cursor,
 * database and helper are all closed before the adapter is set, so the list keeps only the strings
 * read out of the cursor.
 */
package com.lanralio.opal.memo;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.widget.ListView;

import com.lanralio.opal.R;
import com.lanralio.opal.helper.DBConstants;
import com.lanralio.opal.helper.MyDBHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Lists the readings that MyDBHelper.saveData stored, in the order they were saved.
 */
public class MemoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_memo);

        List<HashMap<String, String>> memoListData = new ArrayList<>();
        MyDBHelper dataBase = new MyDBHelper(this);
        SQLiteDatabase db = dataBase.getReadableDatabase();
        // The projection fixes the column order, so index 0 below is the time and index 1 is the
        // value; a table with no rows yields an empty list and an empty ListView.
        Cursor cursor = db.query(DBConstants.MEMO_TABLE_NAME,
                new String[]{DBConstants.MEMO_TIME, DBConstants.MEMO_VALUE},
                null, null, null, null, DBConstants.ID);
        while (cursor.moveToNext()) {
            HashMap<String, String> memoData = new HashMap<>();
            memoData.put("time", cursor.getString(0));
            memoData.put("value", cursor.getString(1));
            memoListData.add(memoData);
        }
        // Cursor first, then database, then helper: the cursor belongs to the database, and the
        // database was opened through the helper.
        cursor.close();
        db.close();
        dataBase.close();

        ListView lvMemo = (ListView) findViewById(R.id.listViewMemo);
        lvMemo.setAdapter(new MemoListAdapter(this, memoListData));
    }
}
