/*
 * Base for runnable jobs. run() checks connectivity: if the task needs a connection and none
 * exists, it calls onNoConnection instead. Otherwise it registers the task with the task manager,
 * runs execute() and then removes it. Subclasses supply execute, cancel and isConnectionNeeded.
 */
package cytevel.javacore.tasks;

import cytevel.javacore.JavaCore;
import cytevel.javacore.db.DataBaseAdapter;
import cytevel.javacore.managers.ConnectionManager;

public abstract class AbstractStoppableTask implements Runnable {

    private JavaCore mJavaCore;

    public AbstractStoppableTask(JavaCore javaCore) {
        mJavaCore = javaCore;
    }

    public JavaCore getJavaCore() {
        return mJavaCore;
    }

    public DataBaseAdapter getDataBaseAdapter() {
        return mJavaCore.getDataBaseAdapter();
    }

    public abstract void execute();

    public abstract void cancel();

    protected abstract boolean isConnectionNeeded();

    /**
     * Does nothing by default; subclasses override it to report the skipped run.
     */
    protected void onNoConnection() {

    }

    public void run() {

        if (!ConnectionManager.isConnected() && isConnectionNeeded()) {
            onNoConnection();
        } else {
            mJavaCore.getTaskManager().addTask(this);
            execute();
            mJavaCore.getTaskManager().removeTask(this);
        }
    }

}
