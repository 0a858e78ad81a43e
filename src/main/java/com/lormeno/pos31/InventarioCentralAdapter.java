/*
 * Shows products in a RecyclerView, one row each with code, name, category and price, and filters
 * them by a search text. Rows are drawn from listaProductos, while the filter searches the fixed
 * copy listaProductosFull and writes its matches back into listaProductos before redrawing. Row
 * taps go through the adapter to whatever listener the screen has set.
 */
package com.lormeno.pos31;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.lormeno.pos31.entidades.Categorias;

import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

public class InventarioCentralAdapter extends RecyclerView.Adapter<InventarioCentralAdapter.InventariosCentralHolder> implements View.OnClickListener, Filterable {

    public List<Productos> listaProductos;
    private View.OnClickListener listener;
    public List<Productos> listaProductosFull;
    String [] categorias = {"Producto","Superior - Petroleo","Regular - Petroleo"
            ,"Diesel - Petroleo","Hospedaje","Exento","Servicio"};
    /**
     * The list passed in is both shown and rewritten in place by the filter. The copy is the fixed
     * source the filter searches; the list screen renews it after each reload from the database.
     */
    public InventarioCentralAdapter(List<Productos> listaProductos ) {
        this.listaProductos = listaProductos ;
        this.listaProductosFull = new ArrayList<>(listaProductos);
    }




    @Override
    public InventarioCentralAdapter.InventariosCentralHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View vista = LayoutInflater.from(parent.getContext()).inflate(R.layout.productos_list, parent, false);
        RecyclerView.LayoutParams layoutParams = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        vista.setLayoutParams(layoutParams);
        // Every row shares the adapter as its click handler, so the screen tells rows apart by the
        // clicked view's adapter position.
        vista.setOnClickListener(this);
        return new InventarioCentralAdapter.InventariosCentralHolder(vista);
    }

    @Override
    public void onBindViewHolder(InventarioCentralAdapter.InventariosCentralHolder holder, int position) {
        holder.txtCodigo.setText(listaProductos.get(position).getCodigo().trim());
        holder.txtNombre.setText(listaProductos.get(position).getNombre().trim());
        // The category text comes from Categorias.getItem, looked up by the product's category id.
        holder.txtCategoria.setText(Categorias.getItem(listaProductos.get(position).getIdCategoria()).categoria);
        // Price is shown with two decimals using banker's rounding, for example 2.345 becomes 2.34
        // and 2.355 becomes 2.36.
        holder.txtPrecio.setText(listaProductos.get(position ).getPrecio1().setScale(2, RoundingMode.HALF_EVEN).toString().trim());
    }

    @Override
    public int getItemCount() {
        return listaProductos.size();
    }


    public void setOnClickListener(View.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        // Taps before setOnClickListener is called, or with a null listener, are dropped.
        if (listener != null) {
            listener.onClick(v);
        }
    }


//    Holder del Recycler
    public class InventariosCentralHolder extends RecyclerView.ViewHolder {


        //    Vistas de items del recycler
        TextView txtCodigo,txtNombre, txtCategoria,txtCantidad, txtPrecio;


        public InventariosCentralHolder(View itemView) {
            super(itemView);
            txtCodigo = itemView.findViewById(R.id.txtCodigo);
            txtNombre = itemView.findViewById(R.id.txtNombre);
            txtCategoria = itemView.findViewById(R.id.txtCategoria);
            txtPrecio = itemView.findViewById(R.id.txtPrecio);

        }
    }

    @Override
    public Filter getFilter() {
        // The same Filter instance is returned on every call.
        return filtroProductos;
    }

    private Filter filtroProductos = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            List<Productos> listaFiltrada = new ArrayList<>();
            System.out.println("contains == '"+constraint+"'");
            // An empty or all-blank search restores every product from the copy.
            if (constraint == null || constraint.toString().trim().length() == 0) {
                listaFiltrada.addAll(listaProductosFull);
            } else {
                // Matching ignores case and surrounding spaces.
                String parametrosFiltro = constraint.toString().toLowerCase().trim();
                for (Productos item : listaProductosFull) {

                    // Code and name are joined before searching, so a match may span both; with
                    // code "A1" and name "Bola", the text "1b" matches "a1bola".
                    if (
                            (item.getCodigo()+item.getNombre()).toLowerCase().contains(parametrosFiltro)) {
                        listaFiltrada.add(item);
                    }
                }
            }
            FilterResults results = new FilterResults();
            results.values = listaFiltrada;
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // The list object is emptied and refilled rather than replaced, so getItemCount and
            // onBindViewHolder read the matches; notifyDataSetChanged redraws every row since no
            // per-item changes are worked out.
            listaProductos.clear();
            listaProductos.addAll((List) results.values);
            notifyDataSetChanged();
        }
    };

}
