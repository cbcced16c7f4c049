/*
 * Checks the web map end to end over real HTTP. A game started once in a temporary folder is
 * driven by text commands, and a place and a road are added to its network. The test then checks
 * the served page, the 404 for any other path, and the JSON data. The data request is answered
 * only while the game ticks, so data() sends it asynchronously and ticks between short waits.
 * Plain page requests use the blocking get(). After leaving the world the service must stop, clear
 * its URL and refuse connections.
 */
package bili.dongsz.howtogo.webmap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.client.RoadStore;
import bili.dongsz.howtogo.road.RoadClass;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.road.RoadSegment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

class WebMapServiceTest {

    /**
     * One client serves every request in the class; pinning HTTP/1.1 keeps it from attempting an
     * HTTP/2 upgrade against the local server.
     */
    private final HttpClient http = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    /**
     * Runs once for the whole class, so every test shares one game whose files live in this
     * temporary directory.
     */
    @BeforeAll
    static void startGame(@TempDir Path dir) {
        Game.start(dir);
    }

    /**
     * Blocking send with no ticking, so it only suits requests that the server answers on its own,
     * such as the page and the 404 below.
     */
    private HttpResponse<String> get(String url) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** The data is read on the client thread, so the game ticks until it answers. */
    private JsonObject data(String url) throws Exception {
        // Each of the 200 rounds ticks once and then waits 20 ms, giving about 4 seconds of
        // waiting before the request is given up as unanswered.
        CompletableFuture<HttpResponse<String>> answer = http.sendAsync(HttpRequest.newBuilder(URI.create(url)).build(),
                HttpResponse.BodyHandlers.ofString());
        for (int i = 0; i < 200; i++) {
            Game.run("tick");
            try {
                HttpResponse<String> response = answer.get(20, TimeUnit.MILLISECONDS);
                // The body is the failure message, so a server error shows its text in the test
                // report.
                assertEquals(200, response.statusCode(), response.body());
                return JsonParser.parseString(response.body()).getAsJsonObject();
            } catch (TimeoutException notYet) {
                // tick again
            }
        }
        // Reached only when every round timed out without a response.
        throw new AssertionError("no answer from " + url);
    }

    @Test
    void servesTheWorldItAutoStartedInAndClosesOnLeaving() throws Exception {
        // With auto-start on, WebMapService.tick() is expected to start the server once a world is
        // loaded, and the URL check below depends on that.
        RoadConfig.setWebMapAutoStart(true);
        try {
            // A tick with no world, as the game has between two worlds.
            Game.run("leave");
            Game.run("tick");
            Game.run("world WebMapServiceTest");
            // The player's x of 12 and z of -7 are the values read back from the data's player
            // object.
            Game.run("at 12 64 -7 90");
            RoadNetwork roads = RoadStore.get();
            roads.addNode(3, 64, 4, RoadNode.Type.POI, "Web Plaza");
            // Two vertices, (0,0) and (40,30), which the data is expected to send flattened as
            // [0,0,40,30].
            RoadSegment segment = roads.newSegment(RoadClass.ROAD, 64, 2);
            segment.addVertex(0, 0);
            segment.addVertex(40, 30);
            roads.addSegment(segment);
            // The world and the roads now exist, so this tick is the one that starts the server.
            WebMapService.tick();
            String url = WebMapService.url();
            // The server must listen on loopback only.
            assertTrue(url.startsWith("http://127.0.0.1:"), url);

            HttpResponse<String> page = get(url);
            assertEquals(200, page.statusCode());
            assertTrue(page.body().contains("<canvas") && page.body().contains("data.json"));
            assertEquals(404, get(url + "elsewhere").statusCode());

            JsonObject data = data(url + "data.json");
            JsonArray points = data.getAsJsonArray("roads").get(0).getAsJsonObject().getAsJsonArray("points");
            assertEquals(JsonParser.parseString("[0,0,40,30]"), points);
            JsonObject state = data.getAsJsonObject("state");
            assertEquals("Web Plaza", state.getAsJsonArray("places").get(0).getAsJsonObject().get("name").getAsString());
            assertEquals(12, state.getAsJsonObject("player").get("x").getAsDouble());
            assertEquals(-7, state.getAsJsonObject("player").get("z").getAsDouble());
            // Roads the page already has are not sent again.
            String key = data.get("roadsKey").getAsString();
            // Sending back the roadsKey from the previous answer as have makes the server send
            // roads as JSON null instead of the full list.
            assertTrue(data(url + "data.json?have=" + key).get("roads").isJsonNull());

            Game.run("leave");
            // After leaving the world this tick must stop the service; the old URL then refuses
            // connections, which the HTTP client reports as an IOException.
            WebMapService.tick();
            assertFalse(WebMapService.running());
            assertNull(WebMapService.url());
            assertThrows(IOException.class, () -> get(url));
        } finally {
            // Runs even when an assertion fails, so auto-start is off and the server is stopped
            // for any later test in the same game.
            RoadConfig.setWebMapAutoStart(false);
            WebMapService.stop();
        }
    }
}
