/*
 * Holds one answer row inflated from item_respuesta; AdapterPreguntas calls onBind for each child,
 * which puts the answer's descripcion into lblRespuesta, and a null descripcion leaves the label
 * empty.
 */
package taldalio

import android.view.View
import android.widget.TextView

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder

import mx.honeymustard.appzounydriver.R

class RespuestaViewHolder(itemView: View) : ChildViewHolder(itemView) {
    private val lblRespuesta: TextView = itemView.findViewById(R.id.lblRespuesta)

    fun onBind(respuesta: ModeloRespuesta, group: ExpandableGroup<*>?) {
        lblRespuesta.text = respuesta.descripcion
    }
}
