/*
 * Shows weekly earnings as RecyclerView rows, each with the week's total as currency and its
 * start-to-end date range. Every ViewHolder sends taps on its whole row to the given
 * ClickListenerMenu along with the row's adapter position.
 */
package ganancias.filtro

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cajon.ClickListenerMenu

import ganancias.Ganancia

import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

import mx.honeymustard.appzounydriver.R

class AdapterListadoSemana (
    private val items: ArrayList<Ganancia>,
    private val clickListener: ClickListenerMenu
) :
        RecyclerView.Adapter<AdapterListadoSemana.ViewHolder>() {

        override fun onCreateViewHolder(p0: ViewGroup, p1: Int): ViewHolder {
            val view = LayoutInflater.from(p0.context).inflate(R.layout.item_semana, p0, false)
            return ViewHolder(view, clickListener)
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * The formatters are built on each bind and use the device's default locale. For example,
         * under an en-US locale a total of 1500.5 shows as $1,500.50, and the range shows as
         * 03-02-2020 - 09-02-2020.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            val semana = items[position]
            val formatoMexicano = NumberFormat.getCurrencyInstance()
            val formatoFecha = SimpleDateFormat("dd-MM-yyyy", Locale.getDefault())


            holder.lblTotal.text = formatoMexicano.format(semana.total)
            holder.lblRangoSemana.text = formatoFecha.format(semana.fechaInicio) + " - " + formatoFecha.format(semana.fechaFin)

        }

        class ViewHolder(vista: View, listener: ClickListenerMenu) : RecyclerView.ViewHolder(vista), View.OnClickListener {

            override fun onClick(p0: View) {
                listener?.onClick(p0, adapterPosition)
            }

            var lblTotal: TextView = itemView.findViewById(R.id.lblTotalGanancia)
            var lblRangoSemana: TextView = itemView.findViewById(R.id.lblRangoSemana)
            var listener: ClickListenerMenu? = null

            /**
             * This block runs after the field initializers, so the constructor argument replaces
             * the null default of listener before any click can arrive.
             */
            init {
                this.listener = listener
                vista.setOnClickListener(this)
            }
        }
    }
