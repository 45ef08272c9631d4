/*
 * Lists the users stored on the phone, read from DBUsuario. A tap opens ActivityUsuarioLogin with
 * the chosen user's id, full name, user name and photo as extras.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

/**
 * Elección del usuario: los usuarios guardados en el teléfono; el elegido ingresa su contraseña en
 * ActivityUsuarioLogin.
 */
public class ActivityLogin extends Activity {

    ArrayList<Usuario> Usuarios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        Usuarios = new DBUsuario(this).ConsultarTodos();
        ListView lvUsuarios = (ListView) findViewById(R.id.lv_Usuarios);
        lvUsuarios.setAdapter(new AdapterUsuario(this, Usuarios));
        lvUsuarios.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // position indexes Usuarios directly, which matches the rows because the adapter
                // is built from the same list.
                Usuario elegido = Usuarios.get(position);
                Intent intent = new Intent(getApplicationContext(), ActivityUsuarioLogin.class);
                // The id is cast to int, so the next screen must read IdOnline as an int extra.
                intent.putExtra("IdOnline", (int) elegido.getId());
                // Full name is nombre and apellido joined by one space.
                intent.putExtra("UsuarioNombrePersona", elegido.getNombre() + " " + elegido.getApellido());
                intent.putExtra("UsuarioNombre", elegido.getNombreUsuario());
                intent.putExtra("UsuarioFoto", elegido.getFoto());
                startActivity(intent);
            }
        });
    }
}
