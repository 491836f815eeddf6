package com.hp.mw.common.util;

/**
 * Properties passed to an {@link Executor} with a piece of work.
 */
public interface ExecutionContext
{
}
