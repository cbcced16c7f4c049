/*
 * Drives the destination picker, the place editor and the place notes screens by sending text
 * commands to Game, then reads the results from the drawn text and the files on disk. The game
 * starts once for the class. Each test calls enter, which switches to a named world, writes
 * roads.json with the given nodes, deletes any notes file and reloads both stores, so no test sees
 * places or notes left by another. After every test the screen is closed and the navigation target
 * cleared. The nested classes cover picking, editing and note limits; the last test covers notes
 * whose place has been removed.
 */
package bili.dongsz.howtogo.client;

import static bili.dongsz.howtogo.TestGame.clickText;
import static bili.dongsz.howtogo.TestGame.yOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bili.dongsz.howtogo.api.DestinationSources;
import bili.dongsz.howtogo.place.PlaceDetails;
import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.DestinationSource;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Game;

/** The destination screen, the place editor and the notes screens, driven through the stand-in game. */
class PlaceScreensTest {

    /**
     * Static, so the single game started in start() keeps one directory for every test, nested
     * ones included.
     */
    @TempDir
    static Path gameDir;

    /**
     * Two places, one with a Chinese name and one with a shop kind, plus a junction, which the
     * editor must refuse as no place.
     */
    private static final String BEIJING = "{\"id\":1,\"x\":100,\"y\":64,\"z\":20,\"type\":\"poi\",\"name\":\"北京站\"}";
    private static final String HARBOR =
            "{\"id\":2,\"x\":-40,\"y\":70,\"z\":300,\"type\":\"poi\",\"name\":\"Harbor Market\",\"kind\":\"shop\"}";
    private static final String JUNCTION = "{\"id\":3,\"x\":0,\"y\":64,\"z\":0,\"type\":\"junction\"}";

    @BeforeAll
    static void start() {
        Game.start(gameDir);
    }

    @AfterEach
    void closeScreen() {
        Screens.set(null);
        Navigation.clear();
    }

    /** Enters a world whose roads file holds these nodes and which has no notes yet; the roads file. */
    private static Path enter(String world, String... nodes) throws IOException {
        Game.run("world " + world);
        // The path depends on the world just entered, so it is looked up only after the world
        // command.
        Path roads = WorldFiles.worldFile("roads.json");
        Files.createDirectories(roads.getParent());
        writeRoads(roads, nodes);
        // Deleting the notes file before reloading matters because two Notes tests reuse the
        // PlacesLimits world and would otherwise see each other's notes.
        Files.deleteIfExists(WorldFiles.worldFile("place_details.json"));
        PlaceDetailStore.reload();
        return roads;
    }

    private static void writeRoads(Path roads, String... nodes) throws IOException {
        Files.writeString(roads, "{\"nodes\":[" + String.join(",", nodes) + "],\"segments\":[]}");
        // Writing the file alone changes nothing in memory; reloading makes RoadStore read it,
        // which is how removing a node in the orphan test takes effect.
        RoadStore.reload();
    }

    private static String text() {
        return Game.run("text");
    }

    private static String tr(String key) {
        // Resolves a translation key to its display text, so assertions match whatever language
        // the game uses.
        return Component.translatable(key).getString();
    }

    private static void backspace(int times) {
        // Each press removes one character, so callers pass the length to erase, for example 7 for
        // "nowhere".
        for (int i = 0; i < times; i++) Game.run("press Backspace");
    }

    private static String screen() {
        // Game reports the open screen's class name, or "none" when no screen is open; strip drops
        // the surrounding whitespace so the names compare exactly.
        return Game.run("screen").strip();
    }

    @Nested
    class Picking {

        /** A source listed before the player's places: not searchable, with a note, 30 spots. */
        private static boolean fixedOn;

        /**
         * isAvailable reads fixedOn, so the source can stay registered after its test yet is
         * hidden once fixedOff clears the flag.
         */
        private static final DestinationSource FIXED = new DestinationSource() {
            public String id() { return "placescreens_fixed"; }
            public boolean isAvailable() { return fixedOn; }
            public String displayName() { return "Fixed spots"; }
            public List<Destination> destinations() {
                List<Destination> out = new ArrayList<>();
                // Spot i sits at (i, 64, i) for i from 1 to 30, each tagged with this source's id.
                for (int i = 1; i <= 30; i++) out.add(new Destination("Spot " + i, i, 64, i, id()));
                return out;
            }
            public int priority() { return 5; }
            public boolean searchable() { return false; }
            public String noteKey() { return "Always listed"; }
        };

