package com.hp.mwlabs.j2ee.containers.ejb.mdb;

/**
 * Constants of the message-driven bean container.
 */
public interface IMdbConstants
{
}
