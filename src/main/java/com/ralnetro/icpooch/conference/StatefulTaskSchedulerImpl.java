/*
 * Keeps a current enum state and two task lists per state. Sticky tasks run on every entry to
 * their state; one-shot tasks run on the next entry and are then dropped. Every method is
 * synchronized and runs tasks on the calling thread while holding the lock, which is reentrant, so
 * a task can call back into the scheduler without deadlocking.
 */
package com.ralnetro.icpooch.conference;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class StatefulTaskSchedulerImpl<S extends Enum>
        implements StatefulTaskScheduler<S> {
    private S mCurrentState;
    private Map<S, List<Runnable>> mStickyTasksMap =
            new Hashtable<S, List<Runnable>>();
    private Map<S, List<Runnable>> mEphemeralTasksMap =
            new Hashtable<S, List<Runnable>>();

    public StatefulTaskSchedulerImpl(S initialState) {
        mCurrentState = initialState;
    }

    @Override
    public synchronized void moveToState(S state) {
        // The state is set before tasks run, so a task that registers for this state runs
        // immediately instead of being queued.
        mCurrentState = state;

        List<Runnable> stickyTasks = mStickyTasksMap.get(state);
        List<Runnable> ephemeralTasks = mEphemeralTasksMap.get(state);

        // Sticky tasks run before one-shot tasks; on CONNECTED, for example, the service starts
        // its away timer before a queued leave runs.
        runTaskList(stickyTasks);
        runTaskList(ephemeralTasks);
        // Clearing after the run means a later move to the same state repeats only the sticky
        // tasks.
        if (ephemeralTasks != null) {
            ephemeralTasks.clear();
        }
    }

    private void runTaskList(List<Runnable> taskList) {
        if (taskList != null) {
            for (Runnable task: taskList) {
                task.run();
            }
        }
    }

    @Override
    public synchronized void runStickyWhenInState(S state, Runnable task) {
        // Duplicates are kept, so the same Runnable added twice runs twice on each entry.
        if (! mStickyTasksMap.containsKey(state)) {
            mStickyTasksMap.put(state, new ArrayList<Runnable>());
        }
        List<Runnable> stickyTasks = mStickyTasksMap.get(state);

        stickyTasks.add(task);

        if (state == mCurrentState) {
            task.run();
        }
    }

    @Override
    public synchronized void runOnceWhenInState(S state, Runnable onceTask) {
        // If already in the state, the task runs now and nothing is stored; otherwise it waits for
        // the next moveToState into that state.
        if (state == mCurrentState) {
            onceTask.run();
        } else {
            if (! mEphemeralTasksMap.containsKey(state)) {
                mEphemeralTasksMap.put(state, new ArrayList<Runnable>());
            }
            List<Runnable> ephemeralTasks = mEphemeralTasksMap.get(state);
            ephemeralTasks.add(onceTask);
        }
    }
}
