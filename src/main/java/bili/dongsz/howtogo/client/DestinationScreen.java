/*
 * Lists destinations for choosing a trip target. init collects the groups afresh each time it
 * runs, which includes every resize, then lays out a panel of at most 440 by 320, capped to the
 * window less 16, and filters the list. Keys and typed characters go to super first, then to
 * refilter. refilter rebuilds the flat list of Line records only when the search text has changed.
 * Each line keeps its offset within the content, so destinationAt for clicks and drawList for
 * drawing both walk the same list, shifted by scroll. Closing returns to the parent screen.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.route.Destination;
import bili.dongsz.howtogo.route.DestinationSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;

/**
 * Picks a navigation target: the destinations of every available source, one group per source in
 * the order of the sources' priority, each group headed by the source's label and its note. The
 * search box filters the groups of searchable sources by name; a Chinese name also matches its
 * Latin spelling. A source that is not searchable is listed whole whatever the search says.
 * Choosing a row starts the trip and closes back to the game.
 */
final class DestinationScreen extends Screen {

    /**
     * Pixel sizes shared by the layout in init, the line heights in refilter and the drawing.
     * ROW_HEIGHT equals SCROLL_STEP, so one wheel notch moves exactly one row.
     */
    private static final int PAD = 10;
    private static final int GAP = 6;
    private static final int TITLE_HEIGHT = 16;
    private static final int SEARCH_HEIGHT = 16;
    private static final int BUTTON_HEIGHT = 18;
    private static final int GROUP_HEIGHT = 14;
    private static final int NOTE_HEIGHT = 10;
    private static final int ROW_HEIGHT = 14;
    private static final int SCROLL_STEP = 14;
    private static final int SEARCH_MAX_LENGTH = 64;

    /** One source's part of the list, built when the screen opens. */
    private record Group(String label, String note, boolean searchable, List<Entry> entries) {
    }

    /** A destination with its name as the search compares it, worked out once. */
    private record Entry(Destination destination, String plainName, String latinName) {
    }

    /** A line of the filtered list at its offset from the top of the scrolled content. */
    private record Line(int contentY, int height, Group group, Destination destination) {
    }

    private final Screen parent;
    /**
     * groups is rebuilt by each init. lines is derived from it by refilter.
     */
    private List<Group> groups = List.of();
    private List<Line> lines = List.of();
    /** The search text the lines were filtered with; null before the first filtering. */
    private String filteredWith;
    /**
     * Counts only the destination rows that pass the current filter, not every collected
     * destination.
     */
    private int destinationCount;

    private EditBox searchField;
    private List<PanelButton> buttons = List.of();

    private int panelX;
    private int panelY;
    private int panelW;
    private int panelH;
    private int listX;
    private int listY;
    private int listW;
    private int listH;
    private int contentHeight;
    /**
     * The pixel offset into the content, kept between 0 and contentHeight minus listH by
     * clampScroll. refilter resets it to 0.
     */
    private int scroll;

    DestinationScreen(Screen parent) {
        super(Component.translatable("screen.howtogo.destinations"));
        this.parent = parent;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        groups = collect();

        // For example, a 300 by 200 window gives a 284 by 184 panel at x 8, y 8, centred with 8
        // pixels on each side.
        panelW = Math.min(440, width - 16);
        panelH = Math.min(320, height - 16);
        panelX = (width - panelW) / 2;
        panelY = (height - panelH) / 2;
        listX = panelX + PAD;
        listW = panelW - PAD * 2;
        final int searchY = panelY + PAD + TITLE_HEIGHT;
        listY = searchY + SEARCH_HEIGHT + GAP + 2;
        final int buttonY = panelY + panelH - PAD - BUTTON_HEIGHT;
        // The list is always at least one row tall, even in a very short window, so clampScroll
        // and the scrollbar never work with a zero height.
        listH = Math.max(ROW_HEIGHT, buttonY - GAP - listY);

        // A resize rebuilds the box; what was typed stays.
        final String typed = searchField == null ? "" : searchField.getValue();
        searchField = new EditBox(font, listX, searchY, listW, SEARCH_HEIGHT,
                Component.translatable("screen.howtogo.destinations.search"));
        searchField.setHint(Component.translatable("screen.howtogo.destinations.search_hint"));
        searchField.setMaxLength(SEARCH_MAX_LENGTH);
        searchField.setValue(typed);
        addRenderableWidget(searchField);
        // Focusing the box means typing filters straight away, with no click needed first.
        setFocused(searchField);

        final int buttonW = Math.min(160, listW);
        buttons = List.of(new PanelButton(panelX + (panelW - buttonW) / 2, buttonY, buttonW, BUTTON_HEIGHT,
                Component.translatable("screen.howtogo.destinations.back"), PanelButton.Kind.NEUTRAL,
                this::onClose));

        // Clearing filteredWith forces refilter to run even when the text is unchanged, because
        // the groups were just rebuilt. It also returns the scroll to the top.
        filteredWith = null;
        refilter();
    }

