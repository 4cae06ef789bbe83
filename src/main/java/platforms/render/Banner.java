package platforms.render;

/**
 * Describes one banner: its id, image URL, size and file name.
 */
class Banner
{
    /**
     * Fields are final and set only by the constructor.
     */
    final int id;
    /** URL of the image asset. */
    final String url;
    final int width;
    final int height;
    final String fileName;

    public Banner( int id, String url, int width, int height, String fileName )
    {
        this.id = id;
        this.url = url;
        this.width = width;
        this.height = height;
        this.fileName = fileName;
    }

    @Override
    public final String toString()
    {
        // Format puts no space after "fileName:".
        return String.format( "Banner: id: %d, url: %s, size: %dx%d, fileName:%s", id, url, width, height, fileName );
    }
}
