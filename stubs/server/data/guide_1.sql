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

-- Cards: name is the key the app opens a card by, tipo its layout type.
CREATE TABLE fichas (id_ficha INTEGER PRIMARY KEY, name TEXT UNIQUE, tipo INTEGER, titulo TEXT, descrip TEXT,
    html TEXT, icono TEXT, x REAL, y REAL);
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono, x, y)
    VALUES (1, 'huella_1', 0, 'Huella de terópodo', 'Tres dedos marcados en la roca', '<p>Huella de 30 cm.</p>', 'ico_huella', 120, 200);
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono, x, y)
    VALUES (2, 'mirador', 0, 'Mirador del barranco', 'Vista del yacimiento', '<p>Desde aquí se ve el rastro.</p>', 'ico_mirador', 300, 140);

-- Points of interest on the map, each opening a card.
CREATE TABLE pois (id_poi INTEGER PRIMARY KEY, id_ficha INTEGER, name TEXT, tipo INTEGER, x REAL, y REAL, icono TEXT);
INSERT INTO pois (id_poi, id_ficha, name, tipo, x, y, icono) VALUES (1, 1, 'Huella de terópodo', 1, 120, 200, 'ico_huella');
INSERT INTO pois (id_poi, id_ficha, name, tipo, x, y, icono) VALUES (2, 2, 'Mirador del barranco', 2, 300, 140, 'ico_mirador');

-- Icons as images made by the stand-in (image_png(width, height, colour)).
CREATE TABLE iconos (name TEXT PRIMARY KEY, image BLOB);
INSERT INTO iconos (name, image) VALUES ('ico_huella', image_png(48, 48, 'c0392b'));
INSERT INTO iconos (name, image) VALUES ('ico_mirador', image_png(48, 48, '2471a3'));
