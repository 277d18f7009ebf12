/*
 * Activity whose onCreate only runs the base AppCompat setup and sets no layout.
 */
package com.zalvafen.main;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
}
