/*
 * Thin static wrapper over one platform log for schema runs: info takes a message and error logs a
 * throwable.
 */
package kd.data.idi.engine;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/** The log of schema runs. */
public class SchemaExecutorLogger {

    private static final Log LOG = LogFactory.getLog(SchemaExecutorLogger.class);

    public static void info(String msg) {
        LOG.info(msg);
    }

    public static void error(Throwable e) {
        LOG.error(e);
    }
}
