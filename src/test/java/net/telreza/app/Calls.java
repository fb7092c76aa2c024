/*
 * Builds the JSON strings the tests pass to the page's "request" call: a login, a keyed POST with
 * raw JSON data, and a GET with only a route. Arguments are spliced in unescaped, so they must
 * contain no quotes.
 */
package net.telreza.app;

import net.telreza.stubs.Page;

import org.json.JSONObject;

/** The page's calls that the tests share. */
final class Calls {
    /**
     * A 32-character lowercase hex value, used where a route or file name needs an id of that
     * form.
     */
    static final String HEX = "0123456789abcdef0123456789abcdef";

    static JSONObject login(Page page, String account) throws Exception {
        return page.call("request", "{\"route\":\"login\",\"method\":\"POST\",\"data\":{\"username\":\"" + account + "\",\"password\":\"telreza\"}}");
    }

    static JSONObject post(Page page, String route, String key, String data) throws Exception {
        return page.call("request", "{\"route\":\"" + route + "\",\"method\":\"POST\",\"key\":\"" + key + "\",\"data\":" + data + "}");
    }

    static JSONObject get(Page page, String route) throws Exception {
        return page.call("request", "{\"route\":\"" + route + "\"}");
    }
}
