/*
 * Loads one visit from DBVisita and its user from DBUsuario, using the ids in the launching
 * intent, and fills the detail screen. It shows the date and time through MiFecha, up to two photo
 * buttons that open an enlarged copy in a dialog, the address, the locality, and a contact list
 * whose rows open the dialer. The map button sends the four coordinates to ActivityVisitaMapa. The
 * options menu either starts ActivityNuevaVisita to edit the visit, or asks for confirmation and
 * then deletes the photo files, the contacts and the visit. Each sub-activity uses request code 1,
 * and a RESULT_OK reply rebuilds the screen from the database.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

/**
 * Muestra el detalle de una visita: fecha, fotos, direccion, localidad y contactos.
 * Permite ver la visita en el mapa, editarla o borrarla.
 */
public class Activity_Detalle_Visita extends AppCompatActivity {


    /**
     * Loaded once in onCreate; the photo, map, edit and delete listeners all read its paths,
     * coordinates and id.
     */
    DataVisita VisitaActual;
    Context Contexto;
    /**
     * activity and Contexto both hold this activity, so the anonymous listeners can use it as a
     * Context or call recreate and finish.
     */
    Activity activity;
    Usuario UsuarioLogeado;

    ArrayList<DataContacto> ListadoContactos;

    //Variable para saber en qué foto estamos
    boolean Foto1=true;
    ImageSwitcher isFotos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The ids come from the extras bundle; an id that is absent reads as 0.
        int IdVisita= getIntent().getExtras().getInt("IdVisita");
        int IdUsuario= getIntent().getExtras().getInt("IdUsuario");

        DBUsuario DBUsuario=new DBUsuario(getApplicationContext());
        UsuarioLogeado=DBUsuario.ConsultarPorID(IdUsuario);

        activity=this;
        Contexto=this;

        DBVisita DB=new DBVisita(this);
        VisitaActual=DB.ConsultarPorID(IdVisita);

        setContentView(R.layout.activity_detalle_visita);

        //Objetos primordiales de bases de programaciòn
        TextView tvTitulo=(TextView) findViewById(R.id.tv_DetalleVisitaTitulo);
        ImageButton ibFoto1=(ImageButton) findViewById(R.id.iv_foto1Visita);
        ImageButton ibFoto2=(ImageButton) findViewById(R.id.iv_foto2Visita);
        TextView tvDireccion=(TextView) findViewById(R.id.tv_DetalleVisitaDireccion);
        TextView tvLocalidad=(TextView)findViewById(R.id.tv_DetalleVisitaLocalidad);
        Button btnVerMapa=(Button) findViewById(R.id.btn_DetalleVisitasVerMapa);
        ListView lvContactos=(ListView) findViewById(R.id.lv_DetalleVisitasContactos);

        LinearLayout llFotos=(LinearLayout) findViewById(R.id.ll_FotosVisitas);

        MiFecha FechaMostrar=new MiFecha();
        FechaMostrar.setFecha(VisitaActual.getFecha());
        tvTitulo.setText(FechaMostrar.FechaLaga()+" - "+FechaMostrar.HoraMinuto());

