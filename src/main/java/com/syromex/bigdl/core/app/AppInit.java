package com.syromex.bigdl.core.app;

import android.support.annotation.NonNull;

import java.util.PriorityQueue;

import timber.log.Timber;

/**
 * Start-up tasks. Classes queue them from their static initialisers; BaseApp loads those classes
 * and runs the queue once from onCreate, lowest priority number first (Db opens at 100 before
 * MemberData reads its cache at 200). Tasks of equal priority run in the order they were added.
 * A task added after the run is not run, so a class must be loaded by BaseApp for its task to
 * take part.
 */
public final class AppInit {

    private static final PriorityQueue<Task> tasks = new PriorityQueue<>();
    private static int added;
    private static boolean done;

    private AppInit() {
    }

    public static synchronized void addTask(int priority, @NonNull Runnable task) {
        if (done) {
            Timber.w("Start-up task %d added after start-up, not run", priority);
        } else {
            tasks.add(new Task(priority, added++, task));
        }
    }

    /**
     * Tasks queued while the run is going on (a task loading another class) still run, in
     * priority order among those left.
     */
    static void runTasks() {
        Task task;
        while ((task = next()) != null) {
            task.runnable.run();
        }
    }

    private static synchronized Task next() {
        Task task = tasks.poll();
        if (task == null) {
            done = true;
        }
        return task;
    }

    private static final class Task implements Comparable<Task> {
        final int priority;
        final int order;
        final Runnable runnable;

        Task(int priority, int order, Runnable runnable) {
            this.priority = priority;
            this.order = order;
            this.runnable = runnable;
        }

        @Override
        public int compareTo(@NonNull Task other) {
            if (priority != other.priority) {
                return priority < other.priority ? -1 : 1;
            }
            return order < other.order ? -1 : (order == other.order ? 0 : 1);
        }
    }
}
