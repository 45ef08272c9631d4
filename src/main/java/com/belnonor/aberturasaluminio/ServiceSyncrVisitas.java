package com.belnonor.aberturasaluminio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.support.annotation.Nullable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Bound service that watches connectivity broadcasts and runs the sync when the device joins the
 * network named REDABERTURAS. Clients can also ask for a sync through the Messenger.
 */
public class ServiceSyncrVisitas extends Service {
    //REFERENCIA
    private static final String REDABERTURAS = "Aberturas de Aluminio";

    //VARIABLES
    private Context Contexto;
    //RECEPTOR
    BRWifiConnected ReceptorWIFI;
    IntentFilter IntentAccion;
    /**
     * Last state passed to NotificaCambioConexion. It is kept so that repeated broadcasts for the
     * same state do not start a new sync.
     */
    private boolean EstadoWifiConectado = false;
    private String RedWifiConectada;
    //COMUNICACION
    public static final int SINCRONIZACIONMANUAL = 1;
    /**
     * Clients send SINCRONIZACIONMANUAL through the binder returned by onBind. The handler runs on
     * the thread that created this field.
     */
    final Messenger mMessenger = new Messenger(new IncomingHandler());


    @Override
    public void onCreate() {
        super.onCreate();
        Contexto = this;
        // The current state is checked before the receiver is registered. A service created while
        // already on the network syncs at once, without waiting for a broadcast.
        if (RecursosBIA.isWifiConnected(this)){
            NotificaCambioConexion(true, RecursosBIA.getWifiName(this));
        } else{
            NotificaCambioConexion(false, "");
        }
        ReceptorWIFI = new BRWifiConnected();
        IntentAccion = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(ReceptorWIFI, IntentAccion);
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // This must match the registerReceiver call in onCreate. Without it the receiver leaks
        // past the service.
        unregisterReceiver(ReceptorWIFI);
    }

