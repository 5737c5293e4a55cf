package com.zendedex.fsm;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Logger;

/** A finite state machine implementation.
 *
 * <p>
 * This state machine is an event driven machine. It is created using the builder API and started at a specific state.
 * <pre>
   StateMachine&lt;Stat, Evt&gt; sm = new StateMachine&lt;Stat, Evt&gt;(Stat.MYSTATE)
      .generalTarget(this)
      .configureState(Stat.MYSTATE)
          .subStateOf(Stat.PARENTSTATE)
          .initialSubState(Stat.SUBSTATE)
          .when(Evt.TRIGGER).end()
          .when(Evt.OTHERTRIGGER).end()
          .end()
      .start();
     
     sm.fireEvent(Evt.TRIGGER, arg1, arg2, ...);
     
       </pre>
 * 
 * It is then possible to switch to new states by firing events to the state machine.
 * <p>
 * The actual transition logic is created in the fluent definition of states and transitions.
 * <p>
 * For each configured state then the following is defined:
 * <ul>
 * <li> the super state (for state hierarchy). It is further possible to define a history marker if it has sub states (see {@link StateDef}).
 * <li> the appropriate transitions enabled for the state, each defining optional actions and condition to allow it.
 * <li> trigger functions to fire of when entering and exiting the state.
 * </ul>
 * 
 * 
 * @param <StateType> Enumeration of the states.
 * @param <EventType> Enumeration of the events.
 */
public class StateMachine<StateType, EventType> {
    private static final Logger LOG = Logger.getLogger(StateMachine.class.getSimpleName());

    private List<StateDef<StateType, EventType>> stateDefs = new ArrayList<StateDef<StateType, EventType>>();
    private StateType startState;
    private StateType endState;
    private StateDef<StateType, EventType> currentState;
    private EventInfo<EventType> currentEventInfo;
    private StateType targetEndState;
    private boolean debug = false;
    private StringBuilder debugBuilder = null;
    private ConcurrentLinkedQueue<EventInfo<EventType>> eventQueue = new ConcurrentLinkedQueue<EventInfo<EventType>>();
    private Object generalTarget;
    private boolean processingEventQueue;
    /**
     * Holds the transitions that apply to any state. It is not part of stateDefs and has no state
     * value, and it is consulted only after the current state and all its super states have found
     * no match.
     */
    private StateDef<StateType, EventType> stateWildcardTransitions = new StateDef<StateType, EventType>(null, this);

    /** Creates a state machine that starts on given start state.
     * <p>
     * Without an end state the machine stays active once it has been started.
     * <p>
     * Typical usage will thus be:
     * <pre>
       new StateMachine&lt;Stat, Evt&gt;(Stat.STARTSTATE)
          .configureState(Stat.MYSTATE).&hellip;.end()
          .configureState(Stat.STARTSTATE).&hellip;.end()
          .configureState(Stat.END)
              .when(Evt.OK).then(Stat.STARTSTATE)
              .end()
          .compile()
          .start();
       </pre>
     * 
     * @param startState The state we should enter when the state machine is started.
     */
    public StateMachine(StateType startState) {
        this.startState = startState;
    }

    /** Creates a state machine that starts on given start state and ends on given end state.
     * <p>The end state is by default an endless loop, which means the last state never ends or reaches the end of the machine.
     * However explicitly defining an end state allows finite machines.
     * <p>
     * The state machine reaches then an end condition for which no further transition can be run.
     * It is still possible to restart an end machine by calling {@link #start()} on it.
     * 
     * @param startState The state we should enter when the state machine is started.
     * @param endState The state at which the machine ends after it has reached it. In this case {@link #isActive()} will return <code>false</code>.
     * 
     */
    public StateMachine(StateType startState, StateType endState) {
        this.startState = startState;
        this.endState = endState;
    }
    
    /** Defines a General object to use as a target when reflecting on methods.
     * <p>
     * If this is defined then any functions will be set with this target object unless it has already been set with its own target.
     * 
     * @param target
     */
    public StateMachine<StateType, EventType> generalTarget(Object target) {
        generalTarget = target;
        return this;
    }
    
    /** Turns debugging on or off.
     * <p>
     * When debugging is on the state machine will log all transitions using standard logging.
     * 
     * @param debug When <code>true</code> debugging is enabled.
     */
    public StateMachine<StateType, EventType> debug(boolean debug) {
        this.debug = debug;
        return this;
    }
    
