/*
 * Stands in for the host platform's upgrade executor: instead of the platform's deployment run it
 * takes an SQL file ("-" for none) and upgrade service class names from the command line, calls
 * every before hook, runs the file on the H2 database of -Ddb.url, calls every after hook and
 * prints one line per call. The exit status is 1 when a call failed.
 */
package kd.bos.service.upgrade;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.util.ExceptionUtils;

public class UpgradeRunner {

    private static final String VER = "1.0";
    private static final String ITERATION = "1";
    private static final String DB_KEY = "fa";

    public static void main(String[] args) throws Exception {
        String sqlFile = "-".equals(args[0]) ? null : args[0];
        String sqlFileName = sqlFile == null ? "" : new File(sqlFile).getName();
        List<IUpgradeService> services = new ArrayList<>(args.length);
        for (int i = 1; i < args.length; i++) {
            services.add((IUpgradeService) Class.forName(args[i]).getDeclaredConstructor().newInstance());
        }
        boolean failed = false;
        for (IUpgradeService service : services) {
            failed |= !call(service, true, sqlFileName);
        }
        if (sqlFile != null) {
            DB.execute(DBRoute.of(DB_KEY), "RUNSCRIPT FROM ?", new Object[]{sqlFile});
        }
        for (IUpgradeService service : services) {
            failed |= !call(service, false, sqlFileName);
        }
        System.exit(failed ? 1 : 0);
    }

    private static boolean call(IUpgradeService service, boolean before, String sqlFileName) {
        UpgradeResult result;
        try {
            result = before ? service.beforeExecuteSqlWithResult(VER, ITERATION, DB_KEY, sqlFileName)
                    : service.afterExecuteSqlWithResult(VER, ITERATION, DB_KEY, sqlFileName);
        } catch (Throwable e) {
            result = new UpgradeResult();
            result.setSuccess(false);
            result.setErrorInfo(ExceptionUtils.getExceptionStackTraceMessage(e));
        }
        boolean success = result != null && result.isSuccess();
        System.out.println(service.getClass().getName() + "\t" + (before ? "before" : "after") + "\t" + success
                + "\t" + oneLine(result == null ? null : result.getLog())
                + "\t" + oneLine(result == null ? null : result.getErrorInfo()));
        return success;
    }

    private static String oneLine(String text) {
        return text == null ? "" : text.replaceAll("\\s*[\\r\\n]+\\s*", " ");
    }
}
