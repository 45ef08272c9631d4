/*
 * Builds or edits one visit record: a sign photo ("Cartel"), a site photo ("Obra"), an address, a
 * locality and a list of contacts. onCreate reads the user id and an optional visit id from the
 * Intent. When a visit id is given, EditarVisita loads that visit before any view is wired, and
 * the shared esNuevaVisita flag then switches saving from insert to update. A camera photo passes
 * through dispatchTakePictureIntent, onActivityResult, RotarImagen and then the cropper, and each
 * step rewrites the path held in NuevaVisita. Replaced photo files and removed stored contacts are
 * only queued during the session, and GuardarVisita deletes them after the visit has been written
 * successfully.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher;

import com.theartofdev.edmodo.cropper.CropImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Started with the int extras "IDUsuario" and, for editing, "IdVisita". A successful save sets
 * RESULT_OK and a failed database write sets RESULT_CANCELED.
 */
public class ActivityNuevaVisita extends AppCompatActivity {

    private TextView tvFechaHoraUsuario;
    private ImageButton ibFoto1,ibFoto2 , ibElegirFoto1 , ibElegirFoto2;
    private Button btnVerFotos;
    private EditText etDireccion;
    private CheckBox cbFoto1, cbFoto2;
    private Spinner spLocalidades;
    private ListView lvVisitasContactos;
    /**
     * Lives inside the photo viewer dialog, not the activity layout. Its R.string.TipoFoto tag
     * holds "Cartel", "Obra" or "No" and tells the dialog's Editar button which photo is on
     * screen.
     */
    private ImageSwitcher simpleImageSwitcher;
    /**
     * Viewer position counter advanced by each tap on the switcher: 1 shows the sign photo, 2
     * shows the site photo and is reset to 0 right away, so taps alternate between the two.
     */
    int VisorFoto = 0;

    /**
     * Both activity and Contexto are set to this in onCreate so the anonymous listeners can reach
     * the activity. EditarVisita relies on Contexto, so it must not run before those assignments.
     */
    private Activity activity;
    private Context Contexto;
    /**
     * Created only for new visits. In edit mode it stays null, so every use below is guarded by
     * esNuevaVisita.
     */
    private MiGPS GPS;
    MiFecha Fecha;
    /**
     * The same list object is handed to the adapter. Add, edit and remove operations change it and
     * then notify the adapter.
     */
    private ArrayList<DataContacto> Contactos;
    private AdaptadorContactos Adaptador;
    /**
     * The record being built or edited. Its photo path strings are what every "has a photo" check
     * in this class reads.
     */
    private DataVisita NuevaVisita;
    private Usuario UsuarioLogeado;


    /**
     * Paths of replaced photo files. Nothing here is deleted until GuardarVisita writes the visit,
     * so leaving without saving keeps the files on disk.
     */
    ArrayList<String> ArchivosBorrar;
    /**
     * Database ids of stored contacts removed through the context menu. They are deleted only
     * after a successful save, and an id of 0 is skipped there.
     */
    ArrayList<Integer> ContactosIDBorrar;

    /**
     * Tracks whether the keyboard is believed to be visible. toggleSoftInput only flips state, so
     * the flag decides which flags to pass. It is shared by both contact dialogs.
     */
    boolean verTeclado = false;
    /**
     * File URIs handed to the camera and the cropper. Every branch that changes a photo path in
     * NuevaVisita also resets the matching Uri, and the two must stay in step.
     */
    Uri UriImagenCartel,UriImagenObra;
    private String Path;
    // The photo path a capture replaces; a cancelled capture puts it back.
    private String FotoAnterior = "";

    /**
     * Request codes 1 to 6 are distinct so onActivityResult can tell camera, gallery and crop
     * results apart. The ACCION values are a separate set, passed only as DialogEliminarFoto's
     * Accion argument, so their overlap with codes 1 and 2 does not matter.
     */
    static final int REQUEST_IMAGE_CAPTURE_CARTEL = 1;
    static final int REQUEST_IMAGE_CAPTURE_OBRA = 2;
    private static final int REQUEST_PICK_IMAGE_1 = 3;
    private static final int REQUEST_PICK_IMAGE_2 = 4;
    private static final int ACCION_SACAR_FOTO =1 ;
    private static final int ACCION_ELEGIR_FOTO = 2;
    private static final int REQUEST_CROP_IMAGE_CARTEL = 5;
    private static final int REQUEST_CROP_IMAGE_OBRA = 6;

