/*
 * Bean describing one ticket category, with private fields and one plain getter and setter for
 * each; SecurityConf carries an array of them. The accessors only read or write the field, with no
 * validation or conversion. Every field is a boxed type, so any value can be null until it is set,
 * and callers that unbox the prices, cantidad or the Boolean flags must check for null first.
 */
package net.oblaria.android.taquilla.dto;

public class TicketCategoriaEvento {
    private Long idCategoriaEvento;
    private String nombre;
    private String idIdioma;
    /**
     * precio and comision are Float, while SignData.price is Double, so moving an amount between
     * the two types widens or narrows its precision.
     */
    private Float precio;
    private Float comision;
    private Long nodoCheckin;
    private String nombreNodo;
    private String tipoPrecio;
    private String nombreTipoPrecio;
    /**
     * This is a Long object, so compare ids with equals or longValue() rather than ==; == on two
     * Long objects compares references, which is why DoCheckinAddTmpItemTask compares wallet ids
     * through longValue().
     */
    private Long monedero;
    private Integer cantidad;
    /**
     * Boolean objects, so null is a third state besides true and false, and unboxing a null value
     * throws NullPointerException.
     */
    private Boolean obligatorio;
    private String etiqueta;
    private Boolean contrareembolso;

    public Long getIdCategoriaEvento() {
        return idCategoriaEvento;
    }
    public void setIdCategoriaEvento(Long idCategoriaEvento) {
        this.idCategoriaEvento = idCategoriaEvento;
    }
    public String getNombre() {
        return nombre;
    }
    public void setNombre(String nombre) {
        this.nombre = nombre;
    }
    public String getIdIdioma() {
        return idIdioma;
    }
    public void setIdIdioma(String idIdioma) {
        this.idIdioma = idIdioma;
    }
    public Float getPrecio() {
        return precio;
    }
    public void setPrecio(Float precio) {
        this.precio = precio;
    }
    public Float getComision() {
        return comision;
    }
    public void setComision(Float comision) {
        this.comision = comision;
    }
    public Long getNodoCheckin() {
        return nodoCheckin;
    }
    public void setNodoCheckin(Long nodoCheckin) {
        this.nodoCheckin = nodoCheckin;
    }
    public String getNombreNodo() {
        return nombreNodo;
    }
    public void setNombreNodo(String nombreNodo) {
        this.nombreNodo = nombreNodo;
    }
    public String getTipoPrecio() {
        return tipoPrecio;
    }
    public void setTipoPrecio(String tipoPrecio) {
        this.tipoPrecio = tipoPrecio;
    }
    public String getNombreTipoPrecio() {
        return nombreTipoPrecio;
    }
    public void setNombreTipoPrecio(String nombreTipoPrecio) {
        this.nombreTipoPrecio = nombreTipoPrecio;
    }
    public Long getMonedero() {
        return monedero;
    }
    public void setMonedero(Long monedero) {
        this.monedero = monedero;
    }
    public Integer getCantidad() {
        return cantidad;
    }
    public void setCantidad(Integer cantidad) {
        this.cantidad = cantidad;
    }
    public Boolean getObligatorio() {
        return obligatorio;
    }
    public void setObligatorio(Boolean obligatorio) {
        this.obligatorio = obligatorio;
    }
    public String getEtiqueta() {
        return etiqueta;
    }
    public void setEtiqueta(String etiqueta) {
        this.etiqueta = etiqueta;
    }
    public Boolean getContrareembolso() {
        return contrareembolso;
    }
    public void setContrareembolso(Boolean contrareembolso) {
        this.contrareembolso = contrareembolso;
    }
}
