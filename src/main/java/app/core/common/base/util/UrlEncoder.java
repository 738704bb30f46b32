/*
 * Form-encodes query values as UTF-8, with spaces as '+': "a b&c" gives "a+b%26c".
 */
package app.core.common.base.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UrlEncoder {

    /** Encodes a query value as UTF-8; a missing value becomes empty. */
    public static String encode(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must provide UTF-8, so this only rethrows the checked exception
            // unchecked.
            throw new IllegalStateException(e);
        }
    }
}
