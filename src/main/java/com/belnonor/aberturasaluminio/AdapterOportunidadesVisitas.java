/*
 * Shows two fixed tiles: the number of stored opportunities and the number of stored visits. Both
 * counts are read from their databases once, in the constructor, and kept as strings, so the tiles
 * keep showing the counts from when the adapter was built. getView fills each tile's title and
 * number from the item at that position, using a holder cached in the recycled view's tag.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

class AdapterOportunidadesVisitas extends BaseAdapter {

    Context context;
    ArrayList<ItemOportunidadesVisitas> ItemsCirculares;

    public AdapterOportunidadesVisitas(Context c)
    {
        context = c;
        ItemsCirculares = new ArrayList<ItemOportunidadesVisitas>();
        // The order of these adds sets the tile order: position 0 is opportunities and position 1
        // is visits.
        ItemsCirculares.add(new ItemOportunidadesVisitas("Oportunidades", cantidadOportunidades()));
        ItemsCirculares.add(new ItemOportunidadesVisitas("Visitas", cantidadVisitas()));
    }

    private String cantidadVisitas()
    {
        DBVisita Visitas = new DBVisita(context);

        // Appending an empty string turns the record count into the text the tile displays.
        return Visitas.CantidadRegistros() + "";
    }

    private String cantidadOportunidades()
    {
        DBOportunidades Oportunidades = new DBOportunidades(context);
        Log.v("// BIA MOBILE //", "mostrando las oportunidades");
        return Oportunidades.cantidadRegistros()+"";
    }

    @Override
    public int getCount() {
        // The two tiles added in the constructor are the only rows.
        return ItemsCirculares.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    private static class ViewHolder
    {
        private TextView tv_Titulo;
        private TextView tc_Contenido;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {
        ViewHolder holder;
        if (converView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            converView = inflater.inflate(R.layout.item_oport_visitas, null);
            holder = new ViewHolder();
            holder.tv_Titulo = (TextView) converView.findViewById(R.id.tv_OVtitulo);
            holder.tc_Contenido = (TextView) converView.findViewById(R.id.tv_OVcontenido);
            converView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)converView.getTag();
        }

        // Cargar el texto
        ItemOportunidadesVisitas item = ItemsCirculares.get(position);
        // The title goes to the small caption, and the count string goes to the content view.
        holder.tv_Titulo.setText(item.TextoTitulo);
        holder.tc_Contenido.setText(item.TextoCirculo);


        //Cargar el color del control
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View temp = inflater.inflate(R.layout.item_usuario, parent,  false);
        temp.setBackgroundColor(Color.parseColor("#335588"));
        return converView;
    }
}
