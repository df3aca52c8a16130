/*
 * Horizontal card screen for this app, using CardActivity as it is.
 */
package com.meldetec.rutando.tierraDinosaurios;

import app.base.CardActivity;

public class SKHorizontalCardActivity extends CardActivity {
}
