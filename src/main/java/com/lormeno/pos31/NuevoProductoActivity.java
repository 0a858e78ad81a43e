/*
 * Form for creating or editing a product row in tbl_productos. If the starting intent carries a
 * product as JSON under "LIST_OF_OBJECTS", the form is filled with it and saving updates that row
 * by id. Otherwise saving inserts a new row and closes the screen. The category spinner is backed
 * by the static Categorias.categoriasList, which must already be loaded.
 */
package com.lormeno.pos31;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.lormeno.pos31.entidades.Categorias;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.math.BigDecimal;
import java.math.RoundingMode;

public class NuevoProductoActivity extends AppCompatActivity {

    EditText txtCodigo;
    EditText txtPrecio1;
    EditText txtNombre;
    Spinner spinnerCat;
    Button btnGuardar;
    Productos productoEditar;
    ArrayAdapter<Categorias> arrayAdapterCategorias;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_nuevo_producto);
        init();

        // Started without extras, getExtras returns null and the call below throws; the catch
        // leaves productoEditar null, so the form works in insert mode.
        try {
            //Para obtener los datos recibidos de la otra activity

            Intent data = getIntent();
            Bundle extras = data.getExtras();
           String productoJson = extras.getString("LIST_OF_OBJECTS");//se recibe el producto en JSON

            //luego se convierte el JSON al producto
            Type tipoProducto = new TypeToken<Productos>() {
            }.getType();
            // With the key absent, getString gives null and Gson returns null for null input,
            // which also means insert mode.
            this.productoEditar= new Gson().fromJson(productoJson, tipoProducto);
            iniciarProducto();
        }catch (Exception exp){
            Log.d("Entra al al catch123", String.valueOf(exp.toString()));
        }

    }

    public void init(){
        spinnerCat=findViewById(R.id.spinnerCat);

        arrayAdapterCategorias = new ArrayAdapter<Categorias>(this,R.layout.support_simple_spinner_dropdown_item, Categorias.categoriasList);
        spinnerCat.setAdapter(arrayAdapterCategorias);

        btnGuardar=findViewById(R.id.btnGuardar);
        btnGuardar.setOnClickListener((v)->{
                registrarProductos();
        });

        txtCodigo=findViewById(R.id.txtCodigo);
        txtPrecio1=findViewById(R.id.txtPrecio1);
        txtNombre=findViewById(R.id.txtNombre);

    }

    public void iniciarProducto(){
        if(this.productoEditar!=null){
            txtCodigo.setText(productoEditar.getCodigo());
            // Shown with two decimals, rounded half-even: 12.345 becomes 12.34 and 12.355 becomes
            // 12.36.
            txtPrecio1.setText(productoEditar.getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString());
            txtNombre.setText(productoEditar.getNombre().trim());
            // The loop does not stop at the first match, so the last matching category is
            // selected; with no match, the spinner keeps its default item.
            for(int i=0;i<arrayAdapterCategorias.getCount();i++){
                if( arrayAdapterCategorias.getItem(i).id ==productoEditar.getIdCategoria() ) {
                    spinnerCat.setSelection(i);
                }
            }
        }
    }

    /**
     * Runs the checks in order and shows a toast only for the first one that fails; returns true
     * only when code and name are non-empty and the price parses.
     */
    public boolean validarCampos(){

        boolean resultado=true;
        String codigo=txtCodigo.getText().toString().trim();
        String nombre=txtNombre.getText().toString().trim();
        String precio=txtPrecio1.getText().toString().trim();

        BigDecimal precioB=BigDecimal.ZERO;
        if(codigo.isEmpty()){
            Toast.makeText(getApplicationContext(), "Debe colocar un codigo", Toast.LENGTH_SHORT).show();
            resultado=false;
        }else if (nombre.isEmpty()){
            Toast.makeText(getApplicationContext(), "Debe el nombre del producto", Toast.LENGTH_SHORT).show();
            resultado=false;
        }else {
            try {
                // BigDecimal accepts "12.5" but rejects "12,5" and an empty string, and both of
                // those reach the catch.
                precioB= new BigDecimal(precio);
            }catch (Exception exp){
                Toast.makeText(getApplicationContext(), "el precio es invalido", Toast.LENGTH_SHORT).show();
                resultado=false;
            }
        }

        // The Productos built here is local and is not used by registrarProductos.
        if(resultado==true){
            Productos productosN = new Productos();
            productosN.setNombre(nombre);
            productosN.setCodigo(codigo);
            productosN.setPrecio1(precioB);
            productosN.setEstado(1);

            Categorias catSelect =(Categorias) spinnerCat.getSelectedItem();
            productosN.setIdCategoria(catSelect.getId());

        }


        return resultado;
    }

    public void registrarProductos(){
        // The text boxes are read again here instead of using validarCampos' values, so what is
        // saved is the trimmed text on screen.
        if(validarCampos()==true){

            ConexionSQLiteHelper conSQL=new ConexionSQLiteHelper(getApplicationContext());
            SQLiteDatabase db = conSQL.getWritableDatabase();

          ContentValues values=new ContentValues();
            values.put("codigo",txtCodigo.getText().toString().trim());
            values.put("nombre",txtNombre.getText().toString().trim());
            // The price is stored as the trimmed text, not as the parsed BigDecimal.
            values.put("precioMenor",txtPrecio1.getText().toString().trim());
            values.put("estado",1);


            Categorias catSelect =(Categorias) spinnerCat.getSelectedItem();
            // The category id comes from the spinner's current item, so the spinner must have a
            // selection.
            values.put("idCategoia",catSelect.getId());


            // Editing updates by the received id and sets RESULT_OK, but the screen stays open.
            if(productoEditar!=null){
                String[] params={productoEditar.getId()+""};
                db.update("tbl_productos", values, "id=?", params);
                setResult(RESULT_OK);
            }else{
                // Inserting clears the form and closes the screen through limpiar.
                db.insert("tbl_productos","id",values);
                limpiar();
            }


            db.close();
        }

    }
    public void limpiar(){
        txtPrecio1.setText("");
        txtCodigo.setText("");
        txtNombre.setText("");
        // super.onBackPressed finishes the activity, so the caller receives RESULT_OK with no
        // data.
        setResult(RESULT_OK,null);
        super.onBackPressed();

    }
}
