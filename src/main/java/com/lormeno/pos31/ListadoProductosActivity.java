/*
 * Lists products from the shared Productos.productosList and lets the user search, add, edit,
 * delete and import them. Typing in the search box runs the adapter's filter. Tapping a row opens
 * a dialog that either sends the product as JSON to NuevoProductoActivity for editing or deletes
 * it. The import button reads a semicolon-separated file from the Downloads folder of external
 * storage and inserts or updates each line in tbl_productos by code. After each change the list is
 * reloaded from the database and the adapter's search copy is renewed, so later searches see the
 * new rows.
 */
package com.lormeno.pos31;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class ListadoProductosActivity extends AppCompatActivity  {
    /**
     * File name used by both import paths.
     */
    private static final String PRODUCTS_NAME = "productos.txt";
    RecyclerView recyclerView;
    List<Productos> listaProductos;
    InventarioCentralAdapter adapter;
    Button btnImportarP;
    Dialog dialog;
    Button btnEditar, btnCancelar, btnEliminar;
     EditText txtBuscar;
    private Toast toast;
    ProgressDialog progress;
    ImageButton btnNuevo;
    boolean continuarDilaog = false;


    /**
     * Launchers are registered as field initializers because the Activity Result API requires
     * registration before the activity is started. The list is reloaded only when the new-product
     * screen returns RESULT_OK.
     */
    ActivityResultLauncher<Intent> nuevoProductoResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        actualizarLista();
                    }
                }
            });


    ActivityResultLauncher<Intent> editarProductoResultLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        ConexionSQLiteHelper conSQL = new ConexionSQLiteHelper(getApplicationContext());
                        // Refills the shared Productos.productosList from the database and points
                        // the field at it before redrawing; the search copies the reloaded list.
                        Productos.llenarArregloProductos(conSQL);
                        listaProductos = Productos.productosList;
                        adapter.listaProductosFull = new ArrayList<>(listaProductos);
                        adapter.notifyDataSetChanged();

                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listado_productos);
        getSupportActionBar().hide();
        // init attaches the search watcher before the adapter exists. The watcher reads adapter
        // only when the text changes, and initValues has set it by then.
        init();
        recyclerView = findViewById(R.id.recyclerCentral);
        listaProductos = new ArrayList<>();
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        initValues();
    }

    private void initValues() {
        LinearLayoutManager manager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(manager);
        listaProductos = new ArrayList<>();
        // The field and the adapter now share Productos.productosList itself.
        listaProductos = Productos.productosList;
        adapter = new InventarioCentralAdapter(listaProductos);
        adapter.setOnClickListener(v -> {
            // The tapped row's position is looked up in listaProductos, so that field must hold
            // the same items in the same order as the adapter shows.
            initDialog(listaProductos.get(recyclerView.getChildAdapterPosition(v)));
        });
        recyclerView.setAdapter(adapter);

        btnNuevo = findViewById(R.id.btnNuevo);
        btnNuevo.setOnClickListener(v -> {
            Intent intent = new Intent(this, NuevoProductoActivity.class);
            nuevoProductoResultLauncher.launch(intent);
        });
        btnImportarP = findViewById(R.id.btnImportarProductos);
        btnImportarP.setOnClickListener(v->{
            // The confirmation dialog does not block, so the actualizarLista call below runs
            // before the user answers. The reload after the file is read happens in the dialog's
            // "Si" handler.
            dialogoConfirmacion();
            actualizarLista();

        });
    }

    @Override
    public void onBackPressed() {
        // The search left only its matches in the shared list; the invoice needs them all again.
        Productos.llenarArregloProductos(new ConexionSQLiteHelper(getApplicationContext()));
        super.onBackPressed();
        finish();
    }


    public void init() {
        toast = Toast.makeText(getApplicationContext(), "No hay elementos que mostrar", Toast.LENGTH_SHORT);
        txtBuscar = findViewById(R.id.txtBuscar);
        // Each change to the search text filters the list again.
        txtBuscar.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                System.out.println(s.toString());
                // Android's Filter runs performFiltering on a worker thread and publishResults on
                // the UI thread, so a later search can replace an earlier one's result.
                adapter.getFilter().filter(s.toString().trim());
            }
        });

    }



    /**
     * With a non-empty term, this replaces the list's contents with the result of
     * Productos.filtrarPorNombre, which the loop calls again for the size check and for each
     * element. It redraws after either branch.
     */
    public void filtrar(String buscado){

        if (buscado != null && !buscado.equalsIgnoreCase("")) {
            listaProductos.clear();
            for (int i=0; i<Productos.filtrarPorNombre(buscado).size(); i++) {
                listaProductos.add(Productos.filtrarPorNombre(buscado).get(i));
            }
            adapter.notifyDataSetChanged();

        } else {
            for (int i=0; i<Productos.productosList.size(); i++) {
                listaProductos.add(Productos.productosList.get(i));
            }
            adapter.notifyDataSetChanged();
            Toast.makeText(getApplicationContext(), "null llena todo", Toast.LENGTH_SHORT).show();
        }

    }

    public void actualizarLista() {
        // Empties the list the field currently points to. It then points the field at the reloaded
        // shared list, renews the search copy and redraws.
        listaProductos.clear();
        listaProductos = getItems();
        adapter.listaProductosFull = new ArrayList<>(listaProductos);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the shared Productos.productosList itself, after it is refilled from the database.
     */
    private List<Productos> getItems(){
        ConexionSQLiteHelper conSQL = new ConexionSQLiteHelper(getApplicationContext());
        Productos.llenarArregloProductos(conSQL);
        return Productos.productosList;
    }


    //    Metodo para leer del archivo txt    .
    public void readFile(File file) {
        String line = null;
        FileInputStream fileInputStream = null;
        try {
            Log.d("TAGGGG13333333", "Archivo buscado en absolute " + file.getAbsolutePath());
            Log.d("TAG12222224", Environment.getExternalStorageDirectory()
                    + "/" + Environment.DIRECTORY_DOWNLOADS + "/productos.txt");
            fileInputStream = new FileInputStream(file);
            InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
            StringBuilder stringBuilder = new StringBuilder();
            while ((line = bufferedReader.readLine()) != null) {
                stringBuilder.append(line).append("\n");
                registrarProductos(line);
            }

        } catch (Exception exp) {
            Toast.makeText(getApplicationContext(), "No se pudo importar" + " error:\n" + exp.toString(), Toast.LENGTH_SHORT).show();
            Log.d("TAGGGG1222222", exp.toString() + "  CATCH");
        } finally {
            // The stream is closed even after a failure, and errors while closing are ignored.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (Exception exp) {
                }
            }
        }
    }

    /**
     * Builds the path to productos.txt in a Download folder under the app's internal files
     * directory. It also shows that path in a long toast and prints it.
     */
    public File fileDeOtraForma() {
        Toast.makeText(getApplicationContext(),
                "No existe el archivo HOLA "
                        + getApplicationContext().getFilesDir().getAbsolutePath() + "--/" + Environment.DIRECTORY_DOWNLOADS + "/productos.txt", Toast.LENGTH_LONG).show();
        System.out.println("No existe el archivo HOLA "
                + getApplicationContext().getFilesDir().getAbsolutePath() + "--/" + Environment.DIRECTORY_DOWNLOADS + "/productos.txt");
        File file = new File(getApplicationContext().getFilesDir().getAbsolutePath() + "/" + Environment.DIRECTORY_DOWNLOADS, PRODUCTS_NAME);
        return file;
    }


    // Cada linea: codigo;nombre;precio;exento
    public void registrarProductos(String texto) {
        ConexionSQLiteHelper conSQL = new ConexionSQLiteHelper(getApplicationContext());
        SQLiteDatabase db = conSQL.getWritableDatabase();
        String[] vector = texto.split(";");
        ContentValues values = new ContentValues();
        values.put("codigo", vector[0].trim());
        values.put("nombre", vector[1].trim());
        values.put("precioMenor", vector[2].trim());
        values.put("estado", 1);
        if (vector[3].trim().equalsIgnoreCase("exento") || vector[3].trim().equalsIgnoreCase("si")) {
            values.put("idCategoia", 6);
        } else {
            values.put("idCategoia", 1);
        }
        String query = "select * from tbl_productos where codigo = ?";
        Cursor c = db.rawQuery(query, new String[]{vector[0].trim()});
        // If the code already exists, the row whose id is in the first column of the first match
        // is updated with all the values. Otherwise a new row is inserted, so repeated imports of
        // a file do not duplicate codes already in the table.
        if (c.getCount() >= 1) {
            c.moveToFirst();
            String id = c.getInt(0) + "";
            String[] args = {id};
            db.update("tbl_productos", values, "id=?", args);
            Log.d("INSERTARRRR", "FUE UPDATE cod = " + vector[0].trim());
        } else {
            Long id = db.insert("tbl_productos", "id", values);
            Log.d("INSERTARRRR", "FUE INSERT cod = " + vector[0].trim());
        }

        // The cursor and database are closed on every call, since each line opens a fresh helper.
        c.close();
        db.close();

    }


    public void initDialog(Productos producto) {
        // A new dialog, and new button handlers capturing this producto, are built on every tap.
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.menu_conceptual_producto);

        EditText cantidad = dialog.findViewById(R.id.txtCantidad);
        // Context.getDrawable(int) needs API level 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            dialog.getWindow().setBackgroundDrawable(this.getDrawable(R.drawable.background));
        }

        dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The dialog cannot be dismissed by back or outside taps, so only its three buttons close
        // it.
        dialog.setCancelable(false);

        btnEditar = dialog.findViewById(R.id.btnEditar);
        btnEditar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Any exception here is swallowed before dismiss runs, which leaves the dialog
                    // open.
                    String productoJson = new Gson().toJson(producto);
                    Intent intent = new Intent(ListadoProductosActivity.this, NuevoProductoActivity.class);
                    // The product goes to NuevoProductoActivity as JSON under the key
                    // "LIST_OF_OBJECTS".
                    intent.putExtra("LIST_OF_OBJECTS", productoJson);
                    editarProductoResultLauncher.launch(intent);
                    dialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        });
        btnCancelar = dialog.findViewById(R.id.btnCancelarE);
        btnCancelar.setOnClickListener(v -> {
            dialog.dismiss();
        });

        btnEliminar = dialog.findViewById(R.id.btnEliminar);
        btnEliminar.setOnClickListener(v->{
            Toast.makeText(this,"Eliminar",Toast.LENGTH_SHORT).show();
            ConexionSQLiteHelper conSQL= new ConexionSQLiteHelper(getApplicationContext());
            // After deleting, the shared list is reloaded from the database and the field is
            // pointed at it again before redrawing; the search copies the reloaded list.
            Productos.eliminarProducto(producto,conSQL);
            Productos.llenarArregloProductos(conSQL);
            listaProductos=Productos.productosList;
            adapter.listaProductosFull = new ArrayList<>(listaProductos);
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        dialog.show();
    }

    public void dialogoConfirmacion() {
        Log.d("TAGGGG1222222", "Llega 1");
        // The import reads productos.txt from the Downloads folder at the root of external
        // storage.
        File file = new File(Environment.getExternalStorageDirectory() +
                "/" + Environment.DIRECTORY_DOWNLOADS,PRODUCTS_NAME);
        AlertDialog.Builder alert = new AlertDialog.Builder(this);
        alert.setTitle("Importar");
        alert.setMessage("Importar el archivo encontrado?");
        alert.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // After the file is read, the list is reloaded so imported rows appear and the
                // search copy includes them.
                readFile(file);

                actualizarLista();
            }
        });

        alert.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alert.show();
    }

}
