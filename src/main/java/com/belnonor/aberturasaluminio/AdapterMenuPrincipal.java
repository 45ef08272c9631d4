/*
 * Builds the list rows of the main menu from the options the logged-in user may use. The
 * constructor reads the user's permission flags and the OpcionesMenu string array, and keeps two
 * parallel lists: the visible labels, and each label's index in the full option list. getCount,
 * getItem and getItemId read those lists by row position. getView inflates item_menu only when no
 * recycled row is given, caches its child views in a ViewHolder kept in the view's tag, and then
 * fills in the label and an icon chosen by the option index.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adaptador que presenta en forma de lista las opciones del menú principal
 * habilitadas para el usuario.
 * @see AdapterMenuPrincipalGrid
 * */
public class AdapterMenuPrincipal extends BaseAdapter {
    private Context Contexto;
    /**
     * Kept parallel to IdMenu, so row i shows MenuPrincipal[i] and stands for option IdMenu[i].
     */
    private ArrayList<String> MenuPrincipal;
    /**
     * Original option index for each visible row. It is the only link from a filtered row back to
     * the menu option it represents.
     */
    private ArrayList<Integer> IdMenu;
    private Usuario UsuarioLogueado;

    public AdapterMenuPrincipal(Context contexto, Usuario usuario)
    {
        Contexto = contexto;
        UsuarioLogueado = usuario;
        String[] itemsPrincipales = Contexto.getResources().getStringArray(R.array.OpcionesMenu);
        MenuPrincipal = new ArrayList<String>();
        IdMenu = new ArrayList<Integer>();
        boolean[] OpcionesMenu = UsuarioLogueado.ConsultarMenuPrincipal();

        //Chequear que permisos estan habilitados para mostrar al usuario.
        Log.v("// BIA MOBILE //", "Recibido "+OpcionesMenu.length+" permisos");
        Log.v("// BIA MOBILE //", "Listado: ");
        // Flag i enables option i, so the string array must have at least as many entries as the
        // flag array, or the lookup below throws. Example: flags {true, false, true} give two
        // rows, with the labels at indexes 0 and 2 and ids 0 and 2.
        for (int contador = 0; contador < OpcionesMenu.length; contador++) {
            Log.v("// BIA MOBILE //", "Nro "+contador+" - "+OpcionesMenu[contador]);
            if (OpcionesMenu[contador])
            {
                IdMenu.add(contador);
                MenuPrincipal.add(itemsPrincipales[contador]);
            }
        }


    }

    @Override
    public int getCount() {
        return MenuPrincipal.size();
    }

    @Override
    public Object getItem(int position) {
        return MenuPrincipal.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns the option index, not the row position. With option 1 hidden, the second row
        // reports id 2, so click handling can tell options apart whatever else is filtered out.
        return IdMenu.get(position);
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        ViewHolder holder;
        // The layout is inflated and the child views looked up only for a fresh row. A recycled
        // row brings its holder in its tag, which saves the findViewById calls on every scroll.
        if (converView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(Contexto);
            converView = inflater.inflate(R.layout.item_menu, null);
            holder = new ViewHolder();
            holder.tvMenuTexto = (TextView) converView.findViewById(R.id.tv_MenuItem);
            holder.ivMenuImagen = (ImageView) converView.findViewById(R.id.iv_MenuItem);
            converView.setTag(holder);
        }else
        {
            holder = (ViewHolder)converView.getTag();
        }


        // Cargar el texto
        holder.tvMenuTexto.setText(MenuPrincipal.get(position));

        // Cargar la imagen iv_Imagen
        switch (IdMenu.get(position))
        {

            // Cases use the index in the full option list (Usuario.ConsultarMenuPrincipal), not the
            // row position, as in the grid.
            case 0:
                // Imagen Materiales
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_materiales);
                break;
            // Icon selection depends only on the option index. An index above 8 matches no case
            // and sets no image.
            case 1:
                // Imagen Vehiculos
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_vehiculos);
                break;
            case 2:
                // Imagen Salidas
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_salidas);
                break;
            case 3:
                // Imagen Seguimiento de Obras
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_seguimiento);
                break;
            case 4:
                // Imagen Mediciones
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_mediciones);
                break;
            case 5:
                // Imagen Recursos Humanos
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_rrhh);
                break;
            case 6:
                // Imagen Estadisticas
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_estadisticas2);
                break;
            case 7:
                // Imagen Fotos
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_fotos);
                break;
            case 8:
                // Imagen Ajustes
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_ajustes);
                break;
        }

        //Cargar el color del control
        LayoutInflater inflater = (LayoutInflater) Contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.item_menu, parent,  false);
        item.setBackgroundColor(Color.parseColor("#335588"));

        return converView;
    }

    /**
     * Holds the child views of one row. It is stored as the row view's tag so the views survive
     * recycling.
     */
    private static class ViewHolder
    {
        private TextView tvMenuTexto;
        private ImageView ivMenuImagen;
    }

}
