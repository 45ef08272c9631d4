/*
 * Shows the system's users as rows with a name and a photo. The list is handed in by the caller
 * and held as given. getView reuses each row's views through a holder stored in the view tag, then
 * sets the user's name and decodes the photo from the path stored on the user.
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

public class AdapterUsuario extends BaseAdapter {


    Context context;
    ArrayList<Usuario> UsuariosSistema;

    public AdapterUsuario(Context c, ArrayList<Usuario> lista)
    {
        context = c;
        // The caller's list itself is kept, not a copy, so changes to it appear once the adapter
        // is told that its data changed.
        UsuariosSistema = lista;
    }

    @Override
    public int getCount() {
        return UsuariosSistema.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        ViewHolder holder;
        // The row layout is inflated and its views looked up only when no recycled view is
        // supplied.
        if (converView == null)
        {
            LayoutInflater inflater = LayoutInflater.from(context);
            converView = inflater.inflate(R.layout.item_usuario, null);
            holder = new ViewHolder();
            holder.tvNombrePersona = (TextView) converView.findViewById(R.id.tv_NombrePersona);
            holder.imgFotoUsuario = (ImageView) converView.findViewById(R.id.img_Usuario);
            converView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)converView.getTag();
        }

        // Cargar el texto
        Usuario usuario = UsuariosSistema.get(position);
        holder.tvNombrePersona.setText(usuario.getNombre());
        // The photo is read from the stored path each time a row is bound; this adapter keeps no
        // bitmap cache.
        holder.imgFotoUsuario.setImageBitmap(RecursosBIA.ReadFileFromPath(usuario.getFoto()));
        //Cargar el color del control
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View temp = inflater.inflate(R.layout.item_usuario, parent,  false);
        temp.setBackgroundColor(Color.parseColor("#335588"));
        return converView;
    }


    private static class ViewHolder
    {
        private TextView tvNombrePersona;
        private ImageView imgFotoUsuario;
    }
}
