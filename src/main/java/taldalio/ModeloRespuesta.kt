/*
 * Holds one answer entry with a name and a descripcion; PreguntasFrecuentes puts the answer text
 * in descripcion and RespuestaViewHolder displays it.
 */
package taldalio

import android.os.Parcel
import android.os.Parcelable

class ModeloRespuesta : Parcelable{

    var name: String? = null
    var descripcion: String? = null


    constructor(name: String?, descripcion: String?){
        this.name = name;
        this.descripcion = descripcion
    }



    constructor(`in`: Parcel):this(`in`.readString(), null) {

    }

    /**
     * Only name is written here, and the Parcel constructor reads that single string back into
     * name, so the two must stay in step.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(name)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<ModeloRespuesta> {
        override fun createFromParcel(parcel: Parcel): ModeloRespuesta {
            return ModeloRespuesta(parcel)
        }

        override fun newArray(size: Int): Array<ModeloRespuesta?> {
            return arrayOfNulls(size)
        }
    }



}
