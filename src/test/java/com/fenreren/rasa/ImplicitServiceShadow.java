package com.fenreren.rasa;

import android.content.Intent;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

/**
 * The host's part: a device lets an app that targets SDK 10 start a service by an implicit intent,
 * as C2DM's REGISTER and UNREGISTER are, where Robolectric refuses every one. The intents are still
 * recorded as started services.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ImplicitServiceShadow extends ShadowContextImpl {
	@Override
	protected void validateServiceIntent(Intent service) {
	}
}
