/* Stand-in for what MTR's stations, platforms and routes share: an id, a name, a colour, a mode. */
package org.mtr.core.data;

public abstract class NamedData {

    private final long id;
    private final String name;
    private final int color;

    protected NamedData(long id, String name, int color) {
        this.id = id;
        this.name = name;
        this.color = color;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public int getColor() {
        return color;
    }

    /** The stand-in railway runs trains only. */
    public TransportMode getTransportMode() {
        return TransportMode.TRAIN;
    }
}
