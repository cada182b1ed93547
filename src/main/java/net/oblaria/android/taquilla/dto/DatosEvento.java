package net.oblaria.android.taquilla.dto;

/**
 * One entry of a check-in: the item it refers to, the entry type and its value as text.
 */
public class DatosEvento {
    private String idDispositivo;
    private String tipo;
    private String valor;

    public String getIdDispositivo() {
        return idDispositivo;
    }

    public void setIdDispositivo(String idDispositivo) {
        this.idDispositivo = idDispositivo;
    }

    public String getTipo() {
        return tipo;
    }

    public void setTipo(String tipo) {
        this.tipo = tipo;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }
}
