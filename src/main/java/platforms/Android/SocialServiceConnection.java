/*
 * Connection callback for the social service. On connect it uses a StubSocialService in place of a
 * null service, initializes Services with the service and the game's intent, and stores the
 * service on the game. It then registers the package, ignoring errors, sets Scale.lastFrame and
 * notifies the game. A disconnect throws a RuntimeException.
 */
package platforms.Android;

import app.Services;
import app.cache.Scale;
import norrolio.gameconsole.services.ServiceConnectionCallback;
import norrolio.gameconsole.services.ServiceException;
import norrolio.gameconsole.services.SocialService;

class SocialServiceConnection implements ServiceConnectionCallback {
	final SolonGame game;

	SocialServiceConnection(SolonGame game) {
		this.game = game;
	}

	@Override
	public void onDisconnected() {
		throw new RuntimeException("Social service got disconnected unexpectedly!");
	}

	@Override
	public void onConnected(SocialService socialService) {
		if (socialService == null) // the companion's binder is unusable here: as without the app
			socialService = new StubSocialService(game);
		Services.initializeServices();
		Services.setSocialService(socialService, game.getIntent());
		game.socialService = socialService;
		try {
			socialService.register(game.getPackageName());
		} catch (ServiceException e) {
			// Swallow
		}
		// Evaluates to 2880 and is set before game.onSocialConnected runs.
		Scale.lastFrame = 60 * 3 * 4 * 4;

		game.onSocialConnected();
	}
}
