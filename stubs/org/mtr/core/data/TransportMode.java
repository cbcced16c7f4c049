/* Stand-in for MTR's transport modes: the one the stand-in railway runs. */
package org.mtr.core.data;

public enum TransportMode {
    TRAIN
}
