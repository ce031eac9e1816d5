/*
 * One question and answer pair, filled by Firestore from an array element by field name.
 */
package taldalio

class Preguntas  {

    lateinit var pregunta: String;
    lateinit var respuesta: String;
}
