/*
 * Handles /bungeeupdate with one optional argument. start and stop resume or suspend the shared
 * Updater, status reports its state and build numbers, and anything else, including no arguments
 * or several, shows a help line. Each action is gated by the permission
 * bungeeupdate.command.<argument>, and a sender lacking it gets a red refusal instead. The same
 * argument list drives both the clickable help line and tab completion, so both offer only what
 * the sender may run.
 */
package me.quaravia.bungeeupdate;

import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.ClickEvent;
import net.md_5.bungee.api.chat.ComponentBuilder;
import net.md_5.bungee.api.chat.HoverEvent;
import net.md_5.bungee.api.plugin.Command;
import net.md_5.bungee.api.plugin.TabExecutor;

public class UpdateCommand extends Command implements TabExecutor {
// Declare global variables.
    private Logger logger;
    private Updater updater;
    /**
     * Also supplies the permission suffixes and the help entries, whose order here is the order
     * shown. A new entry does nothing beyond showing help unless execute gets a matching case.
     */
    private String[] arguments = {"help", "start", "stop", "status"};

// Constructor.
    UpdateCommand(Logger logger, Updater updater) {
        // Registers the command name with no permission of its own, so permission checks happen
        // per argument in execute.
        super("bungeeupdate");
        this.logger = logger;
        this.updater = updater;
    }
    
// Send message to player; no permission.
    private void sendNoPermission(CommandSender sender) {
        ComponentBuilder builder = new ComponentBuilder("You do not have permission to perform this command.")
                .color(ChatColor.RED);
        sender.sendMessage(builder.create());
    }

// Send help page.
    private void sendHelpPage(CommandSender sender) {
        ComponentBuilder builder = new ComponentBuilder("Usage: ").color(ChatColor.WHITE);
        builder.append("/bungeeupdate [").color(ChatColor.YELLOW);

        // Filtering by permission first lets separators go only between entries that are actually
        // shown. For example, a sender with only start and status sees Usage: /bungeeupdate
        // [start|status].
        ArrayList<String> allowedArguments = new ArrayList<>();
        for (String argument: arguments)
            if (sender.hasPermission("bungeeupdate.command." + argument))
                allowedArguments.add(argument);

        for (int i = 0; i < allowedArguments.size(); i++) {
            // The last entry gets no trailing bar. Every entry suggests its full command on click
            // and shows a hover hint.
            if (i == (allowedArguments.size() - 1))
                builder.append(allowedArguments.get(i))
                        .color(ChatColor.YELLOW)
                        .underlined(true)
                        .event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/bungeeupdate " + allowedArguments.get(i)))
                        .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Run /bungeeupdate " + allowedArguments.get(i)).create()));
            else {
                builder.append(allowedArguments.get(i))
                        .color(ChatColor.YELLOW)
                        .underlined(true)
                        .event(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, "/bungeeupdate " + allowedArguments.get(i)))
                        .event(new HoverEvent(HoverEvent.Action.SHOW_TEXT, new ComponentBuilder("Run /bungeeupdate " + allowedArguments.get(i)).create()));
                // underlined(false) is needed because appended components keep the previous
                // component's formatting.
                builder.append("|").color(ChatColor.YELLOW).underlined(false);
            }
        }
        builder.append("]").color(ChatColor.YELLOW).underlined(false);

        sender.sendMessage(builder.create());

    }

// Send status page.
    private void sendStatusPage(CommandSender sender) {
        ComponentBuilder builder = new ComponentBuilder("[BungeeUpdate] Updater status: ")
                .color(ChatColor.WHITE);
        if (updater.isRunning())
            builder.append("Running").color(ChatColor.GREEN);
        else
            builder.append("Stopped").color(ChatColor.RED);
        
        builder.append(" - ").color(ChatColor.WHITE);

        // Both build numbers start at 0, so before the first check the page shows Up-to-date. For
        // example, latest 1500 against current 1490 shows Outdated. Last run prints null until a
        // check has completed.
        if (updater.getLatestBuild() > updater.getCurrentBuild())
            builder.append("Outdated").color(ChatColor.RED);
        else
            builder.append("Up-to-date").color(ChatColor.GREEN);
        
        builder.append("! \nLast run: " + updater.getLastRun()
                + "\nCurrent build: " + updater.getCurrentBuild()
                + "\nLatest build: " + updater.getLatestBuild())
                .color(ChatColor.WHITE);

        sender.sendMessage(builder.create());
    }

