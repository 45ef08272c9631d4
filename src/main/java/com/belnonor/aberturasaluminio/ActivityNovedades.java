/*
 * Shows the R.array.mejoras strings in a list, and Continuar starts ActivityLogin and closes this
 * screen.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Las mejoras de esta versión (R.array.mejoras); Continuar lleva al ingreso de usuarios.
 */
public class ActivityNovedades extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_novedades);

        // Arrays.asList gives a fixed-size view of the array; copying it into an ArrayList gives
        // the adapter an ordinary list.
        ArrayList<String> mejoras = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.mejoras)));
        ((ListView) findViewById(R.id.lv_Novedades)).setAdapter(new AdaptadorNovedades(this, mejoras));
        findViewById(R.id.bt_NovedadesContinuar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent login = new Intent(getApplicationContext(), ActivityLogin.class);
                // CLEAR_TOP with NEW_TASK reuses the login already in the task and clears any
                // screens above it. finish then drops this screen, so back from login does not
                // return here.
                login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(login);
                finish();
            }
        });
    }
}