    /** Starts the creation of a new {@link StateDef} for given state to Configure.
     * 
     * Once done with configuring the state call {@link StateDef#end()} to return to the parent state machine definition.
     * 
     * @param state
     * @return a builder instance to continue the configuration.
     */
    public StateDef<StateType, EventType> configureState(StateType state) {
        StateDef<StateType, EventType> stateDef = new StateDef<StateType, EventType>(state, this);
        stateDefs.add(stateDef);
        return stateDef;
    }
    
    /** Define a transition for event valid for any state.
     * <p>
     * The transition defined here will be used as fallback if the current state does not define a transition for the event.
     * 
     * @param event
     */
    public TransitionDef<StateType, EventType> forAnyStartState(EventType event) {
        return stateWildcardTransitions.when(event);
    }
    
    /** Define a transition to an end state for event valid for any state.
     * <p>
     * The transition defined here will be used as fallback if the current state does not define a transition for the event.
     * 
     * @param event
     * @param endState The state to which we transition to.
     */
    public TransitionDef<StateType, EventType> forAnyStartState(EventType event, StateType endState) {
        return stateWildcardTransitions.when(event, endState);
    }
    
    /** Compiles the fluent state machine definition into something usable.
     * <p>
     * Mostly for now this validates that states and transitions have indeed been defined.
     * 
     */
    public StateMachine<StateType, EventType> compile() {
        if (startState == null) throw new IllegalStateException("start state not defined");
        if (stateDefs.isEmpty()) throw new IllegalStateException("no stateDefs defined");
        boolean transitionsDefined = !stateWildcardTransitions.transitionDefs.isEmpty();
        Iterator<StateDef<StateType, EventType>> iter;
        if (!transitionsDefined) {
            iter = stateDefs.iterator();
            while (iter.hasNext()) {
                StateDef<StateType, EventType> next = iter.next();
                if (!next.transitionDefs.isEmpty()) {
                    transitionsDefined = true;
                    break;
                }
            }
        }
        if (!transitionsDefined) throw new IllegalStateException("no transitionDefs defined");
        return this;
    }

    /** Starts the state machine.
     * <p>
     * This resets the machine and enters the start state.
     * <p>
     * After construction the state machine is not active. A typical usage is: 
     * <pre>
       new StateMachine&lt;Stat, Evt&gt;(Stat.STARTSTATE)
          // state definitions
          .compile() // this will validate the configuration
          .start(); // this will start the state machine and get it to enter the initial state
       </pre>
     * 
     */
    public synchronized StateMachine<StateType, EventType> start() {
        currentState = null;
        targetEndState = null;
        currentEventInfo = null;
        eventQueue.clear();
        enterState(startState);
        return this;
    }
    
    /** Returns the configured state def for the given state or <code>null</code> if not found.
     * 
     * @param stateType
     * @return the state or <code>null</code>;
     */
    StateDef<StateType, EventType> findStateDef(StateType stateType) {
        // Linear search. If a state is configured twice, only the first definition is ever found.
        for (StateDef<StateType, EventType> next : stateDefs) {
            if (stateType.equals(next.state)) return next; 
        }
        return null;
    }
    
    /** Checks whether the current state or one of its super state if that state.
     * 
     * @param stateType The state to check.
     * @return <code>true</code> if this state or one of its super states is the state.
     */
    public boolean isInState(StateType stateType) {
        StateDef<StateType, EventType> stateDef = findStateDef(stateType);
        return isInState(stateDef);
    }

    /** Checks whether the current state or one of its super state if that state.
     * 
     * @param stateDef The state to check.
     * @return <code>true</code> if this state or one of its super states is the state.
     */
    public boolean isInState(StateDef<StateType, EventType> stateDef) {
        return isSameOrSubStateOf(currentState, stateDef);
    }
    
    /** Checks whether a given state definition is the same or a sub state definition of a second state definition
     * 
     * @param existingState
     * @param desiredSuperState
     * @return <code>true</code> if the desired state is the same as the other state or a super state of the other state.
     */
    public boolean isSameOrSubStateOf(StateDef<StateType, EventType> existingState, StateDef<StateType, EventType> desiredSuperState) {
        // The identity check also covers the case where both are null. Otherwise the chain is
        // compared by state value, walking up superStateDef.
        if (desiredSuperState == existingState) return true;
        if (desiredSuperState == null || existingState == null) return false;
        StateDef<StateType, EventType> current = existingState;
        while (current != null) {
            if (desiredSuperState.state.equals(current.state)) return true;
            current = current.superStateDef;
        }
        return false;
    }

    /** The enum constant of the current state.
     * <p>
     * If the state machine is not active, then this will be <code>null</code>.
     * 
     * @return the currentState
     */
    public synchronized StateType getCurrentState() {
        return currentState == null ? null : currentState.state;
    }

