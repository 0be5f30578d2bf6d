/*
 * Builds the chat-menu pieces for a land-claim plugin: a clickable tab header, centered
 * sub-headers and divider lines, a chat-capture footer, back buttons and the claim submenu page.
 * Every clickable entry hands a Consumer to the GDCallbackHolder singleton and attaches the
 * returned command string as a run-command click event, so a click runs that consumer.
 * createClaimConsumer ties the pieces together: it collects permission-filtered buttons, asks for
 * the header with the "claim" tab active and for the footer, and passes everything to
 * TextHelper.sendGuiPage. All methods are static and keep no state; colors and titles are read
 * from the MessageCache singleton each time a piece is built.
 */
package com.ralrolix.text;

import com.ralrolix.GDPlayerData;
import com.ralrolix.RalroLixPlugin;
import com.ralrolix.cache.MessageCache;
import com.ralrolix.claim.GDClaim;
import com.ralrolix.command.CommandClaimInfo;
import com.ralrolix.command.CommandHelper;
import com.ralrolix.internal.pagination.GDPaginationCalculator;
import com.ralrolix.internal.pagination.PaginationList;
import com.ralrolix.lib.kyori.adventure.text.Component;
import com.ralrolix.lib.kyori.adventure.text.TextComponent;
import com.ralrolix.lib.kyori.adventure.text.event.ClickEvent;
import com.ralrolix.lib.kyori.adventure.text.format.NamedTextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextColor;
import com.ralrolix.lib.kyori.adventure.text.format.TextDecoration;
import com.ralrolix.text.action.GDCallbackHolder;
import com.ralrolix.util.ChatCaptureUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Holds only static factory methods and no fields, so callers never need an instance and calls can
 * happen in any order.
 */
public class GuiHelper {

