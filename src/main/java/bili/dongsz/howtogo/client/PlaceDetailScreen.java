/*
 * Editor for one place's description, tags and favorite flag, drawn as a centered card over the
 * parent screen. A static opener builds the screen with starting details and an accept callback.
 * init lays out every row from the current window size and runs again on resize: the description
 * field and favorite flag carry over between runs, and the tags box is rebuilt with the text
 * already typed into it. Mouse, key and character events are routed by the descriptionFocused
 * flag, either to the custom description field or to the vanilla widgets. Done runs accept, which
 * validates the input, normalizes it and passes the result to the callback before returning to the
 * parent.
 */
package bili.dongsz.howtogo.client;

import bili.dongsz.howtogo.place.PlaceDetails;
import bili.dongsz.howtogo.route.Destination;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

/** 地点详情编辑面板：描述、标签与收藏状态 */
public final class PlaceDetailScreen extends Screen {
    /** 标题栏使用的本地化键 */
    public static final String TITLE_KEY = "screen.howtogo.place_details.edit_title";

    /** 来源说明使用的本地化键 */
    public static final String SOURCE_KEY = "screen.howtogo.place_details.source";

    /** 描述字段使用的本地化键 */
    public static final String DESCRIPTION_KEY = "screen.howtogo.place_details.description";

    /** 描述提示使用的本地化键 */
    public static final String DESCRIPTION_HINT_KEY = "screen.howtogo.place_details.description_hint";

    /** 标签字段使用的本地化键 */
    public static final String TAGS_KEY = "screen.howtogo.place_details.tags";

    /** 标签提示使用的本地化键 */
    public static final String TAGS_HINT_KEY = "screen.howtogo.place_details.tags_hint";

    /** 标签计数本地化键（参数为 已用 / 上限） */
    public static final String TAGS_COUNT_KEY = "screen.howtogo.place_details.tags_count";

    /** 收藏开关使用的本地化键 */
    public static final String FAVORITE_KEY = "screen.howtogo.place_details.favorite";

    /** 收藏开关已生效状态使用的本地化键 */
    public static final String FAVORITED_KEY = "screen.howtogo.place_details.favorited";

    /** 草稿模式标签（右上角「草稿」字样） */
    public static final String DRAFT_KEY = "screen.howtogo.place_details.draft";

    /** 字段超限提示键 */
    public static final String OVER_LIMIT_KEY = "screen.howtogo.place_details.over_limit";

    /** 「更多」使用的本地化键 */
    public static final String MORE_KEY = "screen.howtogo.place_details.more";

    /** 标签分隔符：逗号、空白与常见中文标点 */
    private static final String TAG_SEPARATORS = "[,，;；、\\s]+";

    /** 面板与控件的间距基准 */
    private static final int PAD = 8;

    /** 小间距（描述框与标签框之间） */
    private static final int GAP = 6;

    /** 卡片最大宽度 */
    private static final int CARD_MAX_WIDTH = 320;

    /** 卡片最小宽度 */
    private static final int CARD_MIN_WIDTH = 200;

    /** 标题行高度 */
    private static final int TITLE_HEIGHT = 11;

    /** 来源行高度 */
    private static final int SOURCE_HEIGHT = 10;

    /** 段落小标题高度 */
    private static final int CAPTION_HEIGHT = 9;

    /** 描述框最小高度，保证至少读得见几行 */
    private static final int DESCRIPTION_MIN_HEIGHT = 40;

    /** 屏幕太矮时描述框的紧凑高度 */
    private static final int DESCRIPTION_CRAMPED_HEIGHT = 20;

    /** 描述框最大高度，剩余空间留给其余控件 */
    private static final int DESCRIPTION_MAX_HEIGHT = 90;

    /** 标签与收藏控件的统一高度 */
    private static final int TAG_FIELD_HEIGHT = 16;

    /** 收藏开关的高度 */
    private static final int TOGGLE_HEIGHT = 16;

    /** 错误提示最多占用的行数 */
    private static final int ERROR_LINES = 2;

    /** 错误提示行高 */
    private static final int ERROR_LINE_HEIGHT = 10;

    /** 错误提示区预留高度 */
    private static final int ERROR_HEIGHT = ERROR_LINES * ERROR_LINE_HEIGHT;

