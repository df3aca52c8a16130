/*
 * Resolves app strings by name and formats distances, times and coordinates with localized
 * templates, and builds dialogs and toasts from keyed strings. A single instance is created by
 * init: the constructor loads asset fonts and the supported-language set, then initContext calls
 * reloadLanguage, which maps resource field names to ids, reads the unit templates and sets every
 * language field from the "language" string. Lookups check the translation map on top of a
 * push/pop stack before falling back to resources. setLanguage changes the Android locale and then
 * calls reloadLanguage again, which also empties that stack. The static helpers parse lists,
 * replace "$[key]" tokens and convert HTML, applying asset fonts once the instance exists.
 */
package app.text;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

public class TextManager
{
	/**
	 * Created once with the default locale, so the decimal separator follows the locale active
	 * when the class loads; shared by every caller and by formatNumber, formatDistance and the
	 * distance formatters.
	 */
	static private final DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");
	static private final DecimalFormat twoDecimalFormat = new DecimalFormat("#.##");
	static private StringBuffer sharedBuffer = new StringBuffer();

	/**
	 * Filled by loadUnits from guide_track_info_0..2; formatTrackInfo uses the index as the format
	 * choice (0 distance and time, 1 distance only, 2 time only).
	 */
	private String[] trackInfoLabels = new String[3];		// Formatos de las etiquetas con un cmapo distancia o tiempo
	private String[] trackInfoUnits = new String[] 			// pares clave/valor para replaceTokensArray
	{
			"recorridoKm",									// Clave de la distancia
			null,											//       Distancia formateada para la etiqueta
			"recorridoMin",									// Clave del tiempo
			null											//       Tiempo formateado para la etiqueta
	};
	private String[] difficultyLabels = new String[10];		// textos de dificultad cargados de guide_difficulty_N
	/**
	 * Set only by init; the static helpers getTypedString and fromHtml read it and fall back to
	 * plain behaviour while it is still null.
	 */
	private static TextManager instance = null;

    /**
     * Lowercased field names of the resource class mapped to their int ids; idNames holds the
     * reverse mapping so an id can be resolved back through getString.
     */
    private HashMap<String, Integer> resourceIds;
	private SparseArray<String> idNames;
	/**
	 * Holds only the part of each code before the first hyphen, lowercased, as produced by
	 * languageCodeOf.
	 */
	private HashSet<String> supportedLanguages;
    private Resources resources;
	private String languageCode;
    private Locale locale;
    private Context context;
    private Class resourceClass;
    /**
     * Translation maps pushed by pushTranslations; only the last one is consulted, so earlier maps
     * are not merged with it.
     */
    private ArrayList<HashMap<String, String>> languageStack;
    private HashMap<String, String> currentTranslations;
	private String slopeUnit;
	private String distanceUnitM;
	private String distanceUnitKm;
	private String distanceUnitNumberKm;
	private String latitudeUnitN;
	private String latitudeUnitS;
	private String longitudeUnitW;
	private String longitudeUnitE;
	private String latLonUnit;
	private String gpsUnit;
	private String timeUnitH;
	private String timeUnitMin;
	private String timeUnitHMin;
	private String sourceLanguage;
	private String targetLanguage;
    private String languageSuffix;
	private String defaultLanguage;
	private String baseLanguage;
	private HashMap<String, Typeface> fonts;

    public static String normalizeWhitespace(String string)
    {
        // Text with no newline is returned unchanged; for example "a \n  b" becomes "a b", one
        // space per line break after each piece is trimmed.
        if (string == null) return null;

        String[] block = string.split("\n");

        if (block.length > 1)
        {
            StringBuilder result = new StringBuilder(string.length());

            for (String frag : block)
            {
                if (result.length() > 0) result.append(" ");
                result.append(frag.trim());
            }

            string = result.toString();
        }

        return string;
    }

    /**
     * Once the instance exists, a string resource is resolved through its name, so pushed
     * translations take priority over the attribute's resource value; literal text is kept.
     */
    public static String getTypedString(TypedArray typedArray, int index)
    {
        // The attribute index is mapped through getIndex first, and a resource id of 0 means the
        // attribute holds literal text rather than a reference.
        TextManager tm = instance;
        final int attr = typedArray.getIndex(index);
        final int stringId = typedArray.getResourceId(attr, 0);

        return (tm != null) && (stringId != 0) ? tm.getStringById(stringId) :
                            typedArray.getString(attr);
    }

