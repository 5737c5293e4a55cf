package com.zendedex.fsm;

import java.util.concurrent.Callable;

/** Defines how to handle a given triggered state transition event on a given state.
 * <p>
 * A transition can have the following:
 * <li>an optional event trigger - If this is <code>null</code> then the transition is defined for any event type.
 * <li>an optional guard function.
 * <li>an endstate it transitions to. If <code>null</code> then the state machine will stay on the current state and do no state exit/entry functions. This is an internal transition which then only runs the action function.
 * <li>an optional action callable function. 
 * 
 */
public class TransitionDef<StateType, EventType> {
    
    StateDef<StateType, EventType> stateDef;
    EventType event;
    StateType endState;
    Callable<?> actionFunction;
    Callable<Boolean> guardFunction;

    TransitionDef(StateDef<StateType, EventType> stateDef, EventType event, StateType endState) {
        this.stateDef = stateDef;
        this.event = event;
        this.endState = endState;
    }

    /** Prevents the transition to happen unless the guard function return a Boolean <code>true</code> value.
     * <p>
     * If no guard function is defined then the transition will always happen if the event type is the one expected.
     * 
     * @param func the function to call to validate the transition.
     */
    public TransitionDef<StateType, EventType> onlyIf(Callable<?> func) {
        stateDef.stateMachine.prepareFunction(func);
        guardFunction = (Callable<Boolean>) func;
        return this;
    }

    /** Defines an end state to move to on this transition.
     * <p>
     * If no end state is defined the transition is an internal transition, in which the current state stays on.
     * This ends up calling the action function but no exit and entry states.
     * 
     * @return The transition definition for chaining.
     */
    public TransitionDef<StateType, EventType> then(StateType endState) {
        this.endState = endState;
        return this;
    }
    
    /** Defined how to react to next event if this transition was unsuccessful.
     * <p>
     * This simply creates a new default transition definition.
     * 
     * @return A new default transition on this state.
     */
    public TransitionDef<StateType, EventType> otherwise() {
        return stateDef.when(event);
    }

    /** Defined how to react to next event if this transition was unsuccessful.
     * <p>
     * This simply creates a new default transition definition.
     * 
     * @param endState The state the new transition switches to.
     * @return A new default transition on this state.
     */
    public TransitionDef<StateType, EventType> otherwise(StateType endState) {
        return stateDef.when(event, endState);
    }

    /** Function to call after the transition has been approved and before the states are switched.
     * 
     * @param func The function to call
     */
    public TransitionDef<StateType, EventType> perform(Callable<?> func) {
        stateDef.stateMachine.prepareFunction(func);
        actionFunction = func;
        return this;
    }

    /** Returns back to the state to continue defining that state.
     * @return the state definition this transition belongs to.
     */
    public StateDef<StateType, EventType> end() {
        return stateDef;
    }

    /** Checks whether a given event could trigger this transition if allowed.
     * 
     * @param incoming event to check.
     * @return <code>true</code> when the event type matches AND if defined the transition guard function has validated the event.
     */
    boolean accept(EventType incoming) {
        // A null event here is a wildcard. The guard is evaluated only after the event matches.
        return (incoming.equals(event) || event == null) && isGuardAccepting();
    }
    
    private boolean isGuardAccepting() {
        if (guardFunction == null) return true;
        Boolean result = StateMachine.invokeTyped(guardFunction);
        return result == null ? false : result; 
    }
    
    

}
