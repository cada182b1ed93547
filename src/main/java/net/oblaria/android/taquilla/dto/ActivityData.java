package net.oblaria.android.taquilla.dto;

/**
 * One entry of an activity: a type such as "pn0" and its value.
 */
public class ActivityData {
    private String tipo;
    private String valor;

    public String getTipo() {
        return tipo;
    }

    public String getValor() {
        return valor;
    }
}