	public static String readStream(InputStream inputStream)
	{
		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
		String receiveString = "";
		StringBuilder stringBuilder = new StringBuilder();

		try {
			// Every line, the last included, gets a trailing "\n", so "a" read from a stream comes
			// back as "a\n"; a read failure returns null instead of partial text.
			while ( (receiveString = bufferedReader.readLine()) != null )
			{
				stringBuilder.append(receiveString).append("\n");
			}
		}
		catch(Exception e)
		{
			Log.e("JGTextManager", "Error reading from string, "+e.getMessage());
			return null;
		}
        try
        {
            bufferedReader.close();
        }
        catch(IOException e)
        {
            Log.e("JGTextManager", "Error closing reader, "+e.getMessage());
        }
        return stringBuilder.toString();
	}

    /**
     * Reads only the resource table and skips the translation stack, which is why getFontSize sees
     * resource values even while translations are pushed.
     */
    private String getStringOrNull(String string)
    {
        Integer resourceId = resourceIds.get(string);

		return (resourceId != null) ? resources.getString(resourceId)
									: null;
    }

	public String getStringOrDefault(String string, String defaultValue)
	{
		Integer resourceId = resourceIds.get(string);

		return (resourceId != null) ? resources.getString(resourceId)
									: defaultValue;
	}

	/**
	 * Example: 45 uses timeUnitMin with 45, 120 uses timeUnitH with 2, and 125 uses timeUnitHMin
	 * with 2 and 5.
	 */
	private String formatTime(int minutes)
	{
		if ( minutes < 60 ) return String.format(timeUnitMin, minutes);

		int min = minutes % 60;

		if ( min == 0 )  return String.format(timeUnitH, minutes/60);

		return String.format(timeUnitHMin, minutes/60, min);
	}

	public static void init(Context context, Class resourceClass, String fileSupportedLanguages)
    {
		// Later calls are ignored, so the context, resource class and language list of the first
		// call are kept for the life of the process.
		if ( instance == null )
			instance = new TextManager(context, resourceClass, fileSupportedLanguages );
    }

	public static Boolean isEmpty(String string)
    {
        return (string == null) || (string.length() == 0);
    }

	/**
	 * Each asset under "fonts" is keyed by its file name without the extension, so "title.ttf" is
	 * found as "title"; a name whose only dot is at index 0 is kept whole.
	 */
	private void loadFonts(Context context)
	{
		AssetManager am = context.getAssets();

		try
		{
			String[] files = am.list("fonts");
			Typeface typeface;

			if ( files != null )
			{
				fonts = new HashMap<>(files.length, 1.0f);

				for( String file : files )
				{
					typeface = Typeface.createFromAsset(am, "fonts/"+file);

					if ( typeface != null )
					{
						int lastDot = file.lastIndexOf('.');
						if ( lastDot > 0 )
							 fonts.put( file.substring(0, lastDot), typeface);
						else fonts.put( file, typeface);
					}
				}
			}
			else fonts = null;
		}
		catch(IOException e)
		{
			// Leaving fonts null makes getFont and FontSpan return no typeface and makes
			// applyFonts do nothing.
			Log.e("JGTextView", "Fonts folder doesn't exits");
			fonts = null;
		}
	}

	private void loadResourceIds(Class resourceClass)
	{
		// Only public fields are listed, and only int ones are kept; getInt ignores its argument
		// for static fields, which holds for the fields of a generated resource class.
		Field[] fields = resourceClass.getFields();

		resourceIds = new HashMap<>(fields.length);
		idNames = new SparseArray<>(fields.length);

		for( Field field : fields )
		{
			if ( field.getType() == int.class )
			{
				try
				{
					// Lowercasing here matches getStringOr, which lowercases every id before
					// looking it up.
					String name = field.getName().toLowerCase();
					int id = field.getInt(field);

					resourceIds.put(name, id);
					idNames.put(id, name);
				}
				catch (IllegalAccessException e)
				{
					Log.d("JGTextManager", "field invalid value or null "+field.getName());
				}
			}
		}
	}

	private void loadSupportedLanguages(String content)
	{
		// Example: "es-ES;en" yields the set {"es", "en"}.
		String languages[] = content.split(";");

		supportedLanguages = new HashSet<>(languages.length);

		for(String lang: languages)
		{
			supportedLanguages.add(languageCodeOf(lang));
		}
	}

