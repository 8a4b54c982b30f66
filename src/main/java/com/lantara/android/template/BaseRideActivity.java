package com.lantara.android.template;

import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.lantara.android.sdk.model.Ride;

/**
 * Base of the screens that show a ride.
 */
public abstract class BaseRideActivity extends AppCompatActivity {
    protected static LocalBroadcastManager sBroadcastManager;

    /**
     * The ride on screen.
     */
    protected Ride m_currentRide;

    abstract String getLogTag();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sBroadcastManager = LocalBroadcastManager.getInstance(getApplicationContext());
    }

    /**
     * Shows the Up arrow on the action bar.
     */
    protected void setToolbarBack() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Up closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
