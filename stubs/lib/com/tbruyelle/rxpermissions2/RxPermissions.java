// Stand-in for com.tbruyelle.rxpermissions2.RxPermissions (library not served): asks Android for runtime
// permissions through a headless platform Fragment and emits, on RxJava 2, whether all were granted.
package com.tbruyelle.rxpermissions2;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.pm.PackageManager;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

public class RxPermissions {

    private static final String TAG = "RxPermissionsStub";

    private final Activity mActivity;

    public RxPermissions(Activity activity) {
        mActivity = activity;
    }

    /** 申请权限，发出一次：是否全部授予 */
    public Observable<Boolean> request(final String... permissions) {
        return Observable.create(emitter -> {
            // An empty permission list counts as all granted here and emits true, whereas the
            // library signals an IllegalArgumentException for it.
            if (allGranted(permissions)) {
                emitter.onNext(true);
                emitter.onComplete();
                return;
            }
            FragmentManager fm = mActivity.getFragmentManager();
            PermissionsFragment fragment = (PermissionsFragment) fm.findFragmentByTag(TAG);
            if (fragment == null) {
                fragment = new PermissionsFragment();
                fm.beginTransaction().add(fragment, TAG).commitNowAllowingStateLoss();
            }
            fragment.ask(permissions, emitter);
        });
    }

    private boolean allGranted(String[] permissions) {
        for (String p : permissions) {
            if (mActivity.checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /** 无界面的 Fragment，接收权限结果 */
    public static class PermissionsFragment extends Fragment {

        private static final int REQUEST_CODE = 42;

        private ObservableEmitter<Boolean> mEmitter;

        void ask(String[] permissions, ObservableEmitter<Boolean> emitter) {
            mEmitter = emitter;
            requestPermissions(permissions, REQUEST_CODE);
        }

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            if (requestCode != REQUEST_CODE || mEmitter == null) {
                return;
            }
            boolean granted = grantResults.length == permissions.length && permissions.length > 0;
            for (int r : grantResults) {
                granted &= r == PackageManager.PERMISSION_GRANTED;
            }
            ObservableEmitter<Boolean> emitter = mEmitter;
            mEmitter = null;
            emitter.onNext(granted);
            emitter.onComplete();
        }
    }
}