        // A stored path shorter than 5 characters counts as no photo, e.g. an empty string of
        // length 0. The button is then removed from llFotos, so no empty slot stays in the layout.
        if (VisitaActual.getFotoCartel().length()<5){
            llFotos.removeView(ibFoto1);
        }else{
            // Drawable.createFromPath decodes the image file at this path each time; if the file
            // cannot be decoded it returns null and the button shows no image.
            ibFoto1.setImageDrawable(Drawable.createFromPath(VisitaActual.getFotoCartel()));
            ibFoto1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    //El layout con la foto ampliada se carga desde acá.
                    LayoutInflater inflater = activity.getLayoutInflater();
                    // Inflated with a null parent because the dialog supplies its own container
                    // through setView.
                    View layout = inflater.inflate(R.layout.alert_visita_ver_1foto, null);
                    builder.setView(layout);

                    ImageView ivFoto=(ImageView) layout.findViewById(R.id.iv_Visita_verFoto);
                    ivFoto.setImageDrawable(Drawable.createFromPath(VisitaActual.getFotoCartel()));


                    // The Aceptar handler is empty, so tapping it only closes the dialog, which
                    // AlertDialog buttons do by default.
                    AlertDialog mAlertDialog =builder.create();

                    mAlertDialog.show();
                }
            });
        }

        // Same 5-character rule as the cartel photo, applied to the obra photo and the second
        // button.
        if (VisitaActual.getFotoObra().length()<5){
            llFotos.removeView(ibFoto2);

        }else {

            ibFoto2.setImageDrawable(Drawable.createFromPath(VisitaActual.getFotoObra()));
            ibFoto2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    });

                    //El layout con la foto ampliada se carga desde acá.
                    LayoutInflater inflater = activity.getLayoutInflater();
                    View layout = inflater.inflate(R.layout.alert_visita_ver_1foto, null);
                    builder.setView(layout);

                    ImageView ivFoto = (ImageView) layout.findViewById(R.id.iv_Visita_verFoto);
                    ivFoto.setImageDrawable(Drawable.createFromPath(VisitaActual.getFotoObra()));


                    AlertDialog mAlertDialog = builder.create();

                    mAlertDialog.show();
                }
            });
        }

        tvDireccion.setText(VisitaActual.getDireccion());
        tvLocalidad.setText(VisitaActual.getLocalidad());

        btnVerMapa.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i=new Intent(Contexto,ActivityVisitaMapa.class);
                i.putExtra("GPSLatitud",VisitaActual.getGPSLatitud());
                i.putExtra("GPSLongitud",VisitaActual.getGPSLongitud());
                i.putExtra("AGPSLatitud",VisitaActual.getAGPSLatitud());
                i.putExtra("AGPSLongitud",VisitaActual.getAGPSLongitud());

                // ActivityVisitaMapa never calls setResult, so coming back from the map gives
                // RESULT_CANCELED and onActivityResult does not rebuild the screen.
                startActivityForResult(i, 1);
            }
        });

        // The adapter loads the contacts of this visit in its constructor, and its getItem returns
        // the phone text. A click on a row therefore builds a URI such as tel: followed by that
        // number.
        final AdaptadorContactosVisita Adptador=new AdaptadorContactosVisita(Contexto,IdVisita);
        lvContactos.setAdapter(Adptador);
        lvContactos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Si hacen click, se llama al contacto.
                String UriLlamada="tel:" + Adptador.getItem(position);
                // ACTION_DIAL only opens the dialer with the number filled in; the user still has
                // to place the call.
                Intent CallIntent = new Intent(Intent.ACTION_DIAL);
                CallIntent.setData(Uri.parse(UriLlamada));
                startActivity(CallIntent);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request code 1 with RESULT_OK calls recreate. That runs onCreate again, so an
        // edited visit is read back from the database.
        if (requestCode==1){
            if (resultCode== RESULT_OK){
                activity.recreate();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.visita_detalle, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.menu_Editar_Visita) {

            Intent i=new Intent(getApplicationContext(),ActivityNuevaVisita.class);
            // The user id goes under the key IDUsuario, spelled with capitals, while the visit id
            // uses IdVisita.
            i.putExtra("IDUsuario",UsuarioLogeado.getId());
            i.putExtra("IdVisita",VisitaActual.getIdVisita());
            startActivityForResult(i, 1);

            return true;
        }

        if (id == R.id.menu_Borrar_Visita){

            AlertDialog.Builder builder;
            // From Lollipop on the dialog uses the platform Material alert theme; older versions
            // use the builder's default theme.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(Contexto, android.R.style.Theme_Material_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(Contexto);
            }
            builder.setTitle("Borrar visita")
                    .setMessage("Está seguro de borrar los datos de esta visita?")
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            //Primero borrar las fotografias
                            if (VisitaActual.getFotoCartel().length()>5){
                                File fcartel=new File(VisitaActual.getFotoCartel());
                                if (fcartel.exists()){
                                    fcartel.delete();
                                }
                            }
                            if (VisitaActual.getFotoObra().length()>5){
                                File fobra=new File(VisitaActual.getFotoObra());
                                if (fobra.exists()){
                                    fobra.delete();
                                }
                            }
                            //Luego borrar los contactos.
                            //Entonces borrar el objeto, en la DB.
                            DBContactos DBCObj=new DBContactos(Contexto);
                            // Contacts are deleted by visit id before the visit row itself, so the
                            // visit's id is still known while its contacts are removed.
                            DBCObj.BorrarPorVisita(VisitaActual.getIdVisita());
                            DBVisita DBObj=new DBVisita(Contexto);
                            DBObj.BorrarPorID(VisitaActual.getIdVisita());
                            //Entonces, vuelvo a la pantalla anterior informando que borré la visita
                            setResult(RESULT_OK);
                            activity.finish();
                        }
                    })
                    .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .show();
            return true;
        }

        // Menu items not handled above go to the default handling.
        return super.onOptionsItemSelected(item);
    }
}
