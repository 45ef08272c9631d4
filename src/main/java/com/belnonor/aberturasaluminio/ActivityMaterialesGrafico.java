/*
 * Shows a movement chart for one material, loaded as a web page for the material's article id,
 * together with its stock thresholds. The material comes from the launching intent through
 * DataMaterial's Intent constructor. JavaScript is turned on for the page, and load errors are
 * shown as a short toast.
 */
package com.belnonor.aberturasaluminio;

import android.annotation.TargetApi;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

public class ActivityMaterialesGrafico extends AppCompatActivity {

    WebView wvGrafico;
    TextView tvDatos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_materiales_grafico);
        DataMaterial material=new DataMaterial(getIntent());
        wvGrafico=findViewById(R.id.wvMAterialesGrafico);
        tvDatos=findViewById(R.id.tvMaterialesGraficoDatos);
        wvGrafico.getSettings().setJavaScriptEnabled(true);
        // Both error callbacks end in the older one, so one toast covers every SDK level.
        wvGrafico.setWebViewClient(new WebViewClient(){
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Toast.makeText(ActivityMaterialesGrafico.this, description, Toast.LENGTH_SHORT).show();
            }

            @TargetApi(android.os.Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest req, WebResourceError rerr) {
                // Redirect to deprecated method, so you can use it in all SDK versions
                onReceivedError(view, rerr.getErrorCode(), rerr.getDescription().toString(), req.getUrl().toString());
            }
        });
        wvGrafico.loadUrl("http://server.example:8006/cargaweb/articulo_movimiento_gr.php?idarticulo="+material.getIdArticulo());
        // Each threshold is cast to int before display, so any fractional part is dropped; for
        // example, 12.7 shows as 12.
        tvDatos.setText("Stock mínimo: "+(int)material.getStockmin()+"\nPunto de pedido: "+(int)material.getStockpp()+"\nStock deseado: "+(int)material.getStockdeseado());
    }
}