// Send feedback after starting the updater.
    private void sendStartFeedback(CommandSender sender, boolean duplicate) {
        if (!duplicate) {
            sender.sendMessage(new ComponentBuilder("[BungeeUpdate] Updater status: ")
                    .color(ChatColor.WHITE)
                    .append("Running").color(ChatColor.GREEN)
                    .append(". \nSuccessfully started updater.")
                    .color(ChatColor.WHITE)
                    .create());
        } else {
            sender.sendMessage(new ComponentBuilder("[BungeeUpdate] Updater status: ")
                    .color(ChatColor.WHITE)
                    .append("Running").color(ChatColor.GREEN)
                    .append(". \nUpdater was already running.")
                    .color(ChatColor.WHITE)
                    .create());
        }
    }

// Send feedback after stopping the updater.
    private void sendStopFeedback(CommandSender sender, boolean duplicate) {
        if (!duplicate) {
            sender.sendMessage(new ComponentBuilder("[BungeeUpdate] Updater status: ")
                    .color(ChatColor.WHITE)
                    .append("Stopped").color(ChatColor.RED)
                    .append(". \nSuccessfully stopped updater.")
                    .color(ChatColor.WHITE)
                    .create());
        } else {
            sender.sendMessage(new ComponentBuilder("[BungeeUpdate] Updater status: ")
                    .color(ChatColor.WHITE)
                    .append("Stopped").color(ChatColor.RED)
                    .append(". \nUpdater was already stopped.")
                    .color(ChatColor.WHITE)
                    .create());
        }
    }

    @Override
    public void execute(CommandSender sender, String[] args) {

// Help page.
        if (args.length == 0) {
            if (sender.hasPermission("bungeeupdate.command.help"))
                sendHelpPage(sender);
            else
                sendNoPermission(sender);
        }

// Get possible arguments.
        else if (args.length == 1) {
            switch(args[0].toLowerCase()) {
                case "start":
                    if (sender.hasPermission("bungeeupdate.command.start")) {
                        // Checking first lets an already running Updater get the duplicate reply
                        // without being touched. start resumes a suspended thread rather than
                        // starting another.
                        if (!updater.isRunning()) {
                            updater.start();
                            logger.info(sender.getName() + " started the Updater.");
                            sendStartFeedback(sender, false);
                        } else {
                            sendStartFeedback(sender, true);
                        }
                    } else {
                        sendNoPermission(sender);
                    }
                    break;

                case "stop":
                    if (sender.hasPermission("bungeeupdate.command.stop")) {
                        if (updater.isRunning()) {
                            // Suspension is only a flag, so the Updater finishes its current sleep
                            // before it stops, and a check already underway still completes.
                            updater.suspend();
                            logger.info(sender.getName() + " stopped the Updater.");
                            sendStopFeedback(sender, false);
                        } else {
                            sendStopFeedback(sender, true);
                        }
                    } else {
                        sendNoPermission(sender);
                    }
                    break;

                case "status":
                    if (sender.hasPermission("bungeeupdate.command.status"))
                        sendStatusPage(sender);
                    else
                        sendNoPermission(sender);
                    break;

                // Unknown arguments fall back to help, subject to the help permission.
                default:
                    if (sender.hasPermission("bungeeupdate.command.help"))
                        sendHelpPage(sender);
                    else
                        sendNoPermission(sender);
                    break;
            }
        }

// Help page.
        else {
            if (sender.hasPermission("bungeeupdate.command.help"))
                sendHelpPage(sender);
            else
                sendNoPermission(sender);
        }
    }

// Tab command.
    @Override
    public Iterable<String> onTabComplete(CommandSender sender, String[] args) {
        // Completes only the first argument; any other position gets an empty immutable set.
        if (args.length != 1)
            return ImmutableSet.of();
 
        // Matches by lowercased prefix among the permitted arguments, so st offers start, stop and
        // status, and an empty argument offers every permitted one.
        Set<String> matches = new HashSet<>();
        String search = args[0].toLowerCase();
        for (String argument : arguments)
            if (sender.hasPermission("bungeeupdate.command." + argument))
                if (argument.startsWith(search))
                    matches.add(argument);

        return matches;
    }
    
}