        @AfterEach
        void fixedOff() {
            fixedOn = false;
        }

        @Test
        void listsBothSearchesByPinyinAndChoosesTheTarget() throws IOException {
            enter("PlacesPick", BEIJING, HARBOR, JUNCTION);
            Screens.set(new DestinationScreen(null));
            String all = text();
            assertTrue(all.contains("北京站") && all.contains("Harbor Market"), all);
            // The manual source's label on screen shows that the player's nodes are listed under
            // that source.
            assertTrue(all.contains(tr("hud.howtogo.place.source.manual")), all);

            Game.run("type nowhere");
            assertTrue(text().contains(tr("screen.howtogo.destinations.no_match")));
            // Seven backspaces erase "nowhere", and the full list comes back.
            backspace(7);
            assertTrue(text().contains("Harbor Market"));

            // Case and spaces do not matter; the Chinese name is found by its Latin spelling.
            Game.run("type Bei Jing");
            String found = text();
            assertTrue(found.contains("北京站"), found);
            assertFalse(found.contains("Harbor Market"), found);

            // Clicking a row closes the screen and sets the target, which carries node 1's id as
            // its placeId and its x of 100.
            clickText("北京站");
            assertEquals("none", screen());
            Destination target = Navigation.target();
            assertNotNull(target);
            assertEquals("北京站", target.name());
            assertEquals("1", target.placeId());
            assertEquals(100, target.x());
        }

        @Test
        void aSourceThatIsNotSearchableStaysListedWithItsNoteAndTheListScrolls() throws IOException {
            DestinationSources.register(FIXED);
            fixedOn = true;
            enter("PlacesFixed", BEIJING, HARBOR);
            PlaceOrphanScreen parent = new PlaceOrphanScreen(null);
            Screens.set(new DestinationScreen(parent));
            String all = text();
            assertTrue(all.contains("Fixed spots") && all.contains("Always listed") && all.contains("Spot 1"), all);
            // Its priority puts it first; the player's places are below, out of sight.
            assertFalse(all.contains("Harbor Market"), all);

            // The count of 31 is the 30 fixed spots, which stay listed because their source is not
            // searchable, plus Harbor Market, the one place matching "harbor".
            Game.run("type harbor");
            String searched = text();
            // All 30 spots and one of the player's two places.
            assertTrue(searched.contains("Spot 1") && searched.contains(
                    Component.translatable("screen.howtogo.destinations.count", 31).getString()), searched);
            // Six backspaces erase "harbor" and restore the full list, which is longer than the
            // screen.
            backspace(6);

            assertFalse(text().contains("Spot 30"));
            // Twenty-five downward notches at (320, 200) reach the end of the list, where Spot 30
            // and both places show; matching "Spot 1\n" avoids a false hit on Spot 10 to Spot 19.
            for (int notch = 0; notch < 25; notch++) Game.run("scroll 320 200 -1");
            String scrolled = text();
            assertTrue(scrolled.contains("Spot 30") && scrolled.contains("北京站") && scrolled.contains("Harbor Market"),
                    scrolled);
            assertFalse(scrolled.contains("Spot 1\n"), scrolled);

            // Escape returns to the parent screen passed to the constructor and leaves no target
            // chosen.
            Game.run("press Escape");
            assertEquals(PlaceOrphanScreen.class.getName(), screen());
            assertNull(Navigation.target());
        }
    }

    @Nested
    class Editor {

