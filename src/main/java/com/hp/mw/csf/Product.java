package com.hp.mw.csf;

/**
 * A service that describes itself as a product.
 */
public interface Product
{
   /**
    * @return the description of the product
    */
   public ProductDescriptor getProductDescriptor();
}
