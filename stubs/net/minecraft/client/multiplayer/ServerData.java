/* Stand-in for the game's joined-server entry: the stand-in game never joins one (only the type
   getCurrentServer() returns, and the address HowToGo reads from it). */
package net.minecraft.client.multiplayer;

public class ServerData {

    public String ip;
}