        @Test
        void renamesRekindsAndKeepsTheNotesTypedInTheDetailsScreen() throws Exception {
            Path roads = enter("PlacesEdit", BEIJING, HARBOR);
            // Opens the editor on node 2 with its name already in the field, so one backspace per
            // character of "Harbor Market" empties it.
            RoadEditSession.openPlaceEditorFromPanel(2);
            backspace("Harbor Market".length());
            Game.run("type Fish Market");
            // Clicking the current kind, shop, changes it, and station is then shown.
            clickText(tr("screen.howtogo.place_editor.kind.shop"));
            assertTrue(text().contains(tr("screen.howtogo.place_editor.kind.station")));

            clickText(tr("screen.howtogo.place_editor.notes_edit"));
            assertEquals(PlaceDetailScreen.class.getName(), screen());
            // The stray final n is typed and then erased to exercise Backspace in the description;
            // Tab then moves to the tags field.
            Game.run("type Open at dawnn");
            Game.run("press Backspace");
            Game.run("press Tab");
            Game.run("type fish, food");
            clickText(tr(PlaceDetailScreen.FAVORITE_KEY));
            clickText(tr("gui.done"));
            String back = text();
            // Back in the editor, the notes appear as the description line and a summary of the
            // favorite mark and the tags joined by " · ".
            assertTrue(back.contains(" Open at dawn\n"), back);
            assertTrue(back.contains(tr("screen.howtogo.place_editor.favorite_mark") + " · fish, food"), back);

            // Saving closes the editor and writes the new name and kind to roads.json at once,
            // while the notes wait for the autosave.
            clickText(tr("screen.howtogo.place_editor.save"));
            assertEquals("none", screen());
            String saved = Files.readString(roads);
            assertTrue(saved.contains("\"Fish Market\"") && saved.contains("\"station\""), saved);
            assertFalse(saved.contains("Harbor Market"), saved);
            assertEquals("Fish Market", RoadStore.get().node(2).name());

            // The notes reach their file on the first client tick after the autosave delay.
            Path notes = WorldFiles.worldFile("place_details.json");
            Game.run("tick");
            // A tick straight after saving comes before the autosave delay has passed, so the
            // notes must not be in the file yet.
            assertFalse(Files.exists(notes) && Files.readString(notes).contains("Open at dawn"));
            // Waiting 3.1 seconds outlasts the autosave delay, so the next tick writes both tags
            // and the favorite flag.
            Thread.sleep(3100);
            Game.run("tick");
            String written = Files.readString(notes);
            assertTrue(written.contains("\"Open at dawn\"") && written.contains("\"fish\"")
                    && written.contains("\"food\"") && written.contains("true"), written);
        }

        @Test
        void refusesWhatItCannotSaveAndEndsWithoutSaving() throws IOException {
            Path roads = enter("PlacesRefuse", BEIJING, HARBOR, JUNCTION);
            String before = Files.readString(roads);

            // Node 3 is a junction and node 99 does not exist; both calls leave no screen open.
            RoadEditSession.openPlaceEditorFromPanel(3);
            RoadEditSession.openPlaceEditorFromPanel(99);
            assertEquals("none", screen(), "a junction or a missing node is no place to edit");

            RoadEditSession.openPlaceEditorFromPanel(1);
            // Three backspaces clear the three-character name 北京站, so Save fails with
            // name_missing.
            backspace(3);
            clickText(tr("screen.howtogo.place_editor.save"));
            assertTrue(text().contains(tr("screen.howtogo.place_editor.name_missing")));

            Game.run("type Renamed");
            assertFalse(text().contains(tr("screen.howtogo.place_editor.name_missing")), "typing a name clears the error");
            clickText(tr("screen.howtogo.place_editor.notes_edit"));
            // Ending the edit session closes the notes screen and the editor beneath it without
            // saving, so the typed rename never reaches the file.
            RoadEditSession.setActive(false);
            assertEquals("none", screen(), "the notes screen and its editor close");
            // Forcing a save before the comparison means any pending change would show up in the
            // file.
            RoadStore.saveNow();
            assertEquals(before, Files.readString(roads));
            assertEquals("北京站", RoadStore.get().node(1).name());
        }
    }

    @Nested
    class Notes {

        /**
         * Collects whatever the notes screen hands to its accept callback; an empty list means the
         * screen refused.
         */
        private final List<PlaceDetails> accepted = new ArrayList<>();
        /**
         * Place id 7 matches no node in the roads file; these tests only look at what the screen
         * returns.
         */
        private final Destination place = new Destination("Somewhere", 5, 64, 5, "poi").withPlaceId("7");

