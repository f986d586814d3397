/*
 * Turns a device position into forecast image addresses using the yr.no location search service.
 * Both entry points build the same search query from latitude and longitude, fetch it as text
 * through getUrl, and read the _embedded.location array of the JSON reply. dumpLocation collects
 * every match into caller-owned lists, while getUrlForLocation keeps only the first. Failures come
 * back as null or false rather than as exceptions.
 */
package se.vallara.WeatherWidget;

import android.location.Location;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WidgetLocation {
    private static final String LOG_TAG = "YR Widget";
    private static final String OLD_TAG = " !";
    private static boolean debug = false;

    /**
     * Logs the callers of the method that called this one. Frame 0 is this method itself, so a
     * depth of 4 logs frames 1 to 3.
     */
    private static void stackTrace(int depth) {
        Throwable th = new Throwable();
        for (int i = 1; i < depth; i++) {
            Log.d(LOG_TAG, "WidgetLocation:" + th.getStackTrace()[i].toString());
        }
    }

    // Returns the response body, or null if the request fails
    private static String getUrl(String address) throws MalformedURLException, IOException {
        String charset = StandardCharsets.UTF_8.name();
        if (debug) {
            Log.d(LOG_TAG, "WidgetLocation: Url=" + address);
        }
        if (debug) {
            stackTrace(4);
        }
        try {
            URLConnection connection = new URL(address).openConnection();
            connection.setRequestProperty("Accept-Charset", charset);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + charset);
            // Only the read is limited, to 15 seconds. A timeout there surfaces as an IOException
            // and so as null.
            connection.setReadTimeout(15000);
            connection.getInputStream();
            BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            StringBuilder sb = new StringBuilder();
            while (true) {
                String line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                // Lines are appended without separators, so a multi-line body arrives as one
                // string with its line breaks removed.
                sb.append(line);
            }
            bufferedReader.close();
            return sb.toString();
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Parses a string into a DOM document, returning null on malformed input, read failure or
     * parser setup failure instead of throwing.
     */
    private static Document XMLfromString(String xml) {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder documentBuilder = factory.newDocumentBuilder();
            InputSource inputSource = new InputSource();
            inputSource.setCharacterStream(new StringReader(xml));
            try {
                return documentBuilder.parse(inputSource);
            } catch (SAXException e) {
                if (debug) {
                    Log.e(LOG_TAG, "XML: Wrong file structure: " + e.getMessage());
                }
                return null;
            } catch (IOException e) {
                if (debug) {
                    Log.e(LOG_TAG, "I/O exception: " + e.getMessage());
                }
                return null;
            }
        } catch (ParserConfigurationException e) {
            return null;
        }
    }

    /**
     * Appends each found place to names and its image address to urls at the same index, and
     * records a failure text in error. A null location is accepted silently only when setFirst is
     * true.
     */
    static boolean dumpLocation(Location location, boolean setFirst, List<String> names, List<String> urls, List<String> error, String language, Boolean newLook) throws IOException, JSONException {
        if (location == null) {
            if (!setFirst) {
                error.add("No Location");
                return false;
            }
            return true;
        }
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        // Coordinates are rounded to two decimals with a US locale so the separator is always a
        // dot. For example, 59.3293 becomes 59.33 even on a device set to a comma locale.
        String searchUrl = "https://www.yr.no/api/v0/locations/search?language=" + language + "&lat=" + String.format(Locale.US, "%.2f", latitude) + "&lon=" + String.format(Locale.US, "%.2f", longitude);
        Log.d(LOG_TAG, "WidgetLocation: dumpLocation() url=" + searchUrl);
        String response = getUrl(searchUrl);
        if (response == null) {
            error.add("No Connection");
            return false;
        }
        try {
            JSONArray locations = new JSONObject(response).getJSONObject("_embedded").getJSONArray("location");
            for (int i = 0; i < locations.length(); i++) {
                JSONObject item = new JSONObject(locations.getString(i));
                // The parsed category and country are discarded. These lines only make the call
                // fail with a JSONException when either field is missing or not an object.
                new JSONObject(item.getString("category"));
                new JSONObject(item.getString("country"));
                String name = item.getString("name");
                if (language.contains("nob")) {
                    name = name + " (No)";
                }
                // A name is skipped if it, or the same name with " *" appended, is already listed,
                // so names and urls gain entries together and stay aligned.
                if (!names.contains(name + " *") && !names.contains(name)) {
                    names.add(name);
                    String path = "/en/content/";
                    if (language.contains("nob")) {
                        path = "/nb/innhold/";
                    }
                    urls.add("https://www.yr.no" + path + item.getString("id") + "/meteogram.svg");
                }
            }
            return true;
        } catch (JSONException e) {
            error.add("Error JSONException");
            return false;
        }
    }

    /**
     * The location must not be null. Returns null when the request fails, the reply is malformed
     * or the match list is empty, since reading index 0 of an empty array throws a JSONException.
     */
    public static String getUrlForLocation(Location location, String language, Boolean newLook) throws IOException {
        double latitude = location.getLatitude();
        double longitude = location.getLongitude();
        String searchUrl = "https://www.yr.no/api/v0/locations/search?language=" + language + "&lat=" + String.format(Locale.US, "%.2f", latitude) + "&lon=" + String.format(Locale.US, "%.2f", longitude);
        String response = getUrl(searchUrl);
        if (response == null) {
            return null;
        }
        try {
            JSONArray locations = new JSONObject(response).getJSONObject("_embedded").getJSONArray("location");
            JSONObject item = new JSONObject(locations.getString(0));
            new JSONObject(item.getString("category"));
            new JSONObject(item.getString("country"));
            String path = "/en/content/";
            if (language.contains("nob")) {
                path = "/nb/innhold/";
            }
            return "https://www.yr.no" + path + item.getString("id") + "/meteogram.svg";
        } catch (JSONException e) {
            if (debug) {
                Log.e(LOG_TAG, "Error JSONException");
            }
            return null;
        }
    }
}
