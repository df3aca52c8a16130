-- Slot 1 (data/datosProyectos.db): the project catalog read by app.guide2.Catalog, until the
-- server sends a newer one (params.timestamp). One language pair, one guide in one area plus the
-- favourites area (codArea 'ad-fav'), one program and one link.
CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params VALUES ('timestamp', '1');
CREATE TABLE Languages_v2 (id_lang TEXT PRIMARY KEY, code TEXT NOT NULL, descrip TEXT DEFAULT '', orden INTEGER DEFAULT 0,
  onlyUI BOOL DEFAULT 1, offsetGuia INTEGER DEFAULT 0, defaultArea INTEGER DEFAULT 0, defaultProgram INTEGER DEFAULT 0,
  iconOn_res INTEGER DEFAULT 0, iconOff_res INTEGER DEFAULT 0);
INSERT INTO Languages_v2 (id_lang, code, descrip, orden) VALUES ('1', 'es', 'Español', 1), ('2', 'en', 'English', 2);
CREATE TABLE Senda (id_senda INTEGER PRIMARY KEY, id_header INTEGER DEFAULT 0, nombre TEXT DEFAULT '', tipo INTEGER DEFAULT 0,
  id_program INTEGER DEFAULT 0, card TEXT DEFAULT '', openType INTEGER DEFAULT 0, defaultAction TEXT DEFAULT '',
  paqueteId TEXT DEFAULT '', icon_res INTEGER DEFAULT 0, badge1 INTEGER DEFAULT 0, badge2 INTEGER DEFAULT 0,
  badge3 INTEGER DEFAULT 0, dataVersion INTEGER DEFAULT 0, hasPreview BOOL DEFAULT 0, status INTEGER DEFAULT 0,
  orden INTEGER DEFAULT 0);
INSERT INTO Senda (id_senda, nombre, tipo, id_program, dataVersion, orden) VALUES (1, 'Ruta 1', 2, 1, 1, 1);
CREATE TABLE Area (id_area INTEGER PRIMARY KEY, codArea TEXT DEFAULT '', nombre TEXT DEFAULT '', orden INTEGER DEFAULT 0);
INSERT INTO Area VALUES (1, 'general', 'Rutas', 1), (2, 'ad-fav', 'Favoritos', 2);
CREATE TABLE Area_Senda (id_area INTEGER NOT NULL, id_senda INTEGER NOT NULL, orden INTEGER DEFAULT 0, PRIMARY KEY (id_area, id_senda));
INSERT INTO Area_Senda VALUES (1, 1, 1);
CREATE TABLE Program (id_program INTEGER PRIMARY KEY, nombre TEXT DEFAULT '', orden INTEGER DEFAULT 0, icon_res INTEGER DEFAULT 0);
INSERT INTO Program (id_program, nombre, orden) VALUES (1, 'Programa', 1);
CREATE TABLE program_area (id_program INTEGER NOT NULL, id_area INTEGER NOT NULL, orden INTEGER DEFAULT 0, PRIMARY KEY (id_program, id_area));
INSERT INTO program_area VALUES (1, 1, 1);
CREATE TABLE links (id_link INTEGER PRIMARY KEY, groupId TEXT NOT NULL, orden INTEGER DEFAULT 0, titulo TEXT DEFAULT '',
  link TEXT DEFAULT '', icon_res INTEGER DEFAULT 0);
INSERT INTO links (id_link, groupId, orden, titulo, link) VALUES (1, 'intro', 1, 'Ruta 1', 'showGuide://1');
CREATE TABLE iconos (id INTEGER PRIMARY KEY, image BLOB);
