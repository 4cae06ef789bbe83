package norrolio.common.net;

/**
 * This class contains results of http requests along with
 * time of last update and boolean indicating if this
 * response is changed from last time
 */
public final class CachedResponse{
	/**
	 * value holds whatever the producer stored: an HttpEntity from HttpFetcher.fetch, a String
	 * from fetchContent.
	 */
	private final Object value;
	private final long timestamp;
	private final String etag;
	/**
	 * False when the server answered 304 Not Modified.
	 */
	private final boolean changed;
	
	public CachedResponse(Object value, long timestamp, String etag, boolean changed){
		this.value = value;
		this.timestamp = timestamp;
		this.etag = etag;
		this.changed = changed;
	}
	
	public final Object getValue(){
		return value;
	}
	
	public final String getEtag(){
		return etag;
	}
	
	public final boolean isChanged(){
		return changed;
	}
	
	public final long getTimestamp(){
		return timestamp;
	}
}
