/*
 * Main screen for this app, with MainActivity behaviour kept unchanged.
 */
package com.meldetec.rutando.tierraDinosaurios;

import app.base.MainActivity;

public class SKMainActivity extends MainActivity {
}
