/*
 * Runnable that opens the cached sound file named by ResourceManager.getSoundCacheName, reads it
 * into memory and copies the bytes into a direct ByteBuffer. It writes that buffer into the mixer
 * slot and then records itself in the same slot of players.
 */
package platforms.render;

final class SoundLoader implements Runnable
{
    final int id;
    final int slot;

    SoundLoader( int id, int slot )
    {
        this.id = id;
        this.slot = slot;
    }

    @Override
    public void run()
    {
        java.io.FileInputStream fis = null;
        try
        {
            fis = ResourceManager.context.openFileInput( ResourceManager.getSoundCacheName( id ) );
            byte[] data = new byte[ fis.available() ];
            fis.read( data );
            java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocateDirect( data.length );
            buffer.put( data );
            ResourceManager.mixer.writeSlot( slot, buffer, data.length );
            ResourceManager.players[ slot ] = this;
        }
        catch ( Throwable t )
        {
            // Any failure becomes an unchecked exception that carries only the original message;
            // the finally block still closes the stream.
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
