package net.oblaria.android.taquilla.dto;

/**
 * A setting of the event, as a type and a value.
 */
public class EventoProperty {
    private String tipo;
    private String valor;

    public String getTipo() {
        return tipo;
    }

    public String getValor() {
        return valor;
    }
}
