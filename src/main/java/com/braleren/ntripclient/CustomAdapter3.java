/*
 * Shows one row per stakeout file with its point count, and reports row clicks through the
 * Callback given at construction. Each getView inflates a fresh row, hides its delete and forward
 * buttons, and binds a click listener on the row's layout. That listener stamps the file name onto
 * the clicked view as its tag just before calling click3, so the receiver reads the name from the
 * view.
 */
package com.braleren.ntripclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * List adapter for the stakeout .csv files: name and point count per row. A row click hands the
 * view to click3 with the file name as its tag.
 */
public class CustomAdapter3 extends BaseAdapter {
    Context context;

    String[] names;
    String[] sizes;

    boolean bShowDeleteForward;

    LayoutInflater inflter;

    private Callback mCallback;

    public interface Callback {
        void click3(View v);
    }

    public CustomAdapter3(Context applicationContext, String[] names_in, String[] sizes_in, Callback callback, boolean bShowDeleteForward_in) {
        this.context = applicationContext;
        this.names = names_in;
        this.sizes = sizes_in;
        inflter = (LayoutInflater.from(applicationContext));
        mCallback = callback;
        this.bShowDeleteForward = bShowDeleteForward_in;
    }

    @Override
    public int getCount() {
        // names sets the row count, so sizes needs at least as many entries.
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
        final int position = i;
        view = inflter.inflate(R.layout.style_listview4, null);
        ((TextView) view.findViewById(R.id.textViewFilename)).setText(names[i]);
        ((TextView) view.findViewById(R.id.textViewPoiNumber)).setText(sizes[i]);
        // Both buttons are hidden on every row, which leaves the row click below as the only
        // action a row offers.
        view.findViewById(R.id.btnDelete).setVisibility(View.GONE);
        view.findViewById(R.id.btnForward).setVisibility(View.GONE);

        view.findViewById(R.id.linearlayoutPoiFiles).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag is set at click time from the captured position, so it names this row's
                // file even though every row uses the same layout id.
                v.setTag(names[position]);
                mCallback.click3(v);
            }
        });
        return view;
    }
}
