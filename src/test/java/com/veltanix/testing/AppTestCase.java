package com.veltanix.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.FileProvider;

import com.alibaba.android.arouter.launcher.ARouter;
import com.veltanix.llxx.activity.TheoryManager;
import com.veltanix.llxx.activity.XLTCPRequestManager;
import com.veltanix.stub.Backend;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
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

    /** The learner refuses the permissions that a asked for last. */
    protected static void refuse(Activity a) {
        ShadowActivity.IntentForResult ask = shadowOf(a).getNextStartedActivityForResult();
        String[] asked = ask.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[asked.length];
        Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        shadowOf(a).receiveResult(ask.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
    }
}
