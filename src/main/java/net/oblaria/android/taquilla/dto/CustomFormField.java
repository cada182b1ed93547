/*
 * Public-field holder for one custom form field; SecurityConf carries an array of these in acffs.
 */
package net.oblaria.android.taquilla.dto;

public class CustomFormField {

    public String idIdioma;
    public Long idCategoriaEvento;
    public String nombreCampo;
    public String descripcion;
    public Long idFormField;
    public String tipo;
    public String validacion;
    public Integer valorInicial;
    public Integer maxLength;

}