    /** The end state of the current transition.
     * <p>
     * Reset to <code>null</code> when the machine starts and after each processed event.
     * 
     * @return the targetEndState
     */
    public synchronized StateType getTargetEndState() {
        return targetEndState;
    }

    /** The argument to pass to the current event transitions.
     * 
     * This is only populated while a transition is being processed.
     * 
     * @return the arguments passed as args.
     */
    public synchronized Object[] getEventArgs() {
        return currentEventInfo == null ? null : currentEventInfo.args;
    }

    /** The currently fired event type.
     * <p>This is only populated while a transition is being processed. Else will be returned as <code>null</code>
     * 
     * @return the currentEventType
     */
    public synchronized EventType getEvent() {
        return currentEventInfo == null ? null : currentEventInfo.event;
    }

    /** Indicates if the state machine is currently active.
     * <p>
     * If the state machine is active then its current state is not <code>null</code>. The state machine will remain active until an explicit final state is reached.
     * 
     * @return <code>true</code> if the state mahcine is active.
     */
    public synchronized boolean isActive() {
        return currentState != null;
    }
    
    /** Fires an event to the state machine triggering a state transition if possible.
     * <p>
     * This respects the built in state machine transition logic to process or ignore the event.
     * The state machine does not do actual action, but the configured functions will be called back according the transition definition.
     * All callback will be done in the calling thread. After the event has been processed all pending queued events will also be processed.
     * 
     * @param event The event type to process.
     * @param args Arguments to be used when firing state transition methods.
     */
    public void fireEvent(EventType event, Object... args) {
        queueEvent(event, args);
        processEventQueue();
    }

    /** Queues the event for firing later.
     * <p>
     * Use this if we currently are processing a transition.
     * 
     * @param event
     * @param args
     */
    public void queueEvent(EventType event, Object... args) {
        eventQueue.offer(new EventInfo<EventType>(event, args));
    }

    /**
     * The flag stops reentry. A callback that calls fireEvent on the same thread passes through
     * the reentrant lock, queues its event and returns at once. The outer loop then picks up that
     * event after the current one finishes. If an event throws, the flag is reset and the
     * remaining events wait for the next fireEvent.
     */
    private synchronized void processEventQueue() {
        if (processingEventQueue) return;
        try {
            processingEventQueue = true;
            while(!eventQueue.isEmpty()) {
                EventInfo<EventType> eventInfo = eventQueue.poll();
                // Keeps the loop from acting on an empty poll while other threads offer or drain
                // the queue.
                if (eventInfo != null) {
                    executeEvent(eventInfo);
                }
            }
        } finally {
            processingEventQueue = false;
        }
    }


    private synchronized boolean executeEvent(EventInfo<EventType> eventInfo) {
        //not active, cannot process event
        if (currentState == null) return false;
        if (currentEventInfo != null) throw new IllegalStateException("Another event is currently executing. Use queueEvent() instead.");
        try {
            currentEventInfo = eventInfo;
            // Lookup order: current state, then its super states, then the wildcard transitions.
            TransitionDef<StateType, EventType> bestTransition = currentState.acceptFirst(eventInfo.event);
            if (bestTransition == null) bestTransition = stateWildcardTransitions.acceptFirst(eventInfo.event);
            if (bestTransition == null) {
                if (debug) debug("No transition found on state " + currentState.state + " for event " + eventInfo.event);
                return false;
            }
            if (debug) {
                debug("Executing transition on state " + currentState.state
                        + " for event " + eventInfo.event
                        + " to state " + ( bestTransition.endState == null ? currentState.state : bestTransition.endState )
                        + ( bestTransition.actionFunction == null ? " (no action)" : " with action function" ) 
                        );
            }
            // The action runs before any exit or entry callable, while getEvent and getEventArgs
            // still return this event.
            targetEndState = bestTransition.endState == null ? currentState.state : bestTransition.endState;
            invoke(bestTransition.actionFunction);
            if (bestTransition.endState == null) { // internal transition
                // Re-entering the current state makes the exit loop and the entry callables skip,
                // so an internal transition only runs its action.
                enterState(currentState);
            } else {
                enterState(bestTransition.endState);
            }
        } finally {
            currentEventInfo = null;
            targetEndState = null;
            // Reaching the configured end state makes the machine inactive. This runs in finally,
            // so it also happens when a callback throws.
            if (currentState != null && endState != null && endState.equals(currentState.state)) {
                currentState = null;
            }
        }
        return true;
    }

