package com.dalvania.view.fragment;

/**
 * Communicator is the interface between the
 * FragmentActivity and its fragment. If the fragment
 * needs to send data to the activity, it has to use
 * the communicator in order to send data to the
 * activity
 */
public interface Communicator {
    /**
     * Passes a string payload from a fragment to its activity.
     */
    public void respond(String data);
    /**
     * Reports a named action to the activity.
     */
    public void actionSelected(String action);
}
