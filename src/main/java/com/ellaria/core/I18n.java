/*
 * Wraps a libGDX I18NBundle for string lookup. Subclasses declare fields marked @I18nKey whose
 * values are bundle keys. checkIntegrity reads each marked field found by
 * ClassReflection.getFields on the instance and looks up its value, collecting every key the
 * bundle lacks. In debug builds the constructor runs this check and throws if any key is missing.
 */
package com.ellaria.core;

import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.I18NBundle;
import com.badlogic.gdx.utils.reflect.ClassReflection;
import com.badlogic.gdx.utils.reflect.Field;
import com.badlogic.gdx.utils.reflect.ReflectionException;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.MissingResourceException;

/**
 * I18n location. Allows integrity checking of keys in a bundle at runtime.
 */
public abstract class I18n {
    /**
     * Runtime retention lets reflection see the marker, and it may be placed only on fields.
     */
    @Target(ElementType.FIELD)
    @Retention(RetentionPolicy.RUNTIME)
    public @interface I18nKey {}

    /**
     * Returns null rather than an empty array when every key resolves. The list is created only
     * when the first missing key is found.
     */
    public static Array<String> checkIntegrity(I18n i18n) {
        Array<String> missingKeys = null;
        Field[] fields = ClassReflection.getFields(i18n.getClass());
        for (Field field : fields) {
            if (field.isAnnotationPresent(I18nKey.class)) {
                try {
                    // The field's value is converted with toString() and looked up. The bundle
                    // throws MissingResourceException for an unknown key, and that exception's key
                    // is recorded.
                    i18n.get(field.get(i18n).toString());
                } catch (MissingResourceException e) {
                    if (missingKeys == null) missingKeys = new Array<String>(1);
                    missingKeys.add(e.getKey());
                } catch (ReflectionException e) {
                    // A field that cannot be read through reflection stops the check with an
                    // unchecked exception.
                    throw new GdxRuntimeException("failed to check integrity", e);
                }
            }
        }
        return missingKeys;
    }

    private I18NBundle bundle;

    public I18n(I18NBundle bundle) {
        this.bundle = bundle;

        // The check runs only when AppConstants.DEBUG is true; release builds skip the reflection.
        if (AppConstants.DEBUG) {
            Array<String> missingKeys = checkIntegrity(this);
            if (missingKeys != null) {
                // Builds a list such as ["a", "b"] from the missing keys for the exception
                // message.
                String keys = "[\"" + missingKeys.first() + "\"";
                for (int i = 1; i < missingKeys.size; i++) {
                    keys += ", \"" + missingKeys.get(i) + "\"";
                }
                keys += "]";
                throw new GdxRuntimeException("Missing I18n keys: " + keys);
            }
        }
    }

    public String format(String key, Object... args) {
        // Arguments are formatted by the bundle's own formatter for its locale.
        return bundle.format(key, args);
    }

    public String get(String key) {
        return bundle.get(key);
    }

    public I18NBundle getBundle() {
        return bundle;
    }

    public void setBundle(I18NBundle bundle) {
        // The new bundle is not checked for missing keys.
        this.bundle = bundle;
    }
}
