package platforms.render;

import android.content.Context;

import java.util.Vector;

import norrolio.common.services.sync.SyncRequester;

/**
 * Cross-promotion slots shown in the game: each slot has a link, a campaign name
 * and banners in several sizes. The slots come from the promotion catalog, a host the
 * game lacks here, so the list stays empty and currentSlot() answers -1 (no promotion).
 */
public final class PlatformSettings
{
    /**
     * One promotion. Its banners are the same link in different sizes.
     */
    private static final class Slot
    {
        final String link;
        final String campaign;
        /**
         * Banners in the order they were added. A banner's index is its position in this list.
         */
        final Vector banners = new Vector();

        Slot( String link, String campaign )
        {
            this.link = link;
            this.campaign = campaign;
        }
    }

    private static Context context;
    private static SyncRequester syncRequester;
    /**
     * Slots in the order their links first appeared. They are never removed.
     */
    private static final Vector slots = new Vector();
    /**
     * Index into slots. It is 0 until nextSlot moves it.
     */
    private static int current = 0;

    private PlatformSettings()
    {
    }

    public static void initialize( Context context, SyncRequester syncRequester )
    {
        PlatformSettings.context = context;
        PlatformSettings.syncRequester = syncRequester;
    }

    /**
     * Stand-in for the promotion catalog: adds a banner (an image file of the application's files)
     * to the slot of the link, a new slot for a new link.
     */
    public static synchronized void addSlot( String link, String campaign, int width, int height, String fileName )
    {
        // Only the last slot is compared. A link's banners must be added one after another, or the
        // same link starts a second slot.
        Slot slot = slots.isEmpty() ? null : (Slot) slots.lastElement();
        if ( slot == null || !slot.link.equals( link ) )
        {
            slot = new Slot( link, campaign );
            slots.addElement( slot );
        }
        // The banner's index is its position in its slot.
        slot.banners.addElement( new Banner( slot.banners.size(), null, width, height, fileName ) );
    }

    /**
     * The slot to show now, or -1 when there is none.
     */
    public static synchronized int currentSlot()
    {
        if ( slots.isEmpty() )
            return -1;
        // The modulo keeps the answer inside slots.
        return current % slots.size();
    }

    /**
     * The banner of the slot that has exactly the given size, or null.
     */
    public static synchronized Object lookup( int slot, int width, int height )
    {
        if ( slot < 0 || slot >= slots.size() )
            return null;
        Vector banners = ( (Slot) slots.elementAt( slot ) ).banners;
        for ( int i = 0; i < banners.size(); i++ )
        {
            Banner banner = (Banner) banners.elementAt( i );
            // Only an exact size match counts. No banner is scaled to fit.
            if ( banner.width == width && banner.height == height )
                return banner;
        }
        return null;
    }

    /**
     * Moves on to the next slot, so the next screen shows another promotion.
     */
    public static synchronized void nextSlot()
    {
        if ( !slots.isEmpty() )
            current = ( current + 1 ) % slots.size();
    }

    public static synchronized String getLink( int slot )
    {
        // An index out of range gives null, as lookup does.
        if ( slot < 0 || slot >= slots.size() )
            return null;
        return ( (Slot) slots.elementAt( slot ) ).link;
    }

    public static synchronized String getCampaign( int slot )
    {
        if ( slot < 0 || slot >= slots.size() )
            return null;
        return ( (Slot) slots.elementAt( slot ) ).campaign;
    }
}
