package com.veltanix.testing;

import androidx.core.content.FileProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.XLTCPRequestManager;
import com.veltanix.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/**
 * The app against the backend stand-in, seeded afresh for every test. Robolectric gives each test a new
 * application and storage folder but keeps static state, so what a new process would not have is dropped:
 * the llxx session singletons, FileProvider's cache of the old folders, the TCP link and ARouter's state.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    @Before
    public void startBackend() {
        Backend.start();
        Backend.reset();
        ReflectionHelpers.setStaticField(TheoryManager.class, "instance", null);
        ReflectionHelpers.setStaticField(XLTCPRequestManager.class, "instance", null);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @After
    public void resetRouterAndLink() {
        XLTCPRequestManager link = ReflectionHelpers.getStaticField(XLTCPRequestManager.class, "instance");
        if (link != null) {
            link.close();
        }
        ARouter.getInstance().destroy();
    }
}
