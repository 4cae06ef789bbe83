/*
 * MediaPlayer error callback that takes ResourceManager.lock, finds the failed player's slot,
 * releases the player, empties the slot and calls ResourceManager.bindSound with the low 16 bits
 * of the slot's sound id and the owner's start position.
 */
package platforms.render;

class ErrorListener implements android.media.MediaPlayer.OnErrorListener
{
    final SoundPreparer owner;
    ErrorListener( SoundPreparer owner ) { this.owner = owner; }

    @Override
    public boolean onError( android.media.MediaPlayer mp, int what, int extra )
    {
        synchronized ( ResourceManager.lock )
        {
            for ( int i = 0; i < ResourceManager.players.length; ++i )
            {
                if ( ResourceManager.players[ i ] == mp )
                {
                    mp.release();
                    ResourceManager.players[ i ] = null;
                    ResourceManager.bindSound( ResourceManager.soundIds[ i ] & 0xFFFF, owner.startPosition, i );
                    break;
                }
            }
        }
        // Returning true reports the error as handled, so MediaPlayer does not also call the
        // completion listener.
        return true;
    }
}