	/**
	 * Runs right after reloadLanguage clears the translation stack and reloads the ids, so these
	 * templates come from the resources of the current configuration.
	 */
	private void loadUnits()
	{
		slopeUnit = getString("global_slope_unit");
		distanceUnitM = getString("global_distance_unit_m");
		distanceUnitKm = getString("global_distance_unit_km");
		distanceUnitNumberKm = getString("global_distance_unit_number_km");
		latitudeUnitN = getString("global_latitude_unit_n");
		latitudeUnitS = getString("global_latitude_unit_s");
		longitudeUnitW = getString("global_longitude_unit_w");
		longitudeUnitE = getString("global_longitude_unit_e");
		latLonUnit = getString("global_lat_lon_unit");
		gpsUnit = getString("global_gps_unit");
		timeUnitH = getString("global_time_unit_h");
		timeUnitMin = getString("global_time_unit_min");
		timeUnitHMin = getString("global_time_unit_h_min");

		for( int i=0; i < trackInfoLabels.length; i++)
		{
			trackInfoLabels[i] = getString("guide_track_info_"+i);
		}

		for( int i=0; i < difficultyLabels.length; i++)
		{
			difficultyLabels[i] = getString("guide_difficulty_"+i);
		}
	}

	public static QueryParams toMap(String[] params)
	{
		// A null or odd-length array gives null; otherwise entries 0,2,4… are keys and 1,3,5…
		// their values.
		if ( (params == null) || ((params.length % 2) != 0) ) return null;

		QueryParams result = new QueryParams(params.length/2);

		for( int i = 0; i < params.length; i+=2 )
		{
			result.put(params[i], params[i+1]);
		}
		return result;
	}

	public static String replaceTokens(String text, List<String> params)
	{
		if ( text == null ) return "";
		else if ( params == null ) return text;

        StringBuilder result = new StringBuilder(text);
        // Pairs are (key, value); an odd trailing element is ignored. A key without a leading "$"
        // is wrapped, so "name" matches "$[name]" in the text.
        int paramCount = params.size()/2;
        for( int i = 0; i < paramCount; i++ )
        {
            String key = params.get(i*2);
            if ( !key.startsWith("$") ) key = "$[" +key + "]";

            String value = params.get(i*2+1);
            int lastIndex = -1;

            // The search resumes at the index of the last match, after the value has been written
            // there, and every occurrence of the key is replaced.
            while( (lastIndex = result.indexOf(key, lastIndex)) != -1)
            {
                result.replace(lastIndex, lastIndex + key.length(), value);
            }
        }
		return result.toString();
	}

	/**
	 * Same token rules as replaceTokens, but text and params must be non-null; formatTrackInfo and
	 * the WithArgs dialogs and toasts rely on this version.
	 */
	public static String replaceTokensArray(String text, String[] params)
	{
		StringBuilder result = new StringBuilder(text);
		int paramCount = params.length/2;
		for( int i = 0; i < paramCount; i++ )
		{
			String key = params[i*2];
			if ( !key.startsWith("$") ) key = "$[" +key + "]";

			String value = params[i*2+1];
			int lastIndex = -1;

			while( (lastIndex = result.indexOf(key, lastIndex)) != -1)
			{
				result.replace(lastIndex, lastIndex + key.length(), value);
			}
		}
		return result.toString();
	}

	private void initContext(Context context, Class resourceClass)
    {
        this.context = context;
        this.resources = context.getResources();
		this.resourceClass = resourceClass;

        // Must run before languageCode is set, since reloadLanguage is what assigns
        // defaultLanguage.
        reloadLanguage();

        // Stored lowercase so setLanguage can skip a reload when asked for the language already in
        // use.
        languageCode = defaultLanguage.toLowerCase(); // physical language
    }

	/**
	 * Appends (key, value) pairs to result and returns it. Example: field "line", content
	 * "a\r\nb", size 4 gives line:0=a, line:1=b, line:2="", line:3="". Without field or content
	 * only the empty padding pairs from index 0 are added.
	 */
	public static List<String> buildArgs(String field, String content, int size, List<String> result)
	{
		String argName = field + ":%d";
		int startIndex = 0;

		if ( (field != null) && (content != null)  )
		{
			if ( content.contains("\n") )
			{
				String[] lines = content.replace("\r", "").split("\n");
				startIndex = lines.length;

				for( int i = 0; i < lines.length; i++ )
				{
					result.add(String.format(argName, i));
					result.add(lines[i]);
				}
			}
			else
			{
				startIndex = 1;
				result.add(String.format(argName, 0));
				result.add(content);
			}
		}
		while( startIndex < size)
		{
			result.add(String.format(argName, startIndex));
			result.add( "" );
			startIndex++;
		}
		return result;
	}

