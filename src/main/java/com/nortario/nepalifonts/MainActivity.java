/*
 * Hosts the app's screens in one container. HomeFragment is added on first creation, and the menu
 * puts PrivacyPolicy on the back stack. Back presses go through the static flag i, which must be 1
 * before the activity handles back itself.
 */
package com.nortario.nepalifonts;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.nortario.nepalifonts.ui.home.HomeFragment;

public class MainActivity extends AppCompatActivity {
    public static int i = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Skipped on recreation because the fragment manager restores the existing fragment;
        // adding again would stack a second HomeFragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.container, new HomeFragment()).commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.privacy_policy) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, new PrivacyPolicy())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The first press with i at 0 only warns and arms the flag; the next press with the flag
        // armed exits.
        if (i == 0) {
            Toast.makeText(this, "Press back again to exit", Toast.LENGTH_SHORT).show();
            i = 1;
        } else {
            super.onBackPressed();
        }
    }
}
