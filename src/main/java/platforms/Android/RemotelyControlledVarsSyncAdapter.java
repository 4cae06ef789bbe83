/*
 * Sync job that fetches remotely controlled integer variables from a catalog service and stores
 * them. sync fetches only when the network is available and crashListener is null. fetchVars adds
 * the timestamp and game id to the URL, passes the saved ETag, stores any new ETag and hands
 * changed content to parseAndApply. parseAndApply reads the "d" array of Name/Value pairs into a
 * Hashtable, lets applyVersionUpdate take out the version keys, and saves the rest through
 * GameData.
 */
package platforms.Android;

import android.content.Context;

import app.cache.GameData;
import norrolio.common.net.CachedResponse;
import norrolio.common.net.HttpFetcher;
import norrolio.common.services.sync.SyncAdapter;
import norrolio.gameconsole.services.ServiceHelper;

import java.net.URLEncoder;
import java.util.Hashtable;

import org.json.JSONArray;
import org.json.JSONObject;

public class RemotelyControlledVarsSyncAdapter implements SyncAdapter {
	private final Context context;
	/** The catalog service address; a run can point it at another server. */
	public static String catalogUrl = "https://catalog.example/services/CompressedCatalogService/json/GetCompressedVars?catalogName=Playscape_Launch";

	public RemotelyControlledVarsSyncAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Removes the version keys from values so they are not saved as ordinary vars. A partial set,
	 * for example major and minor without build, is removed but not applied. UPDATE_IS_MANDATORY
	 * is taken out only when all three version parts exist. It applies only when
	 * compareVersion(remote, local) is negative, and a value of 1 means mandatory while any other
	 * value means not mandatory.
	 */
	public static void applyVersionUpdate(Hashtable values) {
		Integer major = null, minor = null, patch = null, isMandatory = null;
		if (values.containsKey("UPDATE_GAME_LATEST_VERSION_MAJOR")) {
			major = (Integer) values.remove("UPDATE_GAME_LATEST_VERSION_MAJOR");
		}
		if (values.containsKey("UPDATE_GAME_LATEST_VERSION_MINOR")) {
			minor = (Integer) values.remove("UPDATE_GAME_LATEST_VERSION_MINOR");
		}
		if (values.containsKey("UPDATE_GAME_LATEST_VERSION_BUILD")) {
			patch = (Integer) values.remove("UPDATE_GAME_LATEST_VERSION_BUILD");
		}
		if (major != null && minor != null && patch != null) {
			SolonGame.setLatestVersion(major.intValue(), minor.intValue(), patch.intValue());
		}

		if (values.containsKey("UPDATE_IS_MANDATORY") && major != null && minor != null && patch != null) {
			isMandatory = (Integer) values.remove("UPDATE_IS_MANDATORY");
			int compare = SolonGame.compareVersion(major.intValue(), minor.intValue(), patch.intValue(), GameApplication.versionMajor, GameApplication.versionMinor, GameApplication.versionPatch);
			if (compare < 0) {
				SolonGame.setUpdateMandatory(isMandatory.intValue() == 1);
			}
		}
	}

	/**
	 * Returns true only if parsing, applyVersionUpdate and saving all finish without an exception.
	 * Null json, a missing "d" array or a Value that is not a number gives false, and for
	 * duplicate Names the last one wins.
	 */
	public static boolean parseAndApply (String json) {
		boolean success = false;
		if (json != null) {
			JSONObject obj = null;
			try {
				obj = new JSONObject(json);
				JSONArray array = null;
				array = obj.getJSONArray("d");
				Hashtable vars = new Hashtable();
				int itemCount = array.length();
				for (int i = 0; i < itemCount; i++) {
					JSONObject item = array.getJSONObject(i);
					vars.put(item.getString("Name"), Integer.valueOf(item.getInt("Value")));
				}
				applyVersionUpdate(vars);
				GameData.saveRemoteVariables(vars);
				success = true;

			} catch (Exception e) {
			}
		}
		return success;
	}

	private boolean fetchVars(long timestamp) {
		boolean retVal = false;
		// The ETag stored from the last changed response, or null if none was ever stored. It is
		// passed to fetchContent along with the URL.
		String etag = GameApplication.gamePrefs.getString("platforms.Android.RemotelyControlledVarsSyncAdapter.Etag", null);
		String urlString = catalogUrl;
		StringBuilder stringBuilder = new StringBuilder(urlString);
		// False for the default address, which has a query already.
		if (urlString.indexOf('?') < 0) {
			stringBuilder.append("?");
		} else {
			stringBuilder.append("&");
		}
		stringBuilder.append("timestamp=").append(timestamp).append("&gameId=").append(URLEncoder.encode("Katoombaa_Kitchen_Chaos"));
		CachedResponse cachedResponse = HttpFetcher.fetchContent(stringBuilder.toString(), null, etag);
		// A null response gives false. Content that has not changed counts as success without any
		// parse.
		if (cachedResponse != null) {
			if (cachedResponse.isChanged()) { //fetch OK & content changed
				if (cachedResponse.getEtag() != null) {
					GameApplication.gamePrefs.edit().putString("platforms.Android.RemotelyControlledVarsSyncAdapter.Etag", cachedResponse.getEtag()).commit();
				}
				retVal = parseAndApply((String) cachedResponse.getValue());
			} else {
				retVal = true;	// content unchanged since the last fetch
			}
		}
		return retVal;
	}

	@Override
	public boolean sync(long timestamp) {
		// No fetch while the game activity is up (it sets crashListener), nor without
		// network; sync then reports false.
		if (ServiceHelper.isNetworkAvailable(context) && SolonGame.crashListener == null) {
			return fetchVars(timestamp);
		}
		return false;
	}
}
