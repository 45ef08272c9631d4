/*
 * Collects materials for a ListView and merges entries that share an article id. When the article
 * is already listed, agregarMaterial appends the new entry's paniol, quantity, unit description
 * and unit id lists onto the entry already there instead of adding a row. Each row shows the
 * image, the internal code, the description and a quantity line built from the parallel quantity
 * and unit lists. agregarMaterial and borrarMaterial notify the ListView after each change, and
 * guardarListado hands out the same list the adapter draws.
 */
package com.belnonor.aberturasaluminio;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/* El layout de cada item tiene Imagen, Codigo, Descripcion
*  y la lista de combinaciones Cantidad - Unidad.
*  En realidad estoy haciendo una controladora del listview.. toda la lógica que necesita está acá.
* */


class AdapterMateriales2 extends BaseAdapter {

    Context context;
    /**
     * One entry per distinct article id, as long as additions go through agregarMaterial.
     */
    ArrayList<DataMaterial> listadoItems;

    private static class ViewHolder {
        private TextView tvItemCodigo;
        private ImageView imgDataMaterial;
        private TextView tvItemDescripcion;
        private TextView tvItemCantidad;
    }

    public AdapterMateriales2(Context context) {
        this.context=context;
        listadoItems=new ArrayList<DataMaterial>();
    }

    /**
     * Example: the list holds article 7 with one quantity, and a new material for article 7 with
     * two quantities arrives; the entry for 7 then has three quantities and the row count stays
     * the same. The incoming material's paniol, unit description and unit id lists must be at
     * least as long as its quantity list, since they are read by the same index j.
     */
    public void agregarMaterial(DataMaterial material){

        //Primero verificar si el artiuclo está en la lista...
        boolean ArticuloYaCargado=false;

        for (int i = 0; i < listadoItems.size(); i++) {
            if(listadoItems.get(i).getIdArticulo()==material.getIdArticulo()){
                ArticuloYaCargado=true;
                //Recorro la lista de cantidades, umid, panioles de "material" para agregar al original
                for (int j = 0; j < material.getCantidades().size(); j++) {
                    listadoItems.get(i).getListadopanioles().add(material.getListadopanioles().get(j));
                    listadoItems.get(i).getCantidades().add(material.getCantidades().get(j));
                    listadoItems.get(i).getUmdesc().add(material.getUmdesc().get(j));
                    listadoItems.get(i).getUmid().add(material.getUmid().get(j));
                }
            }
        }

        // A new row is added only when no entry with that article id was found above.
        if (!ArticuloYaCargado){
            //Acá es cuando el artículo es completamente nuevo
            listadoItems.add(material);
        }
        //Entonces...
        notifyDataSetChanged();
    }

    public void borrarMaterial(int position){
        // position must be a valid index, or ArrayList.remove throws IndexOutOfBoundsException.
        listadoItems.remove(position);
        notifyDataSetChanged();
    }

    public ArrayList<DataMaterial> guardarListado(){
        // Returns the adapter's own list, not a copy, so changes made by the caller change what
        // the ListView shows.
        return listadoItems;
    }

    @Override
    public int getCount() {
        return listadoItems.size();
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
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_material_egreso, null);

            holder = new ViewHolder();
            holder.tvItemCodigo = (TextView) convertView.findViewById(R.id.tv_Item_Material_Codigo_Egreso);
            holder.tvItemDescripcion = (TextView) convertView.findViewById(R.id.tv_Item_Material_Descripcion_Egreso);
            holder.tvItemCantidad = (TextView) convertView.findViewById(R.id.tv_Item_Material_Cantidad_Egreso);
            holder.imgDataMaterial= (ImageView) convertView.findViewById(R.id.iv_Item_Imagen_Material_Egreso);

            convertView.setTag(holder);
        }else {
            holder = (ViewHolder) convertView.getTag();
        }

        //Primero obtengo el objeto material con el que voy a trabajar.
        if (listadoItems.size()==0){
            return null;
        }else{

            DataMaterial material=listadoItems.get(position);

            //Primero imprime todo, para efecto debug
            Log.v("// BIA MOBILE //", "/------------- MATERIAL DEL ADAPTADOR ----------------/");
            Log.v("// BIA MOBILE //", "IDARTICULO: " + material.getIdArticulo());
            Log.v("// BIA MOBILE //", "DESCRIPCION: " + material.getDescripcion());
            Log.v("// BIA MOBILE //", "El material agregado contiene " + material.getCantidades().size() + " cantidades");
            for (int j = 0; j < material.getCantidades().size(); j++) {
                Log.v("// BIA MOBILE //", "CANTIDAD "+j+" -> "+String.valueOf(material.getCantidades().get(j)));
            }
            Log.v("// BIA MOBILE //", "El material agregado contiene " + material.getUmdesc().size() + "unidades");
            for (int j = 0; j < material.getUmdesc().size(); j++) {
                Log.v("// BIA MOBILE //", "UM DESC: "+j+" -> "+material.getUmdesc().get(j));
            }

            //Obtengo la imagen
            //Si la imagen llego nula, la levanto desde acá. SINO no..
            if (material.getImagen()==null){
                Log.v("// BIA MOBILE //", "La imagen es nula, levantando");
                listadoItems.get(position).setImangenDesdeRuta();
            }
            Log.v("// BIA MOBILE //", "La imagen deberia estar cargada");
            holder.imgDataMaterial.setImageDrawable(material.getImagen());

            holder.tvItemCodigo.setText(material.getCodigoInterno());

            holder.tvItemDescripcion.setText(material.getDescripcion());

            String CadenaCantidad="Cantidad: ";

            // Each index adds the quantity as String.valueOf text, a dash, the unit description
            // and a space, so quantity 2 with unit m adds "2-m ". The unit description list must
            // be at least as long as the quantity list.
            for (int i = 0; i < material.getCantidades().size(); i++) {
                CadenaCantidad+=String.valueOf(material.getCantidades().get(i))+"-"+material.getUmdesc().get(i)+" ";
            }

            Log.v("// BIA MOBILE //", "La cadena de cantidad es:"+CadenaCantidad);
            //y la cantidad es el String CadenaCantidad
            holder.tvItemCantidad.setText(CadenaCantidad);
        }

        return convertView;
    }
}
