/*
 * Firestore target for the catalog document; preguntas stays null when that field is absent.
 */
package taldalio

class PreguntaIndice  {
    var preguntas: java.util.ArrayList<Preguntas>? = null
}
