/*
 * Task queues an activity offers: delayed main-thread UI tasks, and Queue for the GL thread.
 */
package com.valtador.sheepong.common;

public interface IQueueableActivity {
    void QueueUITask(Runnable task);
    void QueueUITask( Runnable task, long timeMS );
    void ExecuteUITasks();
    void Queue(Runnable task);
}
