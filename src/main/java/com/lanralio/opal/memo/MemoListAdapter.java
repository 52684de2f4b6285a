/*
 * Adapts a list of string maps to rows of the cell_memo layout, one row per map, each showing a
 * 1-based row number and the map's "time" and "value" entries. getView recycles row views through
 * a ViewHolder kept in each view's tag.
 */
package com.lanralio.opal.memo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.lanralio.opal.R;

import java.util.HashMap;
import java.util.List;

public class MemoListAdapter extends BaseAdapter {
    private Context context;
    List<HashMap<String, String>> memoListData;

    /**
     * Caches the three row TextViews so a recycled row skips findViewById.
     */
    static class ViewHolder {
        TextView tvNo;
        TextView tvTime;
        TextView tvValue;
    }

    public MemoListAdapter(Context context, List<HashMap<String, String>> memoListData) {
        this.context = context;
        this.memoListData = memoListData;
    }

    @Override
    public int getCount() {
        return memoListData.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(final int position, View itemLayout, ViewGroup viewGroup) {

        ViewHolder holder;
        HashMap<String, String> memoData;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A null itemLayout means a fresh row: inflate it and store a new holder in its tag.
        // Otherwise the holder is read back from the tag, which works because every row built here
        // carries one.
        if (itemLayout == null) {
            itemLayout = inflater.inflate(R.layout.cell_memo, null);
            holder = new ViewHolder();
            holder.tvNo = (TextView) itemLayout.findViewById(R.id.textViewNo);
            holder.tvTime = (TextView) itemLayout.findViewById(R.id.textViewTime);
            holder.tvValue = (TextView) itemLayout.findViewById(R.id.textViewValue);
            itemLayout.setTag(holder);
        } else {
            holder = (ViewHolder) itemLayout.getTag();
        }

        memoData = memoListData.get(position);
        // Numbers start at 1, so position 0 shows "1".
        holder.tvNo.setText(String.valueOf(position+1));
        holder.tvTime.setText(memoData.get("time"));
        holder.tvValue.setText(memoData.get("value"));

        return itemLayout;
    }
}
