/*
 * Runnable that builds a MediaPlayer for one cached sound file and attaches completion, seek and
 * error listeners, which use this object's slot and start position. It prepares the player
 * synchronously, mutes it and only then publishes it in ResourceManager.players at the slot. The
 * file stream is closed on every path.
 */
package platforms.render;

final class SoundPreparer implements Runnable
{
    final int id;
    final int slot;
    final int startPosition;

    SoundPreparer( int id, int slot, int startPosition )
    {
        this.id = id;
        this.slot = slot;
        this.startPosition = startPosition;
    }

    @Override
    public void run()
    {
        java.io.FileInputStream fis = null;
        android.media.MediaPlayer player = null;
        try
        {
            player = new android.media.MediaPlayer();
            fis = ResourceManager.context.openFileInput( ResourceManager.getSoundCacheName( id ) );
            player.setDataSource( fis.getFD() );
            player.setOnCompletionListener( new CompletionListener( this ) );
            player.setOnSeekCompleteListener( new SeekListener( this ) );
            player.setOnErrorListener( new ErrorListener( this ) );
            player.prepare();
            // If muting throws IllegalStateException, the player is released and nulled, so
            // nothing is published for the slot.
            try { player.setVolume( 0.0f, 0.0f ); }
            catch ( IllegalStateException e ) { player.release(); player = null; }
            if ( player != null )
                ResourceManager.players[ slot ] = player;
        }
        catch ( Exception e )
        {
            // Load failures are ignored and leave the slot empty; the unpublished player is released
            if ( player != null )
                player.release();
        }
        catch ( Throwable t )
        {
            // Only Errors reach this branch, because Exceptions are caught above; they are
            // rethrown as RuntimeException carrying just the message.
            throw new RuntimeException( t.getMessage() );
        }
        finally
        {
            if ( fis != null )
            {
                try { fis.close(); }
                catch ( java.io.IOException e ) { }
            }
        }
    }
}
