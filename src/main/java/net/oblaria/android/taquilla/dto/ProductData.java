package net.oblaria.android.taquilla.dto;

import java.io.Serializable;

public class ProductData implements Serializable {
    public String image;
    public String tag;
    public String name;
    public Integer price; // <- importe del producto
    public Integer charge; // <- importe de recarga de producto
    public Integer order; // <- posición en el panel
    public Integer amount;


    /**
     * Equality rests on name and order only; image, tag, prices and amount are ignored.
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
        if (!(o instanceof ProductData))
            return false;

        // cast
        ProductData pd = (ProductData)o;

        // check name and order
        if(name != null && order!=null) {
            // With this name and order set, a null name or order on the other side gives false,
            // not an exception.
            return (name.equals(pd.name) && order.equals(pd.order));
        }
        else{
            // Apart from identity, a product whose name or order is null never equals anything,
            // not even a copy of itself.
            return false;
        }
    }

}