    /** The groups of the available sources, a source that fails to list its places left out. */
    private static List<Group> collect() {
        // A source whose destination list is empty gets no group, so it shows neither a header nor
        // a note.
        final List<Group> out = new ArrayList<>();
        for (DestinationSource source : Destinations.available()) {
            final List<Destination> destinations = Destinations.destinationsOf(source);
            if (destinations.isEmpty()) continue;
            final List<Entry> entries = new ArrayList<>(destinations.size());
            for (Destination destination : destinations) {
                // A null name becomes empty text. Both search forms are computed once here, so
                // typing never recomputes them per entry.
                final String name = destination.name() == null ? "" : destination.name();
                entries.add(new Entry(destination, searchForm(name), searchForm(Pinyin.latin(name))));
            }
            final String noteKey = source.noteKey();
            // A blank note key gives an empty note. refilter then leaves out the note's 10 pixels
            // of header height, and drawGroupHeader skips the note line.
            final String note = noteKey == null || noteKey.isBlank() ? ""
                    : Component.translatable(noteKey).getString();
            out.add(new Group(Destinations.sourceLabel(source.id()), note, source.searchable(), entries));
        }
        return out;
    }

    /** Lower case with every space taken out, so "Bei Jing" and "beijing" compare equal. */
    private static String searchForm(String text) {
        // \s+ removes every run of whitespace. Locale.ROOT keeps the lower-casing the same
        // whatever the system locale is.
        return text == null ? "" : text.replaceAll("\\s+", "").toLowerCase(Locale.ROOT);
    }

    /** Whether a destination of a searchable source is found by this search form of the typed text. */
    private static boolean matches(Entry entry, String query) {
        // An empty query keeps every entry. Otherwise it is a substring match, so the query "jing"
        // matches the Latin form "beijing".
        return query.isEmpty() || entry.plainName().contains(query) || entry.latinName().contains(query);
    }

    /** Filters the list again when the search text changed since the last time. */
    private void refilter() {
        final String typed = searchField.getValue();
        // equals against a null filteredWith is false, so the first call after init always builds
        // the list.
        if (typed.equals(filteredWith)) return;
        filteredWith = typed;
        final String query = searchForm(typed);
        final List<Line> built = new ArrayList<>();
        int y = 0;
        int count = 0;
        for (Group group : groups) {
            final List<Destination> shown = new ArrayList<>();
            for (Entry entry : group.entries()) {
                // A source that is not searchable keeps all its entries, so its group stays
                // visible even when the query hides every other group.
                if (!group.searchable() || matches(entry, query)) shown.add(entry.destination());
            }
            if (shown.isEmpty()) continue;
            // A group with a note gets a 24-pixel header (14 plus 10), so its rows start at
            // content offsets 24, 38 and so on.
            final int header = GROUP_HEIGHT + (group.note().isEmpty() ? 0 : NOTE_HEIGHT);
            built.add(new Line(y, header, group, null));
            y += header;
            for (Destination destination : shown) {
                built.add(new Line(y, ROW_HEIGHT, group, destination));
                y += ROW_HEIGHT;
            }
            count += shown.size();
            // Each group is followed by a gap, and the trailing gap is removed below. One noted
            // group with two rows ends at y 58 (24 + 28 + 6), which gives a contentHeight of 52.
            y += GAP;
        }
        lines = built;
        destinationCount = count;
        contentHeight = Math.max(0, y - GAP);
        // A new search starts at the top of its results.
        scroll = 0;
    }

