/*
 * Builds a small nested state machine whose actions and guard are methods of the test itself,
 * named in Function objects and run on the object given to generalTarget. One test walks through a
 * refused guard, an event handled by the super state, entry and exit actions and the end state.
 * The other checks that compile refuses a machine configured with only its root.
 */
package com.zendedex.fsm;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class StateMachineTest {
    enum S { ROOT, IDLE, BUSY, DONE }
    enum E { GO, STOP, PING }

    /**
     * Actions append here in the order they run, so the final assertion checks both which ones ran
     * and their order.
     */
    public final List<String> log = new ArrayList<String>();
    /**
     * The GO guard returns this flag, so the test can refuse and then allow the same transition.
     */
    public boolean allowed = false;

    public void enterBusy() { log.add("enter busy"); }
    public void exitBusy() { log.add("exit busy"); }
    public void ping() { log.add("ping"); }
    public boolean isAllowed() { return allowed; }

    private StateMachine<S, E> build() {
        // ROOT is the start state and DONE the end state; start() lands in ROOT's initial
        // sub-state IDLE, as the first assertions check.
        return new StateMachine<S, E>(S.ROOT, S.DONE)
            .generalTarget(this)
            .configureState(S.ROOT).initialSubState(S.IDLE)
                .when(E.PING).perform(new Function("ping")).end()
                .end()
            .configureState(S.IDLE).subStateOf(S.ROOT)
                .when(E.GO, S.BUSY).onlyIf(new Function("isAllowed")).end()
                .end()
            .configureState(S.BUSY).subStateOf(S.ROOT)
                .onEntry(new Function("enterBusy")).onExit(new Function("exitBusy"))
                .when(E.STOP, S.DONE).end()
                .end()
            .configureState(S.DONE).end()
            .compile().start();
    }

    @Test
    public void guardedTransitionsSuperStateHandlersAndEndState() {
        StateMachine<S, E> sm = build();
        assertEquals(S.IDLE, sm.getCurrentState());
        assertTrue(sm.isInState(S.ROOT));

        sm.fireEvent(E.GO); // guard refuses
        assertEquals(S.IDLE, sm.getCurrentState());

        sm.fireEvent(E.PING); // handled by the super state, internal
        assertEquals(S.IDLE, sm.getCurrentState());

        allowed = true;
        sm.fireEvent(E.GO);
        assertEquals(S.BUSY, sm.getCurrentState());
        sm.fireEvent(E.STOP);
        assertFalse(sm.isActive());
        // PING ran its action without leaving IDLE, and STOP ran exitBusy on leaving BUSY before
        // the machine became inactive in DONE.
        assertEquals(List.of("ping", "enter busy", "exit busy"), log);
    }

    @Test
    public void unconfiguredMachineIsRefused() {
        try {
            // With only ROOT configured, compile must throw IllegalStateException; fail() is
            // reached only if compile returns.
            new StateMachine<S, E>(S.ROOT).configureState(S.ROOT).end().compile();
            fail();
        } catch (IllegalStateException expected) {
        }
    }
}
