-- Content server stand-in data: the project catalog, served as the project data file that the
-- app stores as data/datosProyectos.db (DatabaseManager slot 1) and loads with its Catalog.
-- The stand-in answers checkServerData with params 'timestamp' as the project data version.
-- Tables and columns are the ones the app's catalog code reads (Catalog, Language, Download,
-- program Poi, PackageValidator, PackageItem, GuideItem).

CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params (key, value) VALUES ('timestamp', '3');

CREATE TABLE Languages_v2 (id_lang TEXT PRIMARY KEY, code TEXT, descrip TEXT, orden INTEGER, onlyUI INTEGER DEFAULT 1,
    offsetGuia INTEGER DEFAULT 0, defaultArea INTEGER DEFAULT 0, defaultProgram INTEGER DEFAULT 0,
    iconOn_res INTEGER DEFAULT 0, iconOff_res INTEGER DEFAULT 0);
INSERT INTO Languages_v2 (id_lang, code, descrip, orden, defaultArea, defaultProgram) VALUES ('es', 'es', 'Español', 1, 1, 1);
INSERT INTO Languages_v2 (id_lang, code, descrip, orden, defaultArea, defaultProgram) VALUES ('en', 'en', 'English', 2, 1, 1);

-- Programs (route programmes) and the areas each one shows.
CREATE TABLE Program (id_program INTEGER PRIMARY KEY, nombre TEXT, orden INTEGER, icon_res INTEGER DEFAULT 0);
INSERT INTO Program (id_program, nombre, orden) VALUES (1, 'Ruta de los dinosaurios', 1);
CREATE TABLE program_area (id_program INTEGER, id_area INTEGER, orden INTEGER, PRIMARY KEY (id_program, id_area));
INSERT INTO program_area (id_program, id_area, orden) VALUES (1, 1, 1);
INSERT INTO program_area (id_program, id_area, orden) VALUES (1, 2, 2);

-- Areas group guides; 'ad-fav' is the favourites area the app fills itself.
CREATE TABLE [Area] (id_area INTEGER PRIMARY KEY, codArea TEXT, nombre TEXT, orden INTEGER);
INSERT INTO [Area] (id_area, codArea, nombre, orden) VALUES (1, 'yacimientos', 'Yacimientos', 1);
INSERT INTO [Area] (id_area, codArea, nombre, orden) VALUES (2, 'ad-fav', 'Favoritos', 2);

CREATE TABLE HeaderSenda (id_header INTEGER PRIMARY KEY, nombre TEXT, orden INTEGER);
INSERT INTO HeaderSenda (id_header, nombre, orden) VALUES (1, 'Rutas', 1);

-- Guides. 'map' is the map archive id (-1: no map), 'dataVersion' the guide version the stand-in
-- serves, 'paqueteId' the package that must be bought first ('' = free), 'openType' 0 map, 1 card
-- ('card', opened with 'tipo' as its layout type).
CREATE TABLE Senda (id_senda INTEGER PRIMARY KEY, id_header INTEGER, id_program INTEGER, nombre TEXT, tipo INTEGER,
    card TEXT DEFAULT '', openType INTEGER DEFAULT 0, defaultAction TEXT DEFAULT '', map INTEGER,
    dataVersion INTEGER, paqueteId TEXT DEFAULT '', hasPreview INTEGER DEFAULT 0, status INTEGER DEFAULT 0,
    badge1 INTEGER DEFAULT 0, badge2 INTEGER DEFAULT 0, badge3 INTEGER DEFAULT 0, icon_res INTEGER DEFAULT 0);
INSERT INTO Senda (id_senda, id_header, id_program, nombre, tipo, card, openType, map, dataVersion, paqueteId, badge1)
    VALUES (1, 1, 1, 'Senda de las huellas', 0, '', 0, 1, 2, '', 2);
INSERT INTO Senda (id_senda, id_header, id_program, nombre, tipo, card, openType, map, dataVersion, paqueteId, badge1)
    VALUES (2, 1, 1, 'Museo del Jurásico', 0, 'sala_1', 1, -1, 1, 'museo', 2);

CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER, PRIMARY KEY (id_area, id_senda));
INSERT INTO Area_Senda (id_area, id_senda, orden) VALUES (1, 1, 1);
INSERT INTO Area_Senda (id_area, id_senda, orden) VALUES (1, 2, 2);

CREATE TABLE Senda_Preview (id_senda INTEGER PRIMARY KEY);
INSERT INTO Senda_Preview (id_senda) VALUES (1);

CREATE TABLE links (id_link INTEGER PRIMARY KEY, groupId TEXT, orden INTEGER, titulo TEXT, link TEXT, icon_res INTEGER DEFAULT 0);
INSERT INTO links (id_link, groupId, orden, titulo, link) VALUES (1, 'info', 1, 'Cómo llegar', 'showguide://?guide=1');

CREATE TABLE paquetes (paqueteId TEXT PRIMARY KEY, nombre TEXT);
INSERT INTO paquetes (paqueteId, nombre) VALUES ('museo', 'Museo del Jurásico');
