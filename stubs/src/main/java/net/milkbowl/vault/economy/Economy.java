// Stand-in for Vault's economy API (not the real one): the calls that the plug-in makes by reflection.
package net.milkbowl.vault.economy;

public interface Economy {
    String getName();

    String currencyNamePlural();

    double getBalance(String playerName);

    boolean has(String playerName, double amount);

    EconomyResponse withdrawPlayer(String playerName, double amount);

    EconomyResponse depositPlayer(String playerName, double amount);
}
