/*
 * Language selection screen for this app, using LanguageSelectActivity as it is.
 */
package com.meldetec.rutando.tierraDinosaurios;

import app.base.LanguageSelectActivity;

public class SKSelectLanguageActivity extends LanguageSelectActivity {
}
