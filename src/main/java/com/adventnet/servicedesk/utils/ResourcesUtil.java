/*
 * Singleton holding locale lookup and thin write wrappers. getLocale reads a user's stored
 * language tag, and getResourceBundle loads the ApplicationResources bundle for a locale. The add,
 * update and delete methods forward DataObjects, update queries or criteria straight to
 * DataAccess.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.Locale;
import java.util.ResourceBundle;

public class ResourcesUtil {

    private static final ResourcesUtil INSTANCE = new ResourcesUtil();

    public static ResourcesUtil getInstance() {
        return INSTANCE;
    }

    /** The user's stored language, English when none is stored. */
    public Locale getLocale(Long userId) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("SDUser", "USERID"), userId, QueryConstants.EQUAL);
        String language = (String) DBUtilities.getInstance().getResultObject("SDUser", criteria, "LANGUAGE");
        // Locale.forLanguageTag parses IETF tags such as "fr" or "pt-BR", and a null LANGUAGE
        // value yields English.
        return language == null ? Locale.ENGLISH : Locale.forLanguageTag(language);
    }

    public ResourceBundle getResourceBundle(Locale locale) {
        // ResourceBundle.getBundle throws MissingResourceException when no bundle of that base
        // name can be found.
        return ResourceBundle.getBundle("ApplicationResources", locale);
    }

    public DataObject constructDataObject() {
        return new DataObject();
    }

    public void add(DataObject dataObject) throws Exception {
        DataAccess.add(dataObject);
    }

    public void update(DataObject dataObject) throws Exception {
        DataAccess.update(dataObject);
    }

    public void update(UpdateQueryImpl query) throws Exception {
        DataAccess.update(query);
    }

    public void delete(Criteria criteria) throws Exception {
        DataAccess.delete(criteria);
    }
}
