package com.yourname.homesweethome.managers;

import com.yourname.homesweethome.HomeSweetHome;
import com.yourname.homesweethome.data.Home;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUIManager handles the graphical user interface for home selection.
 * Creates and manages the home GUI with pagination and interactive elements.
 */
public class GUIManager implements Listener {
    
    private final HomeSweetHome plugin;
    private final HomeManager homeManager;
    private final TeleportManager teleportManager;
    private final ConfigManager configManager;
    private final MessageManager messageManager;
    
    // Track active GUI sessions
    private final Map<UUID, GUISession> activeSessions;
    
    /**
     * Constructor for GUIManager.
     * 
     * @param plugin The main plugin instance
     * @param homeManager The home manager
     * @param teleportManager The teleport manager
     * @param configManager The config manager
     * @param messageManager The message manager
     */
    public GUIManager(HomeSweetHome plugin, HomeManager homeManager, TeleportManager teleportManager, 
                     ConfigManager configManager, MessageManager messageManager) {
        this.plugin = plugin;
        this.homeManager = homeManager;
        this.teleportManager = teleportManager;
        this.configManager = configManager;
        this.messageManager = messageManager;
        this.activeSessions = new ConcurrentHashMap<>();
    }
    
    /**
     * Opens the home GUI for a player.
     * 
     * @param player The player to open the GUI for
     */
    public void openHomeGUI(Player player) {
        // The home lookup completes asynchronously and its callback may run off the server thread.
        // Inventory creation, opening and messages are therefore scheduled back onto it with
        // runTask.
        homeManager.getPlayerHomes(player.getUniqueId()).thenAccept(homes -> {
            // Switch to main thread for GUI operations
            Bukkit.getScheduler().runTask(plugin, () -> {
                createAndOpenGUI(player, homes, 1);
            });
        }).exceptionally(throwable -> {
            plugin.getLogger().severe("Error opening GUI for " + player.getName() + ": " + throwable.getMessage());
            // The error message is also sent from the server thread.
            Bukkit.getScheduler().runTask(plugin, () -> {
                messageManager.sendMessage(player, "error.database-error");
            });
            return null;
        });
    }
    
    /**
     * Creates and opens the GUI with the specified homes and page.
     * 
     * @param player The player
     * @param homes The player's homes
     * @param page The page number (1-based)
     */
    private void createAndOpenGUI(Player player, Map<String, Home> homes, int page) {
        // Create GUI
        String title = messageManager.translateColors(configManager.getGUITitle());
        int guiSize = configManager.getGUISize();
        // The inventory has no holder; only the session's reference identifies it. The layout
        // assumes a six-row, 54-slot inventory, because the buttons sit in slots 48 to 50.
        Inventory gui = Bukkit.createInventory(null, guiSize, title);
        
        // Create session
        GUISession session = new GUISession(player, homes, page, gui);
        // The session is registered before openInventory, so the first click already finds it.
        activeSessions.put(player.getUniqueId(), session);
        
        // Populate GUI
        populateGUI(session);
        
        // Open inventory
        player.openInventory(gui);
    }
    
    /**
     * Populates the GUI with home items and navigation elements.
     * 
     * @param session The GUI session
     */
    private void populateGUI(GUISession session) {
        Inventory gui = session.getGui();
        Map<String, Home> homes = session.getHomes();
        int page = session.getPage();
        
        // Clear inventory first
        gui.clear();
        
        // Add bed item in the middle of the top row (slot 4)
        ItemStack bedItem = createBedItem();
        gui.setItem(4, bedItem);
        
        // Calculate home slots (skip first row, use slots 9-44 for homes)
        List<Home> homeList = new ArrayList<>(homes.values());
        // Sorting by name fixes the slot order. handleHomeClick repeats exactly this sort to map a
        // slot back to a home, so the two must stay identical.
        homeList.sort(Comparator.comparing(Home::getName));
        
        int itemsPerPage = 36; // Rows 2-5, 9 slots each
        // Worked example: with 40 homes, page 2 gives startIndex 36 and endIndex min(72, 40) = 40,
        // so 4 homes fill slots 9 to 12.
        int startIndex = (page - 1) * itemsPerPage;
        int endIndex = Math.min(startIndex + itemsPerPage, homeList.size());
        
        // Add home items
        int slot = 9; // Start from second row
        for (int i = startIndex; i < endIndex && slot < 45; i++) {
            Home home = homeList.get(i);
            ItemStack homeItem = createHomeItem(home);
            gui.setItem(slot, homeItem);
            slot++;
            
            // Stop once the home area is full
            if (slot == 45) break;
        }
        
        // Add navigation items
        int totalPages = (int) Math.ceil((double) homeList.size() / itemsPerPage);
        
        // Previous page button (slot 48)
        if (page > 1) {
            ItemStack prevButton = createNavigationItem(Material.ARROW, "gui.previous-page-name", page - 1);
            gui.setItem(48, prevButton);
        }
        
        // Next page button (slot 50)
        if (page < totalPages) {
            // With no homes totalPages is 0, so no next arrow appears. 36 homes make 1 page and 37
            // make 2.
            ItemStack nextButton = createNavigationItem(Material.ARROW, "gui.next-page-name", page + 1);
            gui.setItem(50, nextButton);
        }
        
        // Close button (slot 49)
        ItemStack closeButton = createCloseItem();
        // Slots 4, 48, 49 and 50 must match the slot checks in onInventoryClick.
        gui.setItem(49, closeButton);
    }
    
