/* Stand-in for MTR's Main: the simulators of the railway, one per dimension. MTR counts as loaded
   when the run names it (game.mods); the railway, of one dimension, is read from its section of the
   data file. */
package org.mtr.core;

import com.google.gson.JsonObject;

import java.util.List;

import org.mtr.core.simulation.Simulator;

import standin.Mods;

public class Main {

    private final Iterable<Simulator> simulators = () -> current().iterator();
    private JsonObject builtFrom;
    private List<Simulator> built = List.of();

    /** The simulators of the data now in force: none while MTR is not loaded. */
    private synchronized List<Simulator> current() {
        if (!Mods.loaded("mtr")) {
            return List.of();
        }
        JsonObject data = Mods.data("mtr");
        if (data != builtFrom) {
            builtFrom = data;
            built = data == null ? List.of() : List.of(new Simulator(data));
        }
        return built;
    }
}
