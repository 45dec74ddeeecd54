/*
 * Runs tasks on a cached thread pool built by InitializedThreadFactory, so every pool thread calls
 * the static initializer hooks around its work. stop calls cancel on each task registered with
 * addTask. stopJoinable does the same, then shuts the pool down and waits a bounded time.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.logger.Log;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public final class TaskManager {
    
    private static final String TAG = "ThreadManeger";
    
    /**
     * Static, so one initializer serves the threads of every TaskManager.
     */
    private static ITaskInitializer mTaskInitializer;

    private final ExecutorService mExecutorService;
    
    private ArrayList<AbstractStoppableTask> mTasks;
    
    public TaskManager(JavaCore core) {
        mExecutorService = Executors.newCachedThreadPool(new InitializedThreadFactory());
        mTasks = new ArrayList<AbstractStoppableTask>();
    }

    public static void setTaskInitializer(ITaskInitializer initializer) {
        mTaskInitializer = initializer;
    }
    
    public static ITaskInitializer getTaskInitializser() {
        return mTaskInitializer;
    }

    public synchronized void stop() {
        Log.i(TAG, "Stopping ...");
        // Only tasks added through addTask are cancelled, and stop does not wait for them.
        for (AbstractStoppableTask task: mTasks) {
            task.cancel();
        }
        Log.i(TAG, "Stopped ...");
    }

    public synchronized void stopJoinable(long maxTime, TimeUnit unit) throws InterruptedException {
        Log.i(TAG, "Stopping joinable...");
        stop();
        mExecutorService.shutdown();
        // Returns after maxTime even if tasks are still running.
        mExecutorService.awaitTermination(maxTime, unit);
        Log.i(TAG, "Stopped joinable....");
    }

    public synchronized void execute(AbstractStoppableTask task) {
        // After shutdown, tasks are dropped instead of being rejected with an exception.
        if (!mExecutorService.isShutdown())
            mExecutorService.execute(task);
    }

    protected synchronized void addTask(AbstractStoppableTask task) {
        mTasks.add(task);
    }

    protected synchronized void removeTask(AbstractStoppableTask task) {
        mTasks.remove(task);
    }
    
    
    public static interface ITaskInitializer {
        public void onTaskStart();
        public void onTaskEnd();
    }

}
