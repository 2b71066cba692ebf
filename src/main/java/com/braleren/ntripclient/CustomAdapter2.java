/*
 * Holds only an empty Callback interface, with no methods and no adapter code.
 */
package com.braleren.ntripclient;

public class CustomAdapter2 {
    public interface Callback {
    }
}
