package com.ralnetro.icpooch.conference;

public interface StatefulTaskScheduler<S extends Enum> {
    /**
     * Advances to the given state.
     *
     * @param state a state in which tasks of this scheduler operate
     */
    void moveToState(S state);

    /**
     * Runs a given task when the scheduler reaches the given state.
     * If the scheduler is currently in the state, runs the task immediately.
     *
     * @param state a state in which tasks of this scheduler operate
     * @param task  a task to run
     */
    void runOnceWhenInState(S state, Runnable task);

    /**
     * Runs a given task when the scheduler enters the given state.
     * If the scheduler is currently in the state, runs the task immediately.
     * Further transitions to this state will cause the task to be run again.
     * The task will never stop repeating.
     *
     * @param state a state in which tasks of this scheduler operate
     * @param task  a task to run
     */
    void runStickyWhenInState(S state, Runnable task);
}
