/*
 * Shows the current sale lines in a RecyclerView, computes each line's subtotal and the sale
 * total, and lets the user search and delete lines. Lines in categories 2 to 4 and 8 to 13 are
 * sold by amount: cantVenta holds money, and gallons come from dividing it by precio1. Every other
 * line is quantity times price minus discount. calcularTotal and onBindViewHolder apply the same
 * subtotal rule, so the screen and the total agree. After a delete, the adapter calls back into
 * FacturacionActivity to recompute the total and shares its edited list with it.
 */
package com.lormeno.pos31;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.lormeno.pos31.entidades.Categorias;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class RecyclerAdapterVenta extends RecyclerView.Adapter<RecyclerAdapterVenta.RecyclerHolder>
{
    private List<Productos> items;
    private RecyclerItemClick itemClick;
    private List<Productos> originalItems;
    /**
     * DECIMAL128 keeps 34 significant digits for the discount subtraction and the gallon division,
     * so intermediate values keep full precision before the final rounding.
     */
    MathContext mathContext = MathContext.DECIMAL128;
    /**
     * Holds the result of the last calcularTotal call. It is reset at the start of each call, so
     * nothing carries over between calls.
     */
    BigDecimal total=BigDecimal.ZERO;
    FacturacionActivity facturacionActivity;

    //Constructor
    public RecyclerAdapterVenta(List<Productos> items, RecyclerItemClick itemClick,FacturacionActivity facturacionActivity) {
        // items is used as given and is edited in place by filter and delete. originalItems is a
        // snapshot taken here, so filter never sees lines added to items later; delete takes its
        // line out of both.
        this.items = items;
        this.itemClick = itemClick;
        this.originalItems=new ArrayList<>();
        this.originalItems.addAll(items);
        this.facturacionActivity=facturacionActivity;
    }

    //Creamos el ViewHolder con la vista de la tarjeta y obtenemos el contexto
    @NonNull
    @Override
    public RecyclerAdapterVenta.RecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_list_venta, parent, false);
        return new RecyclerAdapterVenta.RecyclerHolder(view);
    }
    //para calcular el total  sumando cada subtotal (cant*precio-descuento), como en onBindViewHolder

    public BigDecimal calcularTotal(){
        total=BigDecimal.ZERO;
        for (int i = 0; i < items.size(); i++) {
            BigDecimal sub = BigDecimal.ZERO;

            // && binds tighter than ||, so the test reads as category 2 to 4, or category 8 to 13.
            if (items.get(i).getIdCategoria() >= 2 && items.get(i).getIdCategoria() <= 4 || (items.get(i).getIdCategoria() >= 8 && items.get(i).getIdCategoria() <= 13) ) {

                // Amount lines add cantVenta itself, rounded half-even to cents.
                sub =items.get(i).getCantVenta().setScale(2,RoundingMode.HALF_EVEN);
            } else {

                // Example: quantity 2, price 1.25 and discount 0.50 give 2.50 - 0.50 = 2.00. Each
                // line is rounded before it is added, so the total is a sum of rounded cents. The
                // loop sums items, so while a search filter is active only the visible lines
                // count.
                sub= items.get(i).getCantVenta().multiply(items.get(i).getPrecio1()).subtract(items.get(i).getDescuento(),mathContext).setScale(2,RoundingMode.HALF_EVEN);
            }

            Log.d("TARGET",sub+" --sub en Recycler class");
            total=total.add(sub);
        }
        return total;
    }
    //Asignamos valores y acciones a los botones para cada posicion
    @Override
    public void onBindViewHolder(@NonNull RecyclerHolder holder,@SuppressLint("RecyclerView") int position) {

        final Productos item = items.get(position);

        holder.titulo.setText( item.getNombre());
        // Holders are reused, so the color is reset before the discount check below may set it
        // again.
        holder.linearTarjeta.setBackgroundColor(Color.TRANSPARENT); // el color de descuento es solo de su linea

        // Category ids start at 1 and index the names array at id - 1. An id of 0, or one above
        // the array size, throws.
        holder.txtCategoria.setText("impuesto de: "+Categorias.categorias[item.getIdCategoria()-1]);

        BigDecimal sub = BigDecimal.ZERO;

        if (item.getIdCategoria() >= 2 && item.getIdCategoria() <= 4 || (item.getIdCategoria() >= 8 && item.getIdCategoria() <= 13) ) {
            //ITEM POR MONTO: SUBTOTAL, PRECIO Y GALONES
             sub =item.getCantVenta().setScale(2,RoundingMode.HALF_EVEN);
            String cantidad="Subtotal:    "+sub.toString();
            holder.txtSubtotal.setText(cantidad);
            holder.position = position;
            holder.lblPrecio.setText("Precio: ");
            // Amount lines hide the discount row, because their subtotal ignores descuento.
            holder.txtdescuento.setVisibility(View.GONE);
            String subto=item.getPrecio1().setScale(2,RoundingMode.HALF_EVEN).toString();
            holder.txtPrecio.setText( subto);
            // Gallons are amount over price: 10.00 at 3.50 gives 2.857142..., which shows as 2.857
            // after rounding to three places. A price of zero makes divide throw.
            BigDecimal galones= item.getCantVenta().divide(item.getPrecio1(),mathContext);

            String gal=galones.setScale(3,RoundingMode.HALF_EVEN).toString();

            holder.txtCantidad.setText(gal);
            holder.lblCantidad.setText("Galones: ");
        } else {
            //ITEM NORMAL PRODUCTO COMO LECHE

             sub = item.getCantVenta().multiply(item.getPrecio1());
             sub=sub.subtract(item.getDescuento(),mathContext).setScale(2,RoundingMode.HALF_EVEN);
            String subto="Subtotal:           "+sub.toString();

            holder.txtSubtotal.setText( subto);
            holder.position = position;


            // The quantity is shown unrounded, at whatever scale the BigDecimal carries.
            String cant=""+item.getCantVenta();
            holder.txtCantidad.setText( cant );
            holder.lblCantidad.setText("Cantidad: ");
            String str=item.getPrecio1().setScale(2,RoundingMode.HALF_EVEN).toString().trim();
            holder.txtPrecio.setText(str);
            holder.lblPrecio.setText("Precio: ");
            String descuento="Descuento:       "+item.getDescuento().setScale(2,RoundingMode.HALF_EVEN);
            holder.txtdescuento.setText(descuento);
            holder.txtdescuento.setVisibility(View.VISIBLE);

            // Only a discount above zero tints the card; zero leaves it transparent.
            if (item.getDescuento().compareTo(BigDecimal.ZERO)>0){

                holder.linearTarjeta.setBackgroundColor( facturacionActivity.getResources().getColor(R.color.descuento_color)  );
            }
        }
        // The delete button is wired again on every bind. The row position is read at click time,
        // so it stays correct after earlier rows are removed.
        holder.setOnClickListener();
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Rebuilds items from the snapshot. An empty string restores every snapshot line; any other
     * text keeps only lines whose name contains it, ignoring case. Both branches give the same
     * list, but the stream branch needs API 24.
     */
    public void filter(String strSearch) {
        if (strSearch.length() == 0) {
            items.clear();
            items.addAll(originalItems);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                items.clear();

                List<Productos> collect = originalItems.stream()
                        .filter(i -> i.getNombre().toLowerCase().contains(strSearch.toLowerCase()))
                        .collect(Collectors.toList());
                items.addAll(collect);
            } else {
                items.clear();
                for (Productos i : originalItems) {
                    if (i.getNombre().toLowerCase().contains(strSearch.toLowerCase())) {
                        items.add(i);
                    }
                }
            }
        }
        // A full refresh, since any number of rows may have changed.
        notifyDataSetChanged();

    }

    //Esta interfaz nos permitirá escuchar el evento onClick
    public interface RecyclerItemClick {
        void itemClick(Productos item);
    }

    //Declaramos los elementos de la vista e implementamos los eventos onClick para nuestros botones.
    public class RecyclerHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView imgItem;
        private TextView titulo;
        private ImageButton btnBorrar;
        private TextView txtCantidad;
        private TextView txtPrecio;
        private TextView txtSubtotal;
        private TextView txtCategoria;
        private TextView txtdescuento;
        private LinearLayout linearTarjeta;
        private TextView lblCantidad;
        private TextView lblPrecio;
        private int position;
        Context context;

        public RecyclerHolder(View itemView) {
            super(itemView);
            this.context = itemView.getContext();
            titulo = itemView.findViewById(R.id.tvTitulo);
            btnBorrar = itemView.findViewById(R.id.btnBorrar);
            txtCantidad=itemView.findViewById(R.id.tvCantidad);
            txtPrecio=itemView.findViewById(R.id.tvPrecio);
            txtSubtotal=itemView.findViewById(R.id.tvSub);
            txtCategoria=itemView.findViewById(R.id.tvCategoria);
            txtdescuento=itemView.findViewById(R.id.tvDescuento);
            linearTarjeta=itemView.findViewById(R.id.tarjeta);
            lblCantidad=itemView.findViewById(R.id.lblCantidad);
            lblPrecio=itemView.findViewById(R.id.lblPrecio);
        }

        //Implementamos el evento onClick
        public void setOnClickListener() {
            btnBorrar.setOnClickListener(this);
        }


        @Override
        public void onClick(View v) {
            switch (v.getId()) {

                case R.id.btnBorrar:

                    // NO_POSITION appears when the row is being removed or is not bound, and the
                    // click is then ignored.
                    int position = getAdapterPosition();
                 if (position != RecyclerView.NO_POSITION) {
                 // The line leaves the snapshot first, so clearing the filter does not bring it
                 // back. The lookup is by object identity, because Productos does not override
                 // equals.
                 originalItems.remove(items.get(position));
                 // The line then leaves the visible list by index, and only this row animates out.
                 items.remove(position);
                  notifyItemRemoved(position);
                  // The activity recomputes its total once the line is gone.
                  facturacionActivity.calcularTotal();
                // The cast needs items to be an ArrayList. The activity then holds the same list
                // object the adapter edits, so later deletes reach it without another assignment.
                facturacionActivity.itemsListaProductosVentas= (java.util.ArrayList<Productos>) items;
                    }


            }
        }
    }
}