    private void updateLocale()
    {
        // The locale field is only set by setLanguage, which is the only caller of this method.
        Locale.setDefault(locale);

        Configuration config = new Configuration(context.getResources().getConfiguration());

		int currentVersion = Build.VERSION.SDK_INT;

		if ( currentVersion >= Build.VERSION_CODES.JELLY_BEAN_MR1 )
        	config.setLocale(locale); // avaliable only from API 17
		else config.locale = locale;

		// From API level 26 on, the context and resources are replaced by ones built from the new
		// configuration; at 24 and 25 and below, the existing resources are updated in place.
		if (currentVersion > Build.VERSION_CODES.N)
        {
            context = context.createConfigurationContext(config);
            resources = context.getResources();
        }
        else
        { // deprecated
            DisplayMetrics dm = resources.getDisplayMetrics();
            resources.updateConfiguration(config, dm);
        }
    }

	/**
	 * Only spans whose family names an asset font are replaced; the rest keep the platform family
	 * lookup. The replacement covers the same start and end.
	 */
	private void applyFonts(Spannable spannable)
	{
		if ( fonts == null ) return;

		TypefaceSpan old[] = spannable.getSpans(0, spannable.length(), TypefaceSpan.class);
		FontSpan newSpan;

		for( TypefaceSpan span : old )
		{
			newSpan = new FontSpan(span.getFamily());

			if ( newSpan.hasTypeface() )
			{
				int start = spannable.getSpanStart(span);
				int end = spannable.getSpanEnd(span);

				spannable.removeSpan(span);
				spannable.setSpan(newSpan, start, end, 0);
			}
		}
	}

	public static String removeAccents(String source)
	{
		// Both strings hold 17 characters, so each accented character maps to the plain letter at
		// the same index; the input is lowercased first, so "Ñandú" becomes "nandu".
		final String original = "áàäéèëíìïóòöúùü" + "ñ" + "ç";
		final String ascii =    "aaaeeeiiiooouuun" + "c";
		StringBuilder lower = new StringBuilder( source.toLowerCase() );
		int length = lower.length();
		int pos;
		for( int i=0; i < length; i++)
		{
			pos = original.indexOf(lower.charAt(i));
			if ( pos >= 0 ) lower.setCharAt(i, ascii.charAt(pos));
		}
		return lower.toString();
	}

	/**
	 * Uses fixed " m" and " Km" units, unlike formatDistanceUnit. Example: 850.4 gives "850 m",
	 * 1500 gives "1.5 Km", 12345 gives "12.3 Km", 60400 gives "60 Km".
	 */
	public static String formatDistance(float distance)
    {
        if ( distance < 1000.0f )
        {
            return String.format(Locale.ENGLISH,"%d m", Math.round(distance));
        }

        if ( distance > 50000.0f )
        {
            return String.format(Locale.ENGLISH,"%d Km", Math.round(distance*0.001f));
        }

        if ( distance > 10000.0f )
        {
            return String.format("%s Km", oneDecimalFormat.format(distance*0.001f));
        }

        return String.format("%s Km", twoDecimalFormat.format(distance*0.001f));
    }

	/**
	 * Values above 100 are rounded into the distanceUnitKm template (150.6 gives 151); smaller
	 * ones keep one decimal, so 12.34 is passed as "12.3".
	 */
	private String formatDistanceInstance(float distance)
	{
		if ( distance > 100.0f )
		{
			return String.format(distanceUnitKm, Math.round(distance));
		}

		return String.format(distanceUnitNumberKm, oneDecimalFormat.format(distance));
	}

