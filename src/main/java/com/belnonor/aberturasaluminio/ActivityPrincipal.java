/*
 * Main menu for the user whose id arrives in the "IDOnline" intent extra. It looks that user up,
 * hands the same object to a list adapter and a grid adapter, and sends taps on either view to the
 * same set of screens. The action bar switches which of the two layouts is visible. It also opens
 * a dialog with local sync counts, from which a manual sync or a password-confirmed sync reset can
 * be started, and it logs out by overwriting the stored credentials. The options menu must exist
 * before cambiarVista runs, because that method sets the icon of the menu's first item.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

public class ActivityPrincipal extends AppCompatActivity {

    Usuario UsuarioLogeado;
    AlertDialog.Builder builder;
    ListView lvMenu;
    GridView gvMenu;
    LinearLayout llLinear, llGrid;
    Activity MenuPrincipal;
    AdapterMenuPrincipal AdaptadorLinear;
    AdapterMenuPrincipalGrid AdaptadorGrid;
    /**
     * True means the list layout is visible. It starts true only so that the first cambiarVista
     * call, made from onCreateOptionsMenu, flips it to false, which makes the grid the first view
     * shown.
     */
    boolean modoLista = true;
    /**
     * Saved in onCreateOptionsMenu so that cambiarVista can change the toggle icon; it is null
     * until then.
     */
    private Menu menu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_principal);
        MenuPrincipal = this;
        // Defaults to 0 when the extra is absent; the id is used only for the lookup below.
        int IDUsuarioLogeado = getIntent().getIntExtra("IDOnline", 0);
        llLinear = (LinearLayout) findViewById(R.id.ll_principal_linear);
        llGrid = (LinearLayout) findViewById(R.id.ll_principal_grid);
        lvMenu = (ListView) findViewById(R.id.lv_menuprincipal);
        gvMenu = (GridView) findViewById(R.id.gv_menuprincipal);

        DBUsuario DBUsuario = new DBUsuario(getApplicationContext());
        // This one Usuario object is shared by both adapters and is read later by the click
        // handlers for its id and user name.
        UsuarioLogeado = DBUsuario.ConsultarPorID(IDUsuarioLogeado);
        AdaptadorLinear = new AdapterMenuPrincipal(this,UsuarioLogeado);
        AdaptadorGrid = new AdapterMenuPrincipalGrid(this,UsuarioLogeado);
        // Two columns; the grid shows the same options as the list, through its own adapter.
        gvMenu.setNumColumns(2);
        gvMenu.setAdapter(AdaptadorGrid);
        lvMenu.setAdapter(AdaptadorLinear);



        // The switch uses the adapter's item id, not the position: the index of the option in
        // Usuario.ConsultarMenuPrincipal, as in the grid. Ids without a case do nothing when tapped.
        lvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent;
                switch ((int) id) {
                    // Options 0 and 1 open their screens with no extras, while 2, 5 and 6 pass the
                    // logged-in user's id as "IDUsuario".
                    case 0:
                        intent = new Intent(getApplicationContext(), ActivityMaterialesMenu.class);
                            startActivity(intent);
                        break;
                    case 1:
                        intent = new Intent(getApplicationContext(), ActivityVehiculos.class);
                        startActivity(intent);
                        break;
                    case 2:
                        intent = new Intent(getApplicationContext(), ActivityTableroSalidasVender.class);
                        intent.putExtra("IDUsuario", UsuarioLogeado.getId());
                        startActivity(intent);
                        break;
                    case 5:
                        // Solo los usuarios autorizados acceden a empleados
                        if (UsuarioLogeado.getNombreUsuario().equals("usuarioautorizado1") || UsuarioLogeado.getNombreUsuario().equals("usuarioautorizado2")){
                            intent = new Intent(getApplicationContext(), ActivityEmpleados.class);
                            intent.putExtra("IDUsuario", UsuarioLogeado.getId());
                            startActivity(intent);
                        }
                        break;
                    case 6:
                        intent = new Intent(getApplicationContext(), ActivityEstadisticas.class);
                        intent.putExtra("IDUsuario", UsuarioLogeado.getId());
                        startActivity(intent);
                        break;
                }
            }
        });

        // Both adapters number the options the same way, so the grid and the list switch on the
        // same ids.
        gvMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            Intent intent;
            // The routing here repeats the list handler case for case, so a change to one switch
            // must be copied to the other, or the grid and list views will behave differently.
            switch ((int) id) {
                case 0:
                    intent = new Intent(getApplicationContext(), ActivityMaterialesMenu.class);
                    startActivity(intent);
                    break;
                case 1:
                    intent = new Intent(getApplicationContext(), ActivityVehiculos.class);
                    startActivity(intent);
                    break;
                case 2:
                    intent = new Intent(getApplicationContext(), ActivityTableroSalidasVender.class);
                    intent.putExtra("IDUsuario", UsuarioLogeado.getId());
                    startActivity(intent);
                    break;
                case 5:
                    // Solo los usuarios autorizados acceden a empleados
                    if (UsuarioLogeado.getNombreUsuario().equals("usuarioautorizado1") || UsuarioLogeado.getNombreUsuario().equals("usuarioautorizado2")){
                        intent = new Intent(getApplicationContext(), ActivityEmpleados.class);
                        intent.putExtra("IDUsuario", UsuarioLogeado.getId());
                        startActivity(intent);
                    }
                    break;
                case 6:
                    intent = new Intent(getApplicationContext(), ActivityEstadisticas.class);
                    intent.putExtra("IDUsuario", UsuarioLogeado.getId());
                    startActivity(intent);
                    break;
            }
            }
        });

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.principal, menu);
        this.menu = menu;
        // Called here and not in onCreate because it needs the menu. With modoLista starting true,
        // this first call switches to the grid.
        cambiarVista();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id){
            // Returning true marks the item as handled; any id not listed here goes to the
            // superclass.
            case R.id.menu_EstadisticaSincro:
                MostrarEstadisticas();
                return true;
            case R.id.menu_Vista:
                cambiarVista();
                return true;
            case R.id.menu_CerrarSesion:

                // Mode 0 is Context.MODE_PRIVATE. The "NombreUsuario" key is overwritten with the
                // int 0 and "Password" with an empty string, each through its own edit and apply.
                SharedPreferences Usuario = getBaseContext().getSharedPreferences("Usuario", 0);
                Usuario.edit().putInt("NombreUsuario", 0).apply();
                Usuario.edit().putString("Password", "").apply();
                Intent intent = new Intent(getApplicationContext(), ActivityMain.class);
                // With CLEAR_TOP, if ActivityMain is already in the task it comes to the top and
                // the activities above it are closed.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

                // finishAndRemoveTask exists only from API 21; older versions fall back to
                // finishing every activity with the same affinity.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MenuPrincipal.finishAndRemoveTask();
                } else {
                    ActivityCompat.finishAffinity(MenuPrincipal);
                }
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void cambiarVista(){
        // The mode is flipped first and then the layout for the new mode is shown. The icon always
        // shows the other mode, the one the next tap will switch to.
        modoLista = !modoLista;
        if (modoLista) {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_grid));
            llLinear.setVisibility(View.VISIBLE);
            llGrid.setVisibility(View.GONE);
        } else {
            menu.getItem(0).setIcon(ContextCompat.getDrawable(this, R.drawable.ic_view_list));
            llLinear.setVisibility(View.GONE);
            llGrid.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Reads four counts from the local visit and contact tables and shows them in a dialog. The
     * dialog's Actualizar button asks the service for a manual sync, and Reiniciar Sincro opens a
     * second, password-confirmed dialog.
     */
    private void MostrarEstadisticas() {

        DBVisita db_visita = new DBVisita(MenuPrincipal);
        DBContactos db_contacto = new DBContactos(MenuPrincipal);

        // Pending counts are total minus synced. For example, 10 visits with 7 synced show "Se han
        // sincronizado: 7 visitas" and 3 visit records still to sync.
        int visitas = db_visita.CantidadRegistros();
        int visitasSincro = db_visita.CantidadRegistrosSincronizados();
        int contactos = db_contacto.CantidadRegistros();
        int contactosSincro = db_contacto.CantidadRegistrosSincronizados();

        android.support.v7.app.AlertDialog.Builder alertEstadisticas;

        // The Material alert theme is requested only on API 21 and above; older devices use the
        // builder's default theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            alertEstadisticas = new android.support.v7.app.AlertDialog.Builder(MenuPrincipal, android.R.style.Theme_Material_Dialog_Alert);
        } else {
            alertEstadisticas = new android.support.v7.app.AlertDialog.Builder(MenuPrincipal);
        }

        // Created while the dialog is being built and captured by the Actualizar listener, which
        // uses it to reach the sync service.
        final ServConn ConexionServicio = new ServConn(this);

        alertEstadisticas.setTitle("Estado de las sincronizaciones")
                .setMessage("Se han sincronizado: " + visitasSincro + " visitas y " + contactosSincro + " contactos." +
                        "\nFaltan sincronizar: " + (visitas - visitasSincro) + " registros de visitas y " + (contactos - contactosSincro) + " registros de contactos." +
                        "\nEn la base de datos local se encontraron en total " + visitas + " visitas y " + contactos + " contactos.")
                .setPositiveButton("Actualizar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Toast.makeText(ActivityPrincipal.this, "Sincronizando con el servidor... aguarde", Toast.LENGTH_SHORT).show();
                        // The message carries only the SINCRONIZACIONMANUAL code, with no target
                        // or data; ServConn is left to deliver it.
                        Message msg = Message.obtain(null, ServiceSyncrVisitas.SINCRONIZACIONMANUAL, null);
                        ConexionServicio.enviarMensaje(msg);
                    }
                })
                .setNeutralButton("Reiniciar Sincro", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        android.support.v7.app.AlertDialog.Builder alertConfirmacion;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                            alertConfirmacion = new android.support.v7.app.AlertDialog.Builder(MenuPrincipal, android.R.style.Theme_Material_Dialog_Alert);
                        } else {
                            alertConfirmacion = new android.support.v7.app.AlertDialog.Builder(MenuPrincipal);
                        }
                        // The typed text is read only when Confirmar is pressed, not as it is
                        // typed.
                        final EditText etPassword = new EditText(getApplicationContext());
                        alertConfirmacion.setTitle("Confirme el reinicio")
                                .setMessage("Es necesario confirmar el reinicio de la sincronizacion mediante contraseña.")
                                .setView(etPassword)
                                .setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // El reinicio solo se hace con la contraseña correcta
                                        if (etPassword.getText().toString().equals("RESET_PASSWORD_PLACEHOLDER")) {
                                            // If the text does not match, the dialog simply closes
                                            // with no message and no table is touched.
                                            Toast.makeText(ActivityPrincipal.this, "Se ha reiniciado la sincronizacion", Toast.LENGTH_SHORT).show();
                                            // Each of the four tables, DBVisita,
                                            // DBVisitasBorradas, DBContactos and
                                            // DBContactosBorrados, is reset one after another on
                                            // the UI thread.
                                            new DBVisita(getApplicationContext()).ReiniciarSincronizacion();
                                            new DBVisitasBorradas(getApplicationContext()).ReiniciarSincronizacion();
                                            new DBContactos(getApplicationContext()).ReiniciarSincronizacion();
                                            new DBContactosBorrados(getApplicationContext()).ReiniciarSincronizacion();
                                        }
                                    }
                                })
                                .show();
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert).show();
    }

    @Override
    public void onBackPressed() {
        // Back never closes just this screen. It asks first: Si ends every activity with this
        // affinity, and No only dismisses the dialog.
        builder = new AlertDialog.Builder(MenuPrincipal);
        builder.setMessage("¿Desea salir de la aplicación?").setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    MenuPrincipal.finishAffinity();
                } else {
                    ActivityCompat.finishAffinity(MenuPrincipal);
                }
            }
        }).setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }
}
