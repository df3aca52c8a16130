/*
 * Application startup that sets up the app's shared singletons in a fixed order: image cache,
 * stored preferences, the bundled plist data, the URL rewriter, texts, config, the connection
 * manager and static card settings. Later steps depend on earlier ones: plist values are read only
 * after load, singleGuide is set before ConnectionManager gets it, and AppConfig is initialised
 * before its instance is read. translate lets other screens, such as the QR reader, rewrite URLs
 * with the configured schemas.
 */
package com.meldetec.rutando.tierraDinosaurios;

import app.text.TextManager;

import app.network.ConnectionManager;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import app.cache.AppConfig;
import app.cache.ImageCache;

import app.deeplink.UrlRewriter;

import r1.PlistDict;
import settings.Preferences;
import r1.ResourceLoader;

import app.base.AppPreferences;

import app.download.CardSubscription;

public class MainApp extends Application
{
    private UrlRewriter urlSchemas;

    /**
     * Returns the URL unchanged when the plist has no url_schemas dictionary and no rewriter was
     * built.
     */
    public String translate(String url)
    {
        if (null != urlSchemas) {
            url = urlSchemas.rewriteUrl(url);
        }
        return url;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        Context ctx = getApplicationContext();

        ImageCache.initialize();

        // Preferences
        AppPreferences.init(3, ctx);
        SharedPreferences prefs = AppPreferences.getPreferences();
        // -1 marks a scale that was never stored; on the first launch it is read from the
        // dimension resource and saved so later launches reuse it.
        float scale = prefs.getFloat("scale", -1f);
        if (scale < 0f) {
            Resources res = ctx.getResources();
            scale = res.getDimension(R.dimen.server_scale);
            prefs.edit().putFloat("scale", scale).apply();
        }

        // App data and plist
        Preferences.init(ctx, "appData.plist");
        Preferences data = Preferences.getInstance();
        // The raw resource is found by its name "app_data" in this package.
        data.load(ResourceLoader.readRaw(ctx,
                ctx.getResources().getIdentifier("app_data", "raw", getPackageName())));

        AppPreferences.singleGuide = data.getBoolean("singleGuide", false);
        AppPreferences.singleProgram = data.getBoolean("singleProgram", false);
        AppPreferences.defaultProgram = data.getInt("defaultProgram", 0);

        // URL Schemas
        PlistDict urlSchemasConfig = data.getDict("url_schemas");
        if (null != urlSchemasConfig) {
            // The base schema falls back to an empty string when the plist does not give one.
            urlSchemas = UrlRewriter.Companion.create(
                    data.getString("base_url_schema", ""), urlSchemasConfig.getEntries());
        }

        // Text Manager
        TextManager.init(ctx, R.string.class,
                data.getString("UILanguages", "es-ES"));

        AppConfig.init(ctx);
        // Receives the scale worked out above and the opposite of the singleGuide flag set
        // earlier.
        ConnectionManager.init(ctx, data.getDict(AppPreferences.connectionDataKey), scale, !AppPreferences.singleGuide);

        // Static config
        CardSubscription.mapScale = getApplicationContext().getResources().getDimension(R.dimen.map_scale);
        // Depends on AppConfig.init having run above.
        CardSubscription.configValue = AppConfig.getInstance().getValue();
    }
}
