/*
 * Passes each transformable through unchanged, printing its string form to standard output on the
 * way, and logs init and destroy at flow level through the logger handed to init.
 */
package com.hp.mw.xtf.transformlets.logger;

import com.hp.mw.common.util.logging.LogConstants;
import com.hp.mw.xtf.Transformable;
import com.hp.mw.xtf.TransformationContext;
import com.hp.mw.xtf.Transformlet;
import com.hp.mw.xtf.logging.Logger;

import org.w3c.dom.Node;

public class LoggingTransformlet implements Transformlet {

	private Logger m_logger = null;

	public LoggingTransformlet() {
	}

	public void init(Node node, Logger logger) {
		m_logger = logger;
		m_logger.log(LogConstants.LOG_LEVEL_FLOW, this + ": init() ");
	}

	public Transformable transform(
		Transformable t,
		TransformationContext context) {

		System.out.println(t.demandString());
		return t;
	}

	/**
	 * Relies on init having stored the logger first, since m_logger starts as null.
	 */
	public void destroy() {
		m_logger.log(LogConstants.LOG_LEVEL_FLOW, this + ": destroy()");
	}

}
