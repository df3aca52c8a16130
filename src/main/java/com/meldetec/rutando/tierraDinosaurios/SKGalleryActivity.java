/*
 * Gallery screen for this app, with GalleryActivity behaviour kept unchanged.
 */
package com.meldetec.rutando.tierraDinosaurios;

import app.base.GalleryActivity;

public class SKGalleryActivity extends GalleryActivity {
}
