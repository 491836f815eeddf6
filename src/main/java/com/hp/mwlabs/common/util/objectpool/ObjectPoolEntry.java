package com.hp.mwlabs.common.util.objectpool;

/**
 * An object held by a pool. The pool's entries are also {@link ObjectDescription}s.
 */
public interface ObjectPoolEntry
{
}
