/*
 * Holds one chat message as a bean with a no-argument constructor and getter and setter pairs, the
 * shape Firestore's object mapping needs. ChatViaje uses id as the message's key inside the chat
 * document when it marks the message read.
 */
package obmetor;

import java.util.Date;

/**
 * One message of the trip chat, as stored in the trip's "Chat" document.
 */
public class ChatViajeModelo {
    private String id;
    private Date fechaRegistro;
    /**
     * Compared with the signed-in uid to tell the driver's own messages from the rider's.
     */
    private String idUsuario;
    private String mando;
    private String nombre;
    private String texto;
    /**
     * Starts false; ChatViaje sets it true on the rider's messages when the driver views the chat,
     * and ContadorMensajesChat counts those still false.
     */
    private boolean leido;
    private String pasajeroID;
    private String conductorID;

    public ChatViajeModelo() {
    }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public Date getFechaRegistro() { return fechaRegistro; }

    public void setFechaRegistro(Date fechaRegistro) { this.fechaRegistro = fechaRegistro; }

    public String getIdUsuario() { return idUsuario; }

    public void setIdUsuario(String idUsuario) { this.idUsuario = idUsuario; }

    public String getMando() { return mando; }

    public void setMando(String mando) { this.mando = mando; }

    public String getNombre() { return nombre; }

    public void setNombre(String nombre) { this.nombre = nombre; }

    public String getTexto() { return texto; }

    public void setTexto(String texto) { this.texto = texto; }

    public boolean getLeido() { return leido; }

    public void setLeido(boolean leido) { this.leido = leido; }

    public String getPasajeroID() { return pasajeroID; }

    public void setPasajeroID(String pasajeroID) { this.pasajeroID = pasajeroID; }

    public String getConductorID() { return conductorID; }

    public void setConductorID(String conductorID) { this.conductorID = conductorID; }
}
