package org.slf4j.impl;

import org.slf4j.spi.MDCAdapter;

import daldetec.logging.TagAdapter;

/**
 * SLF4J 1.x binds its MDC through this class name, so MDC calls reach TagAdapter.
 */
public class StaticMDCBinder {
    /**
     * The unique instance of this class.
     */
    public static final StaticMDCBinder SINGLETON = new StaticMDCBinder();

    private StaticMDCBinder() {
    }

    /**
     * Currently this method always returns an instance of
     * {@link daldetec.logging.TagAdapter}.
     */
    public MDCAdapter getMDCA() {
        // Returns a new adapter on each call.
        return new TagAdapter();
    }

    public String getMDCAdapterClassStr() {
        return TagAdapter.class.getName();
    }
}
