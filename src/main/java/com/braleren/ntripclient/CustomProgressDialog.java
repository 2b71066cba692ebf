/*
 * Builds spinner-and-text busy dialogs in code, without a layout file. build is generic, so a
 * subclass can pass its own instance and get it back with its own type, as
 * ConnectingProgressDialog does with its own text.
 */
package com.braleren.ntripclient;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Modal busy dialog: a spinner beside a short text.
 */
public class CustomProgressDialog extends Dialog {

    public CustomProgressDialog(Context context) {
        super(context);
    }

    public static CustomProgressDialog createDialog(Context context) {
        return build(new CustomProgressDialog(context), R.string.busy);
    }

    static <T extends Dialog> T build(T dialog, int textId) {
        Context context = dialog.getContext();
        LinearLayout layout = new LinearLayout(context);
        // This is 16 dp in pixels: at density 2.0 it comes to 32 px. It is used around the box and
        // between the spinner and the text.
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        text.setText(textId);
        text.setPadding(padding, 0, 0, 0);
        layout.addView(text);
        // Must come before setContentView, because Android rejects window feature requests once
        // content is set.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        return dialog;
    }
}