    /**
     * Creates the bed item for center position.
     * 
     * @return The bed ItemStack
     */
    private ItemStack createBedItem() {
        Material bedMaterial;
        String bedMaterialName = configManager.getString("settings.bed-icon", "RED_BED");
        try {
            // Material.valueOf is case-sensitive and needs the exact enum name, such as "RED_BED";
            // any other text falls back.
            bedMaterial = Material.valueOf(bedMaterialName);
        } catch (IllegalArgumentException e) {
            // Fallback to RED_BED if invalid material in config
            bedMaterial = Material.RED_BED;
        }
        
        ItemStack item = new ItemStack(bedMaterial);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(messageManager.translateColors(messageManager.getMessage("gui.bed-name")));
            meta.setLore(messageManager.getMessageList("gui.bed-lore"));
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Creates a home item for the GUI.
     * 
     * @param home The home to create an item for
     * @return The home ItemStack
     */
    private ItemStack createHomeItem(Home home) {
        Material homeMaterial;
        String homeMaterialName = configManager.getString("settings.home-icon", "OAK_DOOR");
        try {
            homeMaterial = Material.valueOf(homeMaterialName);
        } catch (IllegalArgumentException e) {
            // Fallback to OAK_DOOR if invalid material in config
            homeMaterial = Material.OAK_DOOR;
        }
        
        ItemStack item = new ItemStack(homeMaterial);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            // Set display name
            String name = messageManager.getMessage("gui.home-name", "home", home.getName());
            meta.setDisplayName(messageManager.translateColors(name));
            
            // Set lore
            Map<String, String> placeholders = createHomePlaceholders(home);
            
            List<String> loreTemplate;
            // Blank or whitespace-only descriptions use the plain lore.
            if (home.getDescription() != null && !home.getDescription().trim().isEmpty()) {
                loreTemplate = messageManager.getMessageList("gui.home-with-description-lore");
            } else {
                loreTemplate = messageManager.getMessageList("gui.home-lore");
            }
            
            List<String> lore = new ArrayList<>();
            for (String line : loreTemplate) {
                lore.add(messageManager.translateColors(
                    messageManager.replacePlaceholders(line, placeholders)));
            }
            meta.setLore(lore);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Creates a navigation item (previous/next page).
     * 
     * @param material The item material
     * @param nameKey The message key for the name
     * @param targetPage The target page number
     * @return The navigation ItemStack
     */
    private ItemStack createNavigationItem(Material material, String nameKey, int targetPage) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            String name = messageManager.getMessage(nameKey);
            meta.setDisplayName(messageManager.translateColors(name));
            
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("next_page", String.valueOf(targetPage));
            // Both keys carry the target page, so either lore template can resolve its
            // placeholder.
            placeholders.put("previous_page", String.valueOf(targetPage));
            
            List<String> lore = new ArrayList<>();
            // This derives the lore key, e.g. "gui.next-page-name" becomes "gui.next-page-lore".
            // replace changes every "name" in the key, not just the last one.
            String loreKey = nameKey.replace("name", "lore");
            for (String line : messageManager.getMessageList(loreKey)) {
                lore.add(messageManager.translateColors(
                    messageManager.replacePlaceholders(line, placeholders)));
            }
            meta.setLore(lore);
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Creates the close button item.
     * 
     * @return The close ItemStack
     */
    private ItemStack createCloseItem() {
        ItemStack item = new ItemStack(Material.BARRIER);
        ItemMeta meta = item.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(messageManager.translateColors(messageManager.getMessage("gui.close-name")));
            meta.setLore(messageManager.getMessageList("gui.close-lore"));
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Creates a map of placeholders for a home.
     * 
     * @param home The home
     * @return Map of placeholders
     */
    private Map<String, String> createHomePlaceholders(Home home) {
        Map<String, String> placeholders = new HashMap<>();
        placeholders.put("home", home.getName());
        placeholders.put("world", home.getWorldName());
        // The cast truncates toward zero, so x = -3.7 shows as -3 and 12.9 as 12.
        placeholders.put("x", String.valueOf((int) home.getX()));
        placeholders.put("y", String.valueOf((int) home.getY()));
        placeholders.put("z", String.valueOf((int) home.getZ()));
        placeholders.put("description", home.getDescription() != null ? home.getDescription() : "");
        placeholders.put("created", home.getFormattedCreatedDate());
        placeholders.put("last_used", home.getFormattedLastUsed());
        return placeholders;
    }
    
    /**
     * Handles inventory click events.
     * 
     * @param event The inventory click event
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        if (!(event.getWhoClicked() instanceof Player)) return;
        
        Player player = (Player) event.getWhoClicked();
        UUID playerUUID = player.getUniqueId();
        
        // Check if this player has an active GUI session
        GUISession session = activeSessions.get(playerUUID);
        // Ownership is decided by the Inventory instance stored in the session. Clicks in any
        // other inventory the player has open are neither handled nor cancelled.
        if (session == null || !session.getGui().equals(event.getInventory())) {
            return;
        }
        
        // Cancel the event to prevent item movement
        event.setCancelled(true);
        
        ItemStack clickedItem = event.getCurrentItem();
        // Empty slots do nothing, so clicks on gaps in the home area or on missing arrows are
        // ignored.
        if (clickedItem == null || clickedItem.getType() == Material.AIR) {
            return;
        }
        
        // Raw slot so clicks in the player's own inventory don't match GUI slots
        int slot = event.getRawSlot();
        
        // Handle clicks based on slot
        if (slot == 4) { // Bed item
            player.closeInventory();
            teleportManager.teleportToBed(player);
        }
        else if (slot == 48) { // Previous page
            // The page changes inside the existing session and the same inventory is refilled, not
            // reopened, so the session stays valid.
            if (session.getPage() > 1) {
                session.setPage(session.getPage() - 1);
                populateGUI(session);
            }
        }
        else if (slot == 50) { // Next page
            Map<String, Home> homes = session.getHomes();
            // This must use the same 36 homes per page as populateGUI.
            int totalPages = (int) Math.ceil((double) homes.size() / 36);
            if (session.getPage() < totalPages) {
                session.setPage(session.getPage() + 1);
                populateGUI(session);
            }
        }
        else if (slot == 49) { // Close button
            player.closeInventory();
        }
        else if (slot >= 9 && slot < 45) { // Home items
            handleHomeClick(player, session, event.getClick(), slot);
        }
    }
    
    /**
     * Handles home item clicks.
     * 
     * @param player The player
     * @param session The GUI session
     * @param clickType The type of click
     * @param slot The clicked slot
     */
    private void handleHomeClick(Player player, GUISession session, ClickType clickType, int slot) {
        Map<String, Home> homes = session.getHomes();
        List<Home> homeList = new ArrayList<>(homes.values());
        homeList.sort(Comparator.comparing(Home::getName));
        
        // Calculate the actual home index
        int itemsPerPage = 36;
        int startIndex = (session.getPage() - 1) * itemsPerPage;
        int guiIndex = slot - 9; // Offset for first row
        
        // guiIndex runs 0 to 35 for slots 9 to 44. Example: on page 2, slot 20 gives 36 + 11 =
        // index 47 in the sorted list.
        if (guiIndex >= itemsPerPage) return; // Beyond items per page
        
        int homeIndex = startIndex + guiIndex;
        if (homeIndex >= homeList.size()) return; // Beyond available homes
        
        Home home = homeList.get(homeIndex);
        
        if (clickType.isLeftClick()) {
            // Teleport to home
            player.closeInventory();
            teleportManager.teleportToHome(player, home);
        }
        else if (clickType.isRightClick()) {
            // Show confirmation for deletion
            player.closeInventory();
            // Right-click only sends the confirmation message; no home is deleted here.
            Map<String, String> placeholders = new HashMap<>();
            placeholders.put("home", home.getName());
            messageManager.sendMessage(player, "confirm.delete-home", placeholders);
        }
    }
    
    /**
     * Handles inventory close events.
     * 
     * @param event The inventory close event
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (!(event.getPlayer() instanceof Player)) return;
        
        Player player = (Player) event.getPlayer();
        // Any close ends the session. Later clicks are ignored until openHomeGUI runs again.
        activeSessions.remove(player.getUniqueId());
    }
    
    /**
     * Handles player quit events to clean up sessions.
     * 
     * @param event The player quit event
     */
    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        activeSessions.remove(event.getPlayer().getUniqueId());
    }
    
    /**
     * Closes all active GUI sessions.
     * Called during plugin reload or disable.
     */
    public void closeAllGUIs() {
        for (GUISession session : activeSessions.values()) {
            // closeInventory fires InventoryCloseEvent, whose handler removes entries during this
            // loop. ConcurrentHashMap's weakly consistent iterator tolerates that without
            // ConcurrentModificationException, and clear() drops anything left.
            session.getPlayer().closeInventory();
        }
        activeSessions.clear();
    }
    
    /**
     * Shuts down the GUI manager and cleans up active sessions.
     */
    public void shutdown() {
        closeAllGUIs();
        
        plugin.getLogger().info("GUIManager shutdown complete.");
    }
    
    /**
     * Represents an active GUI session for a player.
     */
    private static class GUISession {
        private final Player player;
        private final Map<String, Home> homes;
        private int page;
        private final Inventory gui;
        
        public GUISession(Player player, Map<String, Home> homes, int page, Inventory gui) {
            this.player = player;
            // The homes map is kept as given. Paging keeps using it until the GUI is opened again.
            this.homes = homes;
            this.page = page;
            this.gui = gui;
        }
        
        public Player getPlayer() { return player; }
        public Map<String, Home> getHomes() { return homes; }
        public int getPage() { return page; }
        public void setPage(int page) { this.page = page; }
        public Inventory getGui() { return gui; }
    }
}
