/*
 * Shows a searchable product list sized to most of the screen, and opens a quantity dialog when a
 * product is tapped. The products are a copy of Productos.productosList, shown through
 * InventarioCentralAdapter, and the search box feeds that adapter's filter. Accepting the dialog
 * builds a new Productos sale line and appends it to itemsListaProductosVentas. It then stores the
 * whole list as JSON in the activity result under LIST_OF_OBJECTS. onCreate must call init, which
 * creates the adapter, before any text change or tap can reach it.
 */
package com.lormeno.pos31;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class PopUpProductosActivity extends AppCompatActivity
{
    Dialog dialog;
    ImageView img1;
    Button btnCancelar, btnAceptar;

    //Recycler
    InventarioCentralAdapter adapter;
    RecyclerView recyclerView;
    EditText txtBuscar=null;
    ArrayList<Productos> listaProductos;
    /**
     * Sale lines accepted while this activity is alive. The list starts empty in onCreate and
     * grows by one for each accepted dialog, so the result always carries every line accepted so
     * far.
     */
    public List<Productos> itemsListaProductosVentas;
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_pop_up_productos);
    getSupportActionBar().hide();
    getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
    itemsListaProductosVentas=new ArrayList<Productos>();


    DisplayMetrics medidasPantalla = new DisplayMetrics();

    int width;
    int height;
    Display display = getWindowManager().getDefaultDisplay();
    // API 13 and up read the size through getSize, and older versions use getWidth and getHeight.
    // Both give the default display's size in pixels.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB_MR1) {

        Point size = new Point();
        display.getSize(size);
        width = size.x;
        height = size.y;
    } else {
        width = display.getWidth();
        height = display.getHeight();
    }
    int x=medidasPantalla.widthPixels;
    int y=medidasPantalla.heightPixels;

    // The window takes 92% of the width and 89% of the height, truncated to int: a 1080x1920
    // display gives 993x1708.
    getWindow().setLayout((int) (width * .92), (int) (height * .89));

    // init has to come after setContentView, because it looks up the list and search views in that
    // layout.
    init();
}


    public void init() {
        recyclerView = findViewById(R.id.recyclerCentral);
        txtBuscar=findViewById(R.id.txtBuscar);

        txtBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit, including clearing the box, passes the trimmed text to the adapter's
                // filter, so leading or trailing spaces never change the match.
                adapter.getFilter().filter(s.toString().trim());
            }
        });
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));

        // This is a copy, so adding or removing entries here does not touch the shared static
        // list, though both hold the same Productos objects.
        listaProductos = new ArrayList<>(Productos.productosList);
        adapter = new InventarioCentralAdapter(listaProductos);


        adapter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tapped row's adapter position is used as an index into listaProductos to
                // pick the product for the dialog.
                initDialog(listaProductos.get(recyclerView.getChildAdapterPosition(v)));
            }
        });

        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * A new dialog is built for each tap. It is not cancelable, so the back key and outside
     * touches do not close it; only Cancelar, or Aceptar with valid input, dismisses it.
     */
    public void initDialog(Productos producto)
    {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.cantidad_dialog);


        EditText txtCantidad = dialog.findViewById(R.id.txtCantidad);
        EditText txtPrecioA =  dialog.findViewById(R.id.txtPrecio);
        EditText txtDescuento =  dialog.findViewById(R.id.txtDescuento);
        TextView txtTextoDescuento =  dialog.findViewById(R.id.textView2);
        // The price field starts as precio1 at two decimals, rounded half-even: 2.125 shows as
        // 2.12 and 2.135 as 2.14. The user may edit it, and the edited value becomes the line's
        // price.
        txtPrecioA.setText(producto.precio1.setScale(2,RoundingMode.HALF_EVEN).toString());
        img1 = dialog.findViewById(R.id.img1);


        // Categories 2 to 4 take an amount of money rather than a count. The quantity field
        // therefore asks for MONTO, and the discount inputs are hidden; an empty discount is
        // recorded as zero below.
        if(producto.getIdCategoria()==2 || producto.getIdCategoria()==3 ||producto.getIdCategoria()==4 )
        {

            txtCantidad.setHint("MONTO");
            img1.setImageResource(R.drawable.gasestation);
            txtDescuento.setVisibility(View.INVISIBLE);
            txtTextoDescuento.setVisibility(View.GONE);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().setBackgroundDrawable(getDrawable(R.drawable.background));
        }

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.setCancelable(false);

        btnAceptar = dialog.findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v) {
               try{
                   Productos productoNuevo=new Productos() ;
                   // Price and quantity are parsed first. An empty or non-numeric entry throws
                   // before anything is added, the catch below ends the click, and the dialog
                   // stays open.
                   BigDecimal precioSelec=new BigDecimal(txtPrecioA.getText().toString().trim());
                   double cantidad = Double.parseDouble(txtCantidad.getText().toString().trim());


                   if(txtDescuento.getText().toString().trim().isEmpty()){
                       productoNuevo.setDescuento(BigDecimal.ZERO);
                   }else{
                       BigDecimal descuento= new BigDecimal(txtDescuento.getText().toString().trim());
                       productoNuevo.setDescuento(descuento);
                   }

                   // new BigDecimal(double) keeps the double's exact binary value, so a quantity
                   // such as 2.5 converts exactly.
                   productoNuevo.setCantVenta(new BigDecimal(cantidad));
                   productoNuevo.setPrecioSeleccionado(precioSelec);
                   // precio1 and precioSeleccionado both get the price as entered, so an edited
                   // price replaces the catalogue price in later subtotals, which read precio1.
                   productoNuevo.setPrecio1(precioSelec);
                   productoNuevo.setNombre(producto.nombre);
                   productoNuevo.setIdCategoria(producto.getIdCategoria());


                   // Category 6 lines are marked exempt, and their name gets a leading asterisk:
                   // Leche becomes *Leche.
                   if (producto.getIdCategoria()==6){
                       productoNuevo.setExento(true);
                       productoNuevo.setNombre("*"+producto.nombre);
                   }



                   itemsListaProductosVentas.add(productoNuevo);
                   Gson gson = new Gson();
                   // Each accept serializes the whole list, not just the new line. setResult
                   // replaces any earlier result and the activity stays open, so the caller
                   // receives the latest list when this activity finishes.
                   String listSerializedToJson = gson.toJson(itemsListaProductosVentas);
                   Intent intent = new Intent();
                   intent.putExtra("LIST_OF_OBJECTS", listSerializedToJson);
                   setResult(RESULT_OK, intent);
                   dialog.dismiss();
               }catch (Exception ex)
               {

               }
            }
        });


        btnCancelar = dialog.findViewById(R.id.btnCancelar);
        // Cancelar only closes the dialog; the list and any result already set stay as they were.
        btnCancelar.setOnClickListener(v -> dialog.dismiss());
        dialog.show();

    }

}
