/*
 * Wraps a mock manager as a Component; the manager is only stored and never read here.
 */
package ch.dorlevan.nxdroid.wall.accessors.mock;

import ch.dorlevan.nxdroid.wall.mock.MockManager;
import ch.dorlevan.nxdroid.wall.scheduling.Component;

public final class ComponentHolder implements Component {
    private MockManager delegate;

    public ComponentHolder(MockManager mockManager) {
        this.delegate = mockManager;
    }
}
