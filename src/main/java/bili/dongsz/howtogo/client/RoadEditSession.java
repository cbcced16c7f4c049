/*
 * Opens a screen over the current one for renaming one POI node of the player's road network,
 * choosing its kind and drafting its notes. The static editor field marks which screen is the edit
 * in progress. A save checks that field and the node again, then writes a replacement node into
 * RoadStore and the accepted notes into PlaceDetailStore. setActive(false) abandons the edit from
 * outside, closing its editor or its notes screen back to the parent. Fields captured in the
 * constructor and the layout worked out in init are shared by the button, click and drawing
 * methods.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.HowToGo;
import bili.dongsz.howtogo.place.PlaceDetails;
import bili.dongsz.howtogo.place.PlaceSources;
import bili.dongsz.howtogo.road.PlaceKind;
import bili.dongsz.howtogo.road.RoadNetwork;
import bili.dongsz.howtogo.road.RoadNode;
import bili.dongsz.howtogo.route.Destination;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Editing the player's own places: a POI node of {@link RoadStore} gets a new name and kind, and its
 * notes through {@link PlaceDetailScreen}. Nothing is written until the editor saves; one edit is
 * in progress at a time.
 */
public final class RoadEditSession {

    /** The editor of the edit in progress, or null. */
    private static PlaceEditorScreen editor;

    private RoadEditSession() {
    }

    /**
     * Opens the editor for that POI node of the current world's roads over the open screen, which
     * it returns to. A node that is missing or no POI opens nothing.
     */
    public static void openPlaceEditorFromPanel(int nodeId) {
        // RoadStore.get() first binds the current world's file if the world changed, so the node
        // is looked up in the roads of the world now open.
        final RoadNode node = RoadStore.get().node(nodeId);
        if (node == null || node.type() != RoadNode.Type.POI) {
            HowToGo.LOGGER.warn("[HowToGo] no place to edit: road node {} is {}", nodeId,
                    node == null ? "missing" : "no place");
            return;
        }
        // Opening a second editor drops the first from this field: the older one can still be
        // closed, but its save then fails with the gone message because editor no longer refers to
        // it.
        editor = new PlaceEditorScreen(Screens.current(), node);
        Screens.set(editor);
    }

    /**
     * {@code false} ends the edit in progress without saving: its editor, or the notes screen opened
     * from it, closes back to the screen the editor was opened over. {@code true} changes nothing;
     * an edit starts with {@link #openPlaceEditorFromPanel}.
     */
    public static void setActive(boolean active) {
        if (active || editor == null) return;
        final PlaceEditorScreen ending = editor;
        // Cleared before the screen changes, so a later editor == this check in the ending editor
        // no longer matches this edit.
        editor = null;
        final Screen current = Screens.current();
        // A screen the player has already moved on to is left alone; only this edit's editor or
        // its notes screen is replaced.
        if (current != null && (current == ending || current == ending.detailsScreen)) {
            Screens.set(ending.parent);
        }
    }

    /** The editor: name, kind and notes of one POI node. */
    private static final class PlaceEditorScreen extends Screen {

        private static final int PAD = 8;
        private static final int GAP = 6;
        private static final int CARD_WIDTH = 300;
        private static final int LINE_HEIGHT = 10;
        private static final int FIELD_HEIGHT = 16;
        private static final int BUTTON_HEIGHT = 16;
        private static final int NAME_MAX_LENGTH = 64;
        private static final int KEY_ENTER = 257;

        private final Screen parent;
        private final int nodeId;
        private final int x;
        private final int y;
        private final int z;
        private final String initialName;
        /** The kind chosen; null while the node's unset kind is kept. */
        private PlaceKind kind;
        /** The notes accepted in the notes screen; null while they are not edited. */
        private PlaceDetails details;
        /** The notes screen opened from this editor, while it may be open. */
        private Screen detailsScreen;

        private EditBox nameField;
        private List<PanelButton> buttons = List.of();
        private Component error;

