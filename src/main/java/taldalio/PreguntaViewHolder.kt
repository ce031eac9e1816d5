/*
 * Binds one question header row, where lblPregunta shows the question and the arrow image and
 * divider show whether the group is open. The expandable-list base class calls expand and collapse
 * when this row's group opens or closes, so the visuals follow the adapter's own tracking.
 */
package taldalio

import android.app.Activity
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder

import mx.honeymustard.appzounydriver.R

class PreguntaViewHolder(itemView: View, var activity : Activity) : GroupViewHolder(itemView){

    private val lblPregunta: TextView = itemView.findViewById(R.id.lblPregunta)
    private val imgUpDown: ImageView = itemView.findViewById(R.id.imgUpDown)
    var divider: View = itemView.findViewById(R.id.divider)



    /**
     * Open state shows the down arrow with the divider visible under the header.
     */
    override fun expand() {

        imgUpDown.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.arrow_down))
        divider.visibility = View.VISIBLE
        Log.i("Adapter",  "expand")

    }

    override fun collapse() {

        Log.i("Adapter", "collapse")
        imgUpDown.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.arrow_up))
        // GONE rather than INVISIBLE, so a collapsed header reserves no space for the divider.
        divider.visibility = View.GONE

    }

    fun setGroupName(group: ExpandableGroup<*>) {
        // Shows pregunta rather than the group title.
        lblPregunta.text = (group as ModeloPregunta).pregunta
    }



}
