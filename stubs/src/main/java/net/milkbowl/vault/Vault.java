// Stand-in for the Vault plug-in (not the real one): registers the stand-in's in-memory economy as
// the Economy service.
package net.milkbowl.vault;

import net.milkbowl.vault.economy.Economy;
import standin.MemoryEconomy;

import org.bukkit.plugin.java.JavaPlugin;

public class Vault extends JavaPlugin {
    @Override
    public void onEnable() {
        getServer().getServicesManager().register(Economy.class, new MemoryEconomy(), this);
    }
}
