/*
 * Lists every stored opportunity, with each row showing a shortened description, its date and its
 * rating. The constructor loads the full list once from DBOportunidades, ordered by the FECHA
 * column, so later database changes appear only in a new adapter. getView recycles rows through a
 * holder kept in the view tag and reads the opportunity at the given position.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RatingBar;
import android.widget.TextView;

import java.util.ArrayList;

class AdapterOportunidadesLV extends BaseAdapter {

    Context Contexto;
    ArrayList <DataOportunidad> listadoOportunidades;

    public AdapterOportunidadesLV(Context context)
    {
        Contexto = context;
        DBOportunidades db = new DBOportunidades(Contexto);
        // The DataOportunidad objects loaded here are what getItem returns for each position.
        listadoOportunidades = db.consultarTodosOrdenados(ColumnasOportunidades.FECHA, false);
    }
    @Override
    public int getCount() {
        return listadoOportunidades.size();
    }

    @Override
    public Object getItem(int position) {
        return listadoOportunidades.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        ViewHolder holder;
        if (converView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(Contexto);
            converView = inflater.inflate(R.layout.item_oportunidad, null);
            holder = new ViewHolder();
            holder.tv_TextoPrincipal = (TextView) converView.findViewById(R.id.tv_ItemOportunidadPrincipal);
            holder.tv_TextoSecundario = (TextView) converView.findViewById(R.id.tv_ItemOportunidadSecundario);
            holder.rb_Valoracion = (RatingBar) converView.findViewById(R.id.rbValoracion);
            converView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)converView.getTag();
        }

        // Cargar el texto
        DataOportunidad oportunidadActual = listadoOportunidades.get(position);
        // The description is cut to at most 15 characters, and "..." is always appended. Example:
        // "Ventana corrediza grande" shows as "Ventana corredi...", while "Puerta PVC" shows
        // whole, followed by "...".
        int largo = 15;
        if (oportunidadActual.getDescripcion().length() < 15) largo = oportunidadActual.getDescripcion().length();
        holder.tv_TextoPrincipal.setText(oportunidadActual.getDescripcion().substring(0, largo) + "...");
        holder.tv_TextoSecundario.setText(oportunidadActual.getFechaSola());
        // The stored rating goes straight to the RatingBar, which draws it on its own star scale.
        holder.rb_Valoracion.setRating(oportunidadActual.getValoracion());


        //Cargar el color del control
        LayoutInflater inflater = (LayoutInflater) Contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.item_usuario, parent,  false);
        item.setBackgroundColor(Color.parseColor("#335588"));
        return converView;
    }


    private static class ViewHolder
    {
        private TextView tv_TextoPrincipal;
        private TextView tv_TextoSecundario;
        private RatingBar rb_Valoracion;
    }

}
