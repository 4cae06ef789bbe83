/*
 * MediaPlayer seek-complete callback that takes ResourceManager.lock and reapplies the looping
 * flag of the finished player's slot. It then starts playback when the stored play position of the
 * owner's slot is above zero.
 */
package platforms.render;

class SeekListener implements android.media.MediaPlayer.OnSeekCompleteListener
{
    final SoundPreparer owner;
    SeekListener( SoundPreparer owner ) { this.owner = owner; }

    @Override
    public void onSeekComplete( android.media.MediaPlayer mp )
    {
        synchronized ( ResourceManager.lock )
        {
            for ( int i = 0; i < ResourceManager.players.length; ++i )
            {
                if ( ResourceManager.players[ i ] == mp )
                {
                    mp.setLooping( ResourceManager.looping[ i ] );
                    break;
                }
            }
            if ( ResourceManager.playPositions[ owner.slot ] > 0 )
                mp.start();
        }
    }
}
