/*
 * Help screen for this app, with HelpActivity behaviour kept unchanged.
 */
package com.meldetec.rutando.tierraDinosaurios;

import app.base.HelpActivity;

public class SKHelpActivity extends HelpActivity {
}
