// The start command (not a test; surefire leaves it out of normal runs): starts the backend stand-in, launches the
// launcher activity LoginActivity under Robolectric and prints the texts its first screen shows. Logs nothing in.
package com.veltanix.stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.veltanix.changxingjiapei.activity.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Backend.start();
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("==== " + activity.getClass().getSimpleName() + " ====");
        print(activity.getWindow().getDecorView());
        System.out.println("==== end ====");
    }

    /** 依次打印可见的文字：TextView/Button 的文字，EditText 的提示（有内容时也打印内容） */
    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof EditText) {
            EditText et = (EditText) view;
            System.out.println("[" + view.getClass().getSimpleName() + "] hint: " + et.getHint()
                    + (et.getText().length() > 0 ? "  text: " + et.getText() : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("[" + view.getClass().getSimpleName() + "] " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i));
            }
        }
    }
}