    /** 按钮高度 */
    private static final int BUTTON_HEIGHT = 16;

    /** 卡片圆角半径 */
    private static final int CORNER_RADIUS = 5;

    /** 收藏开关标记的边长 */
    private static final int TOGGLE_MARK = 6;

    /** 打开本编辑框的上一个界面，关闭后返回 */
    private final Screen parent;

    /** 正在编辑的地点 */
    private final Destination place;

    /** 采用结果的去向：正式地点写回存档，草稿交回新建表单 */
    private final Consumer<PlaceDetails> onAccept;

    /** 是否草稿模式：地点尚未创建，标题栏会提示「草稿」以免误解 */
    private final boolean draft;
    /** 描述多行输入框，支持回车换行与滚轮滚动 */
    private final MultilineField description;

    /** 收藏开关当前状态 */
    private boolean favorite;

    /** 当前键鼠焦点是否落在描述框上；{@code false} 时焦点在标签框 */
    private boolean descriptionFocused = true;

    /** 标签输入框，多个标签用空格或逗号分隔 */
    private EditBox tagsField;

    /** 初始标签文本，首次布局时填入标签框 */
    private String tagsText;

    /** 最近一次校验错误，显示在保存按钮上方 */
    private Component error;

    /** 保存与取消按钮 */
    private List<PanelButton> buttons = List.of();

    /** 卡片左上角坐标 */
    private int cardX;

    /** 卡片左上角坐标 */
    private int cardY;

    /** 卡片宽度与高度 */
    private int cardW;

    /** 卡片宽度与高度 */
    private int cardH;

    /** 内容区左侧 X 坐标 */
    private int contentX;

    /** 内容区宽度 */
    private int contentW;

    /** 标题行 Y 坐标 */
    private int titleY;

    /** 来源行 Y 坐标 */
    private int sourceY;

    /** 描述小标题 Y 坐标 */
    private int descriptionCaptionY;

    /** 描述框顶部与最终高度 */
    private int descriptionY;

    /** 描述框顶部与最终高度；最终高度决定卡片随屏幕增长的多少 */
    private int descriptionH;

    /** 标签小标题 Y 坐标 */
    private int tagsCaptionY;

    /** 标签输入框 Y 坐标 */
    private int tagsY;

    /** 收藏开关 Y 坐标 */
    private int favoriteY;

    /** 错误提示 Y 坐标 */
    private int errorY;

    /** 按钮行 Y 坐标 */
    private int buttonY;

    /**
     * @param parent  关闭后返回的界面
     * @param place   正在编辑的地点
     * @param initial 草稿的起始内容；可为 {@code null} 或空
     * @param onAccept 采用结果的去向
     * @param draft   是否草稿模式
     */
    private PlaceDetailScreen(final Screen parent, final Destination place,
                              final PlaceDetails initial, final Consumer<PlaceDetails> onAccept,
                              final boolean draft) {
        // The title component passed to super is also the fallback heading drawTitle uses when the
        // place has no usable name.
        super(Component.translatable(TITLE_KEY));
        this.parent = parent;
        this.place = place;
        this.onAccept = onAccept;
        this.draft = draft;

        // A null initial falls back to PlaceDetails.EMPTY, so the three reads below never see
        // null.
        final PlaceDetails start = initial == null ? PlaceDetails.EMPTY : initial;
        // The field is built once here, not in init, so text typed into the description survives
        // the re-layout that a window resize triggers; it receives PlaceDetails.MAX_DESCRIPTION,
        // the same limit accept checks.
        this.description = new MultilineField(PlaceDetails.MAX_DESCRIPTION,
                Component.translatable(DESCRIPTION_HINT_KEY), start.description());
        this.favorite = start.favorite();
        // Tags are kept as comma-joined text only until the first init copies them into the tags
        // box; later inits reseed from the box instead.
        this.tagsText = joinTags(start.tags());
    }

