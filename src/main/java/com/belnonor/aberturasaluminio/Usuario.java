/*
 * Holds a user's login data on top of Persona, plus one permission level per module, each one of
 * the six constants SINACCESO to GLOBAL_ABM. Both setPermisos overloads store levels only when
 * every value checked is one of those constants, and both fix M_Empleados and M_Vehiculos at
 * PERSONAL_AMB. ConsultarPermisos gives eight levels in the order setPermisos(int[]) reads them.
 * ConsultarMenuPrincipal turns the levels into nine menu flags, each true unless its level is
 * SINACCESO. Every level is SINACCESO until a setPermisos call succeeds.
 */
package com.belnonor.aberturasaluminio;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.util.Calendar;

public class Usuario extends Persona {
    /**
     * Allowed levels are exactly these six values; 5 to 8 are not among them, so setPermisos
     * rejects them.
     */
    public static final int SINACCESO = 0;
    public static final int PERSONAL_A = 1;
    public static final int PERSONAL_AM = 2;
    public static final int PERSONAL_AMB = 3;
    public static final int PERSONAL_AMB_GLOBAL_VER = 4;
    public static final int GLOBAL_ABM = 9;
    //variables
    private Integer Id;
    private String NombreUsuario;
    private String Password;
    /**
     * The initial 0 equals SINACCESO, so a new user has no module access.
     */
    private int M_Visitas = 0;
    private int M_Oportunidades = 0;
    private int M_SegObras = 0;
    private int M_Mediciones = 0;
    private int M_Empleados = 0;
    private int M_Ajustes = 0;
    private int M_Estadisticas = 0;
    private int M_Materiales = 0;
    private int M_Fotos = 0;
    private int M_Vehiculos = 0;
    /*-----------------------------------------------------------------------------------------------------------------
     // CONSTRUCTOR
     ------------------------------------------------------------------------------------------------------------------**/
    public Usuario() {
        // The default constructor leaves the Persona fields to Persona's own no-argument
        // constructor.
        Id = 0;
        NombreUsuario = "";
        Password = "";
    }
    public Usuario(@NonNull String Nombre, @NonNull String Apellido, @NonNull Integer id, @NonNull String nombreusuario, @NonNull String password) {
        super(Nombre, Apellido);
        this.Id = id;
        this.NombreUsuario = nombreusuario;
        this.Password = password;
    }
    public Usuario(@NonNull String Nombre, @NonNull String Apellido, @Nullable String direccion, @Nullable String telefono, @Nullable String email, @Nullable Calendar fechaNac, @Nullable String foto, @NonNull Integer id, @NonNull String nombreusuario, @NonNull String password) {
        super(Nombre, Apellido, direccion, telefono, email, fechaNac, foto);
        this.Id = id;
        this.NombreUsuario = nombreusuario;
        this.Password = password;
    }
    /*-----------------------------------------------------------------------------------------------------------------
     // LEER
     ------------------------------------------------------------------------------------------------------------------**/
    public Integer getId() {
        return Id;
    }
    public String getNombreUsuario() {
        return NombreUsuario;
    }
    public String getPassword() {
        return Password;
    }
    public int getM_Visitas() {
        return M_Visitas;
    }
    public int getM_Oportunidades() {
        return M_Oportunidades;
    }
    public int getM_SegObras() {
        return M_SegObras;
    }
    public int getM_Mediciones() {
        return M_Mediciones;
    }
    public int getM_Empleados() {
        return M_Empleados;
    }
    public int getM_Ajustes() {
        return M_Ajustes;
    }
    public int getM_Estadisticas() {
        return M_Estadisticas;
    }
    public int getM_Materiales() {
        return M_Materiales;
    }
    public int getM_Fotos() {
        return M_Fotos;
    }
    public int getM_Vehiculos() {
        return M_Vehiculos;
    }

