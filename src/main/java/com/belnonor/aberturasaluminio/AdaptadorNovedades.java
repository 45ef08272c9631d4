/*
 * Shows a list of text lines in a ListView. Each row has the same check icon and one string from
 * the list. The adapter keeps the caller's list object, so that list must be kept in step with
 * notifications.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class AdaptadorNovedades extends BaseAdapter {

    ArrayList<String> Listado;
    Context Contexto;

    private static class ViewHolder {
        private ImageView iv_Novedades;
        private TextView tv_Novedades;

    }

    public AdaptadorNovedades(Context context, ArrayList<String> Listado) {
        Contexto=context;
        // The reference is stored, not a copy, so changes the caller makes to Listado reach this
        // adapter.
        this.Listado=Listado;
    }

    @Override
    public int getCount() {
        return Listado.size();
    }

    @Override
    public Object getItem(int position) {
        return Listado.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // A new row is inflated only when no recycled view is given; a recycled view reuses the
        // holder stored in its tag.
        if (convertView == null) {
            convertView = LayoutInflater.from(Contexto).inflate(R.layout.item_novedades, null);

            holder = new ViewHolder();
            holder.iv_Novedades = (ImageView) convertView.findViewById(R.id.iv_NovedadesImg);
            holder.tv_Novedades = (TextView) convertView.findViewById(R.id.tv_NovedadesTX);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The icon is the same for every row; only the text changes with position.
        holder.iv_Novedades.setImageResource(R.drawable.ic_check_black);
        holder.tv_Novedades.setText(Listado.get(position));

        LayoutInflater inflater = (LayoutInflater) Contexto.getSystemService( Contexto.LAYOUT_INFLATER_SERVICE );
        View rowView = inflater.inflate(R.layout.item_usuario,parent,false);

        rowView.setBackgroundColor(Color.parseColor("#335588"));

        return convertView;
    }
}