    /**
     * 打开地点详情编辑面板（正式地点模式，保存即写回存档）。
     *
     * @param parent 关闭后返回的界面；通常是我的地点面板
     * @param place  正在编辑的地点
     */
    public static void openForStore(final Screen parent, final Destination place) {
        // A null place opens nothing and leaves the current screen as it is.
        if (place == null) {
            return;
        }
        // Starts from the stored record for this place, or PlaceDetails.EMPTY when it has none or
        // no usable key.
        final PlaceDetails initial = PlaceDetailStore.detailsOf(place);
        // The callback writes through PlaceDetailStore.put, which computes the key from the
        // dimension current at save time, not at open time.
        Screens.set(new PlaceDetailScreen(parent, place, initial,
                details -> PlaceDetailStore.put(place, details), false));
    }

    /**
     * 打开地点详情编辑面板（草稿模式）：地点尚未创建，采用结果交给调用方写入自己的表单草稿。
     *
     * @param parent   关闭后返回的界面；通常是录入表单
     * @param place    地点信息占位（名称用于标题，来源用于来源标签）
     * @param initial  草稿的起始内容
     * @param onAccept 采用结果的去向
     */
    public static void openForDraft(final Screen parent, final Destination place,
                                    final PlaceDetails initial, final Consumer<PlaceDetails> onAccept) {
        // The place and the callback are both required; if either is missing the call is a silent
        // no-op.
        if (place == null || onAccept == null) {
            return;
        }
        // Draft mode only adds the title badge; the result goes solely to the caller's callback,
        // and nothing is written to the store from here.
        Screens.set(new PlaceDetailScreen(parent, place, initial, onAccept, true));
    }

