/*
 * Read-only ListView adapter for the contacts of one visit, loaded from
 * DBContactos.ConsultarPorIDVisita when it is built. The list is not queried again later, so
 * changed data shows only in a new adapter, which Activity_Detalle_Visita gets when it is
 * recreated. Rows show the type, name and phone, with recycled views holding their TextViews in a
 * ViewHolder.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Adaptador de contactos para las visitas.
 */
class AdaptadorContactosVisita extends BaseAdapter {

    Context Contexto;
    ArrayList<DataContacto> Contactos;
    private static class ViewHolder {
        private TextView tvTipo;
        private TextView tvApellidoNombre;
        private TextView tvTelefono;
    }

    public AdaptadorContactosVisita(Context context, int IdVisita) {
        Contexto=context;
        //consultar los datos en las contactos.
        DBContactos DB=new DBContactos(Contexto);
        // The database is read here, on the thread that builds the adapter.
        Contactos=DB.ConsultarPorIDVisita(IdVisita);

        for (int i = 0; i < Contactos.size(); i++) {

        }

    }

    @Override
    public int getCount() {
        return Contactos.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns only the phone text, not the DataContacto; Activity_Detalle_Visita appends it to
        // tel: to dial.
        return Contactos.get(position).getTelefono();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        // A new row is inflated only when no recycled view is given; a recycled view reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(Contexto).inflate(R.layout.item_nueva_visita_contactos, null);

            holder = new ViewHolder();
            holder.tvTipo = (TextView) convertView.findViewById(R.id.tv_NVContactoTipo);
            holder.tvApellidoNombre = (TextView) convertView.findViewById(R.id.tv_NVContactoApellidoNombre);
            holder.tvTelefono = (TextView) convertView.findViewById(R.id.tv_NVContactoTelefono);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.tvTipo.setText(Contactos.get(position).getTipo());
        holder.tvApellidoNombre.setText(Contactos.get(position).getApellidoNombre());
        holder.tvTelefono.setText(Contactos.get(position).getTelefono());

        LayoutInflater inflater = (LayoutInflater) Contexto.getSystemService( Contexto.LAYOUT_INFLATER_SERVICE );
        View rowView = inflater.inflate(R.layout.item_nueva_visita_contactos,parent,false);

        rowView.setBackgroundColor(Color.parseColor("#335588"));

        return convertView;
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }
}
