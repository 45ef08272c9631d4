/*
 * Defines the app's local SQLite schema through SQLiteOpenHelper. onCreate builds all six tables
 * on a fresh install, and onUpgrade brings an older database forward through guarded steps. Table
 * names are package-visible constants shared with the rest of the package, and column names come
 * from the Columnas* classes. Android runs onCreate or onUpgrade on first open, depending on how
 * the stored version compares with DATABASE_VERSION. Visitas rows point to Usuarios by Id, and
 * Contactos rows point to Visitas by Id.
 */
package com.belnonor.aberturasaluminio;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class AADBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "AAdatabase";
    /**
     * Raising this number makes installed databases with a lower stored version run onUpgrade,
     * while new installs run only onCreate. A schema change therefore has to appear both in
     * onCreate and in a guarded onUpgrade block, or fresh and upgraded databases end up with
     * different shapes.
     */
    private static final int DATABASE_VERSION = 22;

    /**
     * These names are concatenated straight into SQL, so they must be valid SQLite identifiers.
     * The delete statements in onUpgrade spell out "Usuarios" literally instead of using this
     * constant.
     */
    static final String TABLAUSUARIOS = "Usuarios",
                        TABLAVISITAS = "Visitas",
                        TABLACONTACTOS = "Contactos",
                        TABLAVISITASBORRADAS = "VisitasBorradas",
                        TABLACONTACTOSBORRADOS = "ContactosBorrados",
                        TABLAOPORTUNIDADES = "Oportunidades";

    /**
     * Opens nothing yet. The file is created or upgraded the first time a readable or writable
     * database is requested, and the null factory selects the default cursor.
     */
    public AADBHelper(Context contexto){
        super(contexto, DATABASE_NAME, null, DATABASE_VERSION);
    }

    //Se crean todas las tablas
    @Override
    public void onCreate(SQLiteDatabase db) {

        //Crear tabla usuarios
        db.execSQL("CREATE TABLE " + TABLAUSUARIOS + " (" +
                ColumnasUsuarios.Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ColumnasUsuarios.IdOnline + " INTEGER NOT NULL, " +
                ColumnasUsuarios.UsuarioNombrePersona + " TEXT, " +
                ColumnasUsuarios.UsuarioApellido + " TEXT, " +
                ColumnasUsuarios.UsuarioNombre + " TEXT, " +
                ColumnasUsuarios.Password + " TEXT, " +
                ColumnasUsuarios.Foto + " TEXT, " +
                ColumnasUsuarios.Permisos + " TEXT);");

        //Crear tabla Visitas
        db.execSQL("CREATE TABLE " + TABLAVISITAS + " (" +
                ColumnasVisitas.Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ColumnasVisitas.IdOnline +  " INTEGER DEFAULT 0, " +
                ColumnasVisitas.Usuario + " INTEGER NOT NULL, " +
                ColumnasVisitas.FotoCartel + " TEXT, " +
                ColumnasVisitas.FotoCartelSubida + " INTEGER NOT NULL DEFAULT 0, " +
                ColumnasVisitas.FotoObra + " TEXT, " +
                ColumnasVisitas.FotoObraSubida + " INTEGER NOT NULL DEFAULT 0, " +
                ColumnasVisitas.Direccion + " TEXT, " +
                ColumnasVisitas.Localidad + " INTEGER DEFAULT 0, " +
                ColumnasVisitas.Fecha + " TEXT NOT NULL, " +
                ColumnasVisitas.GPSLatitud + " REAL DEFAULT 0, " +
                ColumnasVisitas.GPSLongitud + " REAL DEFAULT 0, " +
                ColumnasVisitas.AGPSLatitud + " REAL DEFAULT 0, " +
                ColumnasVisitas.AGPSLongitud + " REAL DEFAULT 0, " +
                ColumnasVisitas.UltimaActualizacion + " TEXT NOT NULL DEFAULT '', " +
                ColumnasVisitas.UltimaSincronizacion + " TEXT NOT NULL DEFAULT '', " +

                //Aca defino que USUARIO es de la tabla USUARIOS
                "FOREIGN KEY(" + ColumnasVisitas.Usuario + ")  REFERENCES " +
                TABLAUSUARIOS + "(" + ColumnasUsuarios.Id + "));");

        //Crear tabla contactos
        db.execSQL("CREATE TABLE " + TABLACONTACTOS + "(" +
                ColumnasContactos.Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ColumnasContactos.IdOnline + " INTEGER DEFAULT 0, " +
                ColumnasContactos.NombreApellido + " TEXT NOT NULL, " +
                ColumnasContactos.Telefono + " TEXT, " +
                ColumnasContactos.TipoContacto + " TEXT, " +
                ColumnasContactos.NroVisita + " INTEGER, " +
                ColumnasContactos.UltimaActualizacion + " TEXT, " +
                ColumnasContactos.UltimaSincronizacion + " TEXT NOT NULL DEFAULT '', " +

                //Aca declaro que NRO VISITA es de la tabla VISITAS
                "FOREIGN KEY(" + ColumnasContactos.NroVisita + ")  REFERENCES " +
                TABLAVISITAS + "(" + ColumnasVisitas.Id + "));");

        //Crear tabla visitas_borradas
        db.execSQL("CREATE TABLE " + TABLAVISITASBORRADAS + "(" +
                ColumnasVisitas.Borradas_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ColumnasVisitas.Borradas_IdOnline + " INTEGER DEFAULT 0, " +
                ColumnasVisitas.Borradas_Sincronizada + " INTEGER DEFAULT 0);");

        //Crear tabla contactos_borrados
        db.execSQL("CREATE TABLE " + TABLACONTACTOSBORRADOS + "(" +
                ColumnasContactos.Borrados_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ColumnasContactos.Borrados_IdOnline + " INTEGER DEFAULT 0, " +
                ColumnasContactos.Borrados_Sincronizado + " INTEGER DEFAULT 0);");

        //Crear tabla oportunidades
        db.execSQL("CREATE TABLE " + TABLAOPORTUNIDADES + "(" +
                ColumnasOportunidades.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ColumnasOportunidades.IDONLINE + " INTEGER DEFAULT 0, " +
                ColumnasOportunidades.USUARIO + " INTEGER NOT NULL, " +
                ColumnasOportunidades.FECHA + " TEXT NOT NULL, " +
                ColumnasOportunidades.DESCRIPCION + " TEXT DEFAULT '', " +
                ColumnasOportunidades.GPS + " INTEGER DEFAULT 0, " +
                ColumnasOportunidades.GPSLATITUD + " REAL DEFAULT 0, " +
                ColumnasOportunidades.GPSLONGITUD + " REAL DEFAULT 0, " +
                ColumnasOportunidades.FOTO + " TEXT DEFAULT '', " +
                ColumnasOportunidades.VALORACION + " INTEGER DEFAULT 0);");

        // Reached only after every CREATE TABLE above has succeeded, because execSQL throws on a
        // failed statement.
        Log.d("// BIA MOBILE //","Tablas creadas");
    }

    /**
     * SQLiteOpenHelper runs this inside a transaction, so an exception in any block rolls back
     * every block and leaves the stored version unchanged.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {
        //Se actualiza, se agregan datos a la tabla VISITAS
        if (oldversion < newversion) {
            // The blocks are cumulative rather than exclusive. A database at version 16 runs every
            // block from here down in order, while one at version 20 runs only the last two.
            if (oldversion < 17){
                // SQLite accepts ADD COLUMN with NOT NULL only when there is a non-null default,
                // so existing visits get 0 here.
                db.execSQL("ALTER TABLE "+ TABLAVISITAS
                        +" ADD COLUMN "+ ColumnasVisitas.FotoCartelSubida
                        + " INTEGER NOT NULL DEFAULT 0" );

                db.execSQL("ALTER TABLE "+ TABLAVISITAS
                        +" ADD COLUMN "+ ColumnasVisitas.FotoObraSubida
                        + " INTEGER NOT NULL DEFAULT 0" );

                // Existing rows receive an empty string, matching the default that onCreate
                // declares.
                db.execSQL("ALTER TABLE "+ TABLAVISITAS
                        +" ADD COLUMN "+ ColumnasVisitas.UltimaSincronizacion
                        + " TEXT NOT NULL DEFAULT ''" );

                // Contactos needs the same sync column so both synchronized tables share the same
                // structure.
                db.execSQL("ALTER TABLE "+ TABLACONTACTOS
                        +" ADD COLUMN "+ ColumnasContactos.UltimaSincronizacion
                        + " TEXT NOT NULL DEFAULT ''" );
            }

            // Databases at versions 17 or 18 skip the column additions above but still create the
            // two tables that track deleted records. Their columns match onCreate.
            if (oldversion <= 18){
                //Crear tabla visitas_borradas
                db.execSQL("CREATE TABLE " + TABLAVISITASBORRADAS + "(" +
                        ColumnasVisitas.Borradas_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ColumnasVisitas.Borradas_IdOnline + " INTEGER DEFAULT 0, " +
                        ColumnasVisitas.Borradas_Sincronizada + " INTEGER DEFAULT 0);");

                //Crear tabla contactos_borrados
                db.execSQL("CREATE TABLE " + TABLACONTACTOSBORRADOS + "(" +
                        ColumnasContactos.Borrados_Id + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ColumnasContactos.Borrados_IdOnline + " INTEGER DEFAULT 0, " +
                        ColumnasContactos.Borrados_Sincronizado + " INTEGER DEFAULT 0);");
            }

            // Versions up to 19 receive the Oportunidades table here, with the same columns that
            // onCreate declares.
            if (oldversion <= 19){
                //Crear tabla oportunidades
                db.execSQL("CREATE TABLE " + TABLAOPORTUNIDADES + "(" +
                        ColumnasOportunidades.ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                        ColumnasOportunidades.IDONLINE + " INTEGER DEFAULT 0, " +
                        ColumnasOportunidades.USUARIO + " INTEGER NOT NULL, " +
                        ColumnasOportunidades.FECHA + " TEXT NOT NULL, " +
                        ColumnasOportunidades.DESCRIPCION + " TEXT DEFAULT '', " +
                        ColumnasOportunidades.GPS + " INTEGER DEFAULT 0, " +
                        ColumnasOportunidades.GPSLATITUD + " REAL DEFAULT 0, " +
                        ColumnasOportunidades.GPSLONGITUD + " REAL DEFAULT 0, " +
                        ColumnasOportunidades.FOTO + " TEXT DEFAULT '', " +
                        ColumnasOportunidades.VALORACION + " INTEGER DEFAULT 0, " +

                        //Aca defino que USUARIO es de la tabla USUARIOS
                        "FOREIGN KEY(" + ColumnasOportunidades.USUARIO + ")  REFERENCES " +
                        TABLAUSUARIOS + "(" + ColumnasUsuarios.IdOnline + "));");
            }

            if (oldversion < 20){
                // Empties Usuarios but keeps its structure. Rows in Visitas and Oportunidades keep
                // their stored user values.
                db.execSQL("DELETE FROM Usuarios");
            }

            // A database at version 20 reaches only this delete, while one at 19 or lower runs
            // both deletes.
            if (oldversion < 21){
                db.execSQL("DELETE FROM Usuarios");
            }

            // Because the two deletes above run first, a database below version 21 has no users
            // left by this point and the loop does nothing. Only a database stored at exactly 21
            // has rows to rewrite.
            if (oldversion < 22){
                //Las contraseñas guardadas en claro pasan a guardarse como hash (DBUsuario.Hash)
                Cursor Cur = db.query(TABLAUSUARIOS, new String[]{ColumnasUsuarios.IdOnline, ColumnasUsuarios.Password}, null, null, null, null, null);
                // Index 0 is IdOnline and index 1 is Password, following the order of the
                // projection array.
                while (Cur.moveToNext()){
                    ContentValues Registro = new ContentValues();
                    // The stored password is replaced by the value DBUsuario.Hash computes from
                    // the user's IdOnline and that password.
                    Registro.put(ColumnasUsuarios.Password, DBUsuario.Hash(Cur.getInt(0), Cur.getString(1)));
                    // Rows are matched by IdOnline, not Id. If two rows share an IdOnline, both
                    // end up holding the value computed for whichever of them the cursor visited
                    // last.
                    db.update(TABLAUSUARIOS, Registro, ColumnasUsuarios.IdOnline + "=?", new String[]{String.valueOf(Cur.getInt(0))});
                }
                // Closed only after the loop, so each update above runs while the cursor is still
                // open over the same table.
                Cur.close();
            }
        }
    }//FIN DEL UPDATE

}