    /**
     * Returning false means opening this editor does not pause a single-player game.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    @Override
    protected void init() {
        // Card width is the window width minus padding, kept between 200 and 320; a 300-wide
        // window gives min(320, max(200, 284)) = 284 and a 268-wide content area.
        cardW = Math.min(CARD_MAX_WIDTH, Math.max(CARD_MIN_WIDTH, width - PAD * 2));
        contentW = cardW - PAD * 2;

        // 描述框吃分到剩余高度：先按最小高度算出其余控件的位置，再把余量全部给描述框，
        // 全屏时面板随之变高；屏很矮时挤不下就退到紧凑高度（按钮仍始终可见）
        final int fixed = PAD + TITLE_HEIGHT + 2 + SOURCE_HEIGHT + 6 + CAPTION_HEIGHT + 2 + GAP
                + CAPTION_HEIGHT + 2 + TAG_FIELD_HEIGHT + GAP + TOGGLE_HEIGHT + GAP + ERROR_HEIGHT
                + GAP + BUTTON_HEIGHT + PAD;
        // fixed adds up to 159 pixels, so spare is the height minus 175; a height of 240 gives
        // spare 65 and a 65-pixel description, while a height of 400 is capped at 90.
        final int spare = height - PAD * 2 - fixed;
        descriptionH = Mth.clamp(spare, DESCRIPTION_MIN_HEIGHT, DESCRIPTION_MAX_HEIGHT);
        // The clamp can raise the height above spare; the field then shrinks back to spare, but
        // not below 20. A height of 200 gives spare 25, clamp 40 and a final 25; a height of 180
        // gives spare 5, a final 20 and a 179-pixel card.
        if (descriptionH > spare) {
            descriptionH = Math.max(DESCRIPTION_CRAMPED_HEIGHT, spare);
        }
        // The card height is the fixed rows plus the chosen description height, the same total the
        // row walk below produces.
        cardH = fixed + descriptionH;

        // Both offsets clamp at 0, so a card larger than the window is pinned to the top-left and
        // runs off the right or bottom edge rather than the top.
        cardX = Math.max(0, (width - cardW) / 2);
        cardY = Math.max(0, (height - cardH) / 2);
        contentX = cardX + PAD;

        // line walks down the card, adding each row's height and gap in the same order and amounts
        // as fixed, so buttonY plus BUTTON_HEIGHT plus PAD lands on the card's bottom edge.
        int line = cardY + PAD;
        titleY = line;
        line += TITLE_HEIGHT + 2;
        sourceY = line;
        line += SOURCE_HEIGHT + 6;
        descriptionCaptionY = line;
        line += CAPTION_HEIGHT + 2;
        descriptionY = line;
        line += descriptionH + GAP;
        tagsCaptionY = line;
        line += CAPTION_HEIGHT + 2;
        tagsY = line;
        line += TAG_FIELD_HEIGHT + GAP;
        favoriteY = line;
        line += TOGGLE_HEIGHT + GAP;
        errorY = line;
        line += ERROR_HEIGHT + GAP;
        buttonY = line;

        // The description field keeps its state across inits and only gets new bounds here.
        description.setBounds(contentX, descriptionY, contentW, descriptionH);

        // 重建时保留已输入的标签（如窗口尺寸变化会触发一次重建）
        final String seed = tagsField == null ? tagsText : tagsField.getValue();
        // A new tags box replaces the old one on each init; on the first call tagsField is null
        // and the seed comes from tagsText, and afterwards it comes from the previous box's value.
        tagsField = new EditBox(font, contentX, tagsY, contentW, TAG_FIELD_HEIGHT,
                Component.translatable(TAGS_KEY));
        tagsField.setHint(Component.translatable(TAGS_HINT_KEY));
        tagsField.setMaxLength(144);
        tagsField.setValue(seed == null ? "" : seed);
        // Registering the box as a renderable widget lets super.extractRenderState draw it and
        // lets the default Screen handlers route clicks, keys and typed characters to it.
        addRenderableWidget(tagsField);
        // 恢复上次焦点归属
        if (descriptionFocused) {
            // The description is not a widget, so giving it focus means clearing the screen's
            // focused widget; typed characters then reach it through charTyped.
            setFocused(null);
        } else {
            setFocused(tagsField);
        }

        // half splits the content width minus one GAP; with contentW 268 both buttons are 131
        // wide, and when the remainder is odd the cancel button takes the extra pixel.
        final int half = (contentW - GAP) / 2;
        // buttons is replaced on each init with fresh positions; Done runs accept and Cancel runs
        // onClose, which drops the edits.
        buttons = List.of(
                new PanelButton(contentX, buttonY, half, BUTTON_HEIGHT, Component.translatable("gui.done"),
                        PanelButton.Kind.PRIMARY, this::accept),
                new PanelButton(contentX + half + GAP, buttonY, contentW - half - GAP, BUTTON_HEIGHT,
                        Component.translatable("gui.cancel"),
                        PanelButton.Kind.NEUTRAL, this::onClose));
    }

    /**
     * 校验并采用编辑结果。
     *
     * <p>超出长度上限时显示错误提示并拒绝保存；否则交给采用回调并关闭面板。
     */
    private void accept() {
        // The previous message is cleared before validating; a new failure sets it again.
        error = null;
        // Tags are split from the box's current text, with duplicates kept, and every piece counts
        // against MAX_TAGS.
        final List<String> typedTags = parseTags(tagsField.getValue());
        // 描述最多 512 字，标签最多 16 个、每个最多 8 字
        final boolean overLimit = PlaceDetails.lengthInCodePoints(description.value())
                > PlaceDetails.MAX_DESCRIPTION
                || typedTags.size() > PlaceDetails.MAX_TAGS
                || typedTags.stream().anyMatch(
                        tag -> PlaceDetails.lengthInCodePoints(tag) > PlaceDetails.MAX_TAG_LENGTH);
        // Limits are checked in code points before normalizing, so any one field over its limit
        // rejects the whole save and keeps the screen open with all input intact.
        if (overLimit) {
            // The message receives all three limits as arguments, whichever one was exceeded.
            error = Component.translatable(OVER_LIMIT_KEY,
                    PlaceDetails.MAX_DESCRIPTION, PlaceDetails.MAX_TAGS, PlaceDetails.MAX_TAG_LENGTH);
            return;
        }

        // Only validated input is normalized, and the callback receives the normalized value.
        final PlaceDetails result = PlaceDetails.of(description.value(), typedTags, favorite)
                .normalize();
        // The callback runs before onClose, so the store or draft is already updated when the
        // parent becomes current again.
        onAccept.accept(result);
        onClose();
    }

    /**
     * 把用户输入按分隔符拆成标签列表，供解析与计数共用同一套规则。
     *
     * @param raw 输入框原文
     * @return 拆分并去掉空段后的标签，大小写原样保留
     */
    private static List<String> parseTags(final String raw) {
        // Returns a new mutable list on every call, empty for null or blank input.
        final List<String> tags = new ArrayList<>();
        if (raw == null || raw.isBlank()) {
            return tags;
        }
        // A leading separator makes split yield an empty first piece, which the isBlank check
        // drops; " a, b；c" gives [a, b, c] and "x,x" gives [x, x].
        for (final String piece : raw.split(TAG_SEPARATORS)) {
            if (!piece.isBlank()) {
                tags.add(piece);
            }
        }
        return tags;
    }

