/*
 * Names the memo table and its columns, used by the helper that creates and fills it.
 */
package com.lanralio.opal.helper;

import android.provider.BaseColumns;

public class DBConstants {

	public static final String MEMO_TABLE_NAME = "MemoItems";
	public static final String ID = BaseColumns._ID;
	public static final String MEMO_TIME = "time";
	public static final String MEMO_VALUE = "value";

}