    private int clampScroll(int value) {
        // With contentHeight 52 and listH 40, scroll ranges from 0 to 12. When the content fits in
        // the list, the only allowed value is 0.
        return Math.max(0, Math.min(Math.max(0, contentHeight - listH), value));
    }

    private boolean insideList(double mouseX, double mouseY) {
        return mouseX >= listX && mouseX < listX + listW && mouseY >= listY && mouseY < listY + listH;
    }

    /** The destination row under the pointer, or null. */
    private Destination destinationAt(double mouseX, double mouseY) {
        if (!insideList(mouseX, mouseY)) return null;
        // Taking the floor and adding scroll turns the pointer's screen y into a content offset.
        // Header lines carry a null destination, so hovering or clicking a header yields null.
        final int contentY = (int) Math.floor(mouseY - listY) + scroll;
        for (Line line : lines) {
            if (contentY >= line.contentY() && contentY < line.contentY() + line.height()) {
                return line.destination();
            }
        }
        return null;
    }

    private void choose(Destination destination) {
        Navigation.setTarget(destination);
        Screens.set(null);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
        // The buttons get the click first. A click that hits neither a button nor a row falls
        // through to super, which is how the search box is reached.
        if (event.button() == MouseButton.LEFT) {
            for (PanelButton control : buttons) {
                if (control.click(event.x(), event.y())) return true;
            }
            final Destination chosen = destinationAt(event.x(), event.y());
            if (chosen != null) {
                choose(chosen);
                return true;
            }
        }
        return super.mouseClicked(event, doubled);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // super runs first so the search box applies the key, for example backspace, before
        // refilter reads its value.
        final boolean handled = super.keyPressed(event);
        refilter();
        return handled;
    }

