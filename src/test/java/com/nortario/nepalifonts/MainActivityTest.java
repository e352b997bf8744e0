/*
 * Robolectric tests drive the app from Splash into MainActivity, through the two-press back exit,
 * and into the privacy policy and back. After each step they check which fragment fills
 * R.id.container and the value of the static MainActivity.i.
 */
package com.nortario.nepalifonts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.nortario.nepalifonts.ui.home.HomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashStartsMainActivityShowingHome() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Splash must not have started anything after 400 ms but must have after 500 ms, so its
        // delay lies between the two.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        WebView webView = main.findViewById(R.id.webView);
        // HomeFragment loads the site base from R.string.url with "fonts" appended.
        assertEquals(main.getString(R.string.url) + "fonts", shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backOnHomeAsksTwiceThenCloses() {
        // Set to 1 first so that the assertion after setup proves the startup path resets the flag
        // to 0.
        MainActivity.i = 1;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(0, MainActivity.i);
        main.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertEquals(1, MainActivity.i);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensPrivacyPolicyAndBackReturnsHome() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // One press arms the flag; opening the policy must clear it again, as the 0 checked below
        // shows.
        main.onBackPressed();
        assertTrue(shadowOf(main).clickMenuItem(R.id.privacy_policy));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PrivacyPolicy);
        assertEquals(0, MainActivity.i);

        // With the flag clear, the first back only warns and the policy stays. The second back
        // pops the back stack to HomeFragment, which leaves the flag at 0 and the activity open.
        main.onBackPressed();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof PrivacyPolicy);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof HomeFragment);
        assertEquals(0, MainActivity.i);
        assertFalse(main.isFinishing());
    }
}
