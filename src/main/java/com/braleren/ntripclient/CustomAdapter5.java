/*
 * Lists files as rows of name and size, showing the arrays in reverse so the last entry appears
 * first. Each row passes either the reversed array index or a rebuilt filename to the Callback.
 * Taps and long presses send the index as the view id, while the delete and forward buttons send
 * the filename as the tag. bShowDeleteForward decides whether those buttons are visible, and a
 * long press sets it so rows drawn afterwards show them.
 */
package com.braleren.ntripclient;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class CustomAdapter5 extends BaseAdapter{
    Context context;

    String[] names;
    /**
     * Parallel to names; each size string is shown beside the name at the same index.
     */
    String[] sizes;

    boolean bShowDeleteForward;

    LayoutInflater inflter;

    private Callback mCallback;

    public interface Callback {
        void click(View v);
        void longClick(View v);
        void onDeleteFile (View v);
        void onForwardFile(View v);
    }


    public CustomAdapter5(Context applicationContext, String[] names_in, String[] sizes_in, Callback callback, boolean bShowDeleteForward_in) {
        this.context = applicationContext;

        this.names = names_in;
        this.sizes = sizes_in;

        inflter = (LayoutInflater.from(applicationContext));
        mCallback = callback;
        this.bShowDeleteForward = bShowDeleteForward_in;
    }

    @Override
    public int getCount() {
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
        // position keeps the original row number for the listeners, because i is overwritten next
        // and the listeners need an effectively final value.
        final int position = i;
        i = names.length - 1 - i;  //reverse access of the arrays

        // Each call inflates a new row, so button visibility is set from bShowDeleteForward every
        // time.
        view = inflter.inflate(R.layout.style_listview4, null);
        LinearLayout linearLayout = view.findViewById(R.id.linearlayoutPoiFiles);
        TextView textViewFilename = view.findViewById(R.id.textViewFilename);
        TextView textViewPoiNumber = view.findViewById(R.id.textViewPoiNumber);

        Button deleteButton = view.findViewById(R.id.btnDelete);
        Button forwardButton = view.findViewById(R.id.btnForward);

        textViewFilename.setText(names[i]);
        textViewPoiNumber.setText(sizes[i]);

        if (bShowDeleteForward){
            deleteButton.setVisibility(View.VISIBLE);
            forwardButton.setVisibility(View.VISIBLE);
        }else{
            deleteButton.setVisibility(View.GONE);
            forwardButton.setVisibility(View.GONE);
        }

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag rebuilds the stored filename from the displayed name, e.g. "log1"
                // becomes "Alpha+_log1.txt".
                v.setTag("Alpha+_" + names[names.length-1-position]+".txt");   //Full filename
                mCallback.onDeleteFile(v);
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same filename as the delete button, so the host receives the same tag for either
                // action.
                v.setTag("Alpha+_" + names[names.length-1-position]+".txt");   //Full filename
                mCallback.onForwardFile(v);
            }
        });


        linearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The id is the reversed array index, not the row position.
                v.setId(names.length-1-position);
                mCallback.click(v);
            }
        });

        linearLayout.setOnLongClickListener(new View.OnLongClickListener()
        {
            @Override
            public boolean onLongClick(View v)
            {
                // Same reversed index as a tap, e.g. with three names the top row (position 0)
                // reports 2.
                v.setId(names.length-1-position);
                mCallback.longClick(v);
                // Set after the callback; rows already on screen keep their buttons hidden until
                // getView runs for them again.
                bShowDeleteForward = true;
                return true;
            }
        });

        return view;
    }
}
