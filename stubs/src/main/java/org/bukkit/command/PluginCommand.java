// Stand-in for the Bukkit API (not the real one): a command that plugin.yml declares, handed to its
// executor and tab completer.
package org.bukkit.command;

import java.util.List;
import java.util.stream.Collectors;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final Plugin owner;
    private final List<String> aliases;
    private final String usage;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner, List<String> aliases, String usage) {
        super(name);
        this.owner = owner;
        this.aliases = aliases;
        this.usage = usage;
    }

    public Plugin getPlugin() {
        return owner;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }

    @Override
    public boolean execute(CommandSender sender, String commandLabel, String[] args) {
        // A disabled owner gets this message and true here, unlike Bukkit, which throws a
        // CommandException; this stub also never tests the command's permission.
        if (!owner.isEnabled()) {
            sender.sendMessage("Cannot execute command '" + commandLabel + "' in plugin " + owner.getName() + " - plugin is disabled.");
            return true;
        }
        boolean handled = executor != null && executor.onCommand(sender, this, commandLabel, args);
        if (!handled && !usage.isEmpty()) {
            sender.sendMessage(usage.replace("<command>", commandLabel));
        }
        return handled;
    }

    /** The completer's list; without one, the executor's if it completes, else the online players' names. */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter source = completer != null ? completer : executor instanceof TabCompleter t ? t : null;
        List<String> result = source != null && owner.isEnabled() ? source.onTabComplete(sender, this, alias, args) : null;
        if (result != null) {
            return result;
        }
        String last = args.length == 0 ? "" : args[args.length - 1].toLowerCase();
        return owner.getServer().getOnlinePlayers().stream().map(Player::getName)
            .filter(name -> name.toLowerCase().startsWith(last)).collect(Collectors.toList());
    }
}
