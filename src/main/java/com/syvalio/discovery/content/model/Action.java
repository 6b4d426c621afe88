package com.syvalio.discovery.content.model;

import com.syvalio.discovery.activity.reader.action.Actor;
import com.syvalio.discovery.activity.reader.action.EventAssembler;

/**
 * Actions order by ascending sort value. Sort starts at 0, so actions that never change it compare
 * as equal.
 */
public abstract class Action implements EventAssembler.EventAssemblerVisitor, Comparable {

    protected int childPage;

    private int sort = 0;
    /**
     * Defaults to a tap trigger.
     */
    public String condition = "TAP";
    protected Actor actor;

    @Override
    public int compareTo(Object o) {
        // Throws ClassCastException if compared with anything that is not an Action.
        Action other = (Action) o;

        int result = Integer.valueOf(sort).compareTo(other.sort);

        return result;

    }

    /**
     * This is used to sort the actions
     */
    private int getSort() {
        return sort;
    }

    /**
     * This is used to sort the actions.
     */
    private void setSort(int sort) {
        this.sort = sort;
    }

    public final void setChildPage(int page) {
        childPage = page;
    }

    public final int getChildPage() {
        return childPage;
    }

    /**
     * This is used to populate the condition that needs to be used for this event
     */
    private void setCondition(String condition) {
        this.condition = condition;
    }

    /**
     * Returns the condition of this event.
     */
    private String getCondition() {
        return condition;
    }

    /**
     * Compares this action to another by sort order.
     */
    private int compareTo(Action another) {

        return Integer.valueOf(sort).compareTo(another.sort);
    }

    public abstract Actor getActor();

}
