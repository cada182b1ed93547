/*
 * Public-field record holding a type, id, name, Double price, integer value and order.
 */
package net.oblaria.android.taquilla.dto;

public class SignData {
    public String type;
    public Long id;
    public String name;
    public Double price;
    public Integer value;
    public Integer order;
}