    /**
     * Order is Visitas, Oportunidades, SegObras, Mediciones, Ajustes, Estadisticas, Materiales,
     * Fotos, the same order setPermisos(int[]) reads, so the array round-trips; Empleados and
     * Vehiculos are left out because setting always fixes them.
     */
    public int[] ConsultarPermisos(){
        int[] Permisos = new int[8];
        Permisos[0] = M_Visitas;
        Permisos[1] = M_Oportunidades;
        Permisos[2] = M_SegObras;
        Permisos[3] = M_Mediciones;
        Permisos[4] = M_Ajustes;
        Permisos[5] = M_Estadisticas;
        Permisos[6] = M_Materiales;
        Permisos[7] = M_Fotos;
        return Permisos;
    }
    /**
     * The order differs from ConsultarPermisos: index 0 is Materiales, 1 Vehiculos, and index 2
     * covers both Visitas and Oportunidades. Example: Visitas 0 with Oportunidades 2 gives true at
     * index 2.
     */
    public boolean[] ConsultarMenuPrincipal(){
        boolean[] Permisos = new boolean[9];
        Permisos[0] = TieneAccesoMenu(M_Materiales);
        Permisos[1] = TieneAccesoMenu(M_Vehiculos);
        Permisos[2] = TieneAccesoMenu(M_Visitas, M_Oportunidades);
        Permisos[3] = TieneAccesoMenu(M_SegObras);
        Permisos[4] = TieneAccesoMenu(M_Mediciones);
        Permisos[5] = TieneAccesoMenu(M_Empleados);
        Permisos[6] = TieneAccesoMenu(M_Estadisticas);
        Permisos[7] = TieneAccesoMenu(M_Fotos);
        Permisos[8] = TieneAccesoMenu(M_Ajustes);
        return Permisos;
    }
    /*-----------------------------------------------------------------------------------------------------------------
     // ESCRIBIR
     ------------------------------------------------------------------------------------------------------------------**/
    public void setId(Integer id) {
        Id = id;
    }
    public void setNombreUsuario(String nombreUsuario) {
        NombreUsuario = nombreUsuario;
    }
    public void setPassword(String password) {
        Password = password;
    }
    /**
     * All eight values are checked before any field is assigned, so a false return leaves the
     * previous levels as they were. Example: Fotos = 5 matches no option and returns false.
     */
    public boolean setPermisos(int Visitas, int Oportunidades, int SegObras, int Mediciones, int Ajustes, int Estadisticas, int Materiales, int Fotos){
        //verifica que sea valido
        int[] m = new int[8];
        int[] opciones = new int[]{Usuario.SINACCESO, Usuario.PERSONAL_A, Usuario.PERSONAL_AM, Usuario.PERSONAL_AMB, Usuario.PERSONAL_AMB_GLOBAL_VER, Usuario.GLOBAL_ABM};
        int limite = opciones.length;
        m[0] = Visitas;
        m[1] = Oportunidades;
        m[2] = SegObras;
        m[3] = Mediciones;
        m[4] = Ajustes;
        m[5] = Estadisticas;
        m[6] = Materiales;
        m[7] = Fotos;
        // Each value is searched in the option list; the first value not found ends the method.
        for (int i = 0; i<m.length; i++){
            boolean noesta = true;
            for (int o=0; o<limite; o++){
                if (m[i]==opciones[o]) {
                    noesta = false;
                    break;
                }
            }
            if (noesta) return false;
        }
        M_Visitas = Visitas;
        M_Oportunidades = Oportunidades;
        M_SegObras = SegObras;
        M_Mediciones = Mediciones;
        // Empleados and Vehiculos are not parameters; every successful call sets both to
        // PERSONAL_AMB.
        M_Empleados = Usuario.PERSONAL_AMB;
        M_Vehiculos = Usuario.PERSONAL_AMB;
        M_Ajustes = Ajustes;
        M_Estadisticas = Estadisticas;
        M_Materiales = Materiales;
        M_Fotos = Fotos;
        return true;
    }
    /**
     * Every element is validated, but only indices 0 to 7 are stored, so the array needs at least
     * eight entries; extra entries must still be valid levels but are otherwise ignored.
     */
    public boolean setPermisos(int[] PermisosGlobalesGet) {
        //verifica que sean validos
        int[] opciones = new int[]{Usuario.SINACCESO, Usuario.PERSONAL_A, Usuario.PERSONAL_AM, Usuario.PERSONAL_AMB, Usuario.PERSONAL_AMB_GLOBAL_VER, Usuario.GLOBAL_ABM};
        int limite = opciones.length;
        for (int i = 0; i<PermisosGlobalesGet.length; i++){
            boolean noesta = true;
            for (int o=0; o<limite; o++){
                if (PermisosGlobalesGet[i]==opciones[o]) {
                    noesta = false;
                    break;
                }
            }
            if (noesta) return false;
        }
        for (int i = 0; i<PermisosGlobalesGet.length; i++){
            // Each accepted value is logged at verbose level with its index.
            Log.v("// BIA MOBILE //", "PERMISO "+i+ " -> "+PermisosGlobalesGet[i]);
        }
        //graba
        M_Visitas = PermisosGlobalesGet[0];
        M_Oportunidades = PermisosGlobalesGet[1];
        M_SegObras = PermisosGlobalesGet[2];
        M_Mediciones = PermisosGlobalesGet[3];
        M_Ajustes = PermisosGlobalesGet[4];
        M_Estadisticas = PermisosGlobalesGet[5];
        M_Materiales = PermisosGlobalesGet[6];
        M_Fotos = PermisosGlobalesGet[7];
        M_Empleados = Usuario.PERSONAL_AMB;
        M_Vehiculos = Usuario.PERSONAL_AMB;
        return true;
    }
    /*-----------------------------------------------------------------------------------------------------------------
     // METODOS PRIVADOS
     ------------------------------------------------------------------------------------------------------------------**/
    private boolean TieneAccesoMenu(int Visitas, int Oportunidades){
        // The shared menu entry is off only when both Visitas and Oportunidades are SINACCESO.
        if (Visitas == Usuario.SINACCESO && Oportunidades == Usuario.SINACCESO){
            return false;
        } else {
            return true;
        }
    }
    private boolean TieneAccesoMenu(int Permiso){
        if (Permiso == Usuario.SINACCESO){
            return false;
        } else {
            return true;
        }
    }
}
