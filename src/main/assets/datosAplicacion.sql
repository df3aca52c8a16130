-- Slot 0 (data/datosAplicacion.db): the app's own state, at schema version 1.
-- The params table is empty: a fresh install, which ServerManager.loadLocalState takes as
-- version 1 and migrates (ALTER TABLE ... for versions 2 to 9) up to the plist's dataVersion.
CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
CREATE TABLE guias (id_guia INTEGER PRIMARY KEY, base TEXT NOT NULL DEFAULT '', map INTEGER DEFAULT -1,
  zMin TEXT DEFAULT '0', zMax TEXT DEFAULT '28', zOrig TEXT DEFAULT '0', xOrig TEXT DEFAULT '0', yOrig TEXT DEFAULT '0',
  tipo TEXT DEFAULT '0', area TEXT DEFAULT '<xml></xml>', timeStamp REAL DEFAULT 0, dataVersion INTEGER DEFAULT 0,
  defaultPerfil BOOL DEFAULT 0, showPerfil BOOL DEFAULT 1, added BOOL DEFAULT 1, removable BOOL DEFAULT 1,
  retainedTiles BOOL DEFAULT 1);
CREATE TABLE download (id INTEGER PRIMARY KEY AUTOINCREMENT, id_guia INTEGER NOT NULL, idUser INTEGER NOT NULL DEFAULT 0,
  canceled BOOL NOT NULL DEFAULT 0, priority INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT 0,
  networkType INTEGER DEFAULT -1, fileName TEXT, totalSize INTEGER DEFAULT 0, base BOOL DEFAULT 1,
  map INTEGER DEFAULT -1, mapFile BOOL DEFAULT 0, mapReady BOOL DEFAULT 0, dataVersion INTEGER DEFAULT 0,
  timeStamp REAL DEFAULT 0);
CREATE TABLE users (id_user INTEGER PRIMARY KEY, cod TEXT DEFAULT '', login TEXT DEFAULT '', pass TEXT DEFAULT '');
CREATE TABLE favorites (id_guia INTEGER NOT NULL, id_user INTEGER NOT NULL, PRIMARY KEY (id_guia, id_user));
