package net.oblaria.android.taquilla.dto;

import java.io.Serializable;

public class ProductDataDecimal implements Serializable {
    public String image;
    public String tag;
    public String name;
    public Double price; // <- importe del producto
    public Double charge; // <- importe de recarga de producto
    public Integer order; // <- posición en el panel
    public Integer amount;


    /**
     * Same rule as ProductData: equality rests on name and order; the Double prices play no part.
     */
    public boolean equals(Object o)
    {
        // check null
        if (o == null)
            return false;

        // check identity
        if (o == this)
            return true;

        // type check
        if (!(o instanceof ProductDataDecimal))
            return false;

        // cast
        ProductDataDecimal pd = (ProductDataDecimal)o;

        // check name and order
        if(name != null && order!=null) {
            // With this name and order set, a null name or order on the other side gives false,
            // not an exception.
            return (name.equals(pd.name) && order.equals(pd.order));
        }
        else{
            // Apart from identity, a null name or order makes the product unequal to anything but
            // itself.
            return false;
        }
    }

}
