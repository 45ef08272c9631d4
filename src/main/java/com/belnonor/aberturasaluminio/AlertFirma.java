/*
 * Builds a signature dialog in which a DrawingView records finger strokes into an off-screen
 * bitmap. Guardar sends that bitmap in a local broadcast named BrFIRMA, resized and Base64-encoded
 * as PNG. In ingreso mode the dialog also has a quantity field with minus and plus buttons, which
 * keep it between 1 and cantidadMax. That quantity is validated and sent as CANTIDAD. The view and
 * the dialog share mBitmap, mPaint and guardable through the outer instance: drawing fills them
 * and Guardar reads them. mostrar creates and shows the dialog.
 */
package com.belnonor.aberturasaluminio;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.MaskFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;

public class AlertFirma {

    private Context contexto;
    private AlertDialog.Builder builder;
    private LinearLayout llFirma;
    private AlertDialog alertDialog;
    private View dialogView;
    private Activity activity;
    /**
     * Becomes true on the first move event of any stroke and is never reset. Guardar therefore
     * refuses only when nothing has been dragged.
     */
    private boolean guardable;
    ImageButton ibMenos;
    ImageButton ibMas;
    EditText etCantidad;
    Boolean esIngreso;

    /**
     * esIngreso picks the layout and enables the quantity controls. cantidadMax limits only the
     * plus button; Guardar does not check it again.
     */
    public AlertFirma(final Activity activity, final boolean esIngreso, final double cantidadMax){
        this.activity = activity;
        this.contexto = activity.getApplicationContext();
        builder = new AlertDialog.Builder(activity);
        this.esIngreso = esIngreso;
        LayoutInflater inflater = activity.getLayoutInflater();
        if(esIngreso) {
            dialogView = inflater.inflate(R.layout.alert_materiales_ingreso_con_dev, null);
            ibMenos = (ImageButton) dialogView.findViewById(R.id.btMaterialesIngresoCDMenos);
            ibMas = (ImageButton) dialogView.findViewById(R.id.btMaterialesIngresoCDMas);
            etCantidad = (EditText) dialogView.findViewById(R.id.etMaterialesIngresoCDCantidad);
            etCantidad.setText("1");


            ibMenos.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Reads the text as a number with dots for thousands and a comma for decimals,
                    // so "1.234,5" becomes "1234.5".
                    String stAux = etCantidad.getText().toString().replace(".", "");
                    stAux = stAux.replace(",", ".");
                    double cantidad;
                    int cantidadint;
                    if (etCantidad.getText().toString().length() > 0)
                        cantidad = Double.valueOf(stAux);
                    else cantidad = 0;
                    // A whole value steps down by one, and a fractional value is truncated
                    // instead: 3 gives 2, and 2,5 gives 2. A result below 1 is not written, so
                    // from 1 the field stays at 1 and a toast appears.
                    if (cantidad % 1 == 0) cantidadint = ((int) cantidad) - 1;
                    else cantidadint = (int) cantidad;
                    if (cantidadint > 0) etCantidad.setText(String.valueOf(cantidadint));
                    else{ Toast.makeText(activity, "No es posible disminuir el valor", Toast.LENGTH_SHORT).show();}
                }
            });
            ibMas.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String stAux = etCantidad.getText().toString().replace(".", "");
                    stAux = stAux.replace(",", ".");
                    double cantidad;
                    int cantidadint;
                    if (etCantidad.getText().toString().length() > 0)
                        cantidad = Double.valueOf(stAux);
                    else cantidad = 0;
                    // A whole value steps up by one unless that exceeds cantidadMax. With a max of
                    // 5, the value 5 stays 5 and a toast shows the limit. A fractional value such
                    // as 4,5 is truncated to 4.
                    if (cantidad % 1 == 0) {
                        cantidadint = ((int) cantidad) + 1;
                        if (cantidadint > cantidadMax){
                            cantidadint = (int) cantidad;
                            Toast.makeText(contexto, "No es posible ingresar más de " + (int)cantidadMax, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        cantidadint = (int) cantidad;
                    }
                    etCantidad.setText(String.valueOf(cantidadint));
                }
            });
        } else dialogView = inflater.inflate(R.layout.alert_materiales_egreso_firma, null);

        // Both layouts must contain llMaterialesEgresoFirma, because the drawing view is added to
        // it in either mode.
        llFirma = (LinearLayout) dialogView.findViewById(R.id.llMaterialesEgresoFirma);
        builder.setView(dialogView);
        builder.setPositiveButton("Guardar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if(esIngreso) {
                    try {
                        // Guardar needs a plain positive integer. Text like "2,5" or "1.000"
                        // throws NumberFormatException and is refused, the same as 0.
                        if (Integer.valueOf(etCantidad.getText().toString().trim()) <= 0) {
                            Toast.makeText(contexto, "Cantidad incorrecta.", Toast.LENGTH_LONG).show();
                            return;
                        }
                    } catch (NumberFormatException e) {
                        Toast.makeText(contexto, "Cantidad incorrecta.", Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                if (!isGuardable()){
                    Toast.makeText(contexto, "La firma no es válida.", Toast.LENGTH_LONG).show();
                    return;
                }
                // Before encoding, the drawn bitmap goes through RecursosBIA.getResizedBitmap with
                // 200, 200, and the result replaces mBitmap.
                mBitmap = RecursosBIA.getResizedBitmap(mBitmap, 200, 200);
                Intent intent = new Intent("BrFIRMA");
                intent.putExtra("FIRMA", base64(mBitmap));
                if (esIngreso){
                    // Sent as a Double parsed from the same text that passed the integer check
                    // above.
                    intent.putExtra("CANTIDAD",  Double.valueOf(etCantidad.getText().toString().trim()));
                }
                // Delivered only within this app's process. A receiver for BrFIRMA gets FIRMA and,
                // in ingreso mode, CANTIDAD.
                LocalBroadcastManager.getInstance(contexto).sendBroadcast(intent);
            }
        });
        builder.setNeutralButton("Cancelar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });

        // The view gets the application context. Its bitmap exists only after layout gives the
        // view a size, in onSizeChanged.
        mv = new DrawingView(contexto);
        llFirma.addView(mv);

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        // Opaque blue, 12 px wide, with round joins and caps. onDraw and touch_up use this paint
        // from the outer instance.
        mPaint.setColor(0xFF0000FF);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(12);

    }


    /**
     * Compresses the whole bitmap to PNG bytes, then encodes them as Base64 text with the DEFAULT
     * flags.
     */
    private String base64 (Bitmap image){
        ByteArrayOutputStream byteArrayBitmapStream = new ByteArrayOutputStream();
        image.compress(Bitmap.CompressFormat.PNG, 100, byteArrayBitmapStream);
        byte[] bitmapdata = byteArrayBitmapStream.toByteArray();
        return Base64.encodeToString(bitmapdata, Base64.DEFAULT);
    }

    /**
     * Each call creates a new AlertDialog from the builder, and alertDialog keeps only the latest
     * one.
     */
    public void mostrar(){
        alertDialog = builder.create();
        alertDialog.show();
    }

    private Bitmap mBitmap;
    private DrawingView mv;

    private Paint mPaint;
    private MaskFilter mEmboss;
    private MaskFilter mBlur;

    public boolean isGuardable() {
        return guardable;
    }

    /**
     * Finished strokes live in mBitmap, drawn through mCanvas, while the stroke in progress lives
     * in mPath. onDraw paints the bitmap first, then the live path, then a ring under the finger.
     */
    public class DrawingView extends View {

        public int width;
        public int height;
        Context context;
        private Path mPath;
        private Paint mBitmapPaint;
        private Canvas mCanvas;
        private Paint circlePaint;
        private Path circlePath;

        public DrawingView(Context c) {
            super(c);
            context=c;
            mPath = new Path();
            mBitmapPaint = new Paint(Paint.DITHER_FLAG);
            circlePaint = new Paint();
            circlePath = new Path();
            circlePaint.setAntiAlias(true);
            circlePaint.setColor(Color.BLUE);
            circlePaint.setStyle(Paint.Style.STROKE);
            circlePaint.setStrokeJoin(Paint.Join.MITER);
            circlePaint.setStrokeWidth(4f);
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Each size change replaces mBitmap with a blank bitmap of the new size, so strokes
            // drawn before the change are lost.
            mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mBitmap);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            canvas.drawBitmap(mBitmap, 0, 0, mBitmapPaint);
            canvas.drawPath(mPath, mPaint);
            canvas.drawPath(circlePath, circlePaint);
        }

        private float mX, mY;
        /**
         * A move shorter than 4 px on both axes is ignored, which keeps finger jitter out of the
         * path.
         */
        private static final float TOUCH_TOLERANCE = 4;

        private void touch_start(float x, float y) {
            mPath.reset();
            mPath.moveTo(x, y);
            mX = x;
            mY = y;
        }

        private void touch_move(float x, float y) {
            guardable = true;
            float dx = Math.abs(x - mX);
            float dy = Math.abs(y - mY);
            if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
                // Curves to the midpoint between the last point and this one, using the last point
                // as the control point, which smooths the line. The radius-30 ring is then moved
                // to follow the finger.
                mPath.quadTo(mX, mY, (x + mX)/2, (y + mY)/2);
                mX = x;
                mY = y;
                circlePath.reset();
                circlePath.addCircle(mX, mY, 30, Path.Direction.CW);
            }
        }

        private void touch_up() {
            // Ends the stroke at the last accepted point and draws it into mBitmap. It then clears
            // the live path and the ring, so only the bitmap holds finished strokes.
            mPath.lineTo(mX, mY);
            circlePath.reset();
            mCanvas.drawPath(mPath, mPaint);
            mPath.reset();
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            float x = event.getX();
            float y = event.getY();

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touch_start(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touch_move(x, y);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                    touch_up();
                    invalidate();
                    break;
            }
            // Returning true for every action keeps move and up events coming to this view.
            return true;
        }
    }
}
