/*
 * Checks StatefulTaskSchedulerImpl's two kinds of task using a two-state enum. Sticky tasks run on
 * every entry into their state; once tasks run on the next entry only. Either kind runs at once
 * when registered for the current state.
 */
package com.ralnetro.icpooch.conference;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class StatefulTaskSchedulerTest {

    private enum State { A, B }

    @Test
    public void stickyTasksRunOnEveryEntryAndOnceTasksOnTheNextOnly() {
        List<String> runs = new ArrayList<>();
        StatefulTaskScheduler<State> scheduler = new StatefulTaskSchedulerImpl<>(State.A);
        scheduler.runStickyWhenInState(State.A, () -> runs.add("sticky A"));
        scheduler.runOnceWhenInState(State.B, () -> runs.add("once B"));
        scheduler.runOnceWhenInState(State.A, () -> runs.add("once A now"));

        scheduler.moveToState(State.B);
        scheduler.moveToState(State.A);
        scheduler.moveToState(State.B);

        // Trace, starting in A: "sticky A" and "once A now" run at registration. Entering B runs
        // "once B", entering A again runs "sticky A", and the final entry into B runs nothing.
        assertEquals("[sticky A, once A now, once B, sticky A]", runs.toString());
    }
}
