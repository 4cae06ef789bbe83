/*
 * MediaPlayer completion callback that takes ResourceManager.lock, finds the slot holding the
 * finished player and sets that slot's playing flag to its looping flag, so only looping slots
 * stay marked as playing.
 */
package platforms.render;

class CompletionListener implements android.media.MediaPlayer.OnCompletionListener
{
    final SoundPreparer owner;
    CompletionListener( SoundPreparer owner ) { this.owner = owner; }

    @Override
    public void onCompletion( android.media.MediaPlayer mp )
    {
        synchronized ( ResourceManager.lock )
        {
            for ( int i = 0; i < ResourceManager.players.length; ++i )
            {
                if ( ResourceManager.players[ i ] == mp )
                {
                    ResourceManager.playing[ i ] = ResourceManager.looping[ i ];
                    break;
                }
            }
        }
    }
}
