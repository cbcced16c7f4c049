/* Stand-in for the game's joined-server entry: the stand-in game never joins one (only the type
   getCurrentServer() returns). */
package net.minecraft.client.multiplayer;

public class ServerData {

    public final String name;
    public final String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