        private int cardX;
        private int cardY;
        private int cardW;
        private int cardH;
        private int contentX;
        private int contentW;
        private int nameCaptionY;
        private int kindCaptionY;
        private int notesCaptionY;
        private int notesY;
        private int errorY;
        private int kindY;
        private int notesButtonY;
        private int buttonY;

        PlaceEditorScreen(Screen parent, RoadNode node) {
            super(Component.translatable("screen.howtogo.place_editor.title"));
            this.parent = parent;
            this.nodeId = node.id();
            this.x = node.x();
            this.y = node.y();
            this.z = node.z();
            // A node with no name starts the field empty rather than null.
            this.initialName = node.name() == null ? "" : node.name();
            // Kept null when the node has no kind, so saving without cycling writes no kind back.
            this.kind = node.placeKind();
        }

        @Override
        public boolean isPauseScreen() {
            return false;
        }

        @Override
        protected void init() {
            // Leaves at least 8 px on each side; in a window 300 px wide the card is 284 wide and
            // the content 268.
            cardW = Math.min(CARD_WIDTH, width - 16);
            contentW = cardW - PAD * 2;
            // Title, name, kind, notes (two lines), error, buttons.
            cardH = PAD + LINE_HEIGHT + 4
                    + LINE_HEIGHT + FIELD_HEIGHT + GAP
                    + LINE_HEIGHT + BUTTON_HEIGHT + GAP
                    + BUTTON_HEIGHT + 2 + LINE_HEIGHT * 2 + GAP
                    + LINE_HEIGHT + GAP
                    + BUTTON_HEIGHT + PAD;
            // The sum above comes to 170 px; in a 480 by 270 window the card sits at 90, 50, and
            // max(0, …) keeps it on screen when the window is shorter.
            cardX = Math.max(0, (width - cardW) / 2);
            cardY = Math.max(0, (height - cardH) / 2);
            contentX = cardX + PAD;

            // Follows the same order as the cardH sum: from cardY the name field is at 32, the
            // kind button at 64, the notes row at 86, the notes text at 104, the error at 130 and
            // the buttons at 146, leaving PAD below.
            int line = cardY + PAD + LINE_HEIGHT + 4;
            nameCaptionY = line;
            line += LINE_HEIGHT;
            final int nameY = line;
            line += FIELD_HEIGHT + GAP;
            kindCaptionY = line;
            line += LINE_HEIGHT;
            kindY = line;
            line += BUTTON_HEIGHT + GAP;
            notesCaptionY = line;
            // The notes caption and its button share one row: caption on the left, button
            // right-aligned.
            notesButtonY = line;
            line += BUTTON_HEIGHT + 2;
            notesY = line;
            line += LINE_HEIGHT * 2 + GAP;
            errorY = line;
            line += LINE_HEIGHT + GAP;
            buttonY = line;

            // Coming back from the notes screen rebuilds the field; what was typed stays.
            final String seed = nameField == null ? initialName : nameField.getValue();
            nameField = new EditBox(font, contentX, nameY, contentW, FIELD_HEIGHT,
                    Component.translatable("screen.howtogo.place_editor.name"));
            nameField.setHint(Component.translatable("screen.howtogo.place_editor.name_hint"));
            nameField.setMaxLength(NAME_MAX_LENGTH);
            nameField.setValue(seed);
            // Any typing clears the message left by a failed save.
            nameField.setResponder(typed -> error = null);
            addRenderableWidget(nameField);
            setFocused(nameField);
            // Rebuilt on every init because the coordinates change when the window is resized.
            buildButtons();
        }

