/*
 * Shows a dialog with four material actions. Each button passes its code constant to the listener
 * through opcionelegida and then dismisses the dialog. The Cancelar button calls opcioncancelada
 * instead. Every handler calls the listener without a null check, so setListener must run before
 * any button can be pressed.
 */
package com.belnonor.aberturasaluminio;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

public class AlertContextMenuMateriales extends AlertDialog {

    /**
     * Codes passed to opcionelegida, so one listener can tell the four buttons apart by switching
     * on these values.
     */
    public static final int EDITAR = 1;
    public static final int EDITARUM = 2;
    public static final int INVENTARIAR = 3;
    public static final int MOVINTERNO = 4;


    public interface MyDialogListener{
        public void opcionelegida(int opcion);
        public void opcioncancelada();

    }

    Button btEditar, btEditarUM, btInventariar, btMovInt;

    MyDialogListener listener;


    public AlertContextMenuMateriales(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LayoutInflater inflater= LayoutInflater.from (getContext());
        // The layout is inflated with no parent because setView hosts it. The button lookups below
        // depend on this view.
        View view=inflater.inflate (R.layout.alert_materiales_context_menu, null);
        setView(view);

        btEditar = (Button)view.findViewById(R.id.btMaterialesContextMenuEditar);
        btEditarUM = (Button)view.findViewById(R.id.btMaterialesContextMenuEditarUM);
        btInventariar = (Button)view.findViewById(R.id.btMaterialesContextMenuInventariar);
        btMovInt = (Button)view.findViewById(R.id.btMaterialesContextMenuMovInt);

        btEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.opcionelegida(EDITAR);
                dismiss();
            }
        });

        btEditarUM.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.opcionelegida(EDITARUM);
                dismiss();
            }
        });

        btInventariar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.opcionelegida(INVENTARIAR);
                dismiss();
            }
        });

        btMovInt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.opcionelegida(MOVINTERNO);
                dismiss();
            }
        });

        // Cancelar sits in the positive slot. It only notifies the listener; the dialog closes the
        // way AlertDialog buttons normally do.
        setButton(BUTTON_POSITIVE, "Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int witch) {
                listener.opcioncancelada();
            }
        });
        // Back presses and outside taps also close the dialog, but those paths never call
        // opcioncancelada.
        setCancelable(true);
        super.onCreate(savedInstanceState);
    }

    public MyDialogListener getListener() {
        return listener;
    }

    public void setListener(MyDialogListener listener) {
        this.listener = listener;
    }

    /**
     * Sets the dialog's title and message.
     */
    public void setContenido(String titulo, String mensaje){
        setTitle(titulo);
        setMessage(mensaje);
    }

}
