-- Slot 4 (data/datosActualidad.db): the news database seed; the news come from the server.
CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params VALUES ('timestamp', '0');
CREATE TABLE news (id INTEGER PRIMARY KEY, nombre TEXT DEFAULT '', descrip TEXT DEFAULT '', link TEXT DEFAULT '', orden INTEGER DEFAULT 0);
