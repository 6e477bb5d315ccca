package cern.nxcals.ds.importer.common;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ThreadFactory;

/**
 * Helpers shared by the importer programs.
 */
public final class Utils {

    private Utils() {
    }

    /**
     * Threads named after the format, e.g. "scheduler-%d" gives scheduler-0, scheduler-1... They are not
     * daemons, so a program whose work runs on them keeps running.
     */
    public static ThreadFactory createThreadFactory(String nameFormat) {
        return new ThreadFactoryBuilder().setNameFormat(nameFormat).setDaemon(false).build();
    }
}
