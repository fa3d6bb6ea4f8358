/*
 * Runs a Task through an Executor chosen per task and reports the outcome to an optional callback.
 * Foreground tasks go to TaskExecutor.IMMEDIATE_EXECUTOR. Background tasks go to the host a
 * subclass supplies, and fall back to that same immediate executor when the subclass returns null.
 * The wrapped runnable calls task.schedule() and passes its boolean result to the callback as the
 * failed flag.
 */
package im.yixin.gamesdk.inner.support.infra;

import java.util.concurrent.Executor;

public abstract class AbstractTaskWorker {
    
    public static interface ExecuteCallback {
        
        /**
         * <p>回调方法</p>
         * @param task 执行完毕的任务对象
         * @param failed 任务调度的返回值
         */
        void onExecuted(Task task, boolean failed);
    }

    private ExecuteCallback executeCallback;
    
    /**
     * @param executeCallback 任务结束回调
     */
    public void setExecuteCallback(ExecuteCallback executeCallback) {
        this.executeCallback = executeCallback;
    }
    
    /**
     * <p>任务宿主。</p>
     * @param task 指定的任务
     * @return executor
     */
    protected abstract Executor getTaskHost(Task task);
    
    /**
     * <p>执行任务。</p>
     * @param task 执行的任务
     */
    public void execute(Task task) {
        this.getExecutor(task).execute(this.getRunnable(task));
    }
    

    /**
     * <p>获取任务执行器</p>
     * @param task 执行的任务
     * @return 任务的执行器Executor，非后台任务或无宿主时为立即执行
     */
    private final Executor getExecutor(Task task) {
        Executor executor;
        
        if (!task.info.background) {
            executor = TaskExecutor.IMMEDIATE_EXECUTOR;
        } else {
            executor = getTaskHost(task);
            
            if(executor == null) {
                executor = TaskExecutor.IMMEDIATE_EXECUTOR;
            }
        }
        
        return executor;
    }
    
    /**
     * @param task 执行的任务
     * @return 可执行的任务
     */
    private final Runnable getRunnable(final Task task) {
        return new Runnable() {
            
            @Override
            public void run() {
                boolean failed = task.schedule();
                
                // The callback field is read when the runnable runs, not when execute is called,
                // so a callback set or cleared in between takes effect.
                if (executeCallback != null){
                    executeCallback.onExecuted(task, failed);
                }
            }
            
        };
    }
}
