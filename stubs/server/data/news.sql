-- Content server stand-in data: news, served as the news file (data/datosActualidad.db).
-- params 'timestamp' (seconds) is what checkServerData answers as timestampNews; an update from
-- an earlier timestamp gets only the news dated after it (a delta, isFullVersion 0).
-- Columns are the fields NewsStore asks for: id, title, text, image, link, date (seconds).

CREATE TABLE params (key TEXT PRIMARY KEY, value TEXT);
INSERT INTO params (key, value) VALUES ('timestamp', '1767225600');

CREATE TABLE news (id INTEGER PRIMARY KEY, title TEXT, text TEXT, image BLOB, link TEXT, date INTEGER);
INSERT INTO news (id, title, text, image, link, date)
    VALUES (1, 'Horario de invierno', 'El museo abre de 10 a 14', image_png(320, 200, 'ca6f1e'), '', 1767139200);
INSERT INTO news (id, title, text, image, link, date)
    VALUES (2, 'Nueva senda abierta', 'La senda de las huellas ya se puede recorrer', image_png(320, 200, '1e8449'), 'showguide://?guide=1', 1767225600);
