// Stand-in for the host platform's application log service: keeps the logs it is given, in order,
// so a caller can read them.
package kd.bos.servicehelper.log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.log.api.AppLogInfo;

public class LogServiceHelper {

    private static final List<AppLogInfo> LOGS = Collections.synchronizedList(new ArrayList<>());

    private LogServiceHelper() {
    }

    public static void addLog(AppLogInfo info) {
        LOGS.add(info);
    }

    /** Stand-in internals: the logs given so far. */
    public static List<AppLogInfo> getLogs() {
        return new ArrayList<>(LOGS);
    }
}
