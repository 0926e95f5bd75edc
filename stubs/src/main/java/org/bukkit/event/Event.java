// Stand-in for the Bukkit API (not the real one): something the server fires at listeners.
package org.bukkit.event;

public abstract class Event {
    private boolean cancelled;

    /** Only the cancellable events expose this; the others never read it. */
    public boolean isCancelled() {
        return cancelled;
    }

    protected void setEventCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
