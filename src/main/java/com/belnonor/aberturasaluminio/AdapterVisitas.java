/*
 * Lists the visits recorded on one day, each row showing a photo thumbnail, the date and time, and
 * the address. The constructor queries DBVisita for the given day once and turns each DataVisita
 * into an ItemVisita holding display-ready strings. getView reuses rows through a tagged holder
 * and then picks between a decoded photo and a generic image depending on whether a photo path was
 * stored.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class AdapterVisitas extends BaseAdapter
{

    Context Contexto;
    ArrayList<ItemVisita> ListadoItems;
    ArrayList<DataVisita> ListadoVisitas;

    public AdapterVisitas(Context c, String fecha)
    {
        Contexto = c;
        ListadoItems = new ArrayList<ItemVisita>();
        Log.v("// BIA MOBILE //", "Fecha recibida:" + fecha);
        // fecha is passed unchanged to the day query, which takes a DD/MM/AAAA string.
        ListadoVisitas = new DBVisita(Contexto).ConsultarPorFechaDDMMAAAA(fecha);
        //Armar un item por cada visita de la fecha recibida
        for(int contador = 0; contador < ListadoVisitas.size(); contador++)
        {
            // Each item holds the two photo paths, the visit time formatted as a date with hours
            // and minutes, and the address joined to the locality with " - ", for example "X - Y".
            ListadoItems.add(new ItemVisita(
                    ListadoVisitas.get(contador).getFotoObra(),
                    ListadoVisitas.get(contador).getFotoCartel(),
                    RecursosBIA.ConvertirCalendarStringDDMMAAAAHHMM(ListadoVisitas.get(contador).getFecha()),
                    ListadoVisitas.get(contador).getDireccion() + " - " + ListadoVisitas.get(contador).getLocalidad()));
        }


    }


    @Override
    public int getCount() {
        return ListadoItems.size();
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
        private ImageView iv_Foto1;
        private TextView tv_FechaHora;
        private TextView tv_Direccion;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        ViewHolder holder;
        if (converView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(Contexto);
            converView = inflater.inflate(R.layout.item_visitas_diario, null);
            holder = new ViewHolder();
            holder.iv_Foto1 = (ImageView) converView.findViewById(R.id.iv_VisitaDiarioFoto1);
            holder.tv_FechaHora = (TextView) converView.findViewById(R.id.tv_VisitaDiarioTexto1);
            holder.tv_Direccion = (TextView) converView.findViewById(R.id.tv_VisitaDiarioTexto2);
            converView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)converView.getTag();
        }

        // Cargar el texto
        ItemVisita visita = ListadoItems.get(position);

        // An empty path means there is no photo, so the generic drawable is shown instead of
        // trying to decode a file.
        if (visita.Foto1.length() > 0)
        {
            Bitmap bitmap = RecursosBIA.ReadFileFromPath(visita.Foto1);
            if (bitmap != null) {
                // The bitmap is scaled to exactly 128 by 128 pixels with filtering, without
                // keeping the aspect ratio.
                holder.iv_Foto1.setImageBitmap(Bitmap.createScaledBitmap(bitmap, 128, 128, true));
            }else {
                Log.v("// BIA MOBILE //", "No es posible escalar la imagen");
            }
        } else {
            Drawable d;
            // From API 21 on, the theme-aware getDrawable overload is used; older versions only
            // have the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                d = Contexto.getResources().getDrawable(R.drawable.ic_img_generic, Contexto.getTheme());
            }else
            {
                d = Contexto.getResources().getDrawable(R.drawable.ic_img_generic);
            }
            // The generic drawable is given the same 128 by 128 bounds as the scaled photos.
            d.setBounds(0, 0, 128, 128);
            holder.iv_Foto1.setImageDrawable(d);
        }

        // The date and the address are each set only when their string is non-empty.
        if (visita.FechaHora.length() > 0)
        {
            holder.tv_FechaHora.setText(visita.FechaHora);
        }
        if (visita.Direccion.length() > 0)
        {
            holder.tv_Direccion.setText(visita.Direccion);
        }

        //Cargar el color del control
        LayoutInflater inflater = (LayoutInflater) Contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View temp = inflater.inflate(R.layout.item_visitas_diario, parent,  false);
        temp.setBackgroundColor(Color.parseColor("#335588"));

        return converView;
    }
}
