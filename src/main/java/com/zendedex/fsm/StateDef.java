package com.zendedex.fsm;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Defines a single state of the state machine.
 * 
 * @param <StateType> The state enum.
 * @param <EventType> The event enum. 
 */
public class StateDef<StateType, EventType> {
    
    StateType state;
    StateDef<StateType, EventType> superStateDef;
    Callable<?> entryFunction;
    Callable<?> exitFunction;
    List<TransitionDef<StateType, EventType>> transitionDefs = new ArrayList<TransitionDef<StateType, EventType>>();
    StateType initialSubState;
    StateDef<StateType, EventType> lastActiveState = null;
    boolean trackHistory = false;
    StateMachine<StateType, EventType> stateMachine;
    
    StateDef(StateType state, StateMachine<StateType, EventType> stateMachine) {
        this.state = state;
        this.stateMachine = stateMachine;
    }

    /**
     * The super state must already have been registered with configureState, because the lookup
     * only searches existing definitions.
     */
    public StateDef<StateType, EventType> subStateOf(StateType superState) {
        StateDef<StateType, EventType> found = stateMachine.findStateDef(superState);
        if (found == null) throw new IllegalArgumentException("Super state not configured: " + superState);  
        superStateDef = found;
        return this;
    }

    public StateDef<StateType, EventType> trackHistory(boolean track) {
        trackHistory = track;
        return this;
    }

    /** Updates the last active state if history tracking is enabled.
     * 
     */
    void setLastActiveSubState(StateDef<StateType, EventType> subState) {
        if (trackHistory) {
            lastActiveState = subState;
        }
        
    }

    /** Initial sub state.
     * <p>
     * The first sub-state to enter. Must be a direct sub state of this state.
     * If not defined the state is a "leaf" state (final state of a branch)
     */
    public StateDef<StateType, EventType> initialSubState(StateType initialSubState) {
        this.initialSubState = initialSubState;
        //TODO validate this is a valid sub-state
        return this;
    }

    /** Callable to execute when entering the state. */
    public StateDef<StateType, EventType> onEntry(Callable<?> func) {
        stateMachine.prepareFunction(func);
        entryFunction = func;
        return this;
    }

    /** Callable to execute when exiting the state. */
    public StateDef<StateType, EventType> onExit(Callable<?> func) {
        stateMachine.prepareFunction(func);
        exitFunction = func;
        return this;
    }
    
    /** Defines a transition for given event and optional end state.
     * 
     * @param event the event that triggers the transition. If <code>null</code> then this is defined as transition for any event. Transitions are checked in the order they were defined.
     * @param endState when given the transition also ends with a state switch to this state, otherwise it is an internal transition.
     * @return A new transition definitions builder for the new transition.
     */
    public TransitionDef<StateType, EventType> when(EventType event, StateType endState) {
        TransitionDef<StateType, EventType> transition = new TransitionDef<StateType, EventType>(this, event, endState);
        transitionDefs.add(transition);
        return transition;
    }

    /** Defines a transition on given event with default behavior.
     *
     * When fired this transition is an internal transition with no action to perfrom.
     * This may be amended through the returned {@link TransitionDef}.
     * 
     * @param event the event that triggers the transition. If <code>null</code> then this is defined as transition for any event. Transitions are checked in the order they were defined.
     * @return A new transition definitions builder for the new transition.
     */
    public TransitionDef<StateType, EventType> when(EventType event) {
        return when(event, null);
    }

    /** Defines a transition on any event that leads to end state (external transition).
     * <p>
     * This allow defining a state switch that applies to any incoming event.
     * 
     * @param endState The state to switch to.
     * @return A new transition definitions builder for the new transition.
     */
    public TransitionDef<StateType, EventType> whenAny(StateType endState) {
        return when(null, endState);
    }

    /** Defines an internal transition on any event that does not lead to a state switch (internal transition).
     * 
     * @return A new transition definitions builder for the new transition.
     */
    public TransitionDef<StateType, EventType> whenAnyInternal() {
        return when(null, null);
    }

    /** End state definition and get back to the state machine definition builder.
     */
    public StateMachine<StateType, EventType> end() {
        return stateMachine;
    }

    /** Returns the first transition def that accept the given incoming event.
     * 
     * If no matching transition is found, <code>null</code> is returned.
     * The search is done first on this state and then it walks up the super definition hierarchy looking for the first match.
     */
    TransitionDef<StateType, EventType> acceptFirst(EventType event) {
        StateDef<StateType, EventType> currentDef = this;
        while (currentDef != null) {
            for (TransitionDef<StateType, EventType> transitionDef : currentDef.transitionDefs) {
                if (transitionDef.accept(event)) return transitionDef;
            }
            currentDef = currentDef.superStateDef;
        }
        return null;
    }

}
