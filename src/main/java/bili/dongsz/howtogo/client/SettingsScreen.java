/*
 * Builds a scrollable settings panel from five groups of rows. Each row reads and writes one
 * RoadConfig value through getter and setter lambdas. The constructor fixes the row list once.
 * init() recomputes panel geometry, content offsets and the two footer buttons on each layout
 * pass. Clicks on a row's control change the value through its setter, then save and apply the
 * config. The render pass redraws every visible row straight from the getters, so what is drawn
 * always matches the current config. A description strip under the list shows the hovered row's
 * text, a timed status message or the reset warning.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.RoadConfig;
import bili.dongsz.howtogo.route.TravelMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;

// In-game editor for the client preferences: toggles, cycling choices and
// number steppers. Single-page scrolling list (mouse wheel scrolls) — every
// option stays reachable on small windows / GUI scales too. Every headline
// and note comes from screen.howtogo.settings.* / howtogo.configuration.*
// keys.
final class SettingsScreen extends Screen {

	private static final int PAD = 10;
	private static final int GAP = 6;
	private static final int TITLE_HEIGHT = 16;
	private static final int LINE_HEIGHT = 10;
	private static final int BUTTON_HEIGHT = 18;
	/**
	 * Every row takes this much vertical space in list content coordinates, and both hit-testing
	 * and drawing depend on it. A row's control is centred in it: (30 - 14) / 2 puts it 8 pixels
	 * down.
	 */
	private static final int ROW_HEIGHT = 30;
	private static final int GROUP_HEIGHT = 18;
	private static final int CONTROL_HEIGHT = 14;
	private static final int TOGGLE_WIDTH = 46;
	private static final int STEP_BOX = 16;
	private static final int STEP_VALUE_ROOM = 52;
	/**
	 * The description strip has a fixed height of DESC_LINES * LINE_HEIGHT = 30 pixels, reserved
	 * just above the footer buttons.
	 */
	private static final int DESC_LINES = 3;
	private static final int SCROLL_STEP = 18;
	/**
	 * A "saved" or "reset done" message stays in the description strip for 2.5 seconds after the
	 * change.
	 */
	private static final long STATUS_MILLIS = 2500L;

	/**
	 * Selects which of Row's getter and setter sets is filled. The others stay null, so only the
	 * accessors matching a row's kind may be called on it.
	 */
	private enum Kind {
		TOGGLE, CHOICE, NUMBER
	}

	private final Screen parent;
	private final List<Group> groups = new ArrayList<>();
	/**
	 * Holds the same rows as the groups, flattened in group order. rowAt and reset walk this list,
	 * and the groups are used only for drawing headers.
	 */
	private final List<Row> rows = new ArrayList<>();

	/**
	 * Holds the Reset and Back footer buttons, rebuilt by buildButtons whenever the layout or the
	 * armed state changes.
	 */
	private final List<PanelButton> buttons = new ArrayList<>();

	private int panelX;
	private int panelY;
	private int panelW;
	private int panelH;
	/**
	 * The visible list viewport in screen pixels. Row positions are content offsets, mapped to the
	 * screen as listY + contentY - scroll.
	 */
	private int listX;
	private int listY;
	private int listW;
	private int listH;
	/**
	 * Screen y of the first line of the description strip, also used as the bottom limit for
	 * listH.
	 */
	private int descY;

	private int contentHeight;
	/**
	 * Pixels of content scrolled above listY, kept within 0..maxScroll() by clampScroll.
	 */
	private int scroll;

	/**
	 * True after the first Reset click and before the second. While it is set, the reset button
	 * shows its confirm label and DANGER kind, and the description strip shows the warning.
	 */
	private boolean resetArmed;
	private Component status;
	private long statusUntil;
	private boolean descriptionVisible;
	/**
	 * Mouse position saved on each render pass, because drawControlFace does not receive the mouse
	 * coordinates but still needs them for step-box hover.
	 */
	private double pointerX;
	private double pointerY;

	SettingsScreen(Screen parent) {
		super(Component.translatable("screen.howtogo.settings"));
		this.parent = parent;
		// Rows are built once per screen instance, while positions come later from init(). So rows
		// must exist before the first init() call measures them.
		buildRows();
	}

	@Override
	public boolean isPauseScreen() {
		return false;
	}

	private void buildRows() {
		// For each choice row, index i means both travels.get(i) (or modes.get(i), and so on) and
		// the i-th label in the row's list. So each label list has to follow the enum's
		// declaration order.
		final List<UiTheme.Mode> modes = List.of(UiTheme.Mode.values());
		final List<MapDisplayMode> displays = List.of(MapDisplayMode.values());
		final List<HudAnchor> anchors = List.of(HudAnchor.values());
		final List<TravelMode> travels = List.of(TravelMode.values());

		// --- Appearance ---------------------------------------------------
		group("screen.howtogo.settings.group.appearance",
				Row.choice("howtogo.configuration.ui_theme", "screen.howtogo.settings.ui_theme.desc",
						List.of(label("screen.howtogo.settings.theme.dark"),
								label("screen.howtogo.settings.theme.light"),
								label("screen.howtogo.settings.theme.auto")),
						() -> modes.indexOf(RoadConfig.uiTheme()),
						i -> RoadConfig.setUiTheme(modes.get(i)),
						modes.indexOf(UiTheme.Mode.AUTO)),
				Row.choice("howtogo.configuration.map_display_mode", "screen.howtogo.settings.map_display_mode.desc",
						List.of(label("howtogo.configuration.map_display_mode.hud"),
								label("howtogo.configuration.map_display_mode.xaero_minimap")),
						() -> displays.indexOf(RoadConfig.mapDisplayMode()),
						i -> RoadConfig.setMapDisplayMode(displays.get(i)),
						displays.indexOf(MapDisplayMode.defaultMode())));
		// --- HUD (only while Xaero's is active) ---------------------------
		final BooleanSupplier xaeroActive = () -> NavMapMode.effective() == MapDisplayMode.XAERO_MINIMAP;
		// Both the xaeroActive check and the mtrOn supplier are run on each isEnabled call. So the
		// gated rows enable and disable live: switching the display mode or the MTR toggle greys
		// these rows out or in on the next frame.
		final Component xaeroOnly = label("screen.howtogo.settings.needs_xaero");
		group("screen.howtogo.settings.group.hud",
				Row.choice("howtogo.configuration.compact_hud_anchor", "screen.howtogo.settings.compact_hud_anchor.desc",
						List.of(label("howtogo.configuration.compact_hud_anchor.top_left"),
								label("howtogo.configuration.compact_hud_anchor.top_right"),
								label("howtogo.configuration.compact_hud_anchor.bottom_left"),
								label("howtogo.configuration.compact_hud_anchor.bottom_right")),
						() -> anchors.indexOf(RoadConfig.compactHudAnchor()),
						i -> RoadConfig.setCompactHudAnchor(anchors.get(i)),
						anchors.indexOf(HudAnchor.defaultAnchor())).onlyWhen(xaeroActive, xaeroOnly),
				Row.number("howtogo.configuration.compact_hud_offset_x", "screen.howtogo.settings.compact_hud_offset_x.desc",
						RoadConfig::compactHudOffsetX, v -> RoadConfig.setCompactHudOffsetX((int) v),
						-200, 200, 5, 0, true).onlyWhen(xaeroActive, xaeroOnly),
				Row.number("howtogo.configuration.compact_hud_offset_y", "screen.howtogo.settings.compact_hud_offset_y.desc",
						RoadConfig::compactHudOffsetY, v -> RoadConfig.setCompactHudOffsetY((int) v),
						-200, 200, 5, 0, true).onlyWhen(xaeroActive, xaeroOnly));
		// --- Navigation ---------------------------------------------------
		group("screen.howtogo.settings.group.navigation",
				Row.choice("howtogo.configuration.default_travel_mode", "screen.howtogo.settings.default_travel_mode.desc",
						List.of(travelMode(TravelMode.WALK), travelMode(TravelMode.DRIVE), travelMode(TravelMode.TRANSIT)),
						() -> travels.indexOf(RoadConfig.defaultTravelMode() == null ? TravelMode.WALK
								: RoadConfig.defaultTravelMode()),
						i -> RoadConfig.setDefaultTravelMode(travels.get(i)),
						travels.indexOf(TravelMode.WALK)),
				Row.toggle("howtogo.configuration.fall_back_to_walking_when_slower", "screen.howtogo.settings.fall_back_to_walking_when_slower.desc",
						RoadConfig::fallBackToWalkingWhenSlower, RoadConfig::setFallBackToWalkingWhenSlower, true),
				Row.number("howtogo.configuration.transit_wait_seconds", "screen.howtogo.settings.transit_wait_seconds.desc",
						RoadConfig::transitWaitSeconds, RoadConfig::setTransitWaitSeconds,
						0, 3600, 10, 60, true),
				Row.number("howtogo.configuration.walk_offroad_blocks", "screen.howtogo.settings.walk_offroad_blocks.desc",
						RoadConfig::walkOffroadBlocks, RoadConfig::setWalkOffroadBlocks,
						0, 4096, 8, 32, true),
				Row.number("howtogo.configuration.station_snap_blocks", "screen.howtogo.settings.station_snap_blocks.desc",
						RoadConfig::stationSnapBlocks, RoadConfig::setStationSnapBlocks,
						1, 256, 4, 32, true));
		// --- Sources ------------------------------------------------------
		final BooleanSupplier mtrOn = RoadConfig::mtrTransit;
		// The MTR full-map row depends on the MTR transit toggle just above it. Turning that
		// toggle off at once disables this row, and its line shows mtrOff in place of its
		// description.
		final Component mtrOff = label("screen.howtogo.settings.needs_mtr");
		group("screen.howtogo.settings.group.sources",
				Row.toggle("howtogo.configuration.create_train_tracks", "screen.howtogo.settings.create_train_tracks.desc",
						RoadConfig::createTrainTracks, RoadConfig::setCreateTrainTracks, true),
				Row.toggle("howtogo.configuration.mtr_transit", "screen.howtogo.settings.mtr_transit.desc",
						RoadConfig::mtrTransit, RoadConfig::setMtrTransit, true),
				Row.toggle("howtogo.configuration.mtr_full_map", "screen.howtogo.settings.mtr_full_map.desc",
						RoadConfig::mtrFullMap, RoadConfig::setMtrFullMap, true).onlyWhen(mtrOn, mtrOff),
				Row.toggle("howtogo.configuration.roadweaver_roads", "screen.howtogo.settings.roadweaver_roads.desc",
						RoadConfig::roadWeaverRoads, RoadConfig::setRoadWeaverRoads, true));
		// --- Web map ------------------------------------------------------
		group("screen.howtogo.settings.group.webmap",
				Row.toggle("howtogo.configuration.webmap_auto_start", "screen.howtogo.settings.webmap_auto_start.desc",
						RoadConfig::webMapAutoStart, RoadConfig::setWebMapAutoStart, false));
	}

	/**
	 * Records the group for header drawing and adds its rows to the flat list in the same order.
	 * measureContent and rowAt both depend on that order matching.
	 */
	private void group(String headlineKey, Row... members) {
		groups.add(new Group(label(headlineKey), List.of(members)));
		rows.addAll(List.of(members));
	}

	private static Component label(String key) {
		return Component.translatable(key);
	}

	/**
	 * The switch expression has to cover every TravelMode constant, so a new constant will not
	 * compile until it gets a case here.
	 */
	private static Component travelMode(TravelMode mode) {
		return switch (mode) {
			case WALK -> label("hud.howtogo.mode.walk");
			case DRIVE -> label("hud.howtogo.mode.drive");
			case TRANSIT -> label("hud.howtogo.mode.transit");
		};
	}

	// --- Layout ----------------------------------------------------------

	@Override
	protected void init() {
		// A 480 by 400 panel is shrunk to leave an 8-pixel margin on each side. For a 854 by 480
		// window this gives panelX 187 and panelY 40, with footerY 412, descY 376, listY 74 and
		// listH 296.
		panelW = Math.min(480, width - 16);
		panelH = Math.min(400, height - 16);
		panelX = (width - panelW) / 2;
		panelY = (height - panelH) / 2;

		int footerY = panelY + panelH - PAD - BUTTON_HEIGHT;
		int descBottom = footerY - GAP;
		descY = descBottom - DESC_LINES * LINE_HEIGHT;
		listX = panelX + PAD;
		listW = panelW - 2 * PAD;
		listY = panelY + PAD + TITLE_HEIGHT + 8;
		// A floor of 20 keeps the list usable on tiny windows. With a window height of 100, descY
		// - GAP - listY comes to -20, so listH becomes 20 and the description strip is hidden.
		listH = Math.max(20, descY - GAP - listY);
		// The description strip is drawn only when the real gap could hold at least one full row.
		// Otherwise the strip would overlap the list.
		descriptionVisible = descY - GAP - listY >= ROW_HEIGHT;

		// Content has to be measured before clamping, because maxScroll() depends on contentHeight
		// and listH. Clamping keeps the old scroll across a resize but pulls it back if the list
		// grew taller.
		measureContent();
		scroll = clampScroll(scroll);
		buildButtons();
	}

	/**
	 * Sets each group's and row's content offset. Every group takes an 18-pixel header, 30 pixels
	 * per row and a 6-pixel gap. The fifteen rows in five groups add up to 90 + 450 + 30 = 570,
	 * minus the trailing gap gives 564.
	 */
	private void measureContent() {
		int y = 0;
		for (Group group : groups) {
			group.contentY = y;
			y += GROUP_HEIGHT;
			for (Row row : group.rows) {
				row.contentY = y;
				y += ROW_HEIGHT;
			}
			y += GAP;
		}
		contentHeight = Math.max(0, y - GAP);
	}

	private int maxScroll() {
		// With contentHeight 564 and listH 296, scrolling stops at 268. When everything fits it is
		// 0.
		return Math.max(0, contentHeight - listH);
	}

	private int clampScroll(int value) {
		return Math.max(0, Math.min(maxScroll(), value));
	}

	private void buildButtons() {
		buttons.clear();
		// Splits the inner width into two equal buttons with one gap between them. For panelW 480
		// that is (480 - 20 - 6) / 2 = 227 each.
		int half = (panelW - 2 * PAD - GAP) / 2;
		int btnY = panelY + panelH - PAD - BUTTON_HEIGHT;
		buttons.add(new PanelButton(panelX + PAD, btnY, half, BUTTON_HEIGHT,
				Component.translatable(resetArmed ? "screen.howtogo.settings.reset_confirm" : "screen.howtogo.settings.reset"),
				resetArmed ? PanelButton.Kind.DANGER : PanelButton.Kind.NEUTRAL, this::resetClicked));
		buttons.add(new PanelButton(panelX + PAD + half + GAP, btnY, half, BUTTON_HEIGHT,
				Component.translatable("screen.howtogo.settings.back"), PanelButton.Kind.NEUTRAL, this::onClose));
	}

	// --- Input -----------------------------------------------------------

	@Override
	public boolean mouseClicked(MouseButtonEvent event, boolean doubled) {
		double mx = event.x();
		double my = event.y();
		int button = event.button();
		// Footer buttons are hit-tested first, so a click on Reset or Back never reaches the list
		// logic below.
		if (button == MouseButton.LEFT) {
			for (PanelButton control : buttons) {
				if (control.click(mx, my))
					return true;
			}
			// While armed, any other left click cancels the reset. A click inside the list is
			// consumed here, so the click that disarms does not also change a value.
			if (resetArmed) {
				resetArmed = false;
				buildButtons();
				if (insideList(mx, my))
					return true;
			}
			if (insideList(mx, my)) {
				Row row = rowAt(mx, my);
				// Disabled rows swallow clicks without changing anything. A click on a group
				// header or on empty space finds no row.
				if (row != null && row.isEnabled()) {
					int y = listY + row.contentY - scroll;
					int controlX = controlX(row);
					int controlY = controlY(y);
					int controlW = controlWidth(row);
					// Only the control rectangle reacts. For a number row 86 pixels wide, x..x+16
					// steps down, x+70..x+86 steps up, and the value area in between does nothing.
					if (mx >= controlX && mx < controlX + controlW && my >= controlY && my < controlY + CONTROL_HEIGHT) {
						if (row.kind == Kind.TOGGLE) {
							row.setBool(!row.boolValue());
							commit();
						} else if (row.kind == Kind.CHOICE) {
							row.stepChoice(1);
							commit();
						} else if (mx < controlX + STEP_BOX) {
							row.stepNumber(-1);
							commit();
						} else if (mx >= controlX + controlW - STEP_BOX) {
							row.stepNumber(1);
							commit();
						}
					}
				}
				// Every left click inside the list is consumed, even one that hits no control, so
				// it is not passed on to the base screen.
				return true;
			}
		}
		return super.mouseClicked(new MouseButtonEvent(mx, my, new MouseButtonInfo(button, 0)), false);
	}

	@Override
	public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
		if (insideList(mouseX, mouseY) && scrollY != 0) {
			// Only the sign of the wheel delta counts, so each notch moves 18 pixels. A positive
			// scrollY reduces scroll and moves toward the top. The event goes to the base screen
			// only when the list could not move.
			int next = clampScroll(scroll - (int) Math.signum(scrollY) * SCROLL_STEP);
			if (next != scroll) {
				scroll = next;
				return true;
			}
		}
		return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
	}

	@Override
	public void onClose() {
		// Hands the parent screen back to Screens.set. Every change has already been saved by
		// commit, so nothing is pending here.
		Screens.set(parent);
	}

	/**
	 * Each single-value change is saved and applied right away, then the status timer starts. The
	 * status shows only while the strip is visible and the reset is not armed.
	 */
	private void commit() {
		RoadConfig.save();
		RoadConfig.applyRuntimeChanges();
		status = label("screen.howtogo.settings.saved");
		statusUntil = System.currentTimeMillis() + STATUS_MILLIS;
	}

	private void resetClicked() {
		// The first click only arms, and it clears any old status. Resetting needs a second click
		// on the same button.
		if (!resetArmed) {
			resetArmed = true;
			status = null;
			buildButtons();
			return;
		}
		// Every row is reset, including rows that are currently disabled. Each resetValue calls
		// the row's setter with its default.
		for (Row row : rows)
			row.resetValue.run();
		resetArmed = false;
		buildButtons();
		status = label("screen.howtogo.settings.reset_done");
		statusUntil = System.currentTimeMillis() + STATUS_MILLIS;
		// Saving and applying happen once after all rows change, not once per row. Scroll is
		// clamped again afterward as a guard.
		RoadConfig.save();
		RoadConfig.applyRuntimeChanges();
		scroll = clampScroll(scroll);
	}

	// --- Rendering -------------------------------------------------------

	@Override
	public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		g.fill(0, 0, width, height, UiTheme.dim());
		HudDraw.fillRounded(g, panelX, panelY, panelX + panelW, panelY + panelH, 5, UiTheme.panel());
		HudDraw.outlineRounded(g, panelX, panelY, panelX + panelW, panelY + panelH, 5, UiTheme.panelEdge());
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
		// The pointer fields are updated before any control face is drawn, so mouseInBox sees this
		// frame's mouse position.
		super.extractRenderState(g, mouseX, mouseY, partialTick);
		pointerX = mouseX;
		pointerY = mouseY;
		drawFrame(g);
		drawList(g, mouseX, mouseY);
		if (descriptionVisible)
			drawDescription(g, mouseX, mouseY);
		for (PanelButton button : buttons)
			button.render(g, font, mouseX, mouseY);
	}

	private void drawFrame(GuiGraphicsExtractor g) {
		g.text(font, title, panelX + PAD, panelY + PAD, UiTheme.title(), false);
		g.fill(listX, listY - 4, listX + listW, listY - 3, UiTheme.panelEdge());
		if (descriptionVisible)
			g.fill(listX, descY - 4, listX + listW, descY - 3, UiTheme.panelEdge());
	}

	private void drawList(GuiGraphicsExtractor g, int mouseX, int mouseY) {
		Row hovered = rowAt(mouseX, mouseY);
		// Rows that reach only partly into the viewport are clipped by the scissor. The scrollbar
		// is drawn after disableScissor, so the scissor does not clip it.
		g.enableScissor(listX, listY, listX + listW, listY + listH);
		for (Group group : groups) {
			int groupY = listY + group.contentY - scroll;
			// Headers and rows completely outside the viewport are skipped. The test passes as
			// soon as any pixel overlaps listY..listY+listH.
			if (groupY + GROUP_HEIGHT > listY && groupY < listY + listH) {
				g.text(font, group.title, listX + 2, groupY + (GROUP_HEIGHT - LINE_HEIGHT) / 2 + 1, UiTheme.header(), false);
			}
			for (Row row : group.rows) {
				int rowY = listY + row.contentY - scroll;
				if (rowY + ROW_HEIGHT > listY && rowY < listY + listH) {
					drawRow(g, row, rowY, mouseX, mouseY, row == hovered);
				}
			}
		}
		g.disableScissor();
		drawScrollbar(g);
	}

	private void drawRow(GuiGraphicsExtractor g, Row row, int rowY, int mouseX, int mouseY, boolean hovered) {
		boolean enabled = row.isEnabled();
		if (hovered && enabled)
			g.fill(listX, rowY, listX + listW, rowY + ROW_HEIGHT - 1, UiTheme.rowHoverTint());

		int controlX = controlX(row);
		int controlY = controlY(rowY);
		int controlW = controlWidth(row);
		// Label and description are cut with an ellipsis to the space left of the control, minus
		// padding, but never to less than 30 pixels.
		int room = Math.max(30, controlX - (listX + 4) - 6);
		boolean controlHover = mouseX >= controlX && mouseX < controlX + controlW && mouseY >= controlY
				&& mouseY < controlY + CONTROL_HEIGHT;

		drawControlFace(g, row, controlX, controlY, controlW, enabled, controlHover);

		g.text(font, PlaceText.ellipsis(font, row.label.getString(), room), listX + 4, rowY + 4,
				enabled ? UiTheme.text() : UiTheme.textFaint(), false);
		// A disabled row with a reason shows that reason in place of its normal description line.
		Component description = !enabled && row.disabledReason != null ? row.disabledReason : row.description;
		g.text(font, PlaceText.ellipsis(font, description.getString(), room), listX + 4, rowY + 4 + LINE_HEIGHT + 1,
				enabled ? UiTheme.textMuted() : UiTheme.textFaint(), false);

		drawControlLabel(g, row, controlX, controlY, controlW, enabled, controlHover);
	}

	private void drawControlFace(GuiGraphicsExtractor g, Row row, int x, int y, int w, boolean enabled, boolean controlHover) {
		if (row.kind == Kind.NUMBER) {
			// The number face is two step boxes around a value slot. The slot is 86 - 32 - 2 = 52
			// pixels, and the plus box starts at x + 70.
			int valueW = w - 2 * STEP_BOX - 2;
			drawStepBox(g, x, y, enabled && controlHover && mouseInBox(x, y));
			drawStepBox(g, x + STEP_BOX + 1 + valueW + 1, y, enabled && controlHover && mouseInBox(x + STEP_BOX + 1 + valueW + 1, y));
			return;
		}
		int color;
		if (row.kind == Kind.TOGGLE) {
			color = !enabled ? UiTheme.button()
					: row.boolValue()
							? (controlHover ? UiTheme.buttonHover() : UiTheme.buttonOn())
							: (controlHover ? UiTheme.buttonHover() : UiTheme.button());
		} else
			color = !enabled ? UiTheme.button() : controlHover ? UiTheme.selection() : UiTheme.selectionSoft();

		HudDraw.fillRounded(g, x, y, x + w, y + CONTROL_HEIGHT, 3, color);
	}

	/**
	 * Uses the pointer saved during render to light up only the step box under the mouse, not the
	 * whole control.
	 */
	private boolean mouseInBox(int boxX, int boxY) {
		return pointerX >= boxX && pointerX < boxX + STEP_BOX && pointerY >= boxY && pointerY < boxY + CONTROL_HEIGHT;
	}

	private void drawStepBox(GuiGraphicsExtractor g, int x, int y, boolean hovered) {
		HudDraw.fillRounded(g, x, y, x + STEP_BOX, y + CONTROL_HEIGHT, 3, hovered ? UiTheme.buttonHover() : UiTheme.button());
	}

	private void drawControlLabel(GuiGraphicsExtractor g, Row row, int x, int y, int w, boolean enabled, boolean controlHover) {
		int textY = y + (CONTROL_HEIGHT - LINE_HEIGHT) / 2 + 1;
		if (row.kind == Kind.NUMBER) {
			String value = row.numberText();
			int valueX = x + STEP_BOX + 2;
			int valueW = w - 2 * STEP_BOX - 4;
			// The value is centred in the slot and the offset is clamped at 0. A value wider than
			// the slot is ellipsized and starts at the left edge.
			g.text(font, PlaceText.ellipsis(font, value, valueW), valueX + Math.max(0, (valueW - font.width(value)) / 2), textY,
					enabled ? UiTheme.textStrong() : UiTheme.textFaint(), false);
			drawCentred(g, "-", x, STEP_BOX, textY, enabled ? UiTheme.onButton() : UiTheme.textFaint());
			drawCentred(g, "+", x + w - STEP_BOX, STEP_BOX, textY, enabled ? UiTheme.onButton() : UiTheme.textFaint());
			return;
		} else if (row.kind == Kind.TOGGLE) {
			int color = !enabled ? UiTheme.textFaint()
					: row.boolValue() ? UiTheme.onButtonOn() : UiTheme.onButton();
			String value = Component.translatable(row.boolValue() ? "screen.howtogo.settings.value.on"
					: "screen.howtogo.settings.value.off").getString();
			drawCentred(g, value, x, w, textY, color);
			return;
		} else {
			int color = !enabled ? UiTheme.textFaint()
					: controlHover ? UiTheme.onSelection() : UiTheme.onSelectionSoft();
			String value = row.choiceLabel().getString();
			g.text(font, PlaceText.ellipsis(font, value, w - 6), x + Math.max(3, (w - font.width(value)) / 2), textY,
					color, false);
		}
	}

	private void drawCentred(GuiGraphicsExtractor g, String text, int x, int w, int y, int color) {
		g.text(font, text, x + Math.max(0, (w - font.width(text)) / 2), y, color, false);
	}

	private void drawScrollbar(GuiGraphicsExtractor g) {
		// No scrollbar is drawn when all content fits.
		if (contentHeight <= listH)
			return;
		int barX = listX + listW - 2;
		// Thumb height is proportional to the visible fraction, with a floor of 16. For 296 of 564
		// it is 87616 / 564 = 155. At full scroll 268 it sits at listY + 141.
		int thumbH = Math.max(16, listH * listH / contentHeight);
		int thumbY = listY + (int) ((listH - thumbH) * ((double) scroll / Math.max(1, contentHeight - listH)));
		g.fill(barX, listY, barX + 2, listY + listH, UiTheme.scrollTrack());
		g.fill(barX, thumbY, barX + 2, thumbY + thumbH, UiTheme.scrollThumb());
	}

	private void drawDescription(GuiGraphicsExtractor g, int mx, int my) {
		Row hovered = rowAt(mx, my);
		Component text;
		int color;
		// Priority goes armed-reset warning, then a status younger than 2.5 s, then the hovered
		// row's text, then the general hint.
		boolean fresh = status != null && System.currentTimeMillis() < statusUntil;
		if (resetArmed) {
			text = label("screen.howtogo.settings.reset_note");
			color = UiTheme.warn();
		} else if (fresh) {
			text = status;
			color = UiTheme.okSoft();
		} else if (hovered != null) {
			text = !hovered.isEnabled() && hovered.disabledReason != null ? hovered.disabledReason : hovered.description;
			color = hovered.isEnabled() ? UiTheme.textSecondary() : UiTheme.textFaint();
		} else {
			text = label("screen.howtogo.settings.hint");
			color = UiTheme.textFaint();
		}
		int maxW = listW - 4;
		List<String> lines = PlaceText.wrap(font, text.getString(), maxW);
		int textY = descY;
		for (int i = 0; i < lines.size() && i < DESC_LINES; i++) {
			String line = lines.get(i);
			// The last visible line absorbs the overflow and ends in an ellipsis
			if (i == DESC_LINES - 1 && lines.size() > DESC_LINES) {
				StringBuilder rest = new StringBuilder(line);
				for (int j = i + 1; j < lines.size(); j++)
					rest.append(' ').append(lines.get(j));
				line = PlaceText.ellipsis(font, rest.toString(), maxW);
			}
			g.text(font, line, listX + 2, textY, color, false);
			textY += LINE_HEIGHT;
		}
	}

	// --- Control geometry ------------------------------------------------

	private int controlWidth(Row row) {
		return switch (row.kind) {
			case TOGGLE -> TOGGLE_WIDTH;
			// The choice control is sized to its widest option plus 16, kept between 64 and 150
			// pixels, so cycling never changes its width.
			case CHOICE -> Math.max(64, Math.min(150, row.choiceWidth(font) + 16));
			case NUMBER -> 86;
		};
	}

	private int controlX(Row row) {
		// Controls are right-aligned with a PAD margin. A 46-pixel toggle in a 460-pixel list
		// starts at listX + 404.
		return listX + listW - PAD - controlWidth(row);
	}

	private static int controlY(int rowY) {
		return rowY + (ROW_HEIGHT - CONTROL_HEIGHT) / 2;
	}

	private boolean insideList(double mx, double my) {
		return mx >= listX && mx < listX + listW && my >= listY && my < listY + listH;
	}

	private Row rowAt(double mx, double my) {
		if (!insideList(mx, my))
			return null;
		// Converts the screen y to content y and scans rows only. So y values that fall on headers
		// or group gaps give null.
		int contentY = (int) (my - listY + scroll);
		for (Row row : rows) {
			if (contentY >= row.contentY && contentY < row.contentY + ROW_HEIGHT)
				return row;
		}
		return null;
	}

	/**
	 * A group header's drawing data. contentY is set by measureContent and its rows list is shared
	 * with the flat list.
	 */
	private static final class Group {
		private final Component title;
		private final List<Row> rows;
		private int contentY;

		private Group(Component title, List<Row> rows) {
			this.title = title;
			this.rows = rows;
		}
	}

	/**
	 * One editable setting. Every read and write goes through the lambdas, so the row keeps no
	 * copy of the value.
	 */
	private static final class Row {
		private final Kind kind;
		private final Component label;
		private final Component description;

		/**
		 * Only the fields for this row's kind are set. For a toggle, the choice and number fields
		 * stay null.
		 */
		private BooleanSupplier boolGetter;
		private Consumer<Boolean> boolSetter;
		private boolean boolDefault;

		private List<Component> choices;
		private IntSupplier choiceGetter;
		private IntConsumer choiceSetter;
		private int choiceDefault;

		private DoubleSupplier numberGetter;
		private DoubleConsumer numberSetter;
		private double min;
		private double max;
		private double step;
		private double numberDefault;
		private boolean wholeNumbers;

		/**
		 * When enabledWhen is null the row is always enabled. disabledReason replaces the
		 * description while it is disabled.
		 */
		private BooleanSupplier enabledWhen;
		private Component disabledReason;

		/**
		 * Made by each factory so that reset can run every row the same way, whatever its kind.
		 */
		private Runnable resetValue;

		/**
		 * The row's top offset in list content, written by measureContent during init.
		 */
		private int contentY;

		private Row(Kind kind, Component label, Component description) {
			this.kind = kind;
			this.label = label;
			this.description = description;
		}

		private static Row toggle(String labelKey, String descriptionKey, BooleanSupplier getter, Consumer<Boolean> setter, boolean defaultValue) {
			Row row = new Row(Kind.TOGGLE, SettingsScreen.label(labelKey), SettingsScreen.label(descriptionKey));
			row.boolGetter = getter;
			row.boolSetter = setter;
			row.boolDefault = defaultValue;
			row.resetValue = () -> setter.accept(defaultValue);
			return row;
		}

		private static Row choice(String labelKey, String descriptionKey, List<Component> choices, IntSupplier getter, IntConsumer setter, int defaultIndex) {
			Row row = new Row(Kind.CHOICE, SettingsScreen.label(labelKey), SettingsScreen.label(descriptionKey));
			row.choices = choices;
			row.choiceGetter = getter;
			row.choiceSetter = setter;
			// An indexOf miss gives -1. Clamping it to 0 means reset then chooses the first option
			// rather than an out-of-range index.
			row.choiceDefault = Math.max(0, defaultIndex);
			row.resetValue = () -> setter.accept(row.choiceDefault);
			return row;
		}

		private static Row number(String labelKey, String descriptionKey, DoubleSupplier getter, DoubleConsumer setter, double min, double max, double step, double defaultValue,
				boolean wholeNumbers) {
			Row row = new Row(Kind.NUMBER, SettingsScreen.label(labelKey), SettingsScreen.label(descriptionKey));
			row.numberGetter = getter;
			row.numberSetter = setter;
			row.min = min;
			row.max = max;
			row.step = step;
			row.numberDefault = defaultValue;
			row.wholeNumbers = wholeNumbers;
			row.resetValue = () -> setter.accept(defaultValue);
			return row;
		}

		/**
		 * Returns this, so it can be chained onto a factory call inside the group listing.
		 */
		private Row onlyWhen(BooleanSupplier condition, Component reason) {
			this.enabledWhen = condition;
			this.disabledReason = reason;
			return this;
		}

		private boolean isEnabled() {
			return enabledWhen == null || enabledWhen.getAsBoolean();
		}

		private boolean boolValue() {
			return boolGetter.getAsBoolean();
		}

		private void setBool(boolean value) {
			boolSetter.accept(value);
		}

		private Component choiceLabel() {
			int index = choiceGetter.getAsInt();
			// A getter index outside the list, such as -1 from indexOf, shows an empty label and
			// does not throw.
			return index >= 0 && index < choices.size() ? choices.get(index) : Component.empty();
		}

		private void stepChoice(int delta) {
			int size = choices.size();
			if (size == 0)
				return;
			// floorMod wraps both ways. With three options, index 2 + 1 goes to 0, and -1 + 1 also
			// goes to 0.
			int index = Math.floorMod(choiceGetter.getAsInt() + delta, size);
			choiceSetter.accept(index);
		}

		private int choiceWidth(Font font) {
			int width = 0;
			for (Component choice : choices) {
				width = Math.max(width, font.width(choice.getString()));
			}
			return width;
		}

		private void stepNumber(int dir) {
			double value = numberGetter.getAsDouble();
			// Clamps after stepping. With 0..3600 by 10, a value of 5 stepped down gives 0, and
			// 3595 stepped up gives 3600.
			double next = Math.max(min, Math.min(max, value + dir * step));
			numberSetter.accept(next);
		}

		private String numberText() {
			double value = numberGetter.getAsDouble();
			// Whole-number rows always print rounded, so 2.5 shows as "3". Other rows print one
			// decimal only when the value has a fraction.
			if (!wholeNumbers && value != Math.rint(value)) {
				return String.format(Locale.ROOT, "%.1f", value);
			}
			return Long.toString(Math.round(value));
		}
	}
}
