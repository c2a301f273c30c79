/*
 * Three integer priority levels passed to job Params; LoggerJob uses LOW.
 */
package com.syromex.bigdl.core.jobs;

public final class JobPriority {

    public static final int HIGH = 200;

    public static final int MEDIUM = 100;

    public static final int LOW = 10;

}
