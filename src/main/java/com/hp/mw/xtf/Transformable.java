package com.hp.mw.xtf;

import com.hp.mw.xtf.xml.sax.ImmutableXMLReader;

import org.w3c.dom.Node;

/**
 * Represents the basic information model that is passed
 * into the {@link com.hp.mw.xtf.XTF#transform} method.
 * You can get a Transformable's value as a
 * {@link org.w3c.dom.Node}, as a {@link java.lang.String},
 * or as an {@link com.hp.mw.xtf.xml.sax.ImmutableXMLReader}.
 */
public interface Transformable
{
    /**
     * Get the value of the transformable as a Node. If value of the transformable is not a Node then a
     * new  Node is created from the value of the transformable. If <code>null</code> is returned in any case
     * the transformation is aborted.
     *
     * @return The Node value of the transformable.  If <code>null</code> is returned then the transformation is aborted.
     * @see #requestNode
     */
    public Node demandNode ();

    /**
     * Get the value of the transformable as a Node. If value of the transformable is not a Node then
     * <code>null</code> is returned.
     *
     * @return The Node value of the transformable.  If <code>null</code> is returned then the transformation is aborted.
     * @see #demandNode
     */
    public Node requestNode ();

    /**
     * Get the value of the transformable as a String.
     *
     * @return The String value of the transformable.
     * @see #requestString
     *
     */
    public String demandString ();

    /**
     * Get the value of the transformable as a String. If value of the transformable is not a String
     * <code>null</code> is returned.
     *
     * @see #demandString
     */
    public String requestString ();

    /**
     * Get the value of the transformable as an ImmutableXMLReader
     *
     * @return an ImmutableXMLReader
     * @see #requestImmutableXMLReader
     */
    public ImmutableXMLReader demandImmutableXMLReader ();

    /**
     * Get the value of the transformable as an ImmutableXMLReader.  If value of the transformable is not an
     * ImmutableXMLReader then <code>null</code> is returned.
     *
     * @return an ImmutableXMLReader
     * @see #demandImmutableXMLReader
     */
    public ImmutableXMLReader requestImmutableXMLReader ();

}
