package com.veltanix.testing;

import com.alibaba.android.arouter.launcher.ARouter;
import com.veltanix.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app against the backend stand-in, seeded afresh for every test; ARouter's static state is reset after it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void startBackend() {
        Backend.start();
        Backend.reset();
    }

    @After
    public void resetRouter() {
        ARouter.getInstance().destroy();
    }
}
