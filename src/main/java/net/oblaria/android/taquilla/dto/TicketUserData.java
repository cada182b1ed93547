/*
 * Holds one ticket line of a user: its id, display name, unit price and count, read and set
 * through plain accessors. It is Serializable, so an instance can be put into an Intent or Bundle
 * extra.
 */
package net.oblaria.android.taquilla.dto;

import java.io.Serializable;

/**
 * A ticket held by a user: its id, label, price and how many are held.
 */
public class TicketUserData implements Serializable {
    private String ticketid;
    private String name;
    /**
     * Price and amount are boxed, so an unset value reads as null, and unboxing it into a double
     * or int throws NullPointerException.
     */
    private Double price;
    private Integer amount;

    public String getTicketid() {
        return ticketid;
    }

    public void setTicketid(String ticketid) {
        this.ticketid = ticketid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Double getPrice() {
        return price;
    }

    public void setPrice(Double price) {
        this.price = price;
    }

    public Integer getAmount() {
        return amount;
    }

    public void setAmount(Integer amount) {
        this.amount = amount;
    }
}
