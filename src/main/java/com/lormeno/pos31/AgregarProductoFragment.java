/*
 * Collects a product's name, price, quantity, exempt flag and category from a form and hands the
 * result to the hosting FacturacionActivity as a Productos. onCreateView inflates the layout and
 * calls init, which binds the widgets, fills the category spinner from the shared
 * Categorias.categoriasList and wires the add button to agregar. agregar validates the three text
 * fields in order and parses price and quantity as BigDecimal. It then builds the product, passes
 * it to the activity and clears the form for the next entry. The fragment only works when attached
 * to a FacturacionActivity, because init casts its host to that type.
 */
package com.lormeno.pos31;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.lormeno.pos31.entidades.Categorias;

import java.math.BigDecimal;

public class AgregarProductoFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    Context thiscontext;


    EditText txtPrecio1, txtNombre1, txtCantidad1;
    CheckBox checkboxExento;
    Spinner spinnerTipoImpuesto;
    FacturacionActivity facturacionActivity;
    ArrayAdapter<Categorias> arrayAdapterCategorias;

    Button btnAgregar1,btnCancelar1;


    public AgregarProductoFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment AgregarProductoFragment.
     */
    public static AgregarProductoFragment newInstance(String param1, String param2) {
        // The values go into the arguments Bundle rather than fields so the framework can restore
        // them when it recreates the fragment; onCreate reads them back by the same keys.
        AgregarProductoFragment fragment = new AgregarProductoFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Kept for the Toast messages shown by agregar.
        thiscontext = container.getContext();

        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_agregar_producto, container, false);

        init(v);

        return v;
    }


    public void  init(View v){

        txtPrecio1 = v.findViewById(R.id.txtPrecio1);
        txtNombre1 = v.findViewById(R.id.txtNombre1);
        checkboxExento = v.findViewById(R.id.checkboxExento);
        spinnerTipoImpuesto = v.findViewById(R.id.spinnerTipoImpuesto);
        txtCantidad1 =v.findViewById(R.id.txtCantidad1);

        // Throws ClassCastException if the host activity is not a FacturacionActivity; agregar
        // relies on this reference to deliver each product.
        facturacionActivity = (FacturacionActivity) getActivity();
        // ArrayAdapter renders each Categorias through its toString. The spinner's selection later
        // supplies the product's idCategoria.
        arrayAdapterCategorias = new ArrayAdapter<Categorias>(getActivity(), R.layout.support_simple_spinner_dropdown_item, Categorias.categoriasList);
        spinnerTipoImpuesto.setAdapter(arrayAdapterCategorias);

                btnAgregar1 = v.findViewById(R.id.btnAgregar1);
                btnAgregar1.setOnClickListener(view -> agregar());

    }

    public void agregar(){
        String nombre = txtNombre1.getText().toString().trim();
        String precio = txtPrecio1.getText().toString().trim();
        String cantidad = txtCantidad1.getText().toString().trim();
        boolean isExento = checkboxExento.isChecked();

        // Checks run in order, so only the first missing field is reported. Because the values
        // were trimmed, a field holding only spaces counts as empty.
        if(nombre.isEmpty()){
            Toast.makeText(thiscontext, "Debe agregar el nombre del producto", Toast.LENGTH_SHORT).show();
        }else if(precio.isEmpty()){
            Toast.makeText(thiscontext, "Debe agregar el precio", Toast.LENGTH_SHORT).show();
        }else if(cantidad.isEmpty()) {
            Toast.makeText(thiscontext, "Debe agregar la cantidad", Toast.LENGTH_SHORT).show();
        }else{

            BigDecimal preciob = BigDecimal.ZERO;
            BigDecimal cantidadb = BigDecimal.ZERO;
            // BigDecimal accepts text such as "12.50" but throws on "12,50" or "abc"; the toast
            // and return then stop the method before any product is built, leaving the form
            // untouched.
            try {
                preciob = new BigDecimal(precio);
            }catch (Exception e){
                Toast.makeText(thiscontext, "Precio invalido", Toast.LENGTH_SHORT).show();
                return;
            }

            try {
                cantidadb = new BigDecimal(cantidad);
            }catch (Exception e){
                Toast.makeText(thiscontext, "Cantidad invalida", Toast.LENGTH_SHORT).show();
                return;
            }



            Productos productos = new Productos();
            productos.setPrecio1(preciob);
            // Exempt products carry a leading asterisk in their name, so "Agua" becomes "*Agua",
            // in addition to the exento flag.
            String asterisco = isExento?"*":"";
            productos.setNombre(asterisco+nombre);
            productos.setExento(isExento);
            productos.setCantVenta(cantidadb);

            // This needs at least one category in the list, because getSelectedItem returns null
            // when the spinner has no items.
            Categorias catSelect = (Categorias)spinnerTipoImpuesto.getSelectedItem();
            productos.setIdCategoria(catSelect.getId());

            // The selected price starts out equal to the entered price.
            productos.setPrecioSeleccionado(preciob);


            // The form is cleared only after the activity has taken the product; the category
            // selection is left as it was.
            facturacionActivity.agregarProducto(productos);
            txtPrecio1.setText("");
            txtCantidad1.setText("");
            txtNombre1.setText("");
            checkboxExento.setChecked(false);
        }
    }

}
