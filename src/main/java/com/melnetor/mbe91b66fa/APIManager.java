/*
 * Fetches one API call by appending its name to the configured base URL, reads the whole body as
 * UTF-8 text and parses it as a JSON object, giving null on any failure.
 */
package com.melnetor.mbe91b66fa;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fetches answers from the station's API. Called from background threads.
 */
public class APIManager {

    /**
     * GET of the API base URL from the settings followed by the call's name
     *
     * @param call  Name of the API call, such as "NowPlaying" or "History"
     *
     * @return      The parsed answer, or null when the server can't be reached or answers no JSON
     */
    public static JSONObject getDataFromServer(String call) {
        try (InputStream input = new URL(ConfigSingleton.getInstance().getApiUrl() + call).openStream()) {
            // The \\A delimiter matches only at the start of input, so next() yields the whole
            // body as one token; an empty body becomes "", which JSONObject rejects, so the result
            // is null.
            Scanner scanner = new Scanner(input, "UTF-8").useDelimiter("\\A");
            return new JSONObject(scanner.hasNext() ? scanner.next() : "");
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
