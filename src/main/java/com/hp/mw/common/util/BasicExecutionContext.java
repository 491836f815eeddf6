package com.hp.mw.common.util;

/**
 * An execution context without properties.
 */
public class BasicExecutionContext implements ExecutionContext
{
}
