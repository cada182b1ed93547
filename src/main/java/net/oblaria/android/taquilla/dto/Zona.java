/*
 * Pairs the string campo with an array of Valores entries.
 */
package net.oblaria.android.taquilla.dto;

public class Zona {
        public String campo;
        public Valores[] valores;
}
