package com.hp.mw.csf;

/**
 * Description of a product.
 */
public interface ProductDescriptor
{
}
