/*
 * Checks that the menu item loads the policy page into its own WebView with JavaScript on, and
 * that newInstance stores both strings in the fragment's arguments under param1 and param2.
 */
package com.nortario.nepalifonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyTest {

    @Test
    public void menuOpensThePolicyPageWithJavaScript() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.privacy_policy);
        // Idling the main looper runs the committed fragment transaction so policyView exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        WebView policyView = activity.findViewById(R.id.policyView);
        assertEquals(activity.getString(R.string.url) + "privacy-policy", shadowOf(policyView).getLastLoadedUrl());
        assertTrue(policyView.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void newInstanceHandsItsArgumentsToTheFragment() {
        PrivacyPolicy policy = PrivacyPolicy.newInstance("first", "second");
        assertEquals("first", policy.getArguments().getString("param1"));
        assertEquals("second", policy.getArguments().getString("param2"));
    }
}
