package taldalio

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup

/**
 * The on-screen heading is producto, not title; title is only what the base group stores.
 */
class ModeloPregunta(title: String?, items: MutableList<ModeloRespuesta>?, var producto: String) : ExpandableGroup<ModeloRespuesta>(title, items) {

}
