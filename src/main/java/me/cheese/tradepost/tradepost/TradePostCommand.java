/*
 * Dispatches every /tradepost subcommand and supplies tab completion for it. Subcommands that any
 * sender may use (reload, currency, help) are checked first. Player-only subcommands come next and
 * are gated by tradepost.use or tradepost.watch. The admin commands info, remove, return and purge
 * follow, and these also work from the console. Any input left over opens the main listing page
 * for a permitted player. Tab completion offers the same subcommand names and filters them by the
 * same permissions.
 */
package me.cheese.tradepost.tradepost;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class TradePostCommand implements CommandExecutor, TabCompleter {

    /**
     * Shared collaborators supplied by the plugin at construction. The GUI and session objects
     * open the inventory screens, and the manager holds the listing, buy order and watchlist data.
     */
    private final TradePostPlugin plugin;
    private final TradePostManager manager;
    private final TradePostGUI gui;
    private final TradePostSession session;

    public TradePostCommand(TradePostPlugin plugin, TradePostManager manager, TradePostGUI gui, TradePostSession session) {
        this.plugin = plugin;
        this.manager = manager;
        this.gui = gui;
        this.session = session;
    }

    @Override
    public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args) {
        // /tradepost reload
        if (args.length >= 1 && args[0].equalsIgnoreCase("reload")) {
            if (!sender.hasPermission("tradepost.admin")) {
                Messages.send(sender, "cmd.no_permission");
                return true;
            }
            // reloadConfig re-reads the config file from disk first, so anything that reads the
            // plugin config afterwards sees the new values.
            plugin.reloadConfig();
            manager.reloadSettings();
            Messages.reload();
            Messages.send(sender, "cmd.reloaded");
            return true;
        }

        // This is null for the console or command blocks. Branches that need a player either test
        // it or sit inside the p != null block below.
        Player p = sender instanceof Player pl ? pl : null;

        if (args.length >= 1 && args[0].equalsIgnoreCase("currency")) {
            if (p == null) {
                Messages.send(sender, "cmd.players_only");
                return true;
            }
            if (!p.hasPermission("tradepost.admin")) {
                Messages.send(p, "cmd.no_permission");
                return true;
            }
            p.openInventory(gui.buildCurrencySelect(p));
            return true;
        }

        if (args.length >= 1 && args[0].equalsIgnoreCase("help")) {
            // Help needs no permission and works for any sender. It prints each configured line as
            // is.
            for (String line : Messages.getList("cmd.help")) sender.sendMessage(line);
            return true;
        }

        if (p != null && args.length >= 1) {
            // Lowercased once, so every subcommand below matches case-insensitively.
            String sub = args[0].toLowerCase();
            if (sub.equals("orders") || sub.equals("order")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                session.openOrders(p);
                return true;
            }
            if (sub.equals("claim")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                session.openClaim(p);
                return true;
            }
            if (sub.equals("my")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                // The page is reset to 0 in the session before the first page is built, so later
                // page navigation starts from the page actually shown.
                session.setMyListingsPage(p, 0);
                p.openInventory(new MyListingsGUI(manager).build(p, 0));
                return true;
            }
            if (sub.equals("sell")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                session.openCreate(p);
                return true;
            }
            if (sub.equals("sellorder")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                session.openCreateOrder(p);
                return true;
            }
            if (sub.equals("buyorder")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                // Exactly three values are needed after the subcommand. Any extra arguments are
                // ignored.
                if (args.length < 4) {
                    p.sendMessage("Usage: /tradepost buyorder <material> <amount> <price>");
                    return true;
                }
                Material material;
                int amount;
                int price;
                try {
                    // Material.valueOf throws IllegalArgumentException for unknown names, and
                    // parseInt throws NumberFormatException, which is a subclass of it. The single
                    // catch covers both, so "/tradepost buyorder diamond 10 abc" or an amount too
                    // large for an int ends up here.
                    material = Material.valueOf(args[1].toUpperCase());
                    amount = Integer.parseInt(args[2]);
                    price = Integer.parseInt(args[3]);
                } catch (IllegalArgumentException ex) {
                    p.sendMessage("Invalid buy order. Use: /tradepost buyorder <material> <amount> <price>");
                    return true;
                }
                // Parsing alone accepts air, non-item materials and zero or negative numbers, so
                // these are rejected before anything is created.
                if (material.isAir() || !material.isItem() || amount <= 0 || price <= 0) {
                    p.sendMessage("Invalid buy order. Material must be an item, amount and price must be positive.");
                    return true;
                }
                // A null result is reported as too little balance. The message names the default
                // currency, while the success message below uses the currency stored on the
                // created order.
                BuyOrder created = manager.createBuyOrder(p, material, amount, price);
                if (created == null) {
                    p.sendMessage("You do not have enough " + manager.getDefaultCurrency().getDisplayName() + " for that buy order.");
                    return true;
                }
                p.sendMessage("Created buy order " + created.id() + ": " + created.amount() + "x " + created.material().name() + " for " + created.price() + " " + created.currency().getDisplayName() + ".");
                return true;
            }
            if (sub.equals("buyorders")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                session.openBuyOrders(p, 0);
                return true;
            }
            if (sub.equals("sellorders")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                session.openSellOrders(p, 0);
                return true;
            }
            if (sub.equals("listings") || sub.equals("auctions")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                session.openMain(p, 0);
                return true;
            }
            if (sub.equals("fulfill")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                if (args.length < 2) {
                    p.sendMessage("Usage: /tradepost fulfill <buyOrderId>");
                    return true;
                }
                // The order is fetched first so that its amount and material are still at hand for
                // the messages after fulfillBuyOrder runs. An unknown id stops here with "not
                // found".
                BuyOrder order = manager.getBuyOrder(args[1]);
                if (order == null) {
                    p.sendMessage("Buy order not found.");
                    return true;
                }
                boolean ok = manager.fulfillBuyOrder(p, args[1]);
                if (!ok) {
                    p.sendMessage("Hold " + order.amount() + "x " + order.material().name() + " in your main hand to fulfill this buy order.");
                    return true;
                }
                p.sendMessage("Fulfilled buy order " + order.id() + ". Claim your payout with /tradepost claim.");
                return true;
            }
            if (sub.equals("cancelbuy")) {
                if (!p.hasPermission("tradepost.use")) {
                    Messages.send(p, "cmd.no_permission");
                    return true;
                }
                if (args.length < 2) {
                    p.sendMessage("Usage: /tradepost cancelbuy <buyOrderId>");
                    return true;
                }
                boolean ok = manager.cancelBuyOrder(p, args[1]);
                // Any false result from the manager is reported as "not found".
                p.sendMessage(ok ? "Cancelled buy order and refunded escrow." : "Buy order not found.");
                return true;
            }
            if (sub.equals("watch")) {
                // Without the watch permission this falls through like an unknown subcommand
                if (p.hasPermission("tradepost.watch")) {
                    Material mat = null;
                    if (args.length >= 2) {
                        // An unknown name is swallowed and leaves mat null, which falls into the
                        // usage message below.
                        try { mat = Material.valueOf(args[1].toUpperCase()); } catch (IllegalArgumentException ignored) {}
                    } else {
                        // With no argument the item in the main hand is watched. An empty hand
                        // gives AIR and also triggers the usage message.
                        mat = p.getInventory().getItemInMainHand().getType();
                    }
                    if (mat == null || mat.isAir()) {
                        Messages.send(p, "watch.usage_watch");
                        return true;
                    }
                    manager.addWatch(p, mat);
                    Messages.send(p, "watch.now_watching", "material", mat.name());
                    return true;
                }
            }
            if (sub.equals("unwatch")) {
                if (p.hasPermission("tradepost.watch")) {
                    if (args.length < 2) {
                        Messages.send(p, "watch.usage_unwatch");
                        return true;
                    }
                    Material mat = null;
                    // Unlike watch, unwatch never falls back to the held item. An unknown name
                    // gets its own message.
                    try { mat = Material.valueOf(args[1].toUpperCase()); } catch (IllegalArgumentException ignored) {}
                    if (mat == null) {
                        Messages.send(p, "watch.unknown_material");
                        return true;
                    }
                    boolean removed = manager.removeWatch(p, mat);
                    // The manager's boolean tells whether the material was actually on the list,
                    // and this picks the message.
                    Messages.send(p, removed ? "watch.removed" : "watch.not_watching", "material", mat.name());
                    return true;
                }
            }
            if (sub.equals("watchlist")) {
                if (p.hasPermission("tradepost.watch")) {
                    Set<Material> set = manager.getWatchlist(p);
                    if (set.isEmpty()) {
                        Messages.send(p, "watch.empty");
                    } else {
                        Messages.send(p, "watch.header");
                        // The names are joined into one line with white names and grey separators.
                        // For {DIAMOND, EMERALD} this gives "§fDIAMOND§7, §fEMERALD", in the set's
                        // iteration order.
                        StringBuilder sb = new StringBuilder("§f");
                        int i = 0;
                        for (Material m : set) {
                            if (i++ > 0) sb.append("§7, §f");
                            sb.append(m.name());
                        }
                        p.sendMessage(sb.toString());
                    }
                    return true;
                }
            }
        }

        // /tradepost info <id> (admin)
        if (args.length >= 2 && args[0].equalsIgnoreCase("info")) {
            if (!sender.hasPermission("tradepost.admin")) {
                Messages.send(sender, "cmd.no_permission");
                return true;
            }
            String id = args[1];
            Listing l = manager.getListing(id);
            if (l == null) {
                Messages.send(sender, "admin.listing_not_found");
                return true;
            }
            // The offline player's name can be null when the server has no record of that player.
            // In that case the seller value's string form is shown instead.
            String sellerName = plugin.getServer().getOfflinePlayer(l.seller()).getName();
            if (sellerName == null) sellerName = l.seller().toString();
            sender.sendMessage(Messages.color("§6[TradePost] §eListing §f" + l.id()));
            sender.sendMessage(Messages.color("§7Item: §f" + l.item().getType().name()));
            sender.sendMessage(Messages.color("§7Price: §a" + l.price() + " " + l.currency().getDisplayName()));
            sender.sendMessage(Messages.color("§7Seller: §f" + sellerName));
            sender.sendMessage(Messages.color("§7Created: §f" + l.createdAt()));
            return true;
        }

        // /tradepost remove <id> [return] (admin)
        if (args.length >= 2 && args[0].equalsIgnoreCase("remove")) {
            if (!sender.hasPermission("tradepost.admin")) {
                Messages.send(sender, "cmd.no_permission");
                return true;
            }
            String id = args[1];
            // Only a third word equal to "return" (in any case) hands the item back. Any other
            // third word acts as if it were omitted.
            boolean ret = args.length >= 3 && args[2].equalsIgnoreCase("return");
            boolean ok = manager.adminRemoveListing(id, ret);
            Messages.send(sender, ok ? "admin.removed" : "admin.listing_not_found");
            return true;
        }

        // /tradepost return <id> (admin)
        if (args.length >= 2 && args[0].equalsIgnoreCase("return")) {
            if (!sender.hasPermission("tradepost.admin")) {
                Messages.send(sender, "cmd.no_permission");
                return true;
            }
            String id = args[1];
            // This is a shorthand for "remove <id> return". It shares the same manager call with
            // the return flag forced to true.
            boolean ok = manager.adminRemoveListing(id, true);
            Messages.send(sender, ok ? "admin.returned" : "admin.listing_not_found");
            return true;
        }

        // /tradepost purge [return] (admin)
        if (args.length >= 1 && args[0].equalsIgnoreCase("purge")) {
            if (!sender.hasPermission("tradepost.admin")) {
                Messages.send(sender, "cmd.no_permission");
                return true;
            }
            // The count returned by the manager is shown in the confirmation message.
            boolean ret = args.length >= 2 && args[1].equalsIgnoreCase("return");
            int removed = manager.adminPurgeAll(ret);
            sender.sendMessage(Messages.color("§aPurged " + removed + " listing(s)." + (ret ? " (Returned items to sellers)" : "")));
            return true;
        }

        // Reached with no arguments or with anything unmatched, such as a watch command without
        // tradepost.watch or "info" without an id. Console senders get players_only here.
        if (p == null) {
            Messages.send(sender, "cmd.players_only");
            return true;
        }
        if (!p.hasPermission("tradepost.use")) {
            Messages.send(p, "cmd.no_permission");
            return true;
        }

        session.openMain(p, 0);
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // First arg: subcommands
        if (args.length == 1) {
            // Built fresh on each call so that it reflects the sender's current permissions.
            List<String> subs = new ArrayList<>();
            // The console is offered only help, plus the admin commands if it holds
            // tradepost.admin.
            if (sender instanceof Player) {
                subs.add("help");
                subs.add("orders");
                subs.add("sell");
                subs.add("sellorder");
                subs.add("order");
                subs.add("buyorder");
                subs.add("buyorders");
                subs.add("sellorders");
                subs.add("listings");
                subs.add("auctions");
                subs.add("fulfill");
                subs.add("cancelbuy");
                subs.add("my");
                subs.add("claim");
                if (sender.hasPermission("tradepost.watch")) {
                    subs.add("watch");
                    subs.add("unwatch");
                    subs.add("watchlist");
                }
            } else {
                subs.add("help");
            }
            if (sender.hasPermission("tradepost.admin")) {
                Collections.addAll(subs, "reload", "currency", "info", "remove", "return", "purge");
            }
            // Every candidate is lowercase, so a lowercased prefix matches case-insensitively. For
            // example, "Bu" keeps buyorder and buyorders.
            String prefix = args[0].toLowerCase();
            subs.removeIf(s -> !s.startsWith(prefix));
            Collections.sort(subs);
            return subs;
        }
        // Second arg: listing ids, materials, buy order ids or "return" depending on the subcommand
        if (args.length == 2) {
            String sub = args[0].toLowerCase();
            // Listing ids are only suggested to admins, matching the permission check in
            // onCommand.
            if ((sub.equals("info") || sub.equals("remove") || sub.equals("return")) && sender.hasPermission("tradepost.admin")) {
                String prefix = args[1].toLowerCase();
                List<String> ids = new ArrayList<>(manager.getAllListingIds());
                // The ids are copied into a new list so that filtering never touches the manager's
                // collection. Null ids are dropped, and matching ignores case.
                ids.removeIf(id -> id == null || !id.toLowerCase().startsWith(prefix));
                Collections.sort(ids);
                return ids;
            }
            // buyorder gets material suggestions for everyone, while watch and unwatch need
            // tradepost.watch. The prefix is uppercased to match enum constant names, so "dia"
            // matches names such as DIAMOND.
            if ((sub.equals("watch") || sub.equals("unwatch") || sub.equals("buyorder")) && (sub.equals("buyorder") || sender.hasPermission("tradepost.watch"))) {
                String prefix = args[1].toUpperCase();
                List<String> mats = new ArrayList<>();
                for (Material m : Material.values()) {
                    // This uses the same air and item filter that buyorder applies, so every
                    // suggested name passes that check.
                    if (m.isAir() || !m.isItem()) continue;
                    String name = m.name();
                    if (name.startsWith(prefix)) mats.add(name);
                }
                Collections.sort(mats);
                return mats;
            }
            // Every buy order id is offered to any player, not only that player's own orders.
            if ((sub.equals("fulfill") || sub.equals("cancelbuy")) && sender instanceof Player) {
                String prefix = args[1].toLowerCase();
                List<String> ids = new ArrayList<>(manager.getAllBuyOrderIds());
                ids.removeIf(id -> id == null || !id.toLowerCase().startsWith(prefix));
                Collections.sort(ids);
                return ids;
            }
            if (sub.equals("purge") && sender.hasPermission("tradepost.admin")) {
                // The only completion for purge is the optional "return" flag, and it is offered
                // while the typed text is a prefix of it.
                if ("return".startsWith(args[1].toLowerCase())) return List.of("return");
            }
        }
        // Third arg: for remove
        if (args.length == 3) {
            String sub = args[0].toLowerCase();
            if (sub.equals("remove") && sender.hasPermission("tradepost.admin")) {
                // For "remove <id>", the third argument can only be the "return" flag.
                if ("return".startsWith(args[2].toLowerCase())) return List.of("return");
            }
        }
        // An empty list is returned instead of null, because Bukkit falls back to suggesting
        // online player names when a completer returns null.
        return Collections.emptyList();
    }
}