    public static ArrayList<Integer> parseIntList(String text, String separator)
    {
        if ( isEmpty(text) ) return null;

        // The separator is a regular expression; blank items are dropped, and a non-numeric item
        // makes parseInt throw NumberFormatException.
        String[] vals =  text.split(separator);
        ArrayList<Integer>  results = new ArrayList<Integer>(vals.length);
        String valueStr;

        for( String val:vals )
        {
            valueStr = val.trim();
            if ( valueStr.length() > 0 ) results.add( Integer.parseInt(valueStr) );
        }

        // Null rather than an empty list when nothing was parsed, so callers test for null only.
        return results.size() > 0 ? results : null;
    }

    public static ArrayList<String> parseStringList(String text, String separator)
    {
        if ( isEmpty(text) ) return null;

        String[] vals =  text.split(separator);
        ArrayList<String>  results = new ArrayList<>(vals.length);
        String valueStr;

        for( String val:vals )
        {
            valueStr = val.trim();
            if ( valueStr.length() > 0 ) results.add( valueStr );
        }
        return results.size() > 0 ? results : null;
    }

    public static String truncate(String name, int len)
    {
        if ( name == null ) return name;

        // A len equal to the length returns the same content; a negative len makes substring
        // throw.
        if ( name.length() >= len )
        {
            return name.substring(0, len);
        }

        return name;
    }

    public static String escapeHtml(String html)
    {
        // The ampersand is replaced first so the entities added by the later steps are not escaped
        // again.
        html = html.replace("&", "&amp;");
        html = html.replace("\"", "&quot;");
        html = html.replace("'", "&#x27;");
        html = html.replace(">", "&gt;");
        html = html.replace("<", "&lt;");

        return html;
    }

    public static Spannable fromHtml(String text)
	{
		if ( (text == null) || (text.length() <= 0) ) return null;

		// Builds with the legacy mode on API 24 and up, and with the old single-argument call
		// below that.
		Spannable spannable = (Spannable)(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY) :
                                                                                                           Html.fromHtml(text));
		TextManager tm = instance;

		// Fonts are applied only after init has run; before that, font spans keep the platform
		// behaviour.
		if ( tm != null ) tm.applyFonts(spannable);

