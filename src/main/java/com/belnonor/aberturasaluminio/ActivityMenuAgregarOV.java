/*
 * Offers two additions for the user whose id arrives as IDUsuario, each button shown only if that
 * user's access to the module is not SINACCESO. Visita hands off to ActivityNuevaVisita.
 * Oportunidad opens an inline form and creates MiGPS; Guardar then refreshes that position and
 * writes the record to DBOportunidades. Each path sets RESULT_OK and closes the screen, the
 * opportunity path only when the insert succeeds.
 */
package com.belnonor.aberturasaluminio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Toast;

/**
 * Agregar desde el tablero: una visita nueva (ActivityNuevaVisita) o una oportunidad (descripción,
 * valoración de 0 a 2 y la posición del GPS), cada una si el usuario tiene permiso.
 */
public class ActivityMenuAgregarOV extends AppCompatActivity {

    Usuario UsuarioLogeado;
    MiGPS GPS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu_agregar_ov);

        // The id defaults to 0 when the extra is absent.
        UsuarioLogeado = new DBUsuario(getApplicationContext()).ConsultarPorID(getIntent().getIntExtra("IDUsuario", 0));
        View btVisita = findViewById(R.id.bt_AgregarVisita);
        View btOportunidad = findViewById(R.id.bt_AgregarOportunidad);
        final View llOportunidad = findViewById(R.id.ll_AgregarOportunidad);
        // A hidden button can't be clicked, so each listener below runs only for users with access
        // to its module.
        btVisita.setVisibility(UsuarioLogeado.getM_Visitas() != Usuario.SINACCESO ? View.VISIBLE : View.GONE);
        btOportunidad.setVisibility(UsuarioLogeado.getM_Oportunidades() != Usuario.SINACCESO ? View.VISIBLE : View.GONE);

        btVisita.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActivityNuevaVisita.class);
                // The id is passed on as an int extra, the same way this screen received it.
                intent.putExtra("IDUsuario", (int) UsuarioLogeado.getId());
                startActivity(intent);
                // RESULT_OK tells the caller something was added; closing here means back from the
                // new visit skips this menu.
                setResult(RESULT_OK);
                finish();
            }
        });
        btOportunidad.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                llOportunidad.setVisibility(View.VISIBLE);
                // GPS is created when the form opens, before Guardar reads it.
                GPS = new MiGPS(ActivityMenuAgregarOV.this);
            }
        });
        findViewById(R.id.bt_OportunidadGuardar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String descripcion = ((EditText) findViewById(R.id.et_OportunidadDescripcion)).getText().toString().trim();
                // Input of only spaces is empty after trim, so nothing is saved and the form stays
                // open.
                if (descripcion.isEmpty()) {
                    Toast.makeText(ActivityMenuAgregarOV.this, "Ingrese la descripción de la oportunidad", Toast.LENGTH_SHORT).show();
                    return;
                }
                // Refreshes the position just before its coordinates are read.
                GPS.Actualizar();
                DataOportunidad oportunidad = new DataOportunidad();
                oportunidad.setIdUsuario(UsuarioLogeado.getId());
                oportunidad.setDescripcion(descripcion);
                // getRating returns a float and the cast drops any fraction, so 1.5 is stored as
                // 1.
                oportunidad.setValoracion((int) ((RatingBar) findViewById(R.id.rb_OportunidadValoracion)).getRating());
                // A position of exactly 0,0 is taken as no fix. gps is false only when both
                // coordinates are 0, so for example 0 and -58.4 still count as a fix.
                oportunidad.setGps(GPS.getGPSLatitud() != 0 || GPS.getGPSLongitud() != 0);
                oportunidad.setGpsLatitud((float) GPS.getGPSLatitud());
                oportunidad.setGpsLongitud((float) GPS.getGPSLongitud());
                // A positive return from insertar counts as saved; any other value keeps the form
                // open with an error.
                if (new DBOportunidades(getApplicationContext()).insertar(oportunidad) > 0) {
                    Toast.makeText(ActivityMenuAgregarOV.this, "Oportunidad guardada", Toast.LENGTH_SHORT).show();
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(ActivityMenuAgregarOV.this, "Error al guardar la oportunidad.", Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
}
