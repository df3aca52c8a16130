-- Slot 4 (data/datosActualidad.db): the news database seed; the news come from the server.
-- Columns are the fields NewsStore asks for (id, title, text, image, link, date in seconds).
CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params VALUES ('timestamp', '0');
CREATE TABLE news (id INTEGER PRIMARY KEY, title TEXT, text TEXT, image BLOB, link TEXT, date INTEGER);
