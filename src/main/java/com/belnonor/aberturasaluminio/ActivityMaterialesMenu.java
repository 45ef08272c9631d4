/*
 * Shows the materials menu: each button opens another screen, and four of them also show how many
 * articles are in each state. onCreate registers brCantArtEstado for the "CANTIDADMATERIALES"
 * local broadcast, starts ATDescargaCantArtEstado, then binds the buttons and their listeners. The
 * receiver rewrites the four state buttons' labels with the counts it receives. The four
 * state-list screens are opened for a result, and any result makes onActivityResult recreate the
 * activity, so onDestroy drops the old receiver and the new onCreate registers it again and
 * downloads fresh counts.
 */
package com.belnonor.aberturasaluminio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class ActivityMaterialesMenu extends AppCompatActivity {

    /**
     * Request code for the four state-list screens; onActivityResult does not compare against it,
     * so any child that returns triggers the refresh.
     */
    public static final int REQCODE = 100;
    Button btnNoEtiquet, btnIngreso, btnEgreso, btnConDevolucion , btnBuscar,
            btnPanioles, btnPreEtiquetados, btnInventariados, btnEtiquetados, btnStock;
    Button btnTest;

    /////////// BroadCast PARA DESCARGAR CANTIDAD DE ARTICULOS POR ESTADO ///////////////////
    private BroadcastReceiver brCantArtEstado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0, so a reply without one of these keys shows "(0)" on that
            // button instead of failing.
            int sin_estado = intent.getIntExtra("sin_estado", 0);
            int preetiquetados = intent.getIntExtra("preetiquetados", 0);
            int etiquetados = intent.getIntExtra("etiquetados", 0);
            int inventariados = intent.getIntExtra("inventariados", 0);

            // The count goes on a second line in parentheses, e.g. sin_estado = 12 gives "Sin
            // estado\n(12)"; these labels replace the ones the buttons had before the reply.
            btnNoEtiquet.setText("Sin estado" + "\n(" + sin_estado + ")");
            btnPreEtiquetados.setText("Preetiquetados" + "\n(" + preetiquetados + ")");
            btnEtiquetados.setText("Etiquetados" + "\n(" + etiquetados + ")");
            btnInventariados.setText("Inventariados" + "\n(" + inventariados + ")");
        }
    };
    ////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_menu);


        /////// BROADCAST PARA DESCARGAR CANTIDAD DE ARTICULOS POR ESTADO /////////
        LocalBroadcastManager.getInstance(this).registerReceiver(brCantArtEstado, new IntentFilter("CANTIDADMATERIALES"));
        // The counts do not come back from this call. The task's result arrives through
        // brCantArtEstado, which is registered just above.
        ATDescargaCantArtEstado descargacantarticulos = new ATDescargaCantArtEstado(ActivityMaterialesMenu.this);
        descargacantarticulos.execute();
        //////////////////////////////////////////////////////////////////////////

        btnNoEtiquet = (Button) findViewById(R.id.btn_MaterialesNoEtiquetados);
        btnIngreso = (Button) findViewById(R.id.btn_MaterialesIngreso);
        btnEgreso = (Button) findViewById(R.id.btn_MaterialesEgreso);
        btnConDevolucion = (Button) findViewById(R.id.btn_MaterialesConDevolucion);
        btnBuscar = (Button) findViewById(R.id.btn_MaterialesBuscar);
        btnPanioles = (Button) findViewById(R.id.btn_MaterialesPanioles);
        btnPreEtiquetados = (Button) findViewById(R.id.btn_MaterialesPreetiquetados);
        btnInventariados = (Button) findViewById(R.id.btn_MaterialesInventariados);
        btnEtiquetados = (Button) findViewById(R.id.btn_MaterialesEtiquetados);
        btnStock = (Button) findViewById(R.id.btn_MaterialesStock);
        btnTest = (Button) findViewById(R.id.btn_Prueba);


        // Four buttons open ActivityMaterialesPreEtInvet with a different "Accion" code, so one
        // screen serves every article state; they use startActivityForResult so that coming back
        // refreshes the counts.
        btnNoEtiquet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getApplicationContext(), ActivityMaterialesPreEtInvet.class);
                intent.putExtra("Accion", ActivityMaterialesPreEtInvet.CODIGO_NOETIQUETADOS);
                startActivityForResult(intent, REQCODE);
            }
        });
        // Label without a count until brCantArtEstado delivers the numbers.
        btnNoEtiquet.setText("Sin estado");

        // The stock, with-return, receipt, issue, pañol and search screens are started without a
        // result, so closing them leaves the counts as they were.
        btnStock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(),ActivityMaterialesStock.class);
                startActivity(intent);
            }
        });

        btnConDevolucion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), ActivityMaterialesConDevolucion.class);
                startActivity(intent);
            }
        });

        btnIngreso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), ActivityMaterialesIngreso.class);
                startActivity(intent);
            }
        });

        btnEgreso.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), ActivityMaterialesEgreso4.class);
                startActivity(intent);
            }
        });

        btnBuscar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), ActivityMaterialesABMDrawerNav.class);
                // The same "Accion" extra key selects consult mode in
                // ActivityMaterialesABMDrawerNav.
                intent.putExtra("Accion", ActivityMaterialesABMDrawerNav.ACCION_CONSULTAR);
                startActivity(intent);
            }
        });

        btnPanioles.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), ActivityMaterialesPanioles.class);
                startActivity(intent);
            }
        });
        btnPreEtiquetados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), ActivityMaterialesPreEtInvet.class);
                intent.putExtra("Accion", ActivityMaterialesPreEtInvet.CODIGO_PREETIQUETADO);
                startActivityForResult(intent, REQCODE);
            }
        });
        btnInventariados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), ActivityMaterialesPreEtInvet.class);
                intent.putExtra("Accion", ActivityMaterialesPreEtInvet.CODIGO_INVENTARIADO);
                startActivityForResult(intent, REQCODE);
            }
        });
        btnEtiquetados.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getApplicationContext(), ActivityMaterialesPreEtInvet.class);
                intent.putExtra("Accion", ActivityMaterialesPreEtInvet.CODIGO_ETIQUETADO);
                startActivityForResult(intent, REQCODE);

            }
        });


        // The test button stays in the layout but is hidden, so it takes no space and cannot be
        // tapped.
        btnTest.setVisibility(View.GONE);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.matriales_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the add item has an action; returning true for every item marks any selection as
        // handled, so nothing else processes it.
        if(item.getItemId() == R.id.menu_materiales_agregar){
            startActivity(new Intent(this, ActivityMaterialesAgregar.class));
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // recreate() runs onDestroy and then onCreate again, whatever requestCode or resultCode
        // came back; that re-registers the receiver and downloads the counts anew, so the labels
        // show counts fetched after the child closed.
        recreate();

    }

    @Override
    protected void onDestroy() {
        // Each instance registers brCantArtEstado in onCreate, so each one unregisters it here.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brCantArtEstado);
        super.onDestroy();
    }
}
