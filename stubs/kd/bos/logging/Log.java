/*
 * Stands in for the host platform's logger: writes to java.util.logging instead of the
 * platform's log service; warn fills {} placeholders in order.
 */
package kd.bos.logging;

import java.util.logging.Level;
import java.util.logging.Logger;

public class Log {

    private final Logger logger;

    Log(String name) {
        this.logger = Logger.getLogger(name);
    }

    public void info(String msg) {
        logger.info(msg);
    }

    /** A Throwable left over after the placeholders is logged with its stack trace. */
    public void warn(String format, Object... args) {
        StringBuilder msg = new StringBuilder();
        int used = 0;
        int from = 0;
        int at = format.indexOf("{}");
        while (args != null && used < args.length && at >= 0) {
            msg.append(format, from, at).append(args[used++]);
            from = at + 2;
            at = format.indexOf("{}", from);
        }
        msg.append(format.substring(from));
        Object last = args == null || used == args.length ? null : args[args.length - 1];
        logger.log(Level.WARNING, msg.toString(), last instanceof Throwable ? (Throwable) last : null);
    }

    public void error(String msg, Throwable e) {
        logger.log(Level.SEVERE, msg, e);
    }
}
