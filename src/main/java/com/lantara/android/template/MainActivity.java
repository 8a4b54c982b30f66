/*
 * Launcher screen that only inflates activity_main, the layout that holds the map view R.id.map.
 */
package com.lantara.android.template;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * The launcher screen: the map.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_main);
    }
}
