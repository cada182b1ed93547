package net.oblaria.android.taquilla.dto;

/**
 * The event the cashier's node belongs to, with its configured properties.
 */
public class Evento {
    private String nombre;
    private EventoProperty[] properties;

    public String getNombre() {
        return nombre;
    }

    public EventoProperty[] getProperties() {
        return properties;
    }
}
