/*
 * Core localized strings loaded from the i18n/core bundle; the annotated constants are keys passed
 * to AppCore.i18nf and i18ng, with Menu titling the overflow menu.
 */
package com.ellaria.core;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.I18NBundle;

public class CoreI18n extends I18n
{
    public CoreI18n(final I18NBundle bundle)
    {
        super(bundle);
    }

    public CoreI18n()
    {
        this(I18NBundle.createBundle(Gdx.files.internal("i18n/core")));
    }

    @I18nKey
    public static final String OK = "OK";
    @I18nKey
    public static final String Cancel = "Cancel";
    @I18nKey
    public static final String BUY = "BUY";
    @I18nKey
    public static final String Menu = "Menu";
}