    /**
     * 把标签列表拼成可编辑文本，逗号分隔便于原样回写。
     *
     * @param tags 标签列表；空时返回空串
     * @return 拼接结果
     */
    private static String joinTags(final List<String> tags) {
        if (tags == null || tags.isEmpty()) {
            return "";
        }
        // A comma is one of TAG_SEPARATORS, so parseTags splits this text back into the same list
        // as long as no tag contains a separator.
        return String.join(",", tags);
    }

    @Override
    public boolean mouseClicked(final MouseButtonEvent event, final boolean doubled) {
        final double mouseX = event.x();
        final double mouseY = event.y();
        final int button = event.button();
        // 左键：按钮、收藏开关与描述框由面板自己处理
        if (button == MouseButton.LEFT) {
            // On a left click the buttons are checked first, then the favorite row, then the
            // description field; a hit on any of them ends the search.
            for (final PanelButton candidate : buttons) {
                if (candidate.click(mouseX, mouseY)) {
                    return true;
                }
            }
            if (insideFavorite(mouseX, mouseY)) {
                // Toggling the favorite also clears any validation message.
                favorite = !favorite;
                error = null;
                return true;
            }
            // 描述框不是 EditBox，需要自己接管鼠标点击来切换焦点
            if (description.contains(mouseX, mouseY)) {
                // Clicking the description takes focus from the tags box by clearing the focused
                // widget, then lets the field place its caret.
                descriptionFocused = true;
                setFocused(null);
                description.mouseClicked(font, mouseX, mouseY);
                return true;
            }
            // A left click anywhere else moves logical focus off the description even when no
            // widget is hit, so typed characters then go to the default handling.
            descriptionFocused = false;
        }
        // Other mouse buttons skip all the checks above and leave focus as it was; the event is
        // rebuilt with modifier bits 0 and doubled false before the default widget dispatch.
        return super.mouseClicked(new MouseButtonEvent(mouseX, mouseY,
                new MouseButtonInfo(button, 0)), false);
    }