    /**
     * Set to false only by EditarVisita. It chooses insert or update, whether GPS is used, and how
     * a removed contact is handled.
     */
    private boolean esNuevaVisita = true;
    /**
     * Must run before the esNuevaVisita branch in onCreate. That branch would otherwise replace
     * NuevaVisita and Contactos with empty objects and discard the loaded data.
     */
    public void EditarVisita(int IDVisita)
    {
        esNuevaVisita = false;
        NuevaVisita = new DBVisita(this).ConsultarPorID(IDVisita);
        Contactos = new DBContactos(Contexto).ConsultarPorIDVisita(IDVisita);
        // Across this class, a stored photo path longer than five characters means "has a photo".
        // An empty string, left by a cancelled first capture, counts as none.
        if(NuevaVisita.getFotoObra().length()>5){
            UriImagenObra = Uri.fromFile(new File(NuevaVisita.getFotoObra()));
        }
        if(NuevaVisita.getFotoCartel().length()>5){
            UriImagenCartel = Uri.fromFile(new File(NuevaVisita.getFotoCartel()));
        }
        Fecha = new MiFecha();
        // The header shows the stored date of the visit rather than a new one.
        Fecha.setFecha(NuevaVisita.getFecha());
    }
    /**
     * Order matters here: the user is loaded first, then the visit when editing, then the deletion
     * queues, the views and the listeners, and the mode branch comes last because it fills views
     * that must already be found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nueva_visita2);
        Log.v("// BIA MOBILE //","Espacio libre: "+RecursosBIA.getAvailableInternalMemorySize()+" de "+RecursosBIA.getTotalInternalMemorySize());
        activity = this;
        Contexto = this;

        //Recibe todos los datos para generar la clase usuario
        Intent Datos = getIntent();
        // A missing extra gives 0, which is passed to ConsultarPorID unchanged.
        int ID = Datos.getIntExtra("IDUsuario", 0);
        DBUsuario BaseUsuarios = new DBUsuario(getApplicationContext());
        UsuarioLogeado = BaseUsuarios.ConsultarPorID(ID);

        // An id of 0 or no extra means a new visit. Any other value loads that visit for editing.
        int IDVisita = getIntent().getIntExtra("IdVisita",0);
        if(IDVisita!=0)
        {
            EditarVisita(IDVisita);
        }

        // Both queues start empty for each activity instance, so nothing queued in an earlier
        // session carries over.
        ArchivosBorrar = new ArrayList<String>();
        ContactosIDBorrar= new ArrayList<Integer>();
        //Busco los objetos del layout
        tvFechaHoraUsuario = (TextView) findViewById(R.id.tv_NVFechaHoraUsuario);
        ibFoto1 = (ImageButton) findViewById(R.id.imgbtn_NVFoto1);
        ibFoto2 = (ImageButton) findViewById(R.id.imgbtn_NVFoto2);
        ibElegirFoto1 = (ImageButton) findViewById(R.id.imgbtn_NVElegirFoto1);
        ibElegirFoto2 = (ImageButton) findViewById(R.id.imgbtn_NVElegirFoto2);
        btnVerFotos = (Button) findViewById(R.id.btn_NVVerFotos);
        etDireccion = (EditText) findViewById(R.id.et_NVDireccion);
        spLocalidades = (Spinner) findViewById(R.id.sp_Localidades);
        lvVisitasContactos = (ListView) findViewById(R.id.lv_NVContactos);

        cbFoto1 = (CheckBox) findViewById(R.id.cb_NVFotoCartel);
        cbFoto2 = (CheckBox) findViewById(R.id.cb_NVFotoObra);

        //Termino de buscar los objetos en el layout



        // -------------------------------------- SOLO PARA EL LECTOR DE IMAGENES ----------------------------------------


        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
            }
        });
        // Crops whichever photo the viewer shows. When the crop returns RESULT_OK, the crop branch
        // of onActivityResult queues the uncropped file for deletion and stores the cropped one.
        dialog.setNeutralButton("Editar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                String tipo =simpleImageSwitcher.getTag(R.string.TipoFoto).toString();
                if(tipo.equals("Cartel")){
                    Intent intent = CropImage.activity(UriImagenCartel).getIntent(Contexto);
                    startActivityForResult(intent, REQUEST_CROP_IMAGE_CARTEL);
                }else if (tipo.equals("Obra")){
                    Intent intent = CropImage.activity(UriImagenObra).getIntent(Contexto);
                    startActivityForResult(intent, REQUEST_CROP_IMAGE_OBRA);
                }else {
                    Log.v("// BIA MOBILE //","No fue posible editar la foto");
                }
            }
        });




        // The view and the AlertDialog are built once and reused, so btnVerFotos only swaps the
        // image and shows Lector again.
        LayoutInflater inflater = getLayoutInflater();
        View v = inflater.inflate(R.layout.alert_visita_verfotos,null);
        dialog.setView(v);
        final AlertDialog Lector = dialog.create();
        simpleImageSwitcher = (ImageSwitcher) v.findViewById(R.id.is_Fotos);
        simpleImageSwitcher.setTag(R.string.TipoFoto, "No");
        // Each view the switcher creates fills the frame and fits the whole photo inside it
        // without cropping.
        simpleImageSwitcher.setFactory(new ViewSwitcher.ViewFactory() {

            @Override
            public View makeView() {
                ImageView myView = new ImageView(getApplicationContext());
                myView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                myView.setLayoutParams(new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                return myView;
            }
        });
        // Example: after opening on the sign photo (VisorFoto 1), a tap shows the site photo and
        // resets the counter to 0, and the next tap shows the sign photo again. If the photo for a
        // step is missing, that tap leaves the current image and tag unchanged.
        simpleImageSwitcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                VisorFoto++;
                switch (VisorFoto){
                    case 1:
                        if(NuevaVisita.getFotoCartel().length() >5 ){
                            simpleImageSwitcher.setImageURI(Uri.parse(NuevaVisita.getFotoCartel()));
                            simpleImageSwitcher.setTag(R.string.TipoFoto, "Cartel");

                        }
                        break;
                    case 2:
                        if(NuevaVisita.getFotoObra().length() >5){
                            simpleImageSwitcher.setImageURI(Uri.parse(NuevaVisita.getFotoObra()));
                            simpleImageSwitcher.setTag(R.string.TipoFoto, "Obra");
                        }
                        break;
                    default:break;

                }
                if(VisorFoto==2)
                {
                    VisorFoto=0;
                }
            }
        });
        // The new photo slides in from the left and the old one slides out to the right.
        Animation in = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_in_left);
        Animation out = AnimationUtils.loadAnimation(this,
                android.R.anim.slide_out_right);

        simpleImageSwitcher.setInAnimation(in);
        simpleImageSwitcher.setOutAnimation(out);

        // The sign photo is preferred. Opening on it sets VisorFoto to 1 so the first tap moves to
        // the site photo. Opening on the site photo sets 0 so the first tap goes back to case 1.
        btnVerFotos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Verifico que haya fotos

                    if(NuevaVisita.getFotoCartel().length()>5){
                        VisorFoto = 1;
                        simpleImageSwitcher.setImageURI(Uri.parse(NuevaVisita.getFotoCartel()));
                        simpleImageSwitcher.setTag(R.string.TipoFoto, "Cartel");
                        Lector.show();
                    }else if(NuevaVisita.getFotoObra().length()>5){
                        VisorFoto=0;
                        simpleImageSwitcher.setTag(R.string.TipoFoto, "Obra");
                        simpleImageSwitcher.setImageURI(Uri.parse(NuevaVisita.getFotoObra()));
                        Lector.show();
                    }
                    else
                    {
                        Toast.makeText(Contexto,"No hay fotos para mostrar",Toast.LENGTH_SHORT).show();
                    }
            }
        });




        // With an existing sign photo the user is first asked whether to delete the old file.
        // Either answer then opens the gallery, and only "Si" queues the old file.
        ibElegirFoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NuevaVisita.getFotoCartel().length() > 5){
                    DialogEliminarFoto(NuevaVisita.getFotoCartel(),REQUEST_PICK_IMAGE_1,ACCION_ELEGIR_FOTO);
                }else{

                    Intent gallery_intent = new Intent();
                    gallery_intent.setType("image/*");
                    gallery_intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(gallery_intent, "Elegir la foto"), REQUEST_PICK_IMAGE_1);

                }
            }
        });
        ibElegirFoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NuevaVisita.getFotoObra().length() > 5){
                    DialogEliminarFoto(NuevaVisita.getFotoObra(),REQUEST_PICK_IMAGE_2,ACCION_ELEGIR_FOTO);
                }else{
                    Intent gallery_intent = new Intent();
                    gallery_intent.setType("image/*");
                    gallery_intent.setAction(Intent.ACTION_GET_CONTENT);
                    startActivityForResult(Intent.createChooser(gallery_intent, "Elegir la foto"), REQUEST_PICK_IMAGE_2);

                }
            }
        });

        // With an existing sign photo the user is asked about deleting it before the camera opens.
        // Otherwise the camera starts directly.
        ibFoto1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NuevaVisita.getFotoCartel().length()>5){
                    //EXISTE UNA FOTO, SE PREGUNTA SI SE BORRA LA ANTERIOR
                    DialogEliminarFoto(NuevaVisita.getFotoCartel(),REQUEST_IMAGE_CAPTURE_CARTEL,ACCION_SACAR_FOTO);
                }else{
                    dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_CARTEL);
                }
            }
        });
        ibFoto2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(NuevaVisita.getFotoObra().length()>5){
                    //EXISTE UNA FOTO, SE PREGUNTA SI SE BORRA LA ANTERIOR
                    DialogEliminarFoto(NuevaVisita.getFotoObra(),REQUEST_IMAGE_CAPTURE_OBRA,ACCION_SACAR_FOTO);
                }else{
                    dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_OBRA);
                }
            }
        });
        //Termino el codigo del lector de imagenes
        //INICIA LA HABILITACION DE LA VISITA

        if(esNuevaVisita)
        {
            //Inicializo todos los objetos
            NuevaVisita = new DataVisita();
            Contactos = new ArrayList<DataContacto>();
            Adaptador = new AdaptadorContactos(Contexto,Contactos);
            GPS = new MiGPS(this);
            Fecha = new MiFecha();
        }else {
            //LLENAR LOS DATOS DE LOS CONTACTOS Y DE LAS FOTOS
            activity.setTitle("Editar Visita");
            if(NuevaVisita.getFotoCartel().length()>5){
                cbFoto1.setChecked(true);
            }
            if(NuevaVisita.getFotoObra().length() >5){
                cbFoto2.setChecked(true);
            }
            etDireccion.setText(NuevaVisita.getDireccion());
            // Position 0 is the fallback, so an unlisted locality code selects the same entry as
            // code 3.
            int item= 0 ;
            int codigoLocalidad = NuevaVisita.getCodigoLocalidad();
            Log.v("// BIA MOBILE //","Codigo de localidad: "+codigoLocalidad);
            //Convierte el codigo de localidad en la posicion del spinner
            switch (codigoLocalidad)
            {
                case 2 : item = 1;break;
                case 3 : item = 0;break;
                case 5 : item = 2;break;
                case 6 : item =3;break;
                case 7 : item =4;break;
                case 9 : item = 5;break;
                case 15 : item =6;break;
                case 19 : item =7;break;
                case 20 : item = 8;break;
                case 31 : item =9;break;
            }
            Log.v("// BIA MOBILE //","Item:"+item);

            spLocalidades.setSelection(item);
            // In edit mode the adapter is built from the loaded contact list. In new mode it
            // is built from the empty list that AgregarContacto then fills.
            Adaptador = new AdaptadorContactos(Contexto,Contactos);
            Adaptador.notifyDataSetChanged();
        }

        // Fecha is the stored date in edit mode, or the new MiFecha in new mode.
        tvFechaHoraUsuario.setText(Fecha.FechaLaga()+" - "+UsuarioLogeado.getNombre());

        lvVisitasContactos.setAdapter(Adaptador);

        // A tap edits the row's contact in place. The position is passed along so the dialog can
        // write the result back into both the list and the adapter.
        lvVisitasContactos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                ModificarContacto(position, Adaptador.getItem(position));
            }
        });
        // Long-pressing a contact opens the menu built in onCreateContextMenu, and its choices are
        // handled in onContextItemSelected.
        registerForContextMenu(lvVisitasContactos);

        // Clears the field only when it still holds the exact placeholder text, so a typed address
        // is never wiped.
        etDireccion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etDireccion.getText().toString().equals("Ingrese la dirección")){
                    etDireccion.setText("");
                }
            }
        });
    }

    /**
     * Archivo is the photo's current path and codigoFoto selects the slot. Both buttons go on to
     * the same capture or pick; only "Si" queues the old file. If that capture or pick is later
     * cancelled, onActivityResult takes the path out of the queue again.
     */
    private void DialogEliminarFoto(String Archivo, final int codigoFoto, final int Accion)
    {
        Log.v("// BIA MOBILE //","Archivo:"+Archivo);
        AlertDialog.Builder dialog;

        final String RutaFoto = Archivo;
        // From API 21 on, the dialog uses the framework's Material alert theme. Older versions use
        // the default theme.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(Contexto, android.R.style.Theme_Material_Dialog_Alert);
        }  else
            dialog = new AlertDialog.Builder(Contexto);

