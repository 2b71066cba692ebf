/*
 * Shows one row per log file and tracks which rows the user ticks. The adapter owns its own list
 * of checked positions. The constructor and setCheckedItems copy what they are given, and each
 * row's check box edits that list directly. getCheckedItems hands the live list back, so a caller
 * can read the selection once the user is done.
 */
package com.braleren.ntripclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * List adapter for the device's log files: name, type and size per row, each with a check box.
 * The checked rows are kept as row positions in the order they were checked.
 */
public class CustomAdapter extends BaseAdapter {
    Context context;

    String[] names;
    String[] types;
    String[] sizes;
    /**
     * Never holds a position twice, because the listener below removes a position before it adds
     * it.
     */
    List<Integer> checkedItems = new ArrayList<>();

    LayoutInflater inflter;

    public CustomAdapter(Context applicationContext, String[] names_in, String[] types_in, String[] sizes_in, List<Integer> checkedItems_in) {
        this.context = applicationContext;
        this.names = names_in;
        this.types = types_in;
        this.sizes = sizes_in;
        if (checkedItems_in != null) {
            this.checkedItems.addAll(checkedItems_in);
        }
        inflter = (LayoutInflater.from(applicationContext));
    }

    public List<Integer> getCheckedItems() {
        return checkedItems;
    }

    public void setCheckedItems(List<Integer> checkedItems_in) {
        this.checkedItems = new ArrayList<>(checkedItems_in);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // names sets the row count, so types and sizes need at least as many entries.
        return names.length;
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
    public View getView(int i, View view, ViewGroup viewGroup) {
        final Integer position = i;
        view = inflter.inflate(R.layout.style_listview, null);
        ((TextView) view.findViewById(R.id.textName)).setText(names[i]);
        ((TextView) view.findViewById(R.id.textType)).setText(types[i]);
        ((TextView) view.findViewById(R.id.textSize)).setText(sizes[i]);
        CheckBox checkBox = view.findViewById(R.id.checkBox);
        // The state is restored before the listener is attached, so restoring it does not fire the
        // listener and change the list.
        checkBox.setChecked(checkedItems.contains(position));
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // position is an Integer, so this calls remove(Object) and drops that value, not the
            // element at that index. With [5, 2], unticking row 5 leaves [2], and ticking it again
            // gives [2, 5].
            checkedItems.remove(position);
            if (isChecked) {
                checkedItems.add(position);
            }
        });
        return view;
    }
}
