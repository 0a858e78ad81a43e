/*
 * Main menu that opens the product list, billing, or data screens, and shows the data button and
 * its label only when LoginActivity.usuario is admin, ignoring case.
 */
package com.lormeno.pos31;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;

import androidx.appcompat.app.AppCompatActivity;

public class MainActivity extends AppCompatActivity  implements View.OnClickListener {
    ImageButton btnFatura, btnProductos, btnDatos;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getSupportActionBar().hide();
        init();
    }

    /**
     * Empty override, so Back does nothing on this menu.
     */
    @Override
    public void onBackPressed() {
    }

    public void init() {
        btnFatura = findViewById(R.id.btnFactura);
        btnProductos = findViewById(R.id.btnProductos);
        btnDatos = findViewById(R.id.btnDatos);
        btnProductos.setOnClickListener(this);
        btnFatura.setOnClickListener(this);
        btnDatos.setOnClickListener(this);
        if (!LoginActivity.usuario.equalsIgnoreCase("admin")) {
            btnDatos.setVisibility(View.GONE);
            ((View) btnDatos.getParent()).setVisibility(View.GONE); // con su etiqueta
        }

    }

    @Override
    public void onClick(View v) {
        // The product list opens on top of this menu, while billing and data replace it, because
        // finish takes the menu off the back stack.
        switch (v.getId()) {
            case R.id.btnProductos:
                Intent intent = new Intent(this, ListadoProductosActivity.class);
                startActivity(intent);
                break;
            case R.id.btnFactura:
                Intent intent2 = new Intent(this, FacturacionActivity.class);
                startActivity(intent2);
                finish();
                break;
            case R.id.btnDatos:
                Intent intent3 = new Intent(this, DatosActivity.class);
                startActivity(intent3);
                finish();
                break;
        }
    }
}
