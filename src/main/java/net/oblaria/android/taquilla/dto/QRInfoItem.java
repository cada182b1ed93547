/*
 * Pairs a string value with the SignData entry that gives its type.
 */
package net.oblaria.android.taquilla.dto;

public class QRInfoItem {

    public String value;
    public SignData type;

}
