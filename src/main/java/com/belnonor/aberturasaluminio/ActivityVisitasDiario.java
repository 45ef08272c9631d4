package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Esta clase muestra el listado de visitas realizadas en un dia.
 *
 * Necesito pasarle la fecha y el IdUsuario por el intent.
 */
public class ActivityVisitasDiario extends AppCompatActivity {

    String Fecha;
    Usuario UsuarioLogeado;
    Activity activity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Fecha=getIntent().getStringExtra("Fecha");
        // Without the extra the id is 0, and the user lookup receives 0.
        int IdUsuario=getIntent().getIntExtra("IdUsuario",0);

        DBUsuario BD=new DBUsuario(getApplicationContext());
        UsuarioLogeado=BD.ConsultarPorID(IdUsuario);

        activity=this;

        setContentView(R.layout.activity_visitas_diario);

        //Preparar el TextView con la fecha, para mostrar el dia que se está visualizando
        TextView tvTitulo=(TextView) findViewById(R.id.tv_VisitaDiarioTitulo);
        // The date is appended to the layout's own title text; if the Fecha extra is absent, Java
        // concatenation appends the text "null".
        tvTitulo.setText(tvTitulo.getText()+Fecha);

        //Tomar la grilla y prepararla para mostrar
        final ListView lvVisitas=(ListView) findViewById(R.id.lv_VisitasDetalleDiario);
        final AdapterVisitas Adaptador=new AdapterVisitas(this,Fecha);
        lvVisitas.setAdapter(Adaptador);

        final ActivityVisitasDiario Contexto=this;

        //Si hacen click sobre uno de los elemntos del listado, llamo a la activity con el detalle de la visita.
        lvVisitas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                Log.v("// BIA MOBILE //", "Hizo clik en position " + position + " id " + id);
                // position indexes Adaptador.ListadoVisitas directly, so that list has to be in
                // the same order as the rows the adapter draws.
                Log.v("// BIA MOBILE //", "Visita: " + Adaptador.ListadoVisitas.get(position).getLocalidad());

                Intent i=new Intent(Contexto,Activity_Detalle_Visita.class);
                i.putExtra("IdVisita",Adaptador.ListadoVisitas.get(position).getIdVisita());
                i.putExtra("IdUsuario",UsuarioLogeado.getId());
                startActivityForResult(i,1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.v("// BIA MOBILE //", "Se reinicia la activity!");
        // Recreates on every return, whatever the requestCode or resultCode, so the day's list is
        // loaded again from AdapterVisitas even when the detail screen is left with back.
        activity.recreate();
    }
}
