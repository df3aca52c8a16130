-- Content server stand-in data: the project catalog, served as the project data file that the
-- app stores as data/datosProyectos.db (DatabaseManager slot 1) and loads with its Catalog.
-- The stand-in answers checkServerData with params 'timestamp' as the project data version.
-- Tables and columns follow what the app's code reads (Catalog, Language, guide rows).

CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params (key, value) VALUES ('timestamp', '3');

CREATE TABLE Languages_v2 (id_lang TEXT PRIMARY KEY, code TEXT, descrip TEXT, orden INTEGER, onlyUI INTEGER DEFAULT 1,
    offsetGuia INTEGER DEFAULT 0, defaultArea INTEGER DEFAULT 0, defaultProgram INTEGER DEFAULT 0,
    iconOn_res INTEGER DEFAULT 0, iconOff_res INTEGER DEFAULT 0);
INSERT INTO Languages_v2 (id_lang, code, descrip, orden, defaultArea, defaultProgram) VALUES ('es', 'es', 'Español', 1, 1, 1);
INSERT INTO Languages_v2 (id_lang, code, descrip, orden, defaultArea, defaultProgram) VALUES ('en', 'en-gb', 'English', 2, 1, 1);

-- Programs (route programmes): one main program holding both guides.
CREATE TABLE Program (id_program INTEGER PRIMARY KEY, name TEXT, descrip TEXT, orden INTEGER, main INTEGER DEFAULT 0,
    secondary INTEGER DEFAULT 0, areas TEXT);
INSERT INTO Program (id_program, name, descrip, orden, main, areas) VALUES (1, 'Ruta de los dinosaurios', 'Huellas y yacimientos', 1, 1, '1;2');

-- Areas group guides; 'ad-fav' is the favourites area the app fills itself.
CREATE TABLE [Area] (id_area INTEGER PRIMARY KEY, codArea TEXT, name TEXT, orden INTEGER, id_program INTEGER);
INSERT INTO [Area] (id_area, codArea, name, orden, id_program) VALUES (1, 'yacimientos', 'Yacimientos', 1, 1);
INSERT INTO [Area] (id_area, codArea, name, orden, id_program) VALUES (2, 'ad-fav', 'Favoritos', 2, 1);

CREATE TABLE HeaderSenda (id_header INTEGER PRIMARY KEY, name TEXT, orden INTEGER);
INSERT INTO HeaderSenda (id_header, name, orden) VALUES (1, 'Rutas', 1);

-- Guides. 'map' is the map archive id (-1: no map), 'dataVersion' the guide version the stand-in
-- serves, 'paqueteId' the package that must be bought first ('' = free).
CREATE TABLE Senda (id_senda INTEGER PRIMARY KEY, id_header INTEGER, name TEXT, descrip TEXT, map INTEGER,
    dataVersion INTEGER, paqueteId TEXT DEFAULT '', hasPreview INTEGER DEFAULT 0, status INTEGER DEFAULT 0,
    orden INTEGER);
INSERT INTO Senda (id_senda, id_header, name, descrip, map, dataVersion, paqueteId, orden)
    VALUES (1, 1, 'Senda de las huellas', 'Paseo por las icnitas del barranco', 1, 2, '', 1);
INSERT INTO Senda (id_senda, id_header, name, descrip, map, dataVersion, paqueteId, orden)
    VALUES (2, 1, 'Museo del Jurásico', 'Fichas y panorama del museo', -1, 1, 'museo', 2);

CREATE TABLE Area_Senda (id_area INTEGER, id_senda INTEGER, orden INTEGER, PRIMARY KEY (id_area, id_senda));
INSERT INTO Area_Senda (id_area, id_senda, orden) VALUES (1, 1, 1);
INSERT INTO Area_Senda (id_area, id_senda, orden) VALUES (1, 2, 2);

CREATE TABLE Senda_Preview (id_senda INTEGER PRIMARY KEY);
INSERT INTO Senda_Preview (id_senda) VALUES (1);

CREATE TABLE links (id_link INTEGER PRIMARY KEY, groupId TEXT, orden INTEGER, title TEXT, url TEXT);
INSERT INTO links (id_link, groupId, orden, title, url) VALUES (1, 'info', 1, 'Cómo llegar', 'showguide://?guide=1');

CREATE TABLE paquetes (paqueteId TEXT PRIMARY KEY, name TEXT, guides TEXT);
INSERT INTO paquetes (paqueteId, name, guides) VALUES ('museo', 'Museo del Jurásico', '2');
