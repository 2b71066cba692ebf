/*
 * Shows a plain list of the names of the regular files directly in PolarisGNSS on external
 * storage, sorted by name.
 */
package com.braleren.ntripclient;

import android.app.ListActivity;
import android.os.Bundle;
import android.os.Environment;
import android.widget.ArrayAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the files in the PolarisGNSS folder on external storage, by name.
 */
public class ListFileActivity extends ListActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        File folder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/PolarisGNSS/");
        List<String> names = new ArrayList<>();
        File[] files = folder.listFiles();
        // listFiles returns null when the folder is missing or unreadable, which leaves the list
        // empty.
        if (files != null) {
            for (File file : files) {
                // Subfolders are left out; only regular files are listed.
                if (file.isFile()) names.add(file.getName());
            }
        }
        // A null comparator sorts by String's natural order, which is case-sensitive, so "Z.txt"
        // comes before "a.txt".
        names.sort(null);
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }
}
