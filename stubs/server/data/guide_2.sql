-- Content server stand-in data: guide 2, a card guide without a map (map -1), opened on its
-- default card, with a panorama. Its package 'museo' must be bought (see catalog.sql paquetes).

CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params (key, value) VALUES ('idGuia', '2');
INSERT INTO params (key, value) VALUES ('dataVersion', '1');
INSERT INTO params (key, value) VALUES ('timestamp', '1767225600');
INSERT INTO params (key, value) VALUES ('map', '-1');
INSERT INTO params (key, value) VALUES ('defaultCard', 'sala_1');
INSERT INTO params (key, value) VALUES ('cardType', '0');
INSERT INTO params (key, value) VALUES ('tipo', '1');
INSERT INTO params (key, value) VALUES ('perfil', '0');
INSERT INTO params (key, value) VALUES ('showPerfil', '0');

CREATE TABLE fichas (id_ficha INTEGER PRIMARY KEY, name TEXT UNIQUE, tipo INTEGER, titulo TEXT, descrip TEXT,
    html TEXT, icono TEXT, x REAL, y REAL, audio BLOB);
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono)
    VALUES (1, 'sala_1', 0, 'Sala de los saurópodos', 'Esqueleto a tamaño real', '<p>Veinte metros de largo.</p>', 'ico_sala');
INSERT INTO fichas (id_ficha, name, tipo, titulo, descrip, html, icono)
    VALUES (2, 'panorama_sala', 1, 'Panorama de la sala', 'Vista de 360 grados', '<p>Gire el móvil.</p>', 'ico_sala');

CREATE TABLE pois (id_poi INTEGER PRIMARY KEY, id_ficha INTEGER, name TEXT, tipo INTEGER, x REAL, y REAL, icono TEXT, zoom REAL);
-- the point the panorama shows (a panorama shows every POI of its guide)
INSERT INTO pois (id_poi, id_ficha, name, tipo, x, y, icono, zoom) VALUES (1, 1, 'Esqueleto de saurópodo', 1, 10, 10, 'ico_sala', 2);

CREATE TABLE iconos (name TEXT PRIMARY KEY, image BLOB);
INSERT INTO iconos (name, image) VALUES ('ico_sala', image_png(48, 48, '7d3c98'));

-- The guide's panorama, which its panorama card ('panorama_sala') shows: an equirectangular image
-- made by the stand-in.
CREATE TABLE panoramas (id_pano INTEGER PRIMARY KEY, heading REAL, image BLOB);
INSERT INTO panoramas (id_pano, heading, image) VALUES (1, 0, image_png(1024, 512, 'd4ac0d'));
