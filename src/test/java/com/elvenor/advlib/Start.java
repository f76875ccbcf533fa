/*
 * Command-line entry point run through JUnit under Robolectric. It copies the named system
 * properties into a FrontActivity intent and brings the activity up. It then waits until a view
 * tagged app appears or the activity starts finishing, and prints the latest toast or every text
 * on screen.
 */
package com.elvenor.advlib;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvenor.advlib.ui.front.FrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The start, not a test: opens the screen with the intent extras given as -D properties and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void open() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FrontActivity.class);
        for (String extra : new String[]{"adslotid", "pkgname", "taskAtn", "scene", "tips", "extra"}) {
            // A property that is not set gives a null extra, which reads back the same as a
            // missing one.
            intent.putExtra(extra, System.getProperty(extra));
        }
        // Sent as an int extra; it is 0 unless -DunlimitedReq is set.
        intent.putExtra("unlimitedReq", Integer.getInteger("unlimitedReq", 0));
        FrontActivity activity = Robolectric.buildActivity(FrontActivity.class, intent).setup().get();
        TestSupport.await(() -> activity.isFinishing() || TestSupport.find(activity, "app") != null);
        System.out.println(activity.isFinishing() ? "closed: " + ShadowToast.getTextOfLatestToast()
                : texts(activity.getWindow().getDecorView()));
    }

    /**
     * Depth-first dump of texts: a TextView, including subclasses such as Button, stops the
     * descent and yields its text plus a newline, a ViewGroup joins its children in index order,
     * and any other view yields "".
     */
    private static String texts(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText() + "\n";
        }
        StringBuilder texts = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
