/*
 * Builds threads that wrap each Runnable with the static TaskManager initializer hooks:
 * onTaskStart runs before it, and onTaskEnd runs after it returns.
 */
package cytevel.javacore.tasks;

import java.util.concurrent.ThreadFactory;

public class InitializedThreadFactory implements ThreadFactory {

    @Override
    public Thread newThread(Runnable r) {
        return new InitializedThread(r);
    }
    
    private class InitializedThread extends Thread {

        public InitializedThread(Runnable r) {
            super(r);
        }
        
        @Override
        public void run() {
            // Read once, so both hooks reach the same initializer. onTaskEnd is skipped if the
            // Runnable throws.
            TaskManager.ITaskInitializer initializer = TaskManager.getTaskInitializser();
            if (initializer != null)
                initializer.onTaskStart();
            super.run();
            if (initializer != null)
                initializer.onTaskEnd();
        }
    }

}