        dialog.setTitle("Borrar la foto")
                .setMessage("La visita ya tiene esta foto asignada. " +
                        "El tomar otra o seleccionar una de la galeria reemplazará " +
                        "la foto anterior.\n" +
                        "¿Desea eliminar la foto anterior para recuperar espacio en su teléfono?")
                .setPositiveButton("Si", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Only queued here. The file remains until GuardarVisita succeeds.
                        ArchivosBorrar.add(RutaFoto);
                        switch (Accion)
                        {
                            case ACCION_ELEGIR_FOTO:
                                Intent gallery_intent = new Intent();
                                gallery_intent.setType("image/*");
                                gallery_intent.setAction(Intent.ACTION_GET_CONTENT);
                                // Any code other than REQUEST_PICK_IMAGE_1 opens the gallery for
                                // the site photo.
                                if(codigoFoto==REQUEST_PICK_IMAGE_1)
                                    startActivityForResult(Intent.createChooser(gallery_intent, "Elegir la foto"), REQUEST_PICK_IMAGE_1);
                                else
                                    startActivityForResult(Intent.createChooser(gallery_intent, "Elegir la foto"), REQUEST_PICK_IMAGE_2);
                                break;
                            case ACCION_SACAR_FOTO :
                                if(codigoFoto==REQUEST_IMAGE_CAPTURE_CARTEL){
                                    dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_CARTEL);
                                }else{
                                    dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_OBRA);
                                }
                                break;
                        }

                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        // Same as "Si" except that the old file is not queued, so it stays on disk
                        // after being replaced.
                        switch (Accion)
                        {
                            case ACCION_ELEGIR_FOTO:
                                Intent gallery_intent = new Intent();
                                gallery_intent.setType("image/*");
                                gallery_intent.setAction(Intent.ACTION_GET_CONTENT);
                                if(codigoFoto==REQUEST_PICK_IMAGE_1)
                                    startActivityForResult(Intent.createChooser(gallery_intent, "Elegir la foto"), REQUEST_PICK_IMAGE_1);
                                else
                                    startActivityForResult(Intent.createChooser(gallery_intent, "Elegir la foto"), REQUEST_PICK_IMAGE_2);
                                break;
                            case ACCION_SACAR_FOTO :
                                if(codigoFoto==REQUEST_IMAGE_CAPTURE_CARTEL){
                                    dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_CARTEL);
                                }else{
                                    dispatchTakePictureIntent(REQUEST_IMAGE_CAPTURE_OBRA);
                                }
                                break;
                        }
                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();
    }



    //Lanza la camara guardando la foto en la carpeta de imagenes de la aplicacion

    private void dispatchTakePictureIntent(int Codigo) {

        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // The name has one-second resolution (yyyyMMdd_HHmmss), so two captures within the same
        // second produce the same file name.
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());

        File dir = this.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        // java.io.File resolves the child against dir even with the leading slash, giving
        // dir/Visita_<timestamp>.jpg.
        File file = new File(dir, "/Visita_"+timeStamp+".jpg");
        // A code other than the two capture codes launches nothing, yet the toast below is still
        // shown.
        switch (Codigo)
        {
            case REQUEST_IMAGE_CAPTURE_CARTEL :
                FotoAnterior = NuevaVisita.getFotoCartel();
                UriImagenCartel = Uri.fromFile(file);
                // The path is stored before the camera even opens. The cancel branch of
                // onActivityResult reads it back to delete the file and put FotoAnterior back, so
                // the setter must come before startActivityForResult.
                NuevaVisita.setFotoCartel(file.getAbsolutePath());
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, UriImagenCartel);
                startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE_CARTEL);
                break;
            case REQUEST_IMAGE_CAPTURE_OBRA :
                FotoAnterior = NuevaVisita.getFotoObra();
                UriImagenObra = Uri.fromFile(file);
                NuevaVisita.setFotoObra(file.getAbsolutePath());
                Intent takePictureIntents = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                takePictureIntents.putExtra(MediaStore.EXTRA_OUTPUT, UriImagenObra);
                startActivityForResult(takePictureIntents, REQUEST_IMAGE_CAPTURE_OBRA);
                break;
        }
        // Shown just after the camera launches, to cover the time the rotate and crop steps take
        // once the photo returns.
        Toast.makeText(Contexto, "Realice la foto y luego pulse Aceptar.\n Aguarde durante el proceso de compresión y almacenado.",Toast.LENGTH_LONG).show();
    }
    /**
     * Each request code and result pair is tested in its own if block, and each block matches only
     * its own codes. A camera photo then runs: capture OK, RotarImagen, cropper launch, crop OK,
     * path replaced by the cropped file.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if ((requestCode == REQUEST_CROP_IMAGE_CARTEL) || (requestCode == REQUEST_CROP_IMAGE_OBRA)){

            // The crop result is read before resultCode is checked, and it is only used when the
            // crop succeeded.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                switch (requestCode){
                    case REQUEST_CROP_IMAGE_CARTEL:
                        // The file being replaced is the rotated camera photo, or the uncropped
                        // photo when cropping was started from the viewer. It is queued so only
                        // the cropped copy survives a save.
                        ArchivosBorrar.add(NuevaVisita.getFotoCartel());
                        // The crop returns a file Uri, and its path part is what gets stored,
                        // keeping the path and UriImagenCartel pointing at the same file.
                        NuevaVisita.setFotoCartel(resultUri.getPath());
                        UriImagenCartel = resultUri;
                        break;

                    case REQUEST_CROP_IMAGE_OBRA:
                        ArchivosBorrar.add(NuevaVisita.getFotoObra());
                        NuevaVisita.setFotoObra(resultUri.getPath());
                        UriImagenObra = resultUri;
                        break;
                }
                Log.v("// BIA MOBILE //","Croppeo finalizado correctamente");
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                result.getError();
            }

        }

        if(((requestCode == REQUEST_IMAGE_CAPTURE_CARTEL)||(requestCode == REQUEST_IMAGE_CAPTURE_OBRA))&&(resultCode==RESULT_OK))
        {
            // GPS is null in edit mode. In new mode the location is refreshed as soon as a photo
            // is taken.
            if(esNuevaVisita) {
                GPS.Actualizar();
            }
            switch (requestCode)
            {
                case REQUEST_IMAGE_CAPTURE_CARTEL :
                    try {
                        // The file must be rewritten upright before the cropper opens it. The
                        // checkbox is ticked only when rotation does not throw.
                        RotarImagen(NuevaVisita.getFotoCartel(), UriImagenCartel);
                        cbFoto1.setChecked(true);
                        Intent intent = CropImage.activity(UriImagenCartel).getIntent(Contexto);
                        startActivityForResult(intent, REQUEST_CROP_IMAGE_CARTEL);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case REQUEST_IMAGE_CAPTURE_OBRA :
                    try {
                        RotarImagen(NuevaVisita.getFotoObra(), UriImagenObra);
                        cbFoto2.setChecked(true);
                        Intent intent = CropImage.activity(UriImagenObra).getIntent(Contexto);
                        startActivityForResult(intent, REQUEST_CROP_IMAGE_OBRA);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

            }
        }
        // If the camera is cancelled, the path assigned in dispatchTakePictureIntent is replaced by
        // the photo the visit had before ("" if none), which is no longer queued for deletion. Any
        // file left at the new path is deleted right away, so the visit never points at a missing
        // photo.
        if(((requestCode == REQUEST_IMAGE_CAPTURE_CARTEL)||(requestCode == REQUEST_IMAGE_CAPTURE_OBRA))&&(resultCode==RESULT_CANCELED))
        {
            String FotoCancelada = "";
            switch (requestCode)
            {
                case REQUEST_IMAGE_CAPTURE_CARTEL :
                    FotoCancelada= NuevaVisita.getFotoCartel();
                    NuevaVisita.setFotoCartel(FotoAnterior);
                    UriImagenCartel = Uri.fromFile(new File(FotoAnterior));
                    break;
                case REQUEST_IMAGE_CAPTURE_OBRA :
                    FotoCancelada=NuevaVisita.getFotoObra();
                    NuevaVisita.setFotoObra(FotoAnterior);
                    UriImagenObra = Uri.fromFile(new File(FotoAnterior));
                    break;

            }
            // remove(Object) drops only the first matching entry. If the old path was never
            // queued, as after the "No" answer, nothing changes.
            ArchivosBorrar.remove(FotoAnterior);
            File f = new File(FotoCancelada);
            if(f.exists()){
                f.delete();
            }
        }
        // The picked content Uri is turned into a file path by one of three helpers, chosen by API
        // level: below 11, 11 to 18, and 19 or later. Unlike a camera photo, a picked image is
        // neither rotated nor cropped here.
        if((requestCode == REQUEST_PICK_IMAGE_1)&&(resultCode==RESULT_OK))
        {
            String selectedPath = "";
            if (Build.VERSION.SDK_INT < 11){
                selectedPath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());
            }
            else if (Build.VERSION.SDK_INT < 19){
                selectedPath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
            }else{
                selectedPath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
            }
            UriImagenCartel = Uri.fromFile(new File(selectedPath));
            NuevaVisita.setFotoCartel(selectedPath);
            cbFoto1.setChecked(true);
        }
        if((requestCode == REQUEST_PICK_IMAGE_2)&&(resultCode==RESULT_OK))
        {
            String selectedPath = "";
            if (Build.VERSION.SDK_INT < 11){
                selectedPath = RealPathUtil.getRealPathFromURI_BelowAPI11(this, data.getData());
            }
            else if (Build.VERSION.SDK_INT < 19){
                selectedPath = RealPathUtil.getRealPathFromURI_API11to18(this, data.getData());
            }else{
                selectedPath = RealPathUtil.getRealPathFromURI_API19(this, data.getData());
            }
            // The path and the Uri are replaced together, so the viewer and the Editar crop both
            // use the newly picked image.
            UriImagenObra = Uri.fromFile(new File(selectedPath));
            NuevaVisita.setFotoObra(selectedPath);
            cbFoto2.setChecked(true);
        }
        // A gallery pick given up keeps the visit's photo, so it is no longer queued for deletion.
        if(((requestCode == REQUEST_PICK_IMAGE_1)||(requestCode == REQUEST_PICK_IMAGE_2))&&(resultCode==RESULT_CANCELED))
        {
            ArchivosBorrar.remove(requestCode == REQUEST_PICK_IMAGE_1 ? NuevaVisita.getFotoCartel() : NuevaVisita.getFotoObra());
        }

    }

    /**
     * Any grant result other than 0, which is PackageManager.PERMISSION_GRANTED, counts as a
     * denial and closes the activity. The requestCode is not inspected. An empty result array
     * counts as all granted and leads to the restart.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Log.v("// BIA MOBILE //","Informando el estado de los permisos solicitados:");
        boolean PermisoGPS = true;
        for(int i=0;i<grantResults.length;i++)
        {
            if(grantResults[i]!=0){
                Log.v("// BIA MOBILE //","PERMISO DENEGADO!");
                PermisoGPS = false;
            }
        }

        if(!PermisoGPS) {
            Toast.makeText(Contexto, "Falló la solicitud de permisos. No es posible utilizar la aplicación.", Toast.LENGTH_LONG).show();
            activity.finish();
        }
        else{
            Toast.makeText(Contexto, "Permisos obtenidos. Reiniciando la aplicación.", Toast.LENGTH_SHORT).show();

            //Ya obtuvo todos los permisos, debe reiniciar el activity

            Intent intent = new Intent(getBaseContext(), ActivityMain.class);
            Contexto.startActivity(intent);
            activity.finish();

        }
    }

    /**
     * Reads the EXIF orientation from the file, loads the bitmap through the content resolver from
     * the Uri, rotates it 90, 180 or 270 degrees, and writes it back to the same path as JPEG at
     * quality 90. Flipped or transposed orientation values fall to the default case and are
     * written back unrotated.
     */
    private void RotarImagen(String ArchivoCargar, Uri ArchivoUri){
        ExifInterface ei = null;
        try {
            ei = new ExifInterface(ArchivoCargar);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // A file without an orientation tag yields ORIENTATION_UNDEFINED and so is not rotated.
        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_UNDEFINED);

        Bitmap rotatedBitmap = null;
        try {
            rotatedBitmap = MediaStore.Images.Media.getBitmap(getContentResolver(),ArchivoUri);
        } catch (IOException e) {
            e.printStackTrace();
        }
        switch(orientation) {

            case ExifInterface.ORIENTATION_ROTATE_90:
                rotatedBitmap = ActivityNuevaVisita.rotateImage(rotatedBitmap, 90);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                rotatedBitmap = ActivityNuevaVisita.rotateImage(rotatedBitmap, 180);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                rotatedBitmap = ActivityNuevaVisita.rotateImage(rotatedBitmap, 270);
                break;

            default:
                break;
        }
        // Bitmap.compress writes no EXIF orientation tag, so the pixels themselves have to be
        // upright before they are saved.
        FileOutputStream os = null;
        try {
            if(new File(ArchivoCargar).exists()){
                new File(ArchivoCargar).delete();
            }
            os = new FileOutputStream(ArchivoCargar);
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
        } catch (Exception e) {
            e.printStackTrace();
        } finally{
            // Closed in finally so the stream is released even when compression throws.
            if(os!=null)
            {
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        File archivo =  new File(ArchivoCargar);
        // The logged length shows the size after recompression.
        Log.v("// BIA MOBILE //","Foto generada: "+archivo.length());

    }

    /**
     * Does nothing unless the user's getM_Visitas value is nonzero. Saving also needs a sign photo
     * or a non-empty address; a site photo alone is not enough. For example, a site photo with an
     * empty address does nothing and shows no message. A failed database write returns before any
     * queued file or contact is deleted.
     */
    private void GuardarVisita(){
        if(UsuarioLogeado.getM_Visitas()==0) {
            Toast.makeText(Contexto,"Error: No tiene acceso a guardado de visitas", Toast.LENGTH_LONG).show();
        }else {
            // etDireccion.length() counts the field's current characters, so the placeholder text
            // "Ingrese la dirección" would also count as an address here.
            if ((NuevaVisita.getFotoCartel().length() >5) || (etDireccion.length()>0)) {
                //Hay una foto o una direccion, se guarda la visita

                Toast.makeText(Contexto, "Guardando la visita", Toast.LENGTH_SHORT).show();
                NuevaVisita.setIdUsuario(UsuarioLogeado.getId());
                NuevaVisita.setDireccion(etDireccion.getText().toString());
                NuevaVisita.setLocalidad(spLocalidades.getSelectedItem().toString());
                DBVisita BaseVisitas = new DBVisita(Contexto, NuevaVisita);
                if(esNuevaVisita){
                    //Guardo la geolocalizacion de la nueva visita
                    GPS.Actualizar();
                    NuevaVisita.setGPSLatitud(GPS.getGPSLatitud());
                    NuevaVisita.setGPSLongitud(GPS.getGPSLongitud());
                    NuevaVisita.setAGPSLatitud(GPS.getAGPSLatitud());
                    NuevaVisita.setAGPSLongitud(GPS.getAGPSLongitud());
                    // A nonzero result is taken as the new visit's number and written into every
                    // contact before InsertarVarios. A result of 0 counts as failure.
                    int Entro = BaseVisitas.Insertar();
                    if (Entro != 0) {

                        if(Contactos.size()>0){
                            for (int i=0;i<Contactos.size();i++){
                                Contactos.get(i).setNroVisita(Entro);
                            }
                            int insertados =new DBContactos(Contexto).InsertarVarios(Contactos);
                            Log.v("// BIA MOBILE //","Se guardaron "+insertados+" contactos");
                        }
                    }
                    else{
                        Toast.makeText(Contexto, "Error al guardar la visita.", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        return;
                    }
                }else{
                    // A result of 0 means the update failed. Contact changes and queued deletions
                    // are then skipped.
                    if(BaseVisitas.ActualizarPorID()==0){
                        Toast.makeText(Contexto, "Error al guardar la edición de la visita.", Toast.LENGTH_SHORT).show();
                        setResult(RESULT_CANCELED);
                        return;
                    }else{
                        DBContactos BaseContactos = new DBContactos(Contexto);
                        // In edit mode the whole contact list goes to ActualizarTodos, including
                        // contacts added during this session.
                        BaseContactos.ActualizarTodos(Contactos);


                    }
                }
                // Each queued path is deleted only if the file still exists, so a duplicate or
                // already-missing path is harmless.
                if(ArchivosBorrar.size()>0){
                    Log.v("// BIA MOBILE //","Hay "+ArchivosBorrar.size()+" archivos para borrar");
                    for (int i=0;i<ArchivosBorrar.size();i++) {
                        File archivoEliminar = new File(ArchivosBorrar.get(i));
                        Log.v("// BIA MOBILE //","Borrando el archivo:"+ArchivosBorrar.get(i));
                        if (archivoEliminar.exists()) {
                            archivoEliminar.delete();
                        }
                    }
                }
                if(ContactosIDBorrar.size()>0){
                    Log.v("// BIA MOBILE //","Hay "+ContactosIDBorrar.size()+" contactos para borrrar");
                    DBContactos DBContactos = new DBContactos(Contexto);
                    // Entries equal to 0 are only logged, so no database delete is attempted with
                    // that id.
                    for(int i=0;i<ContactosIDBorrar.size();i++){
                        if(ContactosIDBorrar.get(i)!=0)
                            Log.v("// BIA MOBILE //","Se borro:"+DBContactos.BorrarPorID(ContactosIDBorrar.get(i))+" contacto");
                        else
                            Log.v("// BIA MOBILE //","El contacto no tenia ID");
                    }
                }
                // RESULT_OK is set before finishing so the caller sees a completed save.
                setResult(RESULT_OK);
                finish();
                activity.finish();
            }
        }
    }

    // -------------------------------------- Funciones para cargar contactos ----------------------------------------
    private void AgregarContacto(){
        final EditText etNombreApellido, etTelefono;
        final Spinner spTipo;
        AlertDialog.Builder dialog = new AlertDialog.Builder(Contexto);
        Context ctx = this;

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.alert_visita_contacto, null);

        LayoutInflater Titleinflater = getLayoutInflater();
        View Title = Titleinflater.inflate(R.layout.alert_visita_contacto_title,null);


        dialog.setView(v);
        dialog.setCustomTitle(Title);

        ImageButton ibMostrarTeclado = (ImageButton) Title.findViewById(R.id.ib_MostrarTeclado);
        spTipo = (Spinner) v.findViewById(R.id.sp_AlertVisitaTipo);
        etNombreApellido = (EditText) v.findViewById(R.id.et_AlertVisitaNombreApellido);
        etTelefono = (EditText) v.findViewById(R.id.et_AlertVisitaTelefono);

        // When verTeclado is true the keyboard is hidden; otherwise it is shown, and the flag is
        // flipped to match. Touching a field sets the flag to true, so the next tap on this button
        // hides the keyboard.
        ibMostrarTeclado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verTeclado){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    Log.v("// BIA MOBILE //","Esconde el teclado");
                    verTeclado=false;
                }else{
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    Log.v("// BIA MOBILE //","Muestra el teclado");
                    verTeclado=true;
                }
            }
        });

        etNombreApellido.setText("Apellido y Nombre");
        etTelefono.setText("Teléfono");

        etNombreApellido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etNombreApellido.getText().toString().equals("Apellido y Nombre")){
                    etNombreApellido.setText("");
                }
                verTeclado=true;
            }
        });

        // Returning false lets the EditText keep its normal touch handling, such as focus and
        // cursor placement. Touch and click both clear the placeholder because either one may
        // arrive first.
        etNombreApellido.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if(etNombreApellido.getText().toString().equals("Apellido y Nombre")){
                    etNombreApellido.setText("");
                }
                verTeclado=true;
                return false;
            }
        });

        etTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(etTelefono.getText().toString().equals("Teléfono")){
                    etTelefono.setText("");
                }
                verTeclado=true;

            }
        });
        etTelefono.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if(etTelefono.getText().toString().equals("Teléfono")){
                    etTelefono.setText("");
                }
                // The field switches to the phone keypad on first touch.
                etTelefono.setInputType(InputType.TYPE_CLASS_PHONE);
                verTeclado=true;
                return false;
            }
        });

        dialog.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The adapter shows the Contactos list itself. New visits add the contact with
                // visit number 0; GuardarVisita fills in the real number after insert. Edited
                // visits add it with the existing visit id.
                if(esNuevaVisita){
                    Contactos.add(new DataContacto(spTipo.getSelectedItem().toString(),etNombreApellido.getText().toString(), etTelefono.getText().toString(),0));
                }
                else{
                    Contactos.add(new DataContacto(spTipo.getSelectedItem().toString(),etNombreApellido.getText().toString(), etTelefono.getText().toString(),NuevaVisita.getIdVisita()));
                }

                // Needed because the list was changed directly, not through the adapter.
                Adaptador.notifyDataSetChanged();
            }
        });

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        dialog.create().show();


    }
    /**
     * Prefills the dialog from Contacto. Guardar changes that same object and then writes it back
     * at PositionArray in both Contactos and the adapter.
     */
    private void ModificarContacto(final int PositionArray, final DataContacto Contacto){
        AlertDialog.Builder dialog = new AlertDialog.Builder(Contexto);
        Context ctx = this;

        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.alert_visita_contacto, null);
        final Spinner spTipo;
        final EditText etNombreApellido, etTelefono;
        LayoutInflater Titleinflater = getLayoutInflater();
        View Title = Titleinflater.inflate(R.layout.alert_visita_contacto_title,null);


        dialog.setView(v);
        dialog.setCustomTitle(Title);

        ImageButton ibMostrarTeclado = (ImageButton) Title.findViewById(R.id.ib_MostrarTeclado);
        spTipo = (Spinner) v.findViewById(R.id.sp_AlertVisitaTipo);
        etNombreApellido = (EditText) v.findViewById(R.id.et_AlertVisitaNombreApellido);
        etTelefono = (EditText) v.findViewById(R.id.et_AlertVisitaTelefono);

        // Maps the stored type text to a spinner position: "Arquitecto" 0, "M.M.O." 1, "Capataz"
        // 2, "Propietario" 3, and any other text 4.
        if(Contacto.getTipo().equals("Arquitecto"))
            spTipo.setSelection(0);
        else
        if(Contacto.getTipo().equals("M.M.O."))
            spTipo.setSelection(1);
        else
        if(Contacto.getTipo().equals("Capataz"))
            spTipo.setSelection(2);
        else
        if(Contacto.getTipo().equals("Propietario"))
            spTipo.setSelection(3);
        else
            spTipo.setSelection(4);

        ibMostrarTeclado.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(verTeclado){
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.toggleSoftInput(0, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    Log.v("// BIA MOBILE //","Esconde el teclado");
                    verTeclado=false;
                }else{
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    if(imm != null){
                        imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
                    }
                    Log.v("// BIA MOBILE //","Muestra el teclado");
                    verTeclado=true;
                }
            }
        });

        // Unlike AgregarContacto, the fields start with real data, so the click and touch
        // listeners below clear nothing and only set verTeclado.
        etNombreApellido.setText(Contacto.getApellidoNombre());
        etTelefono.setText(Contacto.getTelefono());

        etNombreApellido.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verTeclado=true;
            }
        });

        etNombreApellido.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                verTeclado=true;
                return false;
            }
        });

        etTelefono.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                verTeclado=true;

            }
        });
        etTelefono.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                etTelefono.setInputType(InputType.TYPE_CLASS_PHONE);
                verTeclado=true;
                return false;
            }
        });

        dialog.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                Log.v("// BIA MOBILE //","Posicion recibida:"+PositionArray);
                Log.v("// BIA MOBILE //","Contacto Modificado:"+Contacto.getApellidoNombre());
                Contacto.setTipo(spTipo.getSelectedItem().toString());
                Contacto.setApellidoNombre(etNombreApellido.getText().toString());
                Contacto.setTelefono(etTelefono.getText().toString());
                // Contactos.set and Adaptador.ModificarContacto both receive the contact, so the
                // list and the adapter agree.
                Contactos.set(PositionArray,Contacto);
                Adaptador.ModificarContacto(PositionArray,Contacto);
                Adaptador.notifyDataSetChanged();
            }
        });

        dialog.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

            }
        });

        dialog.create().show();

    }
    /**
     * Shows the free and total internal storage as reported by RecursosBIA. Cerrar only closes the
     * dialog.
     */
    private void MostrarEspacio(){
        AlertDialog.Builder dialog;
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP) {
            dialog = new AlertDialog.Builder(Contexto, android.R.style.Theme_Material_Dialog_Alert);
        }  else
            dialog = new AlertDialog.Builder(Contexto);

        dialog.setTitle("Espacio disponible")
                .setMessage("Espacio libre en el teléfono: "+RecursosBIA.getAvailableInternalMemorySize()+" de un total de "+RecursosBIA.getTotalInternalMemorySize()+". \n"+
                        "El sistema le permitirá generar visitas hasta que solo resten 5MB de espacio libre.")
                .setPositiveButton("Cerrar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {

                    }
                })
                .setIcon(android.R.drawable.ic_dialog_alert)
                .show();

    }

    // -------------------------------------- Agrego las opciones al menu ----------------------------------------
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.visita_nueva, menu);
        return true;
    }

    /**
     * Save, add contact and show space are handled here. Any other item goes to the default
     * handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()){

            case R.id.menu_GuardarVisita:
                GuardarVisita();
                return true;
            case R.id.menu_NuevoContacto:
                AgregarContacto();
                return true;
            case R.id.menu_VerEspacio:
                MostrarEspacio();
                return true;

            default:return super.onOptionsItemSelected(item);

        }

    }

    /**
     * The contact menu is inflated only for the contact list, even if another view is registered
     * later.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        if(v.getId()==R.id.lv_NVContactos){
            final MenuInflater inflater = getMenuInflater();
            inflater.inflate(R.menu.context_visitas, menu);
        }
    }
    /**
     * info.position is the long-pressed row, and it indexes Contactos directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId()) {
            case R.id.ContactoEditar:
                ModificarContacto(info.position,Contactos.get(info.position));
                return true;
            // A contact of a new visit was never stored: it just leaves the list. One already
            // stored is replaced by a "Contacto eliminado" placeholder with visit number 0, which
            // the save skips, and its row is deleted when the visit is saved.
            case R.id.ContactoBorrar:
                if(esNuevaVisita){
                    Contactos.remove(info.position);
                    Adaptador.notifyDataSetChanged();
                    return true;
                }
                //El contacto se borra de la base al guardar la visita
                ContactosIDBorrar.add(Contactos.get(info.position).getIdContacto());
                // The placeholder takes the row's place in the adapter, so positions of the later
                // rows do not shift.
                Adaptador.ModificarContacto(info.position, new DataContacto("","Contacto eliminado","",0));
                Adaptador.notifyDataSetChanged();
                return true;
            default:
                return super.onContextItemSelected(item);
        }
    }



    /**
     * Rotates around the origin, and createBitmap computes the rotated bounds. For 90 or 270
     * degrees width and height swap, so a 4000x3000 source becomes 3000x4000. The final true
     * enables filtering while transforming.
     */
    public static Bitmap rotateImage(Bitmap source, float angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        Log.v("// BIA MOBILE //","Rotando imagen..."+angle+" grados");
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(),
                matrix, true);
    }
}