    private void enterState(StateType stateType) {
        StateDef<StateType, EventType> stateDef = findStateDef(stateType);
        if (stateDef == null) throw new IllegalArgumentException("State " + stateType + " not configured");
        enterState(stateDef);
    }

    /**
     * Example: A is the parent of B and D, and B is the parent of C. Going from C to D exits C and
     * records it in B's history, then exits B and records it in A's history, and stops at A
     * because A is an ancestor of D. Then D is entered. Going from C to B exits only C, and B is
     * not re-entered.
     */
    private void enterState(StateDef<StateType, EventType> targetState) {
        // first run through exit state callbacks for current state until we have a common super state
        while (currentState != null && !isSameOrSubStateOf(targetState, currentState)) {
            if (debug) debug("Exiting state " + currentState.state);
            invoke(currentState.exitFunction);
            // track history on super states if history tracking is enabled.
            if (currentState.superStateDef != null) {
                if (currentState.superStateDef.trackHistory)
                    currentState.superStateDef.setLastActiveSubState(currentState);
            }
            currentState = currentState.superStateDef;
        }
        
        boolean inTargetState = currentState != null && targetState.state.equals(currentState.state); 
        // at this point will start calling entry functions for all states missing.
        if (!inTargetState) {
            // Enters every ancestor of the target that is not already active. It walks outward
            // from the nearest parent, then runs entry callables outermost first.
            List<StateDef<StateType, EventType>> toEnter = new ArrayList<StateDef<StateType, EventType>>();
            StateDef<StateType, EventType> stackedState = targetState.superStateDef;
            while (stackedState != null && !isInState(stackedState)) {
                toEnter.add(0, stackedState);
                stackedState = stackedState.superStateDef;
            }
            for (StateDef<StateType, EventType> parentState : toEnter) {
                if (debug) debug("Entering parent state " + parentState.state);
                invoke(parentState.entryFunction);
            }
        }
        currentState = targetState;
        if (!inTargetState) {
            if (debug) debug("Entering state " + currentState.state);
            invoke(currentState.entryFunction);
        }
        // History takes precedence over the initial sub state and is consumed on use, so it
        // resumes only once. Recursion continues down to a leaf.
        if (currentState.lastActiveState != null && currentState.trackHistory) {
            StateDef<StateType, EventType> lastSubState = currentState.lastActiveState;
            currentState.setLastActiveSubState(null);
            //let's resume from that last state
            if (debug) debug("Resuming sub-state " + lastSubState.state  + " from history");
            enterState(lastSubState);
        } else if (currentState.initialSubState != null) {
            if (debug) debug("Starting initial sub-state " + currentState.initialSubState);
            enterState(currentState.initialSubState);
        }
    }


    /** Indicates the machine is currently in debug mode ({@link #debug(boolean)} has been set to true.
     * <p>
     * Intended to be used for instance in expensive debug only code.
     * 
     * @return <code>true</code> when debug is enabled.
     */
    public boolean isDebugging() {
        return debug;
    }

    /** Sets a string builder where any generated debug message will be appended.
     * <p>
     * Use this in case you want the debug information to be handle in some other way than logged.
     * 
     * @param debugBuilder
     */
    void setDebugBuilder(StringBuilder debugBuilder) {
        this.debugBuilder = debugBuilder;
    }

    /** Optionally logs the message, but only of debug has been enabled for this state machine.
     * 
     * @param message
     */
    void debug(String message) {
        if (debug) {
            if (debugBuilder != null) {
                debugBuilder.append(message).append("\n");
            } else {
                LOG.info(message);
            }
        }
    }

    private static void invoke(Callable<?> callable) {
        invokeTyped(callable);
    }

    /**
     * A null callable is a no-op that returns null. Runtime exceptions pass through unchanged, and
     * checked ones are wrapped in RuntimeException.
     */
    static <V> V invokeTyped(Callable<V> callable) {
        if (callable == null) return null;
        try {
            return callable.call();
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Only Function instances are bound, and only if a general target exists at the time the
     * function is registered. A target already bound is kept.
     */
    void prepareFunction(Callable<?> callable) {
        if (generalTarget != null 
                && callable != null 
                && callable instanceof Function) {
            Function f = (Function) callable;
            f.setTargetIfNotSet(generalTarget);
        }
    }

    /** Private internal class to group event type and event arguments into one object allowing it to be later processed.
     * 
     */
    private static final class EventInfo<EventType> {
        EventType event;
        Object[] args;
        EventInfo(EventType event, Object[] args) {
            this.event = event;
            this.args = args;
        }
    }


}
