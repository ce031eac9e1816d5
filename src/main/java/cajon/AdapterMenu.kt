/*
 * Fills the rows of a drawer menu from a fixed list of ItemsMenu, showing each item's title and
 * bitmap. Every tap goes to the ClickListenerMenu given to the constructor, together with the
 * adapter position of the tapped row. The receiver then looks up the matching item itself.
 */
package cajon

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import mx.honeymustard.appzounydriver.R

class AdapterMenu(
    private val items: List<ItemsMenu>,
    private var clickListener: ClickListenerMenu
) :
    RecyclerView.Adapter<AdapterMenu.ViewHolder>() {
    override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ViewHolder {
        val vista = LayoutInflater.from(p0.context).inflate(R.layout.item_menu_cajon, p0, false)
        return ViewHolder(vista, clickListener)
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = items[position]
        holder.titulo.text = item.titulo
        holder.imgMenu.setImageBitmap(item.imagen)
    }


    /**
     * The holder registers itself as the click listener for the whole row view. Taps anywhere on
     * the row therefore reach the menu listener.
     */
    class ViewHolder(vista: View, listener: ClickListenerMenu) : RecyclerView.ViewHolder(vista), View.OnClickListener {


        var titulo: TextView = vista.findViewById(R.id.txtMenu)
        var imgMenu: ImageView = vista.findViewById(R.id.img)
        var listener: ClickListenerMenu? = listener

        init {
            vista.setOnClickListener(this)
        }

        override fun onClick(p0: View) {
            // The tapped view and the position are passed on, but the item itself is not.
            listener?.onClick(p0, adapterPosition)

        }
    }
}
