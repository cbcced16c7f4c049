/* Stand-in for Create (a mod): a node of a track graph (a track's end, a junction, a bend's end),
   found by its location and told apart by identity. */
package com.simibubi.create.content.trains.graph;

public final class TrackNode {

    TrackNode() {
    }
}
