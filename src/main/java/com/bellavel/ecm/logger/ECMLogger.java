/*
 * Offers one shared SLF4J logger under a fixed name; never instantiated.
 */
package com.bellavel.ecm.logger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ECMLogger
{

    public static final Logger mainLogger = LoggerFactory.getLogger("mp.utils.ECM");

    private ECMLogger()
    {
    }
}