		return spannable;
	}

	public static TextManager getInstance()
	{
		return instance;
	}

	/**
	 * The order matters: supported languages must be loaded before initContext, and fonts are read
	 * straight from the asset manager.
	 */
	public TextManager(Context context, Class resourceClass, String fileSupportedLanguages)
    {
	    loadFonts(context);
		loadSupportedLanguages(fileSupportedLanguages);
	    initContext(context, resourceClass);
    }

	private String languageCodeOf(String language)
	{
		int separator = language.indexOf("-");

		// Example: "pt-BR" gives "pt", and "EN" gives "en".
		if ( separator < 0 ) return language.toLowerCase();

		return language.substring(0, separator).toLowerCase();
	}

	/**
	 * Example with default "ES": ["en","es"] gives "ES". With ["en","fr"] and preselected "fr",
	 * "fr" is returned as given, not uppercased. With ["en","fr"] and no match, "EN". A null or
	 * empty list gives the default.
	 */
	private String selectLanguage(List<String> locales, String preselected)
	{
		if ( (locales == null) || (locales.size() <= 0) ) return defaultLanguage; // use the defaultLanguage

		boolean fallback = false;

		for( String locale: locales )
		{
			if ( locale.equalsIgnoreCase(defaultLanguage) )
			{
				return locale.toUpperCase();
			}
			// equalsIgnoreCase with a null preselected is false, so selectSuffix never takes the
			// fallback branch.
			fallback = fallback || locale.equalsIgnoreCase(preselected);
		}

		return fallback ? preselected : locales.get(0).toUpperCase();
	}

	public String appendTarget(String text)
	{
		return text + targetLanguage;
	}

	public String appendTargetRes(String text)
	{
		return text + targetLanguage + "_res";
	}

	public String getSourceLanguage()
	{
		return sourceLanguage;
	}

	public String getTargetLanguage()
	{
		return targetLanguage;
	}

	/**
	 * Distances up to 0.001 count as absent; with no time and no distance there is no label and
	 * null is returned.
	 */
	public String formatTrackInfo(float distance, int time)
	{
		int format;

		if ( time > 0 )
		{
			if ( distance > 0.001f ) format = 0;
			else                     format = 2;
		}
		else
		{
			if ( distance > 0.001f ) format = 1;
			else                     return null;
		}

		// trackInfoUnits is one shared array on the instance, so filling it and replacing tokens
		// must not interleave between threads.
		synchronized (this)
		{
			switch (format)
			{
			case 0:
				trackInfoUnits[1] = formatDistanceInstance(distance);
				trackInfoUnits[3] = formatTime(time);
				break;

			case 1:
				trackInfoUnits[1] = formatDistanceInstance(distance);
				break;

			case 2:
				trackInfoUnits[3] = formatTime(time);
				break;

			default:
				return null;
			}
			// Only the entries set for this format are refreshed; the other slot keeps whatever a
			// previous call left in it.
			return replaceTokensArray(trackInfoLabels[format], trackInfoUnits);
		}
	}

    public String getStringById(int id)
    {
        // Resolving through the id's name lets pushed translations override the resource value; an
        // id that is not a known int field gives a null name and so null.
        return (id != 0) ? getString(idNames.get(id)) : null;
    }

	public String getStringByIdOr(int id, String defaultValue)
	{
		// An id of 0 gives null, not defaultValue; only an unknown name falls back to the default.
		return (id != 0) ? getStringOr(idNames.get(id), defaultValue) : null;
	}

	public String getString(String id)
    {
        return getStringOr(id, null);
    }

	public String getStringOr(String id, String defaultValue)
    {
        if ( id == null ) return defaultValue;

        // Translation maps must use lowercase keys, since the id is lowercased before both the map
        // lookup and the resource lookup.
        id = id.toLowerCase();

        if ( currentTranslations != null )
        {
            String result =  currentTranslations.get(id);

            if ( result != null ) return result;
        }

        return getStringOrDefault(id, defaultValue);
    }

    public boolean isSupportedLanguage(String language)
    {
        // Only the base code is compared, so "es-MX" counts as supported when the list contained
        // "es" or "es-ES".
        return supportedLanguages.contains(languageCodeOf(language));
    }

    /**
     * currentTranslations becomes the entry left on top of the stack, or null once it is empty.
     */
    public void popTranslations()
    {
        if ( languageStack.size() > 0 )
        {
	        languageStack.remove(languageStack.size()-1);
            if ( languageStack.size() > 0 )
	            currentTranslations = languageStack.get( languageStack.size() - 1 );
            else currentTranslations = null;
        }
        else
        {
            // Popping an empty stack only logs, leaving currentTranslations as it was.
            Log.e("JGTextManager", "Try to pop loadedCodes on an empty loadedTranslationsCodes");
        }
    }

	public void pushTranslations(HashMap<String, String> translations)
	{
		// The new map becomes the only override source until it is popped; maps below it are not
		// consulted.
		languageStack.add(translations);
		currentTranslations = translations;
	}

	/**
	 * Resets the language fields and empties the translation stack, whose overrides no longer
	 * apply to the texts read here. "es" is used when no "language" string exists.
	 */
	public void reloadLanguage()
	{
		currentTranslations = null;
		// Ids are reloaded before loadUnits because each unit lookup goes through resourceIds.
		loadResourceIds(resourceClass);
		loadUnits();

        defaultLanguage =  getStringOr("language", "es").toUpperCase();
        sourceLanguage = defaultLanguage;
        targetLanguage = defaultLanguage;
        languageSuffix = defaultLanguage;
		baseLanguage = defaultLanguage;

        languageStack = new ArrayList<>();
    }

	public String selectSuffix(List<String> supportedLanguages)
	{
		// Stores and returns the choice; it keeps no preselected value, so it is the default
		// language, else the first entry uppercased.
		return languageSuffix = selectLanguage(supportedLanguages, null);
	}

	public void setSourceLanguage(List<String> supportedLanguages, String preserveIfExists)
	{
		sourceLanguage = selectLanguage(supportedLanguages, preserveIfExists);
	}

	public void setTargetLanguage(List<String> supportedLanguages, String preserveIfExists)
	{
		targetLanguage = selectLanguage(supportedLanguages, preserveIfExists);
	}

    public void showAlert(String id, DialogInterface.OnClickListener action, Context context)
    {
        if (context != null)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);
            // A missing message shows as empty text, while missing title and button texts are
            // passed as null.
            dialog.setMessage(getStringOr(id + "_message", ""));
            dialog.setTitle(getString(id + "_title"));
            dialog.setPositiveButton(getString(id + "_ok"), action);
            dialog.setCancelable(false);
            dialog.create().show();
        }
    }

	public void showAlertWithArgs(String id, DialogInterface.OnClickListener action, Context context, String... args)
	{
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		// args are flat key/value pairs for replaceTokensArray, used for the title as well as the
		// message.
		dialog.setMessage(replaceTokensArray(getStringOr(id + "_message", ""), args));
		dialog.setTitle(replaceTokensArray(getStringOr(id + "_title", ""), args));
		dialog.setPositiveButton(getString(id + "_ok"), action);
		dialog.setCancelable(false);
		dialog.create().show();
	}

    public void setLanguage(String code)
    {
        // Compared ignoring case with the stored lowercase code; an unchanged language does
        // nothing, and a null code throws.
        if ( !languageCode.equalsIgnoreCase(code) )
        {
            languageCode = code.toLowerCase();
            locale = new Locale(languageCode);

            // Order matters: the configuration is switched first so reloadLanguage reads templates
            // and the "language" string from the new locale.
            updateLocale();
            reloadLanguage();
        }
    }

    public void showYesNo(String id, DialogInterface.OnClickListener actionYes, DialogInterface.OnClickListener actionNo, Context context)
    {
        if (context != null)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            dialog.setMessage(getString(id + "_message"));
            dialog.setTitle(getStringOr(id + "_title", ""));
            dialog.setPositiveButton(getString(id + "_yes"), actionYes);
            dialog.setNegativeButton(getString(id + "_no"), actionNo);
            dialog.setCancelable(false);
            dialog.create().show();
        }
    }

    public void showYesNoFormatted(String id, DialogInterface.OnClickListener actionYes, DialogInterface.OnClickListener actionNo, Context context, Object... args)
    {
        if (context != null)
        {
            AlertDialog.Builder dialog = new AlertDialog.Builder(context);

            // args fill String.format placeholders, unlike the WithArgs variants, which replace
            // "$[key]" tokens.
            dialog.setMessage(String.format(getStringOr(id + "_message", ""), args));
            dialog.setTitle(getString(id + "_title"));
            dialog.setPositiveButton(getString(id + "_yes"), actionYes);
            dialog.setNegativeButton(getString(id + "_no"), actionNo);
            dialog.setCancelable(false);
            dialog.create().show();
        }
    }

	String formatNumber(float value)
	{
		return oneDecimalFormat.format(value);
	}

	public void showYesNoWithArgs(String id, DialogInterface.OnClickListener actionYes, DialogInterface.OnClickListener actionNo, Context context, String... args)
	{
		if (context != null)
		{
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);

			dialog.setMessage(replaceTokensArray(getStringOr(id + "_message", ""), args));
			dialog.setTitle(replaceTokensArray(getStringOr(id + "_title", ""), args));
			dialog.setPositiveButton(getString(id + "_yes"), actionYes);
			dialog.setNegativeButton(getString(id + "_no"), actionNo);
			dialog.setCancelable(false);
			dialog.create().show();
		}
	}

	public String getBaseLanguage()
    {
        return baseLanguage;
    }

    public void showToast(String id, Context context, int toastLength)
    {
        if (context != null)
        {
            Toast.makeText(context, getStringOr(id + "_message", ""), toastLength).show();
        }
    }

    /**
     * Same thresholds as formatDistance but with localized templates: meters below 1000, whole km
     * above 50000, one decimal above 10000, two decimals otherwise.
     */
    public String formatDistanceUnit(float distance)
    {
        if ( distance < 1000.0f )
        {
            return String.format(distanceUnitM, Math.round(distance));
        }

        if ( distance > 50000.0f )
        {
            return String.format(distanceUnitKm, Math.round(distance*0.001f));
        }

        if ( distance > 10000.0f )
        {
            return String.format(distanceUnitNumberKm, oneDecimalFormat.format(distance*0.001f));
        }

        return String.format(distanceUnitNumberKm, twoDecimalFormat.format(distance*0.001f));
    }

    public void showToastFormatted(String id, Context context, int toastLength, Object... args)
    {
        if (context != null)
        {
            Toast.makeText(context, String.format(getStringOr(id + "_message", ""), args), toastLength).show();
        }
    }

	public void showToastWithArgs(String id, Context context, int toastLength, String... args)
	{
		if (context != null)
		{
			Toast.makeText(context, replaceTokensArray(getStringOr(id + "_message", ""), args), toastLength).show();
		}
	}

	String formatMeters(float distance)
	{
		// Inputs below -9990 yield an empty string instead of a formatted value.
		if ( distance < -9990.0f )  return "";

		return String.format(distanceUnitM, Math.round(distance));
	}

	public Typeface getFont(String name)
	{
		if ( name == null ) return null;

		return fonts != null ? fonts.get(name) : null;
	}

	public int getFontSize(String id, int defaultValue)
	{
		// Resource values only, so a translation with the same key does not change the size; a
		// value that fails to parse logs and returns defaultValue.
		String content = getStringOrNull(id);

		if ( content != null )
		{
			try
			{
				return Integer.parseInt(content);
			}
			catch(Exception e)
			{
				Log.e("JGTextManager", "font size in strings "+id+" doesn't exists");
			}
		}
		return defaultValue;
	}

	public String formatCoordinates(double longitude, double latitude)
    {
		// The template gets latitude first, then longitude, even though the parameters are in the
		// opposite order.
		return String.format(gpsUnit, formatLatitude(latitude), formatLongitude(longitude) );
    }

	public List<String> toLowerList(List<String> values)
	{
		if ( values == null ) return null;

		ArrayList<String> result = new ArrayList<String>(values.size());
		int pos;

		for( String value: values )
		{
			// Keeps the part after the first hyphen, so "es-MX" becomes "mx"; this differs from
			// languageCodeOf, which keeps the part before it.
			pos =  value.indexOf("-");
			if ( pos != -1 ) value = value.substring(pos + 1);

			result.add(value.toLowerCase());
		}
		return result;
	}

	public String formatLatitude(double value)
	{
		String unit;

		if ( value < 0.0)
		{
			value = -value;
			unit = latitudeUnitS;
		}
		else unit = latitudeUnitN;

		// Example: 40.5125 gives 40 degrees, 30.75 minutes, so 30 minutes and round(0.75 × 60) =
		// 45 seconds; negative values are made positive and take the south unit.
		int deg = (int) value;
		double minutes = (value - deg) * 60.0;
		int min = (int) minutes;
		long sec = Math.round( (minutes - min) * 60.0);

		return String.format(latLonUnit, deg, min, sec, unit);
	}

	public String formatLongitude(double value)
	{
		String unit;

		if ( value < 0.0)
		{
			value = -value;
			unit = longitudeUnitW;
		}
		else unit = longitudeUnitE;

		// Same degree, minute and second split as formatLatitude, with west for negative values
		// and east otherwise.
		int deg = (int) value;
		double minutes = (value - deg) * 60.0;
		int min = (int) minutes;
		long sec = Math.round( (minutes - min) * 60.0);

		return String.format(latLonUnit, deg, min, sec, unit);
	}

	public String appendSuffix(String text)
	{
		return text + languageSuffix;
	}

	public String appendSuffixRes(String text)
	{
		return text + languageSuffix + "_res";
	}

	/**
	 * Inner class so the constructor can read the manager's fonts map; the typeface is null when
	 * no asset font has the family name.
	 */
	@SuppressLint("ParcelCreator")
	private class FontSpan extends TypefaceSpan
    {
		private Typeface typeface;

		FontSpan(String family)
		{
			super(family);
			typeface = fonts != null ? fonts.get(family) : null;
		}

		private boolean hasTypeface()
		{
			return typeface != null;
		}

		private void applyStyle(Paint paint)
		{
			int oldStyle = typeface.getStyle();

			// The bits are read from the asset typeface and reproduced on the paint, with a -0.25
			// skew for italic.
			boolean fakeBold  = (oldStyle & Typeface.BOLD) != 0;
			boolean fakeItalic   = (oldStyle & Typeface.ITALIC) != 0;

			paint.setFakeBoldText(fakeBold);
			if ( fakeItalic ) paint.setTextSkewX(-0.25f);
			paint.setSubpixelText(true);

			paint.setTypeface(typeface);
		}

		/*
		 * Format for screen
		 */
		@Override
		public void updateDrawState(TextPaint drawState)
		{
			// Without an asset font the span behaves like a plain TypefaceSpan with the same
			// family.
			if ( typeface != null ) applyStyle(drawState);
			else super.updateDrawState(drawState);
		}

		/*
		 * Measure for view layuts
		 */
		@Override
		public void updateMeasureState(TextPaint paint)
		{
			if ( typeface != null ) applyStyle(paint);
			else super.updateMeasureState(paint);
		}
	}
}
