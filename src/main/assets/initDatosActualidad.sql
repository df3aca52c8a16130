-- Slot 4 (data/datosActualidad.db): the news database seed; the news come from the server.
CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params VALUES ('timestamp', '0');
