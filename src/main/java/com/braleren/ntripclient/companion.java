/*
 * Declares an empty package-private class with no members.
 */
package com.braleren.ntripclient;

class companion {
}
