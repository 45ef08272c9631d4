/*
 * Groups all stored visits by calendar day and gives one row per day. Each row shows the day and a
 * compact list of the localities visited, where a run of consecutive visits to the same locality
 * collapses into one name with a count. The constructor walks the visits, loaded once and ordered
 * by date, in a single pass with one shared cursor. Consecutive records that format to the same
 * DD/MM/AAAA string form one day. Fechas records each row's day in row order, so a row position
 * can be mapped back to its date.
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

class AdapterVisitasLV extends BaseAdapter {

    Context Contexto;
    ArrayList <DataVisita> ListadoVisitas;
    ArrayList <ItemVisitasLV> ListadoItemsVistias;
    /**
     * Holds one day string per row, at the same index as ListadoItemsVistias. It stays null when
     * there are no visits.
     */
    public ArrayList<String> Fechas;

    public AdapterVisitasLV(Context c)
    {
        Contexto = c;
        DBVisita db = new DBVisita(Contexto);
        ListadoVisitas = db.ConsultarTodosOrdenados(ColumnasVisitas.Fecha, false);
        ListadoItemsVistias = new ArrayList<ItemVisitasLV>();
        // With no visits, the list stays empty and Fechas stays null. This early return also keeps
        // the do-while below from reading index 0 of an empty list.
        if (ListadoVisitas.size() == 0) return;
        Fechas = new ArrayList<String>();
        int recorredor = 0; // Usar una variable para recorrer la lista
        // Each pass builds one day row. The inner loop always consumes at least one record,
        // because the first record's date is the one that set TextoPrincipal, so recorredor
        // advances and the outer loop ends.
        do
        {
            //procesar todas las fechas diferentes para armar el listado de items para la lista de visitas
            ItemVisitasLV apilaDatos = new ItemVisitasLV();
            String TextoPrincipal = RecursosBIA.ConvertirCalendarStringDDMMAAAA(ListadoVisitas.get(recorredor).getFecha());
            apilaDatos.TextoPrincipal = TextoPrincipal;
            Fechas.add(apilaDatos.TextoPrincipal);
            String TextoSecundario = "";
            String listadoLocalidades = "";
            // Because equals(null) is false, the first visit of each day always starts a new run.
            String TextoAnterior = null; // ninguna localidad todavía en el día
            int contador = 1;
            // Procesar todos los registros con la misma fecha
            while (recorredor < ListadoVisitas.size()
                    &&
                    TextoPrincipal.equals(RecursosBIA.ConvertirCalendarStringDDMMAAAA(ListadoVisitas.get(recorredor).getFecha())))
            {
                // procesar el texto de las localidades
                // procesar todos las localidades y la cantidad de visitas consecutivas en cada una.
                if (ListadoVisitas.get(recorredor).getLocalidad().equals(TextoAnterior))
                {
                    // The same locality as the previous visit only extends the current run.
                    contador++;
                }else
                {
                    TextoAnterior = ListadoVisitas.get(recorredor).getLocalidad();
                    if (contador > 1)
                    {
                        // When the run that just ended was longer than one, its trailing " - " is
                        // cut off and the count is attached. Example: "Rosario - " after two
                        // visits becomes "Rosario(2) - ".
                        listadoLocalidades = listadoLocalidades.substring(0,listadoLocalidades.length()-3) + "(" + contador + ") - ";
                        listadoLocalidades += TextoAnterior + " - ";
                    }else
                    {
                        listadoLocalidades += TextoAnterior + " - ";
                    }

                    contador = 1;
                }
                recorredor++;
            }
            // The last run of the day is closed here, because no following locality triggers the
            // branch above.
            if (contador > 1)
            {
                listadoLocalidades = listadoLocalidades.substring(0,listadoLocalidades.length()-3) + "(" + contador + ") - ";
            }
            // The trailing separator is cut, and the localities are split and then rejoined in
            // reverse order. Example: the visit order Rosario, Rosario, Funes, Rosario builds
            // "Rosario(2) - Funes - Rosario" and displays as "Rosario - Funes - Rosario(2)".
            String[] ListaLocalidades = listadoLocalidades.substring(0,listadoLocalidades.length()-3).split(" - ");
            for (int Contador2 = ListaLocalidades.length-1; Contador2 >= 0; Contador2--)
                //Invertir el orden de las localidades.
                TextoSecundario += ListaLocalidades[Contador2] + " - ";
            // Removes the " - " left after the last reversed entry.
            TextoSecundario = TextoSecundario.substring(0, TextoSecundario.length()-3);
            apilaDatos.TextoSecundario = TextoSecundario;

            ListadoItemsVistias.add(apilaDatos);

        }while (recorredor < ListadoVisitas.size());
    }

    @Override
    public int getCount() {
        return ListadoItemsVistias.size();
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
        private TextView tv_TextoPrincipal;
        private TextView tv_TextoSecundario;
    }

    @Override
    public View getView(int position, View converView, ViewGroup parent) {

        ViewHolder holder;
        if (converView == null)
        {
            // A fresh row is inflated from item_visita, and its two text views are cached in the
            // holder.
            LayoutInflater inflater = LayoutInflater.from(Contexto);
            converView = inflater.inflate(R.layout.item_visita, null);
            holder = new ViewHolder();
            holder.tv_TextoPrincipal = (TextView) converView.findViewById(R.id.tv_ItemOportunidadPrincipal);
            holder.tv_TextoSecundario = (TextView) converView.findViewById(R.id.tv_ItemOportunidadSecundario);
            converView.setTag(holder);

        }
        else
        {
            holder = (ViewHolder)converView.getTag();
        }

        // Cargar el texto
        ItemVisitasLV itemActual = ListadoItemsVistias.get(position);
        // The day string is the main text, and the run-length locality list is the secondary text.
        holder.tv_TextoPrincipal.setText(itemActual.TextoPrincipal);
        holder.tv_TextoSecundario.setText(itemActual.TextoSecundario);

        //Cargar el color del control
        LayoutInflater inflater = (LayoutInflater) Contexto.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View item = inflater.inflate(R.layout.item_usuario, parent,  false);
        item.setBackgroundColor(Color.parseColor("#335588"));
        return converView;
    }
}
