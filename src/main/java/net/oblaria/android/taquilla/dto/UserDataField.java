/*
 * Serializable pair of a form-field id and the string value given for it, readable either through
 * the public fields or through the accessors.
 */
package net.oblaria.android.taquilla.dto;

import java.io.Serializable;

/*
 * Datos de tipo custom del usuario.
 */

public class UserDataField implements Serializable  {

    public UserDataField(){

    }

    public Long idFormField;
    public String valor;

    public Long getIdFormField() {
        return idFormField;
    }

    public void setIdFormField(Long idFormField) {
        this.idFormField = idFormField;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }


}
