/*
 * Shows a logged-in user's dashboard with three panels that a bottom navigation bar switches
 * between: a tile grid, an opportunities list and a visits area. The user is loaded from the
 * "IDUsuario" extra, and two access flags are derived from that user's permission levels. The
 * navigation listener reads those flags to refuse a panel switch. The grid tiles, the visit rows
 * and the add button open other screens with request code 1, and onActivityResult recreates this
 * activity when they return; dismissing an opportunity dialog also recreates it, so every list is
 * rebuilt from scratch. The listener and click handlers use fields assigned in onCreate, so those
 * fields must be set before any navigation event can fire.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TabHost;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class ActivityTableroSalidasVender extends AppCompatActivity {

    private TextView tvFecha;
    private TextView tvPanel;
    private ImageView ivUsuario;
    private ImageButton ibVolver;
    private Usuario UsuarioLogeado;
    private GridView gvOportunidadesVisitas;
    private ImageButton ibAgregarOporVis;
    private TabHost tabHostOportunidades;
    private TabHost tabHostVisitas;
    /**
     * Set in onCreate from the user's opportunities level; when false, the Oportunidades
     * navigation item is refused.
     */
    private boolean AccesoOportunidades;
    private boolean AccesoVisitas;
    private Activity activity;
    private LinearLayout llVisitas;
    private WebView wbVisitas;
    private ListView lvVisitas;
    ListView lvOportunidades;
    private ArrayList<DataVisita> Visitas;
    AdapterVisitasLV AdaptadorVisitas;
    AdapterOportunidadesVisitas Adaptador;
    AdapterOportunidadesLV adapterOportunidadesLV;




    /**
     * Each accepted case sets the visibility of every panel it touches, so only one panel shows at
     * a time; the visits and opportunities lists are also made visible when their panel opens.
     */
    private BottomNavigationView.OnNavigationItemSelectedListener mOnNavigationItemSelectedListener =
            new BottomNavigationView.OnNavigationItemSelectedListener() {

                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                    switch (item.getItemId()) {
                        case R.id.navigation_Tablero:
                            tvPanel.setText("Tablero");
                            llVisitas.setVisibility(View.INVISIBLE);
                            gvOportunidadesVisitas.setVisibility(View.VISIBLE);
                            ibAgregarOporVis.setVisibility(View.VISIBLE);
                            tabHostVisitas.setVisibility(View.INVISIBLE);
                            tabHostOportunidades.setVisibility(View.INVISIBLE);
                            return true;
                        case R.id.navigation_Oportunidades:
                            // Returning false tells BottomNavigationView not to select the item,
                            // so the current panel and selected item stay as they were.
                            if (!AccesoOportunidades) return false;
                            tvPanel.setText("Oportunidades");
                            llVisitas.setVisibility(View.INVISIBLE);
                            gvOportunidadesVisitas.setVisibility(View.INVISIBLE);
                            ibAgregarOporVis.setVisibility(View.INVISIBLE);
                            tabHostVisitas.setVisibility(View.INVISIBLE);
                            tabHostOportunidades.setVisibility(View.VISIBLE);
                            lvOportunidades.setVisibility(View.VISIBLE);
                            return true;
                        case R.id.navigation_Visitas:
                            if (!AccesoVisitas) return false;
                            tvPanel.setText("Visitas");
                            llVisitas.setVisibility(View.VISIBLE);
                            lvVisitas.setVisibility(View.VISIBLE);
                            gvOportunidadesVisitas.setVisibility(View.INVISIBLE);
                            ibAgregarOporVis.setVisibility(View.INVISIBLE);
                            tabHostVisitas.setVisibility(View.VISIBLE);
                            tabHostOportunidades.setVisibility(View.INVISIBLE);
                            return true;

                    }
                    // Any other menu id is refused in the same way as a denied panel.
                    return false;
                }
            };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_salidasvender_tablero);
        activity=this;
        tvFecha = (TextView) findViewById(R.id.tv_Fecha);
        tvPanel = (TextView) findViewById(R.id.tv_Panel);
        ivUsuario = (ImageView) findViewById(R.id.img_Usuario);
        ibVolver = (ImageButton) findViewById(R.id.img_Volver);
        gvOportunidadesVisitas = (GridView) findViewById(R.id.gv_OportunidadesVisitas);
        ibAgregarOporVis = (ImageButton) findViewById(R.id.btn_NuevaVisitaOportunidad);
        tabHostVisitas = (TabHost) findViewById(R.id.th_Visitas);
        tabHostOportunidades=(TabHost) findViewById(R.id.th_Oportunidades);

        // setup() must run before addTab on a TabHost that is obtained with findViewById rather
        // than from a TabActivity.
        tabHostVisitas.setup();
        TabHost.TabSpec spec1=tabHostVisitas.newTabSpec("tab1");
        spec1.setIndicator("Mis visitas");
        spec1.setContent(R.id.tab1);
        tabHostVisitas.addTab(spec1);

        tabHostOportunidades.setup();
        TabHost.TabSpec spec2 = tabHostOportunidades.newTabSpec("tabOportunidades1");
        spec2.setIndicator("Mis oportunidades");
        spec2.setContent(R.id.tabOportunidades1);
        tabHostOportunidades.addTab(spec2);






        //Cargo datos del usuario logeado
        Intent intent= getIntent();
        // If the extra is missing, the id defaults to 0. The looked-up user is dereferenced right
        // away, so a matching record has to exist.
        int IDOnlineUsuario=intent.getIntExtra("IDUsuario",0);
        DBUsuario dbUsuario = new DBUsuario(getApplicationContext());
        UsuarioLogeado=dbUsuario.ConsultarPorID(IDOnlineUsuario);

        // A module counts as accessible at any level other than SINACCESO; for example, a
        // GLOBAL_ABM visits level makes AccesoVisitas true.
        AccesoOportunidades=! (UsuarioLogeado.getM_Oportunidades() == Usuario.SINACCESO);
        AccesoVisitas=! (UsuarioLogeado.getM_Visitas() == Usuario.SINACCESO);

        //Carga de datos del tablero e información del usuario
        MiFecha objHoy = new MiFecha();
        tvFecha.setText(objHoy.FechaLaga());
        ivUsuario.setImageBitmap(RecursosBIA.ReadFileFromPath(UsuarioLogeado.getFoto()));


        ibVolver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        llVisitas=(LinearLayout) findViewById(R.id.ll_Visitas);
        wbVisitas= (WebView) findViewById(R.id.wb_VisitasOnline);
        lvVisitas=(ListView)findViewById(R.id.lv_Visitas);
        lvOportunidades=(ListView)findViewById(R.id.lv_Oportunidades);

        // Request code 1 makes onActivityResult recreate this screen when the add menu returns.
        ibAgregarOporVis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent intent= new Intent(getApplicationContext(),ActivityMenuAgregarOV.class);
                intent.putExtra("IDUsuario",UsuarioLogeado.getId());
                startActivityForResult(intent,1);
            }
        });


        // finish() does not end onCreate, so the remaining setup still runs before the activity
        // closes.
        if (!AccesoOportunidades && !AccesoVisitas) activity.finish();

        //Al que tiene todos les doy acceso web
        if (UsuarioLogeado.getM_Visitas()==Usuario.GLOBAL_ABM){
            WebView myWebView = (WebView) findViewById(R.id.wb_VisitasOnline);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.setInitialScale(1);
            myWebView.getSettings().setJavaScriptEnabled(true);
            myWebView.getSettings().setLoadWithOverviewMode(true);
            myWebView.getSettings().setUseWideViewPort(true);
            myWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
            myWebView.setScrollbarFadingEnabled(false);
            // Returning false lets the WebView load each clicked link itself instead of passing it
            // to another app.
            myWebView.setWebViewClient(new WebViewClient() {

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // Let the WebView load every URL itself
                    return false;
                }
            });
            myWebView.loadUrl("http://app-server.example:8006/medicion/web/index.php?r=visita");

            tabHostVisitas.setup();
            TabHost.TabSpec tab2 = tabHostVisitas.newTabSpec("tab2");
            tab2.setIndicator("Todas las visitas");
            tab2.setContent(R.id.tab2);


            tabHostVisitas.addTab(tab2);
        }


        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(mOnNavigationItemSelectedListener);
        Adaptador = new AdapterOportunidadesVisitas(this);
        gvOportunidadesVisitas.setAdapter(Adaptador);
        // Tile 0 opens Oportunidades and tile 1 opens Visitas. setSelectedItemId goes through the
        // navigation listener, so the same access checks apply. Other positions do nothing.
        gvOportunidadesVisitas.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                switch (position) {
                    case 0:
                        navigation.setSelectedItemId(R.id.navigation_Oportunidades);
                        break;
                    case 1:
                        navigation.setSelectedItemId(R.id.navigation_Visitas);
                        break;
                }

            }
        });

        //Listviews cargo las visitas
        AdaptadorVisitas = new AdapterVisitasLV(this);
        lvVisitas.setAdapter(AdaptadorVisitas);
        lvVisitas.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // The clicked position indexes the adapter's Fechas list, so the row order must
                // match that list.
                Log.v("// BIA MOBILE //","Clickeo en la fecha: "+AdaptadorVisitas.Fechas.get(position));
                Intent intent = new Intent(activity.getApplicationContext(),ActivityVisitasDiario.class);
                intent.putExtra("Fecha",AdaptadorVisitas.Fechas.get(position));
                intent.putExtra("IdUsuario", UsuarioLogeado.getId());
                startActivityForResult(intent,1);

            }
        });

        adapterOportunidadesLV=new AdapterOportunidadesLV(this);
        lvOportunidades.setAdapter(adapterOportunidadesLV);
        lvOportunidades.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

                // Builds a read-only view of the tapped opportunity. The rating bar is disabled so
                // the stored rating cannot be changed here.
                AlertDialog.Builder builder=new AlertDialog.Builder(activity);
                View view=getLayoutInflater().inflate(R.layout.alert_oportunidad_mostrar,null);
                builder.setView(view);
                LinearLayout llOportunidadMostrar = (LinearLayout) view.findViewById(R.id.llOportunidadMostrar);
                TextView tvDescripcion = (TextView) view.findViewById(R.id.tvOportunidadDescripcion);
                TextView tvFecha = (TextView) view.findViewById(R.id.tvOportunidadFecha);
                ImageView ivImagen = (ImageView)view.findViewById(R.id.ivOportunidadImagen);
                RatingBar rbOportunidadMostrar = (RatingBar) view.findViewById(R.id.rbOportunidadMostrar);


                DataOportunidad dataOportunidad=adapterOportunidadesLV.listadoOportunidades.get(position);

                tvDescripcion.setText(dataOportunidad.getDescripcion());
                rbOportunidadMostrar.setEnabled(false);
                tvFecha.setText(dataOportunidad.getFechaSola());

                // A null path, or one of three characters or fewer, counts as no photo and leaves
                // the image view as inflated. A longer path whose file is missing hides the view
                // with GONE so it takes no space.
                if (dataOportunidad.getFoto() != null && dataOportunidad.getFoto().length()>3) {

                    File imgFile = new File(dataOportunidad.getFoto());
                    if (imgFile.exists()) {

                        Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());

                        ivImagen.setImageBitmap(myBitmap);
                    }
                    else ivImagen.setVisibility(View.GONE);


                }

                rbOportunidadMostrar.setRating(dataOportunidad.getValoracion());

                // The "coordenadas" preferences are cleared first so that only this opportunity's
                // latitude and longitude remain. Each edit is committed synchronously before the
                // dialog opens.
                SharedPreferences datosCoordenadas = getSharedPreferences("coordenadas",getApplicationContext().MODE_PRIVATE);
                datosCoordenadas.edit().clear().commit();
                datosCoordenadas.edit().putFloat("GPSlatitud",dataOportunidad.getGpsLatitud()).commit();
                datosCoordenadas.edit().putFloat("GPSlongitud",dataOportunidad.getGpsLongitud()).commit();


                // show() returns the dialog, and the dismiss listener is attached afterwards.
                // Closing the dialog recreates the activity.
                AlertDialog alertOportunidad = builder.show();
                alertOportunidad.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        activity.recreate();


                    }
                });


            }
        });

    }

    /**
     * Only request code 1 is handled. Both OK and canceled results recreate the activity, and any
     * other result code leaves it as it is.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        switch (requestCode){
            case 1:
                switch (resultCode){
                    case RESULT_CANCELED:
                        activity.recreate();
                        break;
                    case RESULT_OK:
                        activity.recreate();
                        break;
                }
        }



    }




}
