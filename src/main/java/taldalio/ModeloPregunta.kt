package taldalio

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/**
 * The on-screen heading is pregunta, not title; title is only what the base group stores.
 */
class ModeloPregunta(title: String?, items: MutableList<ModeloRespuesta>?, var pregunta: String) : ExpandableGroup<ModeloRespuesta>(title, items) {

}