    /**-----------------------------------------------------------------------------------------------------------------
     // METODOS PRIVADOS
     ------------------------------------------------------------------------------------------------------------------**/
    //ONBIND
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return mMessenger.getBinder();
    }
    //RECEPTOR DE ESTADO DEL WIFI
    class BRWifiConnected extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            if (RecursosBIA.isWifiConnected(context)){
                String SSIDWifi = RecursosBIA.getWifiName(context);
                // A connected state with a null or empty SSID is ignored, so the stored state
                // stays as it was.
                if (SSIDWifi!=null && !SSIDWifi.isEmpty()){
                    NotificaCambioConexion(true, SSIDWifi);
                }
            }else {
                NotificaCambioConexion(false,"");
            }
        }
    }
    //NOTIFICA CAMBIO DE ESTADO DE CONEXION
    private void NotificaCambioConexion(boolean Conectado, String SSID){
        // RedWifiConectada starts null, so the first call always enters. It is kept without the
        // quotes the SSID comes in, so the SSID is compared with it in quotes: a repeated
        // broadcast on the same network does not enter. The substring drops the first and last
        // characters: "\"Red\"" (5 chars) becomes "Red". An SSID of 3 chars or fewer, including
        // "" on disconnect, leaves RedWifiConectada unchanged and only the flag is updated.
        if ((Conectado!=EstadoWifiConectado) || !SSID.equals("\"" + RedWifiConectada + "\"")){
            //NOTIFICA
            EstadoWifiConectado = Conectado;
            //VERIFICA QUE CAMBIE
            if ((SSID.length()>3)){
                // LIMPIA EL SSID -> EL SUBSTRING LIMPIA LAS COMILLAS .. NO SE POR QUE SE SE AGREGAN
                RedWifiConectada = SSID.substring(1, SSID.length()-1);
                //SINCRONIZA SI SE CONECTO
                if (EstadoWifiConectado && RedWifiConectada.equals(REDABERTURAS)) {
                    EjectuaSincronizacion();
                }
            }
        }
    }
    //EJECUTA LA SINCRONIZACION REPITIENDO LA EJECUCIÓN 3 VECES ASEGURANDO UNA ESTABLE
    private void EjectuaSincronizacion(){
        // The delay is Retraso * i, so the runs happen at 0 ms, 10000 ms and 20000 ms. Each run is
        // a full Sincronizar pass.
        int Ciclos = 3;
        int Retraso = 10000;
        for (int i = 0; i < Ciclos; i++) {
            // new Handler() with no arguments binds to the calling thread's Looper. Callers here
            // are onCreate, the receiver and IncomingHandler.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Sincronizar();
                }
            }, Retraso * i);
        }
    }
    //SINCRONIZACION, EJECUTA FUNCIONES DE SINCRONIZACION DE ACUERDO A LA NECESIDAD
    private void Sincronizar(){
        //OBJETOS
        DBVisita OBJbdvisitas;
        DBContactos OBJbdcontatos;
        ArrayList<DataVisita> NV;
        ArrayList<DataContacto> NC;
        //CONSULTO LOS REGISTROS A SINCRONIZAR
        OBJbdvisitas = new DBVisita(this);
        NV = OBJbdvisitas.ConsultaSincronizacion();
        //ITERO LAS VISITAS NUEVAS
        for (int iv = 0; iv < NV.size(); iv++) {
            // An IdOnline of 0 means the visit is not yet on the server, so it is uploaded as new.
            // Its photos and contacts wait for a later pass, once it has an online id.
            if (NV.get(iv).getIdOnline()== 0){
                new ATUploaderNuevasVisitas(Contexto).execute(ParametrizaNuevaVisita(NV.get(iv)), String.valueOf(NV.get(iv).getIdVisita()));
            } else {
                // If either parse fails, that Date keeps the current time it was built with.
                SimpleDateFormat formatoDelTexto = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                Date Hoy = new Date();
                Date Ultima = new Date();
                try {
                    Hoy = formatoDelTexto.parse(NV.get(iv).getFechaActualizacion());
                    Ultima = formatoDelTexto.parse(NV.get(iv).getFechaSincronizacion());
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                // The modification is sent only when the local update is strictly later than the
                // last sync. Equal timestamps send nothing.
                if (Hoy.after(Ultima)){
                    new ATUploaderModificaVisitas(Contexto).execute(ParametrizaModificaVisita(NV.get(iv)), String.valueOf(NV.get(iv).getIdVisita()));
                }
                //FOTOGRAFIA CARTEL
                if (!NV.get(iv).isFotoCartelSubida()){
                    // A path of 5 chars or fewer counts as no photo. It is marked synced without
                    // an upload, using the same threshold as ParametrizaNuevaVisita.
                    if (NV.get(iv).getFotoCartel().length()<=5){
                        OBJbdvisitas.RegistraSincroFoto(NV.get(iv).getIdVisita(), "foto_cartel.jpg");
                    } else{
                        new FTPUploader(Contexto, NV.get(iv).getIdVisita(), NV.get(iv).getIdOnline(), NV.get(iv).getFotoCartel(), "foto_cartel.jpg").execute();
                    }
                }
                //FOTOGRAFIA OBRA
                if (!NV.get(iv).isFotoObraSubida()){
                    Log.v("// BIA MOBILE SERVICE//", "La foto de Obra no esta subida");
                    if (NV.get(iv).getFotoObra().length()<=5){
                        OBJbdvisitas.RegistraSincroFoto(NV.get(iv).getIdVisita(), "foto_obra.jpg");
                    } else{
                        new FTPUploader(Contexto, NV.get(iv).getIdVisita(), NV.get(iv).getIdOnline(), NV.get(iv).getFotoObra(), "foto_obra.jpg").execute();
                    }
                }
            }
        }
        OBJbdcontatos = new DBContactos(Contexto);
        NC = OBJbdcontatos.ConsultaSincronizacion();
        //ITERO CONTACTOS
        for (int ic = 0; ic < NC.size(); ic++) {
            int IDONLINEVISITA;
            // A contact needs its visit's server id. Contacts of visits not yet uploaded are
            // skipped here and retried on a later sync.
            IDONLINEVISITA = OBJbdvisitas.ConsultarPorID(NC.get(ic).getNroVisita()).getIdOnline();
            if (IDONLINEVISITA==0){
                //SIN ID ONLINE DE LA VISITA NO SOLICITO LA CARGA ONLINE DEL CONTACTO -> el contacto se can carga una vez subida la visita
            } else{
                if (NC.get(ic).getIdOnline()== 0){
                    new ATUploaderNuevosContactos(Contexto).execute(ParametrizaNuevoContacto(NC.get(ic), IDONLINEVISITA), String.valueOf(NC.get(ic).getIdContacto()));
                }else{
                    new ATUploaderModificaContactos(Contexto).execute(ParametrizaModificaContacto(NC.get(ic), IDONLINEVISITA), String.valueOf(NC.get(ic).getIdContacto()));
                }
            }
        }
        //ECLIMINAR VISITAS
        DBVisitasBorradas DBVISITASBORRADAS = new DBVisitasBorradas(Contexto);
        DBVISITASBORRADAS.MostrarTabla();
        // Ids of deleted visits still pending on the server. Each one is sent as its own task.
        ArrayList<Integer> Visitas = DBVISITASBORRADAS.ConsultaSincronizacion();
        for (int iel = 0; iel < Visitas.size(); iel++) {
            new ATUploaderEliminaVisitas(Contexto).execute(String.valueOf(Visitas.get(iel)));
        }
        //ELIMINAR CONTACTOS
        DBContactosBorrados DBCONTACTOSBORRADOS = new DBContactosBorrados(Contexto);
        DBCONTACTOSBORRADOS.MostrarTabla();
        ArrayList<Integer> Contactos = DBCONTACTOSBORRADOS.ConsultaSincronizacion();
        for (int iel = 0; iel < Contactos.size(); iel++) {
            new ATUploaderEliminaContactos(Contexto).execute(String.valueOf(Contactos.get(iel)));
        }
    }
    //PARAMETRIZA VISITA NUEVA
    private String ParametrizaNuevaVisita(DataVisita Paramtros){
        //VARIABLES
        String Parametros;
        //COMPONE LA CONSULTA
        Parametros = "usuario="+Paramtros.getIdUsuario();
        // Photos are sent under fixed remote names, matching the names passed to FTPUploader.
        if (Paramtros.getFotoCartel().length()>5){
            Parametros+= "&fotoCartel=" + "foto_cartel.jpg";
        } else{
            Parametros+= "&fotoCartel=" ;
        }
        if (Paramtros.getFotoObra().length()>5){
            Parametros+= "&fotoObra=" + "foto_obra.jpg";
        } else{
            Parametros+= "&fotoObra=" ;
        }
        Parametros+= "&direccion=" + Paramtros.getDireccion();
        Parametros+= "&localidad=" + Paramtros.getCodigoLocalidad();
        MiFecha FechaVisita = new MiFecha();
        FechaVisita.setFecha(Paramtros.getFecha());
        Parametros+= "&fecha=" + FechaVisita.FechaHora();
        Parametros+= "&GPSLongitud="+ Paramtros.getGPSLongitud();
        Parametros+= "&GPSLatitud="+ Paramtros.getGPSLatitud();
        Parametros+= "&AGPSLongitud="+ Paramtros.getAGPSLongitud();
        Parametros+= "&AGPSLatitud="+ Paramtros.getAGPSLatitud();
        if (Paramtros.getFechaActualizacion().length()>0){
            Parametros+= "&ultimaActualizacion="+Paramtros.getFechaActualizacion() ;
        } else{
            // An empty update date is sent as 2099-01-01.
            Parametros+= "&ultimaActualizacion=2099-01-01";
        }
        // REEMPLAZO LOS ESPACIOS Y / POR LA SECUENCIA PARA VOLVER AL STANDAR
        Parametros = (Parametros).replaceAll(" ", "%20");
        // Both replacements apply to the whole query, field values included. For example,
        // "yyyy/MM/dd HH:mm" becomes "yyyy-MM-dd%20HH:mm", and any '/' inside direccion also
        // becomes '-'.
        Parametros = (Parametros).replaceAll("/", "-");
        //SALIDA
        return Parametros;
    }
    //PARAMTRIZA LA MODIFICACION AL VISITA
    private String ParametrizaModificaVisita(DataVisita Paramtros){
        //VARIABLES
        String Parametros;
        // Same fields as ParametrizaNuevaVisita, plus codigo, the server id that selects the
        // record to modify.
        Parametros = "codigo="+Paramtros.getIdOnline();
        Parametros+= "&usuario="+Paramtros.getIdUsuario();
        if (Paramtros.getFotoCartel().length()>5){
            Parametros+= "&fotoCartel=" + "foto_cartel.jpg";
        } else{
            Parametros+= "&fotoCartel=" ;
        }
        if (Paramtros.getFotoObra().length()>5){
            Parametros+= "&fotoObra=" + "foto_obra.jpg";
        } else{
            Parametros+= "&fotoObra=" ;
        }
        Parametros+= "&direccion=" + Paramtros.getDireccion();
        Parametros+= "&localidad=" + Paramtros.getCodigoLocalidad();
        MiFecha FechaVisita = new MiFecha();
        FechaVisita.setFecha(Paramtros.getFecha());
        Parametros+= "&fecha=" + FechaVisita.FechaHora();
        Parametros+= "&GPSLongitud="+ Paramtros.getGPSLongitud();
        Parametros+= "&GPSLatitud="+ Paramtros.getGPSLatitud();
        Parametros+= "&AGPSLongitud="+ Paramtros.getAGPSLongitud();
        Parametros+= "&AGPSLatitud="+ Paramtros.getAGPSLatitud();
        if (Paramtros.getFechaActualizacion().length()>0){
            Parametros+= "&ultimaActualizacion="+Paramtros.getFechaActualizacion() ;
        } else{
            Parametros+= "&ultimaActualizacion=2099-01-01";
        }
        // REEMPLAZO LOS ESPACIOS Y / POR LA SECUENCIA PARA VOLVER AL STANDAR
        Parametros = (Parametros).replaceAll(" ", "%20");
        Parametros = (Parametros).replaceAll("/", "-");
        //SALIDA
        return Parametros;
    }
    //PARAMETRIZA UN NUEVO CONTACTO DE CONTACTOS
    private String ParametrizaNuevoContacto(DataContacto Paramtros, int IDVisitaOnline){
        //VARIABLES
        String Parametros;
        //COMPONE LA CONSULTA
        Parametros = "nombreApellido="+Paramtros.getApellidoNombre();
        Parametros+= "&telefono=" + Paramtros.getTelefono();
        Parametros+= "&tipoContacto=" + Paramtros.getTipo();
        Parametros+= "&visita=" + IDVisitaOnline;
        // Contacts always send the fixed date; no local update time is read.
        Parametros+= "&ultimaActualizacion=2099-01-01";
        // REEMPLAZO LOS ESPACIOS Y / POR LA SECUENCIA PARA VOLVER AL STANDAR
        Parametros = (Parametros).replaceAll(" ", "%20");
        Parametros = (Parametros).replaceAll("/", "-");
        //SALIDA
        return Parametros;
    }
    //PARAMETRIZA LA MIDIFICACION A UN CONTACTO
    private String ParametrizaModificaContacto(DataContacto Paramtros, int IDVisitaOnline){
        //VARIABLES
        String Parametros;
        Parametros = "codigo="+Paramtros.getIdOnline();
        Parametros+= "&nombreApellido="+Paramtros.getApellidoNombre();
        Parametros+= "&telefono=" + Paramtros.getTelefono();
        Parametros+= "&tipoContacto=" + Paramtros.getTipo();
        Parametros+= "&visita=" + IDVisitaOnline;
        Parametros+= "&ultimaActualizacion=2099-01-01";
        // REEMPLAZO LOS ESPACIOS Y / POR LA SECUENCIA PARA VOLVER AL STANDAR
        Parametros = (Parametros).replaceAll(" ", "%20");
        Parametros = (Parametros).replaceAll("/", "-");
        //SALIDA
        return Parametros;
    }
    /**-----------------------------------------------------------------------------------------------------------------
     // SERVICE
     ------------------------------------------------------------------------------------------------------------------**/
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service after it is killed. The intent may
        // then be null, and it is not read here.
        return START_STICKY;
    }
    /**-----------------------------------------------------------------------------------------------------------------
     // INTEFACES
     ------------------------------------------------------------------------------------------------------------------**/
    class IncomingHandler extends Handler { // Handler of incoming messages from clients.
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // A manual request is honoured only while connected to REDABERTURAS. Otherwise it
                // is dropped without a reply.
                case SINCRONIZACIONMANUAL:
                    // EJECUTA LA SINCRONIZACION SOLAMENTE SI EL WIFI ESTA
                    if (EstadoWifiConectado && RedWifiConectada.equals(REDABERTURAS)){
                        //EJECUTA
                        EjectuaSincronizacion();
                    }
                    break;
            }
        }
    }
}
