/*
 * Applies the same permission filtering as the list menu, but shows the options as grid cells
 * built from item_menu_grid with their own icon set. The constructor turns the user's flag array
 * into parallel lists of visible labels and original option indices. getItemId hands back that
 * index, so a tapped cell maps to its option whatever else is hidden. getView reuses cells through
 * a holder kept in the view tag, sets the label, and picks the icon by option index, dimming some
 * of them.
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
 * Clase encargada de presentar en una grilla las diferentes opciones del menú principal.
 * @see AdapterMenuPrincipal
 * */
public class AdapterMenuPrincipalGrid extends BaseAdapter {
    private Context Contexto;
    private ArrayList<String> MenuPrincipal;
    /**
     * Original option index for each visible cell, in the same order as MenuPrincipal.
     */
    private ArrayList<Integer> IdMenu;
    private Usuario UsuarioLogueado;

    public AdapterMenuPrincipalGrid(Context contexto, Usuario usuario)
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
        // Only enabled flags add a cell, and the label comes from the same index of OpcionesMenu,
        // so that array needs at least as many entries as there are flags. Example: flags {false,
        // true, true} yield cells for options 1 and 2.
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
        // Gives the index in the full option list, not the cell position. With option 0 hidden,
        // the first cell returns 1.
        return IdMenu.get(position);
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        ViewHolder holder;
        Log.v("// BIA MOBILE //", "Creando la vista del grid");
        // A new cell is inflated and its views looked up once; after that, the holder travels with
        // the recycled view through setTag and getTag.
        if (converView == null)
        {
            Log.v("// BIA MOBILE //", "Levantar elementos del grid");
            LayoutInflater inflater = LayoutInflater.from(Contexto);
            converView = inflater.inflate(R.layout.item_menu_grid, null);
            holder = new ViewHolder();
            holder.tvMenuTexto = (TextView) converView.findViewById(R.id.tv_MenuItemGrid);
            holder.ivMenuImagen = (ImageView) converView.findViewById(R.id.iv_MenuItemGrid);
            converView.setTag(holder);
        }else
        {
            holder = (ViewHolder)converView.getTag();
        }


        // Cargar el texto
        holder.tvMenuTexto.setText(MenuPrincipal.get(position));

        //Cargar la imagen iv_Imagen

        switch (IdMenu.get(position))
        {

            case 0:
                // Imagen Materiales
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_materiales2);
                break;
            case 1:
                // Imagen Vehiculos
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_vehiculos);
                break;
            case 2:
                // Imagen Salidas
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_salidas2);
                break;
            case 3:
                // Imagen Seguimiento de Obras
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_seguimiento2);
                // Options 3, 4, 7 and 8 are drawn at 35% opacity by setting alpha on the ImageView
                // itself; the other cases only set the image.
                holder.ivMenuImagen.setAlpha((float) .35);
                break;
            case 4:
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_mediciones2);
                holder.ivMenuImagen.setAlpha((float) .35);
                break;
            case 5:
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_rrhh);
                break;
            case 6:
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_estadisticas2);
                break;
            case 7:
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_fotos2);
                holder.ivMenuImagen.setAlpha((float) .35);
                break;
            case 8:
                holder.ivMenuImagen.setImageResource(R.drawable.menu_ic_ajustes2);
                holder.ivMenuImagen.setAlpha((float) .35);
                break;
        }


        //Cargar el color del control
        LayoutInflater inflater = (LayoutInflater) Contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.item_menu_grid, parent,  false);
        item.setBackgroundColor(Color.parseColor("#AAAAAA"));

        return converView;
    }

    /**
     * Cached label and icon views of one grid cell, stored in the cell's tag.
     */
    private static class ViewHolder
    {
        private TextView tvMenuTexto;
        private ImageView ivMenuImagen;
    }

}
