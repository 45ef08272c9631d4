/*
 * Asks for the password of a user who was picked earlier, whose online id, names and photo path
 * arrive as intent extras. When the check passes, it stores the id and a hash of the password in
 * the "Usuario" preferences, opens ActivityPrincipal with the id under "IDOnline", and finishes
 * the whole task stack so Back cannot return to this screen. A wrong password shows a toast and
 * keeps the user here.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityUsuarioLogin extends Activity {
Activity UsuarioLogin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usuariologin);

        UsuarioLogin =this;


        TextView tvNombre = (TextView) findViewById(R.id.tv_UsuarioLoginNombre);
        TextView tvNombrePersona = (TextView) findViewById(R.id.tv_UsuarioLoginNombrePersona);
        ImageView imgUsuario = (ImageView) findViewById(R.id.img_UsuarioLogin);
        final EditText etUsuarioLoginPassword= (EditText) findViewById(R.id.et_UsuarioPassword);
        ImageButton btnIngresar= (ImageButton) findViewById(R.id.btn_UsuarioLoginIngresar);


//Recibo datos del usuario

        Intent intent = getIntent();
        // getExtras() is dereferenced directly, so the launching intent must carry extras.
        final int UsuarioIdOnline=intent.getExtras().getInt("IdOnline");
        String nombrePersona=intent.getExtras().getString("UsuarioNombrePersona");
        String nombre=intent.getExtras().getString("UsuarioNombre");
        String foto=intent.getExtras().getString("UsuarioFoto");

        tvNombrePersona.setText(nombrePersona);
        imgUsuario.setImageBitmap(RecursosBIA.ReadFileFromPath(foto));
        tvNombre.setText(nombre);

        btnIngresar.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {

                //Hago un query a la base de datos para saber si la contraseña ingresada está bien y no permito ingresar ni continuar si no coincide
                DBUsuario dbUsuario = new DBUsuario(getApplicationContext());


                // The input is trimmed in both the check and the stored hash, so leading or
                // trailing spaces never change the result.
                if (dbUsuario.PasswordOK(UsuarioIdOnline,etUsuarioLoginPassword.getText().toString().trim())) {
                    Log.d("BIA MOBILE","Acceso permitido, contraseña válida");
                    //Grabo preferencias
                    SharedPreferences datosUsuario = getBaseContext().getSharedPreferences("Usuario",getApplicationContext().MODE_PRIVATE);
                    // Despite its key name, "NombreUsuario" stores the numeric online id, not a
                    // name.
                    datosUsuario.edit().putInt("NombreUsuario",UsuarioIdOnline).apply();
                    datosUsuario.edit().putString("Password",DBUsuario.Hash(UsuarioIdOnline,etUsuarioLoginPassword.getText().toString().trim())).apply();


                    Intent intent = new Intent(getApplicationContext(), ActivityPrincipal.class);
                    //Paso el iidOnline
                    intent.putExtra("IDOnline",UsuarioIdOnline);
                    startActivity(intent);

                    // finishAffinity closes this activity and the ones below it in the task. The
                    // ActivityCompat route handles older API levels.
                    if (Build.VERSION.SDK_INT >= 21) {
                        UsuarioLogin.finishAffinity();
                    }
                    else {
                        ActivityCompat.finishAffinity(UsuarioLogin);
                    }
                }
                else {
                    Toast.makeText(ActivityUsuarioLogin.this, "Contraseña no válida", Toast.LENGTH_LONG).show();
                    Log.d("BIA MOBILE","Acceso denegado, contraseña no válida");
                }

            }


        });

    }



}
