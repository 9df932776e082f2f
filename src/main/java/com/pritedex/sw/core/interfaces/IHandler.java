package com.pritedex.sw.core.interfaces;

import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A part of the switch that it calls with the values of one request.
 */
public abstract class IHandler {
    protected Log log = LogFactory.getLog(getClass());

    public abstract void process(Map map) throws Exception;
}