    @Override
    public boolean charTyped(CharacterEvent event) {
        // Typing goes to the search box even after a click elsewhere took its focus.
        if (!searchField.isFocused()) setFocused(searchField);
        final boolean handled = super.charTyped(event);
        refilter();
        return handled;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (insideList(mouseX, mouseY) && scrollY != 0) {
            // One notch is one row; wheel up (positive) goes towards the top.
            final int next = clampScroll(scroll - (int) Math.signum(scrollY) * SCROLL_STEP);
            if (next != scroll) {
                scroll = next;
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Closing goes back to the parent screen, not to the game. Only choose clears the screen
        // entirely.
        Screens.set(parent);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.fill(0, 0, width, height, UiTheme.dim());
        HudDraw.fillRounded(graphics, panelX, panelY, panelX + panelW, panelY + panelH, 5, UiTheme.panel());
        HudDraw.outlineRounded(graphics, panelX, panelY, panelX + panelW, panelY + panelH, 5, UiTheme.panelEdge());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        // super draws the widgets first, including the search box, so the title and count text are
        // drawn over the background afterwards.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        graphics.text(font, title, panelX + PAD, panelY + PAD, UiTheme.title(), false);
        final String count = Component.translatable("screen.howtogo.destinations.count", destinationCount).getString();
        // The count is right-aligned by subtracting its width from the panel's inner right edge.
        graphics.text(font, count, panelX + panelW - PAD - font.width(count), panelY + PAD, UiTheme.textFaint(), false);

        drawList(graphics, mouseX, mouseY);
        for (PanelButton control : buttons) {
            control.render(graphics, font, mouseX, mouseY);
        }
    }

    private void drawList(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        if (lines.isEmpty()) {
            // With no groups at all, no source had any destination. With groups but no lines, the
            // search matched nothing.
            final String key = groups.isEmpty() ? "screen.howtogo.destinations.none"
                    : "screen.howtogo.destinations.no_match";
            graphics.text(font, PlaceText.ellipsis(font, Component.translatable(key).getString(), listW),
                    listX + 2, listY + 2, UiTheme.textFaint(), false);
            return;
        }
        final Destination hovered = destinationAt(mouseX, mouseY);
        final Destination target = Navigation.target();
        // When the content is taller than the list, rows are narrowed by 4 pixels to leave room
        // for the 2-pixel scrollbar at the right edge.
        final boolean overflow = contentHeight > listH;
        final int rowW = overflow ? listW - 4 : listW;
        graphics.enableScissor(listX, listY, listX + listW, listY + listH);
        for (Line line : lines) {
            final int y = listY + line.contentY() - scroll;
            // Lines wholly outside the list are skipped; the scissor clips the ones cut by its edges.
            if (y + line.height() <= listY || y >= listY + listH) continue;
            if (line.destination() == null) {
                drawGroupHeader(graphics, line.group(), y, rowW);
            } else {
                // Hover is compared by identity, since destinationAt returns the very object
                // stored in lines. The current target is compared with equals, so an equal
                // destination is highlighted even when it is not the same object.
                drawRow(graphics, line.destination(), y, rowW, line.destination() == hovered,
                        line.destination().equals(target));
            }
        }
        graphics.disableScissor();
        if (overflow) drawScrollbar(graphics);
    }

    private void drawGroupHeader(GuiGraphicsExtractor graphics, Group group, int y, int rowW) {
        graphics.text(font, PlaceText.ellipsis(font, group.label(), rowW - 4), listX + 2, y + 3, UiTheme.header(), false);
        // A 1-pixel divider is drawn just under the source label, inside the 14-pixel header.
        graphics.fill(listX, y + GROUP_HEIGHT - 2, listX + rowW, y + GROUP_HEIGHT - 1, UiTheme.panelEdge());
        if (!group.note().isEmpty()) {
            graphics.text(font, PlaceText.ellipsis(font, group.note(), rowW - 4), listX + 2, y + GROUP_HEIGHT,
                    UiTheme.sourceNote(), false);
        }
    }

    private void drawRow(GuiGraphicsExtractor graphics, Destination destination, int y, int rowW,
                         boolean hovered, boolean current) {
        // The current-target tint takes priority over the hover tint.
        if (current) {
            graphics.fill(listX, y, listX + rowW, y + ROW_HEIGHT - 1, UiTheme.rowActiveTint());
        } else if (hovered) {
            graphics.fill(listX, y, listX + rowW, y + ROW_HEIGHT - 1, UiTheme.rowHoverTint());
        }
        // The alpha is forced to opaque, so a colour given without an alpha byte still shows.
        final int markerColor = destination.hasColor() ? destination.color() | 0xFF000000 : UiTheme.place();
        HudDraw.drawRowMarker(graphics, listX + 4, y + (ROW_HEIGHT - 6) / 2, 6, markerColor);

        final String where = destination.coordinates();
        final int whereW = font.width(where);
        graphics.text(font, where, listX + rowW - 4 - whereW, y + 3, UiTheme.textFaint(), false);
        final String name = destination.name() == null || destination.name().isBlank() ? "?" : destination.name();
        // The name starts after a 4-pixel inset, the 6-pixel marker and a 5-pixel gap. Its width
        // is what remains before the coordinates and a 6-pixel gap, never less than 1.
        final int nameX = listX + 4 + 6 + 5;
        graphics.text(font, PlaceText.ellipsis(font, name, Math.max(1, listX + rowW - 4 - whereW - 6 - nameX)),
                nameX, y + 3, hovered || current ? UiTheme.textStrong() : UiTheme.text(), false);
    }

    private void drawScrollbar(GuiGraphicsExtractor graphics) {
        final int barX = listX + listW - 2;
        // The thumb's size is in proportion to the visible part, with a minimum of 16: listH 100
        // over a contentHeight of 400 gives 25. Its position is scroll as a fraction of the
        // scrollable range, and Math.max(1, ...) keeps the divisor above zero.
        final int thumbH = Math.max(16, listH * listH / contentHeight);
        final int thumbY = listY + (int) ((listH - thumbH) * ((double) scroll / Math.max(1, contentHeight - listH)));
        graphics.fill(barX, listY, barX + 2, listY + listH, UiTheme.scrollTrack());
        graphics.fill(barX, thumbY, barX + 2, thumbY + thumbH, UiTheme.scrollThumb());
    }
}
