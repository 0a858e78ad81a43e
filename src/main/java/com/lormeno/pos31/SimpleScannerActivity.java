/*
 * Full-screen camera activity that decodes one barcode and returns its text as the activity
 * result. decodeSingle stops after the first read, and its callback sets RESULT_OK and finishes.
 * The camera runs only between onResume and onPause.
 */
package com.lormeno.pos31;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

/**
 * Lee un codigo de barras con la camara y lo devuelve a FacturacionActivity como RESULT_OK con el
 * extra "LIST_OF_OBJECTS".
 */
public class SimpleScannerActivity extends AppCompatActivity {

    DecoratedBarcodeView barcodeView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_scanner);
        barcodeView = findViewById(R.id.barcode_scanner);
        // Backing out before any read finishes the activity without this result being set.
        barcodeView.decodeSingle(result -> {
            Intent intent = new Intent();
            intent.putExtra("LIST_OF_OBJECTS", result.getText());
            setResult(RESULT_OK, intent);
            finish();
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        barcodeView.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        barcodeView.pause();
    }
}
