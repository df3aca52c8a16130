-- Content server stand-in data: guide 1, a map guide with POIs and cards. Served as the guide
-- file the app installs as .guide/<downloadId>.db; its map is map_1.sql.

CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params (key, value) VALUES ('idGuia', '1');
INSERT INTO params (key, value) VALUES ('dataVersion', '2');
INSERT INTO params (key, value) VALUES ('timestamp', '1767225600');
INSERT INTO params (key, value) VALUES ('map', '1');
INSERT INTO params (key, value) VALUES ('defaultCard', '');
INSERT INTO params (key, value) VALUES ('zMin', '0');
INSERT INTO params (key, value) VALUES ('zMax', '2');
INSERT INTO params (key, value) VALUES ('zOrig', '1');
INSERT INTO params (key, value) VALUES ('xOrig', '256');
INSERT INTO params (key, value) VALUES ('yOrig', '256');
INSERT INTO params (key, value) VALUES ('tipo', '0');
INSERT INTO params (key, value) VALUES ('area', '<xml><area x="0" y="0" w="512" h="512"/></xml>');
INSERT INTO params (key, value) VALUES ('perfil', '0');
INSERT INTO params (key, value) VALUES ('showPerfil', '1');

-- Cards: name is the key the app opens a card by, tipo its layout type; categoria, lugar (place text),
-- lat/lon (the place, WGS84; NULL = none), audio (the sound as a blob) and pano (1 = it opens as a panorama
-- too) are what the card screen shows (cards.CardInfo).
CREATE TABLE fichas (id_ficha INTEGER PRIMARY KEY, name TEXT UNIQUE, tipo INTEGER, titulo TEXT, descrip TEXT,
    html TEXT, icono TEXT, x REAL, y REAL, categoria TEXT, lugar TEXT, lat REAL, lon REAL, audio BLOB, pano INTEGER DEFAULT 0);
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono, x, y)
    VALUES (1, 'huella_1', 0, 'Huella de terópodo', 'Tres dedos marcados en la roca', '<p>Huella de 30 cm.</p>', 'ico_huella', 120, 200);
UPDATE fichas SET categoria = 'Icnitas', lugar = 'Barranco de las huellas', lat = 42.1123, lon = -2.4581 WHERE id_ficha = 1;
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono, x, y)
    VALUES (2, 'mirador', 0, 'Mirador del barranco', 'Vista del yacimiento', '<p>Desde aquí se ve el rastro.</p>', 'ico_mirador', 300, 140);
-- cards of layout types 2 (the detail card screen) and 3 (the horizontal card screen)
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono)
    VALUES (4, 'garra', 2, 'La garra', 'Una uña de 20 cm', '<p>Encontrada en 1998.</p>', 'ico_huella');
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono)
    VALUES (3, 'rastro', 3, 'El rastro', 'Las huellas en fila', '<p>Doce pasos seguidos.</p>', 'ico_huella');

-- Points of interest on the map, each opening a card; zoom is the map zoom a POI is shown at.
CREATE TABLE pois (id_poi INTEGER PRIMARY KEY, id_ficha INTEGER, name TEXT, tipo INTEGER, x REAL, y REAL, icono TEXT, zoom REAL);
INSERT INTO pois (id_poi, id_ficha, name, tipo, x, y, icono, zoom) VALUES (1, 1, 'Huella de terópodo', 1, 120, 200, 'ico_huella', 2);
INSERT INTO pois (id_poi, id_ficha, name, tipo, x, y, icono, zoom) VALUES (2, 2, 'Mirador del barranco', 2, 300, 140, 'ico_mirador', 2);
-- a POI of the layout-2 card, which has a sound (a few placeholder bytes); flagged vive below
INSERT INTO pois (id_poi, id_ficha, name, tipo, x, y, icono, zoom) VALUES (3, 4, 'Uña de dinosaurio', 1, 200, 330, 'ico_huella', 2);
UPDATE fichas SET audio = X'4944330300000000' WHERE id_ficha = 4;

-- Icons and card pictures as images made by the stand-in (image_png(width, height, colour)); the app reads
-- a picture by id (gallery, icons) or by name (card icons).
CREATE TABLE iconos (id INTEGER PRIMARY KEY, name TEXT UNIQUE, image BLOB);
INSERT INTO iconos (id, name, image) VALUES (1, 'ico_huella', image_png(48, 48, 'c0392b'));
INSERT INTO iconos (id, name, image) VALUES (2, 'ico_mirador', image_png(48, 48, '2471a3'));
INSERT INTO iconos (id, name, image) VALUES (10, 'img_huella_1', image_png(320, 240, 'b9770e'));
INSERT INTO iconos (id, name, image) VALUES (11, 'img_huella_2', image_png(320, 240, '1e8449'));

-- Card images: name is how links show them (showimage://name), id_icono their picture in iconos.
CREATE TABLE imagenes (id_imagen INTEGER PRIMARY KEY, id_ficha INTEGER, name TEXT, titulo TEXT, id_icono INTEGER, orden INTEGER);
INSERT INTO imagenes (id_imagen, id_ficha, name, titulo, id_icono, orden) VALUES (1, 1, 'huella_1a', 'La huella', 10, 1);
INSERT INTO imagenes (id_imagen, id_ficha, name, titulo, id_icono, orden) VALUES (2, 1, 'huella_1b', 'El rastro', 11, 2);

-- Card videos, opened as links.
CREATE TABLE videos (id_ficha INTEGER, url TEXT, orden INTEGER);

-- Filter combos of the POI lists: the params combo_list (and combo_vive_list, combo_filtered_list) name them,
-- comma separated; a combo's options, 0 = all; an option's filter value is the combo's prefix + the option id.
INSERT INTO params (key, value) VALUES ('combo_list', 'tipos');
CREATE TABLE combos (id TEXT PRIMARY KEY, prefix TEXT);
INSERT INTO combos (id, prefix) VALUES ('tipos', 'tipo_');
CREATE TABLE combo_options (id_combo TEXT, id_option INTEGER, label TEXT, orden INTEGER);
INSERT INTO combo_options (id_combo, id_option, label, orden) VALUES ('tipos', 0, 'Todos', 1);
INSERT INTO combo_options (id_combo, id_option, label, orden) VALUES ('tipos', 1, 'Huellas', 2);
INSERT INTO combo_options (id_combo, id_option, label, orden) VALUES ('tipos', 2, 'Miradores', 3);

-- The filter values each POI carries: combo values (prefix + option id) and the list flags pano, custom,
-- mapRef and vive.
CREATE TABLE poi_filters (id_poi INTEGER, value TEXT);
INSERT INTO poi_filters (id_poi, value) VALUES (1, 'tipo_1');
INSERT INTO poi_filters (id_poi, value) VALUES (2, 'tipo_2');
INSERT INTO poi_filters (id_poi, value) VALUES (3, 'tipo_1');
INSERT INTO poi_filters (id_poi, value) VALUES (3, 'vive');

-- The guide's links: cards offered from the map's links list, in order.
CREATE TABLE links (titulo TEXT, name TEXT, orden INTEGER);
INSERT INTO links (titulo, name, orden) VALUES ('Ver el mirador', 'mirador', 1);

-- A card with a place, a panorama and a video, so its screen shows the 360°, video and route buttons together.
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono, lat, lon, pano)
    VALUES (5, 'yacimiento', 0, 'El yacimiento', 'Huellas, panorama y vídeo', '<p>Visita del yacimiento.</p>', 'ico_mirador', 42.1130, -2.4570, 1);
INSERT INTO videos (id_ficha, url, orden) VALUES (5, 'https://example.org/yacimiento.mp4', 1);
