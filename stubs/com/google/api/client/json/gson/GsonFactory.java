// Stand-in for the Google API client's GsonFactory (stubs/): the stand-in Drive parses no JSON.
package com.google.api.client.json.gson;

/**
 * Empty here; the real class creates JSON parsers.
 */
public class GsonFactory {
}
