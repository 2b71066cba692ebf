package com.braleren.ntripclient;

import android.content.Context;

/**
 * Modal dialog shown while the phone joins the device's Wi-Fi.
 */
public class ConnectingProgressDialog extends CustomProgressDialog {

    public ConnectingProgressDialog(Context context) {
        super(context);
    }

    public static ConnectingProgressDialog createDialog(Context context) {
        return build(new ConnectingProgressDialog(context), R.string.connecting_wifi);
    }
}