        @Test
        void anEmptyTagsFieldSavesNoTagsAndTypingStopsAtTheDescriptionLimit() throws IOException {
            enter("PlacesLimits", BEIJING);
            PlaceDetailScreen.openForDraft(null, place, null, accepted::add);
            // Eight characters past the limit are typed, and the field keeps only MAX_DESCRIPTION
            // of them; the untouched tags field yields an empty list.
            Game.run("type " + "a".repeat(PlaceDetails.MAX_DESCRIPTION + 8));
            clickText(tr("gui.done"));
            assertEquals(1, accepted.size());
            assertEquals(PlaceDetails.MAX_DESCRIPTION, accepted.get(0).description().length());
            assertEquals(List.of(), accepted.get(0).tags());
        }

        @Test
        void anOverLongDescriptionOrTagIsRefusedWithTheLimits() throws IOException {
            enter("PlacesLimits", BEIJING);
            // A draft already over the limit has to be passed in, because typing stops at the
            // limit; Done then shows the limits message and the screen stays open.
            PlaceDetails tooLong = PlaceDetails.of("b".repeat(PlaceDetails.MAX_DESCRIPTION + 1), List.of(), false);
            PlaceDetailScreen.openForDraft(null, place, tooLong, accepted::add);
            clickText(tr("gui.done"));
            String refused = Component.translatable(PlaceDetailScreen.OVER_LIMIT_KEY,
                    PlaceDetails.MAX_DESCRIPTION, PlaceDetails.MAX_TAGS, PlaceDetails.MAX_TAG_LENGTH).getString();
            // The message wraps over two lines; its start is enough.
            assertTrue(text().contains(refused.substring(0, 12)), text());
            assertEquals(PlaceDetailScreen.class.getName(), screen());

            // A nine-character tag, ninechars, is refused on Done, so the screen stays open and
            // nothing is accepted.
            PlaceDetailScreen.openForDraft(null, place, null, accepted::add);
            Game.run("press Tab");
            Game.run("type ninechars");
            clickText(tr("gui.done"));
            assertEquals(PlaceDetailScreen.class.getName(), screen());
            assertTrue(accepted.isEmpty());
        }
    }

    @Test
    void aNoteOfARemovedPlaceIsListedAndDeletedOnTheSecondClick() throws IOException {
        Path roads = enter("PlacesOrphans", BEIJING, HARBOR);
        // These destinations carry node ids 2 and 1 as their placeIds, so their notes belong to
        // the places in the roads file.
        Destination harbor = new Destination("Harbor Market", -40, 70, 300, "poi").withPlaceId("2");
        Destination beijing = new Destination("北京站", 100, 64, 20, "poi").withPlaceId("1");
        PlaceDetailStore.put(harbor, PlaceDetails.of("Old note", List.of(), false));
        PlaceDetailStore.put(beijing, PlaceDetails.of("Kept note", List.of(), false));
        // Rewriting the roads without Harbor Market leaves its note without a place, while 北京站's
        // note still has one.
        writeRoads(roads, BEIJING);

        Screens.set(new PlaceOrphanScreen(null));
        String listed = text();
        assertTrue(listed.contains(tr("hud.howtogo.place.source.manual")) && listed.contains("Old note"), listed);
        assertFalse(listed.contains("Kept note"), listed);
        // A gap of nine or more between the two rows' y positions means the description is drawn
        // below the source label, not beside it.
        assertTrue(yOf(listed, "Old note") - yOf(listed, tr("hud.howtogo.place.source.manual")) >= 9,
                "the description sits under the row's first line");

        // The first click only arms the deletion and turns the button into a confirm; the note
        // still shows until the second click.
        clickText(tr("screen.howtogo.orphans.delete"));
        String armed = text();
        assertTrue(armed.contains(tr("screen.howtogo.orphans.delete_confirm")) && armed.contains("Old note"), armed);
        clickText(tr("screen.howtogo.orphans.delete_confirm"));
        String gone = text();
        assertTrue(gone.contains(tr("screen.howtogo.orphans.none")), gone);
        // Only the orphaned note is removed; the note of the place still in the roads file keeps
        // its description.
        assertTrue(PlaceDetailStore.detailsOf(harbor).isEmpty());
        assertEquals("Kept note", PlaceDetailStore.detailsOf(beijing).description());
    }
}