        /** Made again when the kind changes: a button's label is fixed when it is made. */
        private void buildButtons() {
            // Label width plus 12, at least 60 and at most half the content; a 50 px label gives
            // 62.
            final int notesW = Math.min(contentW / 2, Math.max(60,
                    font.width(Component.translatable("screen.howtogo.place_editor.notes_edit").getString()) + 12));
            // With a 284 px content width half is (284 - 6) / 2 = 139, and Cancel takes the rest,
            // 139; an odd remainder goes to Cancel.
            final int half = (contentW - GAP) / 2;
            buttons = List.of(
                    new PanelButton(contentX, kindY, contentW, BUTTON_HEIGHT, kindLabel(shownKind()),
                            PanelButton.Kind.NEUTRAL, this::cycleKind),
                    new PanelButton(contentX + contentW - notesW, notesButtonY, notesW, BUTTON_HEIGHT,
                            Component.translatable("screen.howtogo.place_editor.notes_edit"),
                            PanelButton.Kind.NEUTRAL, this::editNotes),
                    new PanelButton(contentX, buttonY, half, BUTTON_HEIGHT,
                            Component.translatable("screen.howtogo.place_editor.save"),
                            PanelButton.Kind.PRIMARY, this::save),
                    new PanelButton(contentX + half + GAP, buttonY, contentW - half - GAP, BUTTON_HEIGHT,
                            Component.translatable("screen.howtogo.place_editor.cancel"),
                            PanelButton.Kind.NEUTRAL, this::onClose));
        }

        private PlaceKind shownKind() {
            // An unset kind is shown, and used for the notes key, as PLACE.
            return kind == null ? PlaceKind.PLACE : kind;
        }

        private static Component kindLabel(PlaceKind kind) {
            // Locale.ROOT keeps the lower-casing, and so the key, the same in every locale.
            return Component.translatable("screen.howtogo.place_editor.kind."
                    + kind.name().toLowerCase(Locale.ROOT));
        }

        private void cycleKind() {
            final PlaceKind[] kinds = PlaceKind.values();
            // Wraps from the last kind to the first; from an unset kind the next one after PLACE
            // is chosen.
            kind = kinds[(shownKind().ordinal() + 1) % kinds.length];
            buildButtons();
        }

        /** The place as the notes are keyed: source poi, place id = node id, with the name typed. */
        private Destination place() {
            // Before init only the starting name is used; a blank name makes the place name "#"
            // and the node id, for example "#42".
            final String typed = nameField == null ? initialName : nameField.getValue().strip();
            return new Destination(typed.isEmpty() ? "#" + nodeId : typed, x, y, z, PlaceSources.MANUAL,
                    Destination.NO_COLOR, shownKind(), Integer.toString(nodeId));
        }

        private PlaceDetails shownDetails() {
            // Until notes are accepted, the notes stored for this place are shown, looked up again
            // each time.
            return details != null ? details : PlaceDetailStore.detailsOf(place());
        }

        private void editNotes() {
            // The callback stores only notes the notes screen accepts; they stay a draft in this
            // editor until save.
            PlaceDetailScreen.openForDraft(this, place(), shownDetails(), accepted -> details = accepted);
            // Read after openForDraft so it records the screen now showing, which setActive treats
            // as this edit's notes screen.
            detailsScreen = Screens.current();
        }

        private void save() {
            error = null;
            // Surrounding spaces are dropped, so a name of only spaces counts as missing.
            final String name = nameField.getValue().strip();
            if (name.isEmpty()) {
                error = Component.translatable("screen.howtogo.place_editor.name_missing");
                return;
            }
            final RoadNetwork network = RoadStore.get();
            final RoadNode old = network.node(nodeId);
            // The roads may have been reloaded since the editor opened.
            if (editor != this || old == null || old.type() != RoadNode.Type.POI) {
                error = Component.translatable("screen.howtogo.place_editor.gone");
                return;
            }
            // Position comes from the node as it is now, not from the coordinates captured when
            // the editor opened.
            final RoadNode replaced = new RoadNode(nodeId, old.x(), old.y(), old.z(), RoadNode.Type.POI, name);
            replaced.setPlaceKind(kind);
            network.putNode(replaced);
            // RoadStore writes the file only when the network's JSON differs from what was last
            // read or written.
            RoadStore.saveNow();
            if (details != null) {
                // Stored only if notes were accepted, under the key built from the saved name,
                // kind and node id.
                PlaceDetailStore.put(place(), details);
            }
            onClose();
        }