    /**
     * Builds one row of six possible tabs: claim, commands, flags, options, player and trust. The
     * tab whose key equals activePage, ignoring case, is wrapped in colored brackets; every other
     * tab is bare text in the other title color. activePage must not be null, because
     * equalsIgnoreCase is called on it. A value that matches no key, such as "bank", just leaves
     * every tab unbracketed. For example, "Flags" brackets only the flags tab.
     */
    public static Component getMainMenuHeader(CommandSender sender, String activePage) {
        final TextComponent.Builder header = Component.text();
        // The closing parenthesis after the ternary makes clickEvent apply to both branches, so
        // the active tab stays clickable too. Clicking the claim tab reopens the claim submenu
        // through createClaimConsumer rather than running a command string.
        Component claimComponent = ((activePage.equalsIgnoreCase("claim") ? Component.text()
                .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
                .append(MessageCache.getInstance().TITLE_CLAIM.color(MessageCache.getInstance().COLOR_MENU_TITLE_UNSELECTED.color()))
                .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
            :
                Component.text().append(MessageCache.getInstance().TITLE_CLAIM.color(MessageCache.getInstance().COLOR_MENU_TITLE_SELECTED.color()))).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance()
                .createCallbackRunCommand(createClaimConsumer(sender))))).build();
        // The remaining tabs use CommandHelper consumers that run a fixed command for this sender
        // when clicked. They are all built, and their callbacks registered, before any permission
        // check, including tabs the sender will not see.
        Component commandComponent = ((activePage.equalsIgnoreCase("commands") ? Component.text()
                .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
                .append(MessageCache.getInstance().TITLE_COMMANDS.color(MessageCache.getInstance().COLOR_MENU_TITLE_UNSELECTED.color()))
                .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
            :
                Component.text().append(MessageCache.getInstance().TITLE_COMMANDS.color(MessageCache.getInstance().COLOR_MENU_TITLE_SELECTED.color()))).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance()
                .createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd help", ""))))).build();
        Component flagsComponent = ((activePage.equalsIgnoreCase("flags") ? Component.text()
                .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
                .append(MessageCache.getInstance().TITLE_FLAGS.color(MessageCache.getInstance().COLOR_MENU_TITLE_UNSELECTED.color()))
                .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
            :
                Component.text().append(MessageCache.getInstance().TITLE_FLAGS.color(MessageCache.getInstance().COLOR_MENU_TITLE_SELECTED.color()))).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance()
                .createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd flag claim", ""))))).build();
        Component optionComponent = ((activePage.equalsIgnoreCase("options") ? Component.text()
                .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
                .append(MessageCache.getInstance().TITLE_OPTIONS.color(MessageCache.getInstance().COLOR_MENU_TITLE_UNSELECTED.color()))
                .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
            :
                Component.text().append(MessageCache.getInstance().TITLE_OPTIONS.color(MessageCache.getInstance().COLOR_MENU_TITLE_SELECTED.color()))).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance()
                .createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd option claim", ""))))).build();
        Component playerComponent = ((activePage.equalsIgnoreCase("player") ? Component.text()
                .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
                .append(MessageCache.getInstance().TITLE_PLAYER.color(MessageCache.getInstance().COLOR_MENU_TITLE_UNSELECTED.color()))
                .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
            :
                Component.text().append(MessageCache.getInstance().TITLE_PLAYER.color(MessageCache.getInstance().COLOR_MENU_TITLE_SELECTED.color()))).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance()
                .createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd player info", ""))))).build();
        Component trustComponent = ((activePage.equalsIgnoreCase("trust") ? Component.text()
                .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
                .append(MessageCache.getInstance().TITLE_TRUST.color(MessageCache.getInstance().COLOR_MENU_TITLE_UNSELECTED.color()))
                .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_TITLE_BRACKET.color()))
            :
                Component.text().append(MessageCache.getInstance().TITLE_TRUST.color(MessageCache.getInstance().COLOR_MENU_TITLE_SELECTED.color()))).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance()
                .createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd trust list", ""))))).build();

        // Claim and commands are always shown; the other four depend on permissions. A space is
        // appended before each optional tab, never after it, so the row has no stray leading or
        // trailing space whichever tabs are dropped.
        header.append(claimComponent);
        header.append(Component.space());
        header.append(commandComponent);
        // The flags tab needs both the base and the gui permission, while every other optional tab
        // needs a single permission.
        if (sender.hasPermission("ralrolix.user.claim.command.flag.base") && sender.hasPermission("ralrolix.user.claim.command.flag.gui")) {
            header.append(Component.space());
            header.append(flagsComponent);
        }
        if (sender.hasPermission("ralrolix.admin.claim.command.option.base")) {
            header.append(Component.space());
            header.append(optionComponent);
        }
        if (sender.hasPermission("ralrolix.user.command.info.base")) {
            header.append(Component.space());
            header.append(playerComponent);
        }
        if (sender.hasPermission("ralrolix.user.claim.command.trust.list")) {
            header.append(Component.space());
            header.append(trustComponent);
        }

        return header.build();
    }

    /**
     * Shorthand for the full overload with no submenu label and the claim looked up from the
     * player's location.
     */
    public static Component getClaimSubHeader(CommandSender sender) {
        return getClaimSubHeader(sender, null, null);
    }

    /**
     * Shorthand for the full overload that still looks up the claim from the player's location.
     */
    public static Component getClaimSubHeader(CommandSender sender, Component subMenu) {
        return getClaimSubHeader(sender, subMenu, null); 
    }

    /**
     * Returns a centered title line naming a claim. Console and other non-player senders get an
     * empty component, because a location is needed to find the claim.
     */
    public static Component getClaimSubHeader(CommandSender sender, Component subMenu, GDClaim claim) {
        if (!(sender instanceof Player)) {
            return Component.empty();
        }

        Player player = (Player) sender;
        GDClaim currentClaim = null;
        // An explicit claim wins; otherwise the cached claim at the player's current location is
        // read from the player's data in the data store. The code below dereferences currentClaim
        // without a null check, so this lookup is expected to return a claim.
        if (claim == null) {
            GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.getWorld(), player.getUniqueId());
            currentClaim = playerData.getCachedClaim(player.getLocation());
        } else {
            currentClaim = claim;
        }

        // Each centered line in this class uses a new calculator built with the same argument 20.
        final GDPaginationCalculator calculator = new GDPaginationCalculator(20);
        // Without a submenu the claim name is bracketed and padded with dark-gray struck-through
        // spaces. With a submenu it reads "Name - Sub", without brackets, and the padding spaces
        // take no explicit color. In both branches the claim's display name is used when present;
        // otherwise the friendly claim type shown in aqua.
        if (subMenu == null) {
            // The right bracket is appended to the name component, which is then appended to the
            // left bracket, so the output reads "[Name]".
            return calculator.center(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                .append(currentClaim.getDisplayNameComponent().orElse(currentClaim.getFriendlyNameType().color(NamedTextColor.AQUA))
                .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))),
                (Component.space().color(NamedTextColor.DARK_GRAY)).decorate(TextDecoration.STRIKETHROUGH),
                NamedTextColor.WHITE);
        } else {
            return calculator.center(currentClaim.getDisplayNameComponent().orElse(currentClaim.getFriendlyNameType().color(NamedTextColor.AQUA))
                .append(Component.text(" - ").append(subMenu)),
                Component.space().decorate(TextDecoration.STRIKETHROUGH), 
                NamedTextColor.WHITE);
        }
    }

    /**
     * Returns the chat-capture component only for players that hold the capture permission.
     * Consoles and players without it get an empty component, which callers can append safely.
     * Unlike getClaimSubHeader, this reads the player data's currentClaim field rather than
     * looking up the location. The command string is passed unchanged to ChatCaptureUtil, so
     * callers choose it; the claim menu passes "claimmenu".
     */
    public static Component getClaimFooter(CommandSender sender, String command) {
        Player player = sender instanceof Player ? (Player) sender : null;
        if (player != null && player.hasPermission("ralrolix.user.chat.capture")) {
            final GDPlayerData playerData = RalroLixPlugin.getInstance().dataStore.getOrCreatePlayerData(player.getWorld(), player.getUniqueId());
            final GDClaim currentClaim = playerData.currentClaim;
            return ChatCaptureUtil.getInstance().createRecordChatComponent(player, currentClaim, playerData, command);
        }

        return Component.empty();
    }

    /**
     * Centers an empty component between white struck-through spaces, which yields a plain divider
     * line with no text.
     */
    public static Component getStrikeThroughLine() {
        final GDPaginationCalculator calculator = new GDPaginationCalculator(20);
        return calculator.center(Component.empty(),
        Component.space().decorate(TextDecoration.STRIKETHROUGH).color(NamedTextColor.WHITE));
    }

    /**
     * Builds the builder and then centers the result exactly like the Component overload below.
     * The builder is consumed here, so later changes to it do not affect the returned line.
     */
    public static Component getCenteredSubHeader(TextComponent.Builder builder) {
        final GDPaginationCalculator calculator = new GDPaginationCalculator(20);
        return calculator.center(builder.build(),
        Component.space().decorate(TextDecoration.STRIKETHROUGH).color(NamedTextColor.WHITE));
    }

    /**
     * Centers the component between white struck-through spaces; the single-space padding decides
     * how the sides are filled.
     */
    public static Component getCenteredSubHeader(Component component) {
        final GDPaginationCalculator calculator = new GDPaginationCalculator(20);
        return calculator.center(component,
        Component.space().decorate(TextDecoration.STRIKETHROUGH).color(NamedTextColor.WHITE));
    }

    /**
     * Used by every bracketed menu entry in this class, so the bracket glyph is defined in one
     * place; the caller picks the color.
     */
    public static Component getLeftBracket(TextColor color) {
        return Component.text("[").color(color);
    }

    /**
     * Counterpart of getLeftBracket, used with the same color so each pair matches.
     */
    public static Component getRightBracket(TextColor color) {
        return Component.text("]").color(color);
    }

    /**
     * Returns a consumer that renders the claim submenu for the captured sender. It ignores its
     * own argument, so whoever the callback system passes in, the page is built for and sent to
     * the sender given here. Buttons and colors are rebuilt on every run, so MessageCache changes
     * appear on the next click.
     */
    public static Consumer<CommandSender> createClaimConsumer(CommandSender sender) {
        return consumer -> {

            final Player player = sender instanceof Player ? (Player) sender : null;
            List<Component> textList = new ArrayList<>();

            // Each button is a bracketed title in the submenu colors whose click runs one fixed
            // command for the sender. All nine are built and registered with the callback holder
            // before the permission checks below decide which are shown.
            final Component abandonComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_ABANDON.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd abandon claim", "")))).build();
            final Component bankComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_BANK.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd claim bank", "")))).build();
            final Component buyComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_BUY.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd claim buy", "")))).build();
            final Component claimGroupComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_CLAIMGROUP.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd claimgroup", "")))).build();
            final Component claimCreateComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_CREATE.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd claim create chunk", "")))).build();
            final Component infoComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_INFO.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd claim info", "")))).build();
            final Component listComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_LIST.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd claim list", "")))).build();
            final Component rentComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_RENT.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd claim rent", "")))).build();
            final Component schematicComponent = Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_SCHEMATIC.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd schematic", "")))).build();
            final Component snapshotComponent =  Component.text()
                    .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color()))
                    .append(MessageCache.getInstance().TITLE_SNAPSHOT.color(MessageCache.getInstance().COLOR_MENU_SUB_TITLE.color()))
                    .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_SUB_BRACKET.color())
                ).clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(CommandHelper.createCommandConsumer(sender, "gd snapshot", "")))).build();

            // The order of these checks, not the order of the declarations above, sets the display
            // order: abandon, bank, create, claim group, info, list, rent, schematic, snapshot.
            // Create appears before claim group even though it is declared after it.
            if (sender.hasPermission("ralrolix.user.claim.command.abandon.basic")) {
                textList.add(abandonComponent);
            }
            // Bank needs a Vault provider, the economy bankSystem flag in the global config and
            // the bank permission. If any one is missing the button is left out without notice.
            if (RalroLixPlugin.getInstance().getVaultProvider() != null && RalroLixPlugin.getGlobalConfig().getData().economy.bankSystem && sender.hasPermission("ralrolix.user.claim.command.bank")) {
                textList.add(bankComponent);
            }
            if (sender.hasPermission("ralrolix.user.claim.create.base")) {
                textList.add(claimCreateComponent);
            }
            if (sender.hasPermission("ralrolix.advanced.user.claim.command.player")) {
                textList.add(claimGroupComponent);
            }
            if (sender.hasPermission("ralrolix.user.claim.command.info.base")) {
                textList.add(infoComponent);
            }
            if (sender.hasPermission("ralrolix.user.claim.command.list.base")) {
                textList.add(listComponent);
            }
            // Rent follows the same three-part rule as bank, but uses the rentSystem flag of the
            // economy rent category.
            if (RalroLixPlugin.getInstance().getVaultProvider() != null && RalroLixPlugin.getGlobalConfig().getData().economy.getRentCategory().rentSystem && sender.hasPermission("ralrolix.user.claim.command.rent")) {
                textList.add(rentComponent);
            }
            if (sender.hasPermission("ralrolix.admin.claim.command.schematic")) {
                textList.add(schematicComponent);
            }
            if (sender.hasPermission("ralrolix.advanced.user.claim.command.snapshot")) {
                textList.add(snapshotComponent);
            }

            // The header is built with "claim" active. Its claim tab again calls
            // createClaimConsumer, so clicking it registers a fresh consumer that redraws this
            // page.
            final Component mainHeader = getMainMenuHeader(sender, "claim");
            // The "claimmenu" string identifies this page to the chat-capture footer; players
            // without the capture permission get an empty footer.
            final Component footer = getClaimFooter(sender, "claimmenu");
            // The first page is padded and separated by struck-through spaces, with the
            // permission-filtered buttons as contents. textList may be empty when the sender holds
            // none of the nine permissions.
            final PaginationList.Builder paginationBuilder = PaginationList.builder()
                .padFirstPage(true)
                .title(mainHeader)
                .padding(Component.space().decoration(TextDecoration.STRIKETHROUGH, true))
                .contents(textList)
                .footer(footer);

            // The configured builder is handed over together with the header, footer and button
            // list, so TextHelper receives each part separately as well as inside the builder.
            TextHelper.sendGuiPage(paginationBuilder, sender, mainHeader, footer, textList); 
        };
    }

    /**
     * Returns a consumer that reopens the info view for this claim. The claim's UUID string is the
     * identifier, and returnCommand is passed through unchanged. Like createClaimConsumer it
     * ignores its argument and always uses src.
     */
    public static Consumer<CommandSender> createClaimInfoReturnConsumer(CommandSender src, GDClaim claim, Consumer<CommandSender> returnCommand) {
        return consumer -> {
            CommandClaimInfo.showGUI(src, claim.getUniqueId().toString(), returnCommand);
        };
    }

    /**
     * Back button that returns to the claim submenu, because the null consumer selects the default
     * in the overload below.
     */
    public static Component getReturnClaimComponent(CommandSender sender) {
        return getReturnClaimComponent(sender, null);
    }

    /**
     * Builds a bracketed "back" entry in the back-button colors. A null returnConsumer falls back
     * to createClaimConsumer for the sender; otherwise the given consumer runs on click. Each call
     * registers a new callback with the holder, even when the same consumer is passed again.
     */
    public static Component getReturnClaimComponent(CommandSender sender, Consumer<CommandSender> returnConsumer) {
        return Component.text()
            .append(getLeftBracket(MessageCache.getInstance().COLOR_MENU_BACK_BRACKET.color()))
            .append(MessageCache.getInstance().TITLE_BACK.color(MessageCache.getInstance().COLOR_MENU_BACK_TITLE.color()))
            .append(getRightBracket(MessageCache.getInstance().COLOR_MENU_BACK_BRACKET.color()))
            .clickEvent(ClickEvent.runCommand(GDCallbackHolder.getInstance().createCallbackRunCommand(returnConsumer == null ? createClaimConsumer(sender) : returnConsumer))).build();
    }
}
