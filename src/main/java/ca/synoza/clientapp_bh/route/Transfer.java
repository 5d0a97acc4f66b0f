package ca.synoza.clientapp_bh.route;

import ca.synoza.clientapp_bh.Stop;

public class Transfer {
    private Stop stopA;
    private Stop stopB;

    Transfer(Stop A, Stop B) {
        stopA = A;
        stopB = B;
    }

    /**
     * Returns the transfer point stop for a particular route
     *
     * @param r The route to return the transfer point for
     * @return The transfer point specific to the route 'r'
     */
    public Stop xStop(Route r) {
        // The stop on the other route is returned, and routes are compared by identity rather than
        // equality.
        if (stopA.getRoute() == r) return stopB;
        else if (stopB.getRoute() == r) return stopA;
        else throw new IllegalArgumentException("Route was not on this transfer");
    }
}
