package platforms.render;

final class PlaybackCallback implements platforms.Android.sound.SampleListener
{
    @Override
    public void onFinished( int slot )
    {
        // Clears the playing flag for the slot that finished; onStarted does nothing.
        ResourceManager.playing[ slot ] = false;
    }

    @Override
    public void onStarted( int slot )
    {
    }
}
