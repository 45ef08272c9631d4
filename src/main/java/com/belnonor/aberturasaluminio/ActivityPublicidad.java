/*
 * Screen that only shows the activity_publicidad layout and holds no logic or state of its own.
 */
package com.belnonor.aberturasaluminio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public class ActivityPublicidad extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publicidad);
    }


}
