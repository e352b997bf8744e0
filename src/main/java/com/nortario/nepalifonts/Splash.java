/*
 * Shows the splash layout and, after a 500 ms delay, fills its progress bar, opens MainActivity
 * and finishes itself, so pressing Back later does not return here.
 */
package com.nortario.nepalifonts;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        // A Handler made with no Looper binds to the current thread's looper, here the main
        // thread, so the delayed Runnable may touch views.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This method will be executed once the timer is over
                // Start your app main activity
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setMax(100);
                // The loop runs synchronously within this Runnable. Progress is set to i / 100 at
                // each multiple of 100, so it goes 0, 1, …, 99, and the last value is 99 (i =
                // 9900) against a max of 100.
                for(int i = 0; i < 10000; i++){
                    if(i % 100 == 0) {
                        progressBar.setProgress(i / 100);
                    }
                }
                Intent splashIntent = new Intent(Splash.this, MainActivity.class);
                startActivity(splashIntent);

                // close this activity
                finish();
            }
        }, 500);
    }
}
