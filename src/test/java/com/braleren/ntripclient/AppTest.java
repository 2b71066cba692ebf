package com.braleren.ntripclient;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Runs each test on a prepared host (see Host). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    @Before
    public void prepareHost() {
        Host.prepare();
    }

    @After
    public void stopHost() {
        Host.stop();
    }
}
