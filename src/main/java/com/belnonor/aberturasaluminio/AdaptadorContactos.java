/*
 * Backs a ListView with an in-memory list of DataContacto, which starts empty or is the list the
 * caller passes in. Each row shows the type, the name and the phone, with recycled row views
 * keeping their TextViews in a ViewHolder. CargarContacto adds a contact and ModificarContacto
 * replaces one, but neither calls notifyDataSetChanged. The caller therefore has to refresh the
 * list itself after a change.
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

/**
 * Adaptador de contactos para las visitas.
 */
class AdaptadorContactos extends BaseAdapter {

    Context Contexto;
    ArrayList<DataContacto> Contactos;
    private static class ViewHolder {
        private TextView tvTipo;
        private TextView tvApellidoNombre;
        private TextView tvTelefono;
    }

    public AdaptadorContactos(Context context) {
        Contexto=context;
        Contactos=new ArrayList<DataContacto>();
    }


    /**
     * Keeps the caller's list object itself, so later changes made by either side are seen by
     * both.
     */
    public AdaptadorContactos(Context context,ArrayList<DataContacto> ListadoPreCargado) {
        Contexto=context;
        Contactos=ListadoPreCargado;
    }

    /**
     * Always appends at the end; the same contact can be added more than once.
     */
    public void CargarContacto(String tipo,String apellidoNombre,String telefono,int IDContacto){
        Contactos.add(new DataContacto(tipo,apellidoNombre,telefono,IDContacto));
    }

    public void ModificarContacto(int position,DataContacto datosContacto){
        // position must lie between 0 and size minus 1, or ArrayList.set throws
        // IndexOutOfBoundsException.
        Contactos.set(position,datosContacto);
    }

    @Override
    public int getCount() {
        return Contactos.size();
    }

    @Override
    public DataContacto getItem(int position) {
        return Contactos.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so the id passed to click listeners is 0 for every row.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Log.v("// BIA MOBILE //", "Iniciando la vista del adapter");

        ViewHolder holder;

        // A new row is inflated only when the ListView has none to recycle. Otherwise the holder
        // stored in the tag gives the TextViews again without calling findViewById.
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
}