    @Override
    public boolean keyPressed(final KeyEvent event) {
        final int keyCode = event.key();
        // GLFW TAB = 258：在描述框 / 标签框之间切换键盘焦点
        if (keyCode == 258) {
            // Tab switches between exactly these two fields and consumes the key, so the default
            // focus cycling never runs.
            descriptionFocused = !descriptionFocused;
            setFocused(descriptionFocused ? null : tagsField);
            return true;
        }
        // Keys the description does not consume, and every key while the tags box has focus, fall
        // through to the default handling.
        if (descriptionFocused && description.keyPressed(font, keyCode)) {
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean charTyped(final CharacterEvent event) {
        // 描述框有焦点时由其自行处理输入，否则交给标签框
        if (descriptionFocused) {
            // While the description has focus its answer is returned as it is; characters it
            // declines are not passed on to the tags box.
            return description.charTyped(event.codepoint());
        }
        return super.charTyped(event);
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY,
                                 final double scrollX, final double scrollY) {
        // Scrolling over the description always scrolls it, whichever field has focus.
        if (description.contains(mouseX, mouseY)) {
            description.scroll(font, scrollY);
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public void onClose() {
        // Cancel, Done and the default close path all end here and return to the parent; nothing
        // is saved by this method itself.
        Screens.set(parent);
    }

    @Override
    public void extractBackground(final GuiGraphicsExtractor graphics, final int mouseX,
                                  final int mouseY, final float partialTick) {
        // 面板自绘背景与卡片，不画原版背景
    }

    @Override
    public void extractRenderState(final GuiGraphicsExtractor graphics, final int mouseX,
                                   final int mouseY, final float partialTick) {
        // The parent is drawn first as a backdrop from its own state, and any Throwable it raises
        // is swallowed so the editor still renders.
        if (parent != null) {
            try {
                parent.extractRenderState(graphics, mouseX, mouseY, partialTick);
            } catch (final Throwable ignored) {
                // 背景界面按自身状态渲染，失败时不影响面板
            }
        }
        // A full-screen dim layer sits between the parent and the card.
        graphics.fill(0, 0, width, height, UiTheme.dim());
        HudDraw.fillRounded(graphics, cardX, cardY, cardX + cardW, cardY + cardH, CORNER_RADIUS, UiTheme.panelSolid());
        HudDraw.outlineRounded(graphics, cardX, cardY, cardX + cardW, cardY + cardH, CORNER_RADIUS, UiTheme.panelEdge());

        drawTitle(graphics);
        drawSource(graphics);

        graphics.text(font, caption(DESCRIPTION_KEY), contentX, descriptionCaptionY,
                UiTheme.header(), false);
        graphics.text(font, caption(TAGS_KEY), contentX, tagsCaptionY, UiTheme.header(), false);
        drawTagsCounter(graphics);

        // super draws the registered widgets, here the tags box, after the card and captions so
        // the box sits on top of them.
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        // The description is drawn after the widgets, and the focus flag decides whether it looks
        // focused.
        description.render(graphics, font, descriptionFocused);

        drawFavorite(graphics, mouseX, mouseY);
        if (error != null) {
            drawError(graphics);
        }
        // The buttons are drawn last so nothing covers them.
        for (final PanelButton button : buttons) {
            button.render(graphics, font, mouseX, mouseY);
        }
    }

    /**
     * 标题行：地点名称，草稿模式在右侧打「草稿」标记，名称过长时截断以免压住标记。
     *
     * @param graphics 绘制上下文
     */
    private void drawTitle(final GuiGraphicsExtractor graphics) {
        final String name = place.name();
        // A null or blank place name falls back to the screen title.
        final String heading = name == null || name.isBlank() ? title.getString() : name;
        int headingWidth = contentW;
        if (draft) {
            // The draft badge is limited to a third of the content width and right-aligned, and
            // the heading gets what is left minus one GAP; with contentW 268 the badge is at most
            // 89 pixels wide.
            final String badge = PlaceText.ellipsis(font, caption(DRAFT_KEY), Math.max(1, contentW / 3));
            final int badgeWidth = font.width(badge);
            graphics.text(font, badge, contentX + contentW - badgeWidth, titleY,
                    UiTheme.note(), false);
            headingWidth = Math.max(1, contentW - badgeWidth - GAP);
        }
        graphics.text(font, PlaceText.ellipsis(font, heading, Math.max(1, headingWidth)),
                contentX, titleY, UiTheme.title(), false);
    }

    /**
     * 来源行：小标题后跟胶囊徽标显示来源名称，放不下时截断。
     *
     * @param graphics 绘制上下文
     */
    private void drawSource(final GuiGraphicsExtractor graphics) {
        final String sourceCaption = caption(SOURCE_KEY);
        graphics.text(font, sourceCaption, contentX, sourceY, UiTheme.header(), false);

        final String label = Destinations.sourceLabel(place.source());
        // The pill starts one GAP after the end of the caption text.
        final int labelX = contentX + font.width(sourceCaption) + GAP;
        // The pill is the label width plus 8 pixels but never wider than the space left in the
        // row; when the caption fills the row the width is 0 and the pill is skipped.
        final int pillW = Math.max(0, Math.min(contentW - (labelX - contentX),
                font.width(label) + 8));
        if (pillW <= 0) {
            return;
        }
        HudDraw.fillRounded(graphics, labelX, sourceY - 1, labelX + pillW, sourceY + 9, 3, UiTheme.selection());
        // The label starts 4 pixels inside the pill and is ellipsized to the pill width minus 4.
        graphics.text(font, PlaceText.ellipsis(font, label, Math.max(1, pillW - 4)),
                labelX + 4, sourceY, UiTheme.onSelection(), false);
    }

    /**
     * 逐行绘制校验错误。长提示按面板宽度折行，最多 {@link #ERROR_LINES} 行；
     * 仍放不下时末行截断补省略号。
     *
     * @param graphics 绘制上下文
     */
    private void drawError(final GuiGraphicsExtractor graphics) {
        // Lines are wrapped to the full content width, and only the first ERROR_LINES of them are
        // drawn.
        final List<String> lines = PlaceText.wrap(font, error.getString(), contentW);
        for (int i = 0; i < lines.size() && i < ERROR_LINES; i++) {
            String line = lines.get(i);
            // The ellipsis goes only on the last drawn line, and only when wrapping produced more
            // lines than fit.
            if (i == ERROR_LINES - 1 && lines.size() > ERROR_LINES) {
                line = PlaceText.ellipsis(font, line, contentW);
            }
            graphics.text(font, line, contentX, errorY + i * ERROR_LINE_HEIGHT,
                    UiTheme.error(), false);
        }
    }

    /**
     * 取界面文案字符串。
     *
     * @param key 本地化键
     * @return 本地化后的字符串
     */
    private static String caption(final String key) {
        // Resolves the translation on every call, at draw time.
        return Component.translatable(key).getString();
    }

    /**
     * 标签段显示「已用 / 上限」计数，顶满时一眼能看出。
     *
     * @param graphics 绘制上下文
     */
    private void drawTagsCounter(final GuiGraphicsExtractor graphics) {
        // Tags are parsed again every frame with the same rules as accept, so the count includes
        // duplicates, and the limit shown is the one checked there.
        final String text = Component.translatable(TAGS_COUNT_KEY,
                String.valueOf(parseTags(tagsField.getValue()).size()),
                String.valueOf(PlaceDetails.MAX_TAGS)).getString();
        // 右端对齐且不跨出面板左缘，窄面板下截断优于压住标签小标题
        final String shown = font.plainSubstrByWidth(text, Math.max(1, contentW / 2));
        // The counter is cut to half the content width and right-aligned, which leaves the left
        // half of the caption row to the tags caption.
        graphics.text(font, shown, contentX + contentW - font.width(shown),
                tagsCaptionY, UiTheme.textFaint(), false);
    }

    /**
     * 绘制收藏开关：标记配说明文字，点击整行切换。
     *
     * @param graphics 绘制上下文
     * @param mouseX   当前光标屏幕 X
     * @param mouseY   当前光标屏幕 Y
     */
    private void drawFavorite(final GuiGraphicsExtractor graphics, final int mouseX, final int mouseY) {
        // Hover is tested with the same rectangle that mouse clicks use.
        final boolean hovered = insideFavorite(mouseX, mouseY);
        // The favorited color takes priority over hover, so a favorited row does not change when
        // hovered.
        final int face = favorite ? UiTheme.buttonOn() : hovered ? UiTheme.buttonHover() : UiTheme.button();
        HudDraw.fillRounded(graphics, contentX, favoriteY, contentX + contentW,
                favoriteY + TOGGLE_HEIGHT, 3, face);

        // 标记在行内垂直居中，开启时用强调色
        final int pad = (TOGGLE_HEIGHT - TOGGLE_MARK) / 2;
        // pad is (16 − 6) / 2 = 5, so the 6-pixel mark sits 5 pixels in from the row's top and
        // left edges.
        final int markX = contentX + pad;
        final int markY = favoriteY + pad;
        HudDraw.drawRowMarker(graphics, markX, markY, TOGGLE_MARK,
                favorite ? UiTheme.accent() : UiTheme.icon());

        final String label = Component.translatable(favorite ? FAVORITED_KEY : FAVORITE_KEY).getString();
        // The label width leaves room for the mark and the side padding; the text starts at
        // contentX + 14, 4 pixels below the top of the row.
        final String shown = font.plainSubstrByWidth(label,
                contentW - GAP - 12);
        graphics.text(font, shown, contentX + GAP + 8, favoriteY + 4,
                favorite ? UiTheme.onButtonOn() : UiTheme.onButton(),
                false);
    }

    /**
     * 判断点是否落在收藏开关的点击区。
     *
     * @param mouseX 鼠标屏幕 X
     * @param mouseY 鼠标屏幕 Y
     * @return {@code true} 当且仅当点在开关区内
     */
    private boolean insideFavorite(final double mouseX, final double mouseY) {
        // The bounds are half-open: the left and top edges count as inside, the right and bottom
        // edges do not.
        return mouseX >= contentX && mouseX < contentX + contentW
                && mouseY >= favoriteY && mouseY < favoriteY + TOGGLE_HEIGHT;
    }
}
