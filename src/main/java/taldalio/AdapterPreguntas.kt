/*
 * Turns a list of ModeloPregunta groups into an expandable list: each group becomes a
 * PreguntaViewHolder header showing the question, and each of its items becomes a
 * RespuestaViewHolder row showing the answer. The base adapter tracks which groups are open and
 * maps flat positions to a group and child index before calling the bind methods below.
 */
package taldalio

import android.app.Activity
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup

import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

import mx.honeymustard.appzounydriver.R

class AdapterPreguntas(private val activity: Activity, groups: List<ExpandableGroup<*>>)
    : ExpandableRecyclerViewAdapter<PreguntaViewHolder, RespuestaViewHolder>(groups) {

    override fun onCreateGroupViewHolder(parent: ViewGroup, viewType: Int): PreguntaViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_pregunta, parent, false)
        return PreguntaViewHolder(view, activity)
    }

    override fun onCreateChildViewHolder(parent: ViewGroup, viewType: Int): RespuestaViewHolder {
        val inflater = activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val view = inflater.inflate(R.layout.item_respuesta, parent, false)
        return RespuestaViewHolder(view)
    }

    override fun onBindChildViewHolder(holder: RespuestaViewHolder, flatPosition: Int, group: ExpandableGroup<*>, childIndex: Int) {
        // Every group given to this adapter must be a ModeloPregunta or this cast throws;
        // childIndex comes from the base adapter and stays within that group's items.
        val respuesta = (group as ModeloPregunta).items[childIndex]!!
        holder.onBind(respuesta, group)
    }

    override fun onBindGroupViewHolder(holder: PreguntaViewHolder, flatPosition: Int, group: ExpandableGroup<*>?) {
        holder.setGroupName(group!!)
    }
}
