package platforms.render;

final class PlaybackCallback implements platforms.Android.sound.SampleListener
{
    @Override
    public void onSlotDone( int slot )
    {
        // Clears the playing flag for the slot that finished; onSlotLoaded does nothing.
        ResourceManager.playing[ slot ] = false;
    }

    @Override
    public void onSlotLoaded( int slot )
    {
    }
}
