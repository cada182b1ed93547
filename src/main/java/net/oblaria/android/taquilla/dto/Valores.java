/*
 * Named list of string values with a maximum and an array of Long ids.
 */
package net.oblaria.android.taquilla.dto;

public class Valores {
    public String nombre;
    public String[] valores;
    public Integer maxValue;
    public Long[] ticketnField;
}
