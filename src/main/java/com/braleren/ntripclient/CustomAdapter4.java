/*
 * Renders favourite points as list rows of name, latitude and longitude, read from parallel arrays
 * at the row position. getView builds each row, paints the row whose index equals checkedItem
 * white on green and every other row green on white, and wires the row's touches to the Callback.
 * A tap reports the row through click4 with the row index as view id and a false tag, then marks
 * that row checked. A long press reports through longClick4 with a true tag and reveals the
 * set-location button, whose tap hides it again and calls setLocation4.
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

public class CustomAdapter4 extends BaseAdapter{
    Context context;

    String[] names;
    String[] latitudes;
    String[] longitudes;
    /**
     * Index of the highlighted row; -1 matches no row, since positions start at 0.
     */
    Integer checkedItem;

    boolean bShowDeleteForward;
    /**
     * One-shot request to show the set-location button on the checked row the next time getView
     * draws that row.
     */
    boolean wasLongClicked;

    LayoutInflater inflter;

    private Callback mCallback;

    /**
     * Implemented by the host; each method receives the touched view, whose id and tag carry the
     * row index and the kind of touch.
     */
    public interface Callback {
        void click4(View v);
        void longClick4(View v);
        void setLocation4(View v);
    }


    public CustomAdapter4(Context applicationContext, String[] names_in, String[] latitudes_in,
                          String[] longitudes_in, Callback callback, boolean bShowDeleteForward_in, Integer checkedItems_in, boolean wasLongClicked_in) {
        this.context = applicationContext;
        this.names = names_in;
        this.latitudes = latitudes_in;
        this.longitudes = longitudes_in;
        // A null selection becomes -1, so getView's comparison never unboxes null and no row
        // starts highlighted.
        if (checkedItems_in != null){
            this.checkedItem = checkedItems_in;
        }else{
            this.checkedItem = -1;
        }


        inflter = (LayoutInflater.from(applicationContext));
        mCallback = callback;
        this.bShowDeleteForward = bShowDeleteForward_in;
        this.wasLongClicked = wasLongClicked_in;
    }

    public Integer getCheckedItem(){
        return this.checkedItem;
    }

    /**
     * Unlike the constructor, this stores null as is, and getView unboxes checkedItem when it
     * compares, so callers pass an index or -1.
     */
    public void setCheckedItems(Integer checkedItems_in){
        this.checkedItem = checkedItems_in;
    }

    @Override
    public int getCount() {
        // latitudes and longitudes are read at the same positions, so each needs at least as many
        // entries as names.
        return names.length;
    }

    @Override
    public Object getItem(int i) {
        // Rows are identified through the view id set in the listeners, not through getItem or
        // getItemId.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }


    @Override
    public View getView(int fileindex, View view, ViewGroup viewGroup) {

        // A fresh row is inflated on every call, so the colours and listeners below always start
        // from the layout's defaults.
        view = inflter.inflate(R.layout.style_listview3, null);
        LinearLayout linearLayout = view.findViewById(R.id.linearlayoutPoints);
        TextView textName = view.findViewById(R.id.textName);
        TextView textLat = view.findViewById(R.id.textLat);
        TextView textLon = view.findViewById(R.id.textLon);
        Button btnSetLocation = view.findViewById(R.id.btnSetLocation);

        String nameOfFavorites = this.names[fileindex].toString();
        String latitudeOfFavorite = this.latitudes[fileindex].toString();
        String longitudeOfFavorite = this.longitudes[fileindex].toString();

        textName.setText(nameOfFavorites);
        textLat.setText(latitudeOfFavorite);
        textLon.setText(longitudeOfFavorite);

        // Comparing an Integer with an int unboxes it, so this compares the stored index with the
        // row index by value.
        if (checkedItem == fileindex){
            textName.setTextColor(context.getResources().getColor(R.color.colorWhite));
            textLat.setTextColor(context.getResources().getColor(R.color.colorWhite));
            textLon.setTextColor(context.getResources().getColor(R.color.colorWhite));
            textName.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            textLat.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            textLon.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));


            // The flag is cleared on first use, so only the first redraw of the checked row shows
            // the button and later redraws hide it.
            if (this.wasLongClicked) {
                btnSetLocation.setVisibility(View.VISIBLE);
                wasLongClicked = false;
            }else{
                btnSetLocation.setVisibility(View.GONE);
            }
        }else{
            textName.setTextColor(context.getResources().getColor(R.color.colorGreen));
            textLat.setTextColor(context.getResources().getColor(R.color.colorGreen));
            textLon.setTextColor(context.getResources().getColor(R.color.colorGreen));
            textName.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
            textLat.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
            textLon.setBackgroundColor(context.getResources().getColor(R.color.colorWhite));
        }

        linearLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The callback reads the row from the view id, and the false tag marks this as a
                // short tap.
                v.setId(fileindex);
                v.setTag(new Boolean(false));
                mCallback.click4(v);
                // Only this row is recoloured here; the row that was checked before keeps its
                // highlight until the list calls getView for it again.
                CustomAdapter4.this.checkedItem = fileindex;
                textName.setTextColor(context.getResources().getColor(R.color.colorWhite));
                textLat.setTextColor(context.getResources().getColor(R.color.colorWhite));
                textLon.setTextColor(context.getResources().getColor(R.color.colorWhite));
                textName.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                textLat.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
                textLon.setBackgroundColor(context.getResources().getColor(R.color.colorGreen));
            }
        });

        linearLayout.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                v.setId(fileindex);
                v.setTag(new Boolean(true));
                btnSetLocation.setVisibility(View.VISIBLE);
                mCallback.longClick4(v);
                // Returning true consumes the press, so the click listener does not also fire for
                // it.
                return true;
            }
        });

        btnSetLocation.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v1)
            {
                btnSetLocation.setVisibility(View.GONE);
                // The button view itself is passed on, so its id is the layout id rather than the
                // row index.
                mCallback.setLocation4(v1);
            }
        });
        return view;
    }
}