        @Override
        public void onClose() {
            // A superseded editor closing must not clear the newer edit.
            if (editor == this) editor = null;
            Screens.set(parent);
        }

        @Override
        public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
            // Left clicks go to the panel buttons first; the first that takes the click consumes
            // it, and otherwise the widgets, such as the name field, get it.
            if (event.button() == MouseButton.LEFT) {
                for (PanelButton control : buttons) {
                    if (control.click(event.x(), event.y())) return true;
                }
            }
            return super.mouseClicked(event, doubled);
        }

        @Override
        public boolean keyPressed(KeyEvent event) {
            if (event.key() == KEY_ENTER) {
                // Enter saves even while the name field has focus and is consumed there; a failed
                // check keeps the editor open with its message.
                save();
                return true;
            }
            return super.keyPressed(event);
        }

        @Override
        public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // The whole window is dimmed, then the card is filled and outlined with 5 px corners.
            graphics.fill(0, 0, width, height, UiTheme.dim());
            HudDraw.fillRounded(graphics, cardX, cardY, cardX + cardW, cardY + cardH, 5, UiTheme.panelSolid());
            HudDraw.outlineRounded(graphics, cardX, cardY, cardX + cardW, cardY + cardH, 5, UiTheme.panelEdge());
        }

        @Override
        public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
            // Widgets, the name field among them, are drawn first; captions, notes and buttons go
            // over them.
            super.extractRenderState(graphics, mouseX, mouseY, partialTick);

            final String where = x + ", " + z;
            graphics.text(font, where, contentX + contentW - font.width(where), cardY + PAD, UiTheme.textFaint(), false);
            // The title gets what is left of the row after the right-aligned x, z and a GAP, so
            // the two never overlap.
            graphics.text(font, PlaceText.ellipsis(font, title.getString(), contentW - font.width(where) - GAP),
                    contentX, cardY + PAD, UiTheme.title(), false);
            caption(graphics, "screen.howtogo.place_editor.name", nameCaptionY);
            caption(graphics, "screen.howtogo.place_editor.kind", kindCaptionY);
            // (16 - 8) / 2 = 4 moves the caption down to the middle of the notes button beside it.
            caption(graphics, "screen.howtogo.place_editor.notes", notesCaptionY + (BUTTON_HEIGHT - 8) / 2);
            drawNotes(graphics);
            if (error != null) {
                graphics.text(font, PlaceText.ellipsis(font, error.getString(), contentW), contentX, errorY,
                        UiTheme.error(), false);
            }
            for (PanelButton control : buttons) {
                control.render(graphics, font, mouseX, mouseY);
            }
        }

        private void caption(GuiGraphicsExtractor graphics, String key, int lineY) {
            graphics.text(font, Component.translatable(key).getString(), contentX, lineY, UiTheme.header(), false);
        }

        /** The notes as they would be saved: the description's start, then the tags and the favourite. */
        private void drawNotes(GuiGraphicsExtractor graphics) {
            // Read every frame, so without a draft the stored notes are looked up on each draw.
            final PlaceDetails shown = shownDetails();
            final String description = PlaceText.summary(font, shown.description(), contentW);
            // An empty summary shows the no-description text in the faint colour instead.
            graphics.text(font, description.isEmpty()
                            ? Component.translatable("screen.howtogo.place_editor.no_description").getString()
                            : description,
                    contentX, notesY, description.isEmpty() ? UiTheme.textFaint() : UiTheme.text(), false);
            String tags = shown.tags().isEmpty()
                    ? Component.translatable("screen.howtogo.place_editor.no_tags").getString()
                    : String.join(", ", shown.tags());
            if (shown.favorite()) {
                // The favourite mark goes before the tags or the no-tags text, and the whole line
                // is cut to the content width.
                tags = Component.translatable("screen.howtogo.place_editor.favorite_mark").getString() + " · " + tags;
            }
            graphics.text(font, PlaceText.ellipsis(font, tags, contentW), contentX, notesY + LINE_HEIGHT,
                    UiTheme.textSecondary(), false);
        }
    }
}
