/*
 * Wraps one ApplicationResources bundle, chosen from an explicit locale or from the request's
 * locale. Message placeholders are filled with MessageFormat.
 */
package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

public class SDResourceBundle {

    private final ResourceBundle bundle;

    public SDResourceBundle(Locale locale) {
        bundle = ResourcesUtil.getInstance().getResourceBundle(locale);
    }

    public SDResourceBundle(HttpServletRequest request) {
        this(request.getLocale());
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The text of the key with its placeholders filled in order. */
    public String getString(String key, String[] values) {
        // For example, a text "Hello {0}" with ["Ann"] gives "Hello Ann". A missing key throws
        // MissingResourceException.
        return MessageFormat.format(bundle.getString(key), (Object[]) values);
    }
}
